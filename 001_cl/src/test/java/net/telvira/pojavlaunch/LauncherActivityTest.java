/*
 * Runs the launcher activity through its startup: the notification permission prompt, the missing
 * jar message, the orientation and permission dialogs, and the hand-over to the game screen. Each
 * test gets a temporary game home where the launcher looks for the jar. The static orientation
 * choice is cleared by reflection so every start asks again. Controllers are kept in a list so
 * tearDown can end every launcher started, and all waits are simulated main looper time.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;
import net.telvira.pojavlaunch.progresskeeper.ProgressKeeper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    @Rule
    public TemporaryFolder mGameDir = new TemporaryFolder();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final List<ActivityController<LauncherActivity>> mControllers = new ArrayList<>();
    private File mJar;

    @Before
    public void setUp() throws Exception {
        // Points the game home at the temporary folder. mJar is where the launcher is expected to
        // look, and the file exists only once createJar runs.
        Tools.initGameHome(mGameDir.getRoot().getAbsolutePath());
        mJar = new File(mGameDir.getRoot(), "caciocavallo17/PhoenixAppletViewer.jar");
        forgetOrientation();
    }

    /** The chosen orientation is static: each launch here starts as a fresh app would. */
    private static void forgetOrientation() throws Exception {
        Field chosen = LauncherActivity.class.getDeclaredField("sPhoenixOrientationChosenForNextLaunch");
        chosen.setAccessible(true);
        // The field is a static boolean, so null is passed as the target object.
        chosen.setBoolean(null, false);
    }

    @After
    public void tearDown() {
        // Ends each started launcher so none carries into the next test.
        for (ActivityController<LauncherActivity> controller : mControllers) controller.pause().stop().destroy();
    }

    private LauncherActivity start(Intent intent) {
        // Sets the component on the caller's intent, keeping its action and data.
        intent.setClass(mApp, LauncherActivity.class);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent);
        mControllers.add(controller);
        return controller.setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return String.valueOf(((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    private void grantStartupPermissions() {
        // Tests that call this start with these permissions granted. The other tests meet the
        // notification prompt first.
        shadowOf(mApp).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private void createJar() throws Exception {
        mJar.getParentFile().mkdirs();
        mJar.createNewFile();
    }

    @Test
    public void startShowsTheMenuButtonAndRemembersARefusedNotificationPermission() {
        // With a rationale to show, the launcher opens its own explanation dialog, and its
        // negative button declines.
        shadowOf(mApp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        LauncherActivity launcher = start(new Intent(Intent.ACTION_MAIN));

        assertEquals(View.VISIBLE, launcher.findViewById(R.id.setting_button).getVisibility());
        assertEquals(mApp.getString(R.string.notification_permission_dialog_title), title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);

        // Declining sets the skip flag both in memory and in shared preferences, and shows a
        // toast.
        assertTrue(LauncherPreferences.PREF_SKIP_NOTIFICATION_PERMISSION_CHECK);
        assertTrue(LauncherPreferences.DEFAULT_PREF.getBoolean("skipNotificationPermissionCheck", false));
        assertEquals(mApp.getString(R.string.notification_permission_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingJarIsToldWithItsPath() {
        grantStartupPermissions();
        start(new Intent(Intent.ACTION_MAIN));
        // Lets the work posted at startup run, including the jar check.
        idle(400);

        // The message gives the full absolute path on its own line.
        assertEquals("No existe PhoenixAppletViewer.jar en:\n" + mJar.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jarRunsAfterTheOrientationAndPermissionDialogsAndAgainOnReturn() throws Exception {
        createJar();
        LauncherActivity launcher = start(new Intent(Intent.ACTION_VIEW, Uri.parse("phoenix:https://mc3d.cl/a?b=1")));
        // The notification permission request is started first and taken off the queue here, so
        // the next started activity read below is the game screen.
        shadowOf(launcher).getNextStartedActivity(); // the notification permission request
        idle(400);
        assertEquals("Orientacion Phoenix", title(dialog()));
        // Negative picks horizontal, which reaches the game intent as landscape.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Horizontal
        idle(300);
        assertEquals("Permisos Phoenix", title(dialog()));
        // Negative on the permission dialog starts without permissions. The 1300 ms wait then
        // covers the delay before the game screen starts.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // Iniciar sin permisos
        idle(1300);

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(JavaGUILauncherActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(Uri.fromFile(mJar), game.getParcelableExtra("modUri"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                game.getIntExtra(LauncherActivity.EXTRA_PHOENIX_REQUESTED_ORIENTATION, -1));
        // The phoenix: prefix is stripped, and the rest of the URL, query included, passes
        // unchanged.
        assertEquals("https://mc3d.cl/a?b=1", game.getStringExtra(LauncherActivity.EXTRA_PHOENIX_LAUNCH_URL));

        // Returning to the launcher after the game screen started asks the orientation question
        // again.
        mControllers.get(0).pause().resume();
        idle(500);
        assertTrue(dialog().isShowing());
        assertEquals("Orientacion Phoenix", title(dialog()));
    }

    @Test
    public void launchWaitsForBackgroundTasksAndTheCountdownPicksTheCurrentOrientation() throws Exception {
        createJar();
        grantStartupPermissions();
        // A running unpack task holds the launch back: with progress 10 pending, no dialog
        // appears.
        ProgressKeeper.submitProgress("unpack_runtime", 10, 0);
        LauncherActivity launcher = start(new Intent(Intent.ACTION_MAIN));
        idle(400);
        assertNull(ShadowDialog.getLatestDialog());

        // Progress -1 ends the task, and the orientation dialog follows within 100 ms.
        ProgressKeeper.submitProgress("unpack_runtime", -1, 0);
        idle(100);
        assertEquals("Orientacion Phoenix", title(dialog()));
        // Left unanswered, the countdown ends within 5.5 s and launches with the orientation the
        // screen is in, portrait here.
        idle(5500);

        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                game.getIntExtra(LauncherActivity.EXTRA_PHOENIX_REQUESTED_ORIENTATION, -1));
    }

    /** The URL the game screen gets from a deep link, null when it gets none. */
    private String launchUrlOf(String deepLink) throws Exception {
        // Clears the stored choice so each call sees the orientation dialog again.
        forgetOrientation();
        LauncherActivity launcher = start(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
        idle(400);
        // The positive button answers the orientation dialog so the launch goes ahead.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        // With the permissions granted, the game intent is the next started activity, and only its
        // URL extra is read.
        return shadowOf(launcher).getNextStartedActivity().getStringExtra(LauncherActivity.EXTRA_PHOENIX_LAUNCH_URL);
    }

    @Test
    public void deepLinksHandTheirHttpUrlToTheGameScreen() throws Exception {
        createJar();
        grantStartupPermissions();
        assertEquals("https://mc3d.cl/x", launchUrlOf("phoenix:https://mc3d.cl/x"));
        assertEquals("https://mc3d.cl/x", launchUrlOf("phoenix://https//mc3d.cl/x"));
        assertEquals("http://mc3d.cl/x", launchUrlOf("http://mc3d.cl/x"));
        assertNull(launchUrlOf("phoenix:ftp://mc3d.cl/x"));
    }
}
