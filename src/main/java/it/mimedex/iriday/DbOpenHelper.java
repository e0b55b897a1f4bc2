/*
 * Manages the app's SQLite database file "db.sqlite": it creates the schema, and on any version
 * change, up or down, drops the user tables and views, deletes the storage directories and clears
 * several preference stores, then builds the schema again. Foreign keys are turned off in
 * onConfigure and turned back on in onOpen for writable connections. The row-delete and drop
 * helpers also switch them off while they run. Both read object names from sqlite_master, skipping
 * names that start with "android" or "local", and collect every statement before running it so the
 * cursor is closed first.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class DbOpenHelper extends SQLiteOpenHelper
{
    static final String logTag = DebugUtils.makeLogTag("DbOpenHelper");

    public DbOpenHelper(Context context, int databaseVersion)
    {
        // Subclasses pass the schema version; the null factory means the default cursor factory.
        super(context, "db.sqlite", null, databaseVersion);
    }

    /**
     * Wipes "errorsPrefs", "settingPrefs" and "db" plus the persisted server clock and two sync
     * managers' preferences. Clearing "db" removes the analyze timestamp kept by DbStatics, so the
     * next analyze check counts as due. commit writes synchronously, so the wipe is finished on
     * return.
     */
    private void clearPreferences()
    {
        {
            SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("errorsPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }

        {
            SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("settingPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }

        ServerTimeClock.clearPersisted();
        new MainSyncManager().clearPreferences();
        new NotifSyncUtils().clearPreferences();

        {
            SharedPreferences prefs = MyApplication.getAppContext().getSharedPreferences("db", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();
            editor.commit();
        }
    }

    private void setForeignKeys(SQLiteDatabase db, boolean isEnabled)
    {
        db.execSQL("PRAGMA foreign_keys=" + (isEnabled ? "ON" : "OFF") + ";");
    }

    /**
     * Empties every matching table but keeps the schema. A null or empty exceptTables adds no
     * exclusions, while {"tUsers"} appends "AND name NOT IN ('tUsers')".
     */
    void deleteRowsExcept(SQLiteDatabase db, String[] exceptTables)
    {
        String sqlCol = "name";
        String sqlFilter = (exceptTables != null && exceptTables.length > 0) ?
                "type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'local%' AND name NOT IN " + DbStatics.toSqlStringList(exceptTables) :
                "type = 'table' AND name NOT LIKE 'android%' AND name NOT LIKE 'local%'";

        // Statements are gathered first so the sqlite_master cursor is closed before any DELETE
        // runs.
        List<String> sqlQueryList = new ArrayList<>();

        {
            Cursor cursor = null;
            try
            {
                cursor = db.query("sqlite_master", new String[] { sqlCol }, sqlFilter, null, null, null, null);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        String tblName = cursor.getString(cursor.getColumnIndex("name"));
                        String sql = "DELETE FROM " + tblName + ";";
                        sqlQueryList.add(sql);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }

        try
        {
            setForeignKeys(db, false);

            db.beginTransaction();

            for (String sqlDropObj : sqlQueryList)
            {
                db.execSQL(sqlDropObj);
            }

            // If a DELETE throws, endTransaction rolls back all of them, and the finally block
            // still turns foreign keys back on.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            setForeignKeys(db, true);
        }
    }

    void deleteAllRows(String[] exceptTables)
    {
        // getWritableDatabase may run onCreate or onUpgrade first if the database is new or its
        // version changed.
        deleteRowsExcept(getWritableDatabase(), exceptTables);
    }

    void createIndex(SQLiteDatabase db, String tableName, String columnName)
    {
        // The index is named after its column: ("tDocuments", "SyncKey") creates
        // IX_tDocuments_SyncKey.
        createNamedIndex(db, tableName, columnName, columnName);
    }

    void createNamedIndex(SQLiteDatabase db, String tableName, String columnName, String namePart)
    {
        // %1$s is the table, %2$s the column list and %3$s the name suffix. There is no IF NOT
        // EXISTS, so creating the same index twice raises an SQL error.
        String format = "CREATE INDEX IX_%1$s_%3$s ON %1$s (%2$s)";
        db.execSQL(String.format(format, tableName, columnName, namePart));
    }

    /**
     * ("tDocuments", {"TableName", "ReferenceTableRowId"}) builds "CREATE INDEX
     * IX_tDocuments_TableName_ReferenceTableRowId ON tDocuments (TableName,ReferenceTableRowId)".
     * An empty array gives "()", which SQLite rejects.
     */
    void createCompositeIndex(SQLiteDatabase db, String tableName, String[] columnList)
    {
        StringBuilder commaSepColumnList = new StringBuilder();
        StringBuilder namePart = new StringBuilder();

        boolean first = true;

        for (String curColName : columnList)
        {
            if (!first) {
                commaSepColumnList.append(",");
                namePart.append("_");
            }
            else
                first = false;

            commaSepColumnList.append(curColName);
            namePart.append(curColName);
        }

        String format = "CREATE INDEX IX_%1$s_%3$s ON %1$s (%2$s)";
        db.execSQL(String.format(format, tableName, commaSepColumnList, namePart));
    }

    /**
     * Tables and views use IF NOT EXISTS, but the indexes and the user 0 insert do not, so this
     * expects a database without the schema.
     */
    public void createTables(SQLiteDatabase db)
    {
        // ON CONFLICT REPLACE means recording the same TableName and SyncKey again replaces the
        // earlier row instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS tDeleted(" +
                "TableName text NOT NULL," +
                "SyncKey text NOT NULL," +
                "UserId integer NOT NULL," +
                "DbVersion integer NOT NULL," +
                "TimeStamp integer NOT NULL," +
                "PRIMARY KEY(TableName,SyncKey) ON CONFLICT REPLACE" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS tErrors(" +
                "_id integer primary key," +
                "isException integer NOT NULL," +
                "isCaught integer," +
                "Type text," +
                "Message text," +
                "ThrowingClass text," +
                "ThrowingMethod text," +
                "ThrowingLine integer," +
                "StackTrace text," +
                "DbVersion integer NOT NULL," +
                "TimeStamp integer NOT NULL" +
                ")");

        // SyncKey is UNIQUE, so an insert that repeats a key fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS tImages(" +
                "_id integer primary key," +
                "Code text NOT NULL," +
                "TypeId integer NOT NULL," +
                "MimeType text," +
                "StateId integer NOT NULL DEFAULT 2," +
                "ServerDocumentId integer," +
                "SyncKey text NOT NULL UNIQUE," +
                "Path text," +
                "FullSizeImagePath text," +
                "Kilobyte integer," +
                "TransferAttempt integer NOT NULL DEFAULT 0," +
                "ImageTimestamp integer NOT NULL," +
                "UploadToModel integer NOT NULL DEFAULT 0," +
                "UpdateUserId integer," +
                "DbVersion integer NOT NULL" +
                ")");

        // the camera's article photo reads and writes tArticles
        db.execSQL(DatabaseSchema.CREATE_ARTICLES_TABLE);

        // Deleting an image sets the PhotoId of users who reference it to NULL, but only while
        // foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS tUsers(" +
                "_id INTEGER PRIMARY KEY," +
                "FirstName TEXT NOT NULL," +
                "LastName TEXT NOT NULL," +
                "Badge TEXT," +
                "BadgeHw TEXT," +
                "PhotoId INTEGER," +
                "IsDisabled INTEGER NOT NULL," +
                "FOREIGN KEY(PhotoId) REFERENCES tImages(_id) ON DELETE SET NULL" +
                ")");

        // Settings rows are removed with their user by cascade when foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS tUserSettings(" +
                "_id INTEGER PRIMARY KEY," +
                "UserId INTEGER NOT NULL," +
                "SettingKey TEXT NOT NULL," +
                "Value TEXT NOT NULL," +
                "FOREIGN KEY(UserId) REFERENCES tUsers(_id) ON DELETE CASCADE" +
                ")");

        // A document points at a row of any table through TableName plus either a row id or a sync
        // key; the two composite indexes below match these two lookups.
        db.execSQL("CREATE TABLE IF NOT EXISTS tDocuments(" +
                "SyncKey TEXT PRIMARY KEY NOT NULL," +
                "ServerDocumentId integer," +
                "DocumentTypologyId integer NOT NULL," +
                "TableName text NOT NULL," +
                "ReferenceTableRowId integer," +
                "ReferenceTableRowSyncKey text," +
                "FileTitle text NOT NULL," +
                "FileExtension text," +
                "FileMime text NOT NULL," +
                "CreatedUserId integer," +
                "StateId integer NOT NULL DEFAULT 2," +
                "Path text," +
                "Kilobyte integer," +
                "TransferAttempt integer NOT NULL DEFAULT 0," +
                "DocumentTimestamp integer NOT NULL," +
                "UploadToModel integer NOT NULL DEFAULT 0," +
                "DbVersion integer NOT NULL" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS tAttendanceGeoLocations(" +
                "_id integer primary key," +
                "TypeId integer NOT NULL," +
                "RefUserId integer NOT NULL," +
                "RefTimestamp integer NOT NULL," +
                "Latitude REAL," +
                "Longitude REAL," +
                "HorizontalAccuracy REAL," +
                "Altitude REAL," +
                "VerticalAccuracy REAL," +
                "Bearing REAL," +
                "BearingAccuracy REAL," +
                "Speed REAL," +
                "SpeedAccuracy REAL," +
                "Timestamp integer," +
                "Notes text," +
                "DbVersion integer NOT NULL" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS tAttendances(" +
                "_id integer primary key," +
                "UserId integer NOT NULL," +
                "ServerAttendanceId integer," +
                "EntryTimestamp integer NOT NULL," +
                "ExitTimestamp integer," +
                "DbVersion integer NOT NULL," +
                "FOREIGN KEY(UserId) REFERENCES tUsers(_id) ON DELETE CASCADE" +
                ")");

        // Both activity tables are created with only an _id column.
        db.execSQL("CREATE TABLE IF NOT EXISTS tActualActivities(_id integer primary key)");

        db.execSQL("CREATE TABLE IF NOT EXISTS tActualActivityTeams(_id integer primary key)");

        db.execSQL(DatabaseSchema.CREATE_NOTIFICATIONS_TABLE);

        // The composite key allows one row per notification and user; deleting either parent
        // cascades when foreign keys are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS tNotificationTargetUsers(" +
                "NotificationId integer NOT NULL," +
                "UserId integer NOT NULL," +
                "IsSignaled integer NOT NULL DEFAULT 0," +
                "IsRead integer NOT NULL DEFAULT 0," +
                "SyncedIsRead integer NOT NULL DEFAULT 0," +
                "IsServerLastNotification integer NOT NULL DEFAULT 0," +
                "ReadTimestamp integer," +
                "ReadDbVersion integer NOT NULL," +
                "ReadSyncState integer NOT NULL," +
                "PRIMARY KEY(NotificationId,UserId)," +
                "FOREIGN KEY(NotificationId) REFERENCES tNotifications(_id) ON DELETE CASCADE," +
                "FOREIGN KEY(UserId) REFERENCES tUsers(_id) ON DELETE CASCADE" +
                ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS tNotificationUserServerData(" +
                "UserId integer primary key," +
                "Unreads integer NOT NULL," +
                "DbVersion integer NOT NULL," +
                "FOREIGN KEY(UserId) REFERENCES tUsers(_id) ON DELETE CASCADE" +
                ")");

        // Adds each user's server unread count to the local read changes not yet synced. Server 5,
        // one local read (IsRead 1, SyncedIsRead 0) adds -1, so the view gives 4. A local unmark
        // of a synced read adds +1.
        db.execSQL("CREATE VIEW IF NOT EXISTS vNotificationUserServerData AS " +
                " SELECT UserId, SUM(Unreads) AS Unreads" +
                " FROM (SELECT UserId, Unreads FROM tNotificationUserServerData" +
                " UNION ALL SELECT UserId AS UserId, " +
                "SyncedIsRead - IsRead AS Unreads" +
                " FROM tNotificationTargetUsers WHERE IsRead <> SyncedIsRead" +
                ") GROUP BY UserId");

        // Hides disabled users, including the placeholder user 0 inserted below.
        db.execSQL("CREATE VIEW IF NOT EXISTS vUsersWrap AS " +
                " SELECT * FROM tUsers WHERE IsDisabled = 0");

        createIndex(db, "tDocuments", "SyncKey");
        createCompositeIndex(db, "tDocuments", new String[] { "TableName", "ReferenceTableRowId" });
        createCompositeIndex(db, "tDocuments", new String[] { "TableName", "ReferenceTableRowSyncKey" });

        // disabled placeholder user with id 0
        db.execSQL("INSERT INTO tUsers (_id, FirstName, LastName, " +
                "IsDisabled) values (0,'--','--',1)");
    }

    void dropAllTables()
    {
        // Drops the user tables and views on the writable database and then recreates the schema.
        dropAllObjects(getWritableDatabase());
    }

    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        super.onConfigure(db);
        // onConfigure runs before onCreate, onUpgrade and onOpen, so schema creation and rebuilds
        // run with foreign keys off.
        setForeignKeys(db, false);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);

        if (!db.isReadOnly())
        {
            // Turned back on only for writable connections, after any create or upgrade work has
            // finished.
            setForeignKeys(db, true);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // any version change rebuilds the database and clears local data
        if (newVersion != oldVersion)
        {
            // dropAllObjects ends by calling createTables, so the schema exists again before files
            // and preferences are cleared.
            dropAllObjects(db);
            FileStatics.deleteAllStorageDirs();
            clearPreferences();
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // The default SQLiteOpenHelper.onDowngrade throws, so a downgrade is routed into the same
        // wipe-and-rebuild.
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Drops each table and view with a statement built from sqlite_master, for example "DROP view
     * vUsersWrap;". Indexes go away with their tables, and createTables then builds everything
     * again.
     */
    void dropAllObjects(SQLiteDatabase db)
    {
        String sqlTypeCol = "type";
        String sqlNameCol = "name";

        String sqlFilter = "(type = 'table' OR type = 'view') AND name NOT LIKE 'android%' AND name NOT LIKE 'local%'";

        List<String> sqlDropList = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            cursor = db.query("sqlite_master", new String[] { sqlNameCol, sqlTypeCol }, sqlFilter, null, null, null, null);

            if (cursor != null)
            {
                while (cursor.moveToNext())
                {
                    String type = cursor.getString(cursor.getColumnIndex(sqlTypeCol));
                    String tblName = cursor.getString(cursor.getColumnIndex(sqlNameCol));

                    String dropSql = "DROP " + type + " " + tblName + ";";

                    sqlDropList.add(dropSql);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        // Turned off so the drop order does not matter; dropping a referenced table with foreign
        // keys on first runs an implicit delete that could fail or cascade.
        setForeignKeys(db, false);
        for (String sqlDropEntity : sqlDropList)
        {
            db.execSQL(sqlDropEntity);
        }
        setForeignKeys(db, true);

        createTables(db);
    }
}
