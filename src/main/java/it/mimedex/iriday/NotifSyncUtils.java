/*
 * Runs the server-notification sync of SyncManager but enqueues it only while NotificationStyles
 * reports itself available; otherwise the request is dropped without notice.
 */
package it.mimedex.iriday;

public class NotifSyncUtils extends SyncManager {

    private static final String TAG = DebugUtils.makeLogTag("NotifSyncUtils");

    @Override
    protected void enqueueSync(Long staleServerTimestamp, boolean calledFromFileTransfer) {
        if (NotificationStyles.isAvailable()) {
            super.enqueueSync(staleServerTimestamp, calledFromFileTransfer);
        }
    }

    @Override
    SyncType getSyncContext() {
        return SyncType.SERVER_NOTIFICATIONS;
    }
}
