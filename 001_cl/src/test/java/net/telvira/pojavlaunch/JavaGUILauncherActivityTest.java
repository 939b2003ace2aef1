/*
 * Starts the game screen on a real jar in an embedded runtime and watches the shared log file for
 * the lines written when the jar side receives a URL, a resize, mouse moves or keys. Each test
 * sets up its inputs first (preferences, simulated sensors, a stored band and layout), then starts
 * the activity and polls the log with awaitLog. The runtime folder points at the JVM running the
 * tests. tearDown stops the embedded runtime so it does not outlive the test.
 */
package net.telvira.pojavlaunch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import cl.mc3d.phoenix.android.PhoenixWearablePreferences;
import cl.mc3d.phoenix.stub.jre.EmbeddedJavaRuntime;
import cl.mc3d.phoenix.stubs.miband5.SimulatedMiBand5;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;

/**
 * Jobs 6 and 8: the game screen runs the jar, resizes the AWT screen and turns the gyro into mouse
 * moves; its control overlay and its wristbands send keys to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaGUILauncherActivityTest {
    private static final String URL = "https://example.org/applet.html";

    private Application mApp;
    private File mLog;
    private ActivityController<JavaGUILauncherActivity> mController;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        // The runtime folder is a link to this machine's JDK.
        File runtimes = new File(mApp.getFilesDir(), "runtimes");
        runtimes.mkdirs();
        // The runtime named jdk resolves to the JDK running the tests, found through the java.home
        // property.
        Files.createSymbolicLink(new File(runtimes, "jdk").toPath(), Paths.get(System.getProperty("java.home")));
        // The log in the game home that awaitLog reads.
        mLog = new File(Tools.DIR_GAME_HOME, "latestlog.txt");
    }

    @After
    public void tearDown() {
        EmbeddedJavaRuntime.stop();
    }

    private JavaGUILauncherActivity startGameScreen() {
        // The jar path comes from the phoenix.appletViewerJar system property, so the build must
        // set it; without it new File(null) throws NullPointerException.
        File jar = new File(System.getProperty("phoenix.appletViewerJar"));
        Intent intent = new Intent(mApp, JavaGUILauncherActivity.class)
                .putExtra("modUri", Uri.fromFile(jar))
                .putExtra("phoenixLaunchUrl", URL)
                .putExtra("phoenixRequestedOrientation", ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // setup() brings the activity through create, start and resume to visible before it is
        // returned.
        mController = Robolectric.buildActivity(JavaGUILauncherActivity.class, intent).setup();
        return mController.get();
    }

    /** Runs the main looper until the log holds text, for at most 30 s. */
    private String awaitLog(String text) throws Exception {
        String log = "";
        // Each pass idles the main looper, then rereads the whole log as UTF-8; a missing file
        // reads as empty. Passes are 100 ms apart, and the assertion error shows the last log
        // read.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            log = mLog.exists() ? new String(Files.readAllBytes(mLog.toPath()), StandardCharsets.UTF_8) : "";
            if (log.contains(text)) return log;
        }
        throw new AssertionError("No '" + text + "' in the log:\n" + log);
    }

    @Test
    @Config(qualifiers = "w321dp-h471dp")
    public void gameScreenRunsJarWithUrlAndResizesAwtScreenToCanvas() throws Exception {
        JavaGUILauncherActivity activity = startGameScreen();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        String log = awaitLog("Camera: Phoenix Camera");
        AWTCanvasView canvas = activity.findViewById(R.id.phoenix_awt_canvas);
        // The odd canvas size goes to the AWT screen rounded down to an even one.
        assertEquals(321, canvas.getWidth());
        // Clearing the lowest bit rounds down to even: the 321 wide canvas asks for 320.
        int width = canvas.getWidth() & ~1;
        int height = canvas.getHeight() & ~1;
        assertTrue(log, log.contains("URL: " + URL));
        assertTrue(log, log.contains("[AWT] resize " + width + "x" + height + " accepted"));
        assertEquals(width, AWTCanvasView.AWT_CANVAS_WIDTH);
        assertEquals(height, AWTCanvasView.AWT_CANVAS_HEIGHT);
    }

    @Test
    public void resizeOfZeroOrWithoutRunningJarIsRefusedAndLeavesCanvas() {
        // Sets a known size first so the refusals can be seen to leave it unchanged.
        AWTCanvasView.setCanvasSize(640, 480);
        // No jar runs in this test, so even a valid size is refused. A zero width is refused as
        // well.
        assertFalse(PhoenixResizeAndroidBridge.requestResize(1024, 768));
        assertFalse(PhoenixResizeAndroidBridge.requestResize(0, 768));
        assertEquals(640, AWTCanvasView.AWT_CANVAS_WIDTH);
        assertEquals(480, AWTCanvasView.AWT_CANVAS_HEIGHT);
    }

    @Test
    public void gyroRotationReachesGameAsMouseMove() throws Exception {
        // Twice the sensitivity, the vertical axis inverted.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("gyroSensitivity", 200).putBoolean("gyroInvertY", true).commit();
        // The sensitivity stored above is a percentage, so 200 is twice the base. Both sensors are
        // added before the game screen starts, so they exist when it looks for sensors.
        ShadowSensorManager sensors = shadowOf((SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE));
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        startGameScreen();
        awaitLog("URL: " + URL);

        // The phone held at 270 degrees, between the ranges that set the factors: the inversion stays.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9.8f, 0f, 0f}).setTimestamp(System.nanoTime()).build(), accelerometer);
        // Two still samples fill the rotation matrices, then a turn of 0.1 rad about the x axis.
        float[][] samples = {{0f, 0f, 0f}, {0f, 0f, 0f}, {(float) Math.sin(0.05), 0f, 0f}};
        // A rotation vector holds sin(θ/2) per axis. The third sample's x of sin(0.05) is a 0.1
        // rad turn about x, and the two all-zero samples before it are the identity.
        for (float[] values : samples) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(rotation).setValues(values).setTimestamp(System.nanoTime()).build(), rotation);
        }
        // The line shows the game side received a move, with numbers set by the sensitivity and
        // inversion above.
        awaitLog("[AWT] mouse move 0,100");
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now. The event is recycled after dispatch because
        // obtain takes it from a pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void overlayButtonAndJoystickSendKeysToGame() throws Exception {
        JavaGUILauncherActivity activity = startGameScreen();
        awaitLog("URL: " + URL);
        // The default layout: the buttons Espacio and Enter, then the W/A/S/D joystick.
        ControlLayout controls = activity.findViewById(R.id.phoenix_control_layout);
        // Child order follows the default layout: 0 is the Espacio button and 2 the joystick.
        View space = controls.getChildAt(0);
        touch(space, MotionEvent.ACTION_DOWN, space.getWidth() / 2f, space.getHeight() / 2f);
        touch(space, MotionEvent.ACTION_UP, space.getWidth() / 2f, space.getHeight() / 2f);
        View joystick = controls.getChildAt(2);
        // Pressing at the centre and moving to the top edge pushes the joystick fully up.
        touch(joystick, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f, joystick.getHeight() / 2f);
        touch(joystick, MotionEvent.ACTION_MOVE, joystick.getWidth() / 2f, 0f);

        // Waiting for the joystick's key also gives the earlier button press and release time to
        // reach the log.
        String log = awaitLog("[AWT] key 87 pressed");
        // The jar's own output may come between the two lines.
        int pressed = log.indexOf("[AWT] key 32 pressed");
        // Only the order is checked: the release must come after the press.
        assertTrue(log, pressed >= 0 && log.indexOf("[AWT] key 32 released") > pressed);
    }

    @Test
    public void bandTiltReachesGameAsKeysOfItsJoystick() throws Exception {
        String address = "C8:0F:10:AA:BB:CC";
        String key = "00112233445566778899aabbccddeeff";
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PhoenixWearablePreferences.setLeftBandMacAddress(mApp, address);
        PhoenixWearablePreferences.setLeftBandAuthKey(mApp, key);
        // A layout whose joystick is bound to the left band, made the default.
        File layout = new File(Tools.CTRLMAP_PATH, "band.json");
        layout.getParentFile().mkdirs();
        // One joystick and no buttons or drawers, bound through physicalInput 4. It is made the
        // default through the defaultCtrl preference below.
        Files.write(layout.toPath(), ("{\"buttons\": [], \"drawers\": [], \"joysticks\": [{\"name\": \"\","
                + " \"keycodes\": [], \"x\": 0.1, \"y\": 0.9, \"width\": 120, \"height\": 120,"
                + " \"physicalInput\": 4}]}").getBytes(StandardCharsets.UTF_8));
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("defaultCtrl", layout.getPath()).commit();
        // The simulated band uses the same address and key stored above, unlike the failure test
        // below.
        SimulatedMiBand5 band = SimulatedMiBand5.install(address, key);

        startGameScreen();
        awaitLog("URL: " + URL);
        // Two seconds of looper time for the band to connect before streaming is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(band.isStreaming());
        // Rolled 30 degrees from the level pose that the band started in.
        band.setAccelerometer(0f, 0.25f, 0.433f);
        // The sample above, (0, 0.25, 0.433), is half a g with y/z = tan 30°: a 30 degree roll
        // with x at 0, so no pitch. Two more seconds let it reach the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The roll reaches the bound joystick, and the key it sends for that direction shows in
        // the log.
        awaitLog("[AWT] key 68 pressed");
    }

    @Test
    public void bandThatFailsIsToldWithItsAddress() throws Exception {
        String address = "C8:0F:10:AA:BB:DD";
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        PhoenixWearablePreferences.setLeftBandMacAddress(mApp, address);
        // The stored key differs from the one the simulated band is installed with below, so the
        // band connection fails.
        PhoenixWearablePreferences.setLeftBandAuthKey(mApp, "ffeeddccbbaa99887766554433221100");
        SimulatedMiBand5.install(address, "00112233445566778899aabbccddeeff");

        startGameScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The toast text is also the assertion message, so a failure shows what was said instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains(address));
    }
}
