/*
 * Formats timestamps as localized date or date-time strings, and puts a today, yesterday or
 * tomorrow label in place of the date when it falls on one of those calendar days. The reference
 * day comes from ServerTimeClock.now(), while both calendars use the device's default time zone.
 * formatDateTime calls formatDate and appends the time.
 */
package it.mimedex.iriday;

import android.content.Context;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public abstract class TimeFormatter {
    private static final String logTag = DebugUtils.makeLogTag("TimeFormat");

    /**
     * Torna l'indicazione "oggi" "ieri" o "domani" se la data è compresa tra -1 e +1 giorni dall'attuale, altrimenti null
     */
    private static String nomeGiornoRelativo(long dateTime) {
        long now=ServerTimeClock.now();
        Calendar oggi=Calendar.getInstance();
        oggi.setTimeInMillis(now);
        Calendar ieri=Calendar.getInstance();
        ieri.setTimeInMillis(now);
        // Calendar.add carries over into month and year, so on March 1 the yesterday calendar
        // lands on the last day of February.
        ieri.add(Calendar.DAY_OF_MONTH,-1);
        Calendar domani=Calendar.getInstance();
        domani.setTimeInMillis(now);
        domani.add(Calendar.DAY_OF_MONTH,1);

        Calendar data=Calendar.getInstance();
        data.setTimeInMillis(dateTime);

        Context c=MyApplication.getAppContext();
        // Days are matched by their year, month and day fields rather than by a 24-hour
        // difference, so 23:59 yesterday and 00:01 today get different labels even though they are
        // two minutes apart.
        if (oggi.get(Calendar.YEAR)==data.get(Calendar.YEAR)
                &&oggi.get(Calendar.MONTH)==data.get(Calendar.MONTH)
                &&oggi.get(Calendar.DAY_OF_MONTH)==data.get(Calendar.DAY_OF_MONTH)) {
            return c.getString(StringIds.today);
        } else if (ieri.get(Calendar.YEAR)==data.get(Calendar.YEAR)
                &&ieri.get(Calendar.MONTH)==data.get(Calendar.MONTH)
                &&ieri.get(Calendar.DAY_OF_MONTH)==data.get(Calendar.DAY_OF_MONTH)) {
            return c.getString(StringIds.yesterday);
        } else if (domani.get(Calendar.YEAR)==data.get(Calendar.YEAR)
                &&domani.get(Calendar.MONTH)==data.get(Calendar.MONTH)
                &&domani.get(Calendar.DAY_OF_MONTH)==data.get(Calendar.DAY_OF_MONTH)) {
            return c.getString(StringIds.tomorrow);
        } else {
            return null; //Data non vicina ad oggi -> formatta come data
        }
    }

    /**
     * The relative label takes priority; dateStyle only matters for dates outside the three-day
     * window.
     */
    public static String formatDate(int dateStyle, long dateTime) {
        try {
            String nomeGiorno=nomeGiornoRelativo(dateTime);
            if (nomeGiorno!=null) return nomeGiorno;
            DateFormat dateFormat = DateFormat.getDateInstance(dateStyle, Locale.getDefault());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(dateTime);
            return dateFormat.format(calendar.getTime());
        } catch (Exception ex) {
            // Any exception, including from resource lookup, is logged and turns into a null
            // result.
            ErrorsStatics.logCaughtException(ex);
            return null;
        }
    }

    public static String formatDateTime(int dateStyle, int timeStyle, long dateTime) {
        DateFormat timeFormat = DateFormat.getTimeInstance(timeStyle, Locale.getDefault());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateTime);

        // With a relative label the result reads as the day word, a comma and the locale's time;
        // otherwise the date in dateStyle takes the place of the label.
        return formatDate(dateStyle,dateTime) +", " + timeFormat.format(calendar.getTime());
    }
}
