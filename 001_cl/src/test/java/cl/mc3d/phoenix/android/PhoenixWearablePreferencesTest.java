/*
 * Checks that the band address and key setters normalise typed text before storing it, and that
 * they refuse malformed input without touching what is already stored.
 */
package cl.mc3d.phoenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoenixWearablePreferencesTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void storesTypedAddressAndKeyNormalised() {
        // Spaces, dashes, lower case and surrounding blanks are all accepted. The address is
        // stored upper case with colons, and the key loses its 0x prefix, spaces and dashes,
        // keeping the 32 hex digits.
        PhoenixWearablePreferences.setLeftBandMacAddress(mContext, " aa-bb cc:dd-ee ff ");
        PhoenixWearablePreferences.setLeftBandAuthKey(mContext, "0x0011 2233-4455 6677 8899 aabb ccdd eeff");

        assertEquals("AA:BB:CC:DD:EE:FF", PhoenixWearablePreferences.getLeftBandMacAddress(mContext));
        assertEquals("00112233445566778899aabbccddeeff", PhoenixWearablePreferences.getLeftBandAuthKey(mContext));
        // Only the left band was given values, so only it counts as configured.
        assertTrue(PhoenixWearablePreferences.hasLeftBandConfiguration(mContext));
        assertFalse(PhoenixWearablePreferences.hasRightBandConfiguration(mContext));
    }

    @Test
    public void refusesInvalidValuesAndKeepsTheOldOnes() {
        PhoenixWearablePreferences.setRightBandMacAddress(mContext, "11:22:33:44:55:66");
        // A non-hex digit in the address fails just as one in the key does below. Each exception
        // leaves the earlier address in place and the key unset.
        assertThrows(IllegalArgumentException.class,
                () -> PhoenixWearablePreferences.setRightBandMacAddress(mContext, "GG:11:22:33:44:55"));
        assertThrows(IllegalArgumentException.class,
                () -> PhoenixWearablePreferences.setRightBandAuthKey(mContext, "0011x2233445566778899aabbccddeeff"));

        assertEquals("11:22:33:44:55:66", PhoenixWearablePreferences.getRightBandMacAddress(mContext));
        // No key was ever stored for the right band, so the refused one left nothing behind.
        assertFalse(PhoenixWearablePreferences.hasRightBandAuthKey(mContext));
    }
}
