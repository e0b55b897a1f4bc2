/*
 * Records attendance clock-ins and clock-outs as rows in the attendances table, alongside settings
 * lookups and a photo display helper. Public calls map to a ClockRequest; saveAttendance reads the
 * user's latest attendance, decides whether it is still open, turns the request into a ClockAction
 * and writes either a new entry row or an exit time on the open row. The write holds
 * DatabaseSchema.writeLock and then SyncPreferences.LOCK, and stamps the row with a freshly
 * incremented db version. A NULL action means nothing was written.
 */
package it.mimedex.iriday;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.DateFormat;
import java.util.ArrayList;

public abstract class PinStatics {

    private static final String TAG = DebugUtils.makeLogTag("PinStatics");

    /**
     * Requests are what the caller asks for; SWITCH resolves to LOGIN or LOGOUT depending on
     * whether an open entry exists, and NULL returns at once.
     */
    private enum ClockRequest {
        LOGIN, LOGOUT, SWITCH, NULL
    }

    public enum ClockAction {
        LOGIN, LOGOUT, NULL
    }

    /**
     * Read from the settingPrefs file on each call; when the key is absent, badge hardware counts
     * as disabled.
     */
    public static boolean isBadgeHardwareEnabled() {
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(
            "settingPrefs", Context.MODE_PRIVATE
        );
        return prefs.getBoolean("attendancesEnableBadgeHardware", false);
    }

    public static boolean isPinEnabled() {
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences(
            "settingPrefs", Context.MODE_PRIVATE
        );
        // Unlike the badge flag, the PIN counts as enabled when the key is absent.
        return prefs.getBoolean("attendancesEnablePin", true);
    }

    static void setPhotoImage(ImageView imgPhoto, ImageView imgPhotoIcon, Bitmap bitmap, int photoStateId) {

        // prevenzione crash
        if (imgPhoto == null) return;

        FrameLayout.LayoutParams lparams;
        // A bitmap gets layout params from ImageUtils sized against the photo box; without one,
        // the placeholder fills the full box size.
        if (bitmap != null) {
            imgPhoto.setImageBitmap(bitmap);
            lparams = ImageUtils.createBitmapLayoutParams(bitmap, ExtraResourceIds.photoWidth, ExtraResourceIds.photoHeight);
        }
        else {
            imgPhoto.setImageResource(ResourceIds.userPhotoPlaceholder);
            lparams = ImageUtils.createScaledLayoutParams(
                ExtraResourceIds.photoWidth, ExtraResourceIds.photoHeight,
                ExtraResourceIds.photoWidth, ExtraResourceIds.photoHeight
            );
        }
        imgPhoto.setLayoutParams(lparams);

        // Photo states 2 and 3 share one icon and 5 and 6 another. Any other value clears the
        // icon.
        if (imgPhotoIcon != null)
            switch (photoStateId) {
                case 2:
                case 3: imgPhotoIcon.setImageResource(ResourceIds.photoDownloadIcon); break;
                case 4: imgPhotoIcon.setImageResource(ResourceIds.photoErrorIcon); break;
                case 5:
                case 6: imgPhotoIcon.setImageResource(ResourceIds.photoUploadIcon); break;
                default: imgPhotoIcon.setImageDrawable(null); break;
            }
    }

    private static ClockAction saveAttendance(ClockRequest pRequest, int pUserId, Long timestamp) {

        ClockAction result = ClockAction.NULL;

        if (pRequest == ClockRequest.NULL) return result;

        synchronized (DatabaseSchema.writeLock) {

            // A null timestamp means the current ServerTimeClock time; switchAttendance passes its
            // own.
            long timestampLongToUse = (timestamp != null ? timestamp : ServerTimeClock.now());

            ContentResolver resolver = MyApplication.getAppContext().getContentResolver();

            Cursor userAttendances = null;
            Long lastEntry = null;
            int openAttendanceId = -1;
            try {
                String[] selectAttendance = new String[] {
                        "_id",
                        "EntryTimestamp",
                        "ExitTimestamp"
                    };
                // Only the user's latest row by EntryTimestamp is read.
                Uri userAttendancesQuery = IridayProvider.UriRoute.ATTENDANCES.getUri().buildUpon()
                        .appendQueryParameter("limit", "1").build();
                userAttendances = resolver.query(userAttendancesQuery, selectAttendance,
                        "UserId = " + pUserId, null, "EntryTimestamp DESC"
                    );
                if (userAttendances != null && userAttendances.moveToNext()) {

                    boolean hasLastEntry = !userAttendances.isNull( userAttendances.getColumnIndex("EntryTimestamp") );
                    boolean hasLastExit  = !userAttendances.isNull( userAttendances.getColumnIndex("ExitTimestamp") );
                    // The latest row counts as open only when it has an entry and no exit.
                    // Example: an entry at 08:00 and a request at 21:00 is 13 hours apart, so it
                    // is open; at 23:00 it is 15 hours, so lastEntry stays null, a LOGOUT writes
                    // nothing and a SWITCH starts a new entry.
                    if (!hasLastExit && hasLastEntry) {

                        // The limit is 50,400,000 ms; a request earlier than the entry gives a
                        // negative gap and still counts as open.
                        long lastEntryTimestampLong = userAttendances.getLong(userAttendances.getColumnIndex("EntryTimestamp"));
                        // an entry older than 14 hours is not considered open
                        if (timestampLongToUse - lastEntryTimestampLong < 14 * 60 * 60 * 1000) {

                            lastEntry = lastEntryTimestampLong;
                            openAttendanceId = userAttendances.getInt(userAttendances.getColumnIndex("_id"));
                        }
                    }
                }
            }
            finally { if (userAttendances != null) userAttendances.close(); }

            switch (pRequest) {

                case LOGIN:
                    // LOGIN is refused while an entry is open, so a second clock-in without a
                    // clock-out returns NULL.
                    if (lastEntry == null) {
                        result = ClockAction.LOGIN;
                    }
                    break;

                case LOGOUT:
                    if (lastEntry != null) {
                        result = ClockAction.LOGOUT;
                        // An exit before the entry is logged as an error event and moved to one
                        // second after the entry, so the stored exit never precedes it.
                        if (timestampLongToUse < lastEntry) {
                            ErrorsStatics.saveErrorEvent(TAG, "Dati incoerenti",
                                "Entrata < Uscita" +
                                " - Entrata: " + DebugUtils.formatDateTimeStyled(lastEntry, DateFormat.FULL, DateFormat.FULL) +
                                    " (" + lastEntry +  ")" +
                                " - Uscita: "  + DebugUtils.formatDateTimeStyled(timestampLongToUse, DateFormat.FULL, DateFormat.FULL) +
                                    " (" + timestampLongToUse + ")",
                                PinStatics.class.getName(), "saveAttendance"
                            );
                            timestampLongToUse = lastEntry + 1000;
                        }
                    }
                    break;

                case SWITCH:

                    if (lastEntry == null) result = ClockAction.LOGIN;
                    else result = ClockAction.LOGOUT;
                    break;
            }

            if (result != ClockAction.NULL) {
                ContentValues values = new ContentValues();
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                synchronized (SyncPreferences.LOCK) {
                    // Lock order is writeLock then SyncPreferences.LOCK; the db version is
                    // incremented once per write.
                    long dbVersion = SyncPreferences.incrementDbVersion();
                    values.clear();

                    IridayProvider.UriRoute contentUri = IridayProvider.UriRoute.ATTENDANCES;

                    // A LOGIN inserts a row with UserId, entry time and version; a LOGOUT sets
                    // exit time and version on the open row found above.
                    if (result == ClockAction.LOGIN) {

                        values.put("UserId", pUserId);
                        values.put("EntryTimestamp", timestampLongToUse);
                        values.put("DbVersion", dbVersion);
                        operations.add(ContentProviderOperation.newInsert(contentUri.getUri()).withValues(values).build());
                    }
                    else {

                        values.put("ExitTimestamp", timestampLongToUse);
                        values.put("DbVersion", dbVersion);
                        operations.add(ContentProviderOperation.newUpdate(contentUri.getUri()).withValues(values)
                                .withSelection("_id = " + openAttendanceId, null).build()
                            );
                    }

                    // A failed batch is logged and reported as NULL.
                    try {
                        resolver.applyBatch("it.mimedex.iriday.attendance.contentprovider", operations);
                    } catch (RemoteException | OperationApplicationException e) {
                        ErrorsStatics.logCaughtException(e);
                        result = ClockAction.NULL;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Uses the current time and returns true only when a row was inserted or updated.
     */
    public static boolean setClockState(boolean login, int pUserId) {
        ClockRequest pRequest = login ? ClockRequest.LOGIN : ClockRequest.LOGOUT;
        ClockAction result = saveAttendance(pRequest, pUserId, null);
        return result != ClockAction.NULL;
    }

    /**
     * Toggles using the caller's timestamp: LOGIN when no entry is open, otherwise LOGOUT; a
     * failed write gives NULL.
     */
    public static ClockAction switchAttendance(int pUserId, long timestamp) {
        return saveAttendance(ClockRequest.SWITCH, pUserId, timestamp);
    }

}
