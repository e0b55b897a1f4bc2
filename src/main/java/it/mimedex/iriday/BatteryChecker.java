/*
 * Reports the device battery state (charging, low, percentage) to one listener, once a minute and
 * whenever the system broadcasts a battery-low, battery-okay, power-connected or
 * power-disconnected event. Each report is a fresh read of the sticky battery-changed broadcast,
 * so the timer and the receiver only decide when to read, not what is read. The Handler binds to
 * the looper of the thread that builds the object, so periodic reads run on that thread. stop()
 * unregisters the receiver that start() registers, so it pairs with an earlier start().
 */
package it.mimedex.iriday;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;

public class BatteryChecker {

    private static final String TAG = DebugUtils.makeLogTag("BatteryChecker");

    private Context context;
    private BatteryListener listener;
    private BatteryReceiver receiver;
    private Handler handler;
    private Runnable periodicCheck;
    /**
     * Checked at the start of each periodic run; once stop() sets it, a run that still fires
     * neither notifies nor reposts itself.
     */
    private boolean stopped;

    public BatteryChecker(Context context, BatteryListener listener) {
        this.handler = new Handler();
        this.receiver = new BatteryReceiver();
        this.context = context;
        this.listener = listener;
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onBatteryStatus(readBatteryStatus());
        }
    }

    public BatteryStatus readBatteryStatus() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing and just returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which carries the extras read below.
        Intent batteryStatus = context.registerReceiver(null, ifilter);

        BatteryStatus batStatus = new BatteryStatus();

        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean isCharging =
            plugged == BatteryManager.BATTERY_PLUGGED_AC ||
            plugged == BatteryManager.BATTERY_PLUGGED_USB
        ;
        batStatus.charging = isCharging;

        int apiLevel = Build.VERSION.SDK_INT;

        // Charging means plugged into AC, USB or a wireless charger; any other EXTRA_PLUGGED
        // value, including the -1 default, counts as not charging.
        batStatus.charging = isCharging || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level as a percentage of scale, rounded up: level 37 of scale 50 gives 74, level 1 of
        // scale 3 gives 33.3 and so 34; the result is then clamped to 0..100.
        batStatus.level = (int) Math.ceil(((float)(level * 100)) / scale);
        if (batStatus.level > 100) batStatus.level = 100;
        else if (batStatus.level < 0) batStatus.level = 0;


        // From Android 9 the system's own low-battery flag is used; on older versions 15 percent
        // or less counts as low.
        if (apiLevel >= Build.VERSION_CODES.P) {

            batStatus.low = batteryStatus.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false);
        }
        else {
            batStatus.low = (batStatus.level <= 15);
        }

        return batStatus;
    }

    public void start() {
        // Each run notifies and then reposts itself 60 seconds later; the direct run below makes
        // the first report immediate.
        periodicCheck = () -> {
            if (stopped) return;

            notifyListener();
            handler.postDelayed(periodicCheck, 60 * 1000);
        };
        periodicCheck.run();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_LOW);
        intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
        intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // Each matching broadcast triggers an extra report outside the one-minute cycle.
        context.registerReceiver(receiver, intentFilter);
    }

    public void stop() {
        stopped = true;
        // A null token removes every pending callback, which cancels the queued periodic run.
        handler.removeCallbacksAndMessages(null);
        if (receiver != null)
            context.unregisterReceiver(receiver);
    }

    public interface BatteryListener {
        void onBatteryStatus(BatteryStatus status);
    }

    public static class BatteryStatus {
        boolean charging;
        boolean low;
        int level;

        public int getIconResId() {
            // Maps 0..100 percent onto eight icons by rounding level*7/100: 50 percent gives 3.5,
            // rounded to 4; 7 percent gives 0.49, rounded to 0; 100 percent gives 7 and falls to
            // the default icon, as would any larger value.
            int icon = Math.round(level * 7 / 100f);
            if (icon < 0) icon = 0;

            switch (icon) {
                case 0: return ResourceIds.batteryLevel0;
                case 1: return ResourceIds.batteryLevel1;
                case 2: return ResourceIds.batteryLevel2;
                case 3: return ResourceIds.batteryLevel3;
                case 4: return ResourceIds.batteryLevel4;
                case 5: return ResourceIds.batteryLevel5;
                case 6: return ResourceIds.batteryLevel6;
                default: return ResourceIds.batteryLevel7;
            }
        }

    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            notifyListener();
        }
    }

}
