/*
 * Tests the app's start end to end on Robolectric: the splash and its permission requests, the
 * login form and the server's answers, later starts, sync errors with retry, the back key under
 * kiosk lock, keeping the screen on while charging, clock changes and the token reset on a new
 * build. Each test gets a fresh StandInServer on a free port from startServer, and every activity
 * built through open is recorded so stopServer can destroy it before the server stops. Helpers
 * refuse permission requests, wait for logins, fetch dialog fragments by tag and read texts from
 * view trees; some tests stop the server and start it again on the same port to cause and then end
 * network failures.
 */
package it.mimedex.iriday;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.mimedex.androidkiosk.KioskExitProvider;
import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: splash, permissions, device login, first sync and its errors, kiosk exit, device events. */
@RunWith(RobolectricTestRunner.class)
public class StartupLoginTest {
    /**
     * Robolectric's application, shared by the tests for preferences, broadcasts and the package
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each controller built through open, so stopServer can find every activity still alive.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 gives a free port; tests that stop the server read port() first so they can
        // restart it there.
        server = new StandInServer().start(0);
    }

    @After
    public void stopServer() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy(); // none stays registered
        server.stop();
    }

    @Test
    public void firstStartExplainsRefusedPermissionsThenOpensLogin() {
        // With the rationale flag set for the camera, the refusal below is followed by the
        // rationale dialog the test looks for.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        SplashScreenActivity splash = open(SplashScreenActivity.class, null).get();
        // The splash asks for the camera and fine location, in this order, in one request.
        ShadowActivity.PermissionsRequest asked = refuse(splash);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION),
                Arrays.asList(asked.requestedPermissions));
        AlertDialog rationale = dialog(splash, "ConfermaDialogFragment");
        assertTrue(texts(rationale.getWindow().getDecorView()).contains(splash.getString(StringIds.permissionMessage)));
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "OK": ask again
        ShadowLooper.idleMainLooper();
        // A different request object shows the app asked again instead of the first request being
        // seen twice.
        assertNotSame(asked, refuse(splash));
        dialog(splash, "ConfermaDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // go on
        AppFlow.waitFor("login screen", () -> AppFlow.peekStarted(splash, LoginActivity.class) != null);
        // The login screen is started for a result, with request code 1001.
        assertEquals(1001, shadowOf(splash).getNextStartedActivityForResult().requestCode);
        // The image folder exists once the start has gone past the permissions.
        assertTrue(new File(StorageDirectory.IMMAGINI.getPath()).isDirectory());
    }

    @Test
    public void loginRefusedShowsTheAnswerAcceptedRegistersAndRenewsWithCompanyAndServerLocked() throws IOException {
        // Typed with the password "wrong", which the server refuses.
        LoginActivity login = login(null, server.url(), "wrong");
        AppFlow.waitFor("refusal", () -> login.getFragmentManager().findFragmentByTag("InsuccessoDialogFragment") != null);
        AlertDialog refusal = dialog(login, "InsuccessoDialogFragment");
        assertTrue(texts(refusal.getWindow().getDecorView()).contains(login.getString(StringIds.negativeResponseMessage)));
        // After a refusal the button can be pressed again and no device UUID is stored.
        assertTrue(login.findViewById(ViewIds.loginButton).isEnabled());
        assertNull(AuthStatics.getDeviceUuid());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // typed without a scheme, the address is taken as https (here a port where nothing listens)
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the connection fails without waiting.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        AppFlow.typeLogin(login, "127.0.0.1:" + closedPort, AppFlow.COMPANY, AppFlow.USER, AppFlow.PASSWORD);
        assertEquals("https://127.0.0.1:" + closedPort, ((EditText) login.findViewById(ViewIds.loginCustomUrl)).getText().toString());
        // The button being enabled again marks the end of the failed attempt.
        AppFlow.waitFor("failure", () -> login.findViewById(ViewIds.loginButton).isEnabled());
        dialog(login, "InsuccessoDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // with a trailing slash
        AppFlow.typeLogin(login, server.url() + "/", AppFlow.COMPANY, AppFlow.USER, AppFlow.PASSWORD);
        loggedIn(login);
        // The stored URL has no trailing slash although one was typed, and the isapiUrlCustom flag
        // records that the URL was typed in.
        SharedPreferences auth = app.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
        assertEquals(server.url(), auth.getString("apiUrl", null));
        assertTrue(auth.getBoolean("isapiUrlCustom", false));
        assertEquals("Stand-in Company", auth.getString("companyName", null));
        assertNotNull(auth.getString("token", null));
        String uuid = AuthStatics.getDeviceUuid();
        // renewal, as SyncAwareBaseActivity.showSyncDialog opens it for an unregistered device
        LoginActivity renew = open(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("UPDATE_CREDENTIALS", true)).get();
        // With UPDATE_CREDENTIALS the company code and URL come from the stored login and both are
        // locked; only user and password are typed.
        EditText company = renew.findViewById(ViewIds.loginCompanyCode), url = renew.findViewById(ViewIds.loginCustomUrl);
        assertEquals(AppFlow.COMPANY + " " + server.url(), company.getText() + " " + url.getText());
        assertFalse(company.isEnabled() || url.isEnabled());
        assertTrue(((RadioButton) renew.findViewById(ViewIds.loginCustomRadio)).isChecked());
        ((EditText) renew.findViewById(ViewIds.loginUsername)).setText(AppFlow.USER);
        ((EditText) renew.findViewById(ViewIds.loginPassword)).setText(AppFlow.PASSWORD);
        renew.findViewById(ViewIds.loginButton).performClick();
        loggedIn(renew);
        // The renewal registers the device again, so the UUID differs from the first one.
        assertNotEquals(uuid, AuthStatics.getDeviceUuid());
    }

    @Test
    public void loginFormShowsFieldErrors() {
        LoginActivity login = open(LoginActivity.class, null).get();
        // With every field empty, each of the three gets the required-field error.
        login.findViewById(ViewIds.loginButton).performClick();
        for (int id : new int[]{ViewIds.loginCompanyCode, ViewIds.loginUsername, ViewIds.loginPassword}) {
            assertEquals(login.getString(StringIds.requiredFieldError), String.valueOf(((EditText) login.findViewById(id)).getError()));
        }
        // A blank URL with the other fields filled: only the URL field has an error, it takes the
        // focus and the button stays enabled.
        AppFlow.typeLogin(login, " ", AppFlow.COMPANY, AppFlow.USER, AppFlow.PASSWORD);
        EditText url = login.findViewById(ViewIds.loginCustomUrl);
        assertEquals(login.getString(StringIds.serverUrlRequiredError), String.valueOf(url.getError()));
        assertNull(((EditText) login.findViewById(ViewIds.loginCompanyCode)).getError());
        assertTrue(url.hasFocus() && login.findViewById(ViewIds.loginButton).isEnabled());
    }

    @Test
    public void laterStartGoesStraightToThePinScreenWhoseToolbarShowsTheSyncResult() throws ReflectiveOperationException {
        // Registered and synced before the splash starts, so this start skips login.
        AppFlow.registerAndSync(server);
        // Only create runs: the splash picks the PIN screen in onCreate and finishes there, so the
        // later lifecycle steps are not run on it.
        ActivityController<SplashScreenActivity> again = Robolectric.buildActivity(SplashScreenActivity.class).create();
        Intent pinIntent = AppFlow.peekStarted(again.get(), PinActivity.class);
        assertTrue(pinIntent != null && again.get().isFinishing());
        again.destroy(); // finished in onCreate: the system destroys it
        ActivityController<PinActivity> screen = open(PinActivity.class, pinIntent);
        PinActivity pin = screen.get();
        // One midnight refresh waits on the main looper while the screen is resumed, counted from
        // the queue itself.
        assertEquals(1, midnightRefreshes());
        screen.pause(); // the midnight refresh is dropped with the pause and armed again at resume
        assertEquals(0, midnightRefreshes());
        screen.resume();
        assertEquals(1, midnightRefreshes());
        ImageView header = pin.findViewById(ViewIds.syncMainIcon);
        assertTrue(header.isShown() && !pin.findViewById(ViewIds.syncMainPanel).isShown());
        assertEquals(header.getDrawable().getConstantState(), pin.getDrawable(DrawableIds.syncSuccessIcon).getConstantState());
        server.stop(); // the next sync fails: the error icon, tinted with the accent colour
        new MainSyncManager().syncNow();
        ColorFilter accent = new PorterDuffColorFilter(pin.getColor(ColorIds.colorAccent), PorterDuff.Mode.SRC_ATOP);
        // The expected filter is built the same way, and PorterDuffColorFilter equality compares
        // colour and mode.
        AppFlow.waitFor("error icon", () -> accent.equals(header.getColorFilter()));
        AppFlow.settle();
    }

    @Test
    public void syncErrorShowsItsMessageAndRetryGoesOn() throws Exception {
        // Granted beforehand, so the splash goes on to login without a permission request.
        AppFlow.grantPermissions();
        ActivityController<SplashScreenActivity> splash = open(SplashScreenActivity.class, null);
        AppFlow.waitFor("login screen", () -> AppFlow.peekStarted(splash.get(), LoginActivity.class) != null);
        // Takes the started login intent off the list to open that login screen and to send the
        // result back with it below.
        Intent loginIntent = shadowOf(splash.get()).getNextStartedActivity();
        loggedIn(login(loginIntent, server.url(), AppFlow.PASSWORD));
        int port = server.port();
        server.stop(); // the server goes away before the first sync
        // The result is handed back as the system would, with the splash paused around it; with
        // the server gone the first sync fails and the I/O error shows.
        splash.pause();
        shadowOf(splash.get()).receiveResult(loginIntent, Activity.RESULT_OK, null);
        splash.resume();
        assertEquals(splash.get().getString(StringIds.ioErrorMessage), errorShown(splash.get()));
        // The same port again, because the stored login URL points there.
        server.start(port);
        splash.get().findViewById(ViewIds.splashRetryButton).performClick();
        AppFlow.waitFor("PIN screen", () -> AppFlow.peekStarted(splash.get(), PinActivity.class) != null);
        assertTrue(SyncPreferences.isFirstSyncDone());
        AppFlow.settle();
    }

    @Test
    public void startBeforeTheFirstSyncShowsTheTokenErrorAndRetryGoesOn() throws Exception {
        // Logged in but never synced; with the server down, a fresh splash meets the error during
        // its start.
        loggedIn(login(null, server.url(), AppFlow.PASSWORD));
        int port = server.port();
        server.stop();
        AppFlow.grantPermissions();
        SplashScreenActivity splash = open(SplashScreenActivity.class, null).get();
        assertEquals(splash.getString(StringIds.ioErrorMessage), errorShown(splash));
        server.start(port);
        splash.findViewById(ViewIds.splashRetryButton).performClick();
        AppFlow.waitFor("PIN screen", () -> AppFlow.peekStarted(splash, PinActivity.class) != null);
        // Retry leads to the PIN screen without sending the user back to login.
        assertNull(AppFlow.peekStarted(splash, LoginActivity.class));
        AppFlow.settle();
    }

    @Test
    public void backInLoginAsksTheKioskExitPin() {
        LoginActivity login = open(LoginActivity.class, null).get();
        login.onBackPressed(); // no kiosk app: back goes home
        assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        PackageInfo kiosk = new PackageInfo();
        // A package with the kiosk's name, its exit provider holding the PIN 4321 and the task in
        // lock mode make back ask for that PIN.
        kiosk.packageName = "it.mimedex.androidkiosk";
        shadowOf(app.getPackageManager()).installPackage(kiosk);
        ContentProviderController.of(new KioskExitProvider("4321")).create(KioskExitProvider.AUTHORITY);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        login.onBackPressed();
        AlertDialog lock = dialog(login, "AccessLockFragment");
        AppFlow.typeLockPin(lock, "1234");
        // A wrong PIN shows the error and starts nothing.
        assertTrue(lock.findViewById(ViewIds.pinError).isShown());
        assertNull(shadowOf(login).getNextStartedActivity()); // still here
        // Four clears remove the four digits typed before.
        for (int i = 0; i < 4; i++) lock.findViewById(ViewIds.clearButton).performClick();
        AppFlow.typeLockPin(lock, "4321");
        assertTrue(shadowOf(login).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The PIN field is emptied once the PIN is accepted.
        assertEquals("", ((TextView) lock.findViewById(ViewIds.pinText)).getText().toString());
    }

    @Test
    public void screenStaysOnWhileCharging() {
        ActivityController<LoginActivity> c = open(LoginActivity.class, null);
        // No battery broadcast has been sent yet, so the screen is not kept on.
        assertFalse(keepsScreenOn(c.get()));
        power(true);
        assertTrue(keepsScreenOn(c.get()));
        power(false);
        assertFalse(keepsScreenOn(c.get()));
        c.pause();
        power(true); // plugged in while paused: read again on resume
        c.resume();
        assertTrue(keepsScreenOn(c.get()));
    }

    @Test
    public void deviceClockChangeKeepsTheServerTimeAcrossARestart() throws Exception {
        // One hour in milliseconds.
        long serverAhead = 3600000L;
        ServerTimeClock.setServerTime(System.currentTimeMillis() + serverAhead);
        ShadowSystemClock.simulateDeepSleep(Duration.ofHours(1)); // the wall clock falls an hour behind the time since boot
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED)); // to the manifest's receivers, as the system sends it
        ShadowLooper.idleMainLooper();
        ServerTimeClock.recalibrate(); // as the splash does on the next start
        // The expected gap is the hour the server is ahead plus the hour the wall clock lost,
        // 7,200,000 ms, within 5 seconds for the time the test takes.
        assertEquals(serverAhead + 3600000L, ServerTimeClock.timeMillis(true) - System.currentTimeMillis(), 5000);
    }

    @Test
    public void newBuildClearsTheTokenOnce() {
        SharedPreferences auth = app.getSharedPreferences("authPrefs", Context.MODE_PRIVATE);
        SharedPreferences main = app.getSharedPreferences("mainPrefs", Context.MODE_PRIVATE);
        // After the start the stored build number is 17; setting it to 16 makes the next onCreate
        // see a new build.
        assertEquals(17, main.getInt("versionCode", -1));
        main.edit().putInt("versionCode", 16).commit();
        auth.edit().putString("token", "old").commit();
        app.onCreate(); // the process starts on a new build
        assertNull(auth.getString("token", null));
        assertEquals(17, main.getInt("versionCode", -1));
        // A token saved after the clear survives the next onCreate, because the stored number now
        // matches.
        auth.edit().putString("token", "new").commit();
        app.onCreate();
        assertEquals("new", auth.getString("token", null));
    }

    // --- helpers ---

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible, as a
        // start from the launcher would.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        return c;
    }

    private LoginActivity login(Intent intent, String url, String password) {
        LoginActivity login = open(LoginActivity.class, intent).get();
        AppFlow.typeLogin(login, url, AppFlow.COMPANY, AppFlow.USER, password);
        return login;
    }

    private static void loggedIn(LoginActivity login) {
        // A login screen that finishes marks an accepted login; the result code confirms it.
        AppFlow.waitFor("login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    private static String errorShown(Activity splash) {
        // The method reference is bound to the error layout found now, and waitFor keeps checking
        // whether it is shown.
        AppFlow.waitFor("error", splash.findViewById(ViewIds.splashErrorLayout)::isShown);
        return ((TextView) splash.findViewById(ViewIds.splashErrorText)).getText().toString();
    }

    private static ShadowActivity.PermissionsRequest refuse(Activity activity) {
        // The latest request of the activity; a test that calls this when nothing was asked fails
        // here with a null request.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        // Lets what the app posts after the refusal, such as the rationale dialog, run before the
        // test looks.
        ShadowLooper.idleMainLooper();
        return asked;
    }

    /** The refreshes that SyncAwareBaseActivity left waiting on the main looper. */
    private static int midnightRefreshes() throws ReflectiveOperationException {
        // Walks the queue's private linked list of pending messages, from mMessages along each
        // message's next field, and counts those whose callback class is declared inside
        // SyncAwareBaseActivity.
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int n = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m))
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == SyncAwareBaseActivity.class) n++;
        return n;
    }

    private static AlertDialog dialog(Activity activity, String tag) {
        // Idles first, so a dialog fragment just committed has its dialog; a tag with no fragment
        // fails with a null dialog.
        ShadowLooper.idleMainLooper();
        Dialog d = ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        assertTrue(tag + " showing", d.isShowing());
        return (AlertDialog) d;
    }

    private static String texts(View v) {
        // Takes each shown TextView's raw text, with no transformation, depth first, one line per
        // view.
        StringBuilder sb = new StringBuilder(v instanceof TextView && v.isShown() ? ((TextView) v).getText() + "\n" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static boolean keepsScreenOn(Activity a) {
        // Reads the flag straight from the window's layout attributes.
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** As the system does: the sticky battery state changes and the power broadcast goes out. */
    private void power(boolean plugged) {
        // The sticky battery state changes first, so it already holds the new plug state when the
        // power broadcast is handled or a screen reads it on resume; the level is 80 of 100.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING));
        app.sendBroadcast(new Intent(plugged ? Intent.ACTION_POWER_CONNECTED : Intent.ACTION_POWER_DISCONNECTED));
        // Delivers the broadcasts to their receivers before the test checks the window.
        ShadowLooper.idleMainLooper();
    }
}
