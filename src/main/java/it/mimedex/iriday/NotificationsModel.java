package it.mimedex.iriday;

public class NotificationsModel {

    ItemCache notifications = new ItemCache();
    SyncStatus2 syncStatus = new SyncStatus2();
    AttendanceSettings userSettings;

    /**
     * The user settings are built from the user id and the login expiration in seconds.
     */
    public NotificationsModel(int userId, int loginExpirationSeconds) {
        this.userSettings = new AttendanceSettings(userId, loginExpirationSeconds);
    }
}
