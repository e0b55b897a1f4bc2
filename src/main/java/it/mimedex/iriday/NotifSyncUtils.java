package it.mimedex.iriday;

public class NotifSyncUtils extends SyncManager {

    private static final String TAG = DebugUtils.makeLogTag("NotifSyncUtils");

    /**
     * Requests are dropped, not queued for later, while NotificationStyles.isAvailable() is false.
     */
    @Override
    protected void enqueueSync(Long itemId, boolean force) {
        if (NotificationStyles.isAvailable()) {
            super.enqueueSync(itemId, force);
        }
    }

    @Override
    SyncType getSyncContext() {
        return SyncType.SERVER_NOTIFICATIONS;
    }
}
