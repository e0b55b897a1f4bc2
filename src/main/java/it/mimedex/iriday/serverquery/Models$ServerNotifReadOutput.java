package it.mimedex.iriday.serverquery;

/**
 * Reports one user's read state of one notification, and when it was read.
 */
public class Models$ServerNotifReadOutput {
    public int notificationId;
    public int userId;
    public boolean isRead;
    public long readTimestamp;
}
