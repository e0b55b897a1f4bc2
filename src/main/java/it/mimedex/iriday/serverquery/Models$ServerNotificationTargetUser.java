package it.mimedex.iriday.serverquery;

/**
 * Links a notification to a user with a read state; readTimestamp may be null.
 */
public class Models$ServerNotificationTargetUser {
    public int notificationId;
    public int userId;
    public boolean isRead;
    public Long readTimestamp;
    public boolean isLast;
}
