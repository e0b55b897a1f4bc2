package it.mimedex.iriday;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseSchema {

    public static void createTables(SQLiteDatabase database){

    }
}
