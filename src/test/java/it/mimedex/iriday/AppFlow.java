/*
 * Drives the app end to end under Robolectric. waitFor polls a condition while idling the main
 * looper, and settle uses it to wait until WorkManager and AsyncTask work stops. registerAndSync
 * chains splash, login and the PIN start by reading each started intent and building the next
 * activity from it. Tests either call registerAndSync themselves or use SyncedDevice. SyncedDevice
 * starts a StandInServer, registers and settles, and after the test settles again before stopping
 * the server, so no pending work runs against a stopped server.
 */
package it.mimedex.iriday;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.model.WorkSpecDao;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;

import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: plays the host (grants permissions as the system would, delivers results, waits
 * for background work) and the person at the door (types into the login form and on the keypads),
 * so that tests go through the app's own start: splash, login against the stand-in server, first
 * sync, PIN screen.
 */
public final class AppFlow {
    /**
     * registerAndSync asserts that login succeeds with these values, so the StandInServer must
     * accept them.
     */
    public static final String COMPANY = "STANDIN", USER = "terminal", PASSWORD = "terminal-pw";

    /**
     * Only static helpers and the nested rule; there are never instances.
     */
    private AppFlow() {}

    /** Runs the main looper and waits, up to 20 s, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is fixed before the first check, so slow condition calls count against the
        // 20 000 ms as well.
        long end = System.currentTimeMillis() + 20000;
        try {
            // The condition is checked before any idling, so one that is already true returns
            // after just the final idle.
            while (!condition.call()) {
                // The timeout is checked only after a false result, so a condition that turns true
                // late still wins on its last poll.
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
                // Runs the main-thread tasks posted so far, then sleeps so that worker threads can
                // progress.
                ShadowLooper.idleMainLooper();
                Thread.sleep(20);
            }
            // One more idle after success flushes what the last poll's work posted, so callers see
            // its effects.
            ShadowLooper.idleMainLooper();
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits until the app's background work is done: no WorkManager work running or due to run (a
     * delayed sync request, or work waiting on its delay or backoff, only waits) and no AsyncTask
     * active, seen on five polls in a row with the main looper run in between, since what they
     * post there may start more. WorkManager's database is read off the main thread, as Room requires.
     */
    public static void settle() {
        // The implementation class gives access to the processor and the WorkSpec table, which
        // settle inspects directly.
        WorkManagerImpl wm = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication());
        WorkSpecDao specs = wm.getWorkDatabase().workSpecDao();
        // The cast needs THREAD_POOL_EXECUTOR to be a ThreadPoolExecutor, which exposes the active
        // count and the queue.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR; // SERIAL_EXECUTOR runs its tasks here
        // An array so that the lambda can update the count of quiet polls.
        int[] quiet = {0};
        waitFor("background work", () -> {
            // The cheap in-memory checks short-circuit first; the database is queried only when
            // they find nothing, and get() blocks until the pool thread answers.
            boolean busy = wm.getProcessor().hasWork() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                    || CompletableFuture.supplyAsync(() -> specs.getAllUnfinishedWork().stream().map(specs::getWorkSpec).anyMatch(AppFlow::due)).get();
            // Any busy poll resets the count. Example: busy, then five quiet polls returns true on
            // the sixth poll; a busy poll among them starts the five over.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            return quiet[0] >= 5;
        });
    }

    /** The delayed request of a sync that waits to run, as WorkManager keeps it (read off the main thread). */
    public static WorkSpec delayedRequest(SyncType sync) {
        WorkSpecDao specs = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase().workSpecDao();
        // join blocks until the pool thread answers. The first ENQUEUED spec under the unique name
        // wins, and the result is null if there is none.
        return CompletableFuture.supplyAsync(() -> {
            // Specs in other states, such as CANCELLED or SUCCEEDED, are skipped.
            for (WorkSpec.IdAndState w : specs.getWorkSpecIdAndStatesForName(sync.getDelayedReqWorkerName()))
                if (w.state == WorkInfo.State.ENQUEUED) return specs.getWorkSpec(w.id);
            return null;
        }).join();
    }

    /**
     * A spec counts as pending when it is running, or enqueued with no initial delay, not backed
     * off and not a SyncDelayedRequestWorker. Example: an enqueued spec with initialDelay 60000 is
     * not due, so settle does not wait that minute out. A null spec counts as idle.
     */
    private static boolean due(WorkSpec s) {
        return s != null && (s.state == WorkInfo.State.RUNNING || s.state == WorkInfo.State.ENQUEUED && s.initialDelay == 0
                && !s.isBackedOff() && !s.workerClassName.equals(SyncDelayedRequestWorker.class.getName()));
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting on the application's shadow makes the app's own permission checks pass without
        // any dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Fills the login form for the custom server and presses the login button. */
    public static void typeLogin(Activity login, String url, String company, String user, String password) {
        // The custom option is clicked before any text is set and the button is pressed last, so
        // the form is complete when login starts.
        login.findViewById(ViewIds.loginCustomOption).performClick();
        ((EditText) login.findViewById(ViewIds.loginCustomUrl)).setText(url);
        ((EditText) login.findViewById(ViewIds.loginCompanyCode)).setText(company);
        ((EditText) login.findViewById(ViewIds.loginUsername)).setText(user);
        ((EditText) login.findViewById(ViewIds.loginPassword)).setText(password);
        login.findViewById(ViewIds.loginButton).performClick();
    }

    /** Opens the PIN screen as the splash started it and waits until its keys take input. */
    public static ActivityController<PinActivity> openPin(Intent pinIntent) {
        // setup() runs create, start and resume. The keys are enabled only later, so waitFor polls
        // the '1' key.
        ActivityController<PinActivity> pin = Robolectric.buildActivity(PinActivity.class, pinIntent).setup();
        // Keys are matched by a Character tag: findViewWithTag('1') finds the key, while a String
        // "1" would not.
        waitFor("keys enabled", () -> pin.get().findViewById(R.id.keypad).findViewWithTag('1').isEnabled());
        return pin;
    }

    /** Presses the keys of the PIN screen's keypad, each tagged with its character. */
    public static void typePin(Activity pinActivity, String digits) {
        View keypad = pinActivity.findViewById(R.id.keypad);
        // Each char is autoboxed to match the key tags. A character with no key gives null, and
        // the click then throws.
        for (char c : digits.toCharArray()) keypad.findViewWithTag(c).performClick();
    }

    /** Presses the keys of the exit-PIN keypad of AccessLockFragment (1-9, spacer, 0, enter), then enter. */
    public static void typeLockPin(Dialog lock, String pin) {
        ViewGroup grid = lock.findViewById(ViewIds.keypadGrid);
        // Keys are found by position, not by tag: digits 1-9 sit at indexes 0-8 and 0 at index 10.
        // Example: "1209" clicks children 0, 1, 10 and 8.
        for (char digit : pin.toCharArray()) grid.getChildAt(digit == '0' ? 10 : digit - '1').performClick();
        // Enter, at index 11, is pressed once after all the digits.
        grid.getChildAt(11).performClick();
    }

    /**
     * First start on a new device: splash, device login on the stand-in, first sync; returns the
     * intent of the PIN screen that the splash opens.
     */
    public static Intent registerAndSync(StandInServer server) {
        // Permissions are granted before the splash is built, so its first checks already see
        // them.
        grantPermissions();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // On a new device the splash starts LoginActivity by itself; the test only waits for that
        // start.
        waitFor("login screen", () -> peekStarted(splash.get(), LoginActivity.class) != null);
        // getNextStartedActivity consumes the intent, unlike peekStarted, so the later lookup sees
        // the PIN start next.
        Intent loginIntent = shadowOf(splash.get()).getNextStartedActivity();
        // LoginActivity is built from the exact intent, keeping whatever extras the splash put
        // there.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup();
        typeLogin(login.get(), server.url(), COMPANY, USER, PASSWORD);
        // Login finishes itself once the server accepts the credentials; its result code is
        // checked next.
        waitFor("login", () -> login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        // Pause, deliver the result, resume: this follows the lifecycle of an activity getting a
        // result back, so the splash handles the login the way it does in the app.
        splash.pause();
        // The result is delivered for the same intent the splash started, so the request codes
        // match.
        shadowOf(splash.get()).receiveResult(loginIntent, Activity.RESULT_OK, null);
        splash.resume();
        waitFor("PIN screen", () -> peekStarted(splash.get(), PinActivity.class) != null);
        // The first sync must have completed before the PIN screen opens.
        assertTrue(SyncPreferences.isFirstSyncDone());
        // Peeked rather than consumed, and returned for the caller to build the PIN activity from.
        Intent pin = peekStarted(splash.get(), PinActivity.class);
        splash.pause().stop().destroy(); // the splash finished: the system destroys it, its receivers go
        return pin;
    }

    /**
     * A test's stand-in server and the device's first start against it, settled; after the test,
     * the server stops once the background work is done. The hook runs before the first start.
     */
    public static final class SyncedDevice extends ExternalResource {
        /**
         * Runs before the server starts, so it can prepare device state that the first start then
         * reads.
         */
        private final Runnable beforeStart;
        public StandInServer server;

        public SyncedDevice() {
            this(() -> {});
        }

        public SyncedDevice(Runnable beforeStart) {
            this.beforeStart = beforeStart;
        }

        @Override
        protected void before() throws Exception {
            beforeStart.run();
            // Started before registration, because login and the first sync reach it through
            // server.url().
            server = new StandInServer().start(0);
            registerAndSync(server);
            // Settles so that work queued by the first sync finishes before the test body runs.
            settle();
        }

        @Override
        protected void after() {
            // Settles before stopping, so no work left over from the test still calls the server.
            settle();
            server.stop();
        }
    }

    /** The newest activity the given one started, if it is of the given class. */
    public static Intent peekStarted(Activity from, Class<?> cls) {
        // Only peeks, so the intent stays queued for a later getNextStartedActivity.
        Intent i = shadowOf(from).peekNextStartedActivity();
        // An intent without a component never matches.
        return i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()) ? i : null;
    }
}
