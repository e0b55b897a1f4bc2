/*
 * Names the two background sync kinds and maps each one to its WorkManager worker class, unique
 * work names, preference file, in-progress gate and purge gap. Cancelling goes through WorkManager
 * unique work names, so both cancel methods stop only work enqueued under the names built here.
 * Each switch ends in a default that throws UnsupportedOperationException, reached only if a
 * constant is added without its own case.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

public enum SyncType {


    MAIN,
    SERVER_NOTIFICATIONS;

    public void cancelDelayedSyncRequestWorker() {
        WorkManager.getInstance(MyApplication.getAppContext()).cancelUniqueWork(getDelayedReqWorkerName());
    }

    public void cancelSyncWorker() {
        WorkManager.getInstance(MyApplication.getAppContext()).cancelUniqueWork(getWorkerName());
    }

    public String getDelayedReqWorkerName() {
        // For MAIN this yields "DelayedReqMainSync", so the delayed request and the sync itself
        // are separate unique works.
        return "DelayedReq" + getWorkerName();
    }

    public long getPurgeGapMilliseconds() {
        switch (this) {
            case MAIN:
                // 24 hours in milliseconds, 86,400,000, for both kinds; the cast makes the
                // arithmetic long.
                return  (long)24 * 60 * 60 * 1000;
            case SERVER_NOTIFICATIONS:
                return  (long)24 * 60 * 60 * 1000;
            default:
                throw new UnsupportedOperationException("SyncType non gestito: " + this);
        }
    }

    public SharedPreferences getSharedPreferences() {
        switch (this) {
            case MAIN:
                return MyApplication.getAppContext().getSharedPreferences("mainSyncPrefs", Context.MODE_PRIVATE);
            case SERVER_NOTIFICATIONS:
                return MyApplication.getAppContext().getSharedPreferences("serverNotificationsSyncPrefs", Context.MODE_PRIVATE);
            default:
                throw new UnsupportedOperationException("SyncType non gestito: " + this);
        }
    }

    /**
     * Returns the in-progress gate kept by the sync of this type.
     */
    public ActivationGate getSincronizzazioneInCorso() {
        switch (this) {
            case MAIN:
                return MainSyncTask.syncInProgress;
            case SERVER_NOTIFICATIONS:
                return ServerNotificationsSync.syncInProgress;
            default:
                throw new UnsupportedOperationException("SyncType non gestito: " + this);
        }
    }

    public Class<? extends ListenableWorker> getWorkerClass() {
        switch (this) {
            case MAIN:
                return MainSyncWorker.class;
            case SERVER_NOTIFICATIONS:
                return ServerNotificationsSyncWorker.class;
            default:
                throw new UnsupportedOperationException("SyncType non gestito: " + this);
        }
    }

    public String getWorkerName() {
        // These names also prefix the delayed-request names; renaming one leaves work already
        // enqueued under the old name out of reach of the cancel methods.
        switch (this) {
            case MAIN:
                return "MainSync";
            case SERVER_NOTIFICATIONS:
                return "ServerNotificationsSync";
            default:
                throw new UnsupportedOperationException("SyncType non gestito: " + this);
        }
    }
}
