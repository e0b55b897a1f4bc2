/*
 * Checks each toolbar menu action and the sync dialog of PinActivity, against a device registered
 * on a fresh StandInServer for each test. setUp builds the PIN screen from the intent returned by
 * registerAndSync. tearDown settles background work before stopping the server. Menu items are
 * fired by calling onOptionsItemSelected with the toolbar's own item. Dialogs are found by their
 * fragment tags, and log checks read Robolectric's captured log for DbDebugStatics.
 */
package it.mimedex.iriday;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.stream.Collectors;

import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar menu and the sync dialog of the PIN screen, as the splash opens it after the first start. */
@RunWith(RobolectricTestRunner.class)
public class AppMenuTest {
    /**
     * Replaced inside the sync dialog test, so tearDown stops whichever server is current.
     */
    private StandInServer server;
    private PinActivity pin;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start(0);
        // registerAndSync returns the PIN intent the splash started, so the screen gets the
        // splash's extras.
        pin = Robolectric.buildActivity(PinActivity.class, AppFlow.registerAndSync(server)).setup().get();
    }

    @After
    public void tearDown() {
        AppFlow.settle();
        server.stop();
    }

    /** Picks an item of the toolbar's menu, as inflated by the screen. */
    private void choose(int itemId) {
        // Advances the main looper 100 ms first, so posted work has run before the toolbar menu is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Toolbar toolbar = pin.findViewById(ViewIds.toolbar);
        // The handler is called directly instead of clicking, so the item must exist in the
        // toolbar's menu or the call gets null.
        pin.onOptionsItemSelected(toolbar.getMenu().findItem(itemId));
        // A condition that is true at once makes waitFor idle the main looper a single time,
        // flushing what the action posted.
        AppFlow.waitFor("menu action", () -> true);
    }

    private AlertDialog dialog(String tag) {
        // Looks in the framework fragment manager, where DialogFragment.show puts these dialogs,
        // as in ChangeLogDialogFragment.
        DialogFragment f = (DialogFragment) pin.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(tag, f.getDialog().isShowing());
        // The cast fails if the fragment's dialog is not an androidx AlertDialog.
        return (AlertDialog) f.getDialog();
    }

    /**
     * Dialog is not a View, hence two overloads. Both throw if the id is missing or is not a
     * TextView.
     */
    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String logs(String tag) {
        // Builds the tag with DebugUtils.makeLogTag and joins every message logged under it, one
        // per line, for contains checks.
        return ShadowLog.getLogsForTag(DebugUtils.makeLogTag(tag)).stream().map(l -> l.msg).collect(Collectors.joining("\n"));
    }

    @Test
    public void settingsItemOpensLocalSettings() {
        choose(ResourceIds.actionSettings);
        // Only the start request is checked; the settings activity itself is not launched.
        assertNotNull(AppFlow.peekStarted(pin, LocalSettingsActivity.class));
    }

    @Test
    public void infoItemShowsCompanyDeviceVersionAndServerKind() {
        choose(ResourceIds.actionInfo);
        AlertDialog d = dialog("InfoDialogFragment");
        // The company and device names are those the server answered at login.
        assertEquals("Stand-in Company", text(d, ViewIds.infoCompanyName));
        assertEquals("Terminal 1", text(d, ViewIds.infoDeviceName));
        assertEquals("v. 4.5.4", text(d, ViewIds.infoVersionHeader));
        // With a custom server, the info line shows the custom-server label, not the URL.
        assertEquals(pin.getString(StringIds.customServerLabel), text(d, ViewIds.infoApiUrl));
    }

    @Test
    public void changeLogItemShowsChangeLog() {
        choose(ResourceIds.actionChangelog);
        AlertDialog d = dialog("ChangeLogDialogFragment");
        // android.R.id.message is where AlertDialog puts the text given to setMessage.
        assertEquals(pin.getString(StringIds.changeLogMessage), text(d, android.R.id.message));
    }

    @Test
    public void syncDialogShowsBothSyncsAndFollowsAFailedSync() throws Exception {
        // The sync dialog opens from the sync icon in the header, not from the menu.
        pin.findViewById(ViewIds.syncMainIcon).performClick();
        AppFlow.waitFor("dialog", () -> true);
        AlertDialog d = dialog("SyncDialogFragment");
        // One block per sync: the main sync and the notifications sync.
        View main = d.findViewById(ResourceIds.mainSyncLayout), notif = d.findViewById(ResourceIds.serverSyncLayout);
        for (View block : new View[]{main, notif}) {
            assertEquals(pin.getString(StringIds.successStatusText), text(block, ResourceIds.syncStatusTextView));
            // After the first start both syncs have a last-sync time, so the no-timestamp text is
            // not shown.
            assertFalse(text(block, ResourceIds.lastSyncTextView).equals(pin.getString(StringIds.noTimestampText)));
            assertEquals(View.GONE, block.findViewById(ResourceIds.failTimestampTextView).getVisibility());
        }
        assertEquals(pin.getString(StringIds.mainSyncTitle), text(main, ResourceIds.syncTitleTextView));
        assertEquals(pin.getString(StringIds.serverSyncTitle), text(notif, ResourceIds.syncTitleTextView));
        assertFalse(text(d, ResourceIds.progressTextView).isEmpty());

        // With the server stopped, the next main sync fails with an I/O error.
        server.stop();
        // Triggered directly so that only the main sync runs; the notifications block keeps its
        // success.
        new MainSyncManager().syncNow();
        // The open dialog updates itself: the status falls back to the default text and the
        // subtitle names the error.
        AppFlow.waitFor("failed sync shown", () -> text(main, ResourceIds.syncStatusTextView)
                .equals(pin.getString(StringIds.defaultStatusText)));
        assertEquals(pin.getString(SyncResult.IO_EXCEPTION.getErrorMessageResId()), text(main, ResourceIds.subtitleTextView));
        // The fail timestamp is shown only after a failure.
        assertEquals(View.VISIBLE, main.findViewById(ResourceIds.failTimestampTextView).getVisibility());
        assertEquals(pin.getString(StringIds.successStatusText), text(notif, ResourceIds.syncStatusTextView));
        // A new server, so that tearDown's settle and stop have a running server to work with.
        server = new StandInServer().start(0);
    }

    @Test
    public void cancelSyncsItemCancelsPendingSyncRequests() throws Exception {
        WorkManager wm = WorkManager.getInstance(pin);
        String delayed = SyncType.SERVER_NOTIFICATIONS.getDelayedReqWorkerName();
        // After the first start the notifications sync has a delayed request enqueued; get(0)
        // takes the first work under that unique name.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(delayed).get().get(0).getState());
        choose(ResourceIds.actionCancelSyncs);
        // Cancelling marks the unique work CANCELLED rather than removing it, so its state can
        // still be polled.
        AppFlow.waitFor("cancelled", () -> wm.getWorkInfosForUniqueWork(delayed).get().get(0).getState() == WorkInfo.State.CANCELLED);
    }

    @Test
    public void clearDataItemClearsOnlyAfterConfirmation() {
        ActivityManager am = (ActivityManager) pin.getSystemService(Context.ACTIVITY_SERVICE);
        choose(ResourceIds.actionClearData);
        // The negative answer comes first: the data must survive a refused confirmation.
        dialog("ConfermaDialogFragment").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.waitFor("answered", () -> true);
        // The shadow ActivityManager only records the clear request, so the test's data stays in
        // place.
        assertFalse(shadowOf(am).isApplicationUserDataCleared());
        choose(ResourceIds.actionClearData);
        dialog("ConfermaDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor("answered", () -> true);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void dumpItemLogsTheDatabase() {
        choose(ResourceIds.actionDumpDb);
        String log = logs("DbDebugStatics");
        // Checks one section heading and one count line that the dump writes.
        assertTrue(log, log.contains("Dump ATTENDANCES"));
        assertTrue(log, log.contains("Numero Errors: "));
    }

    @Test
    public void logRawQueryItemLogsBothQueriesAndStays() {
        choose(ResourceIds.actionLogRawQuery);
        String log = logs("DbDebugStatics");
        // Both activity tables are logged, and the action leaves the screen open.
        assertTrue(log, log.contains("select * from tActualActivityTeams") && log.contains("select * from tActualActivities"));
        assertFalse(pin.isFinishing());
    }

    @Test
    public void flushItemFlushesTheDatabase() {
        choose(ResourceIds.actionFlushDb);
        // The flush reports itself through a toast with this exact text.
        assertEquals("DB file FLUSHED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rawQueryConsoleQueriesDeletesAndRefusesABadStatement() {
        choose(ResourceIds.actionRawQuery);
        AlertDialog d = dialog("DebugRawQueryDialogFragment");
        EditText sql = d.findViewById(R.id.query_data);
        TextView result = d.findViewById(R.id.query_result);

        // This query runs in the radio group's initial mode. Success ends the result with OK in
        // text_ok colour, and rows are logged as column: value lines.
        sql.setText("SELECT LastName FROM tUsers WHERE _id = 2");
        d.findViewById(R.id.debug_query_ok).performClick();
        assertTrue(result.getText().toString().endsWith("OK"));
        assertEquals(ContextCompat.getColor(pin, ResourceIds.text_ok), result.getCurrentTextColor());
        assertTrue(logs("DbDebugStatics").contains("- LastName: Bianchi"));

        // The mode buttons are reached through the parent of raw_query_radio; child 1 is the mode
        // the DELETE runs in.
        RadioGroup modes = (RadioGroup) d.findViewById(R.id.raw_query_radio).getParent();
        modes.getChildAt(1).performClick();
        sql.setText("DELETE FROM tUsers WHERE _id = 3");
        d.findViewById(R.id.debug_query_ok).performClick();
        assertTrue(result.getText().toString().endsWith("OK"));
        // Counting through the content provider confirms that the row is gone from the same
        // database.
        try (Cursor c = pin.getContentResolver().query(IridayProvider.UriRoute.USERS.getUri(), null, null, null, null)) {
            assertEquals(2, c.getCount());
        }

        // A missing table makes SQLite's "no such table" message appear in text_error colour, and
        // the dialog stays open for another try.
        sql.setText("DELETE FROM nowhere");
        d.findViewById(R.id.debug_query_ok).performClick();
        assertTrue(result.getText().toString(), result.getText().toString().contains("no such table"));
        assertEquals(ContextCompat.getColor(pin, ResourceIds.text_error), result.getCurrentTextColor());
        assertTrue(d.isShowing());
    }
}
