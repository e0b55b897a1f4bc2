/*
 * Exercises IridayProvider through a real ContentResolver under Robolectric, so every insert,
 * query, update, delete, batch and call passes through the provider's UriRoute URIs rather than
 * touching the database directly. Small helpers build ContentValues from key/value pairs, append
 * query flags such as replace, upsert, limit and offset to a route's URI, and read one column or
 * one raw-SQL value back as text. Tests seed users and notifications first, because attendances,
 * settings and notification targets reference those rows and rows without them are refused or
 * dropped. The raw-query route doubles as a way to inspect tables and sqlite_master entries that
 * have no route of their own.
 */
package it.mimedex.iriday;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import it.mimedex.iriday.IridayProvider.UriRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static it.mimedex.iriday.IridayProvider.MaintenanceCommand.*;
import static it.mimedex.iriday.IridayProvider.UriRoute.*;
import static org.junit.Assert.*;

/** Issue 5: the database through IridayProvider as the manifest registers it and the app's callers use it. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    /**
     * Authority handed to applyBatch; it must match the one the provider is registered under or
     * the resolver finds no provider to run the batch.
     */
    private static final String AUTHORITY = "it.mimedex.iriday.attendance.contentprovider";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    /**
     * Arguments are read as key, value, key, value: an odd count makes keyValues[i + 1] throw
     * ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException. putObject
     * picks the typed put from the value's runtime class, so cv("_id", 1, "IsDisabled", false)
     * stores an Integer and a Boolean.
     */
    private static ContentValues cv(Object... keyValues) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < keyValues.length; i += 2) v.putObject((String) keyValues[i], keyValues[i + 1]);
        return v;
    }

    /**
     * Adds one query parameter to the route's base URI; the provider reads these flags to change
     * how the operation runs. A second parameter needs another buildUpon on the result, as the
     * limit plus offset case below does.
     */
    private static Uri with(UriRoute route, String param, String value) {
        return route.getUri().buildUpon().appendQueryParameter(param, value).build();
    }

    /** One column of every row, as text. */
    private List<String> column(Uri uri, String column, String selection, String order) {
        List<String> out = new ArrayList<>();
        // The projection holds a single column that may be any SQL expression, such as count(*) or
        // a || concatenation, which is how tests compare several fields at once as one string like
        // "5|9".
        try (Cursor c = cr.query(uri, new String[]{column}, selection, null, order)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** The first value of a query through the raw-query route. */
    private String one(String sql) {
        // The SQL travels as the selection with a null projection, which is how the RAW_QUERY
        // route takes its statement; only the first column of the first row is returned, or null
        // when the query yields no rows.
        try (Cursor c = cr.query(RAW_QUERY.getUri(), null, sql, null, null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    private void user(int id, String lastName, boolean disabled) {
        // Badge is "12" followed by the id, so user 1 gets "121"; FirstName is always "F".
        cr.insert(USERS.getUri(), cv("_id", id, "FirstName", "F", "LastName", lastName, "Badge", "12" + id, "IsDisabled", disabled));
    }

    /**
     * Inserts the notification, then one target row per user id, each with ReadDbVersion 1 and
     * ReadSyncState 2; with no ids the notification has no targets at all.
     */
    private void notification(int id, long showing, int... userIds) {
        cr.insert(NOTIFICATIONS.getUri(), cv("_id", id, "Title", "T" + id, "ShowingTimestamp", showing));
        for (int userId : userIds)
            cr.insert(NOTIFICATION_TARGET_USERS.getUri(), cv("NotificationId", id, "UserId", userId, "ReadDbVersion", 1, "ReadSyncState", 2));
    }

    /**
     * Values for USER_IMAGE_UPSERT that tie a photo to user 1 through _userId; only SyncKey and
     * ImageTimestamp vary between calls, and the timestamp is what the newer-file rule compares.
     */
    private static ContentValues photo(String syncKey, long timestamp) {
        return cv("_userId", 1, "Code", "1", "TypeId", 0, "SyncKey", syncKey, "ImageTimestamp", timestamp, "StateId", 2, "DbVersion", 1);
    }

    /**
     * A PinCover document with the fixed SyncKey "c", so repeated calls aim at the same document
     * and only its timestamp and title differ.
     */
    private static ContentValues cover(long timestamp, String title) {
        return cv("SyncKey", "c", "DocumentTypologyId", 0, "TableName", "PinCover", "FileTitle", title, "FileMime", "image/png", "DocumentTimestamp", timestamp, "DbVersion", 1);
    }

    // ---- jobs ----

    @Test
    public void tablesAreWrittenAndReadAsTheCallersDo() {
        // bulkInsert reports the number of rows it inserted; both users go in, the second one
        // disabled.
        assertEquals(2, cr.bulkInsert(USERS.getUri(), new ContentValues[]{cv("_id", 1, "FirstName", "A", "LastName", "Rossi", "IsDisabled", false),
                cv("_id", 2, "FirstName", "M", "LastName", "Bianchi", "IsDisabled", true)}));
        // The new image's row id is the last path segment of the returned URI; storing it as user
        // 1's PhotoId is what lets FOTO_UTENTI join the user to that image.
        Uri image = cr.insert(IMAGES.getUri(), cv("Code", "1", "TypeId", 0, "SyncKey", "k1", "ImageTimestamp", 5L, "DbVersion", 1));
        assertEquals(1, cr.update(USERS.getUri(), cv("PhotoId", Long.parseLong(image.getLastPathSegment())), "_id = 1", null));
        assertEquals(List.of("k1"), column(FOTO_UTENTI.getUri(), "SyncKey", "tUsers._id = 1", null));
        // Only user 1 comes back: the wrap view leaves out the disabled user 2 and the _id 0 row
        // that the schema keeps in tUsers.
        assertEquals(List.of("Rossi"), column(USERS_WRAP.getUri(), "LastName", null, null));

        // With replace=true the second insert with the same _id replaces the row instead of
        // failing, so one setting remains and its Value is "20".
        Uri settings = with(USER_SETTINGS, "replace", "true");
        cr.insert(settings, cv("_id", 1, "UserId", 1, "SettingKey", "attendances_loginExpirationSeconds", "Value", "10"));
        cr.insert(settings, cv("_id", 1, "UserId", 1, "SettingKey", "attendances_loginExpirationSeconds", "Value", "20"));
        assertEquals(List.of("20"), column(USER_SETTINGS.getUri(), "Value", null, null));

        cr.insert(ATTENDANCES.getUri(), cv("UserId", 1, "EntryTimestamp", 100L, "DbVersion", 1));
        // With upsert=true an update whose selection matches nothing inserts the values instead;
        // it reports 1 for user 2, who had no attendance yet.
        assertEquals(1, cr.update(with(ATTENDANCES, "upsert", "true"), cv("UserId", 2, "EntryTimestamp", 200L, "DbVersion", 1), "UserId = 2", null));
        assertEquals(List.of("100", "200"), column(ATTENDANCES.getUri(), "EntryTimestamp", null, "UserId"));
        // Ordered by UserId, limit 1 with offset 1 skips user 1's 100 and returns only user 2's
        // 200.
        Uri second = with(ATTENDANCES, "limit", "1").buildUpon().appendQueryParameter("offset", "1").build();
        assertEquals(List.of("200"), column(second, "EntryTimestamp", null, "UserId"));
        // An offset without a limit is honoured as well and still skips the first row.
        assertEquals(List.of("200"), column(with(ATTENDANCES, "offset", "1"), "EntryTimestamp", null, "UserId"));
        cr.insert(ERRORS.getUri(), cv("isException", 1, "Message", "m", "DbVersion", 1, "TimeStamp", 1L));
        // The projection is passed through as SQL, so count(*) works here and returns the single
        // error row.
        assertEquals(List.of("1"), column(ERRORS.getUri(), "count(*)", null, null));

        // Deleting a user takes its attendances and settings with it (foreign keys are on).
        assertEquals(1, cr.delete(USERS.getUri(), "_id = 1", null));
        // User 2's attendance survives, and the only setting row belonged to user 1, so the
        // settings list comes back empty.
        assertEquals(List.of("200"), column(ATTENDANCES.getUri(), "EntryTimestamp", null, null));
        assertEquals(List.of(), column(USER_SETTINGS.getUri(), "Value", null, null));
    }

    @Test
    public void notificationTablesAndViews() {
        user(1, "Rossi", false);
        notification(7, 1000L, 1);
        notification(8, 2000L, 1);
        // Column defaults are the ids of NotificationType.UNKNOWN and Severity.INFO.
        assertEquals(List.of(NotificationType.UNKNOWN.id + "|" + Severity.INFO.id), column(NOTIFICATIONS.getUri(), "TypeId || '|' || AlertTypeId", "_id = 7", null));
        // The view joins notifications to their target rows; filtered to user 1 and sorted by
        // ShowingTimestamp descending, 8 (2000) comes before 7 (1000).
        assertEquals(List.of("T8", "T7"), column(NOTIFICATIONS_FOR_USERS.getUri(), "Title", "tNotificationTargetUsers.UserId = 1", "ShowingTimestamp DESC"));
        // The upsert has no row to update for user 1, so it inserts the server's unread count of
        // 2.
        assertEquals(1, cr.update(with(NOTIFICATION_USER_SERVER_DATA, "upsert", "true"), cv("UserId", 1, "Unreads", 2, "DbVersion", 1), "UserId = 1", null));
        // Read here, not yet synced: the unread count shown drops by one.
        cr.update(NOTIFICATION_TARGET_USERS.getUri(), cv("IsRead", 1, "ReadTimestamp", 3000L, "ReadSyncState", 1), "NotificationId = 8", null);
        // The server count of 2 minus notification 8, read locally with ReadSyncState 1, gives 1;
        // user 2 has no server data and gets 0.
        assertEquals(1, NotificationStyles.queryUnreadCount(cr, 1));
        assertEquals(0, NotificationStyles.queryUnreadCount(cr, 2));
    }

    @Test
    public void batchAppliesAsTheSyncDoes() throws Exception {
        user(1, "Rossi", false);
        cr.insert(ATTENDANCES.getUri(), cv("UserId", 1, "EntryTimestamp", 100L, "DbVersion", 1));
        Uri users = with(USERS, "upsert", "true");
        // Five operations run as one batch: an upsert that updates the existing user 1, one that
        // inserts the missing user 5, a delete of user 1's attendances, an insert through
        // ATTENDANCES_MERGE and a document upsert; applyBatch returns one result per operation.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newUpdate(users).withValues(cv("_id", 1, "FirstName", "A", "LastName", "Verdi", "IsDisabled", false)).withSelection("_id = 1", null).build());
        ops.add(ContentProviderOperation.newUpdate(users).withValues(cv("_id", 5, "FirstName", "M", "LastName", "Neri", "IsDisabled", false)).withSelection("_id = 5", null).build());
        // DbVersion <= 2 covers the DbVersion 1 attendance inserted above, so user 1's attendance
        // is gone and only the merged one for user 5 remains.
        ops.add(ContentProviderOperation.newDelete(ATTENDANCES.getUri()).withSelection("UserId = 1 AND DbVersion <= 2", null).build());
        ops.add(ContentProviderOperation.newInsert(ATTENDANCES_MERGE.getUri()).withValues(cv("UserId", 5, "EntryTimestamp", 500L, "ServerAttendanceId", 9, "DbVersion", 2)).build());
        ops.add(ContentProviderOperation.newInsert(DOCUMENT_UPSERT.getUri()).withValues(cover(10L, "Cover")).build());
        assertEquals(5, cr.applyBatch(AUTHORITY, ops).length);
        assertEquals(List.of("Verdi", "Neri"), column(USERS_WRAP.getUri(), "LastName", null, "_id"));
        assertEquals(List.of("5|9"), column(ATTENDANCES.getUri(), "UserId || '|' || ServerAttendanceId", null, null));
        // A document that did not exist comes out of DOCUMENT_UPSERT with StateId 2.
        assertEquals(List.of("2"), column(DOCUMENTS.getUri(), "StateId", "TableName = 'PinCover'", null));
    }

    @Test
    public void maintenanceCommandsClearWhatTheyNameAndKeepWhatTheyMust() {
        // PING only has to reach the provider, which is enough to create db.sqlite on disk.
        DbStatics.callProvider(cr, PING);
        assertTrue(ctx.getDatabasePath("db.sqlite").exists());
        user(1, "Rossi", false);
        notification(7, 1000L, 1);
        cr.insert(ERRORS.getUri(), cv("isException", 0, "DbVersion", 1, "TimeStamp", 1L));
        // The assertion that follows relies on ANALYZE having run, since SQLite creates
        // sqlite_stat1 only then.
        DbStatics.analyzeIfNeeded(true);
        assertEquals("sqlite_stat1", one("SELECT name FROM sqlite_master WHERE name = 'sqlite_stat1'"));
        // FLUSH_DB answers with a Bundle that is not null but holds no entries.
        Bundle flushed = DbStatics.callProvider(cr, FLUSH_DB);
        assertTrue(flushed != null && flushed.isEmpty());
        DbStatics.callProvider(cr, OPTIMIZE_DB);

        // Users and notification targets are emptied while the one error row stays: counts 0|0|1.
        DbStatics.callProvider(cr, CLEAN_DB_EXCEPT_ERRORS);
        assertEquals("0|0|1", one("SELECT (SELECT count(*) FROM tUsers) || '|' || (SELECT count(*) FROM tNotificationTargetUsers) || '|' || (SELECT count(*) FROM tErrors)"));

        // After CLOSE_DB the next insert reopens the database; RESET_DB then empties every table,
        // errors included, and rebuilds the schema, so tUsers holds only its _id 0 row and the
        // vUsersWrap view exists again.
        DbStatics.callProvider(cr, CLOSE_DB);
        user(1, "Rossi", false);
        DbStatics.callProvider(cr, RESET_DB);
        assertEquals("0", one("SELECT count(*) FROM tErrors"));
        assertEquals(List.of("0"), column(USERS.getUri(), "_id", null, null));
        assertEquals("vUsersWrap", one("SELECT name FROM sqlite_master WHERE name = 'vUsersWrap'"));
        // A method name the CALL route does not list is rejected with IllegalArgumentException
        // instead of being run.
        try {
            cr.call(CALL.getUri(), "VACUUM", null, null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void rawQueryRouteReadsAndRunsSql() {
        // A freshly built schema already holds user _id 0 with FirstName "--".
        assertEquals("--", one("SELECT FirstName FROM tUsers WHERE _id = 0"));
        // A delete on RAW_QUERY executes its selection as a statement, here an UPDATE, rather than
        // deleting rows.
        cr.delete(RAW_QUERY.getUri(), "UPDATE tUsers SET FirstName = 'x' WHERE _id = 0", null);
        // hasRows is true when the query yields at least one row and false when it yields none.
        assertTrue(DbStatics.hasRows(cr, "SELECT 1 FROM tUsers WHERE FirstName = 'x'"));
        assertFalse(DbStatics.hasRows(cr, "SELECT 1 FROM tUsers WHERE _id = 99"));
    }

    // ---- rules ----

    @Test
    public void failedBatchRollsBack() {
        // The second insert names UserId 99, which has no user, so the whole batch must roll back
        // and user 7 from the first operation must not remain.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(USERS.getUri()).withValues(cv("_id", 7, "FirstName", "A", "LastName", "B", "IsDisabled", false)).build());
        ops.add(ContentProviderOperation.newInsert(ATTENDANCES.getUri()).withValues(cv("UserId", 99, "EntryTimestamp", 1L, "DbVersion", 1)).build());
        try {
            cr.applyBatch(AUTHORITY, ops);
            fail();
        } catch (Exception e) {
            // The exception text is the assertion message, so a failure of another type shows what
            // was actually thrown.
            assertTrue(e.toString(), e instanceof OperationApplicationException);
        }
        assertFalse(DbStatics.hasRows(cr, "SELECT 1 FROM tUsers WHERE _id = 7"));
    }

    @Test
    public void targetUserUpsertKeepsTheNewestRead() {
        user(1, "Rossi", false);
        // Before notification 7 exists, the upsert stores nothing. Once it exists, an upsert with
        // an older ReadTimestamp (40 < 50) is ignored and IsRead stays 1, while a newer one (60)
        // wins even though it sets IsRead back to 0.
        Uri upsert = NOTIFICATION_TARGET_USERS_UPSERT.getUri();
        ContentValues read = cv("NotificationId", 7, "UserId", 1, "IsRead", 1, "ReadTimestamp", 50L, "ReadDbVersion", 1, "ReadSyncState", 2);
        cr.insert(upsert, read);
        assertEquals("0", one("SELECT count(*) FROM tNotificationTargetUsers"));
        notification(7, 1000L);
        cr.insert(upsert, read);
        cr.insert(upsert, cv("NotificationId", 7, "UserId", 1, "IsRead", 0, "ReadTimestamp", 40L, "ReadDbVersion", 1, "ReadSyncState", 2));
        assertEquals("1|50", one("SELECT IsRead || '|' || ReadTimestamp FROM tNotificationTargetUsers"));
        cr.insert(upsert, cv("NotificationId", 7, "UserId", 1, "IsRead", 0, "ReadTimestamp", 60L, "ReadDbVersion", 1, "ReadSyncState", 2));
        assertEquals("0|60", one("SELECT IsRead || '|' || ReadTimestamp FROM tNotificationTargetUsers"));
    }

    @Test
    public void oldestNotificationIsFlaggedLastOnlyBelowTheMaximum() {
        user(1, "Rossi", false);
        user(2, "Bianchi", false);
        notification(1, 100L, 1, 2);
        notification(2, 200L, 1, 2);
        notification(3, 300L, 2);
        // int1=3 is the maximum per user. User 1 has two notifications, below 3, so its oldest,
        // notification 1, is flagged; user 2 has three, reaching the maximum, so none of its rows
        // are flagged.
        cr.update(with(SET_LAST_NOTIFICATION_PER_USER_ON_FIRST_SYNC, "int1", "3"), new ContentValues(), null, null);
        assertEquals(List.of("1|1"), column(NOTIFICATION_TARGET_USERS.getUri(), "UserId || '|' || NotificationId", "IsServerLastNotification = 1", null));
    }

    @Test
    public void purgesKeepTheNewestErrorsAndTheImagesInUse() {
        // DbVersion runs from 1 to 35; the purge keeps the newest 30, so 30 rows remain and the
        // smallest DbVersion left is 6.
        for (int i = 1; i <= 35; i++) cr.insert(ERRORS.getUri(), cv("isException", 0, "DbVersion", i, "TimeStamp", (long) i));
        cr.delete(ERRORS_PURGE.getUri(), null, null);
        assertEquals("30|6", one("SELECT count(*) || '|' || min(DbVersion) FROM tErrors"));

        user(1, "Rossi", false);
        // No user points at the TypeId 0 image "old" once the upsert gives user 1 the photo "new",
        // so the purge drops "old" and keeps "new" and the TypeId 1 image "article".
        cr.insert(IMAGES.getUri(), cv("Code", "1", "TypeId", 0, "SyncKey", "old", "ImageTimestamp", 1L, "DbVersion", 1));
        cr.insert(IMAGES.getUri(), cv("Code", "a", "TypeId", 1, "SyncKey", "article", "ImageTimestamp", 1L, "DbVersion", 1));
        cr.update(USER_IMAGE_UPSERT.getUri(), photo("new", 2L), null, null);
        cr.delete(IMAGES_PURGE.getUri(), null, null);
        assertEquals(List.of("article", "new"), column(IMAGES.getUri(), "SyncKey", null, "SyncKey"));
    }

    @Test
    public void upsertsKeepTheNewerFileAndAskForItsDownload() {
        user(1, "Rossi", false);
        Uri photos = USER_IMAGE_UPSERT.getUri();
        // The first upsert inserts at timestamp 10 and reports 1. StateId is then set to 1 by
        // hand; an older file (5) changes nothing and reports 0, keeping 1|10, and a newer one
        // (20) takes its timestamp and puts StateId back to 2.
        assertEquals(1, cr.update(photos, photo("p", 10L), null, null));
        cr.update(IMAGES.getUri(), cv("StateId", 1), null, null);
        assertEquals(0, cr.update(photos, photo("p", 5L), null, null));
        assertEquals(List.of("1|10"), column(FOTO_UTENTI.getUri(), "StateId || '|' || ImageTimestamp", null, null));
        assertEquals(1, cr.update(photos, photo("p", 20L), null, null));
        assertEquals(List.of("2|20"), column(FOTO_UTENTI.getUri(), "StateId || '|' || ImageTimestamp", null, null));

        Uri docs = DOCUMENT_UPSERT.getUri();
        // Documents follow the same rule with one difference: the older cover (5) still changes
        // FileTitle to "Older" while the timestamp stays 10 and StateId stays 1; the newer one
        // (30) sets StateId back to 2.
        cr.insert(docs, cover(10L, "Cover"));
        cr.update(DOCUMENTS.getUri(), cv("StateId", 1), null, null);
        cr.insert(docs, cover(5L, "Older"));
        assertEquals(List.of("1|10|Older"), column(DOCUMENTS.getUri(), "StateId || '|' || DocumentTimestamp || '|' || FileTitle", null, null));
        cr.insert(docs, cover(30L, "Newer"));
        assertEquals(List.of("2|30"), column(DOCUMENTS.getUri(), "StateId || '|' || DocumentTimestamp", null, null));
    }

    @Test
    public void aDatabaseOfAnotherVersionIsRebuiltEmpty() {
        for (int version : new int[]{7, 9}) { // older, then newer than this build's
            // Each pass closes the provider's database, writes a user and a different user_version
            // straight into the file, and stores lastSyncDbVersion 4; when PING reopens it, the
            // database comes back rebuilt with only the _id 0 user and the preference is removed.
            DbStatics.callProvider(cr, CLOSE_DB);
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("db.sqlite"), null);
            db.execSQL("INSERT INTO tUsers (_id, FirstName, LastName, IsDisabled) VALUES (5, 'a', 'b', 0)");
            db.setVersion(version);
            db.close();
            // commit writes synchronously, so the key is stored before the provider reopens the
            // database.
            ctx.getSharedPreferences("errorsPrefs", Context.MODE_PRIVATE).edit().putLong("lastSyncDbVersion", 4).commit();
            DbStatics.callProvider(cr, PING);
            assertEquals(List.of("0"), column(USERS.getUri(), "_id", null, null));
            assertFalse(ctx.getSharedPreferences("errorsPrefs", Context.MODE_PRIVATE).contains("lastSyncDbVersion"));
        }
    }
}
