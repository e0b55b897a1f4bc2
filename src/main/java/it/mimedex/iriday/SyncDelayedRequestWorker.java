/*
 * Runs a sync that was put off, choosing it from the SyncType name in the work's input data.
 */
package it.mimedex.iriday;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncDelayedRequestWorker extends Worker {

    public SyncDelayedRequestWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        try {
            final String typeName = getInputData().getString("SyncType");
            // A missing or unknown name makes valueOf throw; the catch logs it and the work still
            // reports success, so it is not retried.
            final SyncType type = SyncType.valueOf(typeName);
            // A type other than MAIN or SERVER_NOTIFICATIONS does nothing.
            switch (type) {
                case MAIN:
                    new MainSyncManager().syncNow();
                    break;
                case SERVER_NOTIFICATIONS:
                    new NotifSyncUtils().syncNow();
                    break;
            }
        } catch (Exception e) {
            ErrorsStatics.logCaughtException(e);
        }
        return Result.success();
    }
}
