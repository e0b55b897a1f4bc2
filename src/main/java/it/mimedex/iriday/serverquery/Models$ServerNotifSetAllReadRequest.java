/*
 * Gives the bound as both a notification id and a showing timestamp.
 */
package it.mimedex.iriday.serverquery;

/**
 * Marks read every notification of the user up to the given one.
 */
public class Models$ServerNotifSetAllReadRequest {
    public int userId;
    public int topNotificationId;
    public long topShowingTimestamp;
}
