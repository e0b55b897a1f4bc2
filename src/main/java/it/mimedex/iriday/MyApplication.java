/*
 * Application class that publishes a static context, gives WorkManager a cached thread pool, and
 * chains an error-logging crash handler in front of the previous one. It also runs a one-time
 * reset whenever the stored versionCode differs from 17.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;

import java.util.concurrent.Executors;

public class MyApplication extends MultiDexApplication implements Configuration.Provider {
    private static Context appContext;
    private static final String TAG = DebugUtils.makeLogTag("MyApplication");
    /**
     * Per tornare alla gestione di default
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * A missing key reads as -1, so a fresh install also runs this. The new version is committed
     * first, so if a later step fails, the reset is not repeated on the next start. Pending syncs
     * are cancelled only after a first sync.
     */
    private synchronized void applyUpgradeIfNeeded() {
        SharedPreferences sharedPrefs = getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);
        int lastVersion = sharedPrefs.getInt("versionCode", -1);
        final int BUILD_VERSION = 17;
        if (BUILD_VERSION == lastVersion) return;
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("versionCode", BUILD_VERSION);
        editor.commit();
        WorkManagerImpl.getInstance(this).cancelAllWork();
        ServerTimeClock.invalidate();
        AuthStatics.clearToken();
        FcmStatics.registerTokenListener();
        DbStatics.callProvider(getContentResolver(), IridayProvider.MaintenanceCommand.PING);
        if (SyncPreferences.isFirstSyncDone()) {
            SyncPreferences.cancelAllSyncs();
        }
    }

    /**
     * Null until onCreate assigns it.
     */
    public static Context getAppContext() {
        return MyApplication.appContext;
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setExecutor(Executors.newCachedThreadPool())
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so that applyUpgradeIfNeeded and any later getAppContext call see a
        // value.
        MyApplication.appContext = getApplicationContext();
        try {
            // Forces AsyncTask to be loaded and initialized on the thread running onCreate.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            ErrorsStatics.logCaughtException(e);
        }
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // The finally block passes the crash to the previous handler even if logging
                // throws, keeping the platform's crash behaviour.
                try {
                    if (ErrorsStatics.logUncaughtException(ex)) {
                        ErrorsStatics.schedulePostErrors();
                    }
                } finally {
                    defaultHandler.uncaughtException(thread, ex);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(eh);
        // Runs after the handler is installed, so failures during the upgrade are logged.
        applyUpgradeIfNeeded();
    }
}
