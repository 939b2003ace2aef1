/*
 * Adapts one Bluetooth band to PhoenixWearableController by chaining transport and protocol
 * callbacks into a state machine. connect moves to CONNECTING, and the transport's onConnected
 * starts service discovery. onServicesDiscovered then initializes the protocol and starts
 * authentication, and the protocol's onReady marks READY, the only state in which startInput acts.
 * Motion, gyroscope, gesture, button, battery and RSSI events go to the current listener with this
 * controller as source, and errors move the state to ERROR.
 */
package cl.mc3d.phoenix.android;

import android.bluetooth.BluetoothDevice;

import java.util.EnumSet;
import java.util.Set;
import java.util.UUID;

public class PhoenixBandControllerImpl implements
    PhoenixWearableController,
    PhoenixBleTransport.Listener,
    PhoenixBandProtocol.Listener {

    private final BluetoothDevice device;
    private final PhoenixBleTransport transport;
    private final PhoenixBandProtocol protocol;
    /**
     * Fixed at construction to MOTION, GESTURES and RSSI, whatever the protocol supports.
     */
    private final Set<Capability> capabilities = EnumSet.noneOf(Capability.class);

    private PhoenixWearableController.Listener listener;
    private State state = State.DISCONNECTED;

    public PhoenixBandControllerImpl(BluetoothDevice device, PhoenixBleTransport transport, PhoenixBandProtocol protocol) {
        this.device = device;
        this.transport = transport;
        this.protocol = protocol;
        // Registering here routes every transport callback to this controller before connect is
        // ever called.
        transport.setListener(this);

        capabilities.add(Capability.MOTION);
        capabilities.add(Capability.GESTURES);
        capabilities.add(Capability.RSSI);
    }

    @Override
    public String getId() {
        try {
            return device.getAddress();
        } catch (Exception ignored) {
            // If reading the address throws, the device's string form serves as the id instead.
            return device.toString();
        }
    }

    @Override
    public String getName() {
        try {
            String name = device.getName();
            // Falls back to the protocol's model name when the device reports no name or the
            // lookup throws.
            return name != null ? name : protocol.getModel();
        } catch (Exception ignored) {
            return protocol.getModel();
        }
    }

    @Override
    public String getManufacturer() {
        return protocol.getManufacturer();
    }

    @Override
    public String getModel() {
        return protocol.getModel();
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public boolean isConnected() {
        return transport.isConnected();
    }

    @Override
    public boolean hasCapability(Capability capability) {
        return capabilities.contains(capability);
    }

    @Override
    public void connect() {
        setState(State.CONNECTING);
        transport.connect(device);
    }

    @Override
    public void disconnect() {
        transport.disconnect();
        // The state is set immediately instead of waiting for the transport, so the listener may
        // also see a second DISCONNECTED if the transport later reports onDisconnected.
        setState(State.DISCONNECTED);
    }

    @Override
    public void startInput() {
        // Input is only started after authentication has completed and the protocol has signalled
        // onReady.
        if (state != State.READY) return;
        protocol.startInput();
    }

    @Override
    public void stopInput() {
        protocol.stopInput();
    }

    @Override
    public void vibrate(int milliseconds) {
        protocol.vibrate(milliseconds);
    }

    @Override
    public void setListener(PhoenixWearableController.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onConnected() {
        setState(State.CONNECTED);
        transport.discoverServices();
    }

    @Override
    public void onDisconnected() {
        setState(State.DISCONNECTED);
    }

    @Override
    public void onServicesDiscovered() {
        // The protocol receives the transport only once services are known; it reports back
        // through this controller's PhoenixBandProtocol.Listener methods.
        protocol.initialize(transport, this);
        setState(State.AUTHENTICATING);
        protocol.authenticate();
    }

    @Override
    public void onCharacteristicChanged(UUID characteristic, byte[] value) {
        protocol.onCharacteristicChanged(characteristic, value);
    }

    @Override
    public void onNotificationEnabled(UUID characteristic, boolean enabled) {
        // Only the Mi Band 5 protocol consumes notification-enabled events; for any other protocol
        // they are dropped.
        if (protocol instanceof PhoenixMiBand5Protocol) {
            ((PhoenixMiBand5Protocol) protocol).onNotificationEnabled(characteristic, enabled);
        }
    }

    @Override
    public void onRssi(int rssi) {
        // Events arriving while no listener is set are discarded, not queued.
        if (listener != null) listener.onRssi(this, rssi);
    }

    @Override
    public void onReady() {
        setState(State.READY);
    }

    @Override
    public void onMotion(float xAccelG, float yAccelG, float zAccelG) {
        if (listener != null) listener.onMotion(this, xAccelG, yAccelG, zAccelG);
    }

    @Override
    public void onGyroscope(float xRadPerSecond, float yRadPerSecond, float zRadPerSecond) {
        if (listener != null) listener.onGyroscope(this, xRadPerSecond, yRadPerSecond, zRadPerSecond);
    }

    @Override
    public void onGesture(PhoenixWearableGesture gesture) {
        if (listener != null) listener.onGesture(this, gesture);
    }

    @Override
    public void onButton(int buttonId, boolean pressed) {
        if (listener != null) listener.onButton(this, buttonId, pressed);
    }

    @Override
    public void onBattery(int percent) {
        if (listener != null) listener.onBattery(this, percent);
    }

    @Override
    public void onError(Throwable error) {
        setState(State.ERROR);
        if (listener != null) listener.onError(this, error);
    }

    /**
     * Notifies on every call, even when the new state equals the old one.
     */
    private void setState(State newState) {
        this.state = newState;
        if (listener != null) listener.onStateChanged(this, state);
    }
}
