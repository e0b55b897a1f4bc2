/*
 * Resolves the login expiration time, in seconds, for one user of the attendance screen. forUser
 * builds a session with a timeout of 0, loads the user through findById and then calls
 * onUserChanged. onUserChanged replaces that 0 with a non-negative number from the user's
 * USER_SETTINGS rows. Without such a row it uses the value in the "settingPrefs" preferences, or
 * 30 when that is missing too. getLoginExpirationSeconds reads back whatever value was resolved
 * last.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

public class AttendanceSettings extends UserSessionManager {

    AttendanceSettings() {
    }

    public static AttendanceSettings forUser(int currentUserId) {
        AttendanceSettings session = new AttendanceSettings(currentUserId, 0);
        session.findById(currentUserId);
        session.onUserChanged();
        return session;
    }

    @Override
    protected void onUserChanged() {
        // Set once a row parses to a non-negative number; later matching rows are then ignored, so
        // the first valid row wins and the preference fallback below is skipped.
        boolean hasSetting = false;

        if (currentUser != null) {
            final String[] settingKeys = new String[]{"attendances_loginExpirationSeconds"};
            // Restricts rows to this user and the keys in settingKeys; the switch below handles
            // only the one key listed there, so a new key needs both an array entry and a case.
            String where = "UserId = " + currentUser.itemId + " AND SettingKey IN " + DbStatics.toSqlStringList(settingKeys);
            String[] projection = new String[]{"SettingKey", "Value"};
            Cursor cursor = null;

            try {
                cursor = resolver.query(
                        IridayProvider.UriRoute.USER_SETTINGS.getUri(),
                        projection, where, null, null);

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        int pos = cursor.getColumnIndex("SettingKey");
                        String name = cursor.getString(pos);
                        pos = cursor.getColumnIndex("Value");
                        String value = cursor.getString(pos);
                        switch (name) {
                            case "attendances_loginExpirationSeconds":
                                if (!hasSetting)
                                    try {
                                        // A value that is not an integer is logged and skipped,
                                        // and a negative one is ignored, so "abc" or "-5" fall
                                        // through to the next row or to the preference.
                                        int seconds = Integer.parseInt(value);
                                        if (seconds >= 0) {
                                            settings.timeoutSeconds = seconds;
                                            hasSetting = true;
                                        }
                                    }
                                    catch (NumberFormatException e) {
                                        ErrorsStatics.logCaughtException(e);
                                    }
                                break;
                        }
                    }
                }
            }
            finally {
                // Closing in finally releases the cursor even when reading a row throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);

        // Also reached when currentUser is null, and then only the preference or the 30-second
        // default applies; the preference key is spelled differently from the database key.
        if (!hasSetting) {
            int defaultLoginExpiration = 30;
            settings.timeoutSeconds = prefs.getInt("attendancesLoginExpirationSeconds", defaultLoginExpiration);
        }
    }

    void copyFrom(AttendanceSettings source) {
        // Both assignments copy references, so afterwards this instance and source share one
        // settings object, and a later change to its timeout shows through both.
        currentUser = source.currentUser;
        settings = source.settings;
    }

    int getLoginExpirationSeconds() {
        return settings.timeoutSeconds;
    }

    AttendanceSettings(Integer currentUserId, Integer loginExpirationSeconds) {
        // A null id leaves currentUser as the superclass set it.
        if (currentUserId != null)
            this.currentUser = new ItemRecord(currentUserId);

        final int defaultLoginExpiration = 30;
        // Only null selects the 30-second default; forUser passes 0, which is kept until
        // onUserChanged overwrites it.
        if (loginExpirationSeconds == null)
            loginExpirationSeconds = defaultLoginExpiration;

        settings.timeoutSeconds = loginExpirationSeconds;
    }
}
