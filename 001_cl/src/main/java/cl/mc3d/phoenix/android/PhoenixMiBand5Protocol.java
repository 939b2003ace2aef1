/*
 * Runs a wearable band's sensor stream over BLE. It identifies the device from its GATT
 * characteristics and hands pairing to a PhoenixBandAuthentication. It then enables control and
 * data notifications and drives a multi-step start handshake on the control characteristic. The
 * required order is initialize, then authenticate; a successful authentication starts the
 * notification chain in onNotificationEnabled, which ends in notifyReady, and only after that does
 * startInput pass its checks. SENSOR_DATA frames are decoded by the configured sensor mask into
 * normalized accelerometer values or scaled gyroscope rates for the listener. Delayed steps run as
 * Runnables on a main-looper Handler, including a watchdog that restarts a stalled stream once on
 * the same connection.
 */
package cl.mc3d.phoenix.android;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.UUID;

/**
 * Also acts as the authentication listener: initialize registers this object with the
 * authenticator, so onAuthenticationSucceeded and onAuthenticationFailed arrive here and drive the
 * next steps.
 */
public class PhoenixMiBand5Protocol implements PhoenixBandProtocol, PhoenixBandAuthentication.Listener {
    private static final String TAG = "PhoenixMiBand5";

    public static final UUID SERVICE_HUAMI = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_HUAMI_AUTH = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");

    public static final UUID SENSOR_CONTROL = UUID.fromString("00000001-0000-3512-2118-0009af100700");
    public static final UUID SENSOR_DATA = UUID.fromString("00000002-0000-3512-2118-0009af100700");

    /**
     * Only bit 0x01 and bit 0x10 are recognised, so together they give three valid masks: 0x01,
     * 0x10 and 0x11.
     */
    public static final int SENSOR_MASK_GSENSOR = 0x00000001;
    public static final int SENSOR_MASK_GYRO = 0x00000010;
    private static final int SUPPORTED_SENSOR_MASK = SENSOR_MASK_GSENSOR | SENSOR_MASK_GYRO;
    /**
     * Used both as the byte-0 type of gyroscope sample frames and as the byte-2 sensor type inside
     * 0x07 metadata frames.
     */
    private static final int GYRO_METADATA_SENSOR_TYPE = 0x04;
    /**
     * Start phases advance IDLE, WAIT_FIRST_CONTROL_RESPONSE, WAIT_EXTENDED_CONTROL_RESPONSE (only
     * when the band reports mode 0x02), DISABLING_CONTROL_NOTIFICATIONS, WAIT_SENSOR_DATA; every
     * failure path drops back to IDLE.
     */
    private static final int SENSOR_START_IDLE = 0;
    private static final int SENSOR_START_WAIT_FIRST_CONTROL_RESPONSE = 1;
    private static final int SENSOR_START_WAIT_EXTENDED_CONTROL_RESPONSE = 2;
    private static final int SENSOR_START_DISABLING_CONTROL_NOTIFICATIONS = 3;
    private static final int SENSOR_START_WAIT_SENSOR_DATA = 4;
    /**
     * Gap between confirmation that SENSOR_CONTROL notifications are off and the final 0x02 write.
     */
    private static final long SENSOR_FINAL_COMMAND_DELAY_MS = 40L;

    private final PhoenixBandAuthentication authentication;

    private PhoenixBleTransport transport;
    private PhoenixBandProtocol.Listener listener;
    private boolean initialized;
    private boolean authenticated;
    private boolean sensorControlNotificationsReady;
    private boolean sensorDataNotificationsReady;
    private boolean sensorNotificationsReady;
    private boolean inputStarted;
    /**
     * Neither initialize nor reset touches the mask, so the choice carries over to later
     * connections; change it only while input is stopped.
     */
    private int sensorMask = SENSOR_MASK_GSENSOR;
    /**
     * NaN means no scale is set; gyroscope samples are then counted and logged but never delivered
     * to the listener.
     */
    private float gyroscopeRadiansPerSecondPerLsb = Float.NaN;
    /**
     * -1 means no metadata frame has been seen yet, so the first one only sets the baseline and
     * yields no rate.
     */
    private long lastGyroscopeMetadataTimestampMs = -1L;
    private int gyroscopeSamplesSinceMetadata;
    private float estimatedGyroscopeSampleRateHz = Float.NaN;
    private int sensorStartPhase = SENSOR_START_IDLE;
    /**
     * Counts SENSOR_CONTROL responses since startInput; it only feeds log lines and never chooses
     * a branch.
     */
    private int sensorControlResponseCount;
    /**
     * Tells onNotificationEnabled that the next SENSOR_CONTROL callback confirms a disable rather
     * than an enable, and keeps a second disable from being issued.
     */
    private boolean sensorControlDisablePending;
    /**
     * Bound to the main looper, so the watchdog, the restart and the final start command all run
     * on the main thread, one after another.
     */
    private final Handler sensorHandler = new Handler(Looper.getMainLooper());
    private static final long SENSOR_STREAM_WATCHDOG_INTERVAL_MS = 500L;
    // Silencio máximo de SENSOR_DATA antes de reiniciar el stream localmente.
    private static final long SENSOR_STREAM_STALL_TIMEOUT_MS = 2500L;
    private static final long SENSOR_STREAM_LOCAL_RESTART_DELAY_MS = 100L;
    /**
     * Volatile because it is read from the main-looper Runnables and may be written on whatever
     * thread delivers characteristic callbacks.
     */
    private volatile long lastSensorDataElapsedRealtimeMs;
    private volatile boolean sensorStreamRecoveryInProgress;
    /**
     * Counts recovery attempts for logging; cleared when data resumes, on stopInput, on initialize
     * and on reset.
     */
    private int sensorStreamRecoveryCount;
    /**
     * Polls every 500 ms while input runs. Example: last frame at t=10000, ticks at 12000 (2000 ms
     * silent, keep polling) and 12500 (2500 ms, not below the limit), so recovery starts at 12500.
     */
    private final Runnable sensorStreamWatchdog = new Runnable() {
        @Override
        public void run() {
            // Once input stops or the transport is gone, the watchdog returns without
            // rescheduling, so it dies by itself.
            if (!initialized || !inputStarted || transport == null) {
                return;
            }
            // Silence is only measured once the final start command has been sent; during the
            // handshake the watchdog just keeps polling.
            if (sensorStartPhase != SENSOR_START_WAIT_SENSOR_DATA) {
                sensorHandler.postDelayed(this, SENSOR_STREAM_WATCHDOG_INTERVAL_MS);
                return;
            }
            long last = lastSensorDataElapsedRealtimeMs;
            long now = SystemClock.elapsedRealtime();
            // Zero means no baseline yet, so the current time is taken as the start of the silence
            // window instead of reporting a huge gap.
            if (last <= 0L) {
                lastSensorDataElapsedRealtimeMs = now;
                sensorHandler.postDelayed(this, SENSOR_STREAM_WATCHDOG_INTERVAL_MS);
                return;
            }
            long silentForMs = now - last;
            if (silentForMs < SENSOR_STREAM_STALL_TIMEOUT_MS) {
                sensorHandler.postDelayed(this, SENSOR_STREAM_WATCHDOG_INTERVAL_MS);
                return;
            }
            // One local restart has already been tried and data is still missing, so the watchdog
            // gives up, clears every pending step and reports an error instead of looping through
            // restarts.
            if (sensorStreamRecoveryInProgress) {
                Log.w(TAG, "SENSOR_DATA did not recover after local stream restart silenceMs=" + silentForMs);
                inputStarted = false;
                sensorStartPhase = SENSOR_START_IDLE;
                sensorControlDisablePending = false;
                sensorHandler.removeCallbacks(finalSensorStartCommand);
                sensorHandler.removeCallbacks(sensorStreamWatchdog);
                sensorStreamRecoveryInProgress = false;
                notifyError(new IllegalStateException("Mi Band 5 SENSOR_DATA stream stalled after local restart"));
                return;
            }
            // First stall: the recovery stops the stream and schedules the notification restart;
            // the watchdog is not rescheduled here because the recovery cancels it.
            beginLocalSensorStreamRecovery(silentForMs);
        }
    };
    // Reinicio local: vuelve a habilitar las notificaciones de SENSOR_CONTROL
    // sobre el GATT actual tras un corte del stream de SENSOR_DATA.
    private final Runnable restartSensorNotifications = new Runnable() {
        @Override
        public void run() {
            // Skips the restart if stopInput, initialize, reset or a failed authentication cleared
            // the recovery flag during the 100 ms delay.
            if (!sensorStreamRecoveryInProgress || !initialized || transport == null) {
                return;
            }
            // Both this object's flag and the authenticator's own state must agree before touching
            // the GATT again.
            if (!authenticated || !authentication.isAuthenticated()) {
                sensorStreamRecoveryInProgress = false;
                notifyError(new IllegalStateException(
                    "Mi Band 5 authentication unavailable during sensor-stream recovery"));
                return;
            }
            try {
                Log.i(TAG, "Recovering SENSOR_DATA: enabling SENSOR_CONTROL notifications");
                // Rejoins the normal chain: its completion arrives in onNotificationEnabled, which
                // re-enables SENSOR_DATA and calls notifyReady; the stream only resumes once
                // startInput runs again, because the recovery set inputStarted to false.
                transport.enableNotifications(SENSOR_CONTROL);
            } catch (Throwable error) {
                sensorStreamRecoveryInProgress = false;
                notifyError(error);
            }
        }
    };

    /**
     * Last handshake step, posted 40 ms after the control-notification disable is confirmed.
     */
    private final Runnable finalSensorStartCommand = new Runnable() {
        @Override
        public void run() {
            // stopInput and the recovery cancel this Runnable, but the check also covers a post
            // that has already been dequeued.
            if (!inputStarted || transport == null) {
                return;
            }
            try {
                // The phase is set before the write, so a SENSOR_DATA frame arriving right after
                // it counts as post-handshake data, which can end a recovery.
                sensorStartPhase = SENSOR_START_WAIT_SENSOR_DATA;
                Log.i(TAG, "TX SENSOR START FINAL: 02");
                transport.writeWithoutResponse(SENSOR_CONTROL, new byte[] { 0x02 });
                // Seeds the silence clock at the moment of the final write, so the 2500 ms limit
                // counts from here rather than from an old frame.
                lastSensorDataElapsedRealtimeMs = SystemClock.elapsedRealtime();
                armSensorStreamWatchdog();
                Log.i(TAG, "Notify-compatible sensor handshake complete; waiting for SENSOR_DATA");
            } catch (Throwable error) {
                inputStarted = false;
                sensorStartPhase = SENSOR_START_IDLE;
                notifyError(error);
            }
        }
    };

    public PhoenixMiBand5Protocol(PhoenixBandAuthentication authentication) {
        // A null authenticator is rejected at once because every path later calls into it without
        // a check.
        if (authentication == null) {
            throw new IllegalArgumentException("Authentication cannot be null");
        }
        this.authentication = authentication;
    }

    @Override
    public boolean supports(BluetoothDevice device, PhoenixBleTransport transport) {
        if (transport == null) {
            Log.d(TAG, "Cannot identify Mi Band 5: transport is null");
            return false;
        }
        try {
            boolean hasSensorControl = transport.hasCharacteristic(SENSOR_CONTROL);
            boolean hasSensorData = transport.hasCharacteristic(SENSOR_DATA);
            boolean hasAuthentication = transport.hasCharacteristic(PhoenixHuamiAuthentication.AUTH_CHARACTERISTIC);

            Log.d(TAG, "Mi Band 5 GATT fingerprint: control=" + hasSensorControl + " data=" + hasSensorData + " auth=" + hasAuthentication);

            if (hasSensorControl && hasSensorData && hasAuthentication) {
                Log.i(TAG, "Device recognized as compatible Mi Band 5/Huami device from GATT");
                return true;
            }

            Log.d(TAG, "Device does not expose expected Mi Band 5 characteristics");
            return false;
        } catch (Throwable error) {
            Log.w(TAG, "Could not fingerprint Mi Band 5 from GATT", error);
            return false;
        }
    }

    @Override
    public String getManufacturer() {
        return "Xiaomi / Huami";
    }

    @Override
    public String getModel() {
        return "Mi Band 5";
    }

    @Override
    public void initialize(PhoenixBleTransport transport, PhoenixBandProtocol.Listener listener) {
        if (transport == null) {
            throw new IllegalArgumentException("BLE transport cannot be null");
        }
        this.transport = transport;
        this.listener = listener;
        this.initialized = true;
        this.authenticated = false;
        this.sensorControlNotificationsReady = false;
        this.sensorDataNotificationsReady = false;
        this.sensorNotificationsReady = false;
        this.inputStarted = false;
        this.sensorStartPhase = SENSOR_START_IDLE;
        this.sensorControlDisablePending = false;
        this.sensorControlResponseCount = 0;
        resetGyroscopeRuntimeState();
        sensorHandler.removeCallbacks(finalSensorStartCommand);
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        sensorHandler.removeCallbacks(restartSensorNotifications);
        lastSensorDataElapsedRealtimeMs = 0L;
        sensorStreamRecoveryInProgress = false;
        sensorStreamRecoveryCount = 0;

        // Done last, after state is cleared, so any early callback from the authenticator sees a
        // clean protocol object.
        authentication.initialize(transport, this);
        Log.i(TAG, "Mi Band 5 protocol initialized");
    }

    @Override
    public void authenticate() {
        if (!initialized) {
            notifyError(new IllegalStateException("Mi Band 5 protocol not initialized"));
            return;
        }

        if (transport == null) {
            notifyError(new IllegalStateException("BLE transport unavailable"));
            return;
        }

        Log.i(TAG, "Starting Mi Band authentication");
        try {
            authentication.start();
        } catch (Throwable error) {
            notifyError(error);
        }
    }

    @Override
    public void startInput() {
        if (!initialized) {
            throw new IllegalStateException("Mi Band 5 protocol not initialized");
        }

        if (transport == null) {
            throw new IllegalStateException("BLE transport unavailable");
        }

        if (!authenticated || !authentication.isAuthenticated()) {
            throw new IllegalStateException("Mi Band 5 is not authenticated");
        }

        if (!sensorNotificationsReady) {
            throw new IllegalStateException("Mi Band 5 sensor notifications are not ready");
        }

        if (inputStarted) {
            Log.d(TAG, "Sensor input already running");
            return;
        }

        // The state is set before the write so the first SENSOR_CONTROL response, which may arrive
        // quickly, is matched to WAIT_FIRST_CONTROL_RESPONSE.
        inputStarted = true;
        sensorControlResponseCount = 0;
        sensorControlDisablePending = false;
        sensorStartPhase = SENSOR_START_WAIT_FIRST_CONTROL_RESPONSE;
        sensorHandler.removeCallbacks(finalSensorStartCommand);
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        // Zero tells the watchdog there is no baseline; the real baseline is set when the final
        // command is written.
        lastSensorDataElapsedRealtimeMs = 0L;
        try {
            Log.i(TAG, "TX SENSOR START 1: 01 01 19");
            transport.writeWithoutResponse(SENSOR_CONTROL, new byte[] { 0x01, 0x01, 0x19 });
            Log.i(TAG, "Waiting for first SENSOR_CONTROL response before Notify-compatible extended GSENSOR command");
        } catch (Throwable error) {
            inputStarted = false;
            sensorStartPhase = SENSOR_START_IDLE;
            notifyError(error);
        }
    }

    @Override
    public void stopInput() {
        sensorHandler.removeCallbacks(finalSensorStartCommand);
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        sensorHandler.removeCallbacks(restartSensorNotifications);
        lastSensorDataElapsedRealtimeMs = 0L;
        sensorStreamRecoveryInProgress = false;
        sensorStreamRecoveryCount = 0;
        // The stop command 0x03 is sent only if a start was actually issued; a failed write is
        // logged, not reported, since input is already marked stopped.
        if (!inputStarted) {
            return;
        }

        inputStarted = false;
        sensorStartPhase = SENSOR_START_IDLE;
        sensorControlResponseCount = 0;
        sensorControlDisablePending = false;
        if (transport == null) {
            return;
        }

        try {
            Log.i(TAG, "TX SENSOR STOP: 03");
            transport.writeWithoutResponse(SENSOR_CONTROL, new byte[] { 0x03 });
        } catch (Throwable error) {
            Log.w(TAG, "Could not stop Mi Band sensor stream", error);
        }
    }

    @Override
    public void vibrate(int milliseconds) {
        Log.d(TAG, "vibrate(" + milliseconds + ") ignored during diagnostic phase");
    }

    @Override
    public void onCharacteristicChanged(UUID characteristic, byte[] value) {
        if (characteristic == null || value == null) {
            return;
        }

        try {
            authentication.onCharacteristicChanged(characteristic, value);
        } catch (Throwable error) {
            notifyError(error);
            return;
        }

        if (SENSOR_CONTROL.equals(characteristic)) {
            Log.i(TAG, "RX SENSOR CONTROL length=" + value.length + " data=" + toHex(value));
            handleSensorControlResponse(value);
            return;
        }

        if (SENSOR_DATA.equals(characteristic)) {
            // Refreshed before any parsing, so even frames that are skipped or unrecognised keep
            // the watchdog from firing.
            lastSensorDataElapsedRealtimeMs = SystemClock.elapsedRealtime();
            // Recovery counts as finished only once data arrives after the final command, not for
            // frames that trickle in during the restart handshake.
            if (sensorStreamRecoveryInProgress && sensorStartPhase == SENSOR_START_WAIT_SENSOR_DATA) {
                Log.i(TAG, "SENSOR_DATA stream recovered recoveryCount=" + sensorStreamRecoveryCount);
                sensorStreamRecoveryInProgress = false;
                sensorStreamRecoveryCount = 0;
            }
            if (inputStarted && sensorStartPhase != SENSOR_START_WAIT_SENSOR_DATA) {
                Log.d(TAG, "SENSOR_DATA received before handshake completion phase=" + sensorStartPhase
                    + "; keeping current phase");
            }
            Log.i(TAG, "RX SENSOR DATA length=" + value.length + " data=" + toHex(value));
            // Exact matches on the mask: 0x01 goes to the accelerometer parser, 0x10 to the
            // gyroscope parser, 0x11 to the combined dispatcher.
            if (sensorMask == SENSOR_MASK_GSENSOR) {
                parseMotion(value);
            } else if (sensorMask == SENSOR_MASK_GYRO) {
                parseGyroscope(value);
            } else if (sensorMask == SUPPORTED_SENSOR_MASK) {
                parseCombinedSensorData(value);
            } else {
                Log.w(TAG, "Unsupported SENSOR_DATA mask=" + sensorMaskName(sensorMask)
                    + " length=" + value.length + " raw=" + toHex(value));
            }
        }
    }

    /**
     * Removes any queued copy first, so repeated arming never leaves two watchdogs polling.
     */
    private void armSensorStreamWatchdog() {
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        if (!initialized || !inputStarted || transport == null) {
            return;
        }
        sensorHandler.postDelayed(sensorStreamWatchdog, SENSOR_STREAM_WATCHDOG_INTERVAL_MS);
    }

    /**
     * Stops the stream and clears both notification-ready flags, so that restarting notifications
     * rebuilds readiness exactly as after authentication. The 0x03 write is best effort; the
     * restart is scheduled even if it fails.
     */
    private void beginLocalSensorStreamRecovery(long silentForMs) {
        if (sensorStreamRecoveryInProgress || !initialized || transport == null) {
            return;
        }
        sensorStreamRecoveryInProgress = true;
        sensorStreamRecoveryCount++;
        Log.w(TAG, "SENSOR_DATA stream stalled silenceMs=" + silentForMs
            + "; restarting sensor stream on current GATT recoveryCount=" + sensorStreamRecoveryCount);
        sensorHandler.removeCallbacks(finalSensorStartCommand);
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        sensorHandler.removeCallbacks(restartSensorNotifications);
        // Clearing inputStarted makes control responses during recovery get ignored and lets
        // startInput run again later.
        inputStarted = false;
        sensorStartPhase = SENSOR_START_IDLE;
        sensorControlResponseCount = 0;
        sensorControlDisablePending = false;
        sensorControlNotificationsReady = false;
        sensorDataNotificationsReady = false;
        sensorNotificationsReady = false;
        lastSensorDataElapsedRealtimeMs = 0L;

        try {
            Log.i(TAG, "TX SENSOR RECOVERY STOP: 03");
            transport.writeWithoutResponse(SENSOR_CONTROL, new byte[] { 0x03 });
        } catch (Throwable stopError) {
            Log.w(TAG, "Could not send sensor stop before local recovery", stopError);
        }
        // The 100 ms gap separates the stop command from re-enabling SENSOR_CONTROL notifications.
        sensorHandler.postDelayed(restartSensorNotifications, SENSOR_STREAM_LOCAL_RESTART_DELAY_MS);
    }

    private void handleSensorControlResponse(byte[] value) {
        // Responses that arrive outside a start handshake, for example after stopInput, are logged
        // and dropped.
        if (!inputStarted) {
            Log.d(TAG, "SENSOR_CONTROL response received while input is not running");
            return;
        }

        sensorControlResponseCount++;
        Log.i(TAG, "SENSOR_CONTROL response #" + sensorControlResponseCount
            + " phase=" + sensorStartPhase);

        if (sensorStartPhase == SENSOR_START_WAIT_FIRST_CONTROL_RESPONSE) {
            int protocolMode = -1;
            // Mode is read only from a frame at least 4 bytes long whose first byte is 0x10;
            // anything else leaves -1, which ends up as an unsupported-mode error.
            if (value.length >= 4 && (value[0] & 0xFF) == 0x10) {
                protocolMode = value[3] & 0xFF;
            }
            Log.i(TAG, "Notify-compatible sensor protocol mode=" + protocolMode);
            // Mode 0x02 needs the extended command carrying the 32-bit sensor mask, and its
            // acknowledgement must arrive before control notifications are disabled.
            if (protocolMode == 0x02) {
                sensorStartPhase = SENSOR_START_WAIT_EXTENDED_CONTROL_RESPONSE;
                try {
                    byte[] command = buildExtendedSensorStartCommand();
                    if (sensorMask == SENSOR_MASK_GSENSOR) {
                        Log.i(TAG, "TX SENSOR START EXTENDED: 01 01 00 00 00 19");
                    } else {
                        Log.i(TAG, "TX SENSOR START EXTENDED mask=" + sensorMaskName(sensorMask)
                            + " data=" + toHex(command));
                    }
                    transport.writeWithoutResponse(SENSOR_CONTROL, command);
                } catch (Throwable error) {
                    inputStarted = false;
                    sensorStartPhase = SENSOR_START_IDLE;
                    notifyError(error);
                }
                return;
            }

            // Modes 0x00, 0x01 and 0x03 skip the extended command and go straight to disabling
            // control notifications.
            if (protocolMode >= 0x00 && protocolMode <= 0x03) {
                beginNotifyCompatibleControlDisable();
                return;
            }

            inputStarted = false;
            sensorStartPhase = SENSOR_START_IDLE;
            notifyError(new IllegalStateException("Unsupported Mi Band sensor protocol mode: " + protocolMode));
            return;
        }

        // The second response is taken as the acknowledgement whatever its content; it is not
        // parsed.
        if (sensorStartPhase == SENSOR_START_WAIT_EXTENDED_CONTROL_RESPONSE) {
            if (sensorMask == SENSOR_MASK_GSENSOR) {
                Log.i(TAG, "Extended GSENSOR command acknowledged; disabling SENSOR_CONTROL notifications");
            } else {
                Log.i(TAG, "Extended sensor command acknowledged mask=" + sensorMaskName(sensorMask)
                    + "; disabling SENSOR_CONTROL notifications");
            }
            beginNotifyCompatibleControlDisable();
            return;
        }

        // Responses in later phases, such as while the disable is pending, are only logged.
        Log.d(TAG, "Ignoring SENSOR_CONTROL response in phase=" + sensorStartPhase);
    }

    /**
     * Sets the phase and pending flag before the call, so the confirmation in
     * onNotificationEnabled is recognised even if it arrives synchronously.
     */
    private void beginNotifyCompatibleControlDisable() {
        if (!inputStarted || transport == null) {
            return;
        }

        if (sensorControlDisablePending) {
            return;
        }

        sensorStartPhase = SENSOR_START_DISABLING_CONTROL_NOTIFICATIONS;
        sensorControlDisablePending = true;
        try {
            Log.i(TAG, "Disabling SENSOR_CONTROL notifications before final TX 02");
            transport.disableNotifications(SENSOR_CONTROL);
        } catch (Throwable error) {
            sensorControlDisablePending = false;
            inputStarted = false;
            sensorStartPhase = SENSOR_START_IDLE;
            notifyError(error);
        }
    }

    /**
     * Receives enable results and also the result of disabling SENSOR_CONTROL; the pending flag
     * tells them apart. The authenticator sees every result first.
     */
    public void onNotificationEnabled(UUID characteristic, boolean success) {
        if (characteristic == null) {
            return;
        }

        Log.i(TAG, "Notification enabled characteristic=" + characteristic + " success=" + success);

        try {
            authentication.onNotificationEnabled(characteristic, success);
        } catch (Throwable error) {
            notifyError(error);
            return;
        }

        // The disable branch is checked first; without the pending flag a successful disable would
        // be taken for a successful enable and would restart the notification chain.
        if (SENSOR_CONTROL.equals(characteristic) && sensorControlDisablePending) {
            sensorControlDisablePending = false;
            if (!success) {
                inputStarted = false;
                sensorStartPhase = SENSOR_START_IDLE;
                notifyError(new IllegalStateException("Could not disable Mi Band 5 sensor-control notifications"));
                return;
            }

            // Control notifications are now off, so a new start can no longer get its first
            // control response. The data-notification flags are left as they are.
            sensorControlNotificationsReady = false;
            sensorNotificationsReady = false;
            Log.i(TAG, "SENSOR_CONTROL notifications disabled; waiting "
                + SENSOR_FINAL_COMMAND_DELAY_MS + " ms before final TX 02");
            // Cancel before posting so a duplicate confirmation cannot queue two final commands.
            sensorHandler.removeCallbacks(finalSensorStartCommand);
            sensorHandler.postDelayed(finalSensorStartCommand, SENSOR_FINAL_COMMAND_DELAY_MS);
            return;
        }

        // Notifications are enabled strictly in sequence: SENSOR_DATA is requested only after
        // SENSOR_CONTROL is confirmed.
        if (SENSOR_CONTROL.equals(characteristic)) {
            if (!success) {
                sensorControlNotificationsReady = false;
                sensorNotificationsReady = false;
                notifyError(new IllegalStateException("Could not enable Mi Band 5 sensor-control notifications"));
                return;
            }
            sensorControlNotificationsReady = true;
            Log.i(TAG, "Mi Band sensor-control notifications ready");

            try {
                Log.i(TAG, "Enabling SENSOR_DATA notifications before sensor start handshake");
                transport.enableNotifications(SENSOR_DATA);
            } catch (Throwable error) {
                sensorNotificationsReady = false;
                notifyError(error);
            }
            return;
        }

        // Both flags are needed. After a successful SENSOR_DATA enable without a confirmed
        // SENSOR_CONTROL, the error branch fires instead of notifyReady.
        if (SENSOR_DATA.equals(characteristic)) {
            if (!success) {
                sensorDataNotificationsReady = false;
                sensorNotificationsReady = false;
                notifyError(new IllegalStateException("Could not enable Mi Band 5 sensor-data notifications"));
                return;
            }
            sensorDataNotificationsReady = true;
            sensorNotificationsReady = sensorControlNotificationsReady && sensorDataNotificationsReady;
            Log.i(TAG, "Mi Band sensor-data notifications ready");

            if (sensorNotificationsReady) {
                Log.i(TAG, "Mi Band sensor notifications ready");
                // The listener hears onReady only when authentication still holds, matching the
                // checks startInput makes.
                if (authenticated && authentication.isAuthenticated()) {
                    notifyReady();
                }
            } else {
                notifyError(new IllegalStateException("Mi Band 5 sensor notifications are incomplete"));
            }
        }
    }

    @Override
    public void onAuthenticationSucceeded() {
        authenticated = true;
        Log.i(TAG, "Mi Band authentication succeeded");

        if (transport == null) {
            notifyError(new IllegalStateException("BLE transport unavailable after authentication"));
            return;
        }

        try {
            transport.enableNotifications(SENSOR_CONTROL);
        } catch (Throwable error) {
            notifyError(error);
        }
    }

    @Override
    public void onAuthenticationFailed(Throwable error) {
        authenticated = false;
        sensorNotificationsReady = false;
        inputStarted = false;
        sensorStartPhase = SENSOR_START_IDLE;
        sensorControlDisablePending = false;
        sensorControlResponseCount = 0;
        sensorHandler.removeCallbacks(finalSensorStartCommand);
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        sensorHandler.removeCallbacks(restartSensorNotifications);
        lastSensorDataElapsedRealtimeMs = 0L;
        sensorStreamRecoveryInProgress = false;
        sensorStreamRecoveryCount = 0;
        Log.e(TAG, "Mi Band authentication failed", error);
        // A null cause is replaced by a SecurityException so the listener always gets a non-null
        // error.
        notifyError(error == null ? new SecurityException("Mi Band 5 authentication failed") : error);
    }

    /**
     * Frames starting with 0x07 are skipped as metadata. The rest need at least 8 bytes, which is
     * the header plus one 6-byte x/y/z sample.
     */
    private void parseMotion(byte[] value) {
        if (value == null) {
            return;
        }

        if (value.length > 0 && (value[0] & 0xFF) == 0x07) {
            Log.d(TAG, "Ignoring GSENSOR metadata frame length=" + value.length
                + " data=" + toHex(value));
            return;
        }

        // Cabecera de 2 bytes seguida de muestras int16 x, y, z little-endian.
        if (value.length < 8) {
            Log.d(TAG, "Ignoring short sensor packet length=" + value.length);
            return;
        }

        int offset = 2;
        // Runs only while a full 6-byte sample fits. Example: a 20-byte frame reads offsets 2, 8
        // and 14 (14+5=19<20), then stops at 20; any trailing partial sample is skipped silently.
        while (offset + 5 < value.length) {
            short rawX = readShortLittleEndian(value, offset);
            short rawY = readShortLittleEndian(value, offset + 2);
            short rawZ = readShortLittleEndian(value, offset + 4);

            // Dividing by 32768 maps the int16 range onto [-1, 1): -32768 gives -1.0 and 32767
            // gives about 0.99997.
            float x = rawX / 32768.0f;
            float y = rawY / 32768.0f;
            float z = rawZ / 32768.0f;

            Log.d(TAG, "MOTION raw=(" + rawX + "," + rawY + "," + rawZ + ")"
                + " normalized=(" + x + "," + y + "," + z + ")");

            // Listener exceptions are caught per sample so one failing callback does not drop the
            // rest of the frame.
            if (listener != null) {
                try {
                    listener.onMotion(x, y, z);
                } catch (Throwable error) {
                    Log.e(TAG, "Motion listener failed", error);
                }
            }

            offset += 6;
        }
    }

    /**
     * Used when both sensors are enabled: byte 0 picks the parser, with 0x00 for accelerometer
     * samples, 0x04 for gyroscope samples and 0x07 for metadata, whose byte 2 names the sensor.
     */
    private void parseCombinedSensorData(byte[] value) {
        if (value == null || value.length < 2) {
            return;
        }

        int frameType = value[0] & 0xFF;
        if (frameType == 0x00) {
            parseMotion(value);
            return;
        }
        if (frameType == GYRO_METADATA_SENSOR_TYPE) {
            parseGyroscope(value);
            return;
        }
        if (frameType == 0x07) {
            if (value.length < 3) {
                Log.w(TAG, "Ignoring short COMBINED metadata frame length="
                    + value.length + " raw=" + toHex(value));
                return;
            }
            // Accelerometer metadata is dropped here, and gyroscope metadata is sent to
            // parseGyroscope, which sends it on to parseGyroscopeMetadata because byte 0 is still
            // 0x07.
            int sensorType = value[2] & 0xFF;
            if (sensorType == 0x00) {
                Log.d(TAG, "Ignoring GSENSOR metadata frame length=" + value.length
                    + " data=" + toHex(value));
                return;
            }
            if (sensorType == GYRO_METADATA_SENSOR_TYPE) {
                parseGyroscope(value);
                return;
            }
            Log.w(TAG, "Unknown COMBINED metadata sensor type=0x"
                + String.format(Locale.US, "%02X", sensorType)
                + " length=" + value.length + " raw=" + toHex(value));
            return;
        }

        Log.w(TAG, "Unknown COMBINED SENSOR_DATA frame type=0x"
            + String.format(Locale.US, "%02X", frameType)
            + " length=" + value.length + " raw=" + toHex(value));
    }

    /*
     * Trama 0x04: contador en el byte 1 seguido de muestras int16 x, y, z
     * little-endian. La trama 0x07 contiene metadata del giroscopio.
     */
    private void parseGyroscope(byte[] value) {
        if (value == null || value.length < 2) {
            return;
        }
        int frameType = value[0] & 0xFF;
        if (frameType == 0x07) {
            parseGyroscopeMetadata(value);
            return;
        }
        if (frameType != GYRO_METADATA_SENSOR_TYPE) {
            Log.w(TAG, "Ignoring unknown GYRO frame type=0x"
                + String.format(Locale.US, "%02X", frameType)
                + " length=" + value.length + " raw=" + toHex(value));
            return;
        }

        // The first 2 bytes are type and counter, and the rest must hold at least one 6-byte
        // sample.
        int payloadLength = value.length - 2;
        if (payloadLength < 6) {
            Log.w(TAG, "Ignoring short GYRO sample frame length=" + value.length
                + " raw=" + toHex(value));
            return;
        }
        // Trailing bytes are only logged; integer division below drops them. Example: a 21-byte
        // frame has a 19-byte payload, so it logs remainder 1 and decodes 3 samples.
        if (payloadLength % 6 != 0) {
            Log.w(TAG, "GYRO frame has trailing bytes length=" + value.length
                + " payload=" + payloadLength
                + " remainder=" + (payloadLength % 6));
        }

        int sequence = value[1] & 0xFF;
        int samples = payloadLength / 6;
        int offset = 2;
        for (int index = 0; index < samples; index++) {
            short x = readShortLittleEndian(value, offset);
            short y = readShortLittleEndian(value, offset + 2);
            short z = readShortLittleEndian(value, offset + 4);
            // Counted whether or not a scale is set, so the sample-rate estimate works even before
            // the listener gets values.
            gyroscopeSamplesSinceMetadata++;
            Log.d(TAG, "GYRO raw=(" + x + "," + y + "," + z + ")"
                + " packet=" + sequence
                + " sample=" + (index + 1) + "/" + samples);
            // Raw counts are multiplied by the configured rad/s per LSB; without a scale nothing
            // is delivered.
            if (hasGyroscopeScaleConfigured() && listener != null) {
                float xRadPerSecond = x * gyroscopeRadiansPerSecondPerLsb;
                float yRadPerSecond = y * gyroscopeRadiansPerSecondPerLsb;
                float zRadPerSecond = z * gyroscopeRadiansPerSecondPerLsb;
                try {
                    listener.onGyroscope(xRadPerSecond, yRadPerSecond, zRadPerSecond);
                } catch (Throwable error) {
                    Log.e(TAG, "Gyroscope listener failed", error);
                }
            }
            offset += 6;
        }
    }

    /**
     * Needs 7 bytes: type, counter, sensor type and a uint32 little-endian timestamp in bytes 3 to
     * 6. A mismatched sensor type is only logged, and the frame is still used.
     */
    private void parseGyroscopeMetadata(byte[] value) {
        if (value.length < 7) {
            Log.w(TAG, "Ignoring short GYRO metadata frame length=" + value.length);
            return;
        }
        int counter = value[1] & 0xFF;
        int sensorType = value[2] & 0xFF;
        long timestampMs = readUnsignedIntLittleEndian(value, 3);
        if (sensorType != GYRO_METADATA_SENSOR_TYPE) {
            Log.w(TAG, "Unexpected GYRO metadata sensor type type=0x"
                + String.format(Locale.US, "%02X", sensorType) + " raw=" + toHex(value));
        }
        if (lastGyroscopeMetadataTimestampMs >= 0L) {
            long deltaMs = timestampMs - lastGyroscopeMetadataTimestampMs;
            // The rate is samples counted since the previous metadata divided by elapsed time.
            // Example: 50 samples over 500 ms gives 50*1000/500 = 100 Hz; a timestamp not later
            // than the previous one leaves the old estimate.
            if (deltaMs > 0L && gyroscopeSamplesSinceMetadata > 0) {
                estimatedGyroscopeSampleRateHz =
                    gyroscopeSamplesSinceMetadata * 1000.0f / deltaMs;
            }
        }
        Log.i(TAG, "GYRO META packet=" + counter
            + " sensorType=0x" + String.format(Locale.US, "%02X", sensorType)
            + " timestamp=" + timestampMs
            + " samplesSincePreviousMeta=" + gyroscopeSamplesSinceMetadata
            + (Float.isNaN(estimatedGyroscopeSampleRateHz)
                ? "" : " estimatedHz=" + String.format(Locale.US, "%.2f", estimatedGyroscopeSampleRateHz)));
        // Baseline and counter are reset on every valid metadata frame, including the first.
        lastGyroscopeMetadataTimestampMs = timestampMs;
        gyroscopeSamplesSinceMetadata = 0;
    }

    private long readUnsignedIntLittleEndian(byte[] value, int offset) {
        // Masking each byte with 0xFFL avoids sign extension, so the result stays in 0 to
        // 4294967295. Example: bytes 10 27 00 00 give 0x2710 = 10000.
        if (value == null || offset < 0 || offset + 3 >= value.length) {
            throw new IllegalArgumentException("Invalid uint32 little-endian offset");
        }
        return (value[offset] & 0xFFL)
            | ((value[offset + 1] & 0xFFL) << 8)
            | ((value[offset + 2] & 0xFFL) << 16)
            | ((value[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Called on initialize and reset so a rate is never computed across two sessions.
     */
    private void resetGyroscopeRuntimeState() {
        lastGyroscopeMetadataTimestampMs = -1L;
        gyroscopeSamplesSinceMetadata = 0;
        estimatedGyroscopeSampleRateHz = Float.NaN;
    }

    /**
     * Packs the mask as four little-endian bytes between 0x01 and 0x19. Example: mask 0x11 gives
     * 01 11 00 00 00 19; mask 0x01 gives the 01 01 00 00 00 19 seen in the log.
     */
    private byte[] buildExtendedSensorStartCommand() {
        int mask = sensorMask;
        return new byte[] {
            0x01,
            (byte) (mask & 0xFF),
            (byte) ((mask >>> 8) & 0xFF),
            (byte) ((mask >>> 16) & 0xFF),
            (byte) ((mask >>> 24) & 0xFF),
            0x19
        };
    }

    /**
     * Used only in log text; masks outside the three known ones print as eight hex digits.
     */
    private String sensorMaskName(int mask) {
        if (mask == SENSOR_MASK_GSENSOR) {
            return "GSENSOR(0x00000001)";
        }
        if (mask == SENSOR_MASK_GYRO) {
            return "GYRO(0x00000010)";
        }
        if (mask == SUPPORTED_SENSOR_MASK) {
            return "GSENSOR|GYRO(0x00000011)";
        }
        return "UNKNOWN(0x" + String.format(Locale.US, "%08X", mask) + ")";
    }

    /**
     * Callers check bounds first; ByteBuffer.wrap throws IndexOutOfBoundsException if the 2 bytes
     * do not fit. Example: bytes 34 12 read as 0x1234.
     */
    private short readShortLittleEndian(byte[] value, int offset) {
        return ByteBuffer.wrap(value, offset, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    /**
     * Formats bytes as space-separated uppercase pairs, for example 01 0A FF; null and empty give
     * an empty string.
     */
    private String toHex(byte[] value) {
        if (value == null || value.length == 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder(value.length * 3);
        for (int i = 0; i < value.length; i++) {
            if (i > 0) {
                builder.append(' ');
            }
            builder.append(String.format(Locale.US, "%02X", value[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Listener exceptions are logged and swallowed so they never escape into the BLE callback that
     * triggered readiness.
     */
    private void notifyReady() {
        Log.i(TAG, "Mi Band 5 READY");
        if (listener == null) {
            return;
        }
        try {
            listener.onReady();
        } catch (Throwable error) {
            Log.e(TAG, "Ready listener failed", error);
        }
    }

    /**
     * A null error becomes a generic IllegalStateException; a listener that throws is logged so
     * error reporting cannot itself fail outward.
     */
    private void notifyError(Throwable error) {
        if (error == null) {
            error = new IllegalStateException("Unknown Mi Band 5 error");
        }

        Log.e(TAG, String.valueOf(error.getMessage()), error);
        if (listener == null) {
            return;
        }
        try {
            listener.onError(error);
        } catch (Throwable listenerError) {
            Log.e(TAG, "Protocol error listener failed", listenerError);
        }
    }

    /**
     * Accepted only while input is stopped and only as a finite positive value, so
     * hasGyroscopeScaleConfigured is true right after a successful call.
     */
    public void setGyroscopeRadiansPerSecondPerLsb(float rawToRadPerSecond) {
        if (inputStarted) {
            throw new IllegalStateException("Cannot change Mi Band gyroscope scale while input is running");
        }
        if (Float.isNaN(rawToRadPerSecond) || Float.isInfinite(rawToRadPerSecond)
            || rawToRadPerSecond <= 0.0f) {
            throw new IllegalArgumentException("Gyroscope scale must be finite and > 0");
        }
        gyroscopeRadiansPerSecondPerLsb = rawToRadPerSecond;
        Log.i(TAG, "GYRO physical scale configured rad/s/LSB=" + rawToRadPerSecond);
    }
    /**
     * Setting NaN turns off delivery of gyroscope values to the listener while samples are still
     * counted.
     */
    public void clearGyroscopeScale() {
        if (inputStarted) {
            throw new IllegalStateException("Cannot clear Mi Band gyroscope scale while input is running");
        }
        gyroscopeRadiansPerSecondPerLsb = Float.NaN;
    }

    /**
     * Returns false for NaN, infinite or non-positive values, which are the same values the setter
     * rejects.
     */
    public boolean hasGyroscopeScaleConfigured() {
        return !Float.isNaN(gyroscopeRadiansPerSecondPerLsb)
            && !Float.isInfinite(gyroscopeRadiansPerSecondPerLsb)
            && gyroscopeRadiansPerSecondPerLsb > 0.0f;
    }

    public float getGyroscopeRadiansPerSecondPerLsb() {
        return gyroscopeRadiansPerSecondPerLsb;
    }

    /**
     * Stays NaN until two metadata frames with a positive time gap bracket at least one sample.
     */
    public float getEstimatedGyroscopeSampleRateHz() {
        return estimatedGyroscopeSampleRateHz;
    }

    /**
     * Rejects zero and any bit outside 0x11 (for example 0x02 or 0x100), and any change while
     * input runs. The new mask takes effect at the next startInput.
     */
    public void setSensorMaskForDiagnostic(int sensorMask) {
        if (inputStarted) {
            throw new IllegalStateException("Cannot change Mi Band sensor mask while input is running");
        }
        if (sensorMask == 0 || (sensorMask & ~SUPPORTED_SENSOR_MASK) != 0) {
            throw new IllegalArgumentException("Unsupported Mi Band sensor mask: 0x"
                + String.format(Locale.US, "%08X", sensorMask));
        }
        this.sensorMask = sensorMask;
        Log.i(TAG, "Sensor mask configured: " + sensorMaskName(this.sensorMask));
    }

    public void useAccelerometerOnly() {
        setSensorMaskForDiagnostic(SENSOR_MASK_GSENSOR);
    }

    public void useGyroscopeOnlyForDiagnostic() {
        setSensorMaskForDiagnostic(SENSOR_MASK_GYRO);
    }

    public void useAccelerometerAndGyroscopeForDiagnostic() {
        setSensorMaskForDiagnostic(SUPPORTED_SENSOR_MASK);
    }

    public int getSensorMask() {
        return sensorMask;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Requires both this object's flag and the authenticator's state, since either can be cleared
     * on its own.
     */
    public boolean isAuthenticated() {
        return authenticated && authentication.isAuthenticated();
    }

    /**
     * True only after both notification enables succeed; it is cleared once the start handshake
     * disables SENSOR_CONTROL notifications, so it is false while the stream runs.
     */
    public boolean isSensorNotificationsReady() {
        return sensorNotificationsReady;
    }

    public boolean isSensorControlNotificationsReady() {
        return sensorControlNotificationsReady;
    }

    public boolean isSensorDataNotificationsReady() {
        return sensorDataNotificationsReady;
    }

    public boolean isInputStarted() {
        return inputStarted;
    }

    /**
     * Returns the object to its unbound state; initialize must run again before authenticate or
     * startInput. Unlike stopInput it sends no stop command to the band.
     */
    public void reset() {
        inputStarted = false;
        sensorStartPhase = SENSOR_START_IDLE;
        sensorControlDisablePending = false;
        sensorControlResponseCount = 0;
        resetGyroscopeRuntimeState();
        sensorHandler.removeCallbacks(finalSensorStartCommand);
        sensorHandler.removeCallbacks(sensorStreamWatchdog);
        sensorHandler.removeCallbacks(restartSensorNotifications);
        lastSensorDataElapsedRealtimeMs = 0L;
        sensorStreamRecoveryInProgress = false;
        sensorStreamRecoveryCount = 0;
        sensorControlNotificationsReady = false;
        sensorDataNotificationsReady = false;
        sensorNotificationsReady = false;
        authenticated = false;
        initialized = false;
        try {
            // A failing authentication reset is logged and does not stop the transport and
            // listener from being released.
            authentication.reset();
        } catch (Throwable error) {
            Log.w(TAG, "Authentication reset failed", error);
        }
        transport = null;
        listener = null;
        Log.i(TAG, "Mi Band 5 protocol reset");
    }

}
