/*
 * Keeps the window's keep-screen-on flag matched to the charging state while the activity is in
 * the foreground. A PowerReceiver is built in onCreate with this activity as its listener. It is
 * registered for power connected and disconnected broadcasts after each resume and unregistered on
 * each pause. onPowerStateChanged adds the flag while charging and clears it otherwise.
 */
package it.mimedex.iriday;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public abstract class KeepScreenOnActivity extends AppCompatActivity implements PowerReceiver.PowerListener {
    private final static String logTag = DebugUtils.makeLogTag("ScreenOn");

    private PowerReceiver powerReceiver;

    private void registerPowerReceiver() {
        if (powerReceiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(powerReceiver, filter);
        }
        // Broadcasts sent while the receiver was unregistered are not delivered, so on each resume
        // the flag is set from the current charging state rather than waiting for the next power
        // change.
        setKeepScreenOn(DeviceInfo.isCharging());
    }

    private void setKeepScreenOn(boolean isCharging) {
        if (isCharging)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void unregisterPowerReceiver() {
        if (powerReceiver != null)
            unregisterReceiver(powerReceiver);
    }

    @Override
    public void onPowerStateChanged(boolean isCharging) {
        setKeepScreenOn(isCharging);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        powerReceiver = new PowerReceiver(this);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onPostResume, so one registration is undone before the
        // next resume adds another.
        unregisterPowerReceiver();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        registerPowerReceiver();
    }
}
