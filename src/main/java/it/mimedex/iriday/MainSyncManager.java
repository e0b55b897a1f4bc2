/*
 * Specializes the shared sync state for the MAIN sync type. Clearing its preferences also resets
 * SyncPreferences. When it stores a server time, the first call also schedules a one-shot
 * SERVER_NOTIFICATIONS request one hour later. That call gives the notifications type the same
 * server time and a success result, then marks the first sync done, so later calls only store the
 * time.
 */
package it.mimedex.iriday;

import android.content.Context;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import java.util.concurrent.TimeUnit;

public class MainSyncManager extends SyncManager {

    private static final String mainSyncTag = DebugUtils.makeLogTag("MainSyncUtils");

    @Override
    public synchronized void clearPreferences() {
        super.clearPreferences();
        SyncPreferences.reset();
    }

    @Override
    SyncType getSyncContext() {
        return SyncType.MAIN;
    }

    @Override
    public synchronized void setServerTime(long serverTime) {
        super.setServerTime(serverTime);
        // The flag is set only at the end of this block, and REPLACE on the unique name drops any
        // earlier pending delayed request of this type.
        if (SyncPreferences.isFirstSyncDone() == false) {
            Context context = MyApplication.getAppContext();
            OneTimeWorkRequest.Builder oneTimeDelayedSync = new OneTimeWorkRequest.Builder(SyncDelayedRequestWorker.class);
            // one hour, in seconds
            long interval = 1L * 60L * 60L;
            Data syncTypeData = new Data.Builder().putString("SyncType", SyncType.SERVER_NOTIFICATIONS.name()).build();
            oneTimeDelayedSync.setInputData(syncTypeData);
            oneTimeDelayedSync.setInitialDelay(interval * 1000, TimeUnit.MILLISECONDS);
            OneTimeWorkRequest req = oneTimeDelayedSync.build();
            WorkManager.getInstance(context).enqueueUniqueWork(SyncType.SERVER_NOTIFICATIONS.getDelayedReqWorkerName(), ExistingWorkPolicy.REPLACE, req);
            NotifSyncUtils notifSyncUtils = new NotifSyncUtils();
            notifSyncUtils.setServerTime(serverTime);
            // The retry delay is 3,600,000 ms, so the stored nextTimestamp is now plus one hour,
            // matching the worker's initial delay.
            notifSyncUtils.saveResult(SyncResult.SUCCESSO, 0, interval * 1000);
            SyncPreferences.markFirstSyncDone();
        }
    }


}
