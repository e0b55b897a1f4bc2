/*
 * Static readers for values in the default shared preferences, each resolved through
 * MyApplication's context.
 */
package it.mimedex.iriday;

import android.content.SharedPreferences;

public abstract class PreferenceAccess {
    static int getBadgeReadDelay() {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        int delay = prefs.getInt("badgeReadDelay", 3);
        // The stored slider step (0 to 7) maps to 150 to 500 ms. The default step 3 gives 3 * 50 +
        // 150 = 300 ms.
        delay = delay * 50 + 150;
        return delay;
    }

    static Integer getBoundMachineId() {
        String boundMachine = getBoundMachine();
        // A missing value or "-1" means unbound and returns null. A non-numeric string makes
        // Integer.parseInt throw NumberFormatException.
        return (boundMachine != null) && !boundMachine.equals("-1") ? Integer.parseInt(boundMachine) : null;
    }

    static String getBoundMachine() {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        return prefs.getString("boundMachine", null);
    }

    static boolean isInternalTimeManagementEnabled() {
        SharedPreferences prefs = androidx.preference.PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
        // Defaults to enabled when the key was never set.
        return prefs.getBoolean("internalTimeManagementEnabled", true);
    }

    static boolean isMachineBound() {
        String boundMachine = getBoundMachine();
        return (boundMachine != null) && !boundMachine.equals("-1");
    }

}
