/*
 * Static helpers that build SQL text by concatenating table names, filters and ContentValues, and
 * that format value lists for IN clauses. Other helpers route maintenance commands and raw queries
 * through IridayProvider's content URIs. analyzeIfNeeded allows an ANALYZE_DB call at most once an
 * hour, using a timestamp read from ServerTimeClock and kept in the "db" preferences.
 */
package it.mimedex.iriday;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public abstract class DbStatics
{
    private static final String logTag = DebugUtils.makeLogTag("DbStatics");

    /**
     * The list is appended right after filter, so filter should end with something like "_id IN":
     * ("tX", "_id IN", {"1","2"}) gives "DELETE FROM tX WHERE _id IN (1, 2)". A null or empty list
     * leaves just the filter.
     */
    public static String buildDeleteSql(String tableName, String filter, String[] orList)
    {
        StringBuilder orListSb = new StringBuilder();
        if (orList != null && orList.length > 0)
        {
            orListSb.append(" (");
            String sep = "";
            for (String curId : orList)
            {
                orListSb.append(sep);
                orListSb.append(curId);
                sep = ", ";
            }
            orListSb.append(")");
        }

        return "DELETE FROM " + tableName + " " +
                        "WHERE " + filter + orListSb;
    }

    /**
     * Values are appended via toString without quoting, so text must arrive as SQL literals:
     * Name="'a'", Age=3 gives "INSERT INTO t (Name, Age) VALUES ('a', 3)". A null value is written
     * as null, and column order follows the ContentValues key iteration.
     */
    public static String buildInsertSql(String tableName, ContentValues contentValues)
    {
        StringBuilder columns = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String separator = "";

        for(String key : contentValues.keySet())
        {
            columns.append(separator)
                    .append(key);

            values.append(separator)
                    .append(contentValues.get(key));

            separator = ", ";
        }

        return "INSERT INTO " + tableName + " (" + columns + ") VALUES (" + values + ")";
    }

    /**
     * [1,2,3] gives "(1,2,3)"; a null or empty list gives "()". Unboxing a null element throws
     * NullPointerException.
     */
    public static String toIntList(Iterable<Integer> numberList)
    {
        if (numberList == null)
            return "()";

        StringBuilder result = new StringBuilder();
        result.append("(");

        String separator = "";
        for (int curVal : numberList)
        {
            result.append(separator)
                    .append(curVal);

            separator = ",";
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Each element is wrapped in single quotes as given: ["a","b"] gives "('a','b')".
     */
    public static String toStringList(Iterable<String> stringList)
    {
        if (stringList == null) return "()";

        StringBuilder result = new StringBuilder();
        result.append("(");

        String separator = "";
        for (String curVal : stringList)
        {
            result.append(separator)
                    .append("'")
                    .append(curVal)
                    .append("'");

            separator = ",";
        }

        result.append(")");

        return result.toString();
    }

    /**
     * DbOpenHelper.deleteRowsExcept uses this array form for its NOT IN table list.
     */
    public static String toSqlStringList(String[] stringArray)
    {
        if (stringArray == null) return "()";

        StringBuilder result = new StringBuilder();
        result.append("(");

        String separator = "";

        for (String curVal : stringArray)
        {
            result.append(separator)
                    .append("'")
                    .append(curVal)
                    .append("'");

            separator = ",";
        }

        result.append(")");

        return result.toString();
    }

    /**
     * Each column becomes "key = value", unquoted as in buildInsertSql. The andList is appended
     * right after filter like the list in buildDeleteSql: ("t", {A=1}, "_id IN", {"4"}) gives
     * "UPDATE t SET A = 1 WHERE _id IN (4)".
     */
    public static String buildUpdateSql(String tableName, ContentValues contentValues, String filter, String[] andList)
    {
        StringBuilder columns = new StringBuilder();

        String separator = "";

        for (String key : contentValues.keySet())
        {
            columns.append(separator)
                    .append(key).append(" = ").append(contentValues.get(key));

            separator = ", ";
        }

        StringBuilder andListSb = new StringBuilder();

        if (andList != null && andList.length > 0)
        {
            andListSb.append(" (");
            separator = "";
            for (String curId : andList)
            {
                andListSb.append(separator);
                andListSb.append(curId);
                separator = ", ";
            }
            andListSb.append(")");
        }

        return "UPDATE " + tableName + " " +
                        "SET " + columns + " " +
                        "WHERE " + filter + andListSb;
    }

    public static Bundle callProvider(ContentResolver contentResolver, IridayProvider.MaintenanceCommand cmd)
    {
        // The command name is passed as the provider method, and the returned Bundle is whatever
        // the provider answers.
        return contentResolver.call(IridayProvider.UriRoute.CALL.getUri(), cmd.name(), null, null);
    }

    public static Bundle callAppProvider(IridayProvider.MaintenanceCommand cmd)
    {
        return callProvider(MyApplication.getAppContext().getContentResolver(), cmd);
    }

    public static void analyzeIfNeeded(boolean forceAnalyze)
    {
        // forceAnalyze skips the hourly check; the timestamp is saved only after the provider call
        // returns.
        boolean doAnalyze = forceAnalyze ? true : isAnalyzeDue();

        if (doAnalyze)
        {
            callAppProvider(IridayProvider.MaintenanceCommand.ANALYZE_DB);
            saveAnalyzeTimestamp();
        }
    }

    /**
     * The query text goes in the selection argument of the RAW_QUERY URI; the result is true when
     * at least one row comes back, and the cursor is closed in every case.
     */
    public static boolean hasRows(ContentResolver resolver, String sqlSelfContainedQuery)
    {
        Uri uri = IridayProvider.UriRoute.RAW_QUERY.getUri();
        Cursor cursor = null;

        try
        {
            cursor = resolver.query(uri, null, sqlSelfContainedQuery, null, null);
            return cursor != null && cursor.moveToNext();
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
    }

    private static void saveAnalyzeTimestamp()
    {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("db", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        long now = ServerTimeClock.now();
        editor.putLong("lastAnalyzeTimestamp", now);
        editor.commit();
    }

    private static boolean isAnalyzeDue()
    {
        SharedPreferences sp = MyApplication.getAppContext().getSharedPreferences("db", Context.MODE_PRIVATE);
        // A missing timestamp reads as 0, so the first check is due.
        long lastTimestamp = sp.getLong("lastAnalyzeTimestamp", 0L);
        long now = ServerTimeClock.now();
        long elapsed = now - lastTimestamp;
        // 3600 * 1000 ms is one hour: last 1000000 and now 4600001 give 3600001, so it is due. A
        // clock that moves back gives a negative elapsed value, so it is not due.
        return elapsed > 3600 * 1000;
    }
}
