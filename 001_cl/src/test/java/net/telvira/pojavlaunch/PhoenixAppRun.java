/*
 * Runs the launcher as a scripted session that prints what a user would see instead of asserting
 * anything. run() reads system properties, prepares the game directory, runtime folders and a
 * rotation sensor, and builds LauncherActivity from a MAIN or VIEW intent. It then advances the
 * main looper in 100 ms steps through runFor; after each step runFor prints new toasts, prints and
 * answers new dialogs, answers permission requests and follows started activities. Dialogs,
 * permission requests and the menu choice all take their answers in turn from the single queue
 * mAnswers. If the game screen is reached, playGame waits in real time for the jar and sends gyro
 * and touch input; the run ends by drawing the front screen and its dialogs to a PNG.
 */
package net.telvira.pojavlaunch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import cl.mc3d.phoenix.stub.jre.EmbeddedJavaRuntime;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;

/**
 * Starts the app as its user would, under Robolectric (not a test: Surefire runs it only when named).
 * mvn -q -o test -pl 001_cl -Dtest=PhoenixAppRun -Dsurefire.failIfNoSpecifiedTests=false
 *   -Dphoenix.gameDir=DIR     the game directory (caciocavallo17/PhoenixAppletViewer.jar there or not)
 *   -Dphoenix.url=URL         started by a VIEW intent of that deep link
 *   -Dphoenix.answers=A,B,..  answers in turn: a dialog's button or list item text, "wait" to leave
 *                             it to its timer; Android's permission requests take "grant" / "deny"
 *   -Dphoenix.rationale=true  Android asks to explain the notification permission first
 *   -Dphoenix.menu=ITEM       then opens the menu button and chooses ITEM
 *   -Dphoenix.runtimes=A,B    puts these (empty) runtime folders in the app's runtimes folder, beside
 *                             "jdk", a link to this machine's JDK
 *   -Dphoenix.game=A,B,..     in the game screen, once the jar runs: "tilt" turns the phone (gyro),
 *                             "button:N" taps the control layout's N-th control, "joystick:up" (down,
 *                             left, right) pushes its joystick; then prints the game's log
 *   -Dphoenix.pick=FILE       the document picker, when opened, returns FILE
 *   -Dphoenix.png=FILE        the screen's PNG (default target/phoenix-screen.png)
 *   -Dphoenix.log=true        also prints the app's log
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoenixAppRun {
    /**
     * A first-in, first-out queue. Each new AlertDialog takes one entry and each new permission
     * request takes one; a menu choice is pushed to the front so it answers the menu list before
     * the rest.
     */
    private final Deque<String> mAnswers = new ArrayDeque<>();
    /**
     * The last printed text of each dialog. A dialog already present as a key counts as seen, so
     * it is answered at most once, and later text changes are printed as "[dialog changed]".
     */
    private final Map<Dialog, String> mDialogTexts = new HashMap<>();
    /**
     * getLastRequestedPermission keeps returning the latest request, so identity with this field
     * marks a request as already answered.
     */
    private ShadowActivity.PermissionsRequest mLastPermissionRequest;
    /**
     * The toast count at the previous check, used to notice new toasts.
     */
    private int mToastCount;
    /**
     * The activity in front: the launcher at first, replaced by each activity startInApp builds.
     * playGame and savePng act on it.
     */
    private Activity mScreen;
    private Sensor mRotationSensor;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("phoenix.log")) ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // A relative path is resolved against the working directory, so the game directory is the
        // same absolute path in every later message.
        File gameDir = new File(System.getProperty("phoenix.gameDir", "target/phoenix-game")).getAbsoluteFile();
        gameDir.mkdirs();
        Tools.initGameHome(gameDir.getAbsolutePath());
        String answers = System.getProperty("phoenix.answers", "");
        // The property is split on commas, then trimmed, with blanks dropped; for example "OK,
        // wait,,deny" queues OK, wait, deny, and an unset property queues nothing.
        for (String answer : answers.split(",")) if (!answer.trim().isEmpty()) mAnswers.add(answer.trim());
        if (Boolean.getBoolean("phoenix.rationale")) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    android.Manifest.permission.POST_NOTIFICATIONS, true);
        }

        for (String runtime : System.getProperty("phoenix.runtimes", "").split(",")) {
            if (!runtime.trim().isEmpty()) new File(Tools.getRuntimesDir(app), runtime.trim()).mkdirs();
        }
        // The "jdk" entry is a symbolic link to the running JVM's home, created only when nothing
        // is at that path yet.
        File jdk = new File(Tools.getRuntimesDir(app), "jdk");
        jdk.getParentFile().mkdirs();
        if (!jdk.exists()) Files.createSymbolicLink(jdk.toPath(), Paths.get(System.getProperty("java.home")));
        // The phone's game rotation vector sensor, which the game screen's gyro mouse reads.
        mRotationSensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // Registered before the activity is built, so the sensor is already listed when the app
        // asks the SensorManager for it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(mRotationSensor);
        String url = System.getProperty("phoenix.url");
        // With phoenix.url the launcher starts as if a deep link was opened; otherwise it starts
        // as a normal launch.
        Intent intent = url != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(url)) : new Intent(Intent.ACTION_MAIN);
        intent.setClass(app, LauncherActivity.class);
        System.out.println("[start] LauncherActivity " + intent.getAction() + (url != null ? " " + url : "") + ", game dir " + gameDir);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        mScreen = launcher;
        System.out.println("[screen] menu button visible: "
                + (launcher.findViewById(R.id.setting_button).getVisibility() == View.VISIBLE));
        // 10 000 ms of simulated time, in 100 slices of 100 ms, with printing and answering after
        // each slice.
        runFor(launcher, 10_000);

        String menuItem = System.getProperty("phoenix.menu");
        if (menuItem != null) {
            System.out.println("[menu] menu button -> " + menuItem);
            // Pushed to the front so the menu list dialog opened by the click below takes this
            // item before any answers still queued.
            mAnswers.addFirst(menuItem);
            launcher.findViewById(R.id.setting_button).performClick();
            runFor(launcher, 3_000);
            printFragment(launcher);
        }
        // mScreen is only the game screen if a started activity of that class was built in
        // startInApp.
        if (mScreen instanceof JavaGUILauncherActivity) playGame((JavaGUILauncherActivity) mScreen);
        savePng(new File(System.getProperty("phoenix.png", "target/phoenix-screen.png")).getAbsoluteFile());
        EmbeddedJavaRuntime.stop();
    }

    /** In the game screen: waits for the jar to run, does the phoenix.game actions, prints the game's log. */
    private void playGame(JavaGUILauncherActivity game) throws Exception {
        File log = new File(Tools.DIR_GAME_HOME, "latestlog.txt");
        // Waits up to 30 s of real time for "[AWT] resize" in the game's log. If it never appears,
        // the actions still run once the time is up.
        runRealTime(log, "[AWT] resize", 30_000);
        ControlLayout controls = game.findViewById(R.id.phoenix_control_layout);
        // Actions run in order, and each is followed by 500 ms of real time. An unknown action is
        // only printed.
        for (String action : System.getProperty("phoenix.game", "").split(",")) {
            action = action.trim();
            if (action.isEmpty()) continue;
            System.out.println("[game] " + action);
            if (action.equals("tilt")) {
                // Two still samples, then the phone turned by 0.1 rad about its x axis.
                ShadowSensorManager sensors = shadowOf((SensorManager) game.getSystemService(Context.SENSOR_SERVICE));
                // A rotation vector's x value is sin(θ/2) for a turn θ about x, so sin(0.05) is a
                // turn of 0.1 rad.
                for (float x : new float[] {0f, 0f, (float) Math.sin(0.05)}) {
                    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mRotationSensor)
                            .setValues(new float[] {x, 0f, 0f}).setTimestamp(System.nanoTime()).build());
                }
            } else if (action.startsWith("button:")) {
                // N indexes the layout's children in order: "button:2" presses getChildAt(2), with
                // a down and an up at the centre.
                View button = controls.getChildAt(Integer.parseInt(action.substring(7)));
                touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
                touch(button, MotionEvent.ACTION_UP, 0.5f, 0.5f);
            } else if (action.startsWith("joystick:")) {
                View joystick = null;
                // The loop does not stop at the first match, so when several children are
                // joysticks the last one is used.
                for (int i = 0; i < controls.getChildCount(); i++) {
                    View child = controls.getChildAt(i);
                    if (child.getClass().getSimpleName().equals("ControlJoystick")) joystick = child;
                }
                String direction = action.substring(9);
                touch(joystick, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
                // Moves to the edge in the named direction: left is x 0, right is x 1, up is y 0,
                // down is y 1, and any other axis stays at 0.5. For example, "joystick:up" moves
                // to (0.5, 0), then holds for 300 ms before release.
                touch(joystick, MotionEvent.ACTION_MOVE, direction.equals("left") ? 0f : direction.equals("right") ? 1f : 0.5f,
                        direction.equals("up") ? 0f : direction.equals("down") ? 1f : 0.5f);
                runRealTime(log, null, 300);
                touch(joystick, MotionEvent.ACTION_UP, 0.5f, 0.5f);
            }
            runRealTime(log, null, 500);
        }
        System.out.println("[game log] " + log + "\n" + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    /** Runs the main looper in real time until the log holds text (or for millis without one). */
    private static void runRealTime(File log, String text, long millis) throws Exception {
        // Each pass advances the looper 100 ms of simulated time and also sleeps 100 ms of real
        // time, so work outside the looper can advance. The whole log is read again on every pass;
        // with a null text the method always runs for the full millis.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (text != null && log.exists()
                    && new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains(text)) {
                return;
            }
        }
    }

    /** A touch at a fraction of the view's size. */
    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant, and fractions are scaled by the view's
        // size; for example, 0.5 of a 200 px wide view gives x 100. The event is recycled after
        // dispatch.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x * view.getWidth(), y * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the clock run, printing and answering what appears. */
    private void runFor(Activity launcher, long millis) throws Exception {
        // Runs ceil(millis / 100) slices. The launcher passed in, not mScreen, is the one watched
        // for permission requests and started activities.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            printToasts();
            handleDialogs();
            handlePermissionRequest(launcher);
            handleStartedActivities(launcher);
        }
    }

    private void printToasts() {
        // Only the latest toast's text is printed, even when several appeared in one slice.
        int count = ShadowToast.shownToastCount();
        if (count > mToastCount) System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        mToastCount = count;
    }

    private void handleDialogs() {
        // Iterates over a copy, because answering a dialog can show another one while the loop
        // runs.
        for (Dialog dialog : new ArrayList<>(ShadowDialog.getShownDialogs())) {
            if (!dialog.isShowing()) continue;
            String text = describe(dialog);
            // Read before the text is stored below, so a dialog counts as new only on the slice it
            // first appears.
            boolean isNew = !mDialogTexts.containsKey(dialog);
            if (!text.equals(mDialogTexts.get(dialog))) {
                System.out.println((isNew ? "[dialog] " : "[dialog changed] ") + text.replace("\n", "\n    "));
                mDialogTexts.put(dialog, text);
            }
            // Only AlertDialogs take answers, and only on first sight. "wait" uses up its answer
            // without clicking anything.
            if (isNew && !mAnswers.isEmpty() && dialog instanceof AlertDialog) {
                String answer = mAnswers.poll();
                if (!answer.equalsIgnoreCase("wait")) answer((AlertDialog) dialog, answer);
                else System.out.println("[answer] (left to its timer)");
            }
        }
    }

    /**
     * Builds text from the title, the visible message, any spinners in the window, the list items
     * and the visible buttons, in the order positive, negative, neutral. For example:
     * "Title\nMessage\n  <a, b> selected: a\n  - item\n  [OK]".
     */
    private static String describe(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        if (title != null) text.append(title.getText());
        if (message != null && message.getVisibility() == View.VISIBLE) text.append("\n").append(message.getText());
        appendSpinners(dialog.getWindow().getDecorView(), text);
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            ListView list = alert.getListView();
            if (list != null && list.getAdapter() != null) {
                for (int i = 0; i < list.getAdapter().getCount(); i++) text.append("\n  - ").append(list.getAdapter().getItem(i));
            }
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) text.append("\n  [").append(button.getText()).append("]");
            }
        }
        return text.toString();
    }

    /**
     * Walks the view tree depth-first and appends each spinner's items and its selection.
     */
    private static void appendSpinners(View view, StringBuilder text) {
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            text.append("\n  <");
            for (int i = 0; i < spinner.getCount(); i++) text.append(i > 0 ? ", " : "").append(spinner.getItemAtPosition(i));
            text.append("> selected: ").append(spinner.getSelectedItem());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendSpinners(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Prints the fragment the launcher shows, with its settings when it is a settings screen. */
    private static void printFragment(LauncherActivity launcher) {
        Fragment fragment = launcher.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
        System.out.println("[screen] " + (fragment != null ? fragment.getClass().getSimpleName() : "no fragment"));
        if (fragment instanceof PreferenceFragmentCompat) printPreferences(((PreferenceFragmentCompat) fragment).getPreferenceScreen());
    }

    /**
     * Groups print their title and are walked recursively. A leaf prints its stored value when it
     * is persistent and has SharedPreferences, otherwise its summary; a persistent key that was
     * never set prints null.
     */
    private static void printPreferences(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                System.out.println("  " + preference.getTitle() + ":");
                printPreferences((PreferenceGroup) preference);
            } else {
                Object value = preference.getSharedPreferences() != null && preference.isPersistent()
                        ? preference.getSharedPreferences().getAll().get(preference.getKey()) : preference.getSummary();
                System.out.println("    " + preference.getTitle() + " = " + value);
            }
        }
    }

    /**
     * Matching ignores case. List items are tried before buttons, and buttons in the order
     * positive, negative, neutral.
     */
    private static void answer(AlertDialog dialog, String answer) {
        System.out.println("[answer] " + answer);
        ListView list = dialog.getListView();
        if (list != null && list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (answer.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
                    list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && answer.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        // Nothing is clicked, and the answer is still used up.
        System.out.println("[answer] no button or item \"" + answer + "\"");
    }

    private void handlePermissionRequest(Activity launcher) {
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        if (request == null || request == mLastPermissionRequest) return;
        mLastPermissionRequest = request;
        // With no queued answer the request is granted. Any answer other than "deny" also grants
        // it, including one meant for a dialog.
        String answer = mAnswers.isEmpty() ? "grant" : mAnswers.poll();
        boolean grant = !answer.equalsIgnoreCase("deny");
        System.out.println("[android permissions] " + Arrays.toString(request.requestedPermissions)
                + " -> " + (grant ? "grant" : "deny"));
        int[] results = new int[request.requestedPermissions.length];
        // 0 and -1 are PackageManager.PERMISSION_GRANTED and PERMISSION_DENIED.
        Arrays.fill(results, grant ? 0 : -1);
        // Also granted in the shadow application, so later permission checks agree with the result
        // delivered below.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Robolectric shows no system permission prompt, so the activity's callback is called
        // directly with the chosen result.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void handleStartedActivities(Activity launcher) throws Exception {
        ShadowActivity.IntentForResult started;
        // Drains every start recorded since the last slice.
        while ((started = shadowOf(launcher).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            // Permission requests also appear as started activities; they are answered in
            // handlePermissionRequest instead.
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) continue;
            System.out.println("[activity started] " + describe(intent).replace("\n", "\n    "));
            String pick = System.getProperty("phoenix.pick");
            if (Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction()) && pick != null) {
                Uri picked = Uri.fromFile(new File(pick).getAbsoluteFile());
                System.out.println("[picker] returns " + picked);
                shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(picked));
            } else if (intent.getComponent() != null) {
                startInApp(intent);
            }
        }
    }

    /** Starts an activity of the app, as Android would. */
    @SuppressWarnings("unchecked")
    private void startInApp(Intent intent) {
        try {
            // The class is loaded by name and set up with the same intent. Any failure is printed
            // and the run goes on with the previous screen.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            mScreen = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("[activity running] " + type.getSimpleName());
        } catch (Throwable t) {
            System.out.println("[activity could not run] " + t);
        }
    }

    /**
     * Starts with the component class, or the action when there is none. Intent extras, such as a
     * chooser's EXTRA_INTENT, are described recursively and indented, and arrays are printed
     * element by element.
     */
    private static String describe(Intent intent) {
        StringBuilder text = new StringBuilder();
        text.append(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        if (intent.getComponent() != null && intent.getAction() != null) text.append(" ").append(intent.getAction());
        if (intent.getData() != null) text.append("\ndata = ").append(intent.getData());
        if (intent.getType() != null) text.append("\ntype = ").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                text.append("\n").append(key).append(" = ")
                        .append(value instanceof Intent ? describe((Intent) value).replace("\n", "\n    ")
                                : value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
            }
        }
        return text.toString();
    }

    /** Draws the screen and the dialogs on it. */
    private void savePng(File file) throws Exception {
        View root = mScreen.getWindow().getDecorView();
        // Each side is at least 1 px, because a bitmap cannot be created with a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Skips hidden dialogs and dialogs whose context is a different activity. A dialog is
            // drawn when its owner is mScreen or its context is not an Activity.
            if (!dialog.isShowing() || dialog.getOwnerActivity() != mScreen && dialog.getContext() instanceof Activity) continue;
            View view = dialog.getWindow().getDecorView();
            // A dialog that was never laid out is measured at 90% of the screen width and at most
            // the screen height; on a 1080 px wide screen that is 972 px.
            if (view.getWidth() == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.AT_MOST));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            canvas.save();
            // Centres the dialog on the screen, as a dialog window is shown by default.
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[png] " + file + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
