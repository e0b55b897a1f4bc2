/*
 * Answers device questions from the application context: a description string of at most 100
 * characters, whether the active network is Wi-Fi, whether it is connected, and whether the
 * battery is charging or full. Each method queries the system afresh and keeps no state.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

/**
 * Static utility class for device-related information
 */
public abstract class DeviceInfo {

    private static final String TAG = DebugUtils.makeLogTag("DeviceStatics");

    /*
     * Public methods
     */

    /**
     * Builds a description of the device and of the app.
     * It has max length of 100 chars.
     *
     * @return the description
     */
    public static String getDeviceDescription() {
        // e.g.: " - Android 4.4.2 API 19"
        String description = " - Android " + Build.VERSION.RELEASE + " API " + Build.VERSION.SDK_INT;
        // Each stage checks the 100-character cap before adding more, and the model is prepended
        // last, giving e.g. "Asus Nexus 7 - Android 4.4.2 API 19 - <app name> <version>".
        if (description.length() >= 100)
            return description.substring(0, 100);

        // app name and version
        String appVersion =
            MyApplication.getAppContext().getString(R.string.app_name) + " 4.5.4";
        description += " - " + appVersion;
        if (description.length() >= 100)
            return description.substring(0, 100);

        // e.g. "Asus Nexus 7"
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A model that already starts with the manufacturer is kept as is; otherwise the
        // manufacturer is prefixed, e.g. "Nexus 7" from "Asus" becomes "Asus Nexus 7".
        if (!model.startsWith(manufacturer))
            model = manufacturer + " " + model;
        // The model is cut to what is left, e.g. a 40-character suffix leaves 60 characters for
        // it, so the total stays within 100.
        int remaining = 100 - description.length();
        if (model.length() > remaining)
            model = model.substring(0, remaining);
        description = model + description;
        return description;
    }

    public static boolean isWifiConnected() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not Wi-Fi.
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver with the sticky ACTION_BATTERY_CHANGED filter returns the last battery
        // broadcast without registering anything.
        Intent batteryStatus = MyApplication.getAppContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; a missing status extra reads as -1 and gives false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL;
    }

}
