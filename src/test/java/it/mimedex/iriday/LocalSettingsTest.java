/*
 * Robolectric tests drive the local settings activity. Each test starts a StandInServer on a free
 * port. open() then registers and syncs the device to reach the PIN screen, picks the settings
 * item from that screen's toolbar menu, and builds LocalSettingsActivity from the intent the PIN
 * screen started. Helpers look up the fragment filling the content view, its preferences by key,
 * and dialog fragments by tag. tearDown lets pending work settle before it stops the server.
 */
package it.mimedex.iriday;

import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;

import java.time.Duration;

import it.mimedex.androidkiosk.KioskExitProvider;
import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The local settings screen, opened from the PIN screen's menu after the first start. */
@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {
    /**
     * Started in setUp on port 0, so the system picks a free port. tearDown calls AppFlow.settle
     * before stop.
     */
    private StandInServer server;
    /**
     * Set only by open(). shown, pref and dialog all read it, so every test must call open()
     * first.
     */
    private LocalSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start(0);
    }

    @After
    public void tearDown() {
        AppFlow.settle();
        server.stop();
    }

    private void open() {
        // Idling the main looper for 100 ms lets work posted during setup run before the toolbar
        // menu is read.
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, AppFlow.registerAndSync(server)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The menu tap is simulated through onOptionsItemSelected. The activity it starts is read
        // back with peekStarted and built from that same intent, so it gets exactly the extras the
        // PIN screen sent.
        pin.onOptionsItemSelected(((Toolbar) pin.findViewById(ViewIds.toolbar)).getMenu().findItem(ResourceIds.actionSettings));
        settings = Robolectric.buildActivity(LocalSettingsActivity.class, AppFlow.peekStarted(pin, LocalSettingsActivity.class)).setup().get();
        // The condition is always true, so this call is made for the waiting it does, not for its
        // check.
        AppFlow.waitFor("settings", () -> true);
    }

    private Fragment shown() {
        // Both settings screens are placed in android.R.id.content, so this returns whichever of
        // the main and advanced fragments is showing.
        return settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * The generic return lets callers assign the result straight to a SeekBarPreference. A wrong
     * key gives null, and a wrong type fails at the assignment.
     */
    private <T extends Preference> T pref(String key) {
        return ((PreferenceFragmentCompat) shown()).findPreference(key);
    }

    private AlertDialog dialog(String tag) {
        // Dialogs are looked up in the framework fragment manager, not in the support manager that
        // holds the settings screens. Each assertion carries the tag as its message, so a failure
        // names the dialog.
        DialogFragment f = (DialogFragment) settings.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(tag, f.getDialog().isShowing());
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void wrongPasswordShowsErrorAndOpensNothing() {
        open();
        assertTrue(shown() instanceof SettingsMainFragment);
        assertEquals(settings.getString(StringIds.mainSettingsTitle), settings.getTitle().toString());
        // Without lock task mode the kiosk section is hidden. The last test sets
        // LOCK_TASK_MODE_LOCKED and expects it visible.
        assertFalse(pref("kioskMode").isVisible());
        pref("advancedSettingsOpen").performClick();
        AppFlow.waitFor("password dialog", () -> true);
        AlertDialog d = dialog("PasswordEntryDialogFragment");
        EditText field = d.findViewById(R.id.password_entry);
        // A wrong word and an empty field are both tried. Each must leave the dialog open with the
        // wrong_password error on the field, and must leave the main screen in place.
        for (String typed : new String[]{"guess", ""}) {
            field.setText(typed);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppFlow.waitFor("checked", () -> true);
            assertEquals(settings.getString(StringIds.wrong_password), String.valueOf(field.getError()));
            assertTrue(d.isShowing());
            assertTrue(shown() instanceof SettingsMainFragment);
        }
        // Cancelling closes the dialog without opening the advanced screen.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppFlow.waitFor("closed", () -> !d.isShowing());
        assertTrue(shown() instanceof SettingsMainFragment);
    }

    @Test
    public void badgeDelaySeekBarSetsTheDelayTheBadgeReaderUses() {
        open();
        // The password dialog is skipped by calling onPasswordAccepted(1) directly.
        settings.onPasswordAccepted(1);
        AppFlow.waitFor("advanced", () -> shown() instanceof SettingsAdvancedFragment);
        assertEquals(settings.getString(StringIds.advancedSettingsTitle), settings.getTitle().toString());
        SeekBarPreference delay = pref("badgeReadDelay");
        assertTrue(delay.isVisible());
        // The value starts at 300 ms. Two DPAD_RIGHT presses raise it to 5, which shows as 400 ms
        // and is returned by PreferenceAccess.getBadgeReadDelay, the delay the PIN tests idle for
        // after a badge read.
        assertEquals("300 ms", delay.getSummary().toString());
        RecyclerView list = ((PreferenceFragmentCompat) shown()).getListView();
        // The key events go to the view at adapter position 0, which the test expects to be the
        // seek bar row.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        row.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        AppFlow.waitFor("moved", () -> true);
        assertEquals(5, delay.getValue());
        assertEquals("400 ms", delay.getSummary().toString());
        assertEquals(400, PreferenceAccess.getBadgeReadDelay());
        // Back leaves the advanced screen and returns to the main one.
        settings.onBackPressed();
        AppFlow.waitFor("back", () -> shown() instanceof SettingsMainFragment);
    }

    @Test
    public void logoutAfterConfirmationSendsTheDeviceBackToLogin() {
        open();
        settings.onPasswordAccepted(1);
        AppFlow.waitFor("advanced", () -> shown() instanceof SettingsAdvancedFragment);
        pref("logout").performClick();
        AppFlow.waitFor("confirm", () -> true);
        // Confirming logout must start SplashScreenActivity and finish the settings activity.
        dialog("ConfermaDialogFragment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppFlow.waitFor("splash", () -> AppFlow.peekStarted(settings, SplashScreenActivity.class) != null);
        assertTrue(settings.isFinishing());
        Intent splashIntent = AppFlow.peekStarted(settings, SplashScreenActivity.class);
        // The splash screen is built from the intent the settings activity sent, and it must go on
        // to start LoginActivity.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, splashIntent).setup().get();
        AppFlow.waitFor("login screen", () -> AppFlow.peekStarted(splash, LoginActivity.class) != null);
    }

    @Test
    public void kioskExitInLockTaskModeNeedsTheKioskPin() {
        // A KioskExitProvider holding PIN "2468" is registered, and the ActivityManager shadow
        // reports a locked lock task. Both are set before open(), so the kiosk section is already
        // visible when the screen appears.
        ContentProviderController.of(new KioskExitProvider("2468")).create(KioskExitProvider.AUTHORITY);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
        open();
        assertTrue(pref("kioskMode").isVisible());
        pref("kioskModeDisable").performClick();
        AppFlow.waitFor("keypad", () -> true);
        AlertDialog d = dialog("AccessLockFragment");
        View error = d.findViewById(ViewIds.pinError);
        // The wrong PIN "1357" shows pinError. The intent peeked next is not a HOME one, so
        // nothing left kiosk mode.
        AppFlow.typeLockPin(d, "1357");
        assertEquals(View.VISIBLE, error.getVisibility());
        Intent before = shadowOf(settings).peekNextStartedActivity();
        assertFalse(before.hasCategory(Intent.CATEGORY_HOME));
        // Four clear presses erase the four digits typed. The right PIN then starts a
        // HOME-category intent, which getNextStartedActivity consumes.
        for (int i = 0; i < 4; i++) d.findViewById(ViewIds.clearButton).performClick();
        AppFlow.typeLockPin(d, "2468");
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
