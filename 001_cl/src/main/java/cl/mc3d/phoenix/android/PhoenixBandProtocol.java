/*
 * Contract for a model-specific band protocol used over a PhoenixBleTransport. The protocol
 * receives the transport and a Listener in initialize, exposes authentication, input start/stop
 * and vibration, and has incoming characteristic notifications pushed in through
 * onCharacteristicChanged. Results come back through Listener: readiness, battery, motion,
 * buttons, gestures and errors.
 */
package cl.mc3d.phoenix.android;

import android.bluetooth.BluetoothDevice;

import java.util.UUID;

public interface PhoenixBandProtocol {

    interface Listener {

        void onReady();

        void onBattery(int percentage);

        void onMotion(
                float x,
                float y,
                float z
        );

        /**
         * Empty default, so only listeners that want gyroscope readings need to override it.
         */
        default void onGyroscope(
                float xRadPerSecond,
                float yRadPerSecond,
                float zRadPerSecond
        ) {
        }

        void onButton(
                int index,
                boolean pressed
        );

        void onGesture(
                PhoenixWearableGesture gesture
        );

        void onError(
                Throwable error
        );
    }

    String getManufacturer();

    String getModel();

    boolean supports(
            BluetoothDevice device,
            PhoenixBleTransport transport
    );

    void initialize(
            PhoenixBleTransport transport,
            Listener listener
    );

    void authenticate();

    void startInput();

    void stopInput();

    void onCharacteristicChanged(
            UUID characteristic,
            byte[] data
    );

    void vibrate(
            int milliseconds
    );
}
