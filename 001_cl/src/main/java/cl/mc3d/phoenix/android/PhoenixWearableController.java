/*
 * Declares the contract each wearable controller implements: identity getters, a capability query,
 * connection and input start and stop, vibration and state, with events delivered to a Listener
 * set through setListener.
 */
package cl.mc3d.phoenix.android;

/**
 * Common abstraction for all Phoenix-compatible wearable sensor providers.
 */
public interface PhoenixWearableController {
    enum Capability {
        MOTION, ORIENTATION, GESTURES, BUTTONS, TOUCH, VIBRATION, BATTERY, RSSI, GYROSCOPE
    }

    /**
     * Lifecycle values returned by getState and passed to onStateChanged.
     */
    enum State {
        DISCONNECTED, SCANNING, CONNECTING, AUTHENTICATING, CONNECTED, READY, ERROR
    }

    /**
     * Every callback has an empty default body, so an implementation overrides only the events it
     * needs; parameter names carry the units, such as g, radians per second, degrees and dBm.
     */
    interface Listener {
        default void onStateChanged(PhoenixWearableController controller, State state) {}
        default void onMotion(PhoenixWearableController controller, float xG, float yG, float zG) {}
        default void onGyroscope(PhoenixWearableController controller, float xRadPerSecond, float yRadPerSecond, float zRadPerSecond) {}
        default void onOrientation(PhoenixWearableController controller, float yawDegrees, float pitchDegrees, float rollDegrees) {}
        default void onGesture(PhoenixWearableController controller, PhoenixWearableGesture gesture) {}
        default void onButton(PhoenixWearableController controller, int button, boolean pressed) {}
        default void onTouch(PhoenixWearableController controller, float xNormalized, float yNormalized, boolean pressed) {}
        default void onBattery(PhoenixWearableController controller, int percentage) {}
        default void onRssi(PhoenixWearableController controller, int rssiDbm) {}
        default void onError(PhoenixWearableController controller, Throwable error) {}
    }

    String getId();
    String getName();
    String getModel();
    String getManufacturer();
    boolean isConnected();
    boolean hasCapability(Capability capability);
    void setListener(Listener listener);
    void connect();
    void disconnect();
    void startInput();
    void stopInput();
    /**
     * Duration of the vibration in milliseconds.
     */
    void vibrate(int milliseconds);
    State getState();
}
