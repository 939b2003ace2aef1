/*
 * Connects native code to the Android Camera2 API through static methods that list cameras, return
 * the newest camera frame as ARGB ints at a requested size, and shut the camera down. init stores
 * the host activity, starts the camera handler thread, asks for CAMERA permission and registers
 * with the native side; getFrameARGBFromNative then opens the camera on first use and returns
 * placeholder frames until real ones arrive. Frames travel from a YUV_420_888 ImageReader on the
 * camera thread through yuv420ToArgb and transformFrame into latestArgb, and each request copies
 * or letterboxes that array. All camera and frame state is static and shared between the caller's
 * thread and the camera thread under CAMERA_LOCK.
 */
package cl.mc3d.phoenix.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PhoenixCameraAndroidBridge {

    private static final String TAG = "PhoenixCameraBridge";
    /**
     * Passed to requestPermissions; nothing here reads the permission result, so a grant is only
     * noticed when hasCameraPermission is checked again on a later frame request.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 23041;

    static {
        try {
            System.loadLibrary("phoenix_camera");
            Log.i(TAG, "libphoenix_camera loaded");
        } catch (Throwable t) {
            Log.e(TAG, "Could not load libphoenix_camera", t);
        }
    }

    /**
     * Guards the device, session, reader, openingCamera, active* and latest* fields, which camera
     * callbacks on cameraHandler write and frame requests on the caller's thread read.
     */
    private static final Object CAMERA_LOCK = new Object();

    /**
     * Set only by init; while it is null, getFrameARGBFromNative returns a diagnostic frame and
     * listCamerasFromNative returns the fallback pair of cameras.
     */
    private static Activity activity;
    private static HandlerThread cameraThread;
    private static Handler cameraHandler;

    private static CameraDevice cameraDevice;
    private static CameraCaptureSession captureSession;
    private static ImageReader imageReader;

    /**
     * Id and size the open camera was started for; a request with the same values reuses the
     * device, and any other value closes it and opens again.
     */
    private static String activeCameraId;
    private static int activeRequestWidth;
    private static int activeRequestHeight;
    /**
     * Size actually given to the ImageReader, chosen from the camera's supported YUV sizes, so it
     * can differ from the requested size.
     */
    private static int activeReaderWidth;
    private static int activeReaderHeight;
    /**
     * True from just before openCamera until onOpened, onDisconnected, onError or
     * closeCameraLocked; while it is set, start requests return at once, so only one open is in
     * flight.
     */
    private static boolean openingCamera = false;
    /**
     * Per-open transform values set by configureActiveCameraTransformLocked; the frame listener
     * reads the computed rotation and mirror flag for each image.
     */
    private static int activeSensorOrientation = 0;
    private static int activeDisplayRotationDegrees = 0;
    private static int activeComputedRotationDegrees = 0;
    private static int activeLensFacing = -1;
    private static boolean activeMirrorHorizontally = false;

    /**
     * Newest frame, already rotated and mirrored; its width and height are after rotation, so a 90
     * or 270 degree turn swaps the reader's dimensions. Each frame stores a fresh array.
     */
    private static int[] latestArgb;
    private static int latestWidth;
    private static int latestHeight;
    private static long latestFrameTime;

    private PhoenixCameraAndroidBridge() {
    }

    /**
     * Synchronizes on the class monitor, not CAMERA_LOCK. The permission dialog is asynchronous,
     * so frame requests made before the user answers get the orange diagnostic frame.
     */
    public static synchronized void init(Activity hostActivity) {
        activity = hostActivity;
        Log.i(TAG, "init called: " + hostActivity);

        // Starts the thread before registering with native code, so native frame requests after
        // registration find a handler for the camera callbacks.
        ensureCameraThread();
        requestCameraPermissionIfNeeded();

        try {
            nativeRegisterCameraBridge();
            Log.i(TAG, "nativeRegisterCameraBridge OK");
        } catch (Throwable t) {
            Log.e(TAG, "nativeRegisterCameraBridge FAILED", t);
        }
    }

    private static native void nativeRegisterCameraBridge();

    /**
     * JNI signature: (Ljava/lang/String;II)[I
     */
    public static int[] getFrameARGBFromNative(String cameraId, int width, int height) {
        // A non-positive size cannot size the output array, so a fixed 320x240 frame with a red
        // border is returned, and the caller gets a size other than the one it asked for.
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "getFrameARGBFromNative invalid size width=" + width + " height=" + height);
            return createDiagnosticFrame(320, 240, 0xFFFF0000);
        }

        // Red-bordered frame at the requested size when init has not supplied an activity.
        if (activity == null) {
            Log.e(TAG, "getFrameARGBFromNative activity is null. Did you call init(activity)?");
            return createDiagnosticFrame(width, height, 0xFFFF0000);
        }

        // An orange border marks missing permission instead of the red error border; permission is
        // requested again on every such call while it stays missing.
        if (!hasCameraPermission()) {
            Log.e(TAG, "getFrameARGBFromNative CAMERA permission not granted");
            requestCameraPermissionIfNeeded();
            return createDiagnosticFrame(width, height, 0xFFFF8800);
        }

        // Returns at once when both thread and handler exist; otherwise it creates them before the
        // open posts callbacks to the handler.
        ensureCameraThread();

        // A null or blank id becomes the first listed camera's id; any other id is trimmed.
        final String resolvedCameraId = normalizeCameraId(cameraId);

        try {
            // Returns at once if the same camera and size are open or an open is pending;
            // otherwise it closes the current camera and starts an asynchronous open, so frames
            // from the new camera arrive on later calls.
            ensureCameraStarted(resolvedCameraId, width, height);
        } catch (Throwable t) {
            Log.e(TAG, "ensureCameraStarted failed", t);
            // Every failed start began with no open in flight, so none is left marked as one.
            synchronized (CAMERA_LOCK) {
                openingCamera = false;
            }
            return createDiagnosticFrame(width, height, 0xFFFF0000);
        }

        // No frame yet, for example just after a reopen, because closeCameraLocked clears
        // latestArgb; an animated placeholder shows that the camera is still starting.
        synchronized (CAMERA_LOCK) {
            if (latestArgb == null || latestWidth <= 0 || latestHeight <= 0) {
                return createWaitingFrame(width, height);
            }

            // Returning a copy keeps the caller from writing into the stored frame that later
            // requests also read.
            if (latestWidth == width && latestHeight == height) {
                int[] copy = new int[latestArgb.length];
                System.arraycopy(latestArgb, 0, copy, 0, latestArgb.length);
                return copy;
            }

            // Sizes differ, for example a 640x480 reader frame rotated 90 degrees into 480x640
            // while 640x480 was requested, so the frame is fitted into the requested size with
            // black bars.
            return scaleNearestKeepAspect(latestArgb, latestWidth, latestHeight, width, height);
        }
    }

    /**
     * JNI signature: ()[Ljava/lang/String;
     *
     * Each item format:
     *   cameraId|label|facing
     *
     * Example:
     *   0|Back Camera|BACK
     */
    public static String[] listCamerasFromNative() {
        // The fallback list is the same one returned when the manager is null, no ids exist, or a
        // query throws.
        if (activity == null) {
            Log.e(TAG, "listCamerasFromNative activity is null. Returning fallback cameras.");
            return new String[]{
                    "0|Back Camera|BACK",
                    "1|Front Camera|FRONT"
            };
        }

        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                Log.e(TAG, "CameraManager is null. Returning fallback cameras.");
                return new String[]{
                        "0|Back Camera|BACK",
                        "1|Front Camera|FRONT"
                };
            }

            // Ids come from Camera2; the order of this array decides which camera
            // normalizeCameraId picks for a blank id.
            String[] ids = manager.getCameraIdList();
            if (ids == null || ids.length == 0) {
                Log.e(TAG, "No Camera2 cameras found. Returning fallback cameras.");
                return new String[]{
                        "0|Back Camera|BACK",
                        "1|Front Camera|FRONT"
                };
            }

            List<String> out = new ArrayList<>();

            // Each id gets one entry; the facing constant sets both the label and the facing text,
            // so two back cameras share the label "Back Camera" and differ only by id.
            for (String id : ids) {
                CameraCharacteristics c = manager.getCameraCharacteristics(id);

                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                Integer sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);

                String facingText = "UNKNOWN";
                String label = "Camera " + id;

                // LENS_FACING_EXTERNAL is compared only on API 23 and later; other facing values
                // keep "UNKNOWN" and the label "Camera <id>".
                if (facing != null) {
                    if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                        facingText = "BACK";
                        label = "Back Camera";
                    } else if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        facingText = "FRONT";
                        label = "Front Camera";
                    } else if (Build.VERSION.SDK_INT >= 23 && facing == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                        facingText = "EXTERNAL";
                        label = "External Camera";
                    }
                }

                // Sensor orientation is only logged here; it is used for the frame transform in
                // configureActiveCameraTransformLocked.
                if (sensorOrientation != null) {
                    Log.i(TAG,
                            "Camera found id=" + id +
                                    " label=" + label +
                                    " facing=" + facingText +
                                    " sensorOrientation=" + sensorOrientation
                    );
                }

                // Entries take the form id|label|facing, for example "1|Front Camera|FRONT", which
                // normalizeCameraId splits at the first '|'.
                out.add(id + "|" + label + "|" + facingText);
            }

            return out.toArray(new String[0]);

        } catch (Throwable t) {
            // Any failure, including CameraAccessException from the characteristics query,
            // replaces the whole list with the fallback pair.
            Log.e(TAG, "listCamerasFromNative failed. Returning fallback cameras.", t);
            return new String[]{
                    "0|Back Camera|BACK",
                    "1|Front Camera|FRONT"
            };
        }
    }

    /**
     * JNI signature: ()V
     */
    public static void shutdownCameraFromPhoenix() {
        // Releases the session, device and reader and clears the stored frame; the handler thread
        // keeps running, so a later frame request opens the camera again.
        synchronized (CAMERA_LOCK) {
            closeCameraLocked();
        }
    }

    private static void ensureCameraThread() {
        synchronized (CAMERA_LOCK) {
            // Nothing in this class stops the thread or clears these fields, so after the first
            // call this always returns here.
            if (cameraThread != null && cameraHandler != null) {
                return;
            }

            cameraThread = new HandlerThread("Phoenix-Camera2-Thread");
            cameraThread.start();
            cameraHandler = new Handler(cameraThread.getLooper());

            Log.i(TAG, "Camera thread started");
        }
    }

    /**
     * Runs under CAMERA_LOCK on the caller's thread and only starts the open; the device, session
     * and frames arrive later through callbacks on cameraHandler. Exceptions propagate to
     * getFrameARGBFromNative, which clears openingCamera.
     */
    private static void ensureCameraStarted(String cameraId, int requestedWidth, int requestedHeight)
            throws CameraAccessException {

        synchronized (CAMERA_LOCK) {
            // Requires a non-null device, so this is false while an open is still pending; the
            // openingCamera check below covers that case.
            boolean sameCamera =
                    cameraDevice != null &&
                            activeCameraId != null &&
                            activeCameraId.equals(cameraId) &&
                            activeRequestWidth == requestedWidth &&
                            activeRequestHeight == requestedHeight;

            if (sameCamera) {
                return;
            }

            // A pending open takes priority even if this request names another camera or size; the
            // request is dropped, and a later call, finding sameCamera false, closes and reopens
            // with its values.
            if (openingCamera) {
                return;
            }

            // Releases the previous reader before a new one is created; onOpened relies on this
            // replacement to recognize an outdated open.
            closeCameraLocked();

            activeCameraId = cameraId;
            activeRequestWidth = requestedWidth;
            activeRequestHeight = requestedHeight;

            // Chosen before the reader is created, because the reader's size is fixed once
            // created.
            Size readerSize = chooseCameraSize(cameraId, requestedWidth, requestedHeight);
            activeReaderWidth = readerSize.getWidth();
            activeReaderHeight = readerSize.getHeight();

            // Display rotation is read only here, so a rotation of the display after the open
            // takes effect at the next reopen.
            configureActiveCameraTransformLocked(cameraId);

            Log.i(TAG,
                    "Opening Camera2 cameraId=" + cameraId +
                            " request=" + requestedWidth + "x" + requestedHeight +
                            " reader=" + activeReaderWidth + "x" + activeReaderHeight +
                            " sensorOrientation=" + activeSensorOrientation +
                            " displayRotation=" + activeDisplayRotationDegrees +
                            " computedRotation=" + activeComputedRotationDegrees +
                            " lensFacing=" + activeLensFacing +
                            " mirror=" + activeMirrorHorizontally
            );

            // Up to two images can be held, so acquireLatestImage can drop an older queued frame
            // while the listener still works on one.
            imageReader = ImageReader.newInstance(
                    activeReaderWidth,
                    activeReaderHeight,
                    ImageFormat.YUV_420_888,
                    2
            );
            // Captured reader identifies this particular open; onOpened compares it with the
            // current imageReader.
            final ImageReader openedReader = imageReader;

            // Runs on cameraHandler's thread, apart from the threads that request frames.
            imageReader.setOnImageAvailableListener(reader -> {
                Image image = null;
                try {
                    // Skips older queued images and takes only the newest; returns null when none
                    // is queued.
                    image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }

                    // Conversion and transform run outside the lock, so a frame request is not
                    // blocked during the per-pixel work.
                    int[] argb = yuv420ToArgb(image);

                    int rotation;
                    boolean mirror;

                    // Snapshot under the lock; a reconfiguration between frames applies from the
                    // next image.
                    synchronized (CAMERA_LOCK) {
                        rotation = activeComputedRotationDegrees;
                        mirror = activeMirrorHorizontally;
                    }

                    // Image dimensions equal the reader size; the returned FrameData carries the
                    // dimensions after rotation.
                    FrameData fixedFrame = transformFrame(
                            argb,
                            image.getWidth(),
                            image.getHeight(),
                            rotation,
                            mirror
                    );

                    // Publishes pixels, size and time together under the lock, so a frame request
                    // never sees a new array with old dimensions.
                    synchronized (CAMERA_LOCK) {
                        latestArgb = fixedFrame.pixels;
                        latestWidth = fixedFrame.width;
                        latestHeight = fixedFrame.height;
                        latestFrameTime = System.currentTimeMillis();
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error reading camera frame", t);
                } finally {
                    // Each acquired image is closed even after a conversion error; with only two
                    // images allowed, unclosed images would make later acquires fail.
                    if (image != null) {
                        try {
                            image.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }, cameraHandler);

            // Thrown before openingCamera is set; the reader created above stays until the next
            // closeCameraLocked.
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                throw new IllegalStateException("CameraManager is null");
            }

            // Set before the permission check so no other start begins an open while this one
            // proceeds; the check clears it again on denial.
            openingCamera = true;

            // openCamera needs the runtime permission on API 23 and later; it is checked again
            // here because it can be revoked after hasCameraPermission was called.
            if (Build.VERSION.SDK_INT >= 23) {
                if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    openingCamera = false;
                    throw new SecurityException("CAMERA permission not granted");
                }
            }

            // Callbacks run on cameraHandler; each one takes CAMERA_LOCK before touching shared
            // fields.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    synchronized (CAMERA_LOCK) {
                        // A shutdown or a newer start during the open closed this open's reader.
                        if (imageReader != openedReader) {
                            camera.close();
                            return;
                        }
                        // From here on sameCamera matches for this id and size, so repeated
                        // requests stop reopening.
                        cameraDevice = camera;
                        openingCamera = false;
                    }

                    Log.i(TAG, "Camera opened: " + cameraId);

                    try {
                        // Runs outside the lock; the session is created asynchronously and stored
                        // in onConfigured.
                        startPreviewSession(camera);
                    } catch (Throwable t) {
                        Log.e(TAG, "startPreviewSession failed", t);
                        // Without a session the camera is released, so the next request opens it.
                        synchronized (CAMERA_LOCK) {
                            if (cameraDevice == camera) closeCameraLocked();
                        }
                    }
                }

                // The device is cleared only if it is still the current one, so a stale device's
                // callback does not wipe a newer camera. The reader stays, and the next request,
                // seeing no device, closes everything and reopens.
                @Override
                public void onDisconnected(CameraDevice camera) {
                    Log.w(TAG, "Camera disconnected: " + cameraId);
                    synchronized (CAMERA_LOCK) {
                        openingCamera = false;
                        try {
                            camera.close();
                        } catch (Throwable ignored) {
                        }
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                    }
                }

                // Handled like a disconnect; the error code is only logged.
                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(TAG, "Camera error cameraId=" + cameraId + " error=" + error);
                    synchronized (CAMERA_LOCK) {
                        openingCamera = false;
                        try {
                            camera.close();
                        } catch (Throwable ignored) {
                        }
                        if (cameraDevice == camera) {
                            cameraDevice = null;
                        }
                    }
                }
            }, cameraHandler);
        }
    }

    /**
     * Caller holds CAMERA_LOCK. Resetting to no rotation and no mirror first means any early
     * return or exception leaves an untransformed frame.
     */
    private static void configureActiveCameraTransformLocked(String cameraId) {
        activeSensorOrientation = 0;
        activeDisplayRotationDegrees = 0;
        activeComputedRotationDegrees = 0;
        activeLensFacing = -1;
        activeMirrorHorizontally = false;

        try {
            if (activity == null) {
                return;
            }

            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return;
            }

            CameraCharacteristics c = manager.getCameraCharacteristics(cameraId);

            Integer sensorOrientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer lensFacing = c.get(CameraCharacteristics.LENS_FACING);

            if (sensorOrientation != null) {
                activeSensorOrientation = normalizeDegrees(sensorOrientation);
            }

            if (lensFacing != null) {
                activeLensFacing = lensFacing;
            }

            activeDisplayRotationDegrees = getDisplayRotationDegrees();

            // Front cameras add the display rotation and back cameras subtract it. Back sensor 90
            // with display 0 gives 90, a clockwise turn; front sensor 270 with display 90 gives
            // 360, which normalizes to 0.
            boolean isFront = activeLensFacing == CameraCharacteristics.LENS_FACING_FRONT;
            boolean isBack = activeLensFacing == CameraCharacteristics.LENS_FACING_BACK;

            // Front frames are mirrored horizontally after rotation, so the image shows the user
            // as a mirror would.
            if (isFront) {
                activeComputedRotationDegrees =
                        normalizeDegrees(activeSensorOrientation + activeDisplayRotationDegrees);
                activeMirrorHorizontally = true;
            } else if (isBack) {
                activeComputedRotationDegrees =
                        normalizeDegrees(activeSensorOrientation - activeDisplayRotationDegrees);
                activeMirrorHorizontally = false;
            } else {
                // External and unknown lenses use the back camera rule without mirroring.
                activeComputedRotationDegrees =
                        normalizeDegrees(activeSensorOrientation - activeDisplayRotationDegrees);
                activeMirrorHorizontally = false;
            }

            Log.i(TAG,
                    "Camera transform configured cameraId=" + cameraId +
                            " sensorOrientation=" + activeSensorOrientation +
                            " displayRotation=" + activeDisplayRotationDegrees +
                            " computedRotation=" + activeComputedRotationDegrees +
                            " lensFacing=" + activeLensFacing +
                            " front=" + isFront +
                            " back=" + isBack +
                            " mirror=" + activeMirrorHorizontally
            );

        } catch (Throwable t) {
            Log.e(TAG, "configureActiveCameraTransformLocked failed. Using no transform.", t);
            activeSensorOrientation = 0;
            activeDisplayRotationDegrees = 0;
            activeComputedRotationDegrees = 0;
            activeLensFacing = -1;
            activeMirrorHorizontally = false;
        }
    }

    /**
     * Converts Surface rotation constants to degrees; no window manager, an unknown value or any
     * exception gives 0.
     */
    private static int getDisplayRotationDegrees() {
        try {
            if (activity == null || activity.getWindowManager() == null) {
                return 0;
            }

            int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

            switch (rotation) {
                case Surface.ROTATION_0:
                    return 0;

                case Surface.ROTATION_90:
                    return 90;

                case Surface.ROTATION_180:
                    return 180;

                case Surface.ROTATION_270:
                    return 270;

                default:
                    return 0;
            }
        } catch (Throwable t) {
            Log.e(TAG, "getDisplayRotationDegrees failed", t);
            return 0;
        }
    }

    /**
     * Wraps into 0..359, so -90 becomes 270 and 450 becomes 90; angles that are not multiples of
     * 90, such as 45, become 0.
     */
    private static int normalizeDegrees(int degrees) {
        int out = degrees % 360;
        if (out < 0) {
            out += 360;
        }

        if (out == 0 || out == 90 || out == 180 || out == 270) {
            return out;
        }

        return 0;
    }

    /**
     * Caller must not hold CAMERA_LOCK across the session callback, which takes the lock itself;
     * only the surface lookup is done under the lock.
     */
    private static void startPreviewSession(CameraDevice camera) throws CameraAccessException {
        final Surface surface;

        synchronized (CAMERA_LOCK) {
            // The reader can be closed by another thread after onOpened releases the lock; then no
            // session is created.
            if (imageReader == null) {
                Log.e(TAG, "startPreviewSession imageReader is null");
                return;
            }
            surface = imageReader.getSurface();
        }

        // Preview template with continuous autofocus and automatic exposure; the reader surface is
        // the only target.
        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
        builder.addTarget(surface);

        builder.set(CaptureRequest.CONTROL_AF_MODE,
                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

        builder.set(CaptureRequest.CONTROL_AE_MODE,
                CaptureRequest.CONTROL_AE_MODE_ON);

        // Session outputs must include every target the request uses, here only the reader
        // surface.
        camera.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                // Stored so closeCameraLocked can stop and close it.
                synchronized (CAMERA_LOCK) {
                    captureSession = session;
                }

                try {
                    CaptureRequest request = builder.build();
                    // No capture callback; frames arrive only through the reader's image listener.
                    session.setRepeatingRequest(request, null, cameraHandler);
                    Log.i(TAG, "Camera repeating request started");
                } catch (Throwable t) {
                    Log.e(TAG, "setRepeatingRequest failed", t);
                }
            }

            // On failure the device is closed only if it is still current, so the next frame
            // request opens it again.
            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                Log.e(TAG, "CameraCaptureSession configure failed");
                synchronized (CAMERA_LOCK) {
                    if (cameraDevice == camera) closeCameraLocked();
                }
            }
        }, cameraHandler);
    }

    /**
     * Returns an exact supported match if one exists, otherwise the size with the smallest sum of
     * width and height differences. Request 640x480 with 1280x720 (880), 720x480 (80) and 640x360
     * (120) gives 720x480. Any failure, including a null activity, returns the requested size.
     */
    private static Size chooseCameraSize(String cameraId, int requestedWidth, int requestedHeight) {
        try {
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                return new Size(requestedWidth, requestedHeight);
            }

            CameraCharacteristics c = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = c.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            if (map == null) {
                return new Size(requestedWidth, requestedHeight);
            }

            Size[] sizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            if (sizes == null || sizes.length == 0) {
                return new Size(requestedWidth, requestedHeight);
            }

            // Ties keep the earlier size, since only a strictly lower score replaces best.
            Size best = sizes[0];
            int bestScore = Integer.MAX_VALUE;

            for (Size s : sizes) {
                int dw = Math.abs(s.getWidth() - requestedWidth);
                int dh = Math.abs(s.getHeight() - requestedHeight);
                int score = dw + dh;

                if (s.getWidth() == requestedWidth && s.getHeight() == requestedHeight) {
                    return s;
                }

                if (score < bestScore) {
                    bestScore = score;
                    best = s;
                }
            }

            return best;

        } catch (Throwable t) {
            Log.e(TAG, "chooseCameraSize failed", t);
            return new Size(requestedWidth, requestedHeight);
        }
    }

    /**
     * A blank id resolves to the first listed entry's id, so "0|Back Camera|BACK" gives "0"; if
     * the entry has no '|' after at least one character, the whole entry is used, and with no
     * entries "0" is used.
     */
    private static String normalizeCameraId(String cameraId) {
        if (cameraId == null || cameraId.trim().length() == 0) {
            String[] cameras = listCamerasFromNative();
            if (cameras != null && cameras.length > 0 && cameras[0] != null) {
                int idx = cameras[0].indexOf('|');
                if (idx > 0) {
                    return cameras[0].substring(0, idx);
                }
                return cameras[0];
            }
            return "0";
        }

        return cameraId.trim();
    }

    /**
     * Returns false without an activity, and true below API 23, where CAMERA is granted at install
     * time.
     */
    private static boolean hasCameraPermission() {
        if (activity == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        return activity.checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows the system dialog only when permission is missing; the dialog is asynchronous, so this
     * returns before the user answers.
     */
    private static void requestCameraPermissionIfNeeded() {
        if (activity == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < 23) {
            return;
        }

        try {
            if (activity.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                activity.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        CAMERA_PERMISSION_REQUEST_CODE
                );
                Log.i(TAG, "CAMERA permission requested");
            }
        } catch (Throwable t) {
            Log.e(TAG, "requestCameraPermissionIfNeeded failed", t);
        }
    }

    /**
     * Caller holds CAMERA_LOCK. Each release step has its own try, so a failure closing the
     * session still lets the device and reader close, and references are nulled only after a
     * successful close.
     */
    private static void closeCameraLocked() {
        try {
            if (captureSession != null) {
                try {
                    captureSession.stopRepeating();
                } catch (Throwable ignored) {
                }

                try {
                    captureSession.abortCaptures();
                } catch (Throwable ignored) {
                }

                try {
                    captureSession.close();
                } catch (Throwable ignored) {
                }

                captureSession = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error closing captureSession", t);
        }

        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error closing cameraDevice", t);
        }

        try {
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error closing imageReader", t);
        }

        // Clearing the frame makes requests return the waiting pattern until the next camera
        // delivers, instead of a frame from the old camera.
        latestArgb = null;
        latestWidth = 0;
        latestHeight = 0;
        latestFrameTime = 0;
        activeSensorOrientation = 0;
        activeDisplayRotationDegrees = 0;
        activeComputedRotationDegrees = 0;
        activeLensFacing = -1;
        activeMirrorHorizontally = false;
        // Clearing this lets the next request start a fresh open; an open still in flight is then
        // refused in onOpened, because imageReader no longer matches.
        openingCamera = false;
    }

    /**
     * Reads the three planes with absolute get calls, so buffer positions are unchanged; row and
     * pixel strides let the same code read both interleaved and separate chroma layouts.
     */
    private static int[] yuv420ToArgb(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int[] out = new int[width * height];

        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        int yRowStride = planes[0].getRowStride();

        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();

        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        // Chroma is subsampled 2x2, so pixel (5,3) reads luma at (5,3) and chroma at (2,1); luma
        // is indexed with a pixel stride of 1.
        for (int y = 0; y < height; y++) {
            int yRow = y * yRowStride;
            int uvRow = y / 2;

            for (int x = 0; x < width; x++) {
                int uvCol = x / 2;

                int yIndex = yRow + x;
                int uIndex = uvRow * uRowStride + uvCol * uPixelStride;
                int vIndex = uvRow * vRowStride + uvCol * vPixelStride;

                int yy = yBuffer.get(yIndex) & 0xFF;
                int uu = uBuffer.get(uIndex) & 0xFF;
                int vv = vBuffer.get(vIndex) & 0xFF;

                // Integer BT.601 video-range conversion with coefficients scaled by 256, plus 128
                // for rounding before the shift. Y=235 with U=V=128 gives c=219 and
                // (298*219+128)>>8 = 255, white; Y=16 gives 0, black.
                int c = yy - 16;
                int d = uu - 128;
                int e = vv - 128;

                // Luma below 16 is treated as the black level instead of producing negative
                // intensities.
                if (c < 0) {
                    c = 0;
                }

                int r = (298 * c + 409 * e + 128) >> 8;
                int g = (298 * c - 100 * d - 208 * e + 128) >> 8;
                int b = (298 * c + 516 * d + 128) >> 8;

                r = clamp(r);
                g = clamp(g);
                b = clamp(b);

                // Alpha is always opaque; channels were clamped to 0..255, so the shifts never
                // overlap.
                out[y * width + x] =
                        0xFF000000 |
                                (r << 16) |
                                (g << 8) |
                                b;
            }
        }

        return out;
    }

    /**
     * Rotates first and then mirrors in the rotated frame's coordinates; invalid input comes back
     * unchanged. For 0 degrees without mirroring, the source array itself is returned, not a copy.
     */
    private static FrameData transformFrame(
            int[] source,
            int width,
            int height,
            int rotationDegrees,
            boolean mirrorHorizontally
    ) {
        if (source == null || width <= 0 || height <= 0) {
            return new FrameData(source, width, height);
        }

        FrameData current;

        int rotation = normalizeDegrees(rotationDegrees);

        switch (rotation) {
            case 90:
                current = rotate90Right(source, width, height);
                break;

            case 180:
                current = rotate180(source, width, height);
                break;

            case 270:
                current = rotate90Left(source, width, height);
                break;

            case 0:
            default:
                current = new FrameData(source, width, height);
                break;
        }

        // Mirroring uses the rotated width, so it flips left and right as seen after rotation.
        if (mirrorHorizontally) {
            int[] mirrored = flipHorizontal(
                    current.pixels,
                    current.width,
                    current.height
            );
            current = new FrameData(mirrored, current.width, current.height);
        }

        return current;
    }

    /**
     * Counterclockwise quarter turn: source (x,y) goes to (y, width-1-x) in a height-wide output.
     * In a 4x2 frame the top-right pixel (3,0) lands at the top-left (0,0) of the 2x4 result.
     */
    private static FrameData rotate90Left(int[] source, int width, int height) {
        int[] out = new int[width * height];
        int newWidth = height;
        int newHeight = width;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcIndex = y * width + x;

                int nx = y;
                int ny = width - 1 - x;

                int dstIndex = ny * newWidth + nx;

                if (srcIndex >= 0 && srcIndex < source.length && dstIndex >= 0 && dstIndex < out.length) {
                    out[dstIndex] = source[srcIndex];
                }
            }
        }

        return new FrameData(out, newWidth, newHeight);
    }

    /**
     * Clockwise quarter turn: source (x,y) goes to (height-1-y, x). In a 4x2 frame the top-left
     * pixel (0,0) lands at (1,0), the top-right of the 2x4 result.
     */
    private static FrameData rotate90Right(int[] source, int width, int height) {
        int[] out = new int[width * height];
        int newWidth = height;
        int newHeight = width;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcIndex = y * width + x;

                int nx = height - 1 - y;
                int ny = x;

                int dstIndex = ny * newWidth + nx;

                if (srcIndex >= 0 && srcIndex < source.length && dstIndex >= 0 && dstIndex < out.length) {
                    out[dstIndex] = source[srcIndex];
                }
            }
        }

        return new FrameData(out, newWidth, newHeight);
    }

    /**
     * Half turn: (x,y) goes to (width-1-x, height-1-y), keeping the dimensions.
     */
    private static FrameData rotate180(int[] source, int width, int height) {
        int[] out = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcIndex = y * width + x;

                int nx = width - 1 - x;
                int ny = height - 1 - y;

                int dstIndex = ny * width + nx;

                if (srcIndex >= 0 && srcIndex < source.length && dstIndex >= 0 && dstIndex < out.length) {
                    out[dstIndex] = source[srcIndex];
                }
            }
        }

        return new FrameData(out, width, height);
    }

    /**
     * Reverses each row; invalid input returns the same array unchanged.
     */
    private static int[] flipHorizontal(int[] source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) {
            return source;
        }

        int[] out = new int[width * height];

        for (int y = 0; y < height; y++) {
            int row = y * width;

            for (int x = 0; x < width; x++) {
                int srcIndex = row + x;
                int dstIndex = row + (width - 1 - x);

                if (srcIndex >= 0 && srcIndex < source.length && dstIndex >= 0 && dstIndex < out.length) {
                    out[dstIndex] = source[srcIndex];
                }
            }
        }

        return out;
    }

    /**
     * Keeps a color channel within 0..255 before it is packed into an int.
     */
    private static int clamp(int v) {
        if (v < 0) {
            return 0;
        }

        if (v > 255) {
            return 255;
        }

        return v;
    }

    /**
     * Stretches to the target without keeping the aspect ratio, taking the floor of the source
     * coordinate: 640 wide into 320 maps target x=1 to source x=2.
     */
    private static int[] scaleNearest(
            int[] source,
            int sourceWidth,
            int sourceHeight,
            int targetWidth,
            int targetHeight
    ) {
        int[] out = new int[targetWidth * targetHeight];

        for (int y = 0; y < targetHeight; y++) {
            int sy = y * sourceHeight / targetHeight;

            for (int x = 0; x < targetWidth; x++) {
                int sx = x * sourceWidth / targetWidth;
                out[y * targetWidth + x] = source[sy * sourceWidth + sx];
            }
        }

        return out;
    }

    /**
     * Fits the whole frame inside the target with nearest sampling and centers it with black bars.
     * 480x640 into 640x480: scale min(1.333,0.75)=0.75, drawn 360x480 at offset (140,0). Invalid
     * sizes return the source unchanged.
     */
    private static int[] scaleNearestKeepAspect(
            int[] source,
            int sourceWidth,
            int sourceHeight,
            int targetWidth,
            int targetHeight
    ) {
        if (source == null || sourceWidth <= 0 || sourceHeight <= 0 || targetWidth <= 0 || targetHeight <= 0) {
            return source;
        }

        int[] out = new int[targetWidth * targetHeight];

        // Opaque black fill forms the bars around the drawn area.
        for (int i = 0; i < out.length; i++) {
            out[i] = 0xFF000000;
        }

        double scaleX = (double) targetWidth / (double) sourceWidth;
        double scaleY = (double) targetHeight / (double) sourceHeight;
        double scale = Math.min(scaleX, scaleY);

        int drawWidth = (int) Math.round(sourceWidth * scale);
        int drawHeight = (int) Math.round(sourceHeight * scale);

        // At least one pixel is drawn even when an extreme ratio rounds a side to zero.
        if (drawWidth <= 0) {
            drawWidth = 1;
        }

        if (drawHeight <= 0) {
            drawHeight = 1;
        }

        // Integer halving puts an odd leftover pixel on the right or bottom bar.
        int offsetX = (targetWidth - drawWidth) / 2;
        int offsetY = (targetHeight - drawHeight) / 2;

        for (int y = 0; y < drawHeight; y++) {
            // Floor mapping from drawn row to source row; the same rule maps columns below.
            int sy = y * sourceHeight / drawHeight;
            int dstY = offsetY + y;

            if (dstY < 0 || dstY >= targetHeight) {
                continue;
            }

            for (int x = 0; x < drawWidth; x++) {
                int sx = x * sourceWidth / drawWidth;
                int dstX = offsetX + x;

                if (dstX < 0 || dstX >= targetWidth) {
                    continue;
                }

                int srcIndex = sy * sourceWidth + sx;
                int dstIndex = dstY * targetWidth + dstX;

                if (srcIndex >= 0 && srcIndex < source.length && dstIndex >= 0 && dstIndex < out.length) {
                    out[dstIndex] = source[srcIndex];
                }
            }
        }

        return out;
    }

    /**
     * Returns a diagonal gradient whose red and green follow (x+y+t)&0xFF over a fixed blue, so
     * successive polls see it move.
     */
    private static int[] createWaitingFrame(int width, int height) {
        int[] pixels = new int[width * height];

        // Advances by one every 20 ms and wraps after 254, shifting the gradient each time.
        long t = System.currentTimeMillis() / 20L % 255L;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int v = (int) ((x + y + t) & 0xFF);

                int r = v;
                int g = v;
                int b = 0x50;

                pixels[y * width + x] =
                        0xFF000000 |
                                (r << 16) |
                                (g << 8) |
                                b;
            }
        }

        return pixels;
    }

    /**
     * Dark gray frame with an 8-pixel border in the given color; frames narrower or shorter than
     * 16 pixels are border in that direction.
     */
    private static int[] createDiagnosticFrame(int width, int height, int color) {
        int[] pixels = new int[width * height];

        int base = 0xFF202020;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean border = x < 8 || y < 8 || x >= width - 8 || y >= height - 8;
                pixels[y * width + x] = border ? color : base;
            }
        }

        return pixels;
    }

    /**
     * Pixels stored row by row with their dimensions; after a 90 or 270 degree rotation, width and
     * height are swapped from the source.
     */
    private static final class FrameData {
        final int[] pixels;
        final int width;
        final int height;

        FrameData(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }
}
