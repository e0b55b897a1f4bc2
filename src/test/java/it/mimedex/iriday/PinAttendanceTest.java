/*
 * Robolectric tests of clock-in and clock-out on PinActivity, at the screen size and graphics mode
 * set on the class. Each test writes the stubs data file, with optional text replacements that
 * flip a setting, into a temporary folder next to two images. It starts a StandInServer on that
 * file, registers and syncs, then opens the PIN screen. Input comes from typed PINs or from text
 * set in the badge field. The resulting attendances are checked in the local ATTENDANCES table and
 * in the server's data, along with the invalid-code dialogs, automatic badge actions, the cover
 * image, prompt timeouts and timestamp edge cases.
 */
package it.mimedex.iriday;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import it.mimedex.iriday.standin.StandInData;
import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Clock-in and clock-out on the PIN screen as the splash opens it, with the users that the first
 * sync from the stand-in server put in the database; screen and graphics as in the start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp")
public class PinAttendanceTest {
    /**
     * Holds the data file and images for one test and is deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StandInServer server;
    /**
     * Stays null until openPin, so tearDown settles only when a screen was opened and stops the
     * server only when one was started. A test that fails early therefore tears down without an
     * NPE.
     */
    private ActivityController<PinActivity> pin;

    @After
    public void tearDown() {
        if (pin != null) AppFlow.settle();
        if (server != null) server.stop();
    }

    /** Starts the stand-in with its data file, each {from, to} text replaced. */
    private void startServer(String... replace) throws Exception {
        File stubs = new File("stubs");
        String json = new String(Files.readAllBytes(new File(stubs, "standin-data.json").toPath()), StandardCharsets.UTF_8);
        // Arguments come in {from, to} pairs, and String.replace changes every occurrence. An odd
        // argument count throws ArrayIndexOutOfBoundsException at the last pair.
        for (int i = 0; i < replace.length; i += 2) json = json.replace(replace[i], replace[i + 1]);
        // The images are copied into the same folder as data.json.
        for (String f : new String[]{"standin-user1.jpg", "standin-cover.png"})
            Files.copy(new File(stubs, f).toPath(), new File(tmp.getRoot(), f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        File data = new File(tmp.getRoot(), "data.json");
        Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
        server = new StandInServer(data).start(0);
    }

    private void openPin(String... replace) throws Exception {
        startServer(replace);
        // The registered device's intent is kept, and pending work settles before the PIN screen
        // is built from it.
        Intent intent = AppFlow.registerAndSync(server);
        AppFlow.settle();
        pin = AppFlow.openPin(intent);
    }

    /**
     * Only sets the reader field's text. Without a trailing newline the caller idles for the badge
     * read delay; with "\n" the callers just wait for the result.
     */
    private void readBadge(String text) {
        ((EditText) pin.get().findViewById(R.id.etxt)).setText(text);
    }

    private Fragment shown() {
        // PIN fragments live in the framework fragment manager, under fragmentContainer.
        return pin.get().getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    private View prompt(String firstName) {
        // Waits for the prompt, then checks the first name in its header. Callers keep the
        // returned view, and the last test expects that same view to be redrawn after a sync.
        AppFlow.waitFor("prompt", () -> shown() instanceof PinPromptStandardFragment);
        assertEquals(firstName, ((TextView) shown().getView().findViewById(ResourceIds.photoHeaderPrimary)).getText().toString());
        return shown().getView();
    }

    private void press(View prompt, int button) {
        // performClick does not itself refuse a disabled view, so this check makes pressing a
        // disabled button fail the test. The settle afterwards runs pending work before the caller
        // checks the results.
        assertTrue(prompt.findViewById(button).isEnabled());
        prompt.findViewById(button).performClick();
        AppFlow.settle();
    }

    private DialogFragment dialog(String tag) {
        // Returns null once the dialog is gone, which the tests use to see it close.
        return (DialogFragment) pin.get().getFragmentManager().findFragmentByTag(tag);
    }

    /** The attendance rows of a user, newest first: {entry, exit or null}. */
    private Long[][] attendances(int userId) {
        // Rows come newest first. isNull is checked because getLong would read a null exit as 0.
        try (Cursor c = MyApplication.getAppContext().getContentResolver().query(IridayProvider.UriRoute.ATTENDANCES.getUri(),
                new String[]{"EntryTimestamp", "ExitTimestamp"}, "UserId = ?", new String[]{"" + userId}, "EntryTimestamp DESC")) {
            Long[][] rows = new Long[c.getCount()][];
            for (int i = 0; c.moveToNext(); i++) rows[i] = new Long[]{c.getLong(0), c.isNull(1) ? null : c.getLong(1)};
            return rows;
        }
    }

    private void insertAttendance(int userId, long entry) {
        ContentValues v = new ContentValues();
        v.put("UserId", userId);
        v.put("EntryTimestamp", entry);
        // Only the user, the entry time and DbVersion 0 are set, so the row has no exit and is an
        // open local attendance.
        v.put("DbVersion", 0);
        MyApplication.getAppContext().getContentResolver().insert(IridayProvider.UriRoute.ATTENDANCES.getUri(), v);
    }

    private StandInData.Attendance onServer(int userId) {
        // Waits until the server holds any attendance for the user, then returns the first one in
        // its list order.
        AppFlow.waitFor("attendance on the server", () -> server.data().attendances().stream().anyMatch(a -> a.userId == userId));
        return server.data().attendances().stream().filter(a -> a.userId == userId).findFirst().get();
    }

    @Test
    public void keypadPinClocksInThenOut() throws Exception {
        // Declaring a camera feature and adding one CameraInfo lets the photo button start
        // CameraActivity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera
        openPin();
        // The PIN "1234" is typed in two halves. Between them, a layout pass lets the test check
        // that the dots row has height and that the keypad cover exactly overlaps the keypad.
        AppFlow.typePin(pin.get(), "12");
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // a layout pass
        View dots = pin.get().findViewById(R.id.pinDotsLayout), keys = pin.get().findViewById(R.id.keypad), cover = pin.get().findViewById(R.id.KeypadContainer);
        assertTrue(dots.getHeight() > 0);
        assertArrayEquals(new int[]{keys.getLeft(), keys.getTop(), keys.getRight(), keys.getBottom()},
                new int[]{cover.getLeft(), cover.getTop(), cover.getRight(), cover.getBottom()});
        AppFlow.typePin(pin.get(), "34");
        View prompt = prompt("Anna");
        ImageView photo = prompt.findViewById(ResourceIds.photoIcon);
        assertEquals(8, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth()); // the synced 8x8 photo, not the placeholder
        // Before the entry, only the first button is enabled.
        assertFalse(prompt.findViewById(ResourceIds.secondButton).isEnabled());
        prompt.findViewById(ResourceIds.photoButton).performClick();
        // getNextStartedActivity consumes the camera intent, so it does not linger for later
        // checks.
        Intent camera = shadowOf(pin.get()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(1, camera.getIntExtra("USER_ID", 0));
        press(prompt, ResourceIds.firstButton);
        assertEquals(1, attendances(1).length);
        assertNull(attendances(1)[0][1]);
        assertEquals(pin.get().getString(StringIds.loginSuccessMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof PinKeypadFragment);
        // The local entry time and the entry sent to the server must be the same value.
        assertEquals(attendances(1)[0][0].longValue(), onServer(1).entry);

        AppFlow.typePin(pin.get(), "1234");
        prompt = prompt("Anna");
        assertFalse(prompt.findViewById(ResourceIds.firstButton).isEnabled());
        // Once clocked in, the first button is disabled and its time label shows the entry in the
        // MEDIUM time format.
        assertEquals(DateFormat.getTimeInstance(DateFormat.MEDIUM).format(new Date(onServer(1).entry)),
                ((TextView) prompt.findViewById(ResourceIds.firstButtonTime)).getText().toString());
        press(prompt, ResourceIds.secondButton);
        assertEquals(pin.get().getString(StringIds.logoutSuccessMessage), ShadowToast.getTextOfLatestToast());
        // Every row of user 1 must now have an exit, and the server's exit cannot precede the
        // entry.
        assertTrue(Arrays.stream(attendances(1)).allMatch(row -> row[1] != null));
        StandInData.Attendance sent = onServer(1);
        assertTrue(sent.exit != null && sent.exit >= sent.entry);
    }

    @Test
    public void badgeReadThroughReaderFieldClocksIn() throws Exception {
        openPin();
        readBadge("0008867890");
        // The field's text is acted on after PreferenceAccess.getBadgeReadDelay milliseconds, so
        // the looper is idled that long. The badge belongs to user 2, so user 1 gets no row.
        ShadowLooper.idleMainLooper(PreferenceAccess.getBadgeReadDelay(), TimeUnit.MILLISECONDS);
        press(prompt("Marco"), ResourceIds.firstButton);
        assertEquals(1, attendances(2).length);
        assertEquals(0, attendances(1).length);
    }

    @Test
    public void unknownPinOrBadgeShowsNotValid() throws Exception {
        openPin();
        // A PIN matching no user shows pinNotValidMessage, and the dialog closes by itself within
        // 3 s.
        AppFlow.typePin(pin.get(), "9999");
        AppFlow.waitFor("not valid", () -> dialog("PinNotValidDialogFragment") != null);
        TextView message = dialog("PinNotValidDialogFragment").getDialog().findViewById(R.id.titleTxtV);
        assertEquals(pin.get().getString(R.string.pinNotValidMessage), message.getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertNull(dialog("PinNotValidDialogFragment"));

        AppFlow.typePin(pin.get(), "4321"); // Lucia Verdi is disabled
        AppFlow.waitFor("not valid", () -> dialog("PinNotValidDialogFragment") != null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);

        // An unknown badge shows codeNotValidMessage instead, and the keypad stays in place.
        readBadge("0008800000\n");
        AppFlow.waitFor("not valid", () -> dialog("PinNotValidDialogFragment") != null);
        message = dialog("PinNotValidDialogFragment").getDialog().findViewById(R.id.titleTxtV);
        assertEquals(pin.get().getString(R.string.codeNotValidMessage), message.getText().toString());
        assertTrue(shown() instanceof PinKeypadFragment);
    }

    @Test
    public void automaticActionTogglesAttendanceOnBadge() throws Exception {
        // Switching the automatic action flag on makes a badge read record the attendance without
        // a prompt. A banner with loginMessage appears and is gone after 4 s, while the keypad
        // stays.
        openPin("\"attendancesEnableBadgeHardwareAutomaticAction\": false", "\"attendancesEnableBadgeHardwareAutomaticAction\": true");
        readBadge("0008812345\n");
        AppFlow.waitFor("banner", () -> dialog("PinAutomaticActionDialogFragment") != null);
        AppFlow.settle();
        assertEquals(1, attendances(1).length);
        assertNull(attendances(1)[0][1]);
        TextView message = dialog("PinAutomaticActionDialogFragment").getDialog().findViewById(ResourceIds.autoMessage);
        assertEquals(pin.get().getString(StringIds.loginMessage), message.getText().toString());
        assertTrue(shown() instanceof PinKeypadFragment);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(dialog("PinAutomaticActionDialogFragment"));
        onServer(1);

        // A typed PIN still opens the prompt, which is cancelled here. The next badge read then
        // closes the open attendance and shows logoutMessage.
        AppFlow.typePin(pin.get(), "1234"); // the keypad still asks
        prompt("Anna").findViewById(ResourceIds.cancelButton).performClick();
        readBadge("0008812345\n");
        AppFlow.waitFor("banner", () -> dialog("PinAutomaticActionDialogFragment") != null);
        AppFlow.settle();
        assertTrue(Arrays.stream(attendances(1)).allMatch(row -> row[1] != null));
        assertTrue(onServer(1).exit != null);
        message = dialog("PinAutomaticActionDialogFragment").getDialog().findViewById(ResourceIds.autoMessage);
        assertEquals(pin.get().getString(StringIds.logoutMessage), message.getText().toString());
    }

    @Test
    public void coverFromDocumentsWhenPinIsOff() throws Exception {
        // With the PIN switched off, the cover image must become a drawable other than
        // ic_ipad_lock, and it must have height after a layout pass.
        openPin("\"attendancesEnablePin\": true", "\"attendancesEnablePin\": false");
        ImageView cover = pin.get().findViewById(R.id.imgBack);
        AppFlow.waitFor("cover", () -> cover.getDrawable() != null && shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.ic_ipad_lock);
        assertEquals(View.VISIBLE, cover.getVisibility());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(cover.getHeight() > 0);
    }

    @Test
    public void promptClosesAfterTheUsersTimeout() throws Exception {
        openPin();
        AppFlow.typePin(pin.get(), "5678"); // Marco Bianchi: 20 s in tUserSettings
        prompt("Marco");
        // One second short of 20 s the prompt stays. The 20th second returns to the keypad and
        // clears session.currentUser.
        ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS);
        assertTrue(shown() instanceof PinPromptStandardFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown() instanceof PinKeypadFragment);
        assertNull(pin.get().pinHeadless.session.currentUser);

        AppFlow.typePin(pin.get(), "1234"); // Anna Rossi: no user setting, the server's 30 s
        prompt("Anna");
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS);
        assertTrue(shown() instanceof PinPromptStandardFragment);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shown() instanceof PinKeypadFragment);
    }

    @Test
    public void entryOlderThanFourteenHoursIsNotOpen() throws Exception {
        openPin();
        // An entry exactly 14 hours old must not count as open. press asserts that the first
        // button is enabled, and the server gets a new entry later than the old one, with no exit.
        long old = ServerTimeClock.now() - 14 * 3600_000L;
        insertAttendance(1, old);
        AppFlow.typePin(pin.get(), "1234");
        press(prompt("Anna"), ResourceIds.firstButton);
        assertEquals(pin.get().getString(StringIds.loginSuccessMessage), ShadowToast.getTextOfLatestToast());
        assertTrue(onServer(1).entry > old);
        assertNull(onServer(1).exit);
    }

    @Test
    public void exitBeforeEntryIsRecordedOneSecondAfterIt() throws Exception {
        openPin();
        // An entry one hour ahead makes exit come before entry. The exit sent to the server is
        // entry + 1000 ms, and one ERRORS row of type "Dati incoerenti" is written.
        long entry = ServerTimeClock.now() + 3600_000L;
        insertAttendance(1, entry);
        AppFlow.typePin(pin.get(), "1234");
        press(prompt("Anna"), ResourceIds.secondButton);
        assertEquals(entry + 1000, onServer(1).exit.longValue());
        try (Cursor c = MyApplication.getAppContext().getContentResolver().query(IridayProvider.UriRoute.ERRORS.getUri(),
                null, "Type = ?", new String[]{"Dati incoerenti"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void exitWithNoOpenAttendanceFailsAndSyncRefreshesPrompt() throws Exception {
        openPin();
        // An entry one minute old leaves exit enabled on the prompt. The row is then closed
        // through the provider while the prompt stays on screen.
        insertAttendance(1, ServerTimeClock.now() - 60_000);
        AppFlow.typePin(pin.get(), "1234");
        View prompt = prompt("Anna");
        ContentValues closed = new ContentValues(); // the attendance is closed meanwhile
        closed.put("ExitTimestamp", ServerTimeClock.now());
        MyApplication.getAppContext().getContentResolver().update(IridayProvider.UriRoute.ATTENDANCES.getUri(), closed, "UserId = 1", null);
        // Exit now fails. ErrorDialogFragment shows under the tag InsuccessoDialogFragment, no row
        // is added, and the prompt stays.
        press(prompt, ResourceIds.secondButton);
        assertTrue(dialog("InsuccessoDialogFragment") instanceof ErrorDialogFragment);
        assertEquals(1, attendances(1).length);
        assertTrue(shown() instanceof PinPromptStandardFragment);

        // A sync redraws the same prompt, with entry enabled and exit disabled.
        new MainSyncManager().syncNow();
        AppFlow.waitFor("prompt redrawn", () -> prompt.findViewById(ResourceIds.firstButton).isEnabled());
        assertFalse(prompt.findViewById(ResourceIds.secondButton).isEnabled());

        // After user 1 is marked disabled locally, the next sync closes the prompt and returns to
        // the keypad.
        ContentValues disabled = new ContentValues();
        disabled.put("IsDisabled", 1);
        MyApplication.getAppContext().getContentResolver().update(IridayProvider.UriRoute.USERS.getUri(), disabled, "_id = 1", null);
        new MainSyncManager().syncNow();
        AppFlow.waitFor("prompt closed", () -> shown() instanceof PinKeypadFragment);
    }
}
