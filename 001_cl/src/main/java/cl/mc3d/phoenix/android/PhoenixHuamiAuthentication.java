package cl.mc3d.phoenix.android;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Huami authentication: enable notifications on the auth characteristic, ask for a random number
 * (82 00 02 01 00), answer with it encrypted under the 16-byte key (83 00 + AES/ECB), and wait for
 * 10 83 01.
 */
public class PhoenixHuamiAuthentication implements PhoenixBandAuthentication {
    private static final String TAG = "PhoenixHuamiAuth";

    public static final UUID AUTH_CHARACTERISTIC = UUID.fromString("00000009-0000-3512-2118-0009af100700");

    private static final byte[] REQUEST_RANDOM = { (byte) 0x82, 0x00, 0x02, 0x01, 0x00 };
    private static final int RESPONSE = 0x10;
    private static final int RANDOM_COMMAND = 0x82;
    private static final int ENCRYPTED_COMMAND = 0x83;
    private static final int STATUS_SUCCESS = 0x01;

    private final byte[] key;
    private PhoenixBleTransport transport;
    private Listener listener;
    private boolean pending;
    private boolean authenticated;

    private PhoenixHuamiAuthentication(byte[] key) {
        this.key = key;
    }

    /**
     * Takes the key as PhoenixWearablePreferences.normalizeAuthKey leaves it; anything but 32 hex
     * digits is refused.
     */
    public static PhoenixHuamiAuthentication fromHex(String hex) {
        String normalized = PhoenixWearablePreferences.normalizeAuthKey(hex);
        if (!PhoenixWearablePreferences.isValidAuthKey(normalized)) {
            throw new IllegalArgumentException("Huami auth key must contain exactly 32 hexadecimal characters");
        }
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) Integer.parseInt(normalized.substring(i * 2, i * 2 + 2), 16);
        }
        return new PhoenixHuamiAuthentication(key);
    }

    @Override
    public void initialize(PhoenixBleTransport transport, Listener listener) {
        this.transport = transport;
        this.listener = listener;
        reset();
    }

    @Override
    public void start() {
        if (transport == null) {
            fail(new IllegalStateException("Huami authentication not initialized"));
            return;
        }
        authenticated = false;
        pending = true;
        Log.i(TAG, "Enabling auth notifications");
        transport.enableNotifications(AUTH_CHARACTERISTIC);
    }

    @Override
    public void onNotificationEnabled(UUID characteristic, boolean enabled) {
        if (!pending || !AUTH_CHARACTERISTIC.equals(characteristic)) {
            return;
        }
        if (!enabled) {
            fail(new IllegalStateException("Could not enable Huami auth notifications"));
            return;
        }
        Log.i(TAG, "TX AUTH request random");
        transport.write(AUTH_CHARACTERISTIC, REQUEST_RANDOM.clone());
    }

    @Override
    public void onCharacteristicChanged(UUID characteristic, byte[] value) {
        if (!pending || !AUTH_CHARACTERISTIC.equals(characteristic)
                || value == null || value.length < 3 || (value[0] & 0xFF) != RESPONSE) {
            return;
        }
        int command = value[1] & 0xFF;
        int status = value[2] & 0xFF;
        if (command == RANDOM_COMMAND) {
            if (status != STATUS_SUCCESS || value.length < 19) {
                fail(new SecurityException(String.format(Locale.US,
                        "Huami random number request refused status=0x%02X", status)));
                return;
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                byte[] encrypted = cipher.doFinal(Arrays.copyOfRange(value, 3, 19));
                byte[] answer = new byte[2 + encrypted.length];
                answer[0] = (byte) ENCRYPTED_COMMAND;
                System.arraycopy(encrypted, 0, answer, 2, encrypted.length);
                Log.i(TAG, "TX AUTH encrypted random");
                transport.write(AUTH_CHARACTERISTIC, answer);
            } catch (Exception error) {
                fail(error);
            }
        } else if (command == ENCRYPTED_COMMAND) {
            if (status != STATUS_SUCCESS) {
                fail(new SecurityException(String.format(Locale.US,
                        "Huami authentication refused status=0x%02X", status)));
                return;
            }
            pending = false;
            authenticated = true;
            Log.i(TAG, "Huami authentication succeeded");
            if (listener != null) listener.onAuthenticationSucceeded();
        }
    }

    @Override
    public boolean isAuthenticated() {
        return authenticated;
    }

    @Override
    public void reset() {
        pending = false;
        authenticated = false;
    }

    private void fail(Throwable error) {
        pending = false;
        authenticated = false;
        Log.e(TAG, String.valueOf(error.getMessage()), error);
        if (listener != null) listener.onAuthenticationFailed(error);
    }
}
