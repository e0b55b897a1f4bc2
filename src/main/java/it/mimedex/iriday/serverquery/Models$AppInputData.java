/*
 * Holds the deserialized main-sync reply: settings, per-entity update and deletion lists,
 * attendances, photos to download, notification data and the server's sync time.
 */
package it.mimedex.iriday.serverquery;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reply of the main sync. Absent lists are skipped; collections are plain ArrayList/HashMap of
 * plain classes, as AppInputDeserializer needs.
 */
public class Models$AppInputData {
    public Models$AppSettingsData settings;
    /**
     * Device settings arrive as plain key-value strings.
     */
    public HashMap<String, String> updatedDeviceSettings;
    public ArrayList<Integer> deletedUsersId;
    public ArrayList<Models$User> updatedUsers;
    public ArrayList<Models$UserSettingModel> updatedUserSettings;
    public ArrayList<Models$AttendanceInput> attendances;
    public ArrayList<Models$ToBeDownloadedUserPhotoData> photosData;
    /**
     * Documents are deleted by SyncKey, whereas users are deleted by integer id.
     */
    public ArrayList<String> deletedDocumentsSyncKeys;
    public ArrayList<Models$Document> updatedDocuments;
    public ArrayList<Models$SkDocument> updatedSkDocuments;
    public ArrayList<Models$ServerNotification> updatedNotifications;
    public ArrayList<Models$ServerNotificationTargetUser> updatedNotificationTargetUsers;
    public ArrayList<Models$ServerNotificationUserServerData> updatedNotificationUserServerData;
    /**
     * Boxed, so an absent value stays null instead of becoming 0.
     */
    public Integer maxNotificationsPerUser;
    /**
     * Primitives default to 0 and false when the reply leaves them out.
     */
    public long serverSyncTime;
    public boolean refreshFcmToken;
}
