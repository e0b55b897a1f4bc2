/*
 * Turns power broadcasts into a boolean callback: true when the charger is connected and false
 * when it is disconnected.
 */
package it.mimedex.iriday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the listener when the charger is plugged in or out. KeepScreenOnActivity registers it for
 * ACTION_POWER_CONNECTED and ACTION_POWER_DISCONNECTED.
 */
public class PowerReceiver extends BroadcastReceiver {

    /**
     * Set once at construction; every matching broadcast goes to this one listener.
     */
    private final PowerListener listener;

    public PowerReceiver(PowerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            listener.onPowerStateChanged(true);
        } else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            listener.onPowerStateChanged(false);
        }
    }

    /**
     * Each call reports a plug-in or unplug event, not a measured battery state.
     */
    public interface PowerListener {
        void onPowerStateChanged(boolean isCharging);
    }
}
