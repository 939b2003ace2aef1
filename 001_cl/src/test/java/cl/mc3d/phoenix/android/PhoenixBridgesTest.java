/*
 * Robolectric tests for the Android bridges a native runtime calls: camera, microphone capture,
 * location, motion sensors, video and audio-clip playback, and the file and folder pickers. Each
 * test fakes the platform service through Robolectric shadows, initialises the bridge with the
 * application or a freshly set-up Activity, then calls the bridge's static entry points and checks
 * both the returned values and the resulting state of the shadows. The bridges keep static state,
 * so each test initialises the bridge it uses itself. Calls that block are run on a worker thread
 * while the test thread drains the paused main looper, because they wait for work that runs there.
 */
package cl.mc3d.phoenix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhoenixBridgesTest {
    /**
     * The Robolectric application; its shadow grants each test the runtime permissions it needs,
     * and the test shadows the system services it returns.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static Activity newActivity() {
        // setup() takes the Activity through create, start and resume, so the bridges can request
        // permissions and start activities for results on it.
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void idle() {
        // The main looper is paused under Robolectric; this runs the tasks already due there
        // without moving the clock, which is how callbacks the bridges post to the UI thread get
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cameraListsTheDevicesAndServesFramesOnceAllowed() throws Exception {
        // Two cameras with ids "0" and "1", whose lens facings produce the labels expected below.
        CameraManager manager = mApp.getSystemService(CameraManager.class);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(manager).addCamera("0", back);
        shadowOf(manager).addCamera("1", front);
        Activity activity = newActivity();
        PhoenixCameraAndroidBridge.init(activity);

        // Each entry joins id, label and facing with "|".
        assertArrayEquals(new String[] { "0|Back Camera|BACK", "1|Front Camera|FRONT" },
                PhoenixCameraAndroidBridge.listCamerasFromNative());

        // Without the permission: an orange-bordered frame, and the permission is asked.
        int[] denied = PhoenixCameraAndroidBridge.getFrameARGBFromNative("0", 32, 24);
        // Only pixel 0 is checked; the top-left corner lies on the border.
        assertEquals(0xFFFF8800, denied[0]);
        // The frame request itself must raise the CAMERA permission prompt on the Activity passed
        // to init.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        // An empty id falls back to a camera; the later wait shows it opened camera "0".
        int[] waiting = PhoenixCameraAndroidBridge.getFrameARGBFromNative("", 32, 24);
        // The buffer holds width times height pixels, 32 × 24 = 768 ints, even before a frame
        // arrives, and its first pixel must not be the error red.
        assertEquals(32 * 24, waiting.length);
        assertNotEquals(0xFFFF0000, waiting[0]);
        // The camera opens asynchronously on the bridge's camera thread, so the test polls instead
        // of asserting at once.
        awaitOpenCamera("0");

        // A camera that does not exist gets the red frame, and the next request still opens.
        assertEquals(0xFFFF0000, PhoenixCameraAndroidBridge.getFrameARGBFromNative("99", 32, 24)[0]);
        PhoenixCameraAndroidBridge.getFrameARGBFromNative("1", 32, 24);
        awaitOpenCamera("1");

        // A shutdown while an open is in flight leaves no camera held, and the next request opens it.
        synchronized (ReflectionHelpers.<Object>getStaticField(PhoenixCameraAndroidBridge.class, "CAMERA_LOCK")) {
            // Both calls run while the test holds CAMERA_LOCK, so any step on the camera thread
            // that takes the same lock waits until after the shutdown.
            PhoenixCameraAndroidBridge.getFrameARGBFromNative("0", 32, 24);
            PhoenixCameraAndroidBridge.shutdownCameraFromPhoenix();
        }
        // The thread the pending open was queued on.
        HandlerThread cameraThread = ReflectionHelpers.getStaticField(PhoenixCameraAndroidBridge.class, "cameraThread");
        // Draining its queue lets the pending open finish before cameraDevice is checked.
        shadowOf(cameraThread.getLooper()).idle();
        // The open that finished after shutdown must not leave a device stored.
        assertNull(ReflectionHelpers.getStaticField(PhoenixCameraAndroidBridge.class, "cameraDevice"));
        // A fresh request after shutdown must reopen the camera, so shutdown leaves the bridge
        // usable.
        PhoenixCameraAndroidBridge.getFrameARGBFromNative("0", 32, 24);
        awaitOpenCamera("0");
        // Releases the camera so the static device does not carry over into another test.
        PhoenixCameraAndroidBridge.shutdownCameraFromPhoenix();
    }

    /** Waits up to 5 s for the bridge's camera thread to open the camera. */
    private static void awaitOpenCamera(String cameraId) throws InterruptedException {
        // Polls every 20 ms against a wall-clock deadline, because the open runs on a separate
        // thread rather than on the paused main looper.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            Object device = ReflectionHelpers.getStaticField(PhoenixCameraAndroidBridge.class, "cameraDevice");
            // Matching the id, not just a non-null device, distinguishes the newly opened camera
            // from one still held for the previous id.
            if (device != null && cameraId.equals(((CameraDevice) device).getId())) return;
            Thread.sleep(20);
        }
        throw new AssertionError("Camera " + cameraId + " did not open");
    }

    @Test
    public void audioCaptureReadsTheMicrophoneOnlyWhileStarted() {
        // Before RECORD_AUDIO is granted, the open below is refused with handle 0.
        PhoenixAudioCaptureAndroidBridge.init(newActivity());
        assertEquals(0, PhoenixAudioCaptureAndroidBridge.captureOpenFromNative(16000, 1, 16, true, false));

        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The fake source fills every requested byte with 7, so reads show exactly which range was
        // written.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int length, boolean blocking) {
                Arrays.fill(buffer, offset, offset + length, (byte) 7);
                return length;
            }
        });
        // Only the fourth argument differs from the successful open below; with it false, the open
        // is still refused with 0.
        assertEquals(0, PhoenixAudioCaptureAndroidBridge.captureOpenFromNative(16000, 1, 16, false, false));
        long handle = PhoenixAudioCaptureAndroidBridge.captureOpenFromNative(16000, 1, 16, true, false);
        // The first successful open yields handle 1.
        assertEquals(1, handle);
        byte[] buffer = new byte[64];
        // A capture that is opened but not started reads 0 bytes.
        assertEquals(0, PhoenixAudioCaptureAndroidBridge.captureReadFromNative(handle, buffer, 0, 64));

        PhoenixAudioCaptureAndroidBridge.captureStartFromNative(handle);
        // Reads 32 bytes at offset 16, so bytes 16 to 47 become 7 while byte 0 stays 0.
        assertEquals(32, PhoenixAudioCaptureAndroidBridge.captureReadFromNative(handle, buffer, 16, 32));
        assertEquals(7, buffer[16]);
        assertEquals(0, buffer[0]);
        // Offset 60 plus length 8 is 68, past the 64-byte buffer, so the read is rejected with -1.
        assertEquals(-1, PhoenixAudioCaptureAndroidBridge.captureReadFromNative(handle, buffer, 60, 8));

        PhoenixAudioCaptureAndroidBridge.captureStopFromNative(handle);
        // After stop, reads return 0 again rather than an error.
        assertEquals(0, PhoenixAudioCaptureAndroidBridge.captureReadFromNative(handle, buffer, 0, 64));
        PhoenixAudioCaptureAndroidBridge.captureReleaseFromNative(handle);
        // After release the handle is no longer known and reads give -1.
        assertEquals(-1, PhoenixAudioCaptureAndroidBridge.captureReadFromNative(handle, buffer, 0, 64));
    }

    /**
     * Every fix shares longitude -70.6, so only latitude, accuracy and time vary between cases.
     */
    private static Location fix(String provider, double latitude, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(-70.6);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void locationGivesTheBestLastFixAndFollowsUpdates() {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(mApp.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The more accurate fix wins over the newer one.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, -33.0, 20f, 2000L));
        // The network fix is older, 1000 against 2000 ms, but its 5 m accuracy beats the GPS fix's
        // 20 m.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, -33.5, 5f, 1000L));
        // Initialised after the fixes are set, so the bridge sees both last-known locations.
        PhoenixLocationAndroidBridge.initialize(mApp);

        String json = PhoenixLocationAndroidBridge.getLastKnownLocationJson();
        // hasAltitude is false because neither fix sets an altitude.
        assertTrue(json, json.startsWith("{\"latitude\":-33.5,\"longitude\":-70.6,\"hasAltitude\":false,"));
        // timestampMillis 1000 and provider network identify the chosen fix.
        assertTrue(json, json.endsWith("\"timestampMillis\":1000,\"provider\":\"network\"}"));

        // A one-shot request registers exactly one GPS listener.
        assertTrue(PhoenixLocationAndroidBridge.requestSingleLocationUpdateForNative());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, -34.0, 3f, 3000L));
        idle();
        // Once the fix is delivered and the posted callback has run, the one-shot listener is
        // removed.
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The delivered fix at -34.0 becomes the new last-known location.
        assertTrue(PhoenixLocationAndroidBridge.getLastKnownLocationJson().contains("\"latitude\":-34.0"));

        // Tracking with a 1000 ms interval and a 0 m distance also listens on the network
        // provider.
        assertTrue(PhoenixLocationAndroidBridge.startLocationTrackingForNative(1000L, 0f));
        assertTrue(PhoenixLocationAndroidBridge.isTracking());
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        PhoenixLocationAndroidBridge.stopLocationTracking();
        assertFalse(PhoenixLocationAndroidBridge.isTracking());
        assertTrue(locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
        // No step in this sequence recorded a native error.
        assertNull(PhoenixLocationAndroidBridge.getLastNativeError());
    }

    @Test
    public void motionReportsSupportAndTracksTheSensors() {
        ShadowSensorManager sensors = shadowOf(mApp.getSystemService(SensorManager.class));
        // Only an accelerometer and a magnetometer exist: no gyroscope and no rotation-vector
        // sensor.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(compass);
        PhoenixMotionAndroidBridge.initialize(mApp);

        // Motion is reported as supported with these two sensors, although the gyroscope query
        // below is false.
        assertTrue(PhoenixMotionAndroidBridge.isMotionSupportedForNative());
        assertTrue(PhoenixMotionAndroidBridge.isAccelerometerSupportedForNative());
        assertFalse(PhoenixMotionAndroidBridge.isGyroscopeSupportedForNative());

        // Starting registers listeners; the final check shows that stopping removes them all.
        assertTrue(PhoenixMotionAndroidBridge.startMotionTrackingForNative(5L));
        assertTrue(PhoenixMotionAndroidBridge.isMotionTrackingForNative());
        // Sent to every listener, so the bridge's accelerometer listener stores these values.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 0.5f, -9.81f, 1.25f }).build());
        String json = PhoenixMotionAndroidBridge.getLastKnownMotionJsonForNative();
        // Values are written with six decimals: 0.5 becomes 0.500000 and -9.81 becomes -9.810000.
        assertTrue(json, json.startsWith("{\"hasAccelerometer\":true,\"accelerationX\":0.500000,"
                + "\"accelerationY\":-9.810000,\"accelerationZ\":1.250000,\"hasGyroscope\":false,"));

        // Without a rotation vector sensor the orientation follows the accelerometer and compass.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(compass).setValues(new float[] { 0f, 20f, -40f }).build(), compass);
        // One accelerometer and one compass reading are enough for the orientation to be computed
        // and flagged as present.
        String upright = orientationOf(PhoenixMotionAndroidBridge.getLastKnownMotionJsonForNative());
        assertTrue(upright, upright.startsWith("\"hasOrientation\":true,"));
        // Changing gravity from (0.5, -9.81) to (5, -8) tilts the device, so the orientation text
        // must change.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 5f, -8f, 1.25f }).build(), accelerometer);
        assertNotEquals(upright, orientationOf(PhoenixMotionAndroidBridge.getLastKnownMotionJsonForNative()));

        PhoenixMotionAndroidBridge.stopMotionTrackingForNative();
        assertFalse(PhoenixMotionAndroidBridge.isMotionTrackingForNative());
        // Stopping unregisters every listener from the sensor manager.
        assertTrue(sensors.getListeners().isEmpty());
    }

    private static String orientationOf(String json) {
        // Keeps the text from "hasOrientation" up to "timestampMillis", the orientation fields
        // only; this depends on that key order in the JSON.
        return json.substring(json.indexOf("\"hasOrientation\""), json.indexOf("\"timestampMillis\""));
    }

    @Test
    public void videoSessionPlaysPausesSeeksAndStops() {
        // The URL is only a key into ShadowMediaPlayer's registry of media info.
        String url = "https://example.org/intro.mp3";
        // A 60000 ms clip that finishes preparing 10 ms after it is requested.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        // Captures the shadow of the player the bridge creates, since the test has no other handle
        // on it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        Activity activity = newActivity();
        PhoenixVideoAndroidBridge.initialize(activity, new FrameLayout(activity));

        long session = PhoenixVideoAndroidBridge.createSessionFromNative();
        // Volume set before play must be applied to the new player, checked below as 0.25.
        PhoenixVideoAndroidBridge.setVolumeFromNative(session, 0.25);
        PhoenixVideoAndroidBridge.playFromNative(session, url);
        // Advancing the clock 50 ms lets the 10 ms preparation finish and playback start.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        assertTrue(player[0].isReallyPlaying());
        // 60000 ms is reported as 60.0 seconds.
        assertEquals(60.0, PhoenixVideoAndroidBridge.getDurationSecondsFromNative(session), 1e-6);
        assertEquals(0.25f, player[0].getLeftVolume(), 1e-6f);

        PhoenixVideoAndroidBridge.pauseFromNative(session);
        idle();
        assertFalse(player[0].isReallyPlaying());
        PhoenixVideoAndroidBridge.seekFromNative(session, 12.5);
        idle();
        // The seek to 12.5 s reads back as 12.5 s.
        assertEquals(12.5, PhoenixVideoAndroidBridge.getCurrentSecondsFromNative(session), 1e-6);
        PhoenixVideoAndroidBridge.setMuteFromNative(session, true);
        idle();
        // Muting drops the left volume from 0.25 to 0.
        assertEquals(0f, player[0].getLeftVolume(), 1e-6f);

        PhoenixVideoAndroidBridge.stopFromNative(session);
        PhoenixVideoAndroidBridge.releaseFromNative(session);
        idle();
        // Release removes the session from the bridge.
        assertFalse(PhoenixVideoAndroidBridge.hasSessionFromNative(session));
    }

    /** Runs a blocking bridge call off the UI thread, as the native side does, while the UI thread runs. */
    private static <T> T offUiThread(FutureTask<T> call) throws Exception {
        // The call runs on its own thread while the test thread keeps draining the main looper, so
        // UI-thread work the call waits on can run.
        new Thread(call).start();
        // At most 500 rounds 10 ms apart, about 5 s, ending early once the call is done.
        for (int i = 0; i < 500 && !call.isDone(); i++) {
            idle();
            Thread.sleep(10);
        }
        // get throws TimeoutException if the call is still running after one more second and
        // rethrows its failure wrapped in ExecutionException.
        return call.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void videoOverlayFitsTheBoxHidesPausesShowsResumesAndGrabsFrames() throws Exception {
        String path = new File(mApp.getFilesDir(), "intro.mp4").getPath();
        // A 30000 ms clip registered under this path; the shadow player only looks the source up
        // and never reads a file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(30000, 10));
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player[0] = shadow;
            // The decoder's report of a 16:9 picture.
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
        });
        Activity activity = newActivity();
        FrameLayout layer = new FrameLayout(activity);
        activity.setContentView(layer);
        PhoenixVideoAndroidBridge.initialize(activity, layer);

        long session = PhoenixVideoAndroidBridge.createSessionFromNative();
        // Plays into a 320 × 240 box at the origin of the layer.
        PhoenixVideoAndroidBridge.playFromNative(session, path, 0, 0, 320, 240);
        idle();
        // The bridge adds one SurfaceView for the session to the layer.
        SurfaceView surface = (SurfaceView) layer.getChildAt(0);
        // Robolectric creates no real surface, so the test fires surfaceCreated on each registered
        // callback itself.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Advances the clock 700 ms so preparation and the start work posted to the main looper
        // complete.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        assertTrue(player[0].isReallyPlaying());
        assertEquals(View.VISIBLE, layer.getVisibility());
        // The 640 × 360 picture scales by min(320/640, 240/360) = 0.5 to fit the box, giving 320 ×
        // 180.
        assertEquals(320, surface.getLayoutParams().width);
        assertEquals(180, surface.getLayoutParams().height);

        // Grabbing a frame blocks, so it goes through offUiThread; the bytes must begin with the
        // PNG signature 0x89 'P' 'N' 'G'.
        byte[] png = offUiThread(new FutureTask<>(() -> PhoenixVideoAndroidBridge.grabCurrentFrameFromNative(session)));
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));

        // Hiding pauses playback and sets both the SurfaceView and the layer to GONE.
        PhoenixVideoAndroidBridge.setVideoOverlayVisibleFromNative(session, false);
        idle();
        assertFalse(player[0].isReallyPlaying());
        assertEquals(View.GONE, surface.getVisibility());
        assertEquals(View.GONE, layer.getVisibility());
        // Showing again resumes playback and makes the surface visible.
        PhoenixVideoAndroidBridge.setVideoOverlayVisibleFromNative(session, true);
        idle();
        assertTrue(player[0].isReallyPlaying());
        assertEquals(View.VISIBLE, surface.getVisibility());

        // Another video on the same session takes the place of its SurfaceView.
        PhoenixVideoAndroidBridge.playFromNative(session, new File(mApp.getFilesDir(), "outro.mp4").getPath(), 0, 0, 320, 240);
        idle();
        // Still one child: the old SurfaceView was removed, not kept beside the new one.
        assertEquals(1, layer.getChildCount());
        assertNotEquals(surface, layer.getChildAt(0));
        PhoenixVideoAndroidBridge.releaseFromNative(session);
        idle();
    }

    @Test
    public void audioClipPlaysThroughTheSoundPoolOnceLoaded() {
        // The shadow supplies a 1500 ms duration for this path through its metadata.
        File clip = new File(mApp.getFilesDir(), "click.wav");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        // No video layer is given; the clip plays only through the SoundPool.
        PhoenixVideoAndroidBridge.initialize(newActivity(), null);

        long session = PhoenixVideoAndroidBridge.createSessionFromNative();
        PhoenixVideoAndroidBridge.setVolumeFromNative(session, 0.5);
        // A file URI goes in, and the pool is later checked by plain path, so the bridge plays it
        // by that path.
        PhoenixVideoAndroidBridge.playAudioClipFromNative(session, Uri.fromFile(clip).toString());
        // The 1500 ms from the metadata reads as 1.5 s before the clip has loaded.
        assertEquals(1.5, PhoenixVideoAndroidBridge.getDurationSecondsFromNative(session), 1e-9);
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getStaticField(PhoenixVideoAndroidBridge.class, "audioClipSoundPool"));
        // Nothing plays until the SoundPool reports the sample loaded.
        assertFalse(pool.wasPathPlayed(clip.getPath()));

        // A successful load notification triggers the play.
        pool.notifyPathLoaded(clip.getPath(), true);
        assertTrue(pool.wasPathPlayed(clip.getPath()));
        // The session's 0.5 volume is used as the left-channel volume.
        assertEquals(0.5f, pool.getPathPlaybacks(clip.getPath()).get(0).leftVolume, 1e-6f);
        PhoenixVideoAndroidBridge.releaseFromNative(session);
    }

    @Test
    public void openDirectoryGivesANewLocalFolderForThePickedTree() throws Exception {
        Activity host = newActivity();
        PhoenixAndroidFileBridge.init(host);
        File imports = new File(mApp.getFilesDir(), "trees");
        // The title has surrounding spaces, which the picker intent drops.
        FutureTask<String> open = new FutureTask<>(() -> PhoenixAndroidFileBridge.openDirectoryFromPhoenix(" Carpeta ", imports.getPath()));

        // The open call blocks until the picker returns, so startOpen runs it on a worker thread.
        ShadowActivity.IntentForResult request = startOpen(host, open);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        assertEquals("Carpeta", request.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri tree = Uri.parse("content://com.example.docs/tree/primary%3AGames");
        // The bridge takes this result, returning true, and hands the picked tree to the waiting
        // call.
        assertTrue(PhoenixAndroidFileBridge.onActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));

        // The returned path is a new directory directly inside imports.
        File folder = new File(open.get(5, TimeUnit.SECONDS));
        assertEquals(imports, folder.getParentFile());
        assertTrue(folder.isDirectory());
    }

    /** Runs openFileFromPhoenix off the UI thread as the applets do, and returns the picker's intent. */
    private static ShadowActivity.IntentForResult startOpen(Activity host, FutureTask<String> open) throws Exception {
        // The call blocks until a result arrives, so it runs on a new thread.
        new Thread(open).start();
        // Up to 500 rounds 10 ms apart, draining the looper each time so a picker launch posted to
        // the UI thread can run.
        for (int i = 0; i < 500; i++) {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(10);
        }
        throw new AssertionError("picker not started");
    }

    @Test
    public void fileOpenCopiesThePickedDocumentIntoTheImportFolder() throws Exception {
        Activity host = newActivity();
        PhoenixAndroidFileBridge.init(host);
        File imports = new File(mApp.getFilesDir(), "imports");
        Uri document = Uri.parse("content://com.example.docs/document/notes.txt");
        Thread[] copier = new Thread[1];
        // The registered stream records which thread reads it, to show where the copy runs.
        shadowOf(mApp.getContentResolver()).registerInputStream(document, new ByteArrayInputStream("hola".getBytes()) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                copier[0] = Thread.currentThread();
                return super.read(buffer, offset, length);
            }
        });
        FutureTask<String> open = new FutureTask<>(
                () -> PhoenixAndroidFileBridge.openFileFromPhoenix("Abrir", "text/plain", imports.getPath()));

        ShadowActivity.IntentForResult request = startOpen(host, open);
        // The bridge first starts its own picker activity, which then launches the system document
        // picker.
        assertEquals(PhoenixFilePickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // Built from the intent the bridge sent, so the picker sees the requested type and title.
        PhoenixFilePickerActivity picker = Robolectric.buildActivity(PhoenixFilePickerActivity.class, request.intent).setup().get();
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, system.intent.getAction());
        assertTrue(system.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("text/plain", system.intent.getType());
        assertEquals("Abrir", system.intent.getStringExtra(Intent.EXTRA_TITLE));

        // Delivering the chosen document makes the picker finish and pass the result on.
        shadowOf(picker).receiveResult(system.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(picker.isFinishing());
        // The host activity hands the picker's result to the bridge.
        assertTrue(PhoenixAndroidFileBridge.onActivityResult(request.requestCode,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent()));

        File imported = new File(open.get(5, TimeUnit.SECONDS));
        // The copy is named after the document's last path segment, notes.txt.
        assertEquals(new File(imports, "notes.txt"), imported);
        // The content is copied as is: "hola".
        assertEquals("hola", new String(Files.readAllBytes(imported.toPath())));
        // The copy ran on the waiting thread, not on the UI thread that delivered the result.
        assertNotEquals(Looper.getMainLooper().getThread(), copier[0]);
    }

    @Test
    public void cancelledPickReturnsNothingAndSavePathsDoNotOverwrite() throws Exception {
        Activity host = newActivity();
        PhoenixAndroidFileBridge.init(host);
        // Title and import folder are null, and the MIME string lists two types separated by a
        // comma.
        FutureTask<String> open = new FutureTask<>(() -> PhoenixAndroidFileBridge.openFileFromPhoenix(null, "image/*,text/plain", null));
        ShadowActivity.IntentForResult request = startOpen(host, open);
        // The comma-separated types reach the picker as a string array extra.
        assertArrayEquals(new String[] { "image/*", "text/plain" }, request.intent.getStringArrayExtra("phoenix.mimeTypes"));
        PhoenixFilePickerActivity picker = Robolectric.buildActivity(PhoenixFilePickerActivity.class, request.intent).setup().get();
        // The system request is cancelled with no data.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        PhoenixAndroidFileBridge.onActivityResult(request.requestCode, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // A cancelled pick makes the waiting call return null.
        assertNull(open.get(5, TimeUnit.SECONDS));

        File exports = new File(mApp.getFilesDir(), "exports");
        exports.mkdirs();
        // An existing report.pdf forces a new name.
        new File(exports, "report.pdf").createNewFile();
        // The suggested name "..\x/report.pdf" comes down to report.pdf, which exists, so -1 goes
        // before the extension, giving report-1.pdf inside exports.
        assertEquals(new File(exports, "report-1.pdf").getPath(),
                PhoenixAndroidFileBridge.saveFileFromPhoenix("Guardar", "..\\x/report.pdf", "application/pdf", exports.getPath()));
    }
}
