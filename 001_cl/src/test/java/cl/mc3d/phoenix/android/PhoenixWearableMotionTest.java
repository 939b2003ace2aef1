/*
 * Drives the band motion processor with made-up accelerometer and gyroscope readings and checks
 * what its listener receives. Each test stores a left band ergonomic configuration, builds a
 * processor from it the way the game screen does, and feeds gravity vectors through tilt until the
 * pose settles. The listener keeps the latest joystick position and adds up every relative motion
 * delta, so assertions read those fields after each step. The first settled pose, or the pose at
 * requestCalibration, is neutral, and tilts are measured from it.
 */
package cl.mc3d.phoenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.telvira.pojavlaunch.JavaGUILauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoenixWearableMotionTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * NaN until the first onJoystick call, so an assertion made before any joystick output fails
     * instead of passing on zero.
     */
    private float mX = Float.NaN;
    private float mY = Float.NaN;
    private float mRelativeX;
    private float mRelativeY;
    private int mRelativeCount;

    private final PhoenixWearableMotionProcessor.Listener mListener = new PhoenixWearableMotionProcessor.Listener() {
        @Override
        public void onJoystick(float x, float y) {
            mX = x;
            mY = y;
        }

        @Override
        public void onRelativeMotion(float deltaX, float deltaY) {
            // Deltas add up rather than replace each other, so a check after several gyroscope
            // samples sees their total, and mRelativeCount tells whether any were sent at all.
            mRelativeX += deltaX;
            mRelativeY += deltaY;
            mRelativeCount++;
        }
    };

    /** The processor that the game screen sets up from the left band's stored ergonomic settings. */
    private PhoenixWearableMotionProcessor leftBandProcessor() {
        return JavaGUILauncherActivity.newBandProcessor(mListener,
                PhoenixWearablePreferences.getLeftBandErgonomicConfiguration(mContext));
    }

    /** Feeds the band's gravity reading (in g) for a roll and pitch in degrees until it settles. */
    private static void tilt(PhoenixWearableMotionProcessor processor, double rollDegrees, double pitchDegrees) {
        // The vector built below is gravity as the band sees it: x = −sin(pitch), y =
        // cos(pitch)·sin(roll), z = cos(pitch)·cos(roll), a length of 1 g at any angle. Sixty
        // identical samples let the reading settle on the new pose.
        double roll = Math.toRadians(rollDegrees);
        double pitch = Math.toRadians(pitchDegrees);
        for (int i = 0; i < 60; i++) {
            processor.onAccelerometer((float) -Math.sin(pitch),
                    (float) (Math.cos(pitch) * Math.sin(roll)), (float) (Math.cos(pitch) * Math.cos(roll)));
        }
    }

    private void assertJoystick(float x, float y) {
        // The 2e-3 tolerance absorbs float rounding in the trigonometry.
        assertEquals("x", x, mX, 2e-3f);
        assertEquals("y", y, mY, 2e-3f);
    }

    @Test
    public void bandTiltDrivesTheJoystickWithTheErgonomicSettingsAndGyroGivesRelativeMotion() {
        // Range 20 degrees each way, dead zone 10 %, vertical sensitivity 200 %, vertical inverted.
        PhoenixWearablePreferences.setLeftBandErgonomicConfiguration(mContext, true,
                20f, 20f, 20f, 20f, 10f, 100f, 200f, 1f, false, true);
        PhoenixWearableMotionProcessor processor = leftBandProcessor();

        // The first settled pose becomes neutral, so level reads 0,0.
        tilt(processor, 0, 0);
        assertTrue(processor.isCalibrated());
        assertJoystick(0f, 0f);
        tilt(processor, 10, 0);
        // 10 of 20 degrees is 0.5 of the range. The 10 % dead zone is cut off and the rest
        // rescaled: (0.5 − 0.1) / 0.9 ≈ 0.444.
        assertJoystick((0.5f - 0.1f) / 0.9f, 0f);
        tilt(processor, -10, 0);
        assertJoystick(-(0.5f - 0.1f) / 0.9f, 0f);
        // −1.5 degrees is 0.075 of the range, inside the 0.1 dead zone, so it gives 0.
        tilt(processor, -1.5, 0);
        assertJoystick(0f, 0f);
        tilt(processor, 0, 10);
        // Pitch moves the vertical axis. The same 0.444 is doubled by the 200 % sensitivity and
        // negated by the inversion, giving about −0.889.
        assertJoystick(0f, -2f * (0.5f - 0.1f) / 0.9f);

        // Relative motion: horizontal from the gyroscope's Z rate, vertical from Y, at 50 Hz.
        processor.setRelativeMotionEnabled(true);
        processor.setRelativeSensitivity(2f);
        processor.setGyroscopeSampleRateHz(50f);
        // The first gyroscope sample only primes the processor. No relative motion is reported
        // until a second one arrives.
        processor.onGyroscope(0f, 0.25f, 0.5f);
        assertEquals(0, mRelativeCount);
        processor.onGyroscope(0f, 0.25f, 0.5f);
        // At 50 Hz each sample spans 0.02 s. Horizontal is Z rate 0.5 × 0.02 × sensitivity 2 =
        // 0.02, and vertical is Y rate 0.25 × 0.02 × 2 = 0.01.
        assertEquals(0.5f * 0.02f * 2f, mRelativeX, 1e-5f);
        assertEquals(0.25f * 0.02f * 2f, mRelativeY, 1e-5f);
    }

    @Test
    public void invalidSettingsAreRefusedAndADisabledConfigurationUsesTheDefaultMapping() {
        PhoenixWearablePreferences.setLeftBandErgonomicConfiguration(mContext, true,
                20f, 20f, 20f, 20f, 10f, 100f, 100f, 1f, false, false);
        // A 96 % dead zone is refused here and a range of 0 degrees below. Neither overwrites the
        // stored 10 % dead zone checked next.
        assertThrows(IllegalArgumentException.class, () -> PhoenixWearablePreferences.setLeftBandErgonomicConfiguration(
                mContext, true, 20f, 20f, 20f, 20f, 96f, 100f, 100f, 1f, false, false));
        assertThrows(IllegalArgumentException.class, () -> PhoenixWearablePreferences.setLeftBandErgonomicConfiguration(
                mContext, true, 0f, 20f, 20f, 20f, 10f, 100f, 100f, 1f, false, false));
        assertEquals(10f, PhoenixWearablePreferences.getLeftBandErgonomicConfiguration(mContext).getDeadZonePercent(), 0f);

        // A processor built directly, not from preferences, rejects a NaN range, the axis pair, a
        // negative sample rate and the calibration values below, each with
        // IllegalArgumentException.
        PhoenixWearableMotionProcessor processor = new PhoenixWearableMotionProcessor(mListener);
        assertThrows(IllegalArgumentException.class, () -> processor.setErgonomicJoystickRangesDegrees(10f, Float.NaN, 10f, 10f));
        assertThrows(IllegalArgumentException.class,
                () -> processor.setRelativeMotionAxes(3, PhoenixWearableMotionProcessor.AXIS_Y));
        assertThrows(IllegalArgumentException.class, () -> processor.setGyroscopeSampleRateHz(-1f));
        assertThrows(IllegalArgumentException.class, () -> processor.setAccelerometerCalibration(0f, 0f, 0f, 1f, 0f, 1f));

        // Cleared settings load disabled: the default mapping (dead zone 4, full scale 30 degrees).
        PhoenixWearablePreferences.clearLeftBandErgonomicConfiguration(mContext);
        // With the stored configuration cleared, the processor comes back with ergonomic mapping
        // off.
        PhoenixWearableMotionProcessor fallback = leftBandProcessor();
        assertFalse(fallback.isErgonomicJoystickMappingEnabled());
        tilt(fallback, 0, 0);
        tilt(fallback, 17, 0);
        // Default mapping traced: 17 degrees past the 4 degree dead zone, over the 26 degrees left
        // before the 30 degree full scale, gives (17 − 4) / (30 − 4) = 0.5.
        assertJoystick(0.5f, 0f);
    }

    @Test
    public void calibrationAndResetTakeTheCurrentPoseAsNeutralAndGyroGapsAreSkipped() {
        PhoenixWearablePreferences.setLeftBandErgonomicConfiguration(mContext, true,
                20f, 20f, 20f, 20f, 10f, 100f, 100f, 1f, false, false);
        PhoenixWearableMotionProcessor processor = leftBandProcessor();
        // The output of a 10 degree roll in this configuration, traced in the first test.
        float full = (0.5f - 0.1f) / 0.9f;

        tilt(processor, 0, 0);
        tilt(processor, 10, 0);
        assertJoystick(full, 0f);
        // Calibrating while tilted 10 degrees makes that pose neutral at once, so the output drops
        // to 0 without new samples.
        processor.requestCalibration();
        assertJoystick(0f, 0f);
        tilt(processor, 0, 0);
        // Level is now 10 degrees the other way from neutral, so it reads the negative full value.
        assertJoystick(-full, 0f);

        processor.reset();
        assertFalse(processor.isCalibrated());
        // A gyroscope sample ahead of the first accelerometer one does not make a neutral pose.
        processor.onGyroscope(0f, 0f, 0f, 500_000_000L);
        tilt(processor, 10, 0);
        assertTrue(processor.isCalibrated());
        // Neither the gyroscope sample above at 0.5 s nor the reset pose counts. The first settled
        // accelerometer pose, tilted 10 degrees, becomes neutral and reads 0.
        assertJoystick(0f, 0f);

        processor.setRelativeMotionEnabled(true);
        // This sample and the next are 0.5 s apart. A gap that long gives no motion.
        processor.onGyroscope(0f, 0f, 1f, 1_000_000_000L);
        processor.onGyroscope(0f, 0f, 1f, 1_500_000_000L);
        assertEquals(0, mRelativeCount);
        // The next sample comes 0.01 s later, so 1 rad/s × 0.01 s = 0.01 horizontally.
        processor.onGyroscope(0f, 0f, 1f, 1_510_000_000L);
        assertEquals(0.01f, mRelativeX, 1e-5f);
    }
}
