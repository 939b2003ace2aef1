/*
 * Wraps Android Bluetooth LE scanning and GATT client operations behind PhoenixBleTransport and
 * reports every outcome to a single Listener. startScan forwards each scan result to
 * onDeviceFound. connect stops scanning, closes any earlier GATT handle and opens a new LE
 * connection; after onConnected the caller runs discoverServices, then read, write or
 * enableNotifications by characteristic UUID. Asynchronous results come back through gattCallback,
 * while failures found before a request is submitted are reported at once through the same
 * listener methods, with exceptions through onError. The connection, scan flag and
 * pending-notification fields are shared between caller threads, GATT callbacks and a main-looper
 * timeout, and the notification fields are guarded by the instance monitor. Listener exceptions
 * are caught and logged at every call site.
 */
package cl.mc3d.phoenix.android;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PhoenixAndroidBleTransport implements PhoenixBleTransport {
    private static final String TAG = "PhoenixBleTransport";
    /**
     * Descriptor looked up on a characteristic by enableNotifications and disableNotifications and
     * written with the enable or disable notification value; a characteristic without it makes
     * enableNotifications report false.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Time an accepted descriptor write may wait for onDescriptorWrite. With 8000, a peripheral
     * that never answers produces onNotificationEnabled(uuid, false) about 8 s after the write was
     * submitted.
     */
    private static final long NOTIFICATION_CCCD_TIMEOUT_MS = 8000L;

    private final Context context;
    /**
     * Bound to the main looper, so the notification timeout runnable runs on the app's main
     * thread; it is used only to post and remove that runnable.
     */
    private final Handler gattTimeoutHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    /**
     * Taken in the constructor and fetched again in startScan, because getBluetoothLeScanner can
     * return null while Bluetooth is off.
     */
    private BluetoothLeScanner scanner;
    /**
     * Current connection handle: assigned by connect, set again on a connected state callback, and
     * cleared only while it still refers to the handle being closed, so closing an older handle
     * never drops a newer one.
     */
    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private Listener listener;
    private boolean scanning;
    private boolean connected;
    /**
     * UUID whose descriptor write is awaiting onDescriptorWrite; null when no enable request is in
     * flight.
     */
    private UUID pendingNotificationCharacteristic;
    /**
     * UUID whose timeout already reported failure, kept so that the late descriptor callback for
     * it can be recognised and dropped instead of reporting a second result.
     */
    private UUID timedOutNotificationCharacteristic;
    /**
     * The runnable currently posted; the runnable compares itself with this field to detect that
     * it was cancelled or replaced.
     */
    private Runnable pendingNotificationTimeout;
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            // Results without a device are dropped, because the listener needs a BluetoothDevice
            // to connect to.
            if (result == null) return;
            final BluetoothDevice scannedDevice = result.getDevice();
            if (scannedDevice == null) return;
            String name = null;
            try {
                // Below API 31 the name is read without a runtime permission check; on 31 and
                // above only after BLUETOOTH_CONNECT is granted. A SecurityException or other
                // failure leaves name null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    name = scannedDevice.getName();
                }
            } catch (SecurityException e) {
                Log.d(TAG, "Bluetooth device name unavailable because BLUETOOTH_CONNECT was not granted");
            } catch (Throwable t) {
                Log.w(TAG, "Could not read Bluetooth device name", t);
            }
            // Falls back to the name carried in the advertisement's scan record when the device
            // object gave none.
            if (name == null && result.getScanRecord() != null) {
                try {
                    name = result.getScanRecord().getDeviceName();
                } catch (Throwable t) {
                    Log.d(TAG, "BLE advertisement does not contain a readable device name");
                }
            }
            Log.i(TAG, "RAW SCAN RESULT"
                    + " callbackType=" + callbackType
                    + " name=" + name
                    + " rssi=" + result.getRssi()
                    + " scanRecord=" + (result.getScanRecord() != null));
            // The listener field is read once into a local, so a concurrent setListener(null)
            // between the null check and the call cannot cause a NullPointerException.
            final Listener l = listener;
            if (l == null) return;
            try {
                // Exceptions from the listener are caught so they do not propagate into the
                // Bluetooth scan callback.
                l.onDeviceFound(scannedDevice, name, result.getRssi());
            } catch (Throwable t) {
                Log.e(TAG, "BLE device listener failed", t);
            }
        }

        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            // Batch results are only logged; no onDeviceFound call is made for them, so the
            // listener learns of devices only through onScanResult.
            Log.i(TAG, "RAW BATCH SCAN RESULTS count=" + (results != null ? results.size() : 0));
            if (results != null) {
                for (final ScanResult result : results) {
                    if (result == null) continue;
                    Log.i(TAG, "RAW BATCH ITEM"
                            + " rssi=" + result.getRssi()
                            + " device=" + (result.getDevice() != null)
                            + " scanRecord=" + (result.getScanRecord() != null));
                }
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            Log.e(TAG, "RAW SCAN FAILED errorCode=" + errorCode);
            // Clearing the flag lets the next startScan try again instead of returning early as
            // "already running".
            scanning = false;
            notifyError(new IllegalStateException("BLE scan failed: " + errorCode));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt callbackGatt, final int status, final int newState) {
            // Only the connected and disconnected states are acted on; connecting and
            // disconnecting states are logged and otherwise ignored.
            Log.i(TAG, "GATT connection state status=" + status + " state=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected = true;
                // Adopts the callback's handle as the current one, so later operations use the
                // GATT object that actually reported the connection.
                gatt = callbackGatt;
                final Listener l = listener;
                if (l != null) {
                    try {
                        l.onConnected();
                    } catch (Throwable t) {
                        Log.e(TAG, "BLE connected listener failed", t);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connected = false;
                // Cancels any pending notification timeout so it cannot report a failure for a
                // connection that is already gone.
                clearPendingNotificationState();
                final Listener l = listener;
                if (l != null) {
                    try {
                        l.onDisconnected();
                    } catch (Throwable t) {
                        Log.e(TAG, "BLE disconnected listener failed", t);
                    }
                }
                try {
                    // The listener is told first, then the handle is closed; the field is cleared
                    // only if it still refers to this handle, because connect may already have
                    // stored a newer one.
                    callbackGatt.close();
                } catch (Throwable ignored) {
                }
                if (gatt == callbackGatt) {
                    gatt = null;
                }
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt callbackGatt, final int status) {
            // A failed discovery reaches the listener only as onError; onServicesDiscovered is not
            // called in that case.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                notifyError(new IllegalStateException("GATT service discovery failed: " + status));
                return;
            }
            Log.i(TAG, "GATT services discovered");
            // Logs every service and characteristic with its properties before the listener is
            // told discovery finished.
            dumpGatt(callbackGatt);
            final Listener l = listener;
            if (l != null) {
                try {
                    l.onServicesDiscovered();
                } catch (Throwable t) {
                    Log.e(TAG, "Services discovered listener failed", t);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt callbackGatt,
                                            final BluetoothGattCharacteristic characteristic) {
            if (characteristic == null) return;
            characteristicChanged(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt callbackGatt,
                                            final BluetoothGattCharacteristic characteristic,
                                            final byte[] value) {
            if (characteristic == null) return;
            characteristicChanged(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt callbackGatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            // Reads that fail, or that lack a characteristic, are dropped silently: neither
            // onCharacteristicRead nor onError is called.
            if (characteristic == null) return;
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            characteristicRead(characteristic.getUuid(), characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt callbackGatt,
                                         final BluetoothGattCharacteristic characteristic,
                                         final byte[] value,
                                         final int status) {
            if (characteristic == null || status != BluetoothGatt.GATT_SUCCESS) return;
            characteristicRead(characteristic.getUuid(), value);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt callbackGatt,
                                          final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            if (characteristic == null) return;
            // Success is reported only for GATT_SUCCESS; any other status becomes
            // onCharacteristicWrite(uuid, false).
            notifyCharacteristicWriteResult(characteristic.getUuid(), status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt callbackGatt,
                                      final BluetoothGattDescriptor descriptor,
                                      final int status) {
            // The UUID comes from the descriptor's parent characteristic when available; otherwise
            // the pending UUID is used.
            UUID descriptorCharacteristicUuid = null;
            try {
                if (descriptor != null && descriptor.getCharacteristic() != null) {
                    descriptorCharacteristicUuid = descriptor.getCharacteristic().getUuid();
                }
            } catch (Throwable ignored) {
            }
            final UUID characteristicUuid;
            final boolean lateTimedOutCallback;
            synchronized (PhoenixAndroidBleTransport.this) {
                characteristicUuid = descriptorCharacteristicUuid != null
                        ? descriptorCharacteristicUuid
                        : pendingNotificationCharacteristic;
                // A callback for a CCCD write whose timeout already reported failure is ignored
                lateTimedOutCallback = characteristicUuid != null
                        && pendingNotificationCharacteristic == null
                        && characteristicUuid.equals(timedOutNotificationCharacteristic);
                if (lateTimedOutCallback) {
                    timedOutNotificationCharacteristic = null;
                } else {
                    cancelNotificationTimeout();
                    pendingNotificationCharacteristic = null;
                    timedOutNotificationCharacteristic = null;
                }
            }
            Log.i(TAG, "onDescriptorWrite"
                    + " uuid=" + characteristicUuid
                    + " status=" + status
                    + " success=" + (status == BluetoothGatt.GATT_SUCCESS)
                    + " lateAfterTimeout=" + lateTimedOutCallback);
            if (lateTimedOutCallback) {
                Log.w(TAG, "Late CCCD callback ignored after timeout uuid=" + characteristicUuid);
                return;
            }
            // With no UUID from the descriptor and none pending there is nothing to report, so the
            // callback ends after logging.
            if (characteristicUuid != null) {
                notifyNotificationResult(characteristicUuid, status == BluetoothGatt.GATT_SUCCESS);
            }
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt callbackGatt, final int rssi, final int status) {
            Log.i(TAG, "BLE RSSI callback status=" + status + " rssi=" + rssi + " dBm");
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG, "BLE PING FAILED - RSSI callback status=" + status);
                return;
            }
            final Listener l = listener;
            if (l != null) {
                try {
                    l.onRssi(rssi);
                } catch (Throwable t) {
                    Log.e(TAG, "RSSI listener failed", t);
                }
            }
        }
    };

    public PhoenixAndroidBleTransport(final Context context) {
        // Keeps the application context; a missing BluetoothManager or adapter leaves adapter and
        // scanner null, and startScan then reports the adapter as unavailable.
        if (context == null) throw new IllegalArgumentException("Context cannot be null");
        this.context = context.getApplicationContext();
        final BluetoothManager manager =
                (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager != null ? manager.getAdapter() : null;
        if (adapter != null) scanner = adapter.getBluetoothLeScanner();
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * On API 31 and above scanning needs BLUETOOTH_SCAN; on older releases it is gated on
     * ACCESS_FINE_LOCATION.
     */
    private boolean hasScanPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31, so older releases always pass
     * this check.
     */
    private boolean hasConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    private boolean hasRequiredBluetoothPermissions() {
        return hasScanPermission() && hasConnectPermission();
    }

    /**
     * Checks run in order: already scanning (logged only, no error), permissions, adapter present,
     * adapter enabled, scanner present. Each other failure goes to onError and leaves scanning
     * false.
     */
    public synchronized void startScan() {
        if (scanning) {
            Log.d(TAG, "BLE scan already running");
            return;
        }
        if (!hasRequiredBluetoothPermissions()) {
            notifyError(new SecurityException("Bluetooth permissions missing"));
            return;
        }
        if (adapter == null) {
            notifyError(new IllegalStateException("Bluetooth adapter unavailable"));
            return;
        }
        if (!adapter.isEnabled()) {
            notifyError(new IllegalStateException("Bluetooth is disabled"));
            return;
        }
        // Fetches the scanner again now that the adapter is known to be enabled.
        scanner = adapter.getBluetoothLeScanner();
        Log.i(TAG, "BLE scan preflight"
                + " sdk=" + Build.VERSION.SDK_INT
                + " scanPermission=" + hasScanPermission()
                + " connectPermission=" + hasConnectPermission()
                + " adapterAvailable=" + (adapter != null)
                + " adapterEnabled=" + adapter.isEnabled()
                + " scannerAvailable=" + (scanner != null));
        if (scanner == null) {
            notifyError(new IllegalStateException("BLE scanner unavailable"));
            return;
        }
        try {
            Log.i(TAG, "Starting BLE scan");
            // The flag is set only after startScan returns normally; failures that Android reports
            // later arrive through onScanFailed, which clears it.
            scanner.startScan(scanCallback);
            scanning = true;
            Log.i(TAG, "BLE scan request submitted to Android; waiting for callbacks");
        } catch (SecurityException e) {
            scanning = false;
            notifyError(e);
        } catch (Throwable t) {
            scanning = false;
            notifyError(t);
        }
    }

    public synchronized void stopScan() {
        // A stop without a running scan is a no-op.
        if (!scanning) return;
        try {
            if (scanner != null && hasScanPermission()) scanner.stopScan(scanCallback);
        } catch (Throwable t) {
            Log.w(TAG, "Could not stop BLE scan", t);
        }
        // The flag is cleared even when stopScan throws or the scan permission was revoked, so a
        // later startScan is not refused.
        scanning = false;
        Log.i(TAG, "BLE scan stopped");
    }

    /**
     * Stops scanning and closes any previous handle before connecting; both are synchronized on
     * this same monitor and re-enter it. The outcome is reported later through
     * onConnectionStateChange.
     */
    public void connect(final BluetoothDevice target) {
        synchronized (this) {
            if (target == null) {
                notifyError(new IllegalArgumentException("Bluetooth device cannot be null"));
                return;
            }
            if (!hasConnectPermission()) {
                notifyError(new SecurityException("BLUETOOTH_CONNECT permission missing"));
                return;
            }
            stopScan();
            closeGatt();
            device = target;
            // Cleared until the connected state callback sets it again.
            connected = false;
            try {
                Log.i(TAG, "Connecting BLE device");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From API 23 the LE transport is requested explicitly; autoConnect false asks
                    // for a direct connection attempt.
                    gatt = target.connectGatt(context, false, gattCallback,
                            BluetoothDevice.TRANSPORT_LE);
                } else {
                    gatt = target.connectGatt(context, false, gattCallback);
                }
                // A null handle is reported as an error; connected stays false and no state
                // callback follows from this call.
                if (gatt == null) {
                    notifyError(new IllegalStateException("BluetoothDevice.connectGatt returned null"));
                }
            } catch (SecurityException e) {
                notifyError(e);
            } catch (Throwable t) {
                notifyError(t);
            }
        }
    }

    public synchronized void disconnect() {
        // Connection and pending notification state are cleared before touching the handle, so
        // isConnected returns false even when no handle exists.
        connected = false;
        clearPendingNotificationState();
        final BluetoothGatt current = gatt;
        if (current == null) return;
        try {
            // Without BLUETOOTH_CONNECT on API 31 and above, disconnect() is skipped but close()
            // still runs.
            if (hasConnectPermission()) current.disconnect();
        } catch (Throwable t) {
            Log.w(TAG, "BLE disconnect failed", t);
        }
        try {
            current.close();
        } catch (Throwable t) {
            Log.w(TAG, "BLE GATT close failed", t);
        }
        if (gatt == current) gatt = null;
    }

    /**
     * Same teardown as disconnect but failures are swallowed without logging; it is called from
     * connect before a new connection is opened.
     */
    private synchronized void closeGatt() {
        clearPendingNotificationState();
        final BluetoothGatt current = gatt;
        if (current == null) return;
        try {
            if (hasConnectPermission()) current.disconnect();
        } catch (Throwable ignored) {
        }
        try {
            current.close();
        } catch (Throwable ignored) {
        }
        if (gatt == current) gatt = null;
        connected = false;
    }

    public boolean isConnected() {
        // Reflects the last connection state callback or local teardown; read without the monitor.
        return connected;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * The result arrives in onServicesDiscovered; a false return from discoverServices is reported
     * through onError.
     */
    public void discoverServices() {
        final BluetoothGatt current = gatt;
        if (current == null) {
            notifyError(new IllegalStateException("GATT is not connected"));
            return;
        }
        if (!hasConnectPermission()) {
            notifyError(new SecurityException("BLUETOOTH_CONNECT permission missing"));
            return;
        }
        try {
            Log.i(TAG, "Discovering GATT services");
            final boolean accepted = current.discoverServices();
            if (!accepted) notifyError(new IllegalStateException("discoverServices() was rejected"));
        } catch (Throwable t) {
            notifyError(t);
        }
    }

    public List<UUID> getServices() {
        // Returns a new list each call; it is empty when there is no handle or enumeration fails.
        final List<UUID> result = new ArrayList<UUID>();
        final BluetoothGatt current = gatt;
        if (current == null) return result;
        try {
            for (final BluetoothGattService service : current.getServices()) {
                result.add(service.getUuid());
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not enumerate GATT services", t);
        }
        return result;
    }

    public boolean hasCharacteristic(final UUID characteristicUuid) {
        return findCharacteristic(characteristicUuid) != null;
    }

    /**
     * Searches services in the order the GATT object returns them and returns the first match, so
     * a UUID present in several services resolves to the first one; null UUID or no handle gives
     * null.
     */
    private BluetoothGattCharacteristic findCharacteristic(final UUID characteristicUuid) {
        if (characteristicUuid == null) return null;
        final BluetoothGatt current = gatt;
        if (current == null) return null;
        try {
            for (final BluetoothGattService service : current.getServices()) {
                final BluetoothGattCharacteristic characteristic =
                        service.getCharacteristic(characteristicUuid);
                if (characteristic != null) return characteristic;
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not find GATT characteristic " + characteristicUuid, t);
        }
        return null;
    }

    private synchronized void cancelNotificationTimeout() {
        // Only removes the runnable from the handler queue; clearing the field also makes an
        // already dequeued runnable return early.
        if (pendingNotificationTimeout != null) {
            gattTimeoutHandler.removeCallbacks(pendingNotificationTimeout);
            pendingNotificationTimeout = null;
        }
    }

    private synchronized void clearPendingNotificationState() {
        cancelNotificationTimeout();
        // Used on disconnect and teardown so neither a timeout nor a late descriptor callback
        // produces a result for the old connection.
        pendingNotificationCharacteristic = null;
        timedOutNotificationCharacteristic = null;
    }

    /**
     * Replaces any earlier timeout, so at most one is posted at a time.
     */
    private synchronized void scheduleNotificationTimeout(final UUID characteristicUuid) {
        cancelNotificationTimeout();
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                final boolean mustNotifyFailure;
                synchronized (PhoenixAndroidBleTransport.this) {
                    // A runnable that was cancelled or replaced after being dequeued finds the
                    // field pointing elsewhere and does nothing.
                    if (pendingNotificationTimeout != this) return;
                    pendingNotificationTimeout = null;
                    // Failure is reported only if the same UUID is still pending; if
                    // onDescriptorWrite already cleared it, the timeout is silent.
                    mustNotifyFailure = characteristicUuid != null
                            && characteristicUuid.equals(pendingNotificationCharacteristic);
                    if (mustNotifyFailure) {
                        Log.w(TAG, "CCCD write TIMEOUT"
                                + " uuid=" + characteristicUuid
                                + " after=" + NOTIFICATION_CCCD_TIMEOUT_MS + " ms");
                        // Remembers the UUID so its late callback is ignored instead of reporting
                        // a second, conflicting result.
                        timedOutNotificationCharacteristic = characteristicUuid;
                        pendingNotificationCharacteristic = null;
                    }
                }
                // The listener is called outside the lock so listener code cannot hold the monitor
                // while Bluetooth callbacks wait on it.
                if (mustNotifyFailure) {
                    notifyNotificationResult(characteristicUuid, false);
                }
            }
        };
        pendingNotificationTimeout = timeout;
        gattTimeoutHandler.postDelayed(timeout, NOTIFICATION_CCCD_TIMEOUT_MS);
    }

    /**
     * Every failure before the write is accepted reports onNotificationEnabled(uuid, false) at
     * once; success is reported only from onDescriptorWrite, and a write that never completes is
     * reported false by the timeout.
     */
    public void enableNotifications(final UUID characteristicUuid) {
        Log.i(TAG, "ENABLE NOTIFICATIONS request uuid=" + characteristicUuid);
        final BluetoothGatt current = gatt;
        final BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
        if (current == null || characteristic == null) {
            notifyNotificationResult(characteristicUuid, false);
            return;
        }
        if (!hasConnectPermission()) {
            notifyNotificationResult(characteristicUuid, false);
            notifyError(new SecurityException("BLUETOOTH_CONNECT permission missing"));
            return;
        }
        try {
            // Enables local delivery of changes for the characteristic; the descriptor write that
            // follows is what asks the peripheral to send them.
            final boolean enabledLocally = current.setCharacteristicNotification(characteristic, true);
            Log.i(TAG, "setCharacteristicNotification"
                    + " uuid=" + characteristicUuid
                    + " enabled=" + enabledLocally);
            if (!enabledLocally) {
                notifyNotificationResult(characteristicUuid, false);
                return;
            }
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            Log.i(TAG, "CCCD lookup"
                    + " uuid=" + characteristicUuid
                    + " found=" + (descriptor != null));
            if (descriptor == null) {
                Log.w(TAG, "CCCD missing for characteristic " + characteristicUuid);
                notifyNotificationResult(characteristicUuid, false);
                return;
            }
            // The pending UUID is set before the write is submitted, so a callback that arrives
            // quickly still finds it. If that callback runs before the timeout is scheduled, the
            // later timeout finds no pending UUID and reports nothing.
            synchronized (this) {
                cancelNotificationTimeout();
                timedOutNotificationCharacteristic = null;
                pendingNotificationCharacteristic = characteristicUuid;
            }
            // From API 33 writeDescriptor takes the value and returns a status code; older
            // releases take the value set on the descriptor object and return a boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final int result = current.writeDescriptor(descriptor,
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                Log.i(TAG, "CCCD write submitted"
                        + " uuid=" + characteristicUuid
                        + " api=33+"
                        + " result=" + result);
                // A rejected submit clears the pending UUID and reports false directly, since no
                // callback will follow.
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    synchronized (this) {
                        pendingNotificationCharacteristic = null;
                        cancelNotificationTimeout();
                    }
                    notifyNotificationResult(characteristicUuid, false);
                } else {
                    scheduleNotificationTimeout(characteristicUuid);
                }
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                final boolean accepted = current.writeDescriptor(descriptor);
                Log.i(TAG, "CCCD write submitted"
                        + " uuid=" + characteristicUuid
                        + " api<=32"
                        + " accepted=" + accepted);
                if (!accepted) {
                    synchronized (this) {
                        pendingNotificationCharacteristic = null;
                        cancelNotificationTimeout();
                    }
                    notifyNotificationResult(characteristicUuid, false);
                } else {
                    scheduleNotificationTimeout(characteristicUuid);
                }
            }
        } catch (Throwable t) {
            // Any exception clears the pending state, reports false for the notification and also
            // passes the exception to onError.
            synchronized (this) {
                pendingNotificationCharacteristic = null;
                cancelNotificationTimeout();
            }
            notifyNotificationResult(characteristicUuid, false);
            notifyError(t);
        }
    }

    /**
     * Reports nothing on missing handle, characteristic, permission or descriptor; its descriptor
     * write still ends in onDescriptorWrite, which reports through onNotificationEnabled unless
     * the UUID matches a timed-out one.
     */
    public void disableNotifications(final UUID characteristicUuid) {
        final BluetoothGatt current = gatt;
        final BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
        if (current == null || characteristic == null) return;
        if (!hasConnectPermission()) return;
        try {
            current.setCharacteristicNotification(characteristic, false);
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CCCD);
            if (descriptor == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                current.writeDescriptor(descriptor,
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                current.writeDescriptor(descriptor);
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not disable notifications for " + characteristicUuid, t);
        }
    }

    /**
     * Failures to submit go to onError; the value arrives later through onCharacteristicRead as a
     * cloned array.
     */
    public void read(final UUID characteristicUuid) {
        final BluetoothGatt current = gatt;
        final BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
        if (current == null || characteristic == null) {
            notifyError(new IllegalArgumentException("Characteristic unavailable: " + characteristicUuid));
            return;
        }
        if (!hasConnectPermission()) {
            notifyError(new SecurityException("BLUETOOTH_CONNECT permission missing"));
            return;
        }
        try {
            final boolean accepted = current.readCharacteristic(characteristic);
            if (!accepted) {
                notifyError(new IllegalStateException("Characteristic read rejected: " + characteristicUuid));
            }
        } catch (Throwable t) {
            notifyError(t);
        }
    }

    public void write(final UUID characteristicUuid, final byte[] data) {
        // Write with response: the result comes from onCharacteristicWrite.
        writeInternal(characteristicUuid, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    public void writeWithoutResponse(final UUID characteristicUuid, final byte[] data) {
        // Write without response, using the same checks and failure reporting as write.
        writeInternal(characteristicUuid, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    /**
     * Precondition failures report both onCharacteristicWrite(uuid, false) and onError; a rejected
     * submit reports only the false write result; success is left to onCharacteristicWrite.
     */
    private void writeInternal(final UUID characteristicUuid, final byte[] data, final int writeType) {
        final BluetoothGatt current = gatt;
        final BluetoothGattCharacteristic characteristic = findCharacteristic(characteristicUuid);
        if (current == null || characteristic == null) {
            notifyCharacteristicWriteResult(characteristicUuid, false);
            notifyError(new IllegalArgumentException("Characteristic unavailable: " + characteristicUuid));
            return;
        }
        if (data == null) {
            notifyCharacteristicWriteResult(characteristicUuid, false);
            notifyError(new IllegalArgumentException("BLE write data cannot be null"));
            return;
        }
        if (!hasConnectPermission()) {
            notifyCharacteristicWriteResult(characteristicUuid, false);
            notifyError(new SecurityException("BLUETOOTH_CONNECT permission missing"));
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 and above pass the data and write type in the call and return a status
                // code.
                final int result = current.writeCharacteristic(characteristic, data, writeType);
                if (result != BluetoothGatt.GATT_SUCCESS) {
                    notifyCharacteristicWriteResult(characteristicUuid, false);
                }
            } else {
                // Older releases carry the write type and value on the characteristic object, so
                // both are set just before submitting.
                characteristic.setWriteType(writeType);
                characteristic.setValue(data);
                final boolean accepted = current.writeCharacteristic(characteristic);
                if (!accepted) notifyCharacteristicWriteResult(characteristicUuid, false);
            }
        } catch (Throwable t) {
            notifyCharacteristicWriteResult(characteristicUuid, false);
            notifyError(t);
        }
    }

    /**
     * Fire-and-forget RSSI request: missing handle or permission returns silently, and the value
     * arrives through onRssi.
     */
    public void readRssi() {
        final BluetoothGatt current = gatt;
        if (current == null || !hasConnectPermission()) return;
        try {
            current.readRemoteRssi();
        } catch (Throwable t) {
            Log.w(TAG, "Could not read BLE RSSI", t);
        }
    }

    /**
     * Same request as readRssi but returns whether Android accepted it, with a logged reason on
     * failure; false means no onRssi will follow from this call.
     */
    public boolean readRemoteRssi() {
        final BluetoothGatt current = gatt;
        if (current == null) {
            Log.w(TAG, "BLE PING FAILED - no active GATT connection");
            return false;
        }
        if (!hasConnectPermission()) {
            Log.w(TAG, "BLE PING FAILED - BLUETOOTH_CONNECT permission missing");
            return false;
        }
        try {
            final boolean accepted = current.readRemoteRssi();
            Log.i(TAG, accepted ? "BLE PING RSSI request accepted" : "BLE PING RSSI request rejected");
            return accepted;
        } catch (Throwable t) {
            Log.w(TAG, "BLE PING RSSI request failed", t);
            return false;
        }
    }

    private void characteristicChanged(final UUID characteristicUuid, final byte[] value) {
        // Null UUIDs or values are dropped; the listener receives a clone, so it gets an array of
        // its own to keep or change.
        if (characteristicUuid == null || value == null) return;
        final Listener l = listener;
        if (l == null) return;
        try {
            l.onCharacteristicChanged(characteristicUuid, value.clone());
        } catch (Throwable t) {
            Log.e(TAG, "Characteristic changed listener failed", t);
        }
    }

    private void characteristicRead(final UUID characteristicUuid, final byte[] value) {
        // Same rules as characteristicChanged: nulls dropped and a cloned array passed on.
        if (characteristicUuid == null || value == null) return;
        final Listener l = listener;
        if (l == null) return;
        try {
            l.onCharacteristicRead(characteristicUuid, value.clone());
        } catch (Throwable t) {
            Log.e(TAG, "Characteristic read listener failed", t);
        }
    }

    private void notifyCharacteristicWriteResult(final UUID characteristicUuid, final boolean success) {
        // The UUID is passed as given, so a write attempted with a null UUID reports null here.
        final Listener l = listener;
        if (l == null) return;
        try {
            l.onCharacteristicWrite(characteristicUuid, success);
        } catch (Throwable t) {
            Log.e(TAG, "Characteristic write listener failed", t);
        }
    }

    /**
     * Logs every notification result, also when no listener is set.
     */
    private void notifyNotificationResult(final UUID characteristicUuid, final boolean success) {
        Log.i(TAG, "NOTIFICATION RESULT"
                + " uuid=" + characteristicUuid
                + " success=" + success);
        final Listener l = listener;
        if (l == null) return;
        try {
            l.onNotificationEnabled(characteristicUuid, success);
        } catch (Throwable t) {
            Log.e(TAG, "Notification listener failed", t);
        }
    }

    private void notifyError(final Throwable t) {
        // A null throwable is replaced with a generic exception; String.valueOf makes a null
        // message log as "null" instead of failing.
        final Throwable error = t != null ? t : new IllegalStateException("Unknown Bluetooth error");
        Log.e(TAG, String.valueOf(error.getMessage()), error);
        final Listener l = listener;
        if (l == null) return;
        try {
            l.onError(error);
        } catch (Throwable listenerError) {
            Log.e(TAG, "Bluetooth error listener failed", listenerError);
        }
    }

    /**
     * Logs each service and its characteristics; properties are printed in hex, so a value of 18
     * appears as 0x12. Any enumeration failure ends the dump with a warning.
     */
    private void dumpGatt(final BluetoothGatt gatt) {
        if (gatt == null) return;
        try {
            for (final BluetoothGattService service : gatt.getServices()) {
                Log.i(TAG, "SERVICE " + service.getUuid());
                for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    Log.i(TAG, "  CHAR "
                            + characteristic.getUuid()
                            + " properties=0x"
                            + Integer.toHexString(characteristic.getProperties()));
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "Could not dump GATT database", t);
        }
    }
}
