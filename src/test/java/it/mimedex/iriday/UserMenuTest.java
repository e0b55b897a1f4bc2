package it.mimedex.iriday;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user screens' home button menu (HOME, LOGOUT, ANNULLA) and session timeout, on the
 * notifications screen as the PIN screen's menu opens it for Anna Rossi (login expiration 30 s).
 */
@RunWith(RobolectricTestRunner.class)
public class UserMenuTest {
    private StandInServer server;
    private ActivityController<ServerNotificationsActivity> screen;
    private ServerNotificationsActivity notif;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer().start(0);
        Intent pinIntent = AppFlow.registerAndSync(server);
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, pinIntent).setup().get();
        Intent intent = new Intent(pin, ServerNotificationsActivity.class).putExtra("userId", 1);
        screen = Robolectric.buildActivity(ServerNotificationsActivity.class, intent).setup();
        notif = screen.get();
        AppFlow.waitFor("user screen loaded", () -> notif.homeButton.isEnabled());
    }

    @After
    public void tearDown() {
        AppFlow.settle();
        server.stop();
    }

    private DialogFragment openUserMenu() {
        notif.homeButton.performClick();
        AppFlow.waitFor("menu", () -> notif.getFragmentManager().findFragmentByTag("UserMenuDF") != null);
        // While the menu is open the home button stays disabled; the tests below check that it is
        // enabled again once the menu closes without leaving the screen.
        assertFalse(notif.homeButton.isEnabled());
        return (DialogFragment) notif.getFragmentManager().findFragmentByTag("UserMenuDF");
    }

    private void pick(DialogFragment menu, MenuChoice choice) {
        ViewGroup rows = menu.getDialog().findViewById(ResourceIds.menuItemsContainer);
        assertEquals(3, rows.getChildCount());
        // Clicks the row at the choice's index in MenuChoice.getChoicesForlogoutMenu(), so the
        // rows must be laid out in that list's order; the count check above fails first if the
        // menu has a different number of rows.
        rows.getChildAt(MenuChoice.getChoicesForlogoutMenu().indexOf(choice)).performClick();
        AppFlow.waitFor("choice", () -> true);
        // Once dismissed, the fragment may have no dialog at all, so a null dialog counts as
        // closed just as a hidden one does.
        assertFalse(menu.getDialog() != null && menu.getDialog().isShowing());
    }

    private Intent splash() {
        return AppFlow.peekStarted(notif, SplashScreenActivity.class);
    }

    @Test
    public void homeReturnsToThePinScreen() {
        // Kept to tell, by identity, whether a new activity start was recorded after the menu
        // choice; peekNextStartedActivity reads the next started intent without consuming it.
        Intent before = shadowOf(notif).peekNextStartedActivity();
        pick(openUserMenu(), MenuChoice.HOME);
        Intent home = AppFlow.peekStarted(notif, PinActivity.class);
        assertNotSame(before, home);
        // Compared for equality, so any flag beyond these two fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(notif.homeButton.isEnabled());
        // 31 s is one second past the 30 s login expiration, so finding no splash start shows the
        // session timeout did not fire after going home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(splash());
    }

    @Test
    public void logoutRestartsAtSplashWithoutUser() {
        pick(openUserMenu(), MenuChoice.LOGOUT);
        assertNotNull(splash());
        assertFalse(splash().hasExtra("loggedUserId"));
        assertTrue(notif.isFinishing());
    }

    @Test
    public void cancelOrBackOnlyClosesTheMenu() {
        Intent before = shadowOf(notif).peekNextStartedActivity();
        pick(openUserMenu(), MenuChoice.ANNULLA);
        assertTrue(notif.homeButton.isEnabled());
        DialogFragment menu = openUserMenu();
        menu.getDialog().cancel();
        AppFlow.waitFor("cancelled", () -> true);
        assertTrue(notif.homeButton.isEnabled());
        assertSame(before, shadowOf(notif).peekNextStartedActivity());
    }

    @Test
    public void sessionTimesOutAfterInactivityAndTouchesPostponeIt() {
        // 20 s, a touch, then 20 s more makes 40 s since the screen opened but only 20 s since the
        // touch, so no timeout yet. The next 11 s bring it to 31 s since the touch, past the 30 s
        // expiration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        notif.onUserInteraction();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertNull(splash());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertNotNull(splash());
        assertFalse(splash().hasExtra("loggedUserId"));
    }

    @Test
    public void sessionTimingOutInTheBackgroundLogsOutOnReturn() {
        // The expiration passes while the screen is paused, yet no splash is started until the
        // screen resumes.
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertNull(splash());
        screen.resume();
        AppFlow.waitFor("replayed logout", () -> splash() != null);
        assertFalse(splash().hasExtra("loggedUserId"));
    }
}
