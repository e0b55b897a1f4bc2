/*
 * Gathers the notification deletions, updates, per-user targets and unread counts, together with
 * the server's sync time and a per-user cap. Gson fills an instance through the empty constructor.
 * The device builds its own instance through the second constructor, which sets only the two
 * flags.
 */
package it.mimedex.iriday.serverquery;

import java.util.ArrayList;

/**
 * Notification data from the server, from the notifications sync or from a first main sync.
 */
public class Models$ServerNotifInput {
    public long serverSyncTime;
    public boolean isFirstSync;
    public boolean doAlignNotificationUserServerData;
    public ArrayList<Integer> deletedNotificationsIds;
    public ArrayList<Models$ServerNotification> updatedNotifications;
    public ArrayList<Models$ServerNotificationTargetUser> updatedNotificationTargetUsers;
    public ArrayList<Models$ServerNotificationUserServerData> updatedNotificationUserServerData;
    public Integer maxNotificationsPerUser;

    // Used by Gson.
    public Models$ServerNotifInput() {
    }

    /**
     * Builds an otherwise empty input: the lists stay null and serverSyncTime stays 0 until they
     * are filled.
     */
    public Models$ServerNotifInput(boolean isFirstSync, boolean doAlignNotificationUserServerData) {
        this.isFirstSync = isFirstSync;
        this.doAlignNotificationUserServerData = doAlignNotificationUserServerData;
    }
}
