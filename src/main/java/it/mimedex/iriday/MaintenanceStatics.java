/*
 * Holds the maintenance purge hook, which leaves the given database unchanged.
 */
package it.mimedex.iriday;

import android.database.sqlite.SQLiteDatabase;

public abstract class MaintenanceStatics {

    /**
     * Route MAINTENANCES_OLD_PURGE. This app's schema holds none of the tMaintenance* tables, so
     * there is nothing to purge.
     */
    public static void purgeOldMaintenances(SQLiteDatabase database) {
    }
}
