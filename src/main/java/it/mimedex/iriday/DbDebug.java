/*
 * Writes database contents to the debug log through the app's content resolver. dumpDatabase walks
 * every provider route and passes the selected ones to dumpUri, which runs the query, hands the
 * cursor to logCursor for one log line per row and then closes it. dumpDatabase then logs the row
 * count of the errors route. dumpRawQuery wraps an SQL string in separator lines and sends it down
 * the same dumpUri path on the raw-query route.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public abstract class DbDebug {

    private static final String TAG = DebugUtils.makeLogTag("DbDebugStatics");


    public static void dumpDatabase() {

        ContentResolver resolver = MyApplication.getAppContext().getContentResolver();

        // Only routes in this set are dumped row by row; every other route is skipped. This
        // database has no tUnitDescriptions: the attendances are dumped.
        Set<IridayProvider.UriRoute> unabridged = new HashSet<>(
                Arrays.asList(
                        IridayProvider.UriRoute.ATTENDANCES
                ));

        Log.d(TAG, "###### Inizio dump");
        for (IridayProvider.UriRoute route: IridayProvider.UriRoute.values()) {
            if (unabridged.contains(route)) {
                Uri uri = route.getUri();
                Log.d(TAG, "Dump " + route);
                // Null projection, selection and sort order ask for every column and every row, in
                // the provider's default order.
                dumpUri(TAG, resolver, uri, null, null, null, null);
            }
        }

        Cursor cursor = null;
        try {
            // The projection asks the provider for a single aggregate column, so only the first
            // row is read; a null cursor or an empty result logs nothing.
            cursor = resolver.query(IridayProvider.UriRoute.ERRORS.getUri(), new String [] {"count(*) as count"}, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                int count = cursor.getInt(0);
                Log.d(TAG, "Numero Errors: " + count);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "###### Fine dump");
    }


    /**
     * Logs each remaining row of the cursor as "- name: value" pairs, reading every column as a
     * string; the cursor is left past its last row, so a caller cannot read it again without
     * moving it back.
     */
    public static void logCursor(String from, Cursor cursor) {

        if (cursor == null) {
            return;
        }

        String tstamp = "timestamp";

        while (cursor.moveToNext()) {

            StringBuilder sb = new StringBuilder();

            for (int iCol = 0; iCol < cursor.getColumnCount(); iCol++) {
                String name = cursor.getColumnName(iCol);
                String value = cursor.getString(iCol);

                sb.append("- " + name + ": " + value);

                // For a column named, say, "lastTimestamp" with value "1500", the number is parsed
                // and a formatted date-time is appended; a non-numeric value throws, its stack
                // trace is printed and the row carries on.
                if (name.toLowerCase().contains(tstamp) && (value != null)) {
                    try {
                        long ts = Long.parseLong(value);
                        sb.append(" (" + DebugUtils.formatDateTimeStyled(ts, 3, 2) + ")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                sb.append("  ");
            }

            Log.d(TAG, sb.toString());
        }
    }


    public static void dumpUri(String from, ContentResolver resolver, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        try {
            cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
            logCursor(TAG, cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    public static void dumpRawQuery(String from, ContentResolver resolver, String sql) {
        Log.d(TAG, "##############");
        Log.d(TAG, sql);
        Log.d(TAG, "----------------------------");
        // The SQL goes in the selection argument of a query on the raw-query route, with no
        // projection, arguments or sort order.
        dumpUri(TAG, resolver, IridayProvider.UriRoute.RAW_QUERY.getUri(), null, sql, null, null);
        Log.d(TAG, "##############");
    }
}
