/*
 * Connects straight to one remembered band address over BLE/GATT and logs what the band reports:
 * state, motion, gestures, battery and signal strength. The address is read from app-private
 * shared preferences. start() resets the counters and runs the first attempt. Each attempt builds
 * a new transport, authentication, protocol and controller, then arms a timeout on a main-looper
 * handler. A timeout, a failure to start, or a disconnect or error that arrives before CONNECTED
 * tears the controller down and goes through scheduleDirectConnectRetryLocked. That method posts
 * another attempt after a delay until the attempt limit is reached, then calls stop(). The handler
 * runnables and the listener's failure paths enter the instance monitor before touching the
 * attempt flags.
 */
package cl.mc3d.phoenix.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

public final class PhoenixBandDiagnosticTest {

    private static final String TAG = "PhoenixBandDirect";
    private static final String PREFS_NAME = "phoenix_band_diagnostic";
    private static final String PREF_LAST_MIBAND5_ADDRESS = "last_miband5_address";
    /**
     * Counts attempts per start() call, because start() and stop() both reset the counter to 0. A
     * run therefore makes at most three connect attempts before it stops itself.
     */
    private static final int MAX_DIRECT_CONNECT_ATTEMPTS = 3;
    /**
     * Posted after each successful connect() call and cancelled when CONNECTED arrives. If it
     * fires first, the attempt counts as failed.
     */
    private static final long DIRECT_CONNECT_TIMEOUT_MS = 10000L;
    /**
     * Pause between tearing down a failed attempt and starting the next one.
     */
    private static final long DIRECT_RETRY_DELAY_MS = 1500L;

    private final Context context;
    private final String authKey;

    /**
     * Both runnables run on the main thread through this handler. Because they enter synchronized
     * methods, they serialize with start(), stop() and the listener's locked sections.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Every retry path checks this flag. Once stop() clears it, a timeout or retry that still
     * fires returns without doing anything.
     */
    private boolean running;
    private boolean deviceSelected;
    /**
     * True from the moment an attempt has a device until that attempt fails, times out or is
     * stopped. Only while it is set do disconnects and errors count as a failed attempt.
     */
    private boolean directConnectAttempt;
    /**
     * Set by the first CONNECTED of the current attempt. After that, the timeout handler and the
     * failure paths leave the connection alone.
     */
    private boolean directConnectConnected;
    /**
     * Lets only one retry be pending at a time, even if more than one failure report arrives for
     * the same attempt.
     */
    private boolean directRetryScheduled;
    private int directConnectAttemptNumber;

    /**
     * Transport of the current attempt, kept so the RSSI request can reach it. Cleanup and stop()
     * set it to null.
     */
    private PhoenixBleTransport transport;

    private PhoenixWearableController controller;

    /**
     * Each runnable is created once, so removeCallbacks can cancel the exact instance that was
     * posted.
     */
    private final Runnable directConnectTimeoutRunnable =
            this::handleDirectConnectTimeout;

    private final Runnable directRetryRunnable =
            this::handleDirectRetry;

    /**
     * A single listener instance is attached to every controller this object creates, so a
     * callback does not identify which attempt it came from. It relies on the attempt flags
     * instead.
     */
    private final PhoenixWearableController.Listener wearableListener =
            new PhoenixWearableController.Listener() {

                @Override
                public void onStateChanged(
                        PhoenixWearableController controller,
                        PhoenixWearableController.State state
                ) {
                    Log.i(TAG, "STATE=" + state);

                    // A CONNECTED during an attempt marks it as connected and cancels both the
                    // timeout and any pending retry. The RSSI request then runs after the lock is
                    // released.
                    if (
                            state == PhoenixWearableController.State.CONNECTED
                    ) {
                        synchronized (
                                PhoenixBandDiagnosticTest.this
                        ) {
                            if (
                                    directConnectAttempt
                            ) {
                                directConnectConnected =
                                        true;

                                directRetryScheduled =
                                        false;

                                handler.removeCallbacks(
                                        directConnectTimeoutRunnable
                                );

                                handler.removeCallbacks(
                                        directRetryRunnable
                                );

                                Log.i(
                                        TAG,
                                        "Remembered Mi Band 5 direct GATT connection established" +
                                                " attempt=" +
                                                directConnectAttemptNumber +
                                                "/" +
                                                MAX_DIRECT_CONNECT_ATTEMPTS
                                );
                            }
                        }

                        requestBlePingSafely();
                    }

                    // Only a drop that happens before CONNECTED, while running and inside an
                    // attempt, tears down and schedules a retry. A disconnect after CONNECTED is
                    // only logged.
                    if (
                            state == PhoenixWearableController.State.DISCONNECTED
                    ) {
                        boolean shouldRetry = false;

                        synchronized (
                                PhoenixBandDiagnosticTest.this
                        ) {
                            if (
                                    running &&
                                            directConnectAttempt &&
                                            !directConnectConnected
                            ) {
                                shouldRetry = true;

                                handler.removeCallbacks(
                                        directConnectTimeoutRunnable
                                );

                                deviceSelected = false;

                                directConnectAttempt = false;

                                directConnectConnected = false;

                                // Disconnects and discards the current controller and transport,
                                // so the next attempt starts from newly built objects.
                                cleanupControllerOnlyLocked();

                                Log.w(
                                        TAG,
                                        "Remembered Mi Band 5 disconnected before CONNECTED"
                                );

                                scheduleDirectConnectRetryLocked(
                                        "disconnected before CONNECTED"
                                );
                            }
                        }

                        // Stops handling here once the attempt has been torn down, so nothing else
                        // acts on this state change.
                        if (
                                shouldRetry
                        ) {
                            return;
                        }
                    }

                    // Reaching READY starts motion input. A failure here is only logged; the
                    // connection stays up and no retry is scheduled.
                    if (
                            state == PhoenixWearableController.State.READY
                    ) {
                        Log.i(
                                TAG,
                                "AUTHENTICATION OK"
                        );

                        Log.i(
                                TAG,
                                "Starting raw motion input"
                        );

                        try {
                            controller.startInput();
                        } catch (
                                Throwable t
                        ) {
                            Log.e(
                                    TAG,
                                    "startInput failed",
                                    t
                            );
                        }
                    }
                }

                @Override
                public void onMotion(
                        PhoenixWearableController controller,
                        float x,
                        float y,
                        float z
                ) {
                    Log.i(
                            TAG,
                            "MOTION x=" + x +
                                    " y=" + y +
                                    " z=" + z
                    );
                }

                @Override
                public void onGesture(
                        PhoenixWearableController controller,
                        PhoenixWearableGesture gesture
                ) {
                    Log.i(
                            TAG,
                            "GESTURE=" + gesture
                    );
                }

                @Override
                public void onBattery(
                        PhoenixWearableController controller,
                        int percentage
                ) {
                    Log.i(
                            TAG,
                            "BATTERY=" + percentage
                    );
                }

                @Override
                public void onRssi(
                        PhoenixWearableController controller,
                        int rssi
                ) {
                    Log.i(
                            TAG,
                            "BLE PING OK rssi=" + rssi + " dBm"
                    );
                }

                // Errors are always logged. Only an error before CONNECTED inside a running
                // attempt gets the same teardown and retry as an early disconnect.
                @Override
                public void onError(
                        PhoenixWearableController controller,
                        Throwable error
                ) {
                    Log.e(
                            TAG,
                            "Wearable error",
                            error
                    );

                    synchronized (
                            PhoenixBandDiagnosticTest.this
                    ) {
                        if (
                                running &&
                                        directConnectAttempt &&
                                        !directConnectConnected
                        ) {
                            handler.removeCallbacks(
                                    directConnectTimeoutRunnable
                            );

                            deviceSelected = false;

                            directConnectAttempt = false;

                            directConnectConnected = false;

                            cleanupControllerOnlyLocked();

                            Log.w(
                                    TAG,
                                    "Remembered Mi Band 5 direct connection failed before CONNECTED"
                            );

                            scheduleDirectConnectRetryLocked(
                                    "wearable error before CONNECTED"
                            );
                        }
                    }
                }
            };

    /**
     * Rejects a null context and a blank key. It keeps the application context so this object does
     * not hold an activity, and stores the key trimmed for the hex parsing done on every attempt.
     */
    public PhoenixBandDiagnosticTest(
            Context context,
            String authKey
    ) {
        if (
                context == null
        ) {
            throw new IllegalArgumentException(
                    "Context cannot be null"
            );
        }

        if (
                authKey == null ||
                        authKey.trim().isEmpty()
        ) {
            throw new IllegalArgumentException(
                    "Mi Band auth key cannot be empty"
            );
        }

        this.context =
                context.getApplicationContext();

        this.authKey =
                authKey.trim();
    }

    /**
     * A null or blank initial address is ignored. Any other value goes through
     * setRememberedDeviceAddress, so an invalid address makes this constructor throw.
     */
    public PhoenixBandDiagnosticTest(
            Context context,
            String authKey,
            String initialDeviceAddress
    ) {
        this(
                context,
                authKey
        );

        if (
                initialDeviceAddress != null &&
                        !initialDeviceAddress.trim().isEmpty()
        ) {
            setRememberedDeviceAddress(
                    initialDeviceAddress
            );
        }
    }

    /**
     * Trims and upper-cases the address (Locale.US) before BluetoothAdapter.checkBluetoothAddress,
     * which accepts only upper-case colon-separated hex. A lower-case address therefore passes
     * once upper-cased. apply() writes in the background, and the next attempt reads the stored
     * value back.
     */
    public synchronized void setRememberedDeviceAddress(
            String address
    ) {
        if (
                address == null
        ) {
            throw new IllegalArgumentException(
                    "Mi Band Bluetooth address cannot be null"
            );
        }

        String normalized =
                normalizeBluetoothAddress(
                        address
                );

        if (
                !BluetoothAdapter.checkBluetoothAddress(
                        normalized
                )
        ) {
            throw new IllegalArgumentException(
                    "Invalid Mi Band Bluetooth address"
            );
        }

        try {
            getDiagnosticPreferences()
                    .edit()
                    .putString(
                            PREF_LAST_MIBAND5_ADDRESS,
                            normalized
                    )
                    .apply();

            Log.i(
                    TAG,
                    "Mi Band 5 address configured for direct reconnect"
            );
        } catch (
                Throwable t
        ) {
            // Any storage failure is rethrown as IllegalStateException, so callers see one
            // exception type for a failed save.
            throw new IllegalStateException(
                    "Could not store Mi Band Bluetooth address",
                    t
            );
        }
    }

    /**
     * Failures while removing the entry are swallowed by the helper, so this method always logs
     * success.
     */
    public synchronized void clearRememberedDeviceAddress() {
        clearRememberedMiBand5Address();

        Log.i(
                TAG,
                "Remembered Mi Band 5 address cleared"
        );
    }

    /**
     * Returns true only when a stored value exists and still passes normalization and address
     * validation.
     */
    public synchronized boolean hasRememberedDeviceAddress() {
        return getRememberedMiBand5Address() != null;
    }

    /**
     * A call while already running does nothing. Otherwise the counters and flags are reset so
     * this run gets the full attempt budget.
     */
    public synchronized void start() {
        if (
                running
        ) {
            Log.i(
                    TAG,
                    "Diagnostic already running"
            );

            return;
        }

        running = true;

        deviceSelected = false;

        Log.i(
                TAG,
                "========================================"
        );

        Log.i(
                TAG,
                "DIRECT BLE DIAGNOSTIC START"
        );

        Log.i(
                TAG,
                "No AWT/GLFW/control events will be generated"
        );

        Log.i(
                TAG,
                "========================================"
        );

        directConnectAttemptNumber = 0;

        directConnectAttempt = false;

        directConnectConnected = false;

        directRetryScheduled = false;

        // The first attempt runs on the caller's thread. Later attempts run on the main looper
        // through the retry runnable.
        startDirectConnectAttemptLocked();
    }

    /**
     * Cancels any posted timeout or retry first, so only one of each can belong to the attempt
     * being started. A missing address, a missing adapter or a failing getRemoteDevice call stops
     * the whole diagnostic instead of retrying.
     */
    private synchronized void startDirectConnectAttemptLocked() {
        if (
                !running
        ) {
            return;
        }

        handler.removeCallbacks(
                directConnectTimeoutRunnable
        );

        handler.removeCallbacks(
                directRetryRunnable
        );

        directRetryScheduled = false;

        String address =
                getRememberedMiBand5Address();

        if (
                address == null ||
                        address.trim().isEmpty()
        ) {
            Log.e(
                    TAG,
                    "Mi Band 5 Bluetooth address not configured; direct connection cannot start"
            );

            stop();

            return;
        }

        BluetoothAdapter adapter =
                getBluetoothAdapterSafely();

        if (
                adapter == null
        ) {
            Log.e(
                    TAG,
                    "Bluetooth adapter unavailable; direct connection cannot start"
            );

            stop();

            return;
        }

        BluetoothDevice device;

        try {
            device =
                    adapter.getRemoteDevice(
                            address
                    );
        } catch (
                Throwable t
        ) {
            Log.e(
                    TAG,
                    "Configured Mi Band 5 Bluetooth address is invalid/unavailable",
                    t
            );

            stop();

            return;
        }

        // Incremented only after a device is obtained, so the setup failures above use up no
        // attempt. With a limit of 3, attempts are numbered 1, 2 and 3.
        directConnectAttemptNumber =
                directConnectAttemptNumber + 1;

        directConnectAttempt = true;

        directConnectConnected = false;

        deviceSelected = true;

        Log.i(
                TAG,
                "Starting direct GATT attempt " +
                        directConnectAttemptNumber +
                        "/" +
                        MAX_DIRECT_CONNECT_ATTEMPTS
        );

        Log.i(
                TAG,
                "Trying remembered Mi Band 5 directly through BLE/GATT"
        );

        Log.i(
                TAG,
                "Remembered Mi Band 5 address available"
        );

        // The timeout is posted only after createControllerAndConnect returns normally. If it
        // throws, the catch cleans up and schedules a retry without arming a timeout.
        try {
            createControllerAndConnect(
                    device,
                    "remembered-device"
            );

            handler.postDelayed(
                    directConnectTimeoutRunnable,
                    DIRECT_CONNECT_TIMEOUT_MS
            );
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "Direct GATT connection could not be started",
                    t
            );

            directConnectAttempt = false;

            directConnectConnected = false;

            deviceSelected = false;

            cleanupControllerOnlyLocked();

            scheduleDirectConnectRetryLocked(
                    "GATT start failure"
            );
        }
    }

    /**
     * Returns early if the diagnostic was stopped, the attempt already ended or CONNECTED arrived.
     * This covers a timeout that fires after the state changed but before it was cancelled.
     */
    private synchronized void handleDirectConnectTimeout() {
        if (
                !running ||
                        !directConnectAttempt ||
                        directConnectConnected
        ) {
            return;
        }

        Log.w(
                TAG,
                "Direct GATT connection timed out attempt=" +
                        directConnectAttemptNumber +
                        "/" +
                        MAX_DIRECT_CONNECT_ATTEMPTS
        );

        directConnectAttempt = false;

        directConnectConnected = false;

        deviceSelected = false;

        cleanupControllerOnlyLocked();

        scheduleDirectConnectRetryLocked(
                "connection timeout"
        );
    }

    /**
     * Does nothing when stopped or when a retry is already pending. After attempt 1 fails, the
     * counter is 1, so it logs retry 2/3 and posts it in 1500 ms. After attempt 3 fails, 3 >= 3,
     * so it calls stop(), which resets the counter to 0.
     */
    private synchronized void scheduleDirectConnectRetryLocked(
            String reason
    ) {
        if (
                !running
        ) {
            return;
        }

        if (
                directRetryScheduled
        ) {
            return;
        }

        handler.removeCallbacks(
                directConnectTimeoutRunnable
        );

        if (
                directConnectAttemptNumber >=
                        MAX_DIRECT_CONNECT_ATTEMPTS
        ) {
            Log.w(
                    TAG,
                    "Direct GATT attempts exhausted after " +
                            directConnectAttemptNumber +
                            " attempts" +
                            (
                                    reason == null
                                            ? ""
                                            : " reason=" + reason
                            )
            );

            // stop() is synchronized on the same monitor, which this thread already holds, so the
            // call re-enters it directly.
            stop();

            return;
        }

        directRetryScheduled = true;

        Log.i(
                TAG,
                "Scheduling direct GATT retry " +
                        (
                                directConnectAttemptNumber + 1
                        ) +
                        "/" +
                        MAX_DIRECT_CONNECT_ATTEMPTS +
                        " in " +
                        DIRECT_RETRY_DELAY_MS +
                        " ms" +
                        (
                                reason == null
                                        ? ""
                                        : " reason=" + reason
                        )
        );

        handler.postDelayed(
                directRetryRunnable,
                DIRECT_RETRY_DELAY_MS
        );
    }

    /**
     * Clears the pending-retry flag before starting the next attempt, so that attempt's own
     * failure can schedule a new retry.
     */
    private synchronized void handleDirectRetry() {
        if (
                !running
        ) {
            return;
        }

        directRetryScheduled = false;

        startDirectConnectAttemptLocked();
    }

    /**
     * Returns null when the Bluetooth service is missing or the lookup throws. getAdapter() itself
     * can also return null, and the caller treats every null the same way.
     */
    private BluetoothAdapter getBluetoothAdapterSafely() {
        try {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(
                            Context.BLUETOOTH_SERVICE
                    );

            if (
                    bluetoothManager == null
            ) {
                return null;
            }

            return bluetoothManager.getAdapter();
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "Could not access Bluetooth adapter",
                    t
            );

            return null;
        }
    }

    /**
     * One private preferences file holds only the remembered address.
     */
    private SharedPreferences getDiagnosticPreferences() {
        return context.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
    }

    /**
     * Returns null for a missing, blank or invalid stored value, or when reading fails. Callers
     * can therefore treat null as "no address configured".
     */
    private String getRememberedMiBand5Address() {
        try {
            String value =
                    getDiagnosticPreferences()
                            .getString(
                                    PREF_LAST_MIBAND5_ADDRESS,
                                    null
                            );

            if (
                    value == null
            ) {
                return null;
            }

            value =
                    normalizeBluetoothAddress(
                            value
                    );

            if (
                    value.isEmpty() ||
                            !BluetoothAdapter.checkBluetoothAddress(
                                    value
                            )
            ) {
                return null;
            }

            return value;
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "Could not read remembered Mi Band 5 address",
                    t
            );

            return null;
        }
    }

    /**
     * Maps null to the empty string, which then fails address validation, so callers need no
     * separate null branch.
     */
    private String normalizeBluetoothAddress(
            String address
    ) {
        if (
                address == null
        ) {
            return "";
        }

        return address.trim().toUpperCase(
                Locale.US
        );
    }

    /**
     * Removal errors are deliberately swallowed.
     */
    private void clearRememberedMiBand5Address() {
        try {
            getDiagnosticPreferences()
                    .edit()
                    .remove(
                            PREF_LAST_MIBAND5_ADDRESS
                    )
                    .apply();
        } catch (
                Throwable ignored
        ) {
        }
    }

    /**
     * Builds everything from scratch for each attempt: a new transport, authentication parsed from
     * the hex key, a protocol and a controller. Any exception from these steps or from connect()
     * propagates to the catch in startDirectConnectAttemptLocked.
     */
    private void createControllerAndConnect(
            BluetoothDevice device,
            String source
    ) {
        if (
                device == null
        ) {
            throw new IllegalArgumentException(
                    "Bluetooth device cannot be null"
            );
        }

        transport =
                new PhoenixAndroidBleTransport(
                        context
                );

        PhoenixBandAuthentication authentication =
                PhoenixHuamiAuthentication.fromHex(
                        authKey
                );

        PhoenixMiBand5Protocol miBand5Protocol =
                new PhoenixMiBand5Protocol(
                        authentication
                );

        miBand5Protocol.useGyroscopeOnlyForDiagnostic();

        controller =
                new PhoenixBandControllerImpl(
                        device,
                        transport,
                        miBand5Protocol
                );

        // The listener is attached before connect(), so state changes raised while connecting can
        // reach it.
        controller.setListener(
                wearableListener
        );

        Log.i(
                TAG,
                "Connecting directly through BLE/GATT" +
                        " source=" +
                        source
        );

        controller.connect();
    }

    /**
     * Callers hold the monitor. stopInput and disconnect each have their own try, so a failing
     * stopInput does not skip disconnect. Both fields are nulled whatever happens.
     */
    private void cleanupControllerOnlyLocked() {
        try {
            if (
                    controller != null
            ) {
                try {
                    controller.stopInput();
                } catch (
                        Throwable ignored
                ) {
                }

                try {
                    controller.disconnect();
                } catch (
                        Throwable ignored
                ) {
                }
            }
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "Could not clean current wearable controller",
                    t
            );
        }

        controller = null;
        transport = null;
    }

    /**
     * Copies the field into a local, so cleanup nulling the transport meanwhile does not change
     * which object this call uses. getMethod finds only a public no-argument method. A Boolean
     * false result is logged as a rejection, and other return values are ignored.
     */
    private void requestBlePingSafely() {
        PhoenixBleTransport currentTransport =
                transport;

        if (
                currentTransport == null
        ) {
            Log.w(
                    TAG,
                    "BLE PING unavailable - transport is null"
            );

            return;
        }

        try {
            // readRemoteRssi() is not part of the transport interface, so it is looked up reflectively
            Method method =
                    currentTransport.getClass()
                            .getMethod(
                                    "readRemoteRssi"
                            );

            Log.i(
                    TAG,
                    "BLE PING request"
            );

            Object result =
                    method.invoke(
                            currentTransport
                    );

            if (
                    result instanceof Boolean &&
                            !((Boolean) result)
            ) {
                Log.w(
                        TAG,
                        "BLE PING request rejected by transport"
                );
            }
        } catch (
                NoSuchMethodException e
        ) {
            Log.i(
                    TAG,
                    "BLE PING unavailable - current transport does not expose readRemoteRssi()"
            );
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "BLE PING request failed; continuing normal wearable flow",
                    t
            );
        }
    }

    /**
     * Does nothing when not running. It clears every flag and cancels both runnables before
     * disconnecting, so no timeout or retry can start a new attempt afterwards. Resetting the
     * counter gives the next start() a full budget.
     */
    public synchronized void stop() {
        if (
                !running
        ) {
            return;
        }

        running = false;

        deviceSelected = false;

        handler.removeCallbacks(
                directConnectTimeoutRunnable
        );

        handler.removeCallbacks(
                directRetryRunnable
        );

        directConnectAttempt = false;

        directConnectConnected = false;

        directRetryScheduled = false;

        Log.i(
                TAG,
                "DIRECT BLE DIAGNOSTIC STOP"
        );

        try {
            if (
                    controller != null
            ) {
                try {
                    controller.stopInput();
                } catch (
                        Throwable ignored
                ) {
                }

                // Unlike in cleanup, a failure here is only logged by the outer catch, and the
                // fields are still nulled below.
                controller.disconnect();
            }
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "Could not disconnect wearable cleanly",
                    t
            );
        }

        controller = null;
        transport = null;

        directConnectAttemptNumber = 0;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
