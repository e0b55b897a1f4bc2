/*
 * Runs the server notifications sync as WorkManager work; the inherited doWork flags it active and
 * cancels the delayed request before calling runSync.
 */
package it.mimedex.iriday;

import android.content.Context;

import androidx.work.WorkerParameters;

public class ServerNotificationsSyncWorker extends SyncBaseWorker {

    private static final String TAG5 = DebugUtils.makeLogTag("NotifSyncWorker");
    private SyncManager syncStatus = new NotifSyncUtils();

    public ServerNotificationsSyncWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.SERVER_NOTIFICATIONS;
    }

    @Override
    protected void runSync() {
        // Each run uses a fresh task, but its locks and pending requests are static, so every
        // instance shares them.
        new ServerNotificationsSync().runSync();
    }
}
