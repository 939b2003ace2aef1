/*
 * Handles device discovery and controller creation for wearables. startScan creates one scanning
 * transport on first use, registers this object as its listener and reuses it afterwards. Devices
 * whose advertised names look like wearables are passed to the external Listener, and transport
 * errors clear the scanning flag and are forwarded. Controller factories create a new transport
 * each time, separate from the scanner. release() stops scanning, disconnects the scanner and
 * drops the listener.
 */
package cl.mc3d.phoenix.android;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import java.util.UUID;

public class PhoenixBandManager
        implements PhoenixBleTransport.Listener {

    private static final String TAG =
            "PhoenixBandManager";

    private final Context context;

    private PhoenixAndroidBleTransport scanner;

    private Listener listener;

    private boolean scanning;

    public PhoenixBandManager(
            Context context
    ) {
        if (
                context == null
        ) {
            throw new IllegalArgumentException(
                    "Context cannot be null"
            );
        }

        this.context =
                context.getApplicationContext();
    }

    /**
     * Not synchronized. Passing null silences both device and error forwarding.
     */
    public void setListener(
            Listener listener
    ) {
        this.listener =
                listener;
    }

    /**
     * Returns early if a scan is running. The flag is set before scanner.startScan() and cleared
     * again if that call throws, and the failure is also reported to the listener.
     */
    public synchronized void startScan() {
        if (
                scanning
        ) {
            Log.d(
                    TAG,
                    "BLE scan already running"
            );

            return;
        }

        if (
                scanner == null
        ) {
            scanner =
                    new PhoenixAndroidBleTransport(
                            context
                    );

            scanner.setListener(
                    this
            );
        }

        Log.i(
                TAG,
                "Starting wearable BLE scan"
        );

        scanning = true;

        try {
            scanner.startScan();
        } catch (
                Throwable t
        ) {
            scanning = false;

            Log.e(
                    TAG,
                    "Could not start wearable BLE scan",
                    t
            );

            notifyError(
                    t
            );
        }
    }

    /**
     * Clears the flag even when the transport's stopScan throws, so a later startScan can try
     * again.
     */
    public synchronized void stopScan() {
        if (
                scanner == null
        ) {
            scanning = false;

            return;
        }

        try {
            scanner.stopScan();
        } catch (
                Throwable t
        ) {
            Log.w(
                    TAG,
                    "Could not stop wearable BLE scan",
                    t
            );
        }

        scanning = false;

        Log.i(
                TAG,
                "Wearable BLE scan stopped"
        );
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    /**
     * Drops a null device and any name that fails the wearable check. Exceptions from the external
     * listener are caught so they do not propagate into the transport's callback.
     */
    @Override
    public void onDeviceFound(
            BluetoothDevice device,
            String name,
            int rssi
    ) {
        if (
                device == null
        ) {
            return;
        }

        if (
                !looksLikeWearable(
                        name
                )
        ) {
            return;
        }

        Log.d(
                TAG,
                "Wearable candidate: " +
                        name +
                        " RSSI=" +
                        rssi
        );

        if (
                listener != null
        ) {
            try {
                listener.onDeviceFound(
                        device,
                        name,
                        rssi
                );
            } catch (
                    Throwable t
            ) {
                Log.e(
                        TAG,
                        "Wearable listener failed",
                        t
                );
            }
        }
    }

    /**
     * Rejects a null device and a blank key. It builds a new transport, authentication and band
     * protocol, and returns a controller without connecting it.
     */
    public PhoenixWearableController createMiBand5Controller(
            BluetoothDevice device,
            String authKey
    ) {
        if (
                device == null
        ) {
            throw new IllegalArgumentException(
                    "Bluetooth device cannot be null"
            );
        }

        if (
                authKey == null ||
                        authKey.trim().isEmpty()
        ) {
            throw new IllegalArgumentException(
                    "Mi Band 5 authentication key cannot be empty"
            );
        }

        PhoenixBleTransport transport =
                new PhoenixAndroidBleTransport(
                        context
                );

        PhoenixBandAuthentication authentication =
                PhoenixHuamiAuthentication.fromHex(
                        authKey
                );

        PhoenixBandProtocol protocol =
                new PhoenixMiBand5Protocol(
                        authentication
                );

        return new PhoenixBandControllerImpl(
                device,
                transport,
                protocol
        );
    }

    /**
     * Same as the band factory but with a protocol supplied by the caller, which must not be null.
     */
    public PhoenixWearableController createController(
            BluetoothDevice device,
            PhoenixBandProtocol protocol
    ) {
        if (
                device == null
        ) {
            throw new IllegalArgumentException(
                    "Bluetooth device cannot be null"
            );
        }

        if (
                protocol == null
        ) {
            throw new IllegalArgumentException(
                    "Band protocol cannot be null"
            );
        }

        PhoenixBleTransport transport =
                new PhoenixAndroidBleTransport(
                        context
                );

        return new PhoenixBandControllerImpl(
                device,
                transport,
                protocol
        );
    }

    /**
     * Case-insensitive substring test on the trimmed name. For example "Mi Smart Band 5" becomes
     * "mi smart band 5", which contains "band", so it passes. Null or blank names fail.
     */
    private boolean looksLikeWearable(
            String name
    ) {
        if (
                name == null
        ) {
            return false;
        }

        String value =
                name.trim().toLowerCase();

        if (
                value.isEmpty()
        ) {
            return false;
        }

        return value.contains(
                "band"
        ) || value.contains(
                "amazfit"
        ) || value.contains(
                "watch"
        ) || value.contains(
                "huami"
        );
    }

    /**
     * Stops the scan, disconnects the scanner and nulls it, so a later startScan builds a new one.
     * Clearing the listener drops any callbacks that arrive afterwards.
     */
    public synchronized void release() {
        stopScan();

        if (
                scanner != null
        ) {
            try {
                scanner.disconnect();
            } catch (
                    Throwable t
            ) {
                Log.w(
                        TAG,
                        "Could not release scanner transport",
                        t
                );
            }

            scanner = null;
        }

        listener = null;
    }

    /**
     * Connection and GATT events are ignored here because this transport is used only for
     * scanning.
     */
    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onCharacteristicChanged(
            UUID characteristic,
            byte[] data
    ) {
    }

    @Override
    public void onCharacteristicRead(
            UUID characteristic,
            byte[] data
    ) {
    }

    @Override
    public void onCharacteristicWrite(
            UUID characteristic,
            boolean success
    ) {
    }

    @Override
    public void onNotificationEnabled(
            UUID characteristic,
            boolean success
    ) {
    }

    @Override
    public void onRssi(
            int rssi
    ) {
    }

    /**
     * Clears the scanning flag first, so the manager does not stay in the scanning state after a
     * transport failure, then forwards the error.
     */
    @Override
    public void onError(
            Throwable error
    ) {
        // Taken from the transport's callback thread, under the lock that guards the flag.
        synchronized (this) {
            scanning = false;
        }

        Log.e(
                TAG,
                "BLE manager error",
                error
        );

        notifyError(
                error
        );
    }

    /**
     * Reads the listener without locking. Exceptions it throws are logged and swallowed.
     */
    private void notifyError(
            Throwable error
    ) {
        if (
                listener == null
        ) {
            return;
        }

        try {
            listener.onError(
                    error
            );
        } catch (
                Throwable t
        ) {
            Log.e(
                    TAG,
                    "Wearable error listener failed",
                    t
            );
        }
    }

    /**
     * onError has an empty default, so a listener only has to handle found devices.
     */
    public interface Listener {
        void onDeviceFound(
                BluetoothDevice device,
                String name,
                int rssi
        );

        default void onError(
                Throwable error
        ) {
        }
    }
}
