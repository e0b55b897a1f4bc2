package it.mimedex.iriday;

import android.util.Log;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class DebugUtils {
    final static String logTag = makeLogTag("DebugStatics");

    /**
     * @param tagBase Stringa del tag
     * @return "ATT - " + tagBase concatenati, troncato a 23 caratteri
     */
    public static String makeLogTag(String tagBase) {
        // The prefix is 6 characters, so a tagBase longer than 17 is cut, e.g. 20 characters gives
        // 26, cut to 23.
        String TAG = "ATT - " + tagBase;

        // 23 characters is the Android log tag length limit.
        if (TAG.length() > 23) {
            //max tag length = 23
            Log.w("ATT", "Log TAG \"" + TAG + "\" troncato a 23 caratteri.");
            TAG = TAG.substring(0, 23);
        }
        return TAG;
    }

    /**
     * @param tag tag del log cercato
     * @return <code>true</code> se risulta abilitato il debug per il tag
     */
    public static boolean isDebugEnabled(String tag) {
        // Always false for every tag.
        return false;
    }

    public static String formatDateTime(Long dateTime) {
        return formatDateTimeStyled(dateTime, DateFormat.FULL, DateFormat.MEDIUM);
    }

    public static String formatDateTimeStyled(Long dateTime, int dateStyle, int timeStyle) {
        // null gives the literal "NULL" instead of failing.
        if (dateTime == null) return "NULL";
        DateFormat df = DateFormat.getDateTimeInstance(
                dateStyle, timeStyle, Locale.getDefault());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);
        return df.format(cal.getTime());
    }


}
