/*
 * Abstraction of one BLE link, covering scanning, connecting, service discovery, characteristic
 * reads, writes and notifications, and RSSI reads. Operations name characteristics only by UUID,
 * and hasCharacteristic lets callers check that one exists. The single registered Listener
 * receives discovery, connection, GATT and RSSI events. Every Listener method has an empty
 * default, so an implementer overrides only the events it handles.
 */
package cl.mc3d.phoenix.android;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

public interface PhoenixBleTransport {

    interface Listener {

        default void onDeviceFound(
                BluetoothDevice device,
                String name,
                int rssi
        ) {
        }

        default void onConnected() {
        }

        default void onDisconnected() {
        }

        default void onServicesDiscovered() {
        }

        default void onCharacteristicChanged(
                UUID characteristic,
                byte[] value
        ) {
        }

        default void onCharacteristicRead(
                UUID characteristic,
                byte[] value
        ) {
        }

        default void onCharacteristicWrite(
                UUID characteristic,
                boolean success
        ) {
        }

        default void onNotificationEnabled(
                UUID characteristic,
                boolean enabled
        ) {
        }

        default void onRssi(
                int rssi
        ) {
        }

        default void onError(
                Throwable error
        ) {
        }
    }

    void setListener(
            Listener listener
    );

    void startScan();

    void stopScan();

    void connect(
            BluetoothDevice device
    );

    void disconnect();

    void discoverServices();

    boolean isConnected();

    List<UUID> getServices();

    boolean hasCharacteristic(
            UUID characteristic
    );

    /**
     * In BLE terms this is a write that expects an acknowledgement from the remote device.
     * writeWithoutResponse sends the same data with no acknowledgement.
     */
    void write(
            UUID characteristic,
            byte[] data
    );

    void writeWithoutResponse(
            UUID characteristic,
            byte[] data
    );

    void read(
            UUID characteristic
    );

    void enableNotifications(
            UUID characteristic
    );

    void disableNotifications(
            UUID characteristic
    );

    void readRssi();

    BluetoothDevice getDevice();
}
