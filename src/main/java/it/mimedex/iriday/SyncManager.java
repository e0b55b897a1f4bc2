/*
 * Stores the persisted state of one sync type in that type's SharedPreferences, and queues its
 * worker through WorkManager. The state covers the result, the failure and last-sync times, the
 * soft-fail count, the server time, the database version and the purge time. Subclasses choose the
 * type through getSyncContext, and every read and write goes through it. Most accessors are
 * synchronized on the instance, while separate instances of one type read and write the same
 * preferences.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public abstract class SyncManager {

    abstract SyncType getSyncContext();

    private static final String syncTag = DebugUtils.makeLogTag("SyncBaseUtils");
    /**
     * Each call returns a new editor that the caller must commit; commit writes synchronously.
     */
    private SharedPreferences.Editor getEditor() {
        SharedPreferences sharedPreferences = getSyncContext().getSharedPreferences();
        return sharedPreferences.edit();
    }

    public synchronized void clearPreferences() {
        SharedPreferences.Editor editor = getEditor();
        editor.clear();
        editor.commit();
    }

    /**
     * A null staleServerTimestamp always goes on to queue. Otherwise the call returns when the
     * stored server time already reaches it: a stored 5000 with stale 4000 returns, while stale
     * 6000 goes on. Work is queued only when acquire on the running flag returns true.
     */
    protected void enqueueSync(Long staleServerTimestamp, boolean calledFromFileTransfer) {
        Context context = MyApplication.getAppContext();
        SyncType sync = getSyncContext();
        if (staleServerTimestamp != null && getServerTime() >= staleServerTimestamp)
            return;

        if (sync.getSincronizzazioneInCorso().acquire()) {
            OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(sync.getWorkerClass());
            if (calledFromFileTransfer) {
                // This input flag marks the work as started through syncAfterFileTransfer.
                request.setInputData(new androidx.work.Data.Builder().putBoolean("avviatoDalFileTransferWorker", true).build());
            }
            // APPEND_OR_REPLACE chains the request after existing unique work of the same name, or
            // replaces that work if it failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(sync.getWorkerName(), ExistingWorkPolicy.APPEND_OR_REPLACE, request.build());
        }
    }

    public void syncAfterFileTransfer() {
        enqueueSync(null, true);
    }

    public void syncNow() {
        enqueueSync(null, false);
    }

    public void syncIfStale(Long staleServerTimestamp) {
        enqueueSync(staleServerTimestamp, false);
    }

    // Cancels both unique works of this type: the sync itself and its delayed request.
    public void cancel() {
        getSyncContext().cancelSyncWorker();
        getSyncContext().cancelDelayedSyncRequestWorker();
    }

    synchronized void removeServerTime() {
        SharedPreferences.Editor editor = getEditor();
        editor.remove("serverTime");
        editor.commit();
    }

    synchronized long getLastSyncDbVersion() {
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        // -1 is returned when no database version has been stored yet.
        return sp.getLong("lastSyncDbVersion", -1);
    }

    synchronized void setLastSyncDbVersion(long val) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong("lastSyncDbVersion", val);
        editor.commit();
    }

    synchronized long getServerTime() {
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        // This is 0 when no server time is stored, so enqueueSync with any positive stale
        // timestamp goes on to queue.
        return sp.getLong("serverTime", 0);
    }

    public synchronized SyncResult getResult() {
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        // The result is stored as its ordinal, so reordering SyncResult constants changes how
        // saved values read back. NULL is returned before any result has been saved.
        return SyncResult.values()[sp.getInt("esito", SyncResult.NULL.ordinal())];
    }

    public synchronized long getFailTimestamp() {
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        return sp.getLong("failTimestamp", 0);
    }

    public synchronized int getSoftFailNum() {
        SharedPreferences sp = getSyncContext().getSharedPreferences();
        return sp.getInt("softFailNum", 0);
    }

    public synchronized long getLastTimestamp() {
        SharedPreferences sp = getSyncContext().getSharedPreferences();
        return sp.getLong("lastTimestamp", 0);
    }

    public synchronized void resetSoftFailNum() {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt("softFailNum", 0);
        editor.commit();
    }

    /**
     * Stores the server's time together with the local clock reading as lastTimestamp, which
     * SyncDialogFragment shows as the last sync time.
     */
    public synchronized void setServerTime(long serverTime) {
        long now = ServerTimeClock.now();
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("serverTime", serverTime);
        editor.putLong("lastTimestamp", now);
        editor.commit();
    }

    public void markPurged() {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong("lastPurgeTimestamp", ServerTimeClock.now());
        editor.commit();
    }
    /**
     * A non-success result stamps failTimestamp, and success leaves the old value in place.
     * nextTimestamp becomes now plus retryDelay, except for LOCAL_ERROR and
     * DISPOSITIVO_NON_REGISTRATO, which keep the previous value. For example, IO_EXCEPTION with
     * retryDelay 60000 at now 1000 stores 61000.
     */
    public synchronized void saveResult(SyncResult result, int softFails, long retryDelay) {
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        long now = ServerTimeClock.now();
        if (result != SyncResult.SUCCESSO)
            editor.putLong("failTimestamp", now);
        if (result != SyncResult.LOCAL_ERROR && result != SyncResult.DISPOSITIVO_NON_REGISTRATO)
            editor.putLong("nextTimestamp", now + retryDelay);
        editor.putInt("esito", result.ordinal());
        editor.putInt("softFailNum", softFails);
        editor.commit();
    }

    /**
     * Unlike saveResult, this leaves softFailNum and nextTimestamp unchanged.
     */
    public synchronized void markLocalError() {
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("failTimestamp", ServerTimeClock.now());
        editor.putInt("esito", SyncResult.LOCAL_ERROR.ordinal());
        editor.commit();
    }

    /**
     * Debug logging enabled for this tag forces true. When no purge has been recorded, the call
     * stores the current time and returns false, so the first purge comes one gap later. After
     * that, a purge is due once the elapsed time exceeds getPurgeGapMilliseconds.
     */
    public boolean isPurgeDue() {
        if (DebugUtils.isDebugEnabled(syncTag)) return true;
        SyncType sync = getSyncContext();
        SharedPreferences sp = sync.getSharedPreferences();
        long lastPurge = sp.getLong("lastPurgeTimestamp", 0);
        if (lastPurge == 0) {
            markPurged();
            return false;
        }

        return ServerTimeClock.now() - lastPurge > sync.getPurgeGapMilliseconds();
    }

}
