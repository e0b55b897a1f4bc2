/*
 * Runs the pending-error upload as a WorkManager worker on WorkManager's background thread.
 */
package it.mimedex.iriday;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import it.mimedex.iriday.serverquery.ErrorReporter;

/**
 * Runs the unique work "ErrorsPost" enqueued by ErrorsStatics.schedulePostErrors: posts the saved
 * errors to the server.
 */
public class ErrorsPostWorker extends Worker {

    /**
     * WorkManager's default factory builds the worker through this constructor signature.
     */
    public ErrorsPostWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        // Errors not accepted by the server keep their range and go with the next post.
        new ErrorReporter().sendPendingErrors();
        // Success is returned whatever the upload did, so WorkManager never retries or backs off
        // this work.
        return Result.success();
    }
}
