/*
 * WorkManager worker for the MAIN sync type. Its runSync resets TransferAttempt to 0 on every
 * image and document row, unless the input data says FileTransferWorker launched it, and then runs
 * a MainSyncTask.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import androidx.work.Data;
import androidx.work.WorkerParameters;

public class MainSyncWorker extends SyncBaseWorker {
    private static final String TAG2 = DebugUtils.makeLogTag("mainSincWork");
    private SyncManager syncTask = new MainSyncManager();

    public MainSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    protected void runSync() {
        // Azzera i tentativi di trasferimento se il lavoro non è stato avviato dal FileTransferWorker.
        Data inputData = getInputData();
        // The default is false, so a missing key also triggers the reset.
        if (!inputData.getBoolean("avviatoDalFileTransferWorker", false)) {
            ContentResolver cr = MyApplication.getAppContext().getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put("TransferAttempt", 0);
            // The null selection updates every row of the route.
            cr.update(IridayProvider.UriRoute.IMAGES.getUri(), cv, null, null);
            cv.clear();
            cv.put("TransferAttempt", 0);
            cr.update(IridayProvider.UriRoute.DOCUMENTS.getUri(), cv, null, null);
        }
        new MainSyncTask().runSync();
    }

    @Override
    public SyncType getSyncType() {
        return SyncType.MAIN;
    }
}
