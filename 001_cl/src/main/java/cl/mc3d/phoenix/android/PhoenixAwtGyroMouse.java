/*
 * Turns game-rotation-vector readings into relative mouse deltas for a MovementListener. Each
 * sensor event becomes a rotation matrix, and its angle change against the previous matrix is
 * smoothed over one or two samples, scaled by sensitivity and accumulated. The accumulated motion
 * is only sent once it crosses a low-pass threshold. The display rotation, read by
 * updateOrientation and refined by an inner OrientationEventListener, decides whether axes swap
 * and which signs apply, with the invert preferences layered on top. enable and disable register
 * and unregister both listeners and reset all accumulated state.
 */
package cl.mc3d.phoenix.android;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Arrays;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public final class PhoenixAwtGyroMouse implements SensorEventListener {
    public interface MovementListener {
        void onGyroMouseMove(float deltaX, float deltaY);
    }

    /**
     * Accumulated per-axis motion above which a single axis is sent on its own.
     */
    private static final float SINGLE_AXIS_LOW_PASS_THRESHOLD = 1.13f;
    /**
     * Combined absolute motion of both axes above which both axes are sent together and cleared.
     */
    private static final float MULTI_AXIS_LOW_PASS_THRESHOLD = 1.3f;
    /**
     * Number of events skipped after enable, while the previous matrix still holds zeros or a
     * stale reading.
     */
    private static final int ROTATION_VECTOR_WARMUP_PERIOD = 2;

    private final SensorManager mSensorManager;
    private final WindowManager mWindowManager;
    private final Sensor mSensor;
    private final MovementListener mMovementListener;
    private final OrientationCorrectionListener mCorrectionListener;

    private boolean mEnabled;
    private boolean mSwapXY;
    private float mXFactor;
    private float mYFactor;
    /**
     * Scaled rotation not yet sent; it carries sub-threshold motion across events.
     */
    private float mStoredX;
    private float mStoredY;
    private int mWarmup;
    private int mSurfaceRotation;

    private final float[] mPreviousRotation = new float[16];
    private final float[] mCurrentRotation = new float[16];
    private final float[] mAngleDifference = new float[3];

    /**
     * Ring buffer sized once from the smoothing preference: two rows average the last two angle
     * changes, one row means no smoothing.
     */
    private final float[][] mAngleBuffer = new float[LauncherPreferences.PREF_GYRO_SMOOTHING ? 2 : 1][3];
    private float mXTotal;
    private float mYTotal;
    private float mXAverage;
    private float mYAverage;
    /**
     * Starting at -1 makes the first damperValue call write to row 0.
     */
    private int mHistoryIndex = -1;

    public PhoenixAwtGyroMouse(Activity activity, MovementListener movementListener) {
        if (activity == null) throw new IllegalArgumentException("activity == null");
        if (movementListener == null) throw new IllegalArgumentException("movementListener == null");

        mMovementListener = movementListener;
        mWindowManager = activity.getWindowManager();
        mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager != null ? mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) : null;
        mCorrectionListener = new OrientationCorrectionListener(activity);
        // -1 marks the rotation as unknown until updateOrientation reads the display.
        mSurfaceRotation = -1;
        updateOrientation();
    }

    public boolean isAvailable() {
        return mSensor != null;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void enable() {
        if (mEnabled || mSensor == null || mSensorManager == null) return;
        mWarmup = ROTATION_VECTOR_WARMUP_PERIOD;
        mStoredX = 0f;
        mStoredY = 0f;
        resetDamper();
        updateOrientation();
        // The preference is in milliseconds and registerListener takes microseconds; 16 becomes
        // 16000 µs, and 0 or a negative value becomes 1000.
        int periodUs = Math.max(1, LauncherPreferences.PREF_GYRO_SAMPLE_RATE) * 1000;
        boolean registered = mSensorManager.registerListener(this, mSensor, periodUs);
        if (!registered) {
            mEnabled = false;
            return;
        }
        // The orientation listener is only enabled once sensor registration succeeds, so a failed
        // registration leaves both listeners off.
        mEnabled = true;
        mCorrectionListener.enable();
    }

    public void disable() {
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
        mCorrectionListener.disable();
        mEnabled = false;
        mWarmup = ROTATION_VECTOR_WARMUP_PERIOD;
        mStoredX = 0f;
        mStoredY = 0f;
        // Zeroing the matrices, together with the warmup reset, keeps the first events after a
        // later enable from being measured against an old orientation.
        Arrays.fill(mPreviousRotation, 0f);
        Arrays.fill(mCurrentRotation, 0f);
        Arrays.fill(mAngleDifference, 0f);
        resetDamper();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!mEnabled || event == null) return;

        // The current matrix is shifted into previous before the new one is written, so
        // getAngleChange compares consecutive events.
        System.arraycopy(mCurrentRotation, 0, mPreviousRotation, 0, mCurrentRotation.length);
        SensorManager.getRotationMatrixFromVector(mCurrentRotation, event.values);

        if (mWarmup > 0) {
            --mWarmup;
            return;
        }

        SensorManager.getAngleChange(mAngleDifference, mCurrentRotation, mPreviousRotation);
        damperValue(mAngleDifference);

        float sensitivity = LauncherPreferences.PREF_GYRO_SENSITIVITY;
        // Uses the averaged pitch and roll deltas in radians; 0.003 rad with sensitivity 1 adds 3
        // to the stored value.
        mStoredX += mXAverage * 1000f * sensitivity;
        mStoredY += mYAverage * 1000f * sensitivity;

        float sentX = 0f;
        float sentY = 0f;
        float absX = Math.abs(mStoredX);
        float absY = Math.abs(mStoredY);

        // Example: stored 1.0 and 0.5 sum to 1.5, above 1.3, so both are sent and cleared.
        if (absX + absY > MULTI_AXIS_LOW_PASS_THRESHOLD) {
            sentX = -(mSwapXY ? mStoredY : mStoredX) * mXFactor;
            sentY = (mSwapXY ? mStoredX : mStoredY) * mYFactor;
            mStoredX = 0f;
            mStoredY = 0f;
        } else {
            // Example: stored X 1.2 and Y 0.05 sum to 1.25, so only X crosses 1.13 and is sent,
            // while Y keeps accumulating.
            float singleX = mStoredX;
            float singleY = mStoredY;

            if (absX > SINGLE_AXIS_LOW_PASS_THRESHOLD) {
                // With swapped axes, device X motion drives screen Y and device Y motion drives
                // screen X, matching the multi-axis branch.
                if (mSwapXY) sentY += mYFactor * singleX;
                else sentX -= mXFactor * singleX;
                mStoredX = 0f;
            }

            if (absY > SINGLE_AXIS_LOW_PASS_THRESHOLD) {
                if (mSwapXY) sentX -= mXFactor * singleY;
                else sentY += mYFactor * singleY;
                mStoredY = 0f;
            }
        }

        // Events that send nothing, because both axes are still below their thresholds, do not
        // reach the listener.
        if (sentX != 0f || sentY != 0f) {
            mMovementListener.onGyroMouseMove(sentX, sentY);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Nothing to do here.
    }

    /**
     * Base factors are reset from the display rotation before the invert preferences are applied,
     * so calling this repeatedly never toggles an inversion twice.
     */
    public void updateOrientation() {
        if (mWindowManager == null) return;

        mSurfaceRotation = mWindowManager.getDefaultDisplay().getRotation();
        switch (mSurfaceRotation) {
            case Surface.ROTATION_0:
                mSwapXY = true;
                mXFactor = 1f;
                mYFactor = 1f;
                break;
            case Surface.ROTATION_90:
                mSwapXY = false;
                mXFactor = -1f;
                mYFactor = 1f;
                break;
            case Surface.ROTATION_180:
                mSwapXY = true;
                mXFactor = -1f;
                mYFactor = -1f;
                break;
            case Surface.ROTATION_270:
                mSwapXY = false;
                mXFactor = 1f;
                mYFactor = -1f;
                break;
            default:
                mSwapXY = false;
                mXFactor = 1f;
                mYFactor = 1f;
                break;
        }
        applyConfiguredInversion();
    }

    private void applyConfiguredInversion() {
        if (LauncherPreferences.PREF_GYRO_INVERT_X) mXFactor *= -1f;
        if (LauncherPreferences.PREF_GYRO_INVERT_Y) mYFactor *= -1f;
    }

    /**
     * Keeps running totals of angle indices 1 and 2 (pitch and roll) by subtracting the row being
     * overwritten and adding the new one. Example with two rows: stored 0.002 and incoming 0.004
     * give a total of 0.006 and an average of 0.003.
     */
    private void damperValue(float[] someAngleDiff) {
        ++mHistoryIndex;
        if (mHistoryIndex >= mAngleBuffer.length) mHistoryIndex = 0;

        mXTotal -= mAngleBuffer[mHistoryIndex][1];
        mYTotal -= mAngleBuffer[mHistoryIndex][2];
        System.arraycopy(someAngleDiff, 0, mAngleBuffer[mHistoryIndex], 0, 3);
        mXTotal += mAngleBuffer[mHistoryIndex][1];
        mYTotal += mAngleBuffer[mHistoryIndex][2];
        mXAverage = mXTotal / mAngleBuffer.length;
        mYAverage = mYTotal / mAngleBuffer.length;
    }

    private void resetDamper() {
        mHistoryIndex = -1;
        mXTotal = 0f;
        mYTotal = 0f;
        mXAverage = 0f;
        mYAverage = 0f;
        for (float[] row : mAngleBuffer) Arrays.fill(row, 0f);
    }

    /**
     * Only switches signs between the two orientations that share mSurfaceRotation's axis layout.
     * Angles in the gaps between the ranges, and an unknown surface rotation, leave the factors
     * unchanged, so the inversion preferences are applied once per reset.
     */
    private final class OrientationCorrectionListener extends OrientationEventListener {
        OrientationCorrectionListener(Context context) {
            super(context, SensorManager.SENSOR_DELAY_NORMAL);
        }

        @Override
        public void onOrientationChanged(int rotation) {
            // The physical angle arrives in degrees (0–359); readings are ignored while the gyro
            // mouse is disabled.
            if (!mEnabled || rotation == OrientationEventListener.ORIENTATION_UNKNOWN) return;

            switch (mSurfaceRotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    mSwapXY = true;
                    // Near upright (above 315 or below 45) keeps the ROTATION_0 factors; near 180
                    // flips both signs.
                    if ((rotation > 315 && rotation <= 360) || (rotation < 45)) {
                        mXFactor = 1f;
                        mYFactor = 1f;
                    } else if ((rotation > 135) && (rotation < 225)) {
                        mXFactor = -1f;
                        mYFactor = -1f;
                    } else {
                        return;
                    }
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    mSwapXY = false;
                    // These two ranges reproduce the factors updateOrientation sets for
                    // ROTATION_90 and ROTATION_270, respectively.
                    if ((rotation > 225) && (rotation < 315)) {
                        mXFactor = -1f;
                        mYFactor = 1f;
                    } else if ((rotation > 45) && (rotation < 135)) {
                        mXFactor = 1f;
                        mYFactor = -1f;
                    } else {
                        return;
                    }
                    break;
                default:
                    return;
            }
            applyConfiguredInversion();
        }
    }
}
