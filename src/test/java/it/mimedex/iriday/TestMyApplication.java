package it.mimedex.iriday;

import android.content.Intent;
import android.os.BatteryManager;

import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part that Robolectric leaves out, picked up by Robolectric by this name: Android
 * creates the manifest's content providers (FirebaseInitProvider among them) before
 * Application.onCreate, starts each test's app in a fresh process (its own WorkManager) named as the
 * app's default process, and always holds a sticky battery broadcast (here: full, unplugged).
 */
public class TestMyApplication extends MyApplication {
    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field instance = androidx.work.impl.WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowApplication.setProcessName(getApplicationInfo().processName);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "it.mimedex.iriday.firebaseinitprovider");
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        super.onCreate();
    }
}
