/*
 * Robolectric tests that drive CameraActivity, either from the PIN prompt's photo button or from
 * an intent built the way another caller would build it. The camera hardware and the preview
 * surface are replaced by the DeviceCamera and DeviceSurface shadows, which post their callbacks
 * to the main looper. A test follows the same path each time: it declares the cameras with
 * cameras(), reaches the screen, waits for the preview, shoots, confirms in the picture dialog,
 * then checks the result intent, the files written and the rows read back through IridayProvider.
 * The DeviceCamera switches are static and shared by every test, so setUp resets them, and each
 * test gets its own StandInServer.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import it.mimedex.iriday.standin.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen. The device is played by two shadows: the camera focuses and hands over a
 * real JPEG on the main thread, and the preview surface reports itself ready once attached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.DeviceCamera.class, CameraTest.DeviceSurface.class})
public class CameraTest {
    // Facing values passed to cameras(). A FRONT camera is given orientation 270 and a BACK camera
    // 90.
    static final int BACK = Camera.CameraInfo.CAMERA_FACING_BACK, FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /** The camera hardware: focus succeeds and the shot is a 640x480 JPEG, both delivered later on the main thread. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Holds the last camera returned by open, and stays null when open throws. Tests poll for
         * it to be non-null and previewing to know that the screen's preview has started.
         */
        static Camera opened;
        /**
         * busy makes open throw before any camera exists. broken lets open succeed, but
         * startPreview then throws, so the app is left holding an opened camera that it has to
         * release.
         */
        static boolean broken, busy;
        /**
         * When the latch is null, open proceeds at once. A test counts the latch down only after
         * setup() has returned, so the wait works only because open is not called on the test's
         * own thread.
         */
        static CountDownLatch opening; // holds the open until counted down
        /**
         * The Camera this shadow backs, passed back as the camera argument of the focus and
         * picture callbacks.
         */
        @RealObject Camera real;

        /**
         * Fails with a runtime exception while busy. Otherwise it waits on the latch if one is
         * set, then records and returns the camera that ShadowCamera opens for the id.
         */
        @Implementation protected static Camera open(int id) {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            try {
                if (opening != null) opening.await();
            } catch (InterruptedException e) {
                // Wrapped because an @Implementation of Camera.open cannot declare the checked
                // InterruptedException.
                throw new RuntimeException(e);
            }
            return opened = ShadowCamera.open(id);
        }

        @Implementation protected void startPreview() {
            // This check runs before super, so a broken camera never reaches the previewing state
            // that tests poll.
            if (broken) throw new RuntimeException("startPreview failed");
            // super keeps ShadowCamera's previewing flag up to date, which isPreviewing() reads.
            super.startPreview();
        }

        @Implementation protected void autoFocus(Camera.AutoFocusCallback cb) {
            // Focus always succeeds. The callback is posted instead of called directly, so it runs
            // on a later main-looper turn, the way a hardware callback would.
            new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, real));
        }

        @Implementation protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are ignored. Only the JPEG callback fires, with a
            // freshly encoded 640x480 image, which the user-photo test expects to see cropped to a
            // 480-wide square.
            new Handler(Looper.getMainLooper()).post(() -> jpeg.onPictureTaken(jpeg(640, 480), real));
        }
    }

    /** A preview surface that exists: created and sized as soon as the view is attached. */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        /**
         * The one holder shared by this surface. getSurface returns a new Surface on every call.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return new Surface(); }
        };

        /**
         * Always returns the same holder, so the callbacks the app registers are the ones
         * onAttachedToWindow later fires.
         */
        @Implementation protected SurfaceHolder getHolder() { return holder; }

        @Override @Implementation protected void onAttachedToWindow() {
            // Posted so the surface callbacks run after attachment has finished. Each registered
            // callback gets surfaceCreated, then surfaceChanged with a portrait size of 480 wide
            // by 640 high.
            new Handler(Looper.getMainLooper()).post(() -> {
                for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
            });
        }
    }

    private StandInServer server;
    // Set by prompt(). shown(), pressPhoto and the result hand-back all go through this
    // controller.
    private ActivityController<PinActivity> pin;
    // Set by openCamera or directly by a test. view(), picture() and awaitFinish always act on the
    // latest screen built.
    private ActivityController<CameraActivity> camera;

    @Before
    public void setUp() throws Exception {
        // These fields are static and some tests set them, so they are cleared here before every
        // test.
        DeviceCamera.opened = null;
        DeviceCamera.broken = DeviceCamera.busy = false;
        DeviceCamera.opening = null;
        server = new StandInServer().start(0);
    }

    @After
    public void tearDown() {
        // Settling comes before stopping the server, so whatever AppFlow.settle waits for can
        // still reach it.
        AppFlow.settle();
        server.stop();
    }

    // Builds a w by h RGB image in which red grows with x and green grows with y, with blue always
    // 0. The image is encoded as JPEG by ImageIO, so the result is a real file that BitmapFactory
    // can decode. Any failure becomes an AssertionError, so callers declare nothing.
    static byte[] jpeg(int w, int h) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // For example, with w = 640, the pixel at x = 320 has red 320 * 255 / 640 = 127, which
            // is shifted into bits 16 to 23. Green is shifted into bits 8 to 15 the same way.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x * 255 / w) << 16 | (y * 255 / h) << 8);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's cameras, by facing, with ids 0, 1, ... as the system lists them. */
    private void cameras(int... facings) {
        // The camera feature is reported only when at least one facing is given, so cameras() with
        // no arguments makes the device camera-less.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, facings.length > 0);
        // Ids follow argument order, so cameras(BACK, FRONT) gives the back camera id 0 and the
        // front camera id 1, which tests check through getLastOpenedCameraId.
        for (int id = 0; id < facings.length; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facings[id];
            info.orientation = facings[id] == FRONT ? 270 : 90;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The PIN prompt of the user with the given PIN, reached from the PIN screen as the splash opens it. */
    private Fragment prompt(String pinCode) {
        // Registers and syncs with the server, and gets back the intent the splash would use to
        // open the PIN screen.
        Intent intent = AppFlow.registerAndSync(server);
        AppFlow.settle();
        pin = AppFlow.openPin(intent);
        AppFlow.typePin(pin.get(), pinCode);
        // The prompt fragment appears asynchronously after the PIN is typed, so it is polled for
        // rather than read at once.
        AppFlow.waitFor("prompt", () -> shown() instanceof PinPromptStandardFragment);
        return shown();
    }

    private Fragment shown() {
        // The fragment currently in the PIN screen's container, or null before any is shown.
        return pin.get().getFragmentManager().findFragmentById(ViewIds.fragmentContainer);
    }

    /** Presses the prompt's photo button and opens the camera screen it asks for. */
    private Intent pressPhoto(Fragment prompt) {
        prompt.getView().findViewById(ResourceIds.photoButton).performClick();
        // Robolectric only records the start, so the camera screen is built separately. The same
        // intent is later handed to receiveResult, so the result matches the request.
        Intent intent = shadowOf(pin.get()).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing the PIN screen matches it going into the background behind the camera screen,
        // which is resumed once the result arrives.
        pin.pause();
        return intent;
    }

    private CameraActivity openCamera(Intent intent) {
        // setup() runs the screen through create, start and resume.
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // Opening and preview start asynchronously, so this waits for both.
        AppFlow.waitFor("preview", () -> DeviceCamera.opened != null && shadowOf(DeviceCamera.opened).isPreviewing());
        return camera.get();
    }

    private View view(int id) {
        return camera.get().findViewById(id);
    }

    private CameraPictureDialog shoot() {
        view(ViewIds.captureButton).performClick();
        return picture();
    }

    /** Lets the countdown run and returns the picture dialog. */
    private CameraPictureDialog picture() {
        // Advances the main-looper clock by two seconds. This lets the countdown and the posted
        // focus and picture callbacks run before the dialog fragment is polled by its tag.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        AppFlow.waitFor("picture dialog", () -> camera.get().getFragmentManager().findFragmentByTag("CameraPictureDialogFragment") != null);
        return (CameraPictureDialog) camera.get().getFragmentManager().findFragmentByTag("CameraPictureDialogFragment");
    }

    private static View confirmButton(CameraPictureDialog dialog) {
        // The dialog's positive button is the one that confirms and saves the picture.
        return ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
    }

    private void awaitFinish() {
        AppFlow.waitFor("camera closed", () -> camera.get().isFinishing());
    }

    private static Bitmap decode(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    // Fails the test if there is no row, and leaves the cursor on the first row. The caller closes
    // the cursor.
    private static Cursor query(IridayProvider.UriRoute route, String[] cols, String where, String... args) {
        Cursor c = MyApplication.getAppContext().getContentResolver().query(route.getUri(), cols, where, args, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void userPhotoFromPromptIsSavedAndReturned() throws Exception {
        cameras(BACK, FRONT);
        Intent intent = pressPhoto(prompt("5678"));
        // The latch is set before the screen is built, so the camera open stays blocked through
        // the pause and resume below.
        DeviceCamera.opening = new CountDownLatch(1);
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        // Leaving and returning while open is still pending must still end with a single working
        // preview once the latch is released.
        camera.pause().resume(); // left and back while the camera still opens
        DeviceCamera.opening.countDown();
        AppFlow.waitFor("preview", () -> DeviceCamera.opened != null && shadowOf(DeviceCamera.opened).isPreviewing());
        // Id 1 is the front camera under cameras(BACK, FRONT).
        assertEquals(1, ShadowCamera.getLastOpenedCameraId()); // the user faces the front camera
        assertEquals(View.VISIBLE, view(ViewIds.cameraSwitchButton).getVisibility());
        view(ViewIds.captureButton).performClick();
        // The front camera starts its countdown at "3". The back-camera test below shows an empty
        // countdown text instead.
        assertEquals("3", ((TextView) view(ViewIds.countdownText)).getText().toString());
        confirmButton(picture()).performClick();
        awaitFinish();

        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        Intent data = shadowOf(camera.get()).getResultIntent();
        // The thumbnail returned to the caller is 200 pixels wide.
        assertEquals(200, decode(data.getByteArrayExtra("photoThumbnail")).getWidth());
        File dir = new File(MyApplication.getAppContext().getFilesDir(), "Immagini");
        // Both file names carry the user's id, 2, and the full-size file has the FS_ prefix.
        File full = new File(dir, "FS_userPhoto_2.jpg"), small = new File(dir, "userPhoto_2.jpg");
        // The 640x480 shot, cropped to a square on its shorter side, gives a width of 480.
        assertEquals(480, decode(Files.readAllBytes(full.toPath())).getWidth()); // cropped square
        assertEquals(400, decode(Files.readAllBytes(small.toPath())).getHeight());
        try (Cursor c = query(IridayProvider.UriRoute.FOTO_UTENTI, new String[]{"tImages.Code", "tImages.StateId",
                "tImages.Path", "tImages.FullSizeImagePath", "tImages.SyncKey"}, "tUsers._id = ?", "2")) {
            // Code is the user's id and StateId is 5. The paths match the two files checked above.
            assertArrayEquals(new String[]{"2", "5", small.getPath(), full.getPath()},
                    new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            assertTrue(c.getString(4).startsWith("ANDROID_"));
        }

        // The camera's result is handed to the PIN screen under the same request intent, and once
        // it resumes, the session's current user has the new image.
        shadowOf(pin.get()).receiveResult(intent, Activity.RESULT_OK, data);
        pin.resume();
        assertNotNull(pin.get().pinHeadless.session.currentUser.image);
    }

    @Test
    public void backOrTimeoutLeavesWithoutPhoto() {
        cameras(BACK, FRONT);
        Fragment prompt = prompt("1234");
        Intent intent = pressPhoto(prompt);
        // The back button must cancel with no data and release the camera.
        openCamera(intent).findViewById(ViewIds.backButton).performClick();
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        assertNull(shadowOf(camera.get()).getResultIntent());
        assertTrue(shadowOf(DeviceCamera.opened).isReleased());
        // The first screen is torn down and the PIN screen gets its cancel before the second
        // attempt, which reuses the same prompt fragment.
        camera.pause().stop().destroy();
        shadowOf(pin.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        pin.resume();

        intent = pressPhoto(prompt);
        openCamera(intent);
        // With no input for 120 seconds of looper time, the screen finishes by itself. It cancels,
        // but its result carries an action, unlike the plain back case.
        ShadowLooper.idleMainLooper(120, TimeUnit.SECONDS);
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        assertEquals("it.mimedex.iriday.PinPromptFragment.action.TEMPO_SCADUTO", shadowOf(camera.get()).getResultIntent().getAction());
    }

    @Test
    public void backCameraOnlyTakesThePhotoWithoutCountdown() {
        cameras(BACK);
        Fragment prompt = prompt("1234"); // Anna, whose photo came with the sync
        String photoId;
        // User 1's existing PhotoId is read first, so the test can check after the retake that the
        // same image row was updated rather than a new one added.
        try (Cursor c = query(IridayProvider.UriRoute.USERS, new String[]{"PhotoId"}, "_id = 1")) {
            photoId = c.getString(0);
        }
        openCamera(pressPhoto(prompt));
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // With only one camera, there is nothing to switch to.
        assertEquals(View.GONE, view(ViewIds.cameraSwitchButton).getVisibility());
        view(ViewIds.captureButton).performClick();
        // On the back camera the shot is taken with an empty countdown text.
        assertEquals("", ((TextView) view(ViewIds.countdownText)).getText().toString());
        ((AlertDialog) picture().getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // retake
        // After a retake, the preview has to restart and the capture button has to come back
        // before a second shot.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(DeviceCamera.opened).isPreviewing() && view(ViewIds.captureButton).getVisibility() == View.VISIBLE);
        confirmButton(shoot()).performClick();
        awaitFinish();
        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        try (Cursor c = query(IridayProvider.UriRoute.FOTO_UTENTI, new String[]{"tImages._id", "tImages.StateId", "tImages.FullSizeImagePath"}, "tUsers._id = 1")) {
            // The image _id equals the earlier PhotoId, so the stored photo row was overwritten in
            // place.
            assertArrayEquals(new String[]{photoId, "5", new File(MyApplication.getAppContext().getFilesDir(), "Immagini/FS_userPhoto_1.jpg").getPath()},
                    new String[]{c.getString(0), c.getString(1), c.getString(2)});
        }
    }

    @Test
    public void noCameraHidesPhotoButton() {
        cameras();
        assertEquals(View.GONE, prompt("5678").getView().findViewById(ResourceIds.photoButton).getVisibility());
    }

    @Test
    public void unusableCameraLeavesOnlyBack() {
        cameras(BACK, FRONT);
        // open throws, so opened stays null and the screen can only show its error.
        DeviceCamera.busy = true; // another app holds the camera
        Fragment prompt = prompt("5678");
        Intent intent = pressPhoto(prompt);
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        AppFlow.waitFor("error dialog", () -> camera.get().getFragmentManager().findFragmentByTag("CameraErrorDialogFragment") != null);
        // The capture button stays hidden while the camera is unusable.
        assertEquals(View.GONE, view(ViewIds.captureButton).getVisibility());
        camera.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
        camera.pause().stop().destroy();

        DeviceCamera.busy = false;
        // Here the camera opens and then fails in startPreview. The screen still has to release
        // the camera it opened.
        DeviceCamera.broken = true; // opens, but gives no preview
        camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        AppFlow.waitFor("error dialog", () -> camera.get().getFragmentManager().findFragmentByTag("CameraErrorDialogFragment") != null);
        AlertDialog error = (AlertDialog) ((CameraErrorDialogFragment) camera.get().getFragmentManager().findFragmentByTag("CameraErrorDialogFragment")).getDialog();
        assertTrue(error.isShowing());
        assertEquals(View.GONE, view(ViewIds.captureButton).getVisibility());
        assertTrue(shadowOf(DeviceCamera.opened).isReleased());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the error only dismisses the dialog. The screen stays open until the back
        // press below.
        assertFalse(error.isShowing() || camera.get().isFinishing());
        camera.get().onBackPressed();
        assertTrue(camera.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode());
    }

    /** CameraActivity as a caller of the given mode would start it. */
    private Intent caller(CameraActivity.CameraOutputType type) {
        cameras(BACK, FRONT);
        AppFlow.registerAndSync(server);
        AppFlow.settle();
        return new Intent(MyApplication.getAppContext(), CameraActivity.class).putExtra("CAMERA_TYPE", type)
                .putExtra("referenceRowSyncKey", "REF-1").putExtra("referenceRowId", 12);
    }

    @Test
    public void articleImageWithModelSavesWhereTicked() {
        Intent intent = caller(CameraActivity.CameraOutputType.ARTICLE_IMAGE).putExtra("ARTICLE_ID", 8).putExtra("MODEL_ARTICLE_ID", 7).putExtra("USER_ID", 2);
        // Articles as the screen that starts this mode would have them; their parent tables (tUnits...) are not in this app.
        SQLiteDatabase db = new IridayDbHelper(MyApplication.getAppContext()).getWritableDatabase();
        // Foreign keys are switched off so the two articles can be inserted without their parent
        // rows.
        db.execSQL("PRAGMA foreign_keys=OFF");
        // Article 8 has article 7 as its model, matching the ARTICLE_ID and MODEL_ARTICLE_ID
        // extras.
        db.execSQL("INSERT INTO tArticles(_id, ArticleCode, IsProduction, UnitId, ModelArticleId) VALUES (7, 'M7', 0, 1, NULL), (8, 'A8', 0, 1, 7)");
        db.close();
        openCamera(intent);
        // This mode opens camera 0, the back camera, although a front camera exists.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        CameraPictureDialog dialog = shoot();
        CheckBox article = dialog.getDialog().findViewById(ResourceIds.pictureArticleCheck), model = dialog.getDialog().findViewById(ResourceIds.pictureModelCheck);
        assertEquals(View.VISIBLE, model.getVisibility());
        // When a model is given, confirm stays disabled until at least one box is ticked.
        assertFalse(confirmButton(dialog).isEnabled());
        article.performClick();
        assertTrue(confirmButton(dialog).isEnabled());
        model.performClick();
        confirmButton(dialog).performClick();
        awaitFinish();

        File dir = new File(MyApplication.getAppContext().getFilesDir(), "Immagini");
        try (Cursor c = query(IridayProvider.UriRoute.IMMAGINI_ARTICOLI, new String[]{"tImages.Code", "tImages.TypeId",
                "tImages.UploadToModel", "tImages.UpdateUserId", "tImages.Path", "tImages.FullSizeImagePath"}, "tArticles._id = ?", "8")) {
            // Code is the article id 8. UploadToModel is 1 because the model box was ticked, and
            // UpdateUserId comes from the USER_ID extra.
            assertArrayEquals(new String[]{"8", "1", "1", "2", new File(dir, "articleImage_8.jpg").getPath(), new File(dir, "FS_articleImage_8.jpg").getPath()},
                    new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)});
        }
        assertTrue(new File(dir, "FS_articleImage_8.jpg").exists());

        camera.pause().stop().destroy();
        // The same intent is reused without the model, and then the article box is hidden and
        // confirm is enabled at once.
        intent.removeExtra("MODEL_ARTICLE_ID");
        openCamera(intent);
        dialog = shoot();
        assertEquals(View.GONE, dialog.getDialog().findViewById(ResourceIds.pictureArticleCheck).getVisibility());
        assertTrue(confirmButton(dialog).isEnabled());
    }

    @Test
    public void ticketPhotoNeedsDescription() {
        Intent intent = caller(CameraActivity.CameraOutputType.TICKET_DOCUMENT_PHOTO).putExtra("USER_ID", 2)
                .putExtra("resizedBitmapWidth", ExtraResourceIds.resizedWidth).putExtra("resizedBitmapHeight", ExtraResourceIds.resizedHeight);
        openCamera(intent);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        CameraPictureDialog dialog = shoot();
        EditText description = dialog.getDialog().findViewById(ResourceIds.pictureDescription);
        assertEquals(19, description.length()); // proposed: date and time
        // A description that is only whitespace counts as empty, sets the field's error and
        // disables confirm.
        description.setText(" ");
        assertEquals(camera.get().getString(StringIds.descriptionRequired), description.getError().toString());
        assertFalse(confirmButton(dialog).isEnabled());
        // The send action is ignored while the description is invalid, so the screen does not
        // finish.
        description.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertFalse(camera.get().isFinishing());
        description.setText(" Broken hinge ");
        assertNull(description.getError());
        assertTrue(confirmButton(dialog).isEnabled());
        // Stopping and restarting the screen keeps both the dialog and its typed text.
        camera.pause().stop().start().resume(); // away from the app and back: the typed text stays
        assertEquals(" Broken hinge ", description.getText().toString());
        description.onEditorAction(EditorInfo.IME_ACTION_SEND);
        awaitFinish();

        assertEquals(Activity.RESULT_OK, shadowOf(camera.get()).getResultCode());
        CameraActivity.CapturedDocument doc = (CameraActivity.CapturedDocument) shadowOf(camera.get()).getResultIntent().getSerializableExtra("document");
        // The file name is the trimmed description plus ".jpg", and the file lives under
        // Documenti, named by the sync key.
        assertEquals("Broken hinge.jpg", doc.fileName);
        assertEquals(new File(MyApplication.getAppContext().getFilesDir(), "Documenti/" + doc.syncKey).getPath(), doc.path);
        assertEquals(160, decode(doc.imageData).getWidth());
        try (Cursor c = query(IridayProvider.UriRoute.DOCUMENTS, new String[]{"TableName", "ReferenceTableRowId", "ReferenceTableRowSyncKey",
                "FileTitle", "FileExtension", "StateId", "Path", "CreatedUserId"}, "SyncKey = ?", doc.syncKey)) {
            // The row stores the title trimmed, with the extension in a separate column. The
            // reference ids come from the caller's extras and CreatedUserId from USER_ID.
            assertArrayEquals(new String[]{"tTickets", "12", "REF-1", "Broken hinge", ".jpg", "5", doc.path, "2"},
                    new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7)});
        }
        assertTrue(new File(doc.path).length() > 0);
    }

    @Test
    public void jobDetailPhotoGoesToTheChosenDocument() {
        // The second document has model fields, so it adds an extra row for its model, which makes
        // three rows in all.
        Intent intent = caller(CameraActivity.CameraOutputType.DETTAGLI_LAVORO_DOCUMENT_PHOTO).putExtra("documentJson",
                "[{'tableName':'tActualActivities','title':'Cutting','subtitle':'Order 5'},"
                + "{'tableName':'tArticles','title':'Frame','subtitle':'Art. 8','modelTitle':'Frame model','modelSubtitle':'Art. 7'}]");
        openCamera(intent);
        CameraPictureDialog dialog = shoot();
        ViewGroup rows = dialog.getDialog().findViewById(ResourceIds.pictureDocuments);
        assertEquals(3, rows.getChildCount());
        assertFalse(confirmButton(dialog).isEnabled()); // nothing chosen yet
        // Picking the model row also checks its document's row and disables it, so the document
        // cannot be unticked while its model is chosen.
        label(rows, 2).performClick(); // the model row of the second document
        assertTrue(radio(rows, 1).isChecked() && radio(rows, 2).isChecked() && !radio(rows, 1).isEnabled());
        // Picking another document clears both rows and re-enables the second document's row.
        label(rows, 0).performClick();
        assertTrue(radio(rows, 0).isChecked() && !radio(rows, 1).isChecked() && radio(rows, 1).isEnabled());
        label(rows, 1).performClick();
        assertTrue(radio(rows, 1).isChecked() && !radio(rows, 0).isChecked() && !radio(rows, 2).isChecked());
        String title = ((EditText) dialog.getDialog().findViewById(ResourceIds.pictureDescription)).getText().toString();
        confirmButton(dialog).performClick();
        awaitFinish();

        // Nothing comes back to the caller. The saved document row is what the test checks
        // instead.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera.get()).getResultCode()); // the outcome is the row
        try (Cursor c = query(IridayProvider.UriRoute.DOCUMENTS, new String[]{"TableName", "ReferenceTableRowId", "ReferenceTableRowSyncKey", "FileTitle", "Path"}, "FileTitle = ?", title)) {
            assertArrayEquals(new String[]{"tArticles", "12", "REF-1", title}, new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)});
            assertTrue(new File(c.getString(4)).exists());
        }
    }

    private static RadioButton radio(ViewGroup rows, int i) {
        // In each row, child 0 is the radio button.
        return (RadioButton) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
    }

    private static View label(ViewGroup rows, int i) {
        // Child 1 of a row is a group whose first child is the clickable label.
        return ((ViewGroup) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getChildAt(0);
    }
}
