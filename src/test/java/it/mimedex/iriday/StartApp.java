/*
 * Drives the app from its launcher activity until no activity is left or nothing on screen has
 * changed for ten seconds, with a StandInServer on a free port to log in against. A loop on the
 * main looper keeps two stacks in step, one of activity controllers and one of the intents that
 * started them, so a finished activity can be destroyed and its result handed to the one below.
 * Each time the texts of the top screen and its dialogs change, show prints them and save writes
 * one numbered PNG per window. Permission requests are granted once each, and each LoginActivity
 * instance is typed into once.
 */
package it.mimedex.iriday;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import it.mimedex.iriday.standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: runs the app in its host, Robolectric, against the stand-in server.
 * {@code mvn -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}
 * Launches the manifest's launcher activity, answers permission requests as the system would,
 * follows each activity the app starts (results delivered back), prints each screen's visible
 * texts and saves a PNG of each screen and dialog under target/screens/. The person at the door
 * types the device login into the login screen; nothing else is typed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp")
public class StartApp {
    /**
     * Relative to the working directory; start creates it before the first save.
     */
    private final File dir = new File("target/screens");
    /**
     * Incremented before use, so the first picture is numbered 01; the two-digit padding keeps the
     * files in order up to 99 pictures.
     */
    private int shots = 0;

    @Test
    public void start() throws Exception {
        dir.mkdirs();
        // Port 0 lets the server take any free port; its url() is what the login screen is given.
        StandInServer server = new StandInServer().start(0);
        System.out.println("stand-in server at " + server.url());
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The intent comes from the manifest's launcher entry, with the launcher activity as
            // its component.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The two stacks move together: every push and pop on one is matched on the other, so
            // the top of startedWith is always the intent that started the top activity. The
            // launch entry has request code -1, so when the first activity closes no result is
            // delivered.
            Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
            Deque<ShadowActivity.IntentForResult> startedWith = new ArrayDeque<>();
            startedWith.push(new ShadowActivity.IntentForResult(launch, -1, null));
            stack.push(build(launch));
            String lastScreen = "";
            // Identity checks against these let each permission request and each login screen be
            // handled once, although the loop sees them on every pass.
            Object answered = null, typedInto = null;
            // Reset whenever the screen changes; ten seconds with no change end the loop even if
            // the app is still waiting on something.
            long quietSince = System.currentTimeMillis();
            while (!stack.isEmpty() && System.currentTimeMillis() - quietSince < 10000) {
                // Runs what is posted to the main looper before the screen is read, so a screen is
                // seen after its pending work.
                ShadowLooper.idleMainLooper();
                Activity top = stack.peek().get();
                ShadowActivity shadow = shadowOf(top);
                // A screen is new when its texts change, digits aside (a clock ticks on some).
                String screen = (top.getLocalClassName() + texts(top.getWindow().getDecorView(), new StringBuilder())
                        + dialogTexts()).replaceAll("[0-9]", "#");
                // The key always starts with the class name, so after lastScreen is cleared the
                // next pass always counts as a new screen.
                if (!screen.equals(lastScreen)) {
                    lastScreen = screen;
                    quietSince = System.currentTimeMillis();
                    show(top);
                    // A new LoginActivity instance, such as one opened again later, is typed into
                    // again.
                    if (top instanceof LoginActivity && typedInto != top) {
                        typedInto = top;
                        System.out.println("  (the person at the door types the device login)");
                        AppFlow.typeLogin(top, server.url(), AppFlow.COMPANY, AppFlow.USER, AppFlow.PASSWORD);
                    }
                }
                // The shadow keeps returning the same last request, hence the comparison with
                // answered.
                ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
                if (asked != null && asked != answered) { // the system asks, the permissions are granted
                    answered = asked;
                    AppFlow.grantPermissions();
                    int[] granted = new int[asked.requestedPermissions.length];
                    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                    System.out.println("  (system: granted " + Arrays.toString(asked.requestedPermissions) + ")");
                    top.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                    // The callback may start or finish an activity; the next pass idles the looper
                    // before looking.
                    continue;
                }
                // Each call takes the next recorded start off the list, so every start is followed
                // once.
                ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
                // Only intents naming a component can be built; implicit ones fall to the branches
                // below.
                if (next != null && next.intent.getComponent() != null) {
                    System.out.println("\n-> started " + next.intent.getComponent().getShortClassName());
                    if (top.isFinishing()) close(stack, startedWith); // it started the next one and finished
                    startedWith.push(next);
                    stack.push(build(next.intent));
                    lastScreen = "";
                } else if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.intent.getAction())) {
                    // An implicit intent other than the permission request, already answered
                    // above, is reported and not followed.
                    System.out.println("\n-> the app opened " + next.intent.getAction() + " (leaves the app)");
                } else if (top.isFinishing()) {
                    // The top finished without starting anything: it is destroyed and the one
                    // below becomes the top.
                    close(stack, startedWith);
                    lastScreen = "";
                } else {
                    // Nothing changed yet; work on other threads, such as network calls, gets time
                    // to finish.
                    Thread.sleep(50);
                }
            }
            System.out.println("\nThe app rests on " + (stack.isEmpty() ? "no screen" : stack.peek().get().getLocalClassName())
                    + "; screens saved in " + dir.getAbsolutePath());
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
            // Runs what the teardown posted before the server stops.
            ShadowLooper.idleMainLooper();
        } finally {
            server.stop();
        }
    }

    /** Destroys the finished top activity and delivers its result to the one below, if it asked. */
    private static void close(Deque<ActivityController<? extends Activity>> stack, Deque<ShadowActivity.IntentForResult> startedWith) {
        // Takes the activity through pause, stop and destroy, the order the system uses.
        Activity done = stack.pop().pause().stop().destroy().get();
        ShadowActivity.IntentForResult how = startedWith.pop();
        System.out.println("\n<- " + done.getLocalClassName() + " finished");
        // A negative request code means the activity was started without asking for a result, so
        // nothing goes back.
        if (stack.isEmpty() || how.requestCode < 0) return;
        ActivityController<? extends Activity> back = stack.peek();
        // The receiver is paused around receiveResult, so its onActivityResult runs before it
        // resumes.
        back.pause();
        shadowOf(back.get()).receiveResult(how.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        back.resume();
    }

    /**
     * Loads the class the intent names and takes it through create, start, post-create, resume and
     * visible; a class that is not an Activity fails in asSubclass.
     */
    private static ActivityController<? extends Activity> build(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
    }

    private void show(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS); // lets state animations settle
        String name = activity.getLocalClassName();
        System.out.println("\n=== " + name + " ===");
        save(name, activity.getWindow().getDecorView());
        // The list holds every dialog shown so far, so only those still showing are saved.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) save(name + "-dialog", d.getWindow().getDecorView()); // a window of its own
        }
    }

    /**
     * Added to the screen key, so a dialog opening or closing counts as a new screen.
     */
    private static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth first; a view not shown adds nothing, nor does its subtree, since its children are not
     * shown either. A TextView adds its text, an empty EditText its hint in brackets.
     */
    private static StringBuilder texts(View v, StringBuilder sb) {
        if (!v.isShown()) return sb;
        if (v instanceof TextView) {
            TextView tv = (TextView) v; // as shown: a password as dots, all-caps buttons in capitals
            CharSequence t = tv.getTransformationMethod() == null ? tv.getText()
                    : tv.getTransformationMethod().getTransformation(tv.getText(), tv).toString();
            CharSequence h = tv.getHint();
            if (t != null && t.length() > 0) sb.append("  ").append(t).append('\n');
            else if (v instanceof EditText && h != null) sb.append("  [").append(h).append("]\n");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
        return sb;
    }

    /** Prints the visible texts of a window and saves its picture. */
    private void save(String name, View root) throws Exception {
        if (name.endsWith("-dialog")) System.out.println("  --- dialog ---");
        System.out.print(texts(root, new StringBuilder()));
        // A window not laid out has no size and createBitmap refuses a zero width or height, so
        // only its texts are printed.
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // White behind the window, so its transparent parts are not saved as transparent.
        bitmap.eraseColor(Color.WHITE);
        root.jumpDrawablesToCurrentState(); // the picture shows state drawables at rest
        root.draw(new Canvas(bitmap));
        // For example, the third picture taken, on LoginActivity, is 03-LoginActivity.png and a
        // dialog over it next is 04-LoginActivity-dialog.png.
        File file = new File(dir, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [screen saved: " + file.getPath() + "]");
    }
}
