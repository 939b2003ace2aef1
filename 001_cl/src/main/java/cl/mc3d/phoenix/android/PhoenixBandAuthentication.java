/*
 * Declares the pairing handshake a band driver runs over a PhoenixBleTransport; it is fed
 * characteristic and notification events and reports the outcome to its Listener.
 */
package cl.mc3d.phoenix.android;

import java.util.UUID;

public interface PhoenixBandAuthentication {
    interface Listener {
        void onAuthenticationSucceeded();
        void onAuthenticationFailed(Throwable error);
    }

    void initialize(PhoenixBleTransport transport, Listener listener);
    void start();
    void onCharacteristicChanged(UUID characteristic, byte[] value);
    void onNotificationEnabled(UUID characteristic, boolean enabled);
    boolean isAuthenticated();
    void reset();
}
