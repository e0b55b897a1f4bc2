package it.mimedex.iriday.serverquery;

/**
 * The server's count of unread notifications for one user.
 */
public class Models$ServerNotificationUserServerData {
    public int userId;
    public int unreads;
}
