/*
 * Carries joystick and relative-motion samples from a wearable motion processor to a ControlLayout
 * on its UI thread, merging bursts so that at most one dispatch runnable is queued at a time.
 * Input callbacks may run on any thread: under one shared lock they store the latest clamped axis
 * pair, a pending stop, or summed relative deltas, then scheduleDispatch posts the shared
 * runnable. The UI-thread run takes a snapshot of the pending state and clears it, calls the
 * layout and sink outside the lock, and posts itself again if more input arrived meanwhile.
 * Disabling or releasing drops pending input and posts a release of the physical joystick.
 */
package cl.mc3d.phoenix.android;

import android.util.Log;

import net.telvira.pojavlaunch.customcontrols.ControlJoystickData;
import net.telvira.pojavlaunch.customcontrols.ControlLayout;

public final class PhoenixWearableInputBridge implements PhoenixWearableMotionProcessor.Listener {
    /**
     * Called on the UI thread at most once per dispatch run, with all deltas summed since the
     * previous run.
     */
    public interface RelativeMotionSink {
        void onWearableRelativeMotion(float deltaX, float deltaY);
    }

    private static final String TAG = "PhoenixBandBridge";
    /**
     * Trace logs print on the first event and then every 128th, for example at counts 1, 128, 256
     * and 384.
     */
    private static final long TRACE_EVERY = 128L;

    private final ControlLayout mControlLayout;
    private final RelativeMotionSink mRelativeMotionSink;
    private final int mPhysicalInput;
    /**
     * Guards every mutable field below; the layout dispatch calls and sink calls are made outside
     * it, so those callees never run while the lock is held.
     */
    private final Object mLock = new Object();

    private boolean mEnabled = true;
    private boolean mHasPendingJoystick;
    /**
     * Set by a neutral (0,0) sample. It is kept apart from the axis values so a stop is still sent
     * when a later nonzero sample in the same batch sets new pending axes.
     */
    private boolean mPendingJoystickRelease;
    private boolean mHasPendingRelativeMotion;
    /**
     * True from the moment a post is claimed until the dispatch run begins. It keeps the queue at
     * one runnable, so many samples between UI frames produce a single run.
     */
    private boolean mDispatchScheduled;
    private boolean mJoystickDispatched;

    private float mPendingAxisX;
    private float mPendingAxisY;
    private float mPendingRelativeX;
    private float mPendingRelativeY;
    private float mLastAxisX;
    private float mLastAxisY;

    private long mJoystickReceivedCount;
    private long mJoystickDispatchCount;
    private long mRelativeDispatchCount;
    private long mScheduleRequestCount;
    private long mScheduleSkippedDisabledCount;
    private long mScheduleSkippedAlreadyScheduledCount;
    private long mPostSuccessCount;
    private long mPostFailureCount;
    private long mUiDispatchRunCount;

    /**
     * One shared instance, so release() can cancel a queued dispatch with removeCallbacks.
     */
    private final Runnable mDispatchRunnable = new Runnable() {
        @Override
        public void run() {
            dispatchPendingOnUiThread();
        }
    };

    public PhoenixWearableInputBridge(ControlLayout controlLayout, int physicalInput) {
        this(controlLayout, physicalInput, null);
    }

    /**
     * Throws IllegalArgumentException for a null layout or for any input other than the left or
     * right band. A null sink is allowed, and onRelativeMotion then ignores all deltas.
     */
    public PhoenixWearableInputBridge(ControlLayout controlLayout,
                                      int physicalInput,
                                      RelativeMotionSink relativeMotionSink) {
        if (controlLayout == null) {
            throw new IllegalArgumentException("controlLayout == null");
        }
        validateWearablePhysicalInput(physicalInput);
        mControlLayout = controlLayout;
        mPhysicalInput = physicalInput;
        mRelativeMotionSink = relativeMotionSink;

        Log.i(TAG, "CREATED physicalInput=" + mPhysicalInput
                + " name=" + getPhysicalInputName());
    }

    public int getPhysicalInput() {
        return mPhysicalInput;
    }

    private String getPhysicalInputName() {
        if (isLeftBand()) return "LEFT_BAND";
        if (isRightBand()) return "RIGHT_BAND";
        return String.valueOf(mPhysicalInput);
    }

    public boolean isLeftBand() {
        return mPhysicalInput == ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND;
    }

    public boolean isRightBand() {
        return mPhysicalInput == ControlJoystickData.PHYSICAL_INPUT_RIGHT_BAND;
    }

    public boolean isEnabled() {
        synchronized (mLock) {
            return mEnabled;
        }
    }

    /**
     * Disabling clears pending input under the lock and then calls release(). Setting the value it
     * already has returns without logging or releasing.
     */
    public void setEnabled(boolean enabled) {
        boolean changed;
        synchronized (mLock) {
            changed = mEnabled != enabled;
            mEnabled = enabled;
            if (!enabled) clearPendingLocked();
        }
        if (!changed) return;

        Log.i(TAG, getPhysicalInputName()
                + " enabled=" + enabled
                + " received=" + mJoystickReceivedCount
                + " dispatched=" + mJoystickDispatchCount
                + " uiRuns=" + mUiDispatchRunCount
                + " scheduled=" + mDispatchScheduled);

        if (!enabled) release();
    }

    @Override
    public void onJoystick(float axisX, float axisY) {
        // NaN or infinite samples return before counting, so they never raise the received count.
        if (!isFinite(axisX) || !isFinite(axisY)) return;

        synchronized (mLock) {
            mJoystickReceivedCount++;

            if (!mEnabled) {
                if (mJoystickReceivedCount == 1L
                        || mJoystickReceivedCount % TRACE_EVERY == 0L) {
                    Log.i(TAG, getPhysicalInputName()
                            + " onJoystick DROPPED disabled"
                            + " received=" + mJoystickReceivedCount
                            + " scheduled=" + mDispatchScheduled);
                }
                return;
            }

            // Clamps each axis to [-1, 1], for example (1.7, -0.3) becomes (1.0, -0.3). The
            // neutral test below runs on the clamped values.
            float clampedX = clampAxis(axisX);
            float clampedY = clampAxis(axisY);

            // A neutral sample replaces any pending deflection. If (0.5, 0) and then (0, 0) arrive
            // before a run, only the stop is sent. If (0, 0) and then (0.5, 0) arrive, the stop is
            // sent first and then (0.5, 0).
            if (isNeutralJoystickState(clampedX, clampedY)) {
                mPendingAxisX = 0.0f;
                mPendingAxisY = 0.0f;
                mHasPendingJoystick = false;
                mPendingJoystickRelease = true;
            } else {
                mPendingAxisX = clampedX;
                mPendingAxisY = clampedY;
                mHasPendingJoystick = true;
            }

            if (mJoystickReceivedCount == 1L
                    || mJoystickReceivedCount % TRACE_EVERY == 0L) {
                Log.i(TAG, getPhysicalInputName()
                        + " onJoystick received=" + mJoystickReceivedCount
                        + " axisX=" + clampedX
                        + " axisY=" + clampedY
                        + " pendingStop=" + mPendingJoystickRelease
                        + " scheduled=" + mDispatchScheduled
                        + " uiRuns=" + mUiDispatchRunCount
                        + " dispatched=" + mJoystickDispatchCount);
            }
        }

        // Called after the lock is released, because scheduleDispatch takes the lock itself.
        scheduleDispatch();
    }

    @Override
    public void onRelativeMotion(float deltaX, float deltaY) {
        if (mRelativeMotionSink == null) return;
        if (!isFinite(deltaX) || !isFinite(deltaY)) return;

        synchronized (mLock) {
            if (!mEnabled) return;

            // Deltas add up until the next run, for example (2, 1) then (3, -1) reach the sink
            // once as (5, 0).
            mPendingRelativeX += deltaX;
            mPendingRelativeY += deltaY;
            mHasPendingRelativeMotion = true;
        }

        scheduleDispatch();
    }

    @Override
    public void onOrientation(float rollRadians, float pitchRadians, float yawRadians) {
        // Orientation is not used by this bridge.
    }

    /**
     * Cancels any queued dispatch and posts a one-off runnable that releases the physical input on
     * the UI thread and then zeroes the last axes. It leaves mEnabled unchanged, so later input
     * can schedule again. Until that runnable runs, mDispatchScheduled keeps the value it had, and
     * scheduleDispatch reads it as usual.
     */
    public void release() {
        synchronized (mLock) {
            Log.i(TAG, getPhysicalInputName()
                    + " release received=" + mJoystickReceivedCount
                    + " dispatched=" + mJoystickDispatchCount
                    + " uiRuns=" + mUiDispatchRunCount
                    + " scheduled=" + mDispatchScheduled);
            clearPendingLocked();
        }

        mControlLayout.removeCallbacks(mDispatchRunnable);

        boolean posted = mControlLayout.post(new Runnable() {
            @Override
            public void run() {
                mControlLayout.releasePhysicalJoystickInput(mPhysicalInput);
                synchronized (mLock) {
                    mLastAxisX = 0.0f;
                    mLastAxisY = 0.0f;
                    mJoystickDispatched = false;
                    mDispatchScheduled = false;
                }
            }
        });

        // post returns false when the runnable could not be queued. In that case the state is
        // reset here directly, and releasePhysicalJoystickInput is not called.
        if (!posted) {
            synchronized (mLock) {
                mDispatchScheduled = false;
                mLastAxisX = 0.0f;
                mLastAxisY = 0.0f;
                mJoystickDispatched = false;
            }
            Log.w(TAG, getPhysicalInputName() + " release post FAILED");
        } else {
            Log.i(TAG, getPhysicalInputName() + " release post accepted");
        }
    }

    /**
     * Same as setEnabled(false), so it releases only when the bridge is currently enabled.
     */
    public void close() {
        setEnabled(false);
    }

    /**
     * Returns the value last sent to the layout by the UI thread, not a pending sample. It reads 0
     * after a stop or a completed release.
     */
    public float getLastAxisX() {
        synchronized (mLock) {
            return mLastAxisX;
        }
    }

    public float getLastAxisY() {
        synchronized (mLock) {
            return mLastAxisY;
        }
    }

    /**
     * Claims the scheduled flag under the lock, posts outside it, and clears the flag again if the
     * post fails, so the next sample can try once more.
     */
    private void scheduleDispatch() {
        long requestNumber;

        synchronized (mLock) {
            mScheduleRequestCount++;
            requestNumber = mScheduleRequestCount;

            if (!mEnabled) {
                mScheduleSkippedDisabledCount++;
                if (mScheduleSkippedDisabledCount == 1L
                        || mScheduleSkippedDisabledCount % TRACE_EVERY == 0L) {
                    Log.i(TAG, getPhysicalInputName()
                            + " schedule skipped: disabled"
                            + " count=" + mScheduleSkippedDisabledCount);
                }
                return;
            }

            // A runnable is already queued and will pick up the values just stored, so no second
            // post is needed.
            if (mDispatchScheduled) {
                mScheduleSkippedAlreadyScheduledCount++;
                if (mScheduleSkippedAlreadyScheduledCount == 1L
                        || mScheduleSkippedAlreadyScheduledCount % TRACE_EVERY == 0L) {
                    Log.i(TAG, getPhysicalInputName()
                            + " schedule skipped: already scheduled"
                            + " count=" + mScheduleSkippedAlreadyScheduledCount
                            + " received=" + mJoystickReceivedCount
                            + " uiRuns=" + mUiDispatchRunCount
                            + " dispatched=" + mJoystickDispatchCount);
                }
                return;
            }

            mDispatchScheduled = true;
        }

        boolean posted = mControlLayout.post(mDispatchRunnable);

        synchronized (mLock) {
            if (posted) {
                mPostSuccessCount++;
            } else {
                mPostFailureCount++;
                mDispatchScheduled = false;
            }
        }

        if (!posted) {
            Log.w(TAG, getPhysicalInputName()
                    + " post FAILED scheduleRequest=" + requestNumber
                    + " failures=" + mPostFailureCount);
        } else if (requestNumber == 1L || requestNumber % TRACE_EVERY == 0L) {
            Log.i(TAG, getPhysicalInputName()
                    + " post accepted scheduleRequest=" + requestNumber
                    + " postSuccess=" + mPostSuccessCount);
        }
    }

    /**
     * Runs on the UI thread. The first locked section only counts and traces; the real work starts
     * in the second.
     */
    private void dispatchPendingOnUiThread() {
        synchronized (mLock) {
            mUiDispatchRunCount++;

            if (mUiDispatchRunCount == 1L
                    || mUiDispatchRunCount % TRACE_EVERY == 0L) {
                Log.i(TAG, getPhysicalInputName()
                        + " UI dispatch ENTER uiRuns=" + mUiDispatchRunCount
                        + " received=" + mJoystickReceivedCount
                        + " scheduled=" + mDispatchScheduled
                        + " pendingJoystick=" + mHasPendingJoystick
                        + " pendingStop=" + mPendingJoystickRelease);
            }
        }

        float axisX = 0.0f;
        float axisY = 0.0f;
        float relativeX = 0.0f;
        float relativeY = 0.0f;
        boolean dispatchJoystickRelease = false;
        boolean dispatchJoystick = false;
        boolean dispatchRelative = false;

        synchronized (mLock) {
            // Cleared before the snapshot is taken, so input that arrives during the layout calls
            // below posts a fresh run instead of being stranded.
            mDispatchScheduled = false;

            // The bridge was disabled after this run was posted, so pending input is dropped
            // without any dispatch.
            if (!mEnabled) {
                clearPendingLocked();
                return;
            }

            if (mPendingJoystickRelease) {
                mPendingJoystickRelease = false;
                dispatchJoystickRelease = true;
            }

            if (mHasPendingJoystick) {
                axisX = mPendingAxisX;
                axisY = mPendingAxisY;
                mHasPendingJoystick = false;
                dispatchJoystick = true;
            }

            if (mHasPendingRelativeMotion) {
                relativeX = mPendingRelativeX;
                relativeY = mPendingRelativeY;
                mPendingRelativeX = 0.0f;
                mPendingRelativeY = 0.0f;
                mHasPendingRelativeMotion = false;
                dispatchRelative = true;
            }
        }

        // The stop goes out before any new deflection, so a stop-then-move batch ends with the
        // move applied.
        if (dispatchJoystickRelease) {
            mControlLayout.dispatchPhysicalJoystickInput(mPhysicalInput, 0.0f, 0.0f);

            synchronized (mLock) {
                mLastAxisX = 0.0f;
                mLastAxisY = 0.0f;
                mJoystickDispatched = true;
                mJoystickDispatchCount++;

                Log.i(TAG, getPhysicalInputName()
                        + " dispatchPhysicalJoystickInput CENTER/STOP"
                        + " dispatched=" + mJoystickDispatchCount
                        + " received=" + mJoystickReceivedCount
                        + " uiRuns=" + mUiDispatchRunCount);
            }
        }

        if (dispatchJoystick) {
            mControlLayout.dispatchPhysicalJoystickInput(mPhysicalInput, axisX, axisY);

            synchronized (mLock) {
                mLastAxisX = axisX;
                mLastAxisY = axisY;
                mJoystickDispatched = true;
                mJoystickDispatchCount++;

                if (mJoystickDispatchCount == 1L
                        || mJoystickDispatchCount % TRACE_EVERY == 0L) {
                    Log.i(TAG, getPhysicalInputName()
                            + " dispatchPhysicalJoystickInput dispatched="
                            + mJoystickDispatchCount
                            + " axisX=" + axisX
                            + " axisY=" + axisY
                            + " received=" + mJoystickReceivedCount
                            + " uiRuns=" + mUiDispatchRunCount);
                }
            }
        }

        // The sink check repeats the null test because the relative flag is set only when a sink
        // exists, and dispatch is skipped without one.
        if (dispatchRelative && mRelativeMotionSink != null) {
            mRelativeMotionSink.onWearableRelativeMotion(relativeX, relativeY);

            synchronized (mLock) {
                mRelativeDispatchCount++;
            }
        }

        // If new input arrived during the calls above but no run is queued, the runnable is posted
        // again. The !mDispatchScheduled test avoids a second post when scheduleDispatch has
        // already queued one.
        synchronized (mLock) {
            if (mEnabled
                    && (mPendingJoystickRelease
                    || mHasPendingJoystick
                    || mHasPendingRelativeMotion)
                    && !mDispatchScheduled) {
                mDispatchScheduled = true;
                boolean posted = mControlLayout.post(mDispatchRunnable);

                if (posted) {
                    mPostSuccessCount++;
                } else {
                    mPostFailureCount++;
                    mDispatchScheduled = false;
                    Log.w(TAG, getPhysicalInputName()
                            + " repost FAILED failures=" + mPostFailureCount);
                }
            }
        }
    }

    /**
     * The caller must hold mLock. Only pending input is reset; mDispatchScheduled and the last
     * dispatched axes keep their values.
     */
    private void clearPendingLocked() {
        mPendingAxisX = 0.0f;
        mPendingAxisY = 0.0f;
        mHasPendingJoystick = false;
        mPendingJoystickRelease = false;

        mPendingRelativeX = 0.0f;
        mPendingRelativeY = 0.0f;
        mHasPendingRelativeMotion = false;
    }

    private static void validateWearablePhysicalInput(int physicalInput) {
        if (physicalInput != ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND
                && physicalInput != ControlJoystickData.PHYSICAL_INPUT_RIGHT_BAND) {
            throw new IllegalArgumentException(
                    "physicalInput must be LEFT_BAND or RIGHT_BAND: " + physicalInput
            );
        }
    }

    /**
     * Compares exactly with zero, so a tiny deflection such as (0.001, 0) counts as movement, not
     * as a stop.
     */
    private static boolean isNeutralJoystickState(float x, float y) {
        return x == 0.0f && y == 0.0f;
    }

    private static float clampAxis(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    /**
     * Rejects NaN and both infinities, so only finite values reach the clamp and the sums.
     */
    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
