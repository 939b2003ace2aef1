/*
 * Stores, for a left and a right wearable band, a Bluetooth address, a 32-hex-digit authentication
 * key and a set of ergonomic tuning values, all in one private SharedPreferences file. Setters
 * normalize and validate their input and throw IllegalArgumentException before writing anything
 * invalid. Getters read the values back with empty-string or numeric defaults and normalize or
 * repair them again. The ergonomic getters return an immutable ErgonomicConfiguration, replacing
 * non-finite or out-of-range stored floats instead of failing. Each public left or right method
 * hands its band's key set to a shared private helper, so both bands follow the same rules. Writes
 * go through apply(), which updates memory at once and saves to disk in the background.
 */
package cl.mc3d.phoenix.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/**
 * Persiste la dirección Bluetooth, la clave de autenticación y los parámetros
 * ergonómicos de cada banda en las preferencias privadas de la aplicación.
 */
public final class PhoenixWearablePreferences {
    public static final float DEFAULT_ERGONOMIC_RANGE_DEGREES = 10f;
    /**
     * Default roll range. It is used both when the roll key is missing and when a stored roll
     * value is zero, negative or non-finite.
     */
    public static final float DEFAULT_ERGONOMIC_ROLL_RANGE_DEGREES = 4f;
    /**
     * Default pitch range, used in the same two cases as the roll default.
     */
    public static final float DEFAULT_ERGONOMIC_PITCH_RANGE_DEGREES = 6f;
    /**
     * Default dead zone. It lies inside the 0 to 95 bounds that both saving and loading enforce.
     */
    public static final float DEFAULT_ERGONOMIC_DEAD_ZONE_PERCENT = 5f;
    /**
     * Default per-axis sensitivity, used when the stored value is missing or non-finite.
     */
    public static final float DEFAULT_ERGONOMIC_SENSITIVITY_PERCENT = 100f;
    /**
     * Default response exponent. It sits above the 0.1 floor that saving rejects below and loading
     * raises to.
     */
    public static final float DEFAULT_ERGONOMIC_RESPONSE_EXPONENT = 1.2f;

    /**
     * Every key below lives in this one file. Changing a key string means values saved under the
     * old name are no longer found, and their getters fall back to defaults.
     */
    private static final String PREFS_NAME = "phoenix_wearable_preferences";
    private static final String KEY_LEFT_BAND_AUTH = "left_band_auth_key";
    private static final String KEY_RIGHT_BAND_AUTH = "right_band_auth_key";
    private static final String KEY_LEFT_BAND_MAC = "left_band_mac_address";
    private static final String KEY_RIGHT_BAND_MAC = "right_band_mac_address";
    /**
     * The presence of this key is what hasLeftBandErgonomicConfiguration checks. Each ergonomic
     * key set is always saved and cleared as a group.
     */
    private static final String KEY_LEFT_BAND_ERGONOMIC_ENABLED =
            "left_band_ergonomic_enabled";
    private static final String KEY_LEFT_BAND_ROLL_NEGATIVE_DEGREES =
            "left_band_roll_negative_degrees";
    private static final String KEY_LEFT_BAND_ROLL_POSITIVE_DEGREES =
            "left_band_roll_positive_degrees";
    private static final String KEY_LEFT_BAND_PITCH_NEGATIVE_DEGREES =
            "left_band_pitch_negative_degrees";
    private static final String KEY_LEFT_BAND_PITCH_POSITIVE_DEGREES =
            "left_band_pitch_positive_degrees";
    private static final String KEY_LEFT_BAND_DEAD_ZONE_PERCENT =
            "left_band_dead_zone_percent";
    private static final String KEY_LEFT_BAND_SENSITIVITY_X_PERCENT =
            "left_band_sensitivity_x_percent";
    private static final String KEY_LEFT_BAND_SENSITIVITY_Y_PERCENT =
            "left_band_sensitivity_y_percent";
    private static final String KEY_LEFT_BAND_RESPONSE_EXPONENT =
            "left_band_response_exponent";
    /**
     * Each band has eleven ergonomic keys. The left and right sets must stay parallel because the
     * same helpers consume them in a fixed order.
     */
    private static final String KEY_LEFT_BAND_INVERT_X = "left_band_invert_x";
    private static final String KEY_LEFT_BAND_INVERT_Y = "left_band_invert_y";
    private static final String KEY_RIGHT_BAND_ERGONOMIC_ENABLED =
            "right_band_ergonomic_enabled";
    private static final String KEY_RIGHT_BAND_ROLL_NEGATIVE_DEGREES =
            "right_band_roll_negative_degrees";
    private static final String KEY_RIGHT_BAND_ROLL_POSITIVE_DEGREES =
            "right_band_roll_positive_degrees";
    private static final String KEY_RIGHT_BAND_PITCH_NEGATIVE_DEGREES =
            "right_band_pitch_negative_degrees";
    private static final String KEY_RIGHT_BAND_PITCH_POSITIVE_DEGREES =
            "right_band_pitch_positive_degrees";
    private static final String KEY_RIGHT_BAND_DEAD_ZONE_PERCENT =
            "right_band_dead_zone_percent";
    private static final String KEY_RIGHT_BAND_SENSITIVITY_X_PERCENT =
            "right_band_sensitivity_x_percent";
    private static final String KEY_RIGHT_BAND_SENSITIVITY_Y_PERCENT =
            "right_band_sensitivity_y_percent";
    private static final String KEY_RIGHT_BAND_RESPONSE_EXPONENT =
            "right_band_response_exponent";
    private static final String KEY_RIGHT_BAND_INVERT_X = "right_band_invert_x";
    private static final String KEY_RIGHT_BAND_INVERT_Y = "right_band_invert_y";

    private PhoenixWearablePreferences() {
    }

    /**
     * Every public method calls this first, so a null context always ends in
     * IllegalArgumentException before any preference is touched. Going through the application
     * context means the same named file is opened whatever Context the caller passes.
     */
    private static SharedPreferences preferences(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getLeftBandAuthKey(Context context) {
        // Returns "" when nothing is stored. The value is normalized again on read, but it is not
        // validated here, so use hasLeftBandAuthKey to test validity.
        return normalizeAuthKey(preferences(context).getString(KEY_LEFT_BAND_AUTH, ""));
    }

    public static String getRightBandAuthKey(Context context) {
        return normalizeAuthKey(preferences(context).getString(KEY_RIGHT_BAND_AUTH, ""));
    }

    public static String getLeftBandMacAddress(Context context) {
        // Stored values are already in AA:BB:CC:DD:EE:FF form. Normalizing that again strips the
        // colons and formats the same 12 digits, giving back the identical string.
        return normalizeBluetoothAddress(preferences(context).getString(KEY_LEFT_BAND_MAC, ""));
    }

    public static String getRightBandMacAddress(Context context) {
        return normalizeBluetoothAddress(preferences(context).getString(KEY_RIGHT_BAND_MAC, ""));
    }

    public static boolean hasLeftBandAuthKey(Context context) {
        // True only when the stored value passes full validation, not merely when the key exists.
        return isValidAuthKey(getLeftBandAuthKey(context));
    }

    public static boolean hasRightBandAuthKey(Context context) {
        return isValidAuthKey(getRightBandAuthKey(context));
    }

    public static boolean hasLeftBandMacAddress(Context context) {
        return isValidBluetoothAddress(getLeftBandMacAddress(context));
    }

    public static boolean hasRightBandMacAddress(Context context) {
        return isValidBluetoothAddress(getRightBandMacAddress(context));
    }

    /** Indica si la banda izquierda tiene dirección Bluetooth y clave válidas. */
    public static boolean hasLeftBandConfiguration(Context context) {
        // The && short-circuits, so the auth key is not read when the address is missing or
        // invalid.
        return hasLeftBandMacAddress(context) && hasLeftBandAuthKey(context);
    }

    /** Indica si la banda derecha tiene dirección Bluetooth y clave válidas. */
    public static boolean hasRightBandConfiguration(Context context) {
        return hasRightBandMacAddress(context) && hasRightBandAuthKey(context);
    }

    public static void setLeftBandAuthKey(Context context, String authKey) {
        // Throws on an invalid key, and in that case the stored value is left unchanged.
        saveAuthKey(context, KEY_LEFT_BAND_AUTH, authKey);
    }

    public static void setRightBandAuthKey(Context context, String authKey) {
        saveAuthKey(context, KEY_RIGHT_BAND_AUTH, authKey);
    }

    public static void setLeftBandMacAddress(Context context, String address) {
        // Throws unless the input normalizes to 12 hex digits. What gets stored is the
        // colon-formatted uppercase form.
        saveBluetoothAddress(context, KEY_LEFT_BAND_MAC, address);
    }

    public static void setRightBandMacAddress(Context context, String address) {
        saveBluetoothAddress(context, KEY_RIGHT_BAND_MAC, address);
    }

    public static void clearLeftBandAuthKey(Context context) {
        // After removal the getter returns "" and hasLeftBandAuthKey returns false.
        preferences(context).edit().remove(KEY_LEFT_BAND_AUTH).apply();
    }

    public static void clearRightBandAuthKey(Context context) {
        preferences(context).edit().remove(KEY_RIGHT_BAND_AUTH).apply();
    }

    public static void clearLeftBandMacAddress(Context context) {
        preferences(context).edit().remove(KEY_LEFT_BAND_MAC).apply();
    }

    public static void clearRightBandMacAddress(Context context) {
        preferences(context).edit().remove(KEY_RIGHT_BAND_MAC).apply();
    }

    // ---------------------------------------------------------------------
    // Parámetros ergonómicos por banda.
    // ---------------------------------------------------------------------

    /** Snapshot ergonómico inmutable. */
    public static final class ErgonomicConfiguration {
        /**
         * All fields are final and set once through the private constructor, which only code
         * inside the outer class can call. A snapshot does not change if preferences are edited
         * afterwards.
         */
        private final boolean enabled;
        private final float rollNegativeDegrees;
        private final float rollPositiveDegrees;
        private final float pitchNegativeDegrees;
        private final float pitchPositiveDegrees;
        private final float deadZonePercent;
        private final float sensitivityXPercent;
        private final float sensitivityYPercent;
        private final float responseExponent;
        private final boolean invertX;
        private final boolean invertY;

        /**
         * Assigns the values as given with no checks. Range repair is done beforehand by
         * loadErgonomicConfiguration, the only caller in this class.
         */
        private ErgonomicConfiguration(boolean enabled,
                                       float rollNegativeDegrees,
                                       float rollPositiveDegrees,
                                       float pitchNegativeDegrees,
                                       float pitchPositiveDegrees,
                                       float deadZonePercent,
                                       float sensitivityXPercent,
                                       float sensitivityYPercent,
                                       float responseExponent,
                                       boolean invertX,
                                       boolean invertY) {
            this.enabled = enabled;
            this.rollNegativeDegrees = rollNegativeDegrees;
            this.rollPositiveDegrees = rollPositiveDegrees;
            this.pitchNegativeDegrees = pitchNegativeDegrees;
            this.pitchPositiveDegrees = pitchPositiveDegrees;
            this.deadZonePercent = deadZonePercent;
            this.sensitivityXPercent = sensitivityXPercent;
            this.sensitivityYPercent = sensitivityYPercent;
            this.responseExponent = responseExponent;
            this.invertX = invertX;
            this.invertY = invertY;
        }

        /**
         * Plain accessors. Percent values are in percent units, for example 100 rather than 1.0.
         */
        public boolean isEnabled() { return enabled; }
        public float getRollNegativeDegrees() { return rollNegativeDegrees; }
        public float getRollPositiveDegrees() { return rollPositiveDegrees; }
        public float getPitchNegativeDegrees() { return pitchNegativeDegrees; }
        public float getPitchPositiveDegrees() { return pitchPositiveDegrees; }
        public float getDeadZonePercent() { return deadZonePercent; }
        public float getSensitivityXPercent() { return sensitivityXPercent; }
        public float getSensitivityYPercent() { return sensitivityYPercent; }
        public float getResponseExponent() { return responseExponent; }
        public boolean isInvertX() { return invertX; }
        public boolean isInvertY() { return invertY; }
    }

    public static boolean hasLeftBandErgonomicConfiguration(Context context) {
        // Checks only the enabled flag. A get call still works without it and returns the defaults
        // with enabled set to false.
        return preferences(context).contains(KEY_LEFT_BAND_ERGONOMIC_ENABLED);
    }

    public static boolean hasRightBandErgonomicConfiguration(Context context) {
        return preferences(context).contains(KEY_RIGHT_BAND_ERGONOMIC_ENABLED);
    }

    public static ErgonomicConfiguration getLeftBandErgonomicConfiguration(Context context) {
        // Never returns null. Missing or damaged keys turn into defaults, so the result is always
        // within the same ranges that saving accepts.
        return loadErgonomicConfiguration(
                context,
                KEY_LEFT_BAND_ERGONOMIC_ENABLED,
                KEY_LEFT_BAND_ROLL_NEGATIVE_DEGREES,
                KEY_LEFT_BAND_ROLL_POSITIVE_DEGREES,
                KEY_LEFT_BAND_PITCH_NEGATIVE_DEGREES,
                KEY_LEFT_BAND_PITCH_POSITIVE_DEGREES,
                KEY_LEFT_BAND_DEAD_ZONE_PERCENT,
                KEY_LEFT_BAND_SENSITIVITY_X_PERCENT,
                KEY_LEFT_BAND_SENSITIVITY_Y_PERCENT,
                KEY_LEFT_BAND_RESPONSE_EXPONENT,
                KEY_LEFT_BAND_INVERT_X,
                KEY_LEFT_BAND_INVERT_Y);
    }

    public static ErgonomicConfiguration getRightBandErgonomicConfiguration(Context context) {
        return loadErgonomicConfiguration(
                context,
                KEY_RIGHT_BAND_ERGONOMIC_ENABLED,
                KEY_RIGHT_BAND_ROLL_NEGATIVE_DEGREES,
                KEY_RIGHT_BAND_ROLL_POSITIVE_DEGREES,
                KEY_RIGHT_BAND_PITCH_NEGATIVE_DEGREES,
                KEY_RIGHT_BAND_PITCH_POSITIVE_DEGREES,
                KEY_RIGHT_BAND_DEAD_ZONE_PERCENT,
                KEY_RIGHT_BAND_SENSITIVITY_X_PERCENT,
                KEY_RIGHT_BAND_SENSITIVITY_Y_PERCENT,
                KEY_RIGHT_BAND_RESPONSE_EXPONENT,
                KEY_RIGHT_BAND_INVERT_X,
                KEY_RIGHT_BAND_INVERT_Y);
    }

    public static void setLeftBandErgonomicConfiguration(Context context,
                                                         boolean enabled,
                                                         float rollNegativeDegrees,
                                                         float rollPositiveDegrees,
                                                         float pitchNegativeDegrees,
                                                         float pitchPositiveDegrees,
                                                         float deadZonePercent,
                                                         float sensitivityXPercent,
                                                         float sensitivityYPercent,
                                                         float responseExponent,
                                                         boolean invertX,
                                                         boolean invertY) {
        // Validates every argument and then writes all eleven keys in one editor transaction. If
        // any check fails, nothing is written.
        saveErgonomicConfiguration(
                context,
                KEY_LEFT_BAND_ERGONOMIC_ENABLED,
                KEY_LEFT_BAND_ROLL_NEGATIVE_DEGREES,
                KEY_LEFT_BAND_ROLL_POSITIVE_DEGREES,
                KEY_LEFT_BAND_PITCH_NEGATIVE_DEGREES,
                KEY_LEFT_BAND_PITCH_POSITIVE_DEGREES,
                KEY_LEFT_BAND_DEAD_ZONE_PERCENT,
                KEY_LEFT_BAND_SENSITIVITY_X_PERCENT,
                KEY_LEFT_BAND_SENSITIVITY_Y_PERCENT,
                KEY_LEFT_BAND_RESPONSE_EXPONENT,
                KEY_LEFT_BAND_INVERT_X,
                KEY_LEFT_BAND_INVERT_Y,
                enabled,
                rollNegativeDegrees,
                rollPositiveDegrees,
                pitchNegativeDegrees,
                pitchPositiveDegrees,
                deadZonePercent,
                sensitivityXPercent,
                sensitivityYPercent,
                responseExponent,
                invertX,
                invertY);
    }

    public static void setRightBandErgonomicConfiguration(Context context,
                                                          boolean enabled,
                                                          float rollNegativeDegrees,
                                                          float rollPositiveDegrees,
                                                          float pitchNegativeDegrees,
                                                          float pitchPositiveDegrees,
                                                          float deadZonePercent,
                                                          float sensitivityXPercent,
                                                          float sensitivityYPercent,
                                                          float responseExponent,
                                                          boolean invertX,
                                                          boolean invertY) {
        saveErgonomicConfiguration(
                context,
                KEY_RIGHT_BAND_ERGONOMIC_ENABLED,
                KEY_RIGHT_BAND_ROLL_NEGATIVE_DEGREES,
                KEY_RIGHT_BAND_ROLL_POSITIVE_DEGREES,
                KEY_RIGHT_BAND_PITCH_NEGATIVE_DEGREES,
                KEY_RIGHT_BAND_PITCH_POSITIVE_DEGREES,
                KEY_RIGHT_BAND_DEAD_ZONE_PERCENT,
                KEY_RIGHT_BAND_SENSITIVITY_X_PERCENT,
                KEY_RIGHT_BAND_SENSITIVITY_Y_PERCENT,
                KEY_RIGHT_BAND_RESPONSE_EXPONENT,
                KEY_RIGHT_BAND_INVERT_X,
                KEY_RIGHT_BAND_INVERT_Y,
                enabled,
                rollNegativeDegrees,
                rollPositiveDegrees,
                pitchNegativeDegrees,
                pitchPositiveDegrees,
                deadZonePercent,
                sensitivityXPercent,
                sensitivityYPercent,
                responseExponent,
                invertX,
                invertY);
    }

    public static void clearLeftBandErgonomicConfiguration(Context context) {
        // Removes all eleven keys, so the has-check returns false and a later get returns the
        // defaults.
        clearErgonomicConfiguration(
                context,
                KEY_LEFT_BAND_ERGONOMIC_ENABLED,
                KEY_LEFT_BAND_ROLL_NEGATIVE_DEGREES,
                KEY_LEFT_BAND_ROLL_POSITIVE_DEGREES,
                KEY_LEFT_BAND_PITCH_NEGATIVE_DEGREES,
                KEY_LEFT_BAND_PITCH_POSITIVE_DEGREES,
                KEY_LEFT_BAND_DEAD_ZONE_PERCENT,
                KEY_LEFT_BAND_SENSITIVITY_X_PERCENT,
                KEY_LEFT_BAND_SENSITIVITY_Y_PERCENT,
                KEY_LEFT_BAND_RESPONSE_EXPONENT,
                KEY_LEFT_BAND_INVERT_X,
                KEY_LEFT_BAND_INVERT_Y);
    }

    public static void clearRightBandErgonomicConfiguration(Context context) {
        clearErgonomicConfiguration(
                context,
                KEY_RIGHT_BAND_ERGONOMIC_ENABLED,
                KEY_RIGHT_BAND_ROLL_NEGATIVE_DEGREES,
                KEY_RIGHT_BAND_ROLL_POSITIVE_DEGREES,
                KEY_RIGHT_BAND_PITCH_NEGATIVE_DEGREES,
                KEY_RIGHT_BAND_PITCH_POSITIVE_DEGREES,
                KEY_RIGHT_BAND_DEAD_ZONE_PERCENT,
                KEY_RIGHT_BAND_SENSITIVITY_X_PERCENT,
                KEY_RIGHT_BAND_SENSITIVITY_Y_PERCENT,
                KEY_RIGHT_BAND_RESPONSE_EXPONENT,
                KEY_RIGHT_BAND_INVERT_X,
                KEY_RIGHT_BAND_INVERT_Y);
    }

    private static ErgonomicConfiguration loadErgonomicConfiguration(Context context,
                                                                     String enabledKey,
                                                                     String rollNegativeKey,
                                                                     String rollPositiveKey,
                                                                     String pitchNegativeKey,
                                                                     String pitchPositiveKey,
                                                                     String deadZoneKey,
                                                                     String sensitivityXKey,
                                                                     String sensitivityYKey,
                                                                     String exponentKey,
                                                                     String invertXKey,
                                                                     String invertYKey) {
        // SharedPreferences.getFloat and getBoolean throw ClassCastException if a key holds
        // another type. Only the saving helper writes these keys, and it always uses these types.
        SharedPreferences preferences = preferences(context);
        // A missing flag reads as disabled, so default values come back switched off.
        boolean enabled = preferences.getBoolean(enabledKey, false);
        // Example: a stored 0, -3 or NaN becomes the 4-degree default, and a stored 7.5 is kept.
        float rollNegative = positiveOrDefault(
                preferences.getFloat(
                        rollNegativeKey,
                        DEFAULT_ERGONOMIC_ROLL_RANGE_DEGREES),
                DEFAULT_ERGONOMIC_ROLL_RANGE_DEGREES);
        float rollPositive = positiveOrDefault(
                preferences.getFloat(
                        rollPositiveKey,
                        DEFAULT_ERGONOMIC_ROLL_RANGE_DEGREES),
                DEFAULT_ERGONOMIC_ROLL_RANGE_DEGREES);
        // Pitch sides get the same repair with the 6-degree default.
        float pitchNegative = positiveOrDefault(
                preferences.getFloat(
                        pitchNegativeKey,
                        DEFAULT_ERGONOMIC_PITCH_RANGE_DEGREES),
                DEFAULT_ERGONOMIC_PITCH_RANGE_DEGREES);
        float pitchPositive = positiveOrDefault(
                preferences.getFloat(
                        pitchPositiveKey,
                        DEFAULT_ERGONOMIC_PITCH_RANGE_DEGREES),
                DEFAULT_ERGONOMIC_PITCH_RANGE_DEGREES);
        // First NaN or infinity becomes 5, then the value is clamped to 0 to 95. Example: 120
        // becomes 95, -2 becomes 0 and 12 is kept. The order matters because clamp would pass NaN
        // through unchanged.
        float deadZone = clamp(finiteOrDefault(
                preferences.getFloat(deadZoneKey,
                        DEFAULT_ERGONOMIC_DEAD_ZONE_PERCENT),
                DEFAULT_ERGONOMIC_DEAD_ZONE_PERCENT), 0f, 95f);
        // Negative values are raised to 0 and non-finite ones become 100. There is no upper bound,
        // so 250 is kept.
        float sensitivityX = Math.max(0f, finiteOrDefault(
                preferences.getFloat(sensitivityXKey,
                        DEFAULT_ERGONOMIC_SENSITIVITY_PERCENT),
                DEFAULT_ERGONOMIC_SENSITIVITY_PERCENT));
        float sensitivityY = Math.max(0f, finiteOrDefault(
                preferences.getFloat(sensitivityYKey,
                        DEFAULT_ERGONOMIC_SENSITIVITY_PERCENT),
                DEFAULT_ERGONOMIC_SENSITIVITY_PERCENT));
        // Values under 0.1 are raised to 0.1 (0.05 becomes 0.1), and non-finite values become 1.2.
        float exponent = Math.max(0.1f, finiteOrDefault(
                preferences.getFloat(exponentKey,
                        DEFAULT_ERGONOMIC_RESPONSE_EXPONENT),
                DEFAULT_ERGONOMIC_RESPONSE_EXPONENT));
        // Missing inversion flags read as false.
        boolean invertX = preferences.getBoolean(invertXKey, false);
        boolean invertY = preferences.getBoolean(invertYKey, false);
        return new ErgonomicConfiguration(
                enabled,
                rollNegative,
                rollPositive,
                pitchNegative,
                pitchPositive,
                deadZone,
                sensitivityX,
                sensitivityY,
                exponent,
                invertX,
                invertY);
    }

    private static void saveErgonomicConfiguration(Context context,
                                                   String enabledKey,
                                                   String rollNegativeKey,
                                                   String rollPositiveKey,
                                                   String pitchNegativeKey,
                                                   String pitchPositiveKey,
                                                   String deadZoneKey,
                                                   String sensitivityXKey,
                                                   String sensitivityYKey,
                                                   String exponentKey,
                                                   String invertXKey,
                                                   String invertYKey,
                                                   boolean enabled,
                                                   float rollNegativeDegrees,
                                                   float rollPositiveDegrees,
                                                   float pitchNegativeDegrees,
                                                   float pitchPositiveDegrees,
                                                   float deadZonePercent,
                                                   float sensitivityXPercent,
                                                   float sensitivityYPercent,
                                                   float responseExponent,
                                                   boolean invertX,
                                                   boolean invertY) {
        // All checks run before the editor is opened. A bad argument therefore throws and leaves
        // every stored value untouched. NaN gets the "must be finite" message, not the sign
        // message.
        requirePositiveFinite(rollNegativeDegrees, "rollNegativeDegrees");
        requirePositiveFinite(rollPositiveDegrees, "rollPositiveDegrees");
        requirePositiveFinite(pitchNegativeDegrees, "pitchNegativeDegrees");
        requirePositiveFinite(pitchPositiveDegrees, "pitchPositiveDegrees");
        requireFinite(deadZonePercent, "deadZonePercent");
        requireFinite(sensitivityXPercent, "sensitivityXPercent");
        requireFinite(sensitivityYPercent, "sensitivityYPercent");
        requireFinite(responseExponent, "responseExponent");
        // These bounds match what loadErgonomicConfiguration enforces, so any accepted value reads
        // back unchanged. Both ends are inclusive: 0 and 95 are accepted.
        if (deadZonePercent < 0f || deadZonePercent > 95f) {
            throw new IllegalArgumentException(
                    "deadZonePercent must be between 0 and 95");
        }
        // Zero is allowed. Unlike the dead zone, there is no upper limit.
        if (sensitivityXPercent < 0f) {
            throw new IllegalArgumentException(
                    "sensitivityXPercent must be >= 0");
        }
        if (sensitivityYPercent < 0f) {
            throw new IllegalArgumentException(
                    "sensitivityYPercent must be >= 0");
        }
        // 0.1 itself is accepted, so the floor here agrees with the Math.max floor used when
        // loading.
        if (responseExponent < 0.1f) {
            throw new IllegalArgumentException(
                    "responseExponent must be >= 0.10");
        }

        // A single editor with one apply puts all eleven values in place together in memory. A
        // reader therefore never sees half of an update.
        preferences(context).edit()
                .putBoolean(enabledKey, enabled)
                .putFloat(rollNegativeKey, rollNegativeDegrees)
                .putFloat(rollPositiveKey, rollPositiveDegrees)
                .putFloat(pitchNegativeKey, pitchNegativeDegrees)
                .putFloat(pitchPositiveKey, pitchPositiveDegrees)
                .putFloat(deadZoneKey, deadZonePercent)
                .putFloat(sensitivityXKey, sensitivityXPercent)
                .putFloat(sensitivityYKey, sensitivityYPercent)
                .putFloat(exponentKey, responseExponent)
                .putBoolean(invertXKey, invertX)
                .putBoolean(invertYKey, invertY)
                .apply();
    }

    private static void clearErgonomicConfiguration(Context context,
                                                    String enabledKey,
                                                    String rollNegativeKey,
                                                    String rollPositiveKey,
                                                    String pitchNegativeKey,
                                                    String pitchPositiveKey,
                                                    String deadZoneKey,
                                                    String sensitivityXKey,
                                                    String sensitivityYKey,
                                                    String exponentKey,
                                                    String invertXKey,
                                                    String invertYKey) {
        // All keys go in one transaction, including the enabled flag that marks a configuration as
        // present.
        preferences(context).edit()
                .remove(enabledKey)
                .remove(rollNegativeKey)
                .remove(rollPositiveKey)
                .remove(pitchNegativeKey)
                .remove(pitchPositiveKey)
                .remove(deadZoneKey)
                .remove(sensitivityXKey)
                .remove(sensitivityYKey)
                .remove(exponentKey)
                .remove(invertXKey)
                .remove(invertYKey)
                .apply();
    }

    private static float positiveOrDefault(float value,
                                           float fallback) {
        // Returns the fallback for NaN, both infinities, zero and negatives. Example: (NaN, 4)
        // gives 4, (-1, 6) gives 6 and (2.5, 4) gives 2.5.
        if (!isFinite(value) || value <= 0f) {
            return fallback;
        }
        return value;
    }

    private static float finiteOrDefault(float value,
                                         float fallback) {
        // Negative and zero values pass through unchanged, so callers add their own lower bounds.
        return isFinite(value) ? value : fallback;
    }

    private static void requirePositiveFinite(float value,
                                              String name) {
        // The finiteness check comes first, so NaN reports "must be finite". NaN <= 0 is false and
        // would not trip the second check.
        requireFinite(value, name);
        if (value <= 0f) {
            throw new IllegalArgumentException(name + " must be > 0");
        }
    }

    private static void requireFinite(float value,
                                      String name) {
        // Rejects NaN and positive and negative infinity with a message that names the argument.
        if (!isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    private static boolean isFinite(float value) {
        // A value counts as finite when it is neither NaN nor infinite, so every ordinary float,
        // including zero and negatives, passes.
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static float clamp(float value,
                               float minimum,
                               float maximum) {
        // Bounds are inclusive. Example: clamp(120, 0, 95) is 95. A NaN input comes out as NaN,
        // which is why callers remove NaN first.
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void saveAuthKey(Context context,
                                    String preferenceKey,
                                    String authKey) {
        // Normalizing before validating means inputs such as "0x0011..." or hyphen- or
        // colon-grouped keys are accepted. Letter case is stored as typed.
        String normalized = normalizeAuthKey(authKey);
        if (!isValidAuthKey(normalized)) {
            // The message states the rule checked: exactly 32 hexadecimal characters once
            // separators are removed.
            throw new IllegalArgumentException(
                    "Band auth key must contain exactly 32 hexadecimal characters");
        }
        preferences(context).edit()
                .putString(preferenceKey, normalized)
                .apply();
    }

    private static void saveBluetoothAddress(Context context, String preferenceKey,
                                              String address) {
        // Any mix of colons, hyphens and whitespace is accepted, and letters are uppercased.
        // Example: "a1-b2-c3-d4-e5-f6" is stored as "A1:B2:C3:D4:E5:F6".
        String normalized = normalizeBluetoothAddress(address);
        if (!isValidBluetoothAddress(normalized)) {
            throw new IllegalArgumentException(
                    "Band Bluetooth address must contain exactly 12 hexadecimal characters");
        }
        preferences(context).edit()
                .putString(preferenceKey, normalized)
                .apply();
    }

    /**
     * Elimina espacios y separadores comunes pero conserva una representación
     * hexadecimal exacta. No se transforman mayúsculas/minúsculas porque el
     * valor es un secreto de 128 bits.
     */
    public static String normalizeAuthKey(String value) {
        // Null maps to an empty string, which isValidAuthKey then rejects by its length check.
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // Only a leading prefix, after trimming, is stripped. This happens before separators are
        // removed, so " 0x00 11" loses its prefix but "00 0x11" keeps the x and fails validation.
        if (trimmed.startsWith("0x") || trimmed.startsWith("0X")) {
            trimmed = trimmed.substring(2);
        }
        StringBuilder normalized = new StringBuilder(trimmed.length());
        for (int index = 0; index < trimmed.length(); ++index) {
            char current = trimmed.charAt(index);
            // Whitespace, colons and hyphens are dropped wherever they appear. Every other
            // character is kept as is, so a non-hex character survives and fails validation later.
            if (!Character.isWhitespace(current) && current != ':' && current != '-') {
                normalized.append(current);
            }
        }
        return normalized.toString();
    }

    /** Normaliza la MAC Bluetooth clásica al formato AA:BB:CC:DD:EE:FF. */
    public static String normalizeBluetoothAddress(String value) {
        // Null becomes "", which fails the 17-character check in isValidBluetoothAddress.
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        // Collects every character that is not a separator, hex or not. The 12 is only the
        // expected capacity.
        StringBuilder hex = new StringBuilder(12);
        for (int index = 0; index < trimmed.length(); ++index) {
            char current = trimmed.charAt(index);
            if (Character.isWhitespace(current) || current == ':' || current == '-') {
                continue;
            }
            hex.append(current);
        }
        // When the count is wrong, the digits come back uppercased without colons. Such a result
        // is never 17 long, so validation rejects it.
        if (hex.length() != 12) {
            return hex.toString().toUpperCase(Locale.US);
        }
        for (int index = 0; index < hex.length(); ++index) {
            char current = hex.charAt(index);
            // Each of the 12 characters must be a hex digit in either case.
            boolean hexadecimal = (current >= '0' && current <= '9')
                    || (current >= 'a' && current <= 'f')
                    || (current >= 'A' && current <= 'F');
            if (!hexadecimal) {
                // Twelve characters that include a non-hex one come back unformatted at length 12,
                // so validation rejects them.
                return hex.toString().toUpperCase(Locale.US);
            }
        }
        String upper = hex.toString().toUpperCase(Locale.US);
        StringBuilder formatted = new StringBuilder(17);
        // Inserts a colon before every pair except the first. Example: "a1b2c3d4e5f6" becomes
        // "A1:B2:C3:D4:E5:F6", 17 characters.
        for (int index = 0; index < upper.length(); index += 2) {
            if (formatted.length() > 0) {
                formatted.append(':');
            }
            formatted.append(upper, index, index + 2);
        }
        return formatted.toString();
    }

    public static boolean isValidBluetoothAddress(String value) {
        // Normalizes first, so any input that normalizes to the formatted shape is accepted, with
        // or without separators and in either case.
        String normalized = normalizeBluetoothAddress(value);
        if (normalized.length() != 17) {
            return false;
        }
        for (int index = 0; index < normalized.length(); ++index) {
            char current = normalized.charAt(index);
            // Colons must sit at indexes 2, 5, 8, 11 and 14, where index + 1 is divisible by 3.
            // Every other position must be a digit or an uppercase A to F.
            if ((index + 1) % 3 == 0) {
                if (current != ':') {
                    return false;
                }
            } else if (!((current >= '0' && current <= '9')
                    || (current >= 'A' && current <= 'F'))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidAuthKey(String value) {
        // Normalizing first strips an optional prefix, whitespace, colons and hyphens before the
        // length is counted.
        String normalized = normalizeAuthKey(value);
        // Exactly 32 hex digits, that is 128 bits. Example: a key written in eight groups of four
        // separated by hyphens normalizes to 32 characters and passes.
        if (normalized.length() != 32) {
            return false;
        }
        for (int index = 0; index < normalized.length(); ++index) {
            char current = normalized.charAt(index);
            // Digits and both letter cases are accepted, because the key keeps the case it was
            // typed in.
            boolean hexadecimal = (current >= '0' && current <= '9')
                    || (current >= 'a' && current <= 'f')
                    || (current >= 'A' && current <= 'F');
            if (!hexadecimal) {
                return false;
            }
        }
        return true;
    }
}
