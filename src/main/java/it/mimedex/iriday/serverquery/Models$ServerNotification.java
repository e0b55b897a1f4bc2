package it.mimedex.iriday.serverquery;

/**
 * One notification: its title and message, type and alert type ints, and showing timestamp.
 */
public class Models$ServerNotification {
    public int notificationId;
    public String title;
    public String message;
    public int type;
    public int alertType;
    public long showingTimestamp;
}
