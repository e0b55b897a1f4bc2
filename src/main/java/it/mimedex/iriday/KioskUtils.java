/*
 * Queries the state of a separate kiosk package and the device's lock-task mode. isExitAllowed
 * asks that package's content provider, through ProviderUri.EXIT, whether a password permits
 * leaving, and exitIfAllowed then opens the home screen. isInLockTaskMode reads the
 * ActivityManager in a way that depends on the API level.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

public abstract class KioskUtils {
    private static final String logTag = DebugUtils.makeLogTag("AndroidKiosk");


    public static boolean isKioskEnabled(){
        // A missing package throws NameNotFoundException, which the catch turns into false, along
        // with any other exception.
        try {
            ApplicationInfo info = MyApplication.getAppContext().getPackageManager().getApplicationInfo("it.mimedex.androidkiosk" , 0);
            return  info.enabled;
        } catch( Exception e ) {
            return false;
        }
    }

    /**
     * The kiosk exit PIN check of the screens that ask for it (AccessLockListener.verifyPin).
     */
    public static boolean exitIfAllowed(Activity activity, String password) {
        // Below Lollipop the password is never checked and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (KioskUtils.isExitAllowed(password)) {
                // Starting the HOME intent brings up the launcher; the calling activity is not
                // finished here.
                Intent homeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(homeIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Torna true se è possibile uscire
     */
    public static boolean isExitAllowed(String password) {
        // Null or empty passwords are refused without querying the provider.
        if (TextUtils.isEmpty(password))
            return false;

        ContentResolver r = MyApplication.getAppContext().getContentResolver();

        boolean result = false;
        Cursor c=null;
        try {
            // The password is the only selection argument and no selection string is given; the
            // answer is read from the first column of the first row.
            c = r.query(ProviderUri.EXIT.getUri(), null, null, new String[]{password}, null);
            // Only an integer 1 grants exit; a null cursor, no rows or any other value leaves the
            // result false.
            if (c != null && c.moveToNext() && c.getInt(0) == 1)
                result=true;
        } finally {
            if (c != null) c.close();
        }

        return result;
    }

    /**
     * Verifica se la modalità kiosk è attiva localmente nell'app
     */
    public static boolean isInLockTaskMode() {
        ActivityManager m=(ActivityManager) MyApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // From Marshmallow only the fully locked state counts, not pinned mode; Lollipop versions
        // use the older boolean call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return m.getLockTaskModeState()==ActivityManager.LOCK_TASK_MODE_LOCKED;
        } if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return m.isInLockTaskMode();
        } else {
            return false;
        }
    }

    /**
     * Torna true se si è in lockTaskMode ad API < P
     */
    public static boolean isLockTaskForLegacy(){
        // Because of short-circuit evaluation, isInLockTaskMode is not called at all from Pie
        // upward.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P && isInLockTaskMode();
    }

}
