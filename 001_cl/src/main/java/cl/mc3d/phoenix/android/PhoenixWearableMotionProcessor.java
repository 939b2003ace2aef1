/*
 * Fuses wearable accelerometer and gyroscope samples into roll, pitch and yaw with a complementary
 * filter and reports them to a Listener as orientation, joystick axes and optional relative motion
 * deltas. Accelerometer samples give a smoothed gravity direction that seeds or corrects roll and
 * pitch. Gyroscope samples integrate all three angles over each sample interval, then blend roll
 * and pitch toward the latest accelerometer angles. Once a neutral pose is captured, joystick axes
 * come from one of three mappings picked by the HMI and ergonomic flags. Public methods other than
 * the constructor and the delegating three-argument onGyroscope are synchronized, so listener
 * callbacks run under the instance lock.
 */
package cl.mc3d.phoenix.android;

import android.util.Log;

public final class PhoenixWearableMotionProcessor {
    /**
     * The first tag carries the constructor, endpoint, route and roll threshold logs. The second
     * carries only pitch anchor and pitch threshold logs.
     */
    private static final String VISUAL_X_THRESHOLD_LOG_TAG = "PhoenixBandThreshold";
    private static final String VISUAL_Y_THRESHOLD_LOG_TAG = "PhoenixBandYThreshold";
    /**
     * Which side of the roll neutral band the HMI output last fell in. It is used only so that a
     * log line is written when the side changes, not on every sample.
     */
    private static final int VISUAL_X_THRESHOLD_UNKNOWN = 0;
    private static final int VISUAL_X_THRESHOLD_TSUKI = 1;
    private static final int VISUAL_X_THRESHOLD_NEUTRAL = 2;
    private static final int VISUAL_X_THRESHOLD_TATE = 3;
    /**
     * Which of the joystick mapping routes in emitOrientationAndJoystick produced the last output.
     * A route is logged only when it differs from this remembered value.
     */
    private static final int VISUAL_X_ROUTE_UNKNOWN = 0;
    private static final int VISUAL_X_ROUTE_HMI_UNCALIBRATED = 1;
    private static final int VISUAL_X_ROUTE_HMI_ACTIVE = 2;
    private static final int VISUAL_X_ROUTE_ERGONOMIC = 3;
    private static final int VISUAL_X_ROUTE_LEGACY = 4;
    /**
     * Pitch band states for the HMI mapping, kept only to log transitions between neutral, push
     * and pull.
     */
    private static final int VISUAL_Y_THRESHOLD_UNKNOWN = 0;
    private static final int VISUAL_Y_THRESHOLD_NEUTRAL = 1;
    private static final int VISUAL_Y_THRESHOLD_PUSH = 2;
    private static final int VISUAL_Y_THRESHOLD_PULL = 3;
    /**
     * Selects which gyroscope rate component feeds a relative motion direction; validateAxis and
     * axisValue accept only these three values.
     */
    public static final int AXIS_X = 0;

    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;

    /**
     * Float constants, so every angle computation stays in float; TWO_PI is the step wrapAngle
     * uses to fold angles into the range from -PI to PI.
     */
    private static final float PI = 3.1415927f;
    private static final float TWO_PI = PI * 2.0f;
    /**
     * Guard used both as a minimum divisor and as the threshold below which magnitudes, ranges and
     * sample rates count as zero.
     */
    private static final float EPSILON = 1e-6f;
    /**
     * Gyroscope intervals longer than this are not integrated. For example, a 150 ms gap between
     * samples is skipped instead of adding a large jump to the angles.
     */
    private static final float MAX_GYRO_DT_SECONDS = 0.1f;

    /**
     * Coarse, hysteresis-filtered class of the continuous roll observability value. Only
     * getRollObservationState reports it; the fusion weights use the continuous value.
     */
    public enum RollObservationState {
        OBSERVABLE,
        DEGRADED,
        UNOBSERVABLE
    }

    /**
     * Every callback has an empty default, so an implementation overrides only what it needs.
     * Callbacks run on the thread that delivered the sample or called the setter, while the
     * processor lock is held.
     */
    public interface Listener {
        default void onOrientation(float rollRad, float pitchRad, float yawRad) {
        }

        default void onJoystick(float x, float y) {
        }

        default void onRelativeMotion(float deltaX, float deltaY) {
        }
    }

    private final Listener mListener;

    /**
     * Smoothed gravity direction as a unit vector; meaningful only while mHasSmoothedAcceleration
     * is true.
     */
    private float mAccelX;
    private float mAccelY;
    private float mAccelZ;

    private boolean mHasSmoothedAcceleration;
    private boolean mHasAccelerometerOrientation;
    /**
     * Roll and pitch derived from the smoothed gravity vector. The gyroscope path blends toward
     * these latest values, so they must stay current between accelerometer samples.
     */
    private float mAccelerometerRoll;
    private float mAccelerometerPitch;

    /**
     * Fused pose in radians, each wrapped to the range from -PI to PI. Nothing is emitted until
     * mHasOrientation is set by the first sample of either sensor.
     */
    private boolean mHasOrientation;
    private float mRoll;
    private float mPitch;
    private float mYaw;

    /**
     * Zero means there is no time reference, so the next gyroscope sample only records its
     * timestamp. The accelerometer path also reads zero as "no gyroscope yet" and then applies its
     * angles at full weight.
     */
    private long mLastGyroscopeTimestampNs;
    /**
     * Running timestamp for fixed-rate gyroscope timing; zero means the next call starts again
     * from the system clock.
     */
    private long mNextSyntheticGyroscopeTimestampNs;

    /**
     * Starts pending so that the first available pose becomes the neutral pose without an explicit
     * request.
     */
    private boolean mCalibrationPending = true;
    private boolean mCalibrated;
    /**
     * Neutral baselines subtracted in the ergonomic and legacy mappings; the HMI route maps
     * absolute roll and uses its own pitch anchor instead.
     */
    private float mNeutralRoll;
    private float mNeutralPitch;


    /**
     * Per-axis offset and scale applied to raw accelerometer values as (raw - offset) / scale,
     * only while the enabled flag is set.
     */
    private float mAccelerometerOffsetX;
    private float mAccelerometerOffsetY;
    private float mAccelerometerOffsetZ;
    private float mAccelerometerScaleX = 1.0f;
    private float mAccelerometerScaleY = 1.0f;
    private float mAccelerometerScaleZ = 1.0f;
    private boolean mAccelerometerCalibrationEnabled;

    /**
     * Low-pass factor: each accelerometer sample moves the smoothed vector this fraction of the
     * way toward the new direction.
     */
    private float mAccelerometerSmoothing = 0.20f;
    /**
     * Share of the gyroscope estimate kept in each blend. At 0.98, roll and pitch move 2% toward
     * the accelerometer angles per blend.
     */
    private float mGyroWeight = 0.98f;
    /**
     * Length of the smoothed gravity vector projected onto the y-z plane, from 0 to 1; it scales
     * the accelerometer roll correction when adaptive fusion is on.
     */
    private float mRollObservability = 1.0f;
    private boolean mAdaptiveRollFusionEnabled;
    private RollObservationState mRollObservationState = RollObservationState.OBSERVABLE;

    /**
     * Gyroscope bias estimation state. Candidate sums are doubles so that averaging many small
     * rates keeps its precision.
     */
    private boolean mGyroscopeBiasCompensationEnabled;
    private boolean mGyroscopeBiasCalibrated;
    private int mGyroscopeBiasCandidateSamples;
    private double mGyroscopeBiasCandidateSumX;
    private double mGyroscopeBiasCandidateSumY;
    private double mGyroscopeBiasCandidateSumZ;
    private float mGyroscopeBiasX;
    private float mGyroscopeBiasY;
    private float mGyroscopeBiasZ;
    /**
     * Number of consecutive still samples averaged into a bias estimate; the setter enforces a
     * minimum of 4.
     */
    private int mGyroscopeBiasSamplesRequired = 32;
    /**
     * Rate magnitude above which a sample counts as motion and restarts bias collection. 8 deg/s
     * is about 0.1396 rad/s.
     */
    private float mGyroscopeBiasStationaryThresholdRadPerSecond = degreesToRadians(8.0f);
    /**
     * Zero selects the system clock for the three-argument onGyroscope. A positive rate makes
     * timestamps advance by a fixed period.
     */
    private float mGyroscopeSyntheticSampleRateHz;

    /**
     * Roll endpoints for the HMI mapping. Calibration holds only once both endpoint flags are set
     * and the endpoints are at least 5 degrees apart.
     */
    private boolean mVisualXAxisHmiEnabled;
    private boolean mVisualXAxisHmiCalibrated;
    private boolean mVisualXAxisHasTsukiPose;
    private boolean mVisualXAxisHasTatePose;
    private float mVisualXAxisTsukiRoll;
    private float mVisualXAxisTateRoll;
    /**
     * Midpoint and half span of the endpoints, exposed through getters; mapVisualXAxisHmi computes
     * its position from the endpoints directly.
     */
    private float mVisualXAxisCenterRoll;
    private float mVisualXAxisSignedHalfRange;
    private boolean mVisualXAxisUsesNeutralCenter;
    private float mVisualXAxisTsukiSignedRange;
    private float mVisualXAxisTateSignedRange;
    /**
     * Half-width of the roll neutral band as a fraction of the endpoint travel. At 0.05 the band
     * covers 45% to 55% of the way from Tsuki to Tate.
     */
    private float mVisualXAxisCenterToleranceFraction = 0.05f;
    private boolean mVisualXAxisNeutralState = true;
    private int mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    private int mVisualXAxisLastThresholdState = VISUAL_X_THRESHOLD_UNKNOWN;
    private int mVisualXAxisLastRouteState = VISUAL_X_ROUTE_UNKNOWN;
    /**
     * The setters keep the saturation fraction above the enter fraction.
     */
    private float mVisualXAxisDeadZoneEnterFraction = 0.12f;
    private float mVisualXAxisDeadZoneExitFraction = 0.08f;
    /**
     * A signed distance from the neutral band at this fraction of its side already gives full
     * output; 0.95 reaches 1.0 at 95%.
     */
    private float mVisualXAxisSaturationFraction = 0.95f;
    private float mVisualXAxisResponseExponent = 1.0f;

    /**
     * Ergonomic mapping defaults: 10 degrees of travel in each direction, a 5% dead zone, unit
     * sensitivity and a linear response.
     */
    private boolean mErgonomicJoystickMappingEnabled;
    private float mErgonomicRollNegativeRangeRad = degreesToRadians(10.0f);
    private float mErgonomicRollPositiveRangeRad = degreesToRadians(10.0f);
    private float mErgonomicPitchNegativeRangeRad = degreesToRadians(10.0f);
    private float mErgonomicPitchPositiveRangeRad = degreesToRadians(10.0f);
    private float mErgonomicDeadZoneFraction = 0.05f;
    private float mErgonomicSensitivityX = 1.0f;
    private float mErgonomicSensitivityY = 1.0f;
    private float mErgonomicResponseExponent = 1.0f;

    /**
     * The pitch neutral half-width and full-travel half-width are these multiples of the roll
     * neutral half-width, so pitch thresholds follow the roll calibration.
     */
    private float mVisualYAxisNeutralWidthMultiplier = 1.0f;
    private float mVisualYAxisFullTravelMultiplier = 3.0f;
    /**
     * A value above EPSILON overrides the derived pitch active range; zero means the range is
     * derived from the multipliers.
     */
    private float mVisualYAxisActiveRangeRad;
    /**
     * Pitch that counts as zero for the HMI pitch axis, together with the last value that axis
     * produced.
     */
    private float mVisualYAxisAnchorPitch;
    private float mVisualYAxisOutput;
    private boolean mVisualYAxisAnchorPending;
    private boolean mVisualYAxisAnchored;

    private boolean mInvertJoystickX;
    private boolean mInvertJoystickY;
    /**
     * Legacy mapping: deviations up to 4 degrees give zero and full output is reached at 30
     * degrees.
     */
    private float mJoystickDeadZoneRad = degreesToRadians(4.0f);
    private float mJoystickFullScaleRad = degreesToRadians(30.0f);

    /**
     * Relative motion defaults take horizontal deltas from the z rate and vertical deltas from the
     * y rate.
     */
    private boolean mRelativeMotionEnabled;
    private int mRelativeHorizontalAxis = AXIS_Z;
    private int mRelativeVerticalAxis = AXIS_Y;
    private float mRelativeSensitivity = 1.0f;
    private boolean mInvertRelativeX;
    private boolean mInvertRelativeY;

    /**
     * Rejects a null listener, so that the emit paths can call it without checking.
     */
    public PhoenixWearableMotionProcessor(Listener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        mListener = listener;
        Log.i(VISUAL_X_THRESHOLD_LOG_TAG, "PROCESSOR_CONSTRUCTED listener=" + listener.getClass().getName());
    }

    /**
     * Turns one accelerometer sample into gravity-based roll and pitch and corrects the fused pose
     * with them. Non-finite samples are dropped without changing any state.
     */
    public synchronized void onAccelerometer(float x, float y, float z) {
        if (!isFinite(x) || !isFinite(y) || !isFinite(z)) {
            return;
        }

        // Calibration runs before normalization. Because the vector is normalized afterwards, a
        // scale shared by all axes has no effect; only offsets and differences between axis scales
        // matter.
        if (mAccelerometerCalibrationEnabled) {
            x = (x - mAccelerometerOffsetX) / mAccelerometerScaleX;
            y = (y - mAccelerometerOffsetY) / mAccelerometerScaleY;
            z = (z - mAccelerometerOffsetZ) / mAccelerometerScaleZ;
        }

        // Only the direction of gravity is used. A near-zero vector has no direction, so it is
        // dropped before any division.
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (magnitude < EPSILON) {
            return;
        }

        x /= magnitude;
        y /= magnitude;
        z /= magnitude;

        // The first sample after construction or reset seeds the filter directly, so the first
        // output is not biased toward the zero vector.
        if (!mHasSmoothedAcceleration) {
            mAccelX = x;
            mAccelY = y;
            mAccelZ = z;
            mHasSmoothedAcceleration = true;
        } else {
            // Example with alpha 0.2: a previous value of (0, 0, 1) and a new sample of (0, 1, 0)
            // give (0, 0.2, 0.8). After renormalization this is about (0, 0.2425, 0.9701), a roll
            // of about 14 degrees.
            float alpha = mAccelerometerSmoothing;
            mAccelX += (x - mAccelX) * alpha;
            mAccelY += (y - mAccelY) * alpha;
            mAccelZ += (z - mAccelZ) * alpha;

            // Blending two unit vectors gives a shorter vector, so it is rescaled to unit length
            // before angles and observability are taken from it.
            float smoothedMagnitude = (float) Math.sqrt(
                    mAccelX * mAccelX + mAccelY * mAccelY + mAccelZ * mAccelZ);
            if (smoothedMagnitude >= EPSILON) {
                mAccelX /= smoothedMagnitude;
                mAccelY /= smoothedMagnitude;
                mAccelZ /= smoothedMagnitude;
            }
        }

        // Runs before the angle computation so that the roll correction weight below uses
        // observability from this same smoothed sample.
        updateRollObservability();

        // Gravity along +z gives roll 0 and pitch 0. Along +y it gives roll PI/2; along +x it
        // gives pitch -PI/2.
        mAccelerometerRoll = (float) Math.atan2(mAccelY, mAccelZ);
        mAccelerometerPitch = (float) Math.atan2(
                -mAccelX,
                Math.sqrt(mAccelY * mAccelY + mAccelZ * mAccelZ));
        boolean firstAccelerometerSample = !mHasAccelerometerOrientation;
        mHasAccelerometerOrientation = true;

        // The first accelerometer sample sets roll and pitch directly; yaw starts at 0. A pose the
        // gyroscope seeded before it had no gravity, so the neutral pose is taken again here.
        if (!mHasOrientation || firstAccelerometerSample) {
            // A neutral pose taken against the gyroscope-seeded zero pose would be meaningless
            // once real gravity angles replace it, so calibration is requested again.
            if (mHasOrientation) mCalibrationPending = true;
            mRoll = mAccelerometerRoll;
            mPitch = mAccelerometerPitch;
            mYaw = 0.0f;
            mHasOrientation = true;
        } else {
            // Without gyroscope data the accelerometer fully drives the orientation.
            float correctionWeight = mLastGyroscopeTimestampNs == 0L ? 1.0f : 1.0f - mGyroWeight;
            float rollCorrectionWeight = correctionWeight;
            // With adaptive fusion, roll correction shrinks as gravity leaves the y-z plane. For
            // example, observability 0.3 and gyro weight 0.98 give a roll weight of 0.006 while
            // pitch keeps 0.02.
            if (mAdaptiveRollFusionEnabled) {
                rollCorrectionWeight = mRollObservability * correctionWeight;
            }
            mRoll = interpolateAngle(mRoll, mAccelerometerRoll, rollCorrectionWeight);
            mPitch = interpolateAngle(mPitch, mAccelerometerPitch, correctionWeight);
        }

        // The neutral pose is captured before emitting, so the first emission after a calibration
        // request can already include joystick output.
        completeCalibrationIfPending();
        emitOrientationAndJoystick();
    }

    /**
     * Timestamps come from the system clock, or from the fixed-rate sequence when a sample rate
     * has been set.
     */
    public void onGyroscope(float xRadPerSecond, float yRadPerSecond, float zRadPerSecond) {
        onGyroscope(xRadPerSecond, yRadPerSecond, zRadPerSecond, nextGyroscopeTimestampNs());
    }

    /**
     * Integrates one gyroscope sample in rad/s into the pose. Timestamps must be positive and
     * increasing; zero is rejected because it is the "no reference" marker.
     */
    public synchronized void onGyroscope(
            float xRadPerSecond,
            float yRadPerSecond,
            float zRadPerSecond,
            long timestampNs) {
        if (!isFinite(xRadPerSecond)
                || !isFinite(yRadPerSecond)
                || !isFinite(zRadPerSecond)
                || timestampNs <= 0L) {
            return;
        }

        // Bias collection runs before the timestamp checks, so the reference-only first sample and
        // samples after overlong gaps still count toward the bias average.
        boolean biasCandidateConsumed = updateGyroscopeBiasCalibration(
                xRadPerSecond,
                yRadPerSecond,
                zRadPerSecond);

        float correctedX = xRadPerSecond;
        float correctedY = yRadPerSecond;
        float correctedZ = zRadPerSecond;
        // While a bias estimate is being collected, each still sample counts as no rotation. The
        // sample that completes collection already sets the calibrated flag, so it gets the new
        // bias subtracted instead of being zeroed.
        if (mGyroscopeBiasCompensationEnabled) {
            if (mGyroscopeBiasCalibrated) {
                correctedX -= mGyroscopeBiasX;
                correctedY -= mGyroscopeBiasY;
                correctedZ -= mGyroscopeBiasZ;
            } else if (biasCandidateConsumed) {
                correctedX = 0.0f;
                correctedY = 0.0f;
                correctedZ = 0.0f;
            }
        }

        // The first sample after a reset only sets the time reference, since an interval needs two
        // samples. With no accelerometer data yet, it also seeds a zero orientation so calibration
        // and output can start; the first accelerometer sample replaces that pose.
        if (mLastGyroscopeTimestampNs == 0L) {
            mLastGyroscopeTimestampNs = timestampNs;
            if (!mHasOrientation) {
                mRoll = 0.0f;
                mPitch = 0.0f;
                mYaw = 0.0f;
                mHasOrientation = true;
                completeCalibrationIfPending();
                emitOrientationAndJoystick();
            }
            return;
        }

        // The reference is moved before the checks, so a backward or overlong step re-anchors
        // timing and the following sample measures from here.
        long deltaNs = timestampNs - mLastGyroscopeTimestampNs;
        mLastGyroscopeTimestampNs = timestampNs;
        if (deltaNs <= 0L) {
            return;
        }

        // Example: a 20 ms interval with a corrected x rate of 0.5 rad/s adds 0.01 rad of roll.
        float dtSeconds = deltaNs / 1_000_000_000.0f;
        if (dtSeconds > MAX_GYRO_DT_SECONDS) {
            return;
        }

        // The gyroscope x, y and z rates integrate roll, pitch and yaw respectively. Yaw has no
        // accelerometer reference, so it is never corrected.
        mRoll = wrapAngle(mRoll + (correctedX * dtSeconds));
        mPitch = wrapAngle(mPitch + (correctedY * dtSeconds));
        mYaw = wrapAngle(mYaw + (correctedZ * dtSeconds));

        // The blend starts at the accelerometer angle and keeps the gyroscope share. With adaptive
        // fusion and observability 0.5, the roll gyro share becomes 1 - 0.02 * 0.5 = 0.99; at
        // observability 0 roll is pure gyroscope.
        if (mHasAccelerometerOrientation) {
            float effectiveRollGyroWeight = mAdaptiveRollFusionEnabled
                    ? 1.0f - ((1.0f - mGyroWeight) * mRollObservability)
                    : mGyroWeight;
            mRoll = interpolateAngle(mAccelerometerRoll, mRoll, effectiveRollGyroWeight);
            mPitch = interpolateAngle(mAccelerometerPitch, mPitch, mGyroWeight);
        }

        // Resolves a neutral pose that is still pending, using the just-fused angles, before
        // output is produced.
        completeCalibrationIfPending();

        if (mRelativeMotionEnabled) {
            // Relative deltas use the raw rates, not the bias-corrected ones. Example: a z rate of
            // 1 rad/s over 10 ms at sensitivity 1 gives a horizontal delta of 0.01.
            float relativeX = axisValue(
                    mRelativeHorizontalAxis,
                    xRadPerSecond,
                    yRadPerSecond,
                    zRadPerSecond) * dtSeconds * mRelativeSensitivity;
            float relativeY = axisValue(
                    mRelativeVerticalAxis,
                    xRadPerSecond,
                    yRadPerSecond,
                    zRadPerSecond) * dtSeconds * mRelativeSensitivity;

            if (mInvertRelativeX) {
                relativeX = -relativeX;
            }
            if (mInvertRelativeY) {
                relativeY = -relativeY;
            }

            // An all-zero delta, such as with sensitivity 0, produces no callback.
            if (relativeX != 0.0f || relativeY != 0.0f) {
                mListener.onRelativeMotion(relativeX, relativeY);
            }
        }

        emitOrientationAndJoystick();
    }


    /**
     * If a pose already exists, it becomes the neutral pose immediately and is emitted. Otherwise
     * the first pose produced by either sensor is used.
     */
    public synchronized void requestCalibration() {
        mCalibrationPending = true;
        if (mHasOrientation) {
            completeCalibrationIfPending();
            emitOrientationAndJoystick();
        }
    }

    public synchronized boolean isCalibrated() {
        return mCalibrated;
    }

    /**
     * Clears sensor, fusion, bias, neutral and pitch anchor state. Settings, accelerometer
     * calibration and HMI roll endpoints are kept.
     */
    public synchronized void reset() {
        mHasSmoothedAcceleration = false;
        mAccelX = 0.0f;
        mAccelY = 0.0f;
        mAccelZ = 0.0f;
        mHasAccelerometerOrientation = false;
        mAccelerometerRoll = 0.0f;
        mAccelerometerPitch = 0.0f;

        mHasOrientation = false;
        mRoll = 0.0f;
        mPitch = 0.0f;
        mYaw = 0.0f;
        mLastGyroscopeTimestampNs = 0L;
        mNextSyntheticGyroscopeTimestampNs = 0L;
        mRollObservability = 1.0f;
        mRollObservationState = RollObservationState.OBSERVABLE;
        resetGyroscopeBiasRuntimeState();

        mVisualXAxisNeutralState = true;
        resetVisualYAxisAnchorRuntime();
        // In HMI mode the pitch anchor is taken again from the first output after the reset.
        if (mVisualXAxisHmiEnabled) {
            mVisualYAxisAnchorPending = true;
        }
        mCalibrationPending = true;
        mCalibrated = false;
        mNeutralRoll = 0.0f;
        mNeutralPitch = 0.0f;
    }

    /**
     * Installs per-axis correction applied as (raw - offset) / scale. Example: raw 9.91, offset
     * 0.1 and scale 1.02 give 9.6176. Non-finite values or a scale below EPSILON throw, so the
     * division in onAccelerometer never divides by zero.
     */
    public synchronized void setAccelerometerCalibration(
            float offsetX,
            float offsetY,
            float offsetZ,
            float scaleX,
            float scaleY,
            float scaleZ) {
        if (!isFinite(offsetX) || !isFinite(offsetY) || !isFinite(offsetZ)
                || !isFinite(scaleX) || !isFinite(scaleY) || !isFinite(scaleZ)) {
            throw new IllegalArgumentException("Accelerometer calibration values must be finite");
        }
        if (Math.abs(scaleX) < EPSILON
                || Math.abs(scaleY) < EPSILON
                || Math.abs(scaleZ) < EPSILON) {
            throw new IllegalArgumentException("Accelerometer calibration scales must be non-zero");
        }

        mAccelerometerOffsetX = offsetX;
        mAccelerometerOffsetY = offsetY;
        mAccelerometerOffsetZ = offsetZ;
        mAccelerometerScaleX = scaleX;
        mAccelerometerScaleY = scaleY;
        mAccelerometerScaleZ = scaleZ;
        mAccelerometerCalibrationEnabled = true;
    }

    /**
     * Restores the identity correction (offset 0, scale 1) and turns correction off.
     */
    public synchronized void clearAccelerometerCalibration() {
        mAccelerometerCalibrationEnabled = false;
        mAccelerometerOffsetX = 0.0f;
        mAccelerometerOffsetY = 0.0f;
        mAccelerometerOffsetZ = 0.0f;
        mAccelerometerScaleX = 1.0f;
        mAccelerometerScaleY = 1.0f;
        mAccelerometerScaleZ = 1.0f;
    }

    public synchronized boolean isAccelerometerCalibrationEnabled() {
        return mAccelerometerCalibrationEnabled;
    }

    /**
     * Clamped to 0..1. At 0 the smoothed vector never moves after the first sample; at 1 each
     * sample replaces it completely.
     */
    public synchronized void setAccelerometerSmoothing(float value) {
        mAccelerometerSmoothing = clamp(value, 0.0f, 1.0f);
    }

    /**
     * Clamped to 0..1. At 1 the accelerometer no longer corrects roll and pitch once gyroscope
     * data flows; at 0 every blend takes the accelerometer angles.
     */
    public synchronized void setGyroWeight(float value) {
        mGyroWeight = clamp(value, 0.0f, 1.0f);
    }

    /**
     * Affects only roll; pitch always uses the plain gyro weight.
     */
    public synchronized void setAdaptiveRollFusionEnabled(boolean enabled) {
        mAdaptiveRollFusionEnabled = enabled;
    }

    public synchronized boolean isAdaptiveRollFusionEnabled() {
        return mAdaptiveRollFusionEnabled;
    }

    public synchronized float getRollObservability() {
        return mRollObservability;
    }

    public synchronized RollObservationState getRollObservationState() {
        return mRollObservationState;
    }

    /**
     * Any previous estimate and partial collection are discarded in both directions, so enabling
     * always starts a fresh still-sample collection.
     */
    public synchronized void setGyroscopeBiasCompensationEnabled(boolean enabled) {
        mGyroscopeBiasCompensationEnabled = enabled;
        resetGyroscopeBiasRuntimeState();
    }

    public synchronized boolean isGyroscopeBiasCompensationEnabled() {
        return mGyroscopeBiasCompensationEnabled;
    }

    public synchronized boolean isGyroscopeBiasCalibrated() {
        return mGyroscopeBiasCalibrated;
    }

    /**
     * Discards the current bias so the next run of still samples produces a new estimate;
     * gyroscope input is zeroed while it collects.
     */
    public synchronized void requestGyroscopeBiasCalibration() {
        resetGyroscopeBiasRuntimeState();
    }

    /**
     * Values below 4 are raised to 4. The average restarts from scratch.
     */
    public synchronized void setGyroscopeBiasCalibrationSamples(int samples) {
        mGyroscopeBiasSamplesRequired = Math.max(4, samples);
        resetGyroscopeBiasRuntimeState();
    }

    /**
     * Must be positive and finite; the threshold is stored in rad/s and collection restarts.
     */
    public synchronized void setGyroscopeBiasStationaryThresholdDegreesPerSecond(
            float degreesPerSecond) {
        if (!isFinite(degreesPerSecond) || degreesPerSecond <= 0.0f) {
            throw new IllegalArgumentException("degreesPerSecond must be finite and > 0");
        }
        mGyroscopeBiasStationaryThresholdRadPerSecond = degreesToRadians(degreesPerSecond);
        resetGyroscopeBiasRuntimeState();
    }

    public synchronized float getGyroscopeBiasX() {
        return mGyroscopeBiasX;
    }

    public synchronized float getGyroscopeBiasY() {
        return mGyroscopeBiasY;
    }

    public synchronized float getGyroscopeBiasZ() {
        return mGyroscopeBiasZ;
    }

    /**
     * Zero selects the system clock. For example, 50 Hz gives a 20,000,000 ns step between
     * synthetic timestamps. Both timestamps are cleared, so the next gyroscope sample only sets a
     * reference.
     */
    public synchronized void setGyroscopeSampleRateHz(float sampleRateHz) {
        if (!isFinite(sampleRateHz) || sampleRateHz < 0.0f) {
            throw new IllegalArgumentException("sampleRateHz must be finite and >= 0");
        }
        mGyroscopeSyntheticSampleRateHz = sampleRateHz;
        mNextSyntheticGyroscopeTimestampNs = 0L;
        mLastGyroscopeTimestampNs = 0L;
    }

    public synchronized float getGyroscopeSampleRateHz() {
        return mGyroscopeSyntheticSampleRateHz;
    }

    /**
     * Besides switching the output route, enabling requests a new pitch anchor and forces adaptive
     * roll fusion and bias compensation on. A fresh bias collection starts only if compensation
     * was off. Disabling leaves both of those settings on.
     */
    public synchronized void setVisualXAxisHmiEnabled(boolean enabled) {
        mVisualXAxisHmiEnabled = enabled;
        mVisualXAxisNeutralState = true;
        mVisualXAxisLastRouteState = VISUAL_X_ROUTE_UNKNOWN;
        resetVisualYAxisAnchorRuntime();
        if (enabled) {
            requestVisualYAxisNeutralPose();
        }
        Log.i(VISUAL_X_THRESHOLD_LOG_TAG, "HMI_ENABLED=" + enabled + " calibrated=" + mVisualXAxisHmiCalibrated);
        if (enabled) {
            mAdaptiveRollFusionEnabled = true;
            if (!mGyroscopeBiasCompensationEnabled) {
                mGyroscopeBiasCompensationEnabled = true;
                resetGyroscopeBiasRuntimeState();
            }
        }
    }

    public synchronized boolean isVisualXAxisHmiEnabled() {
        return mVisualXAxisHmiEnabled;
    }

    public synchronized boolean isVisualXAxisHmiCalibrated() {
        return mVisualXAxisHmiCalibrated;
    }

    /**
     * Stores two roll endpoints and marks the HMI mapping calibrated. Example: Tsuki 170 and Tate
     * -160 degrees give a signed range of +30 degrees (not -330), a center of -175 degrees and a
     * half range of 15 degrees.
     */
    public synchronized void setVisualXAxisHmiRollEndpointsRadians(float tsukiRoll, float tateRoll) {
        if (!isFinite(tsukiRoll) || !isFinite(tateRoll)) {
            throw new IllegalArgumentException("HMI roll endpoints must be finite");
        }

        float signedRange = shortestAngle(tateRoll - tsukiRoll);
        // Endpoints closer than 5 degrees along the shortest arc are rejected, which keeps the
        // position fraction in mapVisualXAxisHmi from dividing by a near-zero range.
        if (Math.abs(signedRange) < degreesToRadians(5.0f)) {
            throw new IllegalArgumentException("Tsuki/Tate roll range is too small");
        }

        mVisualXAxisTsukiRoll = wrapAngle(tsukiRoll);
        mVisualXAxisTateRoll = wrapAngle(tateRoll);
        mVisualXAxisCenterRoll = wrapAngle(mVisualXAxisTsukiRoll + signedRange * 0.5f);
        mVisualXAxisSignedHalfRange = signedRange * 0.5f;
        mVisualXAxisHasTsukiPose = true;
        mVisualXAxisHasTatePose = true;
        mVisualXAxisHmiCalibrated = true;
        mVisualXAxisNeutralState = true;
        mVisualXAxisLastRouteState = VISUAL_X_ROUTE_UNKNOWN;
        // The pitch thresholds scale with the roll travel, so the pitch anchor is cleared and is
        // taken again on the next HMI output.
        resetVisualYAxisAnchorRuntime();
        Log.i(VISUAL_X_THRESHOLD_LOG_TAG,
            "HMI_ENDPOINTS tsukiDeg=" + Math.toDegrees(mVisualXAxisTsukiRoll)
                + " tateDeg=" + Math.toDegrees(mVisualXAxisTateRoll)
                + " signedRangeDeg=" + Math.toDegrees(signedRange)
            + " tolerance=" + mVisualXAxisCenterToleranceFraction);
        // Recomputes the center and half range from the stored endpoints, giving the same values
        // as above.
        refreshVisualXAxisCenterAndRanges();
    }

    public synchronized void setVisualXAxisHmiRollEndpointsDegrees(
            float tsukiRollDegrees,
            float tateRollDegrees) {
        setVisualXAxisHmiRollEndpointsRadians(
                degreesToRadians(tsukiRollDegrees),
                degreesToRadians(tateRollDegrees));
    }

    /**
     * Takes the current fused roll as the Tsuki endpoint. Once both endpoints exist, each capture
     * recalibrates at once using the other stored endpoint and throws if the two are within 5
     * degrees.
     */
    public synchronized void captureVisualXAxisTsukiPose() {
        if (!mHasOrientation) {
            throw new IllegalStateException("Wearable orientation is not available yet");
        }
        mVisualXAxisTsukiRoll = mRoll;
        mVisualXAxisHasTsukiPose = true;
        completeVisualXAxisCalibrationIfPossible();
    }

    /**
     * Mirror of the Tsuki capture for the other endpoint, with the same immediate recalibration
     * and the same 5 degree check.
     */
    public synchronized void captureVisualXAxisTatePose() {
        if (!mHasOrientation) {
            throw new IllegalStateException("Wearable orientation is not available yet");
        }
        mVisualXAxisTateRoll = mRoll;
        mVisualXAxisHasTatePose = true;
        completeVisualXAxisCalibrationIfPossible();
    }

    /**
     * Removes both endpoints; the HMI route then emits zero on both axes until new endpoints are
     * set.
     */
    public synchronized void clearVisualXAxisHmiCalibration() {
        mVisualXAxisHasTsukiPose = false;
        mVisualXAxisHasTatePose = false;
        mVisualXAxisHmiCalibrated = false;
        mVisualXAxisTsukiRoll = 0.0f;
        mVisualXAxisTateRoll = 0.0f;
        mVisualXAxisCenterRoll = 0.0f;
        mVisualXAxisSignedHalfRange = 0.0f;
        mVisualXAxisUsesNeutralCenter = false;
        mVisualXAxisTsukiSignedRange = 0.0f;
        mVisualXAxisTateSignedRange = 0.0f;
        mVisualXAxisNeutralState = true;
        resetVisualYAxisAnchorRuntime();
    }

    /**
     * Must stay below 0.49 so that the neutral band never covers the whole travel. The pitch
     * output and its log state are reset because the pitch neutral width depends on this fraction.
     */
    public synchronized void setVisualXAxisHmiCenterToleranceFraction(float toleranceFraction) {
        if (!isFinite(toleranceFraction) || toleranceFraction < 0.0f || toleranceFraction >= 0.49f) {
            throw new IllegalArgumentException("toleranceFraction must be finite in [0.0, 0.49)");
        }
        mVisualXAxisCenterToleranceFraction = toleranceFraction;
        mVisualXAxisNeutralState = true;
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    }

    public synchronized float getVisualXAxisHmiCenterToleranceFraction() {
        return mVisualXAxisCenterToleranceFraction;
    }

    /**
     * Scales the roll neutral half-width into the pitch neutral half-width. For example, 2 with a
     * 3 degree roll half-width gives a 6 degree pitch dead band.
     */
    public synchronized void setVisualYAxisHmiNeutralWidthMultiplier(float multiplier) {
        if (!isFinite(multiplier) || multiplier <= 0.0f) {
            throw new IllegalArgumentException("multiplier must be finite and > 0");
        }
        mVisualYAxisNeutralWidthMultiplier = multiplier;
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    }

    public synchronized float getVisualYAxisHmiNeutralWidthMultiplier() {
        return mVisualYAxisNeutralWidthMultiplier;
    }

    /**
     * Full pitch travel is this multiple of the roll neutral half-width, but never less than the
     * pitch neutral half-width plus EPSILON.
     */
    public synchronized void setVisualYAxisHmiFullTravelMultiplier(float multiplier) {
        if (!isFinite(multiplier) || multiplier <= 0.0f) {
            throw new IllegalArgumentException("multiplier must be finite and > 0");
        }
        mVisualYAxisFullTravelMultiplier = multiplier;
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    }

    public synchronized float getVisualYAxisHmiFullTravelMultiplier() {
        return mVisualYAxisFullTravelMultiplier;
    }

    /**
     * Fixes the pitch distance beyond the neutral band over which output rises from 0 to 1,
     * replacing the derived range.
     */
    public synchronized void setVisualYAxisHmiActiveRangeDegrees(float degrees) {
        if (!isFinite(degrees) || degrees <= 0.0f) {
            throw new IllegalArgumentException("degrees must be finite and > 0");
        }
        mVisualYAxisActiveRangeRad = degreesToRadians(degrees);
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    }

    /**
     * Reports the effective range: the override when one is set, otherwise the value derived from
     * the multipliers.
     */
    public synchronized float getVisualYAxisHmiActiveRangeDegrees() {
        return (float) Math.toDegrees(getVisualYAxisEffectiveActiveRangeRad());
    }

    public synchronized void clearVisualYAxisHmiActiveRangeOverride() {
        mVisualYAxisActiveRangeRad = 0.0f;
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    }

    @Deprecated
    public synchronized void setVisualYAxisHmiMotionFullScaleDegreesPerSample(float degrees) {
        setVisualYAxisHmiActiveRangeDegrees(degrees);
    }

    @Deprecated
    public synchronized float getVisualYAxisHmiMotionFullScaleDegreesPerSample() {
        return getVisualYAxisHmiActiveRangeDegrees();
    }

    /**
     * Anchors HMI pitch to the current fused pitch. It throws until an accelerometer sample has
     * supplied a gravity-based pitch.
     */
    public synchronized void captureVisualYAxisNeutralPose() {
        if (!mHasAccelerometerOrientation || !mHasOrientation) {
            throw new IllegalStateException("Wearable accelerometer orientation is not available yet");
        }
        captureVisualYAxisNeutralPoseInternal(mPitch);
    }

    /**
     * Like captureVisualYAxisNeutralPose, but without accelerometer data it only clears the
     * anchor. The anchor is then taken from the pitch at the first HMI output.
     */
    public synchronized void requestVisualYAxisNeutralPose() {
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
        if (!mHasAccelerometerOrientation || !mHasOrientation) {
            mVisualYAxisAnchored = false;
            mVisualYAxisAnchorPending = true;
            return;
        }
        captureVisualYAxisNeutralPoseInternal(mPitch);
    }

    public synchronized boolean isVisualYAxisHmiAnchored() {
        return mVisualYAxisAnchored;
    }

    public synchronized float getVisualYAxisHmiAnchorPitch() {
        return mVisualYAxisAnchorPitch;
    }

    /**
     * Percent values are stored as fractions. If saturation is no longer above the enter fraction
     * it is raised to enter + 0.05, capped at 1; for example, enter 95% makes saturation 100%.
     */
    public synchronized void setVisualXAxisHmiDeadZonePercent(float enterPercent, float exitPercent) {
        if (!isFinite(enterPercent)
                || !isFinite(exitPercent)
                || enterPercent < 0.0f
                || exitPercent < 0.0f
                || exitPercent > enterPercent
                || enterPercent >= 100.0f) {
            throw new IllegalArgumentException("Require 0 <= exitPercent <= enterPercent < 100");
        }
        mVisualXAxisDeadZoneEnterFraction = enterPercent / 100.0f;
        mVisualXAxisDeadZoneExitFraction = exitPercent / 100.0f;
        if (mVisualXAxisSaturationFraction <= mVisualXAxisDeadZoneEnterFraction) {
            mVisualXAxisSaturationFraction = Math.min(1.0f, mVisualXAxisDeadZoneEnterFraction + 0.05f);
        }
        mVisualXAxisNeutralState = true;
    }

    /**
     * Must exceed the dead-zone enter fraction; for example, 80% means a signed distance of 0.8
     * already gives full output.
     */
    public synchronized void setVisualXAxisHmiSaturationPercent(float percent) {
        if (!isFinite(percent) || percent <= 0.0f || percent > 100.0f) {
            throw new IllegalArgumentException("percent must be finite in (0, 100]");
        }
        float fraction = percent / 100.0f;
        if (fraction <= mVisualXAxisDeadZoneEnterFraction) {
            throw new IllegalArgumentException("saturation must be above the dead-zone enter threshold");
        }
        mVisualXAxisSaturationFraction = fraction;
    }

    /**
     * Applied as a power to the 0..1 magnitude. An exponent of 2 turns 0.5 into 0.25 for finer
     * control near neutral, while values below 1 make the response steeper.
     */
    public synchronized void setVisualXAxisHmiResponseExponent(float exponent) {
        if (!isFinite(exponent) || exponent <= 0.0f) {
            throw new IllegalArgumentException("exponent must be finite and > 0");
        }
        mVisualXAxisResponseExponent = exponent;
    }

    public synchronized float getVisualXAxisHmiTsukiRoll() {
        return mVisualXAxisTsukiRoll;
    }

    public synchronized float getVisualXAxisHmiTateRoll() {
        return mVisualXAxisTateRoll;
    }

    public synchronized float getVisualXAxisHmiCenterRoll() {
        return mVisualXAxisCenterRoll;
    }

    /**
     * Clamped to the range from 0 to just below the full scale, so the usable span in
     * mapAngleToAxis stays positive.
     */
    public synchronized void setJoystickDeadZoneDegrees(float degrees) {
        mJoystickDeadZoneRad = Math.max(0.0f, degreesToRadians(degrees));
        mJoystickDeadZoneRad = Math.min(
                mJoystickDeadZoneRad,
                mJoystickFullScaleRad - EPSILON);
    }

    /**
     * Kept at least EPSILON above the dead zone. Lowering it below the dead zone moves full scale
     * up, not the dead zone down.
     */
    public synchronized void setJoystickFullScaleDegrees(float degrees) {
        mJoystickFullScaleRad = Math.max(
                degreesToRadians(degrees),
                mJoystickDeadZoneRad + EPSILON);
    }

    public synchronized void setErgonomicJoystickMappingEnabled(boolean enabled) {
        mErgonomicJoystickMappingEnabled = enabled;
    }

    public synchronized boolean isErgonomicJoystickMappingEnabled() {
        return mErgonomicJoystickMappingEnabled;
    }

    /**
     * Each range must be positive and finite and is stored in radians; negative and positive
     * deflections can have different extents.
     */
    public synchronized void setErgonomicJoystickRangesDegrees(
            float rollNegativeDegrees,
            float rollPositiveDegrees,
            float pitchNegativeDegrees,
            float pitchPositiveDegrees) {
        mErgonomicRollNegativeRangeRad = requirePositiveAngleDegrees(rollNegativeDegrees, "rollNegativeDegrees");
        mErgonomicRollPositiveRangeRad = requirePositiveAngleDegrees(rollPositiveDegrees, "rollPositiveDegrees");
        mErgonomicPitchNegativeRangeRad = requirePositiveAngleDegrees(pitchNegativeDegrees, "pitchNegativeDegrees");
        mErgonomicPitchPositiveRangeRad = requirePositiveAngleDegrees(pitchPositiveDegrees, "pitchPositiveDegrees");
    }

    /**
     * Non-finite values are ignored; the fraction is clamped to 0..0.95 so that the live span
     * after the dead zone is never zero.
     */
    public synchronized void setErgonomicJoystickDeadZonePercent(float percent) {
        if (!isFinite(percent)) {
            return;
        }
        mErgonomicDeadZoneFraction = clamp(percent / 100.0f, 0.0f, 0.95f);
    }

    /**
     * Non-finite values leave the old sensitivity in place; negative ones become 0, which gives
     * zero output on that axis.
     */
    public synchronized void setErgonomicJoystickSensitivityPercent(float horizontalPercent, float verticalPercent) {
        if (isFinite(horizontalPercent)) {
            mErgonomicSensitivityX = Math.max(0.0f, horizontalPercent / 100.0f);
        }
        if (isFinite(verticalPercent)) {
            mErgonomicSensitivityY = Math.max(0.0f, verticalPercent / 100.0f);
        }
    }

    /**
     * Non-finite values are ignored and the exponent never goes below 0.1.
     */
    public synchronized void setErgonomicJoystickResponseExponent(float exponent) {
        if (!isFinite(exponent)) {
            return;
        }
        mErgonomicResponseExponent = Math.max(0.1f, exponent);
    }

    /**
     * The flips are applied after every mapping route, including the HMI one.
     */
    public synchronized void setJoystickInversion(boolean invertX, boolean invertY) {
        mInvertJoystickX = invertX;
        mInvertJoystickY = invertY;
    }

    /**
     * Clearing the gyroscope time reference means the first sample after toggling produces no
     * motion delta; it only sets the reference.
     */
    public synchronized void setRelativeMotionEnabled(boolean enabled) {
        mRelativeMotionEnabled = enabled;
        mLastGyroscopeTimestampNs = 0L;
    }

    public synchronized boolean isRelativeMotionEnabled() {
        return mRelativeMotionEnabled;
    }

    /**
     * Both axes are checked before either is stored, so an invalid value changes nothing.
     */
    public synchronized void setRelativeMotionAxes(int horizontalAxis, int verticalAxis) {
        validateAxis(horizontalAxis);
        validateAxis(verticalAxis);
        mRelativeHorizontalAxis = horizontalAxis;
        mRelativeVerticalAxis = verticalAxis;
    }

    /**
     * Non-finite values are ignored and negative ones become 0.
     */
    public synchronized void setRelativeSensitivity(float sensitivity) {
        if (!isFinite(sensitivity)) {
            return;
        }
        mRelativeSensitivity = Math.max(0.0f, sensitivity);
    }

    public synchronized void setRelativeMotionInversion(boolean invertX, boolean invertY) {
        mInvertRelativeX = invertX;
        mInvertRelativeY = invertY;
    }

    public synchronized float getRoll() {
        return mRoll;
    }

    public synchronized float getPitch() {
        return mPitch;
    }

    public synchronized float getYaw() {
        return mYaw;
    }

    /**
     * Captures the current fused roll and pitch as the neutral pose. It does nothing until some
     * pose exists.
     */
    private void completeCalibrationIfPending() {
        if (!mCalibrationPending || !mHasOrientation) {
            return;
        }

        mNeutralRoll = mRoll;
        mNeutralPitch = mPitch;
        mCalibrationPending = false;
        mCalibrated = true;
        refreshVisualXAxisCenterAndRanges();
    }

    /**
     * Orientation goes out whenever a pose exists. Joystick output waits for a neutral pose, then
     * chooses the HMI, ergonomic or legacy mapping in that order of precedence.
     */
    private void emitOrientationAndJoystick() {
        if (!mHasOrientation) {
            return;
        }

        mListener.onOrientation(mRoll, mPitch, mYaw);
        if (!mCalibrated) {
            return;
        }

        // Deviations from neutral are wrapped, so a neutral of 170 degrees and a roll of -170
        // degrees give +20 degrees, not -340.
        float relativeRollForFallback = shortestAngle(mRoll - mNeutralRoll);
        float relativePitch = shortestAngle(mPitch - mNeutralPitch);
        float x;
        float y;
        // In HMI mode without endpoints both axes are held at zero, even when the ergonomic
        // mapping is enabled.
        if (mVisualXAxisHmiEnabled) {
            if (!mVisualXAxisHmiCalibrated) {
                traceVisualXAxisRoute(VISUAL_X_ROUTE_HMI_UNCALIBRATED);
                x = 0.0f;
                y = 0.0f;
            } else {
                traceVisualXAxisRoute(VISUAL_X_ROUTE_HMI_ACTIVE);
                x = mapVisualXAxisHmi(mRoll);
                y = mapVisualYAxisHmi(mPitch);
            }
        } else {
            if (mErgonomicJoystickMappingEnabled) {
                traceVisualXAxisRoute(VISUAL_X_ROUTE_ERGONOMIC);
                x = mapErgonomicAngleToAxis(
                        relativeRollForFallback,
                        mErgonomicRollNegativeRangeRad,
                        mErgonomicRollPositiveRangeRad,
                        mErgonomicSensitivityX);
                y = mapErgonomicAngleToAxis(
                        relativePitch,
                        mErgonomicPitchNegativeRangeRad,
                        mErgonomicPitchPositiveRangeRad,
                        mErgonomicSensitivityY);
            } else {
                traceVisualXAxisRoute(VISUAL_X_ROUTE_LEGACY);
                x = mapAngleToAxis(relativeRollForFallback);
                y = mapAngleToAxis(relativePitch);
            }
        }

        if (mInvertJoystickX) {
            x = -x;
        }
        if (mInvertJoystickY) {
            y = -y;
        }

        mListener.onJoystick(x, y);
    }

    /**
     * Logs only when the route differs from the last logged one, so steady output produces no log
     * traffic.
     */
    private void traceVisualXAxisRoute(int route) {
        if (route == mVisualXAxisLastRouteState) {
            return;
        }
        mVisualXAxisLastRouteState = route;
        String routeName;
        switch (route) {
            case VISUAL_X_ROUTE_HMI_UNCALIBRATED:
                routeName = "HMI_UNCALIBRATED";
                break;
            case VISUAL_X_ROUTE_HMI_ACTIVE:
                routeName = "HMI_ACTIVE";
                break;
            case VISUAL_X_ROUTE_ERGONOMIC:
                routeName = "ERGONOMIC";
                break;
            case VISUAL_X_ROUTE_LEGACY:
                routeName = "LEGACY";
                break;
            default:
                routeName = "UNKNOWN";
                break;
        }
        Log.i(VISUAL_X_THRESHOLD_LOG_TAG, "OUTPUT_ROUTE=" + routeName
            + " hmiEnabled=" + mVisualXAxisHmiEnabled
            + " hmiCalibrated=" + mVisualXAxisHmiCalibrated
            + " ergonomic=" + mErgonomicJoystickMappingEnabled);
    }

    /**
     * Maps absolute pitch around the anchor into -1..1 with a neutral band. Example: endpoints 60
     * degrees apart and tolerance 0.05 give a 3 degree neutral half-width and a 6 degree active
     * range. A relative pitch of +6 degrees then gives -0.5 (PULL), and -6 degrees gives +0.5
     * (PUSH).
     */
    private float mapVisualYAxisHmi(float rawPitchRad) {
        if (!mVisualXAxisHmiEnabled || !mVisualXAxisHmiCalibrated || !mHasAccelerometerOrientation) {
            mVisualYAxisOutput = 0.0f;
            return 0.0f;
        }
        // Without an anchor the current pitch becomes the anchor and this sample outputs zero, so
        // the first HMI output after anchoring is always neutral.
        if (!mVisualYAxisAnchored) {
            if (!mVisualYAxisAnchorPending) {
                mVisualYAxisAnchorPending = true;
            }
            captureVisualYAxisNeutralPoseInternal(rawPitchRad);
            return 0.0f;
        }

        float relativePitch = shortestAngle(rawPitchRad - mVisualYAxisAnchorPitch);
        float neutralHalfRangeRad = getVisualYAxisNeutralHalfRangeRad();
        float absPitch = Math.abs(relativePitch);
        if (absPitch <= neutralHalfRangeRad) {
            mVisualYAxisOutput = 0.0f;
            traceVisualYAxisThresholdTransition(VISUAL_Y_THRESHOLD_NEUTRAL, relativePitch, neutralHalfRangeRad, 0.0f);
            return 0.0f;
        }

        float travelBeyondNeutral = absPitch - neutralHalfRangeRad;
        float activeRangeRad = getVisualYAxisEffectiveActiveRangeRad();
        float magnitude = travelBeyondNeutral / Math.max(EPSILON, activeRangeRad);
        magnitude = clamp(magnitude, 0.0f, 1.0f);
        // The output sign is opposite to the relative pitch, so lowering pitch below the anchor
        // pushes positive.
        mVisualYAxisOutput = Math.copySign(magnitude, -relativePitch);
        traceVisualYAxisThresholdTransition(
            mVisualYAxisOutput > 0.0f ? VISUAL_Y_THRESHOLD_PUSH : VISUAL_Y_THRESHOLD_PULL,
            relativePitch,
            neutralHalfRangeRad,
            mVisualYAxisOutput);
        return mVisualYAxisOutput;
    }

    /**
     * The roll neutral half-width in radians is the tolerance times the endpoint travel; 0.05 over
     * 60 degrees gives 3 degrees. It is zero without calibration.
     */
    private float getVisualXAxisNeutralHalfRangeRad() {
        if (!mVisualXAxisHmiCalibrated) {
            return 0.0f;
        }
        float xTravelRangeRad = Math.abs(shortestAngle(mVisualXAxisTateRoll - mVisualXAxisTsukiRoll));
        return Math.max(0.0f, clamp(mVisualXAxisCenterToleranceFraction, 0.0f, 0.49f) * xTravelRangeRad);
    }

    private float getVisualYAxisNeutralHalfRangeRad() {
        return Math.max(0.0f, getVisualXAxisNeutralHalfRangeRad() * mVisualYAxisNeutralWidthMultiplier);
    }

    /**
     * With defaults this is three roll half-widths (9 degrees in the example above), never less
     * than the neutral half-width plus EPSILON.
     */
    private float getVisualYAxisFullTravelHalfRangeRad() {
        float minimumFullTravelRad = getVisualYAxisNeutralHalfRangeRad() + EPSILON;
        return Math.max(minimumFullTravelRad, getVisualXAxisNeutralHalfRangeRad() * mVisualYAxisFullTravelMultiplier);
    }

    /**
     * Without an override the range is full travel minus the neutral half-width (9 - 3 = 6 degrees
     * in the example above), floored at EPSILON to keep the division in mapVisualYAxisHmi finite.
     */
    private float getVisualYAxisEffectiveActiveRangeRad() {
        if (mVisualYAxisActiveRangeRad > EPSILON) {
            return mVisualYAxisActiveRangeRad;
        }
        return Math.max(
                EPSILON,
                getVisualYAxisFullTravelHalfRangeRad() - getVisualYAxisNeutralHalfRangeRad());
    }

    /**
     * Sets the anchor, clears the output and the logged pitch state, and logs the thresholds that
     * now apply to this anchor.
     */
    private void captureVisualYAxisNeutralPoseInternal(float pitchRad) {
        mVisualYAxisAnchorPitch = wrapAngle(pitchRad);
        mVisualYAxisAnchored = true;
        mVisualYAxisAnchorPending = false;
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
        Log.i(VISUAL_Y_THRESHOLD_LOG_TAG,
            "Y_ANCHORED anchorPitchDeg=" + Math.toDegrees(mVisualYAxisAnchorPitch)
                + " neutralHalfWidthDeg=" + Math.toDegrees(getVisualYAxisNeutralHalfRangeRad())
                + " fullTravelDeg=" + Math.toDegrees(getVisualYAxisFullTravelHalfRangeRad())
                + " activeRangeDeg=" + Math.toDegrees(getVisualYAxisEffectiveActiveRangeRad()));
    }

    /**
     * Clears the anchor without marking it pending; mapVisualYAxisHmi re-anchors on its next call
     * regardless.
     */
    private void resetVisualYAxisAnchorRuntime() {
        mVisualYAxisAnchorPending = false;
        mVisualYAxisAnchored = false;
        mVisualYAxisAnchorPitch = 0.0f;
        mVisualYAxisOutput = 0.0f;
        mVisualYAxisLastThresholdState = VISUAL_Y_THRESHOLD_UNKNOWN;
    }

    /**
     * Writes a log line only on a state change, recording the thresholds that produced it.
     */
    private void traceVisualYAxisThresholdTransition(
            int newState,
            float relativePitchRad,
            float neutralHalfRangeRad,
            float axisY) {
        if (newState == mVisualYAxisLastThresholdState) {
            return;
        }
        int oldState = mVisualYAxisLastThresholdState;
        mVisualYAxisLastThresholdState = newState;
        Log.i(VISUAL_Y_THRESHOLD_LOG_TAG,
            visualYAxisThresholdStateName(oldState) + " -> "
                + visualYAxisThresholdStateName(newState)
                + " anchorPitchDeg=" + Math.toDegrees(mVisualYAxisAnchorPitch)
                + " relativePitchDeg=" + Math.toDegrees(relativePitchRad)
                + " neutralHalfWidthDeg=" + Math.toDegrees(neutralHalfRangeRad)
                + " neutralWidthMultiplier=" + mVisualYAxisNeutralWidthMultiplier
                + " fullTravelMultiplier=" + mVisualYAxisFullTravelMultiplier
                + " fullTravelDeg=" + Math.toDegrees(getVisualYAxisFullTravelHalfRangeRad())
                + " activeRangeDeg=" + Math.toDegrees(getVisualYAxisEffectiveActiveRangeRad())
                + " axisY=" + axisY);
    }

    private static String visualYAxisThresholdStateName(int state) {
        switch (state) {
            case VISUAL_Y_THRESHOLD_NEUTRAL:
                return "NEUTRAL";
            case VISUAL_Y_THRESHOLD_PUSH:
                return "PUSH";
            case VISUAL_Y_THRESHOLD_PULL:
                return "PULL";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Maps absolute roll to -1..1 by its position between the endpoints. Example: Tsuki -30 and
     * Tate +30 degrees with tolerance 0.05 and saturation 0.95. A roll of -15 degrees has fraction
     * 0.25, distance 0.2 of a 0.45 side, giving -0.444, then -0.468 after saturation. A roll of 0
     * degrees lies in the neutral band.
     */
    private float mapVisualXAxisHmi(float rawRollRad) {
        if (!mVisualXAxisHmiCalibrated) {
            mVisualXAxisNeutralState = true;
            mVisualXAxisLastThresholdState = VISUAL_X_THRESHOLD_UNKNOWN;
            return 0.0f;
        }

        float travelRangeRad = shortestAngle(mVisualXAxisTateRoll - mVisualXAxisTsukiRoll);
        if (Math.abs(travelRangeRad) < EPSILON) {
            mVisualXAxisNeutralState = true;
            mVisualXAxisLastThresholdState = VISUAL_X_THRESHOLD_UNKNOWN;
            return 0.0f;
        }

        // The position is measured along the signed range, so it works whichever endpoint has the
        // larger angle. Rolls past either endpoint clamp to 0 or 1.
        float travelledRad = shortestAngle(rawRollRad - mVisualXAxisTsukiRoll);
        float positionFraction = travelledRad / travelRangeRad;
        positionFraction = clamp(positionFraction, 0.0f, 1.0f);
        float toleranceFraction = clamp(mVisualXAxisCenterToleranceFraction, 0.0f, 0.49f);
        float neutralStart = 0.5f - toleranceFraction;
        float neutralEnd = 0.5f + toleranceFraction;

        float signedAxis;
        // Each side is scaled by its own length: distance into the Tsuki side is divided by
        // neutralStart and distance into the Tate side by 1 - neutralEnd, so either endpoint gives
        // magnitude 1 before saturation.
        if (positionFraction < neutralStart) {
            float tsukiDistance = neutralStart - positionFraction;
            signedAxis = -(tsukiDistance / Math.max(EPSILON, neutralStart));
            mVisualXAxisNeutralState = false;
        } else if (positionFraction > neutralEnd) {
            float tateDistance = positionFraction - neutralEnd;
            signedAxis = tateDistance / Math.max(EPSILON, 1.0f - neutralEnd);
            mVisualXAxisNeutralState = false;
        } else {
            signedAxis = 0.0f;
            mVisualXAxisNeutralState = true;
            traceVisualXAxisThresholdTransition(
                    VISUAL_X_THRESHOLD_NEUTRAL,
                    positionFraction,
                    rawRollRad,
                    neutralStart,
                    neutralEnd,
                    signedAxis);
            return signedAxis;
        }

        // Saturation expands the magnitude so full output comes before the endpoint, then the
        // response exponent shapes it; the sign is restored last.
        signedAxis = clamp(signedAxis, -1.0f, 1.0f);
        float magnitude = Math.abs(signedAxis);
        magnitude /= Math.max(EPSILON, mVisualXAxisSaturationFraction);
        magnitude = clamp(magnitude, 0.0f, 1.0f);
        magnitude = (float) Math.pow(magnitude, mVisualXAxisResponseExponent);
        float axisX = Math.copySign(magnitude, signedAxis);
        traceVisualXAxisThresholdTransition(
                signedAxis < 0.0f ? VISUAL_X_THRESHOLD_TSUKI : VISUAL_X_THRESHOLD_TATE,
                positionFraction,
                rawRollRad,
                neutralStart,
                neutralEnd,
                axisX);
        return axisX;
    }

    /**
     * Logs roll band changes with the position in percent of travel and the band limits, and only
     * when the state changes.
     */
    private void traceVisualXAxisThresholdTransition(
            int newState,
            float positionFraction,
            float rawRollRad,
            float neutralStart,
            float neutralEnd,
            float axisX) {
        if (newState == mVisualXAxisLastThresholdState) {
            return;
        }
        int oldState = mVisualXAxisLastThresholdState;
        mVisualXAxisLastThresholdState = newState;
        String message = visualXAxisThresholdStateName(oldState) + " -> " + visualXAxisThresholdStateName(newState)
                + " percent=" + (positionFraction * 100.0f)
                + " neutralLow=" + (neutralStart * 100.0f)
                + " neutralHigh=" + (neutralEnd * 100.0f)
                + " tolerance=" + mVisualXAxisCenterToleranceFraction
                + " rollDeg=" + Math.toDegrees(rawRollRad)
                + " axisX=" + axisX;
        Log.i(VISUAL_X_THRESHOLD_LOG_TAG, message);
    }

    private static String visualXAxisThresholdStateName(int state) {
        switch (state) {
            case VISUAL_X_THRESHOLD_TSUKI:
                return "TSUKI";
            case VISUAL_X_THRESHOLD_NEUTRAL:
                return "NEUTRAL";
            case VISUAL_X_THRESHOLD_TATE:
                return "TATE";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Recalibrates from the stored endpoints once both exist; otherwise it marks the HMI mapping
     * uncalibrated.
     */
    private void completeVisualXAxisCalibrationIfPossible() {
        if (!mVisualXAxisHasTsukiPose || !mVisualXAxisHasTatePose) {
            mVisualXAxisHmiCalibrated = false;
            mVisualXAxisUsesNeutralCenter = false;
            mVisualXAxisNeutralState = true;
            return;
        }
        setVisualXAxisHmiRollEndpointsRadians(mVisualXAxisTsukiRoll, mVisualXAxisTateRoll);
    }

    /**
     * Called after a neutral pose is captured and after new endpoints; it recomputes the center
     * and half range only when both endpoints exist.
     */
    private void refreshVisualXAxisCenterAndRanges() {
        mVisualXAxisUsesNeutralCenter = false;
        mVisualXAxisTsukiSignedRange = 0.0f;
        mVisualXAxisTateSignedRange = 0.0f;
        if (!mVisualXAxisHasTsukiPose || !mVisualXAxisHasTatePose) {
            return;
        }

        float signedRange = shortestAngle(mVisualXAxisTateRoll - mVisualXAxisTsukiRoll);
        mVisualXAxisCenterRoll = wrapAngle(mVisualXAxisTsukiRoll + signedRange * 0.5f);
        mVisualXAxisSignedHalfRange = signedRange * 0.5f;
        mVisualXAxisNeutralState = true;
    }

    /**
     * For a unit gravity vector the y-z length equals the cosine of pitch, so observability falls
     * as the device pitches toward vertical (0.45 is about 63 degrees). The states use separate
     * entry and exit thresholds, for example DEGRADED below 0.45 but OBSERVABLE again only at
     * 0.55, so a value near one threshold does not flip the state back and forth.
     */
    private void updateRollObservability() {
        float yz = (float) Math.sqrt(mAccelY * mAccelY + mAccelZ * mAccelZ);
        mRollObservability = clamp(yz, 0.0f, 1.0f);

        switch (mRollObservationState) {
            case OBSERVABLE:
                if (mRollObservability < 0.45f) {
                    mRollObservationState = mRollObservability < 0.15f
                            ? RollObservationState.UNOBSERVABLE
                            : RollObservationState.DEGRADED;
                }
                break;
            case DEGRADED:
                if (mRollObservability >= 0.55f) {
                    mRollObservationState = RollObservationState.OBSERVABLE;
                } else if (mRollObservability < 0.15f) {
                    mRollObservationState = RollObservationState.UNOBSERVABLE;
                }
                break;
            case UNOBSERVABLE:
                if (mRollObservability >= 0.25f) {
                    mRollObservationState = mRollObservability >= 0.55f
                            ? RollObservationState.OBSERVABLE
                            : RollObservationState.DEGRADED;
                }
                break;
            default:
                mRollObservationState = RollObservationState.DEGRADED;
                break;
        }
    }

    /**
     * Accumulates consecutive samples whose rate magnitude stays below the threshold; any faster
     * sample restarts the run. When the run reaches the required count, their mean becomes the
     * bias. It returns true for every sample it accumulated, including the completing one.
     */
    private boolean updateGyroscopeBiasCalibration(float x, float y, float z) {
        if (!mGyroscopeBiasCompensationEnabled || mGyroscopeBiasCalibrated) {
            return false;
        }

        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        if (magnitude > mGyroscopeBiasStationaryThresholdRadPerSecond) {
            clearGyroscopeBiasCandidate();
            return false;
        }

        mGyroscopeBiasCandidateSamples++;
        mGyroscopeBiasCandidateSumX += x;
        mGyroscopeBiasCandidateSumY += y;
        mGyroscopeBiasCandidateSumZ += z;
        if (mGyroscopeBiasCandidateSamples >= mGyroscopeBiasSamplesRequired) {
            mGyroscopeBiasX = (float) (mGyroscopeBiasCandidateSumX / mGyroscopeBiasCandidateSamples);
            mGyroscopeBiasY = (float) (mGyroscopeBiasCandidateSumY / mGyroscopeBiasCandidateSamples);
            mGyroscopeBiasZ = (float) (mGyroscopeBiasCandidateSumZ / mGyroscopeBiasCandidateSamples);
            mGyroscopeBiasCalibrated = true;
            clearGyroscopeBiasCandidate();
        }
        return true;
    }

    /**
     * Discards a partial run without touching a finished bias estimate.
     */
    private void clearGyroscopeBiasCandidate() {
        mGyroscopeBiasCandidateSamples = 0;
        mGyroscopeBiasCandidateSumX = 0.0;
        mGyroscopeBiasCandidateSumY = 0.0;
        mGyroscopeBiasCandidateSumZ = 0.0;
    }

    /**
     * Drops the bias estimate and any partial run, so compensation starts collecting again from
     * the next sample.
     */
    private void resetGyroscopeBiasRuntimeState() {
        mGyroscopeBiasCalibrated = false;
        mGyroscopeBiasX = 0.0f;
        mGyroscopeBiasY = 0.0f;
        mGyroscopeBiasZ = 0.0f;
        clearGyroscopeBiasCandidate();
    }

    /**
     * The first synthetic timestamp comes from the system clock and later ones add one period
     * each, so intervals stay exact whatever the delivery jitter. A rate of EPSILON or less falls
     * back to the system clock.
     */
    private synchronized long nextGyroscopeTimestampNs() {
        if (mGyroscopeSyntheticSampleRateHz <= EPSILON) {
            return System.nanoTime();
        }
        long periodNs = Math.max(1L, Math.round(1_000_000_000.0d / mGyroscopeSyntheticSampleRateHz));
        if (mNextSyntheticGyroscopeTimestampNs == 0L) {
            mNextSyntheticGyroscopeTimestampNs = System.nanoTime();
        } else {
            mNextSyntheticGyroscopeTimestampNs += periodNs;
        }
        return mNextSyntheticGyroscopeTimestampNs;
    }

    /**
     * Maps a deviation through the range for its direction. Example: a 10 degree range, 5% dead
     * zone, exponent 1 and sensitivity 1 map 5.25 degrees to (0.525 - 0.05) / 0.95 = 0.5.
     * Sensitivity 150% raises that to 0.75, and the result is capped at 1.
     */
    private float mapErgonomicAngleToAxis(
            float angleRad,
            float negativeRangeRad,
            float positiveRangeRad,
            float sensitivity) {
        float direction = Math.signum(angleRad);
        if (direction == 0.0f) {
            return 0.0f;
        }

        float rangeRad = direction < 0.0f ? negativeRangeRad : positiveRangeRad;
        // A range of EPSILON or less gives full deflection for any nonzero angle.
        if (rangeRad <= EPSILON) {
            return direction;
        }

        float fraction = clamp(Math.abs(angleRad) / rangeRad, 0.0f, 1.0f);
        float deadZone = clamp(mErgonomicDeadZoneFraction, 0.0f, 0.95f);
        if (fraction <= deadZone) {
            return 0.0f;
        }

        float livePositionAfterDeadZone = (fraction - deadZone) / (1.0f - deadZone);
        float responseCurvedPosition = (float) Math.pow(
                clamp(livePositionAfterDeadZone, 0.0f, 1.0f),
                mErgonomicResponseExponent);
        float axisValue = clamp(responseCurvedPosition * Math.max(0.0f, sensitivity), 0.0f, 1.0f);
        return direction * axisValue;
    }

    /**
     * Linear map with a dead zone. With 4 and 30 degrees, 17 degrees gives (17 - 4) / 26 = 0.5, 2
     * degrees gives 0 and -40 degrees gives -1.
     */
    private float mapAngleToAxis(float angleRad) {
        float direction = Math.signum(angleRad);
        float magnitude = Math.abs(angleRad);
        if (magnitude <= mJoystickDeadZoneRad) {
            return 0.0f;
        }

        float usableRange = mJoystickFullScaleRad - mJoystickDeadZoneRad;
        if (usableRange <= EPSILON) {
            // The setters keep the span above EPSILON, but if it collapses the sign alone is
            // returned as full output.
            return direction;
        }

        float magnitudeAfterDeadZone = magnitude - mJoystickDeadZoneRad;
        return direction * clamp(magnitudeAfterDeadZone / usableRange, 0.0f, 1.0f);
    }

    /**
     * Picks one of the three rate components for a relative motion direction; the axes were
     * validated when set.
     */
    private static float axisValue(int axis, float x, float y, float z) {
        switch (axis) {
            case AXIS_X:
                return x;
            case AXIS_Y:
                return y;
            case AXIS_Z:
                return z;
            default:
                throw new IllegalArgumentException("Unsupported axis: " + axis);
        }
    }

    private static void validateAxis(int axis) {
        if (axis != AXIS_X && axis != AXIS_Y && axis != AXIS_Z) {
            throw new IllegalArgumentException("Unsupported axis: " + axis);
        }
    }

    /**
     * Moves along the shorter arc. From 170 toward -170 degrees at weight 0.25, the difference
     * wraps to +20 degrees, so the result is 175 degrees. The weight is clamped to 0..1.
     */
    private static float interpolateAngle(float from, float to, float weight) {
        float clampedWeight = clamp(weight, 0.0f, 1.0f);
        return wrapAngle(from + shortestAngle(to - from) * clampedWeight);
    }

    /**
     * Differences of two wrapped angles lie within two full turns, so one wrap turns them into the
     * shortest signed difference.
     */
    private static float shortestAngle(float angle) {
        return wrapAngle(angle);
    }

    /**
     * Folds the angle by whole turns until it lies between -PI and PI; the loops run once per
     * extra turn.
     */
    private static float wrapAngle(float angle) {
        while (angle > PI) {
            angle -= TWO_PI;
        }
        while (angle < -PI) {
            angle += TWO_PI;
        }
        return angle;
    }

    /**
     * Throws for non-finite or non-positive degrees; the converted value is kept at EPSILON or
     * above so it can serve as a divisor.
     */
    private static float requirePositiveAngleDegrees(float degrees, String name) {
        if (!isFinite(degrees) || degrees <= 0.0f) {
            throw new IllegalArgumentException(name + " must be finite and > 0");
        }
        return Math.max(degreesToRadians(degrees), EPSILON);
    }

    /**
     * Uses the float PI constant, so the conversion matches the float angle math elsewhere in this
     * class.
     */
    private static float degreesToRadians(float degrees) {
        return degrees * PI / 180.0f;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Sensor and setter inputs pass through this check, so NaN and infinite values never reach the
     * angle math.
     */
    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
