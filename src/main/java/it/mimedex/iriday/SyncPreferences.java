/*
 * Keeps sync bookkeeping in the "syncSharedPrefs" file: a database version counter and a
 * first-sync flag cached in memory. All public methods except cancelAllSyncs are synchronized on
 * the class, and the version methods also hold LOCK. Every write uses commit, so it is on disk
 * when the method returns.
 */
package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public abstract class SyncPreferences {

    public static final Object LOCK = new Object();
    private static Boolean firstSyncDone;


    public static synchronized void reset() {
        Editor ed = getEditor();
        ed.clear();
        ed.commit();
        // Clearing removes the version counter and the flag too; dropping the cache makes the next
        // isFirstSyncDone read false from the emptied file.
        clearCache();
    }

    public static synchronized long getDbVersion() {
        synchronized (LOCK) {
            SharedPreferences prefs = getPrefs();
            return prefs.getLong("actualDbVersion", 0);
        }
    }

    public static synchronized long incrementDbVersion() {
        synchronized (LOCK) {
            SharedPreferences prefs = getPrefs();
            long current = prefs.getLong("actualDbVersion", 0);
            // With no stored value the counter reads 0, so the first call stores and returns 1.
            long newVersion = current + 1;

            Editor ed = prefs.edit();
            ed.putLong("actualDbVersion", newVersion);
            ed.commit();

            return newVersion;
        }
    }


    private static SharedPreferences getPrefs() {
        return MyApplication.getAppContext().getSharedPreferences("syncSharedPrefs", Context.MODE_PRIVATE);
    }


    private static Editor getEditor() {
        return getPrefs().edit();
    }

    public static synchronized boolean isFirstSyncDone() {
        if (firstSyncDone == null) {
            SharedPreferences prefs = getPrefs();
            firstSyncDone = prefs.getBoolean("primaSyncEffettuata", false);
        }
        return firstSyncDone;
    }


    private static void clearCache() {
        firstSyncDone = null;
    }


    // resetta la preferenza relativa al fatto che sia stata fatta la prima sync del db
    //Reset prima sync
    public static synchronized void markFirstSyncPending() {
        firstSyncDone = false;
        Editor ed = getEditor();
        ed.putBoolean("primaSyncEffettuata", false);
        ed.commit();

        new MainSyncManager().clearPreferences();
        new NotifSyncUtils().clearPreferences();
    }


    public static synchronized void markFirstSyncDone() {
        // When the flag is already set there is no write, so repeated calls cost only the cached
        // check.
        if (isFirstSyncDone()) {
            return;
        }

        firstSyncDone = true;
        Editor ed = getEditor();
        ed.putBoolean("primaSyncEffettuata", true);
        ed.commit();
    }

    public static void cancelAllSyncs() {
        new MainSyncManager().cancel();
        new NotifSyncUtils().cancel();
    }
}
