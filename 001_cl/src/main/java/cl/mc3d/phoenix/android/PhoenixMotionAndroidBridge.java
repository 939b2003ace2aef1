/*
 * Exposes the device's accelerometer, gyroscope, magnetometer and rotation vector sensors to
 * native code through static methods, after loading the phoenix_motion library and calling its
 * native registration hook. Initialization stores an Activity or Context and looks up the
 * SensorManager and the default sensors; the query methods retry that lookup while the manager is
 * still null. One shared listener copies each sample into fixed arrays, derives heading, pitch and
 * roll, and rebuilds a flat JSON string that getLastKnownMotionJsonForNative returns. Single
 * updates and continuous tracking both register that listener, and the tracking flag decides
 * whether each sensor is dropped after its first sample. LOCK serializes sample handling, JSON
 * building and tracking start and stop, and failures are stored in lastNativeError rather than
 * thrown to callers.
 */
package cl.mc3d.phoenix.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Locale;

public final class PhoenixMotionAndroidBridge {

    private static final String TAG = "PhoenixMotionAndroid";

    /**
     * Set by either initialize overload; sensorManager stays null until a non-null context is
     * available, and until then every query method retries the lookup.
     */
    private static volatile Activity activity;
    private static volatile Context context;
    private static volatile SensorManager sensorManager;

    /**
     * Default sensor of each type, or null when the device has none; a null sensor is skipped at
     * registration and left out of the support checks.
     */
    private static Sensor accelerometerSensor;
    private static Sensor gyroscopeSensor;
    private static Sensor magnetometerSensor;
    private static Sensor rotationVectorSensor;

    /**
     * Becomes true only after both the library load and the native registration call succeed, so a
     * failed attempt is retried on the next initialize.
     */
    private static volatile boolean nativeRegistered = false;
    /**
     * Read by the listener to choose between continuous delivery and dropping each sensor after
     * one sample.
     */
    private static volatile boolean tracking = false;
    /**
     * Holds the clamped interval of the latest tracking start; the actual sensor rate comes from
     * intervalToAndroidSensorDelay.
     */
    private static volatile long trackingIntervalMillis = 50L;

    /**
     * Guards the sample arrays, the orientation update and the JSON rebuild so the JSON comes from
     * one consistent sample; Java monitors are reentrant, so startMotionTrackingForNative can call
     * stopMotionTrackingForNative while holding it.
     */
    private static final Object LOCK = new Object();

    /**
     * Latest raw x, y, z per sensor, all zero until a first sample; the has*Value flags tell a
     * real zero from no data.
     */
    private static final float[] lastAccelerometer = new float[3];
    private static final float[] lastGyroscope = new float[3];
    private static final float[] lastMagnetometer = new float[3];

    /**
     * Inputs to the accelerometer-plus-magnetometer orientation, filled with the same values as
     * the raw accelerometer and magnetometer arrays.
     */
    private static final float[] gravityValues = new float[3];
    private static final float[] magneticValues = new float[3];

    private static volatile boolean hasAccelerometerValue = false;
    private static volatile boolean hasGyroscopeValue = false;
    private static volatile boolean hasMagnetometerValue = false;
    private static volatile boolean hasOrientationValue = false;

    /**
     * Heading and yaw always hold the same value in [0, 360); pitch and roll are the
     * getOrientation angles converted to degrees without normalizing.
     */
    private static volatile double headingDegrees = 0.0;
    private static volatile double pitchDegrees = 0.0;
    private static volatile double rollDegrees = 0.0;
    private static volatile double yawDegrees = 0.0;

    /**
     * Wall-clock time of the last processed event; 0 means none yet, and the JSON then uses the
     * current time instead.
     */
    private static volatile long lastTimestampMillis = 0L;

    /**
     * Null until the first event or the first JSON request, then replaced as a whole string on
     * each event.
     */
    private static volatile String lastMotionJson = null;
    /**
     * Most recent failure message; this class only overwrites it and never resets it to null.
     */
    private static volatile String lastNativeError = null;

    private PhoenixMotionAndroidBridge() {
    }

    /**
     * Stores the activity and its application context; a null activity keeps any earlier context,
     * so the sensor lookup can still use it.
     */
    public static void initialize(Activity newActivity) {
        activity = newActivity;

        if (newActivity != null) {
            context = newActivity.getApplicationContext();
        }

        initializeSensorManager();
        ensureNativeRegistered();

        Log.i(TAG, "initialize(Activity) activity=" + newActivity
                + " context=" + context
                + " sensorManager=" + sensorManager);
    }

    /**
     * Stores the context as given, not its application context; a context that is not an Activity
     * leaves any earlier activity in place.
     */
    public static void initialize(Context newContext) {
        context = newContext;

        if (newContext instanceof Activity) {
            activity = (Activity) newContext;
        }

        initializeSensorManager();
        ensureNativeRegistered();

        Log.i(TAG, "initialize(Context) context=" + context
                + " activity=" + activity
                + " sensorManager=" + sensorManager);
    }

    /**
     * Prefers the stored context and falls back to the activity's application context, then
     * fetches the SensorManager and the four default sensors. Without any context it returns
     * early, leaving sensorManager null so later calls try again.
     */
    private static void initializeSensorManager() {
        Context ctx = context;

        if (ctx == null && activity != null) {
            ctx = activity.getApplicationContext();
            context = ctx;
        }

        if (ctx == null) {
            Log.w(TAG, "initializeSensorManager failed: context is null");
            return;
        }

        try {
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);

            if (sensorManager == null) {
                Log.w(TAG, "SensorManager is null");
                return;
            }

            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            gyroscopeSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            magnetometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            rotationVectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

            Log.i(TAG, "Sensors initialized"
                    + " accelerometer=" + (accelerometerSensor != null)
                    + " gyroscope=" + (gyroscopeSensor != null)
                    + " magnetometer=" + (magnetometerSensor != null)
                    + " rotationVector=" + (rotationVectorSensor != null));

        } catch (Throwable t) {
            // An exception keeps whichever sensor fields were already assigned and is recorded
            // instead of propagated.
            lastNativeError = "initializeSensorManager failed: " + t.getMessage();
            Log.w(TAG, "initializeSensorManager failed", t);
        }
    }

    /**
     * Synchronized on the class so concurrent initialize calls load the library and register the
     * bridge at most once.
     */
    private static synchronized void ensureNativeRegistered() {
        if (nativeRegistered) {
            return;
        }

        try {
            // The library must be loaded before the native method below can link; a missing
            // library throws an Error, which the catch records.
            System.loadLibrary("phoenix_motion");
            nativeRegisterMotionBridge();
            nativeRegistered = true;

            Log.i(TAG, "libphoenix_motion.so loaded and Android motion bridge registered");

        } catch (Throwable t) {
            lastNativeError = "ensureNativeRegistered failed: " + t.getMessage();
            Log.w(TAG, "ensureNativeRegistered failed", t);
        }
    }

    /**
     * True when the manager exists and at least one of the four sensors was found; one is enough
     * because the listener handles each sensor type on its own.
     */
    public static boolean isMotionSupportedForNative() {
        initializeSensorManagerIfNeeded();

        boolean result = sensorManager != null
                && (accelerometerSensor != null
                || gyroscopeSensor != null
                || magnetometerSensor != null
                || rotationVectorSensor != null);

        Log.i(TAG, "isMotionSupportedForNative result=" + result);
        return result;
    }

    public static boolean isAccelerometerSupportedForNative() {
        initializeSensorManagerIfNeeded();

        boolean result = accelerometerSensor != null;
        Log.i(TAG, "isAccelerometerSupportedForNative result=" + result);
        return result;
    }

    public static boolean isGyroscopeSupportedForNative() {
        initializeSensorManagerIfNeeded();

        boolean result = gyroscopeSensor != null;
        Log.i(TAG, "isGyroscopeSupportedForNative result=" + result);
        return result;
    }

    public static boolean isCompassSupportedForNative() {
        initializeSensorManagerIfNeeded();

        boolean result = magnetometerSensor != null;
        Log.i(TAG, "isCompassSupportedForNative result=" + result);
        return result;
    }

    public static boolean isRotationVectorSupportedForNative() {
        initializeSensorManagerIfNeeded();

        boolean result = rotationVectorSensor != null;
        Log.i(TAG, "isRotationVectorSupportedForNative result=" + result);
        return result;
    }

    /**
     * Los sensores de movimiento de Android no requieren permiso runtime.
     */
    public static boolean hasMotionPermissionForNative() {
        return true;
    }

    /**
     * There is nothing to ask the user for, so it reports success without prompting.
     */
    public static boolean requestMotionPermissionForNative() {
        return true;
    }

    /**
     * The fast path reads the volatile string without locking; only while no JSON exists does it
     * build one under LOCK, so a call before any sample returns every has* flag false, zero
     * readings and the current time.
     */
    public static String getLastKnownMotionJsonForNative() {
        String json = lastMotionJson;

        if (json == null) {
            synchronized (LOCK) {
                buildAndStoreMotionJson();
                json = lastMotionJson;
            }
        }

        Log.i(TAG, "getLastKnownMotionJsonForNative json=" + json);
        return json;
    }

    /**
     * Registers all available sensors at game rate and returns without waiting for a sample. Each
     * sensor is unregistered after its first sample, unless tracking has started.
     */
    public static boolean requestSingleMotionUpdateForNative() {
        Log.i(TAG, "requestSingleMotionUpdateForNative");

        initializeSensorManagerIfNeeded();

        if (sensorManager == null) {
            lastNativeError = "SensorManager not available";
            Log.w(TAG, lastNativeError);
            return false;
        }

        // Checked after the null test so each case records its own message; registerSensors can
        // still throw if every registration is refused, which the catch turns into false.
        if (!isMotionSupportedForNative()) {
            lastNativeError = "No supported motion sensors";
            Log.w(TAG, lastNativeError);
            return false;
        }

        try {
            registerSensors(SensorManager.SENSOR_DELAY_GAME);
            return true;
        } catch (Throwable t) {
            lastNativeError = "requestSingleMotionUpdateForNative failed: " + t.getMessage();
            Log.w(TAG, lastNativeError, t);
            return false;
        }
    }

    /**
     * Clamps the interval to at least 10 ms, removes any earlier registration, sets tracking and
     * maps the interval to an Android rate. Example: 5 becomes 10 and game rate; 100 maps to UI
     * rate.
     */
    public static boolean startMotionTrackingForNative(long intervalMillis) {
        Log.i(TAG, "startMotionTrackingForNative intervalMillis=" + intervalMillis);

        initializeSensorManagerIfNeeded();

        if (sensorManager == null) {
            lastNativeError = "SensorManager not available";
            Log.w(TAG, lastNativeError);
            return false;
        }

        if (!isMotionSupportedForNative()) {
            lastNativeError = "No supported motion sensors";
            Log.w(TAG, lastNativeError);
            return false;
        }

        final long safeInterval = Math.max(10L, intervalMillis);

        synchronized (LOCK) {
            try {
                // Unregisters everything first, so a restart with a new interval replaces the old
                // registration instead of adding to it.
                stopMotionTrackingForNative();

                trackingIntervalMillis = safeInterval;
                // Must be true before the listener next runs, or it would unregister each sensor
                // after one sample.
                tracking = true;

                int delay = intervalToAndroidSensorDelay(safeInterval);
                registerSensors(delay);

                Log.i(TAG, "Motion tracking started intervalMillis="
                        + safeInterval
                        + " delay="
                        + delay);

                return true;

            } catch (Throwable t) {
                // Clears the flag so a failed start does not report tracking; the earlier
                // registration was already removed by the stop above.
                tracking = false;
                lastNativeError = "startMotionTrackingForNative failed: " + t.getMessage();
                Log.w(TAG, lastNativeError, t);
                return false;
            }
        }
    }

    /**
     * Clears tracking and unregisters the shared listener from every sensor, which also ends a
     * pending single update.
     */
    public static void stopMotionTrackingForNative() {
        synchronized (LOCK) {
            tracking = false;

            try {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorListener);
                }

                Log.i(TAG, "Motion tracking stopped");

            } catch (Throwable t) {
                lastNativeError = "stopMotionTrackingForNative failed: " + t.getMessage();
                Log.w(TAG, lastNativeError, t);
            }
        }
    }

    public static boolean isMotionTrackingForNative() {
        return tracking;
    }

    public static String getLastNativeErrorForNative() {
        return lastNativeError;
    }

    /**
     * Returns true with no side effects.
     */
    public static boolean nativePingForNative() {
        return true;
    }

    /**
     * Registers the shared listener for each sensor found at the given rate, and throws
     * IllegalStateException when the manager is missing or no registration succeeded; every caller
     * catches it and returns false.
     */
    private static void registerSensors(int sensorDelay) {
        initializeSensorManagerIfNeeded();

        if (sensorManager == null) {
            throw new IllegalStateException("SensorManager is null");
        }

        boolean registeredAny = false;

        if (accelerometerSensor != null) {
            // The registration call comes first in the OR so it still runs for each later sensor
            // once registeredAny is true.
            registeredAny = sensorManager.registerListener(
                    sensorListener,
                    accelerometerSensor,
                    sensorDelay
            ) || registeredAny;
        }

        if (gyroscopeSensor != null) {
            registeredAny = sensorManager.registerListener(
                    sensorListener,
                    gyroscopeSensor,
                    sensorDelay
            ) || registeredAny;
        }

        if (magnetometerSensor != null) {
            registeredAny = sensorManager.registerListener(
                    sensorListener,
                    magnetometerSensor,
                    sensorDelay
            ) || registeredAny;
        }

        if (rotationVectorSensor != null) {
            registeredAny = sensorManager.registerListener(
                    sensorListener,
                    rotationVectorSensor,
                    sensorDelay
            ) || registeredAny;
        }

        if (!registeredAny) {
            throw new IllegalStateException("No motion sensors registered");
        }
    }

    /**
     * Maps the interval to one of three Android rate constants: up to 60 ms gives game rate, up to
     * 200 ms UI rate, above that normal rate. Example: 50 gives game, 150 gives UI, 500 gives
     * normal.
     */
    private static int intervalToAndroidSensorDelay(long intervalMillis) {
        if (intervalMillis <= 20L) {
            return SensorManager.SENSOR_DELAY_GAME;
        }

        if (intervalMillis <= 60L) {
            return SensorManager.SENSOR_DELAY_GAME;
        }

        if (intervalMillis <= 200L) {
            return SensorManager.SENSOR_DELAY_UI;
        }

        return SensorManager.SENSOR_DELAY_NORMAL;
    }

    /**
     * One listener instance serves every registration, so one unregisterListener call removes all
     * sensors while the per-sensor call below removes just the one that fired.
     */
    private static final SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Malformed events are dropped before the lock is taken.
            if (event == null || event.sensor == null || event.values == null) {
                return;
            }

            synchronized (LOCK) {
                try {
                    int type = event.sensor.getType();

                    if (type == Sensor.TYPE_ACCELEROMETER) {
                        copy3(event.values, lastAccelerometer);
                        copy3(event.values, gravityValues);
                        hasAccelerometerValue = true;

                    } else if (type == Sensor.TYPE_GYROSCOPE) {
                        copy3(event.values, lastGyroscope);
                        hasGyroscopeValue = true;

                    } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                        copy3(event.values, lastMagnetometer);
                        copy3(event.values, magneticValues);
                        hasMagnetometerValue = true;

                    } else if (type == Sensor.TYPE_ROTATION_VECTOR) {
                        updateOrientationFromRotationVector(event.values);
                    }

                    // Fallback orientation from accelerometer and magnetometer. With a rotation
                    // vector sensor it runs only until that sensor gives the first orientation.
                    if ((rotationVectorSensor == null || !hasOrientationValue)
                            && hasAccelerometerValue
                            && hasMagnetometerValue) {
                        updateOrientationFromAccelerometerAndMagnetometer();
                    }

                    // Taken for every event type, including rotation vector events that only
                    // change orientation, and uses wall-clock time rather than the event's own
                    // timestamp.
                    lastTimestampMillis = System.currentTimeMillis();

                    // Rebuilt while still holding LOCK so the string matches the values just
                    // written.
                    buildAndStoreMotionJson();

                    // A single update, with no tracking running, takes one sample of each sensor.
                    if (!tracking) {
                        sensorManager.unregisterListener(this, event.sensor);
                    }

                } catch (Throwable t) {
                    // Recorded rather than thrown, so no exception leaves the sensor callback.
                    lastNativeError = "onSensorChanged failed: " + t.getMessage();
                    Log.w(TAG, lastNativeError, t);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Accuracy changes are only logged and leave stored values and the JSON untouched.
            if (sensor != null) {
                Log.i(TAG, "onAccuracyChanged sensor="
                        + sensor.getName()
                        + " accuracy="
                        + accuracy);
            }
        }
    };

    /**
     * Converts the rotation vector to a 3x3 rotation matrix, then to azimuth, pitch and roll in
     * radians, then to degrees. Example: an azimuth of -π/2 gives -90, stored as heading 270.
     */
    private static void updateOrientationFromRotationVector(float[] rotationVector) {
        try {
            float[] rotationMatrix = new float[9];
            float[] orientation = new float[3];

            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            SensorManager.getOrientation(rotationMatrix, orientation);

            double azimuth = Math.toDegrees(orientation[0]);
            double pitch = Math.toDegrees(orientation[1]);
            double roll = Math.toDegrees(orientation[2]);

            headingDegrees = normalizeDegrees(azimuth);
            yawDegrees = headingDegrees;
            pitchDegrees = pitch;
            rollDegrees = roll;

            hasOrientationValue = true;

        } catch (Throwable t) {
            lastNativeError = "updateOrientationFromRotationVector failed: " + t.getMessage();
            Log.w(TAG, lastNativeError, t);
        }
    }

    /**
     * Builds the rotation matrix from the latest gravity and magnetic readings; when
     * getRotationMatrix returns false the previous orientation and hasOrientationValue are kept.
     */
    private static void updateOrientationFromAccelerometerAndMagnetometer() {
        try {
            float[] rotationMatrix = new float[9];
            float[] inclinationMatrix = new float[9];
            float[] orientation = new float[3];

            boolean ok = SensorManager.getRotationMatrix(
                    rotationMatrix,
                    inclinationMatrix,
                    gravityValues,
                    magneticValues
            );

            if (!ok) {
                return;
            }

            SensorManager.getOrientation(rotationMatrix, orientation);

            double azimuth = Math.toDegrees(orientation[0]);
            double pitch = Math.toDegrees(orientation[1]);
            double roll = Math.toDegrees(orientation[2]);

            headingDegrees = normalizeDegrees(azimuth);
            yawDegrees = headingDegrees;
            pitchDegrees = pitch;
            rollDegrees = roll;

            hasOrientationValue = true;

        } catch (Throwable t) {
            lastNativeError = "updateOrientationFromAccelerometerAndMagnetometer failed: "
                    + t.getMessage();
            Log.w(TAG, lastNativeError, t);
        }
    }

    /**
     * Concatenates a flat JSON object by hand from the flags, six-decimal numbers, the timestamp
     * and a fixed provider tag; both callers hold LOCK, so the arrays do not change mid-build.
     */
    private static void buildAndStoreMotionJson() {
        long ts = lastTimestampMillis;

        if (ts <= 0L) {
            ts = System.currentTimeMillis();
        }

        lastMotionJson = "{"
                + "\"hasAccelerometer\":" + hasAccelerometerValue + ","
                + "\"accelerationX\":" + formatDouble(lastAccelerometer[0]) + ","
                + "\"accelerationY\":" + formatDouble(lastAccelerometer[1]) + ","
                + "\"accelerationZ\":" + formatDouble(lastAccelerometer[2]) + ","

                + "\"hasGyroscope\":" + hasGyroscopeValue + ","
                + "\"gyroscopeX\":" + formatDouble(lastGyroscope[0]) + ","
                + "\"gyroscopeY\":" + formatDouble(lastGyroscope[1]) + ","
                + "\"gyroscopeZ\":" + formatDouble(lastGyroscope[2]) + ","

                + "\"hasMagnetometer\":" + hasMagnetometerValue + ","
                + "\"magneticX\":" + formatDouble(lastMagnetometer[0]) + ","
                + "\"magneticY\":" + formatDouble(lastMagnetometer[1]) + ","
                + "\"magneticZ\":" + formatDouble(lastMagnetometer[2]) + ","

                + "\"hasOrientation\":" + hasOrientationValue + ","
                + "\"headingDegrees\":" + formatDouble(headingDegrees) + ","
                + "\"pitchDegrees\":" + formatDouble(pitchDegrees) + ","
                + "\"rollDegrees\":" + formatDouble(rollDegrees) + ","
                + "\"yawDegrees\":" + formatDouble(yawDegrees) + ","

                + "\"timestampMillis\":" + ts + ","
                + "\"provider\":\"android-sensor-manager\""
                + "}";
    }

    /**
     * Lets query methods recover when initialize ran without a usable context; once the manager is
     * set this is a no-op, although initialize itself always re-runs the lookup.
     */
    private static void initializeSensorManagerIfNeeded() {
        if (sensorManager != null) {
            return;
        }

        initializeSensorManager();
    }

    /**
     * Copies only the first three values; null or shorter arrays leave the target unchanged, so
     * the stored reading keeps its previous value.
     */
    private static void copy3(float[] source, float[] target) {
        if (source == null || target == null) {
            return;
        }

        if (source.length < 3 || target.length < 3) {
            return;
        }

        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
    }

    /**
     * Java's % keeps the sign of the dividend, hence the extra step: -90 stays -90 and then
     * becomes 270, while 450 becomes 90.
     */
    private static double normalizeDegrees(double degrees) {
        double value = degrees % 360.0;

        if (value < 0.0) {
            value += 360.0;
        }

        return value;
    }

    /**
     * NaN and infinity become 0.0 because JSON has no literal for them; Locale.US keeps a period
     * as decimal separator whatever the device locale. Example: 9.80665 gives 9.806650.
     */
    private static String formatDouble(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0.0";
        }

        return String.format(Locale.US, "%.6f", value);
    }

    /**
     * Native method with no Java body; its only call is in ensureNativeRegistered, right after the
     * library load.
     */
    private static native void nativeRegisterMotionBridge();
}
