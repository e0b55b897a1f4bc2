package it.mimedex.iriday;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: plays the host (grants permissions as the system would, delivers results, waits
 * for background work) and the person at the door (types into the login form), so that tests go
 * through the app's own start: splash, login against the stand-in server, first sync, PIN screen.
 */
public final class AppFlow {
    public static final String COMPANY = "STANDIN", USER = "terminal", PASSWORD = "terminal-pw";

    private AppFlow() {}

    /** Runs the main looper and waits, up to 20 s, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            ShadowLooper.idleMainLooper();
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Fills the login form for the custom server and presses the login button. */
    public static void typeLogin(Activity login, String url, String company, String user, String password) {
        login.findViewById(ViewIds.loginCustomOption).performClick();
        ((EditText) login.findViewById(ViewIds.loginCustomUrl)).setText(url);
        ((EditText) login.findViewById(ViewIds.loginCompanyCode)).setText(company);
        ((EditText) login.findViewById(ViewIds.loginUsername)).setText(user);
        ((EditText) login.findViewById(ViewIds.loginPassword)).setText(password);
        login.findViewById(ViewIds.loginButton).performClick();
    }

    /**
     * First start on a new device: splash, device login on the stand-in, first sync; returns the
     * intent of the PIN screen that the splash opens.
     */
    public static Intent registerAndSync(StandInServer server) {
        grantPermissions();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor("login screen", () -> peekStarted(splash.get(), LoginActivity.class) != null);
        Intent loginIntent = shadowOf(splash.get()).getNextStartedActivity();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        typeLogin(login.get(), server.url(), COMPANY, USER, PASSWORD);
        waitFor("login", () -> login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        splash.pause();
        shadowOf(splash.get()).receiveResult(loginIntent, Activity.RESULT_OK, null);
        splash.resume();
        waitFor("PIN screen", () -> peekStarted(splash.get(), PinActivity.class) != null);
        assertTrue(SyncPreferences.isFirstSyncDone());
        Intent pin = peekStarted(splash.get(), PinActivity.class);
        splash.pause().stop().destroy(); // the splash finished: the system destroys it, its receivers go
        return pin;
    }

    /** The newest activity the given one started, if it is of the given class. */
    public static Intent peekStarted(Activity from, Class<?> cls) {
        Intent i = shadowOf(from).peekNextStartedActivity();
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
    }
}
