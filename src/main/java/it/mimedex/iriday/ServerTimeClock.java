package it.mimedex.iriday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * Keeps time aligned with the server. elapsedOffset works against elapsedRealtime, which clock
 * changes don't affect but a reboot resets. currentOffset works against the wall clock and stays
 * valid across reboots. Both persist in "timePrefs".
 */
public abstract class ServerTimeClock {
    private static final String logTag = DebugUtils.makeLogTag("TimeStatics");


    private static Long elapsedOffset = null;//Differenza tra l'ora del server e i millisecondi trascorsi da boot
    private static Long currentOffset = null;//Differenza tra l'ora del server e quella attuale
    /*
   Vero se abbiamo ricevuto almeno una sincronizzazione di ora dal server (quindi la calibrazione di elapsedOffset dovrebbe essere ok)
    */
    private static Boolean statusOk = null;

    //nr di millisecondi di elapsed quando è stata effettuata l'ultima sincronizzazione.
    private static long syncElapsedTime = -1;


    public static synchronized void clearPersisted() {
        SharedPreferences.Editor editor = MyApplication.getAppContext()
                .getSharedPreferences("timePrefs", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
        resetState();
    }

    /**
     * Torna l'ora attuale del sistema o quella ricostruita dai millisecondi trascorsi da boot, a seconda della preferenza
     */
    public static synchronized long now() {
        return timeMillis(PreferenceAccess.isInternalTimeManagementEnabled());
    }

    /**
     * With shouldCorrect false the device clock is returned unchanged.
     */
    public static synchronized long timeMillis(boolean shouldCorrect) {
        if (shouldCorrect)
            return loadElapsedOffset() + SystemClock.elapsedRealtime();
        else
            return System.currentTimeMillis();
    }


    private static synchronized long loadCurrentOffset() {
        if (currentOffset == null) {
            SharedPreferences prefs = MyApplication.getAppContext()
                    .getSharedPreferences("timePrefs", Context.MODE_PRIVATE);
            currentOffset = prefs.getLong("currentTimeOffset", 0L);
        }
        return currentOffset;
    }

    /**
     * On first use in a process, recalibrate rebuilds elapsedOffset from currentOffset, because an
     * elapsed offset stored before a reboot no longer matches. The value read back is the one
     * recalibrate just wrote.
     */
    private static synchronized long loadElapsedOffset() {
        if (elapsedOffset == null) {
            recalibrate();
            SharedPreferences prefs = MyApplication.getAppContext()
                    .getSharedPreferences("timePrefs", Context.MODE_PRIVATE);
            elapsedOffset = prefs.getLong("elapsedRealTimeOffset", 0L);
        }
        return elapsedOffset;
    }

    /**
     * Ricalcola l'offset sui millisecondi trascorsi da boot a partire da currentOffset
     */
    public static synchronized void recalibrate() {
        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = SystemClock.elapsedRealtime();

        SharedPreferences.Editor editor = MyApplication.getAppContext()
                .getSharedPreferences("timePrefs", Context.MODE_PRIVATE).edit();

        // A wall clock below this fixed threshold means the device clock is not yet set. This
        // method never sets statusOk to true.
        if (currentMillis < 1759269600000L) {
            //dovremmo essere ancora non sincronizzati dal boot: possiamo lecitamente considerare invalido lo stato
            statusOk = false;
            editor.putBoolean("statusOk", false);
        }
        // Example: currentOffset 2000, wall 1,000,000, elapsed 50,000 gives 952,000; now() then
        // returns 1,002,000, i.e. wall + 2000.
        elapsedOffset = loadCurrentOffset() + currentMillis - elapsedMillis;
        editor.putLong("elapsedRealTimeOffset", elapsedOffset);
        editor.commit();
    }

    public static synchronized boolean isStatusOk() {
        if (statusOk == null) {
            SharedPreferences prefs = MyApplication.getAppContext()
                    .getSharedPreferences("timePrefs", Context.MODE_PRIVATE);
            statusOk = prefs.getBoolean("statusOk", false);//di base assumiamo che l'ora sia da ricalibrare
        }
        return statusOk;
    }

    public static synchronized boolean needsResync() {
        //Resync ogni 3 ore
        return syncElapsedTime == -1//mai sincronizzato
                || SystemClock.elapsedRealtime() - syncElapsedTime > 3 * 60 * 60 * 1000;
    }


    public static synchronized void setServerTime(long serverTime) {
        // 0 means no server time was received; the state is left untouched.
        if (serverTime == 0) {
            return;
        }
        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = SystemClock.elapsedRealtime();

        syncElapsedTime = elapsedMillis;
        // Example: server 1,000,000 at elapsed 400 gives 999,600; at elapsed 1,400 now() returns
        // 1,001,000.
        elapsedOffset = serverTime - elapsedMillis;
        currentOffset = serverTime - currentMillis; //Lo utilizzo per recuperare rapidamente la nuova elapsedMillis dopo un reboot
        statusOk = true;


        SharedPreferences.Editor editor = MyApplication.getAppContext()
                .getSharedPreferences("timePrefs", Context.MODE_PRIVATE).edit();
        editor.putLong("elapsedRealTimeOffset", elapsedOffset);
        editor.putLong("currentTimeOffset", currentOffset);
        editor.putBoolean("statusOk", statusOk);
        editor.commit();
    }

    /**
     * Aggiorna il valore di currentOffset in base a elapsedOffset
     */
    public static synchronized void updateCurrentOffset() {
        long currentMillis = System.currentTimeMillis();
        long elapsedMillis = SystemClock.elapsedRealtime();

        // Inverse of recalibrate: derives the wall-clock offset from the elapsed one.
        currentOffset = loadElapsedOffset() + elapsedMillis - currentMillis;

        SharedPreferences.Editor editor = MyApplication.getAppContext()
                .getSharedPreferences("timePrefs", Context.MODE_PRIVATE).edit();
        editor.putLong("currentTimeOffset", currentOffset);
        editor.commit();
    }

    /**
     * Not synchronized itself; its only caller, clearPersisted, holds the lock.
     */
    private static void resetState() {
        elapsedOffset = null;
        currentOffset = null;
        statusOk = null;
        syncElapsedTime = -1;
    }

    public static synchronized void invalidate() {
        // Forces needsResync to true while keeping the current offsets.
        syncElapsedTime = -1;
    }
}
