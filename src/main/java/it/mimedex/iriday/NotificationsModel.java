package it.mimedex.iriday;

public class NotificationsModel {

    ItemCache notifications = new ItemCache();
    SyncStatus2 syncStatus = new SyncStatus2();
    AttendanceSettings bounds;

    /**
     * The bounds are built from the selected and the maximum position.
     */
    public NotificationsModel(int selectedPosition, int maxPosition) {
        this.bounds = new AttendanceSettings(selectedPosition, maxPosition);
    }
}
