package cl.mc3d.phoenix.stubs.miband5;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Mi Band 5 wristband, for Robolectric runs: it sits behind Robolectric's
 * Bluetooth shadows (ShadowBluetoothAdapter / ShadowBluetoothDevice / ShadowBluetoothGatt) and,
 * for every GATT connection the app opens to its address, connects, serves the Huami services,
 * answers the authentication (AES/ECB of its random under its key), the sensor start handshake
 * (01 01 19, 01 mask 19, 02; 03 stops) and streams accelerometer / gyroscope frames on the main
 * looper every STREAM_INTERVAL_MS while started (the gyroscope at rest). Set the accelerometer it
 * streams with setAccelerometer (a tilt); dropStream() makes it fall silent until the next 02.
 */
public final class SimulatedMiBand5 {
    public static final UUID SERVICE_HUAMI = UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_HUAMI_AUTH = UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb");
    public static final UUID SENSOR_CONTROL = UUID.fromString("00000001-0000-3512-2118-0009af100700");
    public static final UUID SENSOR_DATA = UUID.fromString("00000002-0000-3512-2118-0009af100700");
    public static final UUID AUTH = UUID.fromString("00000009-0000-3512-2118-0009af100700");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final long STREAM_INTERVAL_MS = 50L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final BluetoothDevice device;
    private final byte[] key;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private byte[] challenge;
    private int sensorMask = 0x01;
    private boolean streaming;
    private int counter;
    private volatile short[] accel = { 0, 0, 16384 };
    private final short[] gyro = { 0, 0, 0 };

    private final Runnable stream = new Runnable() {
        @Override
        public void run() {
            if (!streaming || gatt == null) return;
            if ((sensorMask & 0x01) != 0) send(SENSOR_DATA, frame(0x00, accel));
            if ((sensorMask & 0x10) != 0) send(SENSOR_DATA, frame(0x04, gyro));
            handler.postDelayed(this, STREAM_INTERVAL_MS);
        }
    };

    private SimulatedMiBand5(BluetoothDevice device, byte[] key) {
        this.device = device;
        this.key = key;
    }

    /**
     * Puts a band with this address and 32-hex-digit key in range: the device that
     * BluetoothAdapter.getRemoteDevice(address) returns now answers connectGatt.
     */
    public static SimulatedMiBand5 install(String address, String keyHex) {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
        SimulatedMiBand5 band = new SimulatedMiBand5(device, key);
        shadowOf(device).setName("Mi Smart Band 5");
        shadowOf(device).setGattConnectionInterceptor(band::onNewGatt);
        return band;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Accelerometer reading it streams, in the units the app reads it (int16 / 32768, so 1.0 is full scale). */
    public void setAccelerometer(float x, float y, float z) {
        accel = new short[] { toRaw(x), toRaw(y), toRaw(z) };
    }

    public boolean isStreaming() {
        return streaming;
    }

    /** The band stops sending data without being told to, as a stalled stream; the next 02 restarts it. */
    public void dropStream() {
        streaming = false;
        handler.removeCallbacks(stream);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService huami = new BluetoothGattService(SERVICE_HUAMI, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        huami.addCharacteristic(characteristic(shadow, SENSOR_CONTROL, true));
        huami.addCharacteristic(characteristic(shadow, SENSOR_DATA, false));
        BluetoothGattService auth = new BluetoothGattService(SERVICE_HUAMI_AUTH, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        auth.addCharacteristic(characteristic(shadow, AUTH, true));
        shadow.addDiscoverableService(huami);
        shadow.addDiscoverableService(auth);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(newGatt, appCallback));
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(ShadowBluetoothGatt shadow, UUID uuid, boolean writable) {
        int properties = BluetoothGattCharacteristic.PROPERTY_NOTIFY
                | (writable ? BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : 0);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        shadow.allowCharacteristicNotification(c);
        return c;
    }

    /** What the band does with a write it received. */
    private void received(UUID uuid, byte[] value) {
        if (value == null || value.length == 0) return;
        int command = value[0] & 0xFF;
        if (AUTH.equals(uuid)) {
            if (command == 0x82) {
                challenge = new byte[16];
                random.nextBytes(challenge);
                send(AUTH, concat(new byte[] { 0x10, (byte) 0x82, 0x01 }, challenge));
            } else if (command == 0x83 && value.length == 18) {
                boolean ok = challenge != null && Arrays.equals(encrypt(challenge), Arrays.copyOfRange(value, 2, 18));
                send(AUTH, new byte[] { 0x10, (byte) 0x83, (byte) (ok ? 0x01 : 0x04) });
            }
        } else if (SENSOR_CONTROL.equals(uuid)) {
            if (command == 0x01 && value.length == 3) {
                send(SENSOR_CONTROL, new byte[] { 0x10, 0x01, 0x01, 0x02 });
            } else if (command == 0x01 && value.length == 6) {
                sensorMask = (value[1] & 0xFF) | (value[2] & 0xFF) << 8 | (value[3] & 0xFF) << 16 | (value[4] & 0xFF) << 24;
                send(SENSOR_CONTROL, new byte[] { 0x10, 0x01, 0x01 });
            } else if (command == 0x02) {
                streaming = true;
                handler.removeCallbacks(stream);
                handler.postDelayed(stream, STREAM_INTERVAL_MS);
            } else if (command == 0x03) {
                dropStream();
            }
        }
    }

    /** Sends a notification, if the app has enabled them on that characteristic. */
    private void send(UUID uuid, byte[] value) {
        BluetoothGatt current = gatt;
        if (current == null || app == null) return;
        for (BluetoothGattService service : current.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c == null) continue;
            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD);
            if (Arrays.equals(cccd.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                app.onCharacteristicChanged(current, c, value.clone());
            }
            return;
        }
    }

    private byte[] frame(int type, short[] sample) {
        byte[] frame = new byte[2 + 6];
        frame[0] = (byte) type;
        frame[1] = (byte) counter++;
        for (int i = 0; i < 3; i++) {
            frame[2 + 2 * i] = (byte) sample[i];
            frame[3 + 2 * i] = (byte) (sample[i] >> 8);
        }
        return frame;
    }

    private byte[] encrypt(byte[] value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static short toRaw(float value) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value * 32768f)));
    }

    /** Passes every GATT event on to the app and lets the band see the app's writes and (dis)connection. */
    private final class Relay extends BluetoothGattCallback {
        private final BluetoothGatt relayGatt;
        private final BluetoothGattCallback target;

        Relay(BluetoothGatt relayGatt, BluetoothGattCallback target) {
            this.relayGatt = relayGatt;
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = relayGatt;
                app = target;
            } else if (gatt == relayGatt) {
                dropStream();
                gatt = null;
            }
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            final UUID uuid = c.getUuid();
            final byte[] value = c.getValue() != null ? c.getValue().clone() : null;
            target.onCharacteristicWrite(g, c, status);
            // A real band answers later, not inside the write call.
            handler.post(() -> received(uuid, value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            target.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            target.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            target.onReadRemoteRssi(g, rssi, status);
        }
    }
}
