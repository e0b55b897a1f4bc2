package it.mimedex.iriday;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Una classe base per poter eseguire le interazioni con il server.
 * Come prima cosa segnala la sincronizzazione in corso
 * e invoca
 * cancelDelayedSyncRequestWorker().
 * Poi viene invocata la funzione runSync a cui dovra pensare la classe
 * derivata.
 */
public abstract class SyncBaseWorker extends Worker {
    private static final String TAG = DebugUtils.makeLogTag("SyncWorker");

    abstract protected void runSync();

    public abstract SyncType getSyncType();

    public SyncBaseWorker(
        Context context,
        WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Un Worker viene eseguito automaticamente su un thread in background
     */
    @Override
    public Result doWork() {
        // The in-progress flag is set and the delayed request is cancelled before runSync starts,
        // in that order.
        getSyncType().getSincronizzazioneInCorso().setActive(true);
        getSyncType().cancelDelayedSyncRequestWorker();
        runSync();
        // Returns the same result however runSync ends, unless runSync throws.
        return Result.success();
    }
}
