/*
 * Before the app's own startup runs, this resets statics that would otherwise carry over from an
 * earlier test in the same class. It then supplies the process name, the Firebase provider and the
 * battery state, and only after that calls MyApplication.onCreate.
 */
package it.mimedex.iriday;

import android.content.Intent;
import android.os.BatteryManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out, picked up by Robolectric by this name: Android
 * creates the manifest's content providers (FirebaseInitProvider among them) before
 * Application.onCreate, starts each app in a fresh process named as the app's default process
 * (Robolectric keeps static fields between the tests of a class: those the app caches are dropped
 * here), and always holds a sticky battery broadcast (here: full, unplugged).
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        // Clears any delegate an earlier test set; together with dropping the cached default
        // instance below, this stops an earlier test's WorkManager from being reused.
        WorkManagerImpl.setDelegate(null);
        clearStatic(WorkManagerImpl.class, "sDefaultInstance", null);
        clearStatic(LocalBroadcastManager.class, "mInstance", null);
        clearStatic(SyncPreferences.class, "firstSyncDone", null);
        clearStatic(ServerTimeClock.class, "elapsedOffset", null);
        clearStatic(ServerTimeClock.class, "currentOffset", null);
        clearStatic(ServerTimeClock.class, "statusOk", null);
        clearStatic(ServerTimeClock.class, "syncElapsedTime", -1L);
        // The gates are replaced rather than reset, so this test's syncs get gates that no earlier
        // test has touched.
        MainSyncTask.syncInProgress = new ActivationGate();
        ServerNotificationsSync.syncInProgress = new ActivationGate();
        ShadowApplication.setProcessName(getApplicationInfo().processName);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.mimedex.iriday.firebaseinitprovider");
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Called last so the app's own startup already finds the cleared statics, the provider and
        // the sticky broadcast in place.
        super.onCreate();
    }

    /**
     * Writes a static field through reflection, private ones included. A missing or inaccessible
     * field becomes an IllegalStateException, so a renamed field stops the application from
     * starting instead of leaving old state behind.
     */
    private static void clearStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
