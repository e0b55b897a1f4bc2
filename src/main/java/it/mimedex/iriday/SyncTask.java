/*
 * Runs one sync attempt and schedules the next one through WorkManager. runSync marks the state as
 * a local error, calls the subclass's doSync only when the network is up, and maps the result to a
 * retry delay and a soft-fail count. It saves both through getSyncState and enqueues a delayed
 * worker after the first sync is done. Last, it clears the sync type's in-progress flag and passes
 * the result to onSyncResult.
 */
package it.mimedex.iriday;

import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public abstract class SyncTask {
	private static final String logTag = DebugUtils.makeLogTag("SyncBase");

	final String syncName;

	public SyncTask() {
		syncName = MyApplication.getAppContext().getString(StringIds.syncName);
	}

	protected abstract SyncResult doSync();

	public abstract SyncManager getSyncState();

	public abstract SyncType getSyncType();

	public abstract void onSyncResult(SyncResult result);

	public SyncResult runSync() {
		// The state reads as a local error until saveResult records the real outcome further down.
		getSyncState().markLocalError();

		if (!DeviceInfo.isNetworkConnected() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			try {
				//breve attesa prima di ricontrollare lo stato della connessione
				Thread.sleep(100);
			} catch (InterruptedException e) {
				ErrorsStatics.logCaughtException(e);
			}

		SyncResult syncResult = DeviceInfo.isNetworkConnected() ?
				doSync() : SyncResult.CONNESSIONE_ASSENTE;
		boolean enqueueLater = true;

		int nextSoftFailNum = getSyncState().getSoftFailNum();
		// Default wait before the next sync is one hour; a success keeps it and resets the fail
		// count.
		long nextInitWaitEnd = 60L * 60L * 1000L;
		switch (syncResult) {
			case DISPOSITIVO_NON_REGISTRATO:
			case LOCAL_ERROR:
				// An unregistered device or a local error is not retried automatically.
				enqueueLater = false;
				nextInitWaitEnd = 0L;
				break;
			case SUCCESSO:
				nextSoftFailNum = 0;
				break;
			case CONNESSIONE_ASSENTE:
				nextInitWaitEnd = 0L;
				break;
			default:
				// Exponential backoff from 30 seconds: fail count 0 gives 30 s, 3 gives 240 s, 6
				// gives 1,920,000 ms (32 min). Count 7 gives 3,840,000 ms, over the one-hour cap,
				// so the wait stays one hour and the count stops rising.
				long nextCalculatedInitWaitEnd = (1L << getSyncState().getSoftFailNum()) * 30L * 1000L;
				if (nextCalculatedInitWaitEnd < nextInitWaitEnd) {
					nextInitWaitEnd = nextCalculatedInitWaitEnd;
					nextSoftFailNum = getSyncState().getSoftFailNum() + 1;
				}
				break;
		}

		getSyncState().saveResult(syncResult, nextSoftFailNum, nextInitWaitEnd);

		if (SyncPreferences.isFirstSyncDone()) {
			SyncType syncType = getSyncType();
			if (enqueueLater) {
				//accoda una nuova sincronizzazione
				OneTimeWorkRequest.Builder wsb = new OneTimeWorkRequest.Builder(
						SyncDelayedRequestWorker.class)
						.setInputData(new Data.Builder().putString("SyncType", syncType.name()).build());
				// A zero wait means retry as soon as a network is connected, not after a delay.
				if (nextInitWaitEnd == 0L) {
					wsb.setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build());
				} else {
					wsb.setInitialDelay(nextInitWaitEnd, TimeUnit.MILLISECONDS);
				}
				// REPLACE keeps at most one pending delayed request per sync type, and each new
				// result overrides the earlier schedule.
				WorkManager.getInstance(MyApplication.getAppContext()).enqueueUniqueWork(
						syncType.getDelayedReqWorkerName(), ExistingWorkPolicy.REPLACE,
						wsb.build());
			}
		}

		// The in-progress flag is cleared before the callback, so onSyncResult can start another
		// sync of the same type.
		getSyncType().getSincronizzazioneInCorso().setActive(false);
		onSyncResult(syncResult);
		return syncResult;
	}
}
