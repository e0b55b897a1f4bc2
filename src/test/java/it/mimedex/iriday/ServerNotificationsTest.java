/*
 * Plays whole user flows for server notifications: each test starts a StandInServer, optionally
 * from an edited copy of stubs/standin-data.json, and AppFlow registers the device and runs the
 * first sync, returning the intent for the PIN screen. Helpers then log a user in by PIN, open the
 * list from the toolbar item, and read its RecyclerView rows, count label, footer and toolbar
 * badge, while rows() inspects tables through the provider's raw-query route. notificationsSync()
 * runs the app's notification sync and waits for its start and end broadcasts. Opened activities
 * are kept in a static list and ended in @After after AppFlow.settle(), newest first, then the
 * server stops.
 */
package it.mimedex.iriday;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.badge.BadgeDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Server notifications against the stand-in: import, sync, list screen, read, mark all read, older pages, badge, purge. */
@RunWith(RobolectricTestRunner.class)
public class ServerNotificationsTest {
    /**
     * Taken once when the class loads; NOW - 60000 is a minute before it and NOW + 86400000 a day
     * after.
     */
    private static final long NOW = System.currentTimeMillis();
    /**
     * Static so the static helpers can record controllers; the newest is at index 0, which lets a
     * test reach the list it opened last.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    private StandInServer server;

    @After
    public void stop() {
        // Lets pending background work finish before the activities are torn down.
        AppFlow.settle();
        for (ActivityController<?> c : opened) c.pause().stop().destroy();  // as the system ends them
        opened.clear();
        if (server != null) server.stop();
    }

    // ---- the jobs ----

    @Test
    public void firstSyncImportsEachUsersNotifications() throws Exception {
        start(null);
        // Anna has 1-3 unread; Marco has 1 unread and 3 read; each user's oldest row is the server's last.
        assertEquals("1,1,0,1;1,2,0,0;1,3,0,0;2,1,0,1;2,3,1,0;", rows(
                "SELECT UserId, NotificationId, IsRead, IsServerLastNotification FROM tNotificationTargetUsers ORDER BY UserId, NotificationId"));
        // The view's Unreads must agree with the target rows above: 3 for user 1 and 1 for user 2.
        assertEquals("1,3;2,1;", rows("SELECT UserId, Unreads FROM vNotificationUserServerData WHERE UserId IN (1, 2) ORDER BY UserId"));
    }

    @Test
    public void notificationsSyncBringsNewOnesIntoTheOpenList() throws Exception {
        // A fourth notification for user 1 is posted after the list is open; the sync must raise
        // the open list's count to 4 and put the new row first with the ticket icon.
        ServerNotificationsActivity list = openList(start(null), "1234");
        server.data().post(4, "Overtime approved", NotificationType.TICKET.id, Severity.SUCCESS.id, NOW - 60000, 1);
        notificationsSync();
        AppFlow.waitFor("new row", () -> "4".equals(count(list)));
        assertEquals("Overtime approved", title(rowView(list, 0)));
        assertEquals(R.drawable.ic_notif_ticket, iconOf(rowView(list, 0)));
    }

    @Test
    public void listShowsTheUsersRowsStyledByTypeAndReadState() throws Exception {
        // User 2's list: the count says 1 unread; row 0 is read with the info icon and a plain
        // title, row 1 is unread with a bold title, and the status text shows the logged user's
        // name.
        ServerNotificationsActivity list = openList(start(null), "5678");
        assertEquals("1", count(list));
        assertEquals(3, items(list));  // two rows and the footer
        View read = rowView(list, 0), unread = rowView(list, 1);
        assertEquals("Badge renewal", title(read));
        assertEquals(R.drawable.ic_notif_info, iconOf(read));
        Typeface normal = ((TextView) read.findViewById(ResourceIds.titleTextView)).getTypeface();
        // The typeface may be null for the default style, and null counts as not bold.
        assertFalse(normal != null && normal.getStyle() == Typeface.BOLD);
        assertEquals("Welcome", title(unread));
        assertEquals(Typeface.BOLD, ((TextView) unread.findViewById(ResourceIds.titleTextView)).getTypeface().getStyle());
        assertTrue(list.findViewById(R.id.btnHome).isEnabled());
        assertEquals("Marco Bianchi", ((TextView) list.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void readingOneMarksItReadAndSendsItToTheServer() throws Exception {
        ServerNotificationsActivity list = openList(start(null), "1234");
        synchronized (server.data()) {  // holds the server's answer: the row stays marked as changed here
            rowView(list, 1).performClick();  // "Safety training"
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Safety training", ((TextView) dialog.findViewById(ResourceIds.notificationName)).getText().toString());
            // The count drops from 3 to 2 as soon as the dialog opens, before the server has
            // answered.
            assertEquals("2", count(list));
            assertEquals("1,1;", rows("SELECT IsRead, ReadSyncState FROM tNotificationTargetUsers WHERE NotificationId = 2 AND UserId = 1"));
        }
        // Only notification 2 reaches the server as read; after its reply is applied and the list
        // reloads, the count stays 2.
        AppFlow.waitFor("read flag on the server", () -> server.data().isRead(2, 1));
        assertFalse(server.data().isRead(1, 1));
        AppFlow.settle();  // the answer is applied and the list reloaded: still two unread
        assertEquals("2", count(list));
    }

    @Test
    public void markAllReadAfterConfirmationReachesTheServer() throws Exception {
        ServerNotificationsActivity list = openList(start(null), "1234");
        // The icon button only asks for confirmation; the positive button starts the request that
        // marks all three of user 1's notifications read, and the count falls to 0.
        list.findViewById(ResourceIds.iconButton).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor("all read on the server", () -> server.data().isRead(1, 1) && server.data().isRead(2, 1) && server.data().isRead(3, 1));
        AppFlow.waitFor("count 0", () -> "0".equals(count(list)));
        assertFalse(server.data().isRead(1, 2));  // Marco's stay as they were
    }

    @Test
    public void footerLoadsOlderNotificationsFromTheServer() throws Exception {
        // With maxNotificationsPerUser 2 the first sync brings two rows per user, so the footer
        // fetches older ones: four items are three rows plus the footer, "Welcome" is third, and
        // once the server has nothing older the footer shows allSyncedLayout.
        ServerNotificationsActivity list = openList(start(d -> d.addProperty("maxNotificationsPerUser", 2)), "1234");
        AppFlow.waitFor("older row", () -> rowView(list, 0) != null && items(list) == 4);
        assertEquals("Welcome", title(rowView(list, 2)));
        AppFlow.waitFor("all synced", () -> footer(list).findViewById(ResourceIds.allSyncedLayout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void toolbarBadgeShowsTheUnreadCount() throws Exception {
        PinActivity pin = loggedIn(start(null), "1234");
        // The badge starts at user 1's 3 unread and follows the sync to 4.
        AppFlow.waitFor("badge 3", () -> badge(pin) != null && badge(pin).isVisible() && badge(pin).getNumber() == 3);
        server.data().post(4, "Overtime approved", NotificationType.TICKET.id, Severity.SUCCESS.id, NOW - 60000, 1);
        notificationsSync();
        AppFlow.waitFor("badge 4", () -> badge(pin).getNumber() == 4);
    }

    @Test
    public void dailyPurgeKeepsTheNewestHundredPerUser() throws Exception {
        // 103 extra notifications for user 1, a second apart and with no per-user maximum, give
        // user 1 106 rows.
        start(d -> {
            d.remove("maxNotificationsPerUser");
            for (int i = 0; i < 103; i++) {
                JsonObject n = new JsonObject();
                n.addProperty("id", 100 + i);
                n.addProperty("title", "Old " + i);
                n.addProperty("showingTimestamp", 1700000000000L + i * 1000L);
                n.add("userIds", JsonParser.parseString("[1]"));
                d.getAsJsonArray("notifications").add(n);
            }
        });
        assertEquals("1,106;2,2;", rows("SELECT UserId, count(*) FROM tNotificationTargetUsers GROUP BY UserId"));
        notificationsSync();  // the first check only stamps the time
        assertEquals("1,106;2,2;", rows("SELECT UserId, count(*) FROM tNotificationTargetUsers GROUP BY UserId"));
        ShadowSystemClock.advanceBy(Duration.ofHours(25));
        notificationsSync();
        // After 25 hours the next sync purges to the newest 100 per user, and user 2's two rows
        // stay.
        assertEquals("1,100;2,2;", rows("SELECT UserId, count(*) FROM tNotificationTargetUsers GROUP BY UserId"));
        // Anna's six oldest are gone, with their notifications; Marco's rows stay.
        assertEquals("0;", rows("SELECT count(*) FROM tNotifications WHERE _id BETWEEN 100 AND 105"));
        // 97 of ids 106 to 202 remain; with user 1's three other notifications that makes the 100
        // kept.
        assertEquals("97;", rows("SELECT count(*) FROM tNotifications WHERE _id BETWEEN 106 AND 202"));
    }

    // ---- rules and branches ----

    @Test
    public void notificationsSyncIsPolledHourlyAndRetriedWithBackoff() throws Exception {
        start(null);
        // The delay of 3600000 ms is one hour; with the server down each failed sync reschedules
        // sooner, first 30000 ms, then doubled to 60000.
        assertEquals(3600000, AppFlow.delayedRequest(SyncType.SERVER_NOTIFICATIONS).initialDelay);  // set by the first main sync
        // Kept so the server restarts on the same address the app stored.
        int port = server.port();
        server.stop();
        notificationsSync();
        assertEquals(30000, AppFlow.delayedRequest(SyncType.SERVER_NOTIFICATIONS).initialDelay);
        notificationsSync();
        assertEquals(60000, AppFlow.delayedRequest(SyncType.SERVER_NOTIFICATIONS).initialDelay);
        server.start(port);
        server.data().post(4, "Overtime approved", NotificationType.TICKET.id, Severity.SUCCESS.id, NOW - 60000, 1);
        // Starting the scheduled work by its id runs it at once; a successful sync puts the delay
        // back to one hour.
        WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).startWork(AppFlow.delayedRequest(SyncType.SERVER_NOTIFICATIONS).id);  // its time has come
        AppFlow.waitFor("polled sync", () -> rows("SELECT count(*) FROM tNotifications WHERE _id = 4").equals("1;"));
        AppFlow.settle();
        assertEquals(3600000, AppFlow.delayedRequest(SyncType.SERVER_NOTIFICATIONS).initialDelay);
    }

    @Test
    public void detailsButtonMarksAReadOneUnreadAndSendsIt() throws Exception {
        // The details button on a read row marks it unread: the count goes from 1 to 2, the server
        // sees it unread, and the view's Unreads becomes 2.
        ServerNotificationsActivity list = openList(start(null), "5678");
        rowView(list, 0).findViewById(ResourceIds.detailsButton).performClick();  // "Badge renewal", read
        assertEquals("2", count(list));
        AppFlow.waitFor("unread on the server", () -> !server.data().isRead(3, 2));
        AppFlow.settle();
        assertEquals("2;", rows("SELECT Unreads FROM vNotificationUserServerData WHERE UserId = 2"));
        assertEquals("2", count(list));
    }

    @Test
    public void olderPageErrorOffersRetryThatLoadsThem() throws Exception {
        Intent pin = start(d -> d.addProperty("maxNotificationsPerUser", 2));
        int port = server.port();
        PinActivity activity = loggedIn(pin, "1234");
        // Stopped after login, so the older-page fetch triggered by opening the list fails and the
        // footer shows the error layout with a non-empty message.
        server.stop();
        ServerNotificationsActivity list = openList(activity);
        AppFlow.waitFor("error", () -> footer(list).findViewById(ResourceIds.errorLayout).getVisibility() == View.VISIBLE);
        assertFalse(((TextView) footer(list).findViewById(ResourceIds.errorTextView)).getText().toString().isEmpty());
        footer(list).findViewById(ResourceIds.retryButton).performClick();
        list.onPermissionDialogDismissed(); // the session locks while that fetch runs
        AppFlow.settle();
        opened.get(0).pause().resume(); // the next load asks for it again
        AppFlow.waitFor("error again", () -> footer(list).findViewById(ResourceIds.errorLayout).getVisibility() == View.VISIBLE);
        // Back on its old port, the server answers the next retry, which loads the older row as
        // third of four items.
        server.start(port);
        footer(list).findViewById(ResourceIds.retryButton).performClick();
        AppFlow.waitFor("older row", () -> rowView(list, 0) != null && items(list) == 4);
        assertEquals("Welcome", title(rowView(list, 2)));
    }

    @Test
    public void emptyOlderPageMarksTheEndOfTheList() throws Exception {
        // For user 2 with a maximum of 2, the older-page fetch returns nothing: notification 1
        // stays flagged as the server's last and the list is two rows plus the footer.
        ServerNotificationsActivity list = openList(start(d -> d.addProperty("maxNotificationsPerUser", 2)), "5678");
        AppFlow.waitFor("all synced", () -> footer(list).findViewById(ResourceIds.allSyncedLayout).getVisibility() == View.VISIBLE);
        assertEquals("1,1;3,0;", rows("SELECT NotificationId, IsServerLastNotification FROM tNotificationTargetUsers WHERE UserId = 2 ORDER BY NotificationId"));
        assertEquals(3, items(list));
    }

    @Test
    public void notificationNotYetShowingStaysHiddenAndEmptyListSaysSo() throws Exception {
        // Every notification targets user 1 only, except the third, which also targets user 2 but
        // shows a day ahead; user 2 has nothing to show yet, so the empty text is visible and the
        // list hidden.
        Intent pin = start(d -> {
            for (com.google.gson.JsonElement n : d.getAsJsonArray("notifications")) n.getAsJsonObject().add("userIds", JsonParser.parseString("[1]"));
            d.getAsJsonArray("notifications").get(2).getAsJsonObject().add("userIds", JsonParser.parseString("[1, 2]"));
            d.getAsJsonArray("notifications").get(2).getAsJsonObject().addProperty("showingTimestamp", NOW + 86400000L);
        });
        ServerNotificationsActivity list = openList(pin, "5678");
        assertEquals(View.VISIBLE, list.findViewById(ResourceIds.emptyTextView).getVisibility());
        assertEquals(View.GONE, list.findViewById(ResourceIds.recyclerView).getVisibility());
    }

    @Test
    public void listClosesAfterTheUsersSessionTimeout() throws Exception {
        ServerNotificationsActivity list = openList(start(null), "5678");  // Marco's own timeout: 20 s
        // After 19 s the list is still open; 2 s more passes the 20 s timeout, and the list
        // finishes and starts the splash screen.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(19));
        ShadowLooper.idleMainLooper();
        assertFalse(list.isFinishing());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertTrue(AppFlow.peekStarted(list, SplashScreenActivity.class) != null);
    }

    // ---- helpers ----

    /** Starts the stand-in (with its data file edited, if given) and plays the first start. */
    private Intent start(Consumer<JsonObject> edit) throws Exception {
        // Without an edit the server uses its own data; with one, the data file is parsed, the pin
        // cover and user photos removed, the edit applied, and the result written to a temporary
        // file deleted on exit.
        if (edit == null) {
            server = new StandInServer().start(0);
        } else {
            JsonObject d = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/standin-data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
            d.remove("pinCover");
            for (com.google.gson.JsonElement u : d.getAsJsonArray("users")) u.getAsJsonObject().remove("photo");
            edit.accept(d);
            File f = File.createTempFile("standin", ".json");
            f.deleteOnExit();
            Files.write(f.toPath(), d.toString().getBytes(StandardCharsets.UTF_8));
            server = new StandInServer(f).start(0);
        }
        // Returns the PIN screen intent once registration and the first sync are done.
        return AppFlow.registerAndSync(server);
    }

    private static <T extends ActivityController<?>> T open(T controller) {
        // Inserted at the front, so @After ends the newest activity first.
        opened.add(0, controller);
        return controller;
    }

    /** The PIN screen as the splash opens it, with the user of the PIN shown. */
    private static PinActivity loggedIn(Intent pinIntent, String pin) {
        PinActivity activity = open(AppFlow.openPin(pinIntent)).get();
        AppFlow.typePin(activity, pin);
        AppFlow.waitFor("user shown", () -> activity.getLoggedUserId() != null);
        return activity;
    }

    /** The notifications list reached from the toolbar item of the PIN screen. */
    private static ServerNotificationsActivity openList(Intent pinIntent, String pin) {
        return openList(loggedIn(pinIntent, pin));
    }

    private static ServerNotificationsActivity openList(PinActivity activity) {
        // Waits for the menu item to be inflated, clicks it, takes the intent the PIN screen
        // started, builds the list from it with setup(), and returns once headless.hasLoaded is
        // set.
        AppFlow.waitFor("toolbar item", () -> activity.findViewById(R.id.action_notifications) != null);
        activity.findViewById(R.id.action_notifications).performClick();
        Intent intent = AppFlow.peekStarted(activity, ServerNotificationsActivity.class);
        ActivityController<ServerNotificationsActivity> list = open(Robolectric.buildActivity(ServerNotificationsActivity.class, intent).setup());
        AppFlow.waitFor("list loaded", () -> list.get().headless.hasLoaded);
        return list.get();
    }

    private static int items(ServerNotificationsActivity list) {
        return ((RecyclerView) list.findViewById(ResourceIds.recyclerView)).getAdapter().getItemCount();
    }

    private static String count(ServerNotificationsActivity list) {
        return ((TextView) list.findViewById(ResourceIds.countTextView)).getText().toString();
    }

    private static View rowView(ServerNotificationsActivity list, int position) {
        RecyclerView rv = list.findViewById(ResourceIds.recyclerView);
        // Measured and laid out at a fixed 1000 by 4000 px so the RecyclerView binds view holders
        // before one is looked up by position.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View footer(ServerNotificationsActivity list) {
        // The footer is always the adapter's last item.
        return rowView(list, items(list) - 1);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(ResourceIds.titleTextView)).getText().toString();
    }

    private static int iconOf(View row) {
        // The shadow reports the drawable resource the icon was created from, so icons compare
        // directly with R.drawable ids.
        return shadowOf(((ImageView) row.findViewById(ResourceIds.statusIcon)).getDrawable()).getCreatedFromResId();
    }

    private static BadgeDrawable badge(SyncAwareBaseActivity activity) throws Exception {
        // menuBadge is a private field of SyncAwareBaseActivity, read by reflection.
        Field f = SyncAwareBaseActivity.class.getDeclaredField("menuBadge");
        f.setAccessible(true);
        return (BadgeDrawable) f.get(activity);
    }

    /** A notifications sync as the app enqueues it, waited for until its end broadcast, which follows its start broadcast. */
    private static void notificationsSync() {
        List<String> told = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the common action prefix, leaving "Start" or "End".
                told.add(intent.getAction().replace("it.mimedex.iriday.action.notificationsSync", ""));
            }
        };
        IntentFilter filter = new IntentFilter("it.mimedex.iriday.action.notificationsSyncStart");
        filter.addAction("it.mimedex.iriday.action.notificationsSyncEnd");
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        // Registered before syncNow so the start broadcast cannot be missed; the check below
        // requires exactly Start then End.
        broadcasts.registerReceiver(receiver, filter);
        new NotifSyncUtils().syncNow();
        AppFlow.waitFor("notifications sync", () -> told.contains("End"));
        broadcasts.unregisterReceiver(receiver);
        assertEquals("[Start, End]", told.toString());
        AppFlow.settle();
    }

    private static String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(IridayProvider.UriRoute.RAW_QUERY.getUri(), null, sql, null, null)) {
            while (c.moveToNext()) {
                // Columns of a row are joined by commas and each row ends with ";", so a single
                // count gives "1;" and no rows give an empty string.
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i == 0 ? "" : ",").append(c.getString(i));
                sb.append(";");
            }
        }
        return sb.toString();
    }
}
