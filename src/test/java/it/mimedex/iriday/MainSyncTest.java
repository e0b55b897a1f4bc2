/*
 * Tests the main sync as SyncManager.syncNow enqueues it on WorkManager. The SyncedDevice rule
 * supplies a registered device whose first sync has already succeeded against its server. Outcomes
 * are read from the sync manager's state, from the content provider tables through rows, from the
 * server's data, and from the delayed WorkSpec that AppFlow.delayedRequest returns for the next
 * run. The tests cover what the first sync stores, an attendance round trip, the FCM token, retry
 * backoff, and the merging of requests made while a sync runs.
 */
package it.mimedex.iriday;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import it.mimedex.iriday.standin.StandInData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main sync: through WorkManager as SyncManager.syncNow() enqueues it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MainSyncTest {
    /**
     * JUnit applies this public rule around each test. Every test therefore begins after a
     * successful first sync, and device.server reaches that server.
     */
    @Rule public final AppFlow.SyncedDevice device = new AppFlow.SyncedDevice();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final SyncManager main = new MainSyncManager();

    @Test
    public void firstSyncFillsTablesFromServerData() {
        assertEquals(SyncResult.SUCCESSO, main.getResult());
        assertTrue(SyncPreferences.isFirstSyncDone());
        assertTrue(main.getLastTimestamp() > 0);
        // The notification sync result is already SUCCESSO, although no notification sync was
        // requested here.
        assertEquals(SyncResult.SUCCESSO, new NotifSyncUtils().getResult()); // seeded by the first sync
        // Users are ordered by _id, so indexes 0 and 2 are the first and third rows. The first is
        // Rossi with Badge "1234", and the third is disabled.
        List<ContentValues> users = rows(IridayProvider.UriRoute.USERS, null, "_id");
        assertEquals(3, users.size());
        assertEquals("Rossi", users.get(0).getAsString("LastName"));
        assertEquals("1234", users.get(0).getAsString("Badge"));
        assertEquals(1, (int) users.get(2).getAsInteger("IsDisabled"));
        assertEquals("2", rows(IridayProvider.UriRoute.USER_SETTINGS, null, null).get(0).getAsString("UserId"));
        assertEquals(3, rows(IridayProvider.UriRoute.NOTIFICATIONS, null, null).size());
        assertEquals(1, rows(IridayProvider.UriRoute.DOCUMENTS, "TableName = 'PinCover'", null).size());
        assertEquals(1, rows(IridayProvider.UriRoute.IMAGES, "Code = '1' AND TypeId = 0", null).size());
        // The key is read with a default of 0, so reading 4 proves the sync wrote it. The key name
        // is kept exactly as it is stored.
        assertEquals(4, ctx.getSharedPreferences("settingPrefs", Context.MODE_PRIVATE).getInt("pinLenght", 0));
    }

    @Test
    public void clockInReachesServerAndComesBackWithServerId() throws Exception {
        // Records a clock-in for user 1 locally. After the sync, the server holds one attendance
        // with no exit, and the local row carries the server's entry time and ServerAttendanceId.
        assertTrue(PinStatics.setClockState(true, 1));
        main.syncNow();
        AppFlow.settle();
        List<StandInData.Attendance> onServer = device.server.data().attendances();
        assertEquals(1, onServer.size());
        List<ContentValues> local = rows(IridayProvider.UriRoute.ATTENDANCES, "UserId = 1", null);
        assertEquals(1, local.size());
        assertEquals(onServer.get(0).entry, (long) local.get(0).getAsLong("EntryTimestamp"));
        assertNull(onServer.get(0).exit);
        assertEquals(onServer.get(0).serverId, (int) local.get(0).getAsInteger("ServerAttendanceId"));
        // After a successful sync, the next MAIN run waits 3,600,000 ms.
        assertEquals(3_600_000, AppFlow.delayedRequest(SyncType.MAIN).initialDelay); // next sync in an hour
    }

    @Test
    public void fcmTokenGoesWithNextSyncAndIsMarkedSent() {
        // The token is stored as not yet sent. After the sync, the server's device record carries
        // it and tokenInviatoAlServer becomes true.
        FcmStatics.storeToken("fcm-token-1", false); // what Firebase's token listener does
        main.syncNow();
        AppFlow.settle();
        assertEquals("fcm-token-1", device.server.data().devices().get(0).fcmToken);
        assertTrue(ctx.getSharedPreferences("fcmPrefs", Context.MODE_PRIVATE).getBoolean("tokenInviatoAlServer", false));
    }

    @Test
    public void failedSyncsRecordResultAndScheduleRetryWithBackoff() throws Exception {
        // With the server down, the sync fails with IO_EXCEPTION. The retry delay doubles from
        // 30,000 ms to 60,000 ms, and the soft fail count reaches 2.
        device.server.stop();
        main.syncNow();
        AppFlow.settle();
        assertEquals(SyncResult.IO_EXCEPTION, main.getResult());
        assertEquals(30_000, AppFlow.delayedRequest(SyncType.MAIN).initialDelay);
        main.syncNow();
        AppFlow.settle();
        assertEquals(60_000, AppFlow.delayedRequest(SyncType.MAIN).initialDelay);
        assertEquals(2, main.getSoftFailNum());

        // With no active network, the result is CONNESSIONE_ASSENTE. The retry has zero delay but
        // requires a CONNECTED network, and the soft fail count stays at 2.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.syncNow();
        AppFlow.settle();
        assertEquals(SyncResult.CONNESSIONE_ASSENTE, main.getResult());
        WorkSpec retry = AppFlow.delayedRequest(SyncType.MAIN);
        assertEquals(0, retry.initialDelay);
        assertEquals(NetworkType.CONNECTED, retry.constraints.getRequiredNetworkType());
        assertEquals(2, main.getSoftFailNum());
    }

    @Test
    public void requestsDuringRunningSyncAreMergedIntoOne() throws Exception {
        // This baseline already includes the rule's first sync, so only the difference is checked
        // later.
        int succeeded = mainSyncs(WorkInfo.State.SUCCEEDED);
        List<Intent> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("it.mimedex.iriday.action.syncStart");
        filter.addAction("it.mimedex.iriday.action.syncEnd");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The first request keeps running while the lock is held. The two further requests produce
        // just one BLOCKED work item, not two.
        synchronized (device.server.data()) { // holds the server's answer: the sync stays running
            main.syncNow();
            AppFlow.waitFor("sync running", () -> MainSyncTask.syncInProgress.isActive());
            main.syncNow();
            main.syncNow();
            assertEquals(1, mainSyncs(WorkInfo.State.RUNNING));
            assertEquals(1, mainSyncs(WorkInfo.State.BLOCKED));
        }
        AppFlow.settle();
        // Exactly two runs finish. The four broadcasts alternate start and end, with SUCCESS false
        // on each start and true on each end.
        assertEquals(succeeded + 2, mainSyncs(WorkInfo.State.SUCCEEDED));
        assertFalse(MainSyncTask.syncInProgress.isActive());
        assertEquals(4, broadcasts.size());
        for (int i = 0; i < 4; i++) {
            assertEquals(i % 2 == 0 ? "it.mimedex.iriday.action.syncStart" : "it.mimedex.iriday.action.syncEnd", broadcasts.get(i).getAction());
            assertEquals(i % 2 == 1, broadcasts.get(i).getBooleanExtra("SUCCESS", false));
        }
    }

    // ---- helpers ----

    private int mainSyncs(WorkInfo.State state) throws Exception {
        // Counts the WorkInfos of the unique work "MainSync" that are in the given state. get()
        // blocks until WorkManager answers.
        int n = 0;
        for (WorkInfo i : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("MainSync").get()) if (i.getState() == state) n++;
        return n;
    }

    /**
     * Returns every column of the matching rows, each copied into a ContentValues. A null
     * selection returns all rows, and a null order leaves the order to the provider. It is static
     * and package-visible so other tests can share it.
     */
    static List<ContentValues> rows(IridayProvider.UriRoute table, String selection, String order) {
        Context ctx = RuntimeEnvironment.getApplication();
        List<ContentValues> out = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(table.getUri(), null, selection, null, order)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, v);
                out.add(v);
            }
        }
        return out;
    }
}
