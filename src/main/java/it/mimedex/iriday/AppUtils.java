/*
 * Wipes the app's user data through ActivityManager.clearApplicationUserData, reached from the
 * application context; the system also stops the app when it does this.
 */
package it.mimedex.iriday;

import android.app.ActivityManager;
import android.content.Context;

public abstract class AppUtils {

    private static final String TAG = DebugUtils.makeLogTag("Utili");


    /**
     * Delete all user data.
     */
    public static void clearAppData() {
        ActivityManager am = (ActivityManager)MyApplication.getAppContext().getSystemService(Context
            .ACTIVITY_SERVICE);
        am.clearApplicationUserData();
    }
}
