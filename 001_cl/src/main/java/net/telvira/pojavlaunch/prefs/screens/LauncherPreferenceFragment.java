/*
 * Shows the settings from R.xml.pref_main and reloads LauncherPreferences whenever any shared
 * preference changes. The four wristband fields are bound to PhoenixWearablePreferences instead of
 * being stored directly: each field shows the value read through the getter, rejects input that
 * fails the validator with a toast, and otherwise stores it through the setter and shows the
 * re-read result. The reload listener is registered when the preferences are created and
 * unregistered in onDestroy.
 */
package net.telvira.pojavlaunch.prefs.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import cl.mc3d.phoenix.android.PhoenixWearablePreferences;
import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/** The settings screen: the values LauncherPreferences reads, and each wristband's address and key. */
public class LauncherPreferenceFragment extends PreferenceFragmentCompat {
    // Held here: the preferences keep their listeners only weakly.
    private final SharedPreferences.OnSharedPreferenceChangeListener mReloadListener =
            (preferences, key) -> LauncherPreferences.loadPreferences(requireContext());

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated before bindBandValue looks them up by key.
        setPreferencesFromResource(R.xml.pref_main, rootKey);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(mReloadListener);
        bindBandValue("leftBandAddress", PhoenixWearablePreferences::getLeftBandMacAddress,
                PhoenixWearablePreferences::setLeftBandMacAddress,
                PhoenixWearablePreferences::isValidBluetoothAddress, R.string.pref_invalid_address);
        bindBandValue("leftBandAuthKey", PhoenixWearablePreferences::getLeftBandAuthKey,
                PhoenixWearablePreferences::setLeftBandAuthKey,
                PhoenixWearablePreferences::isValidAuthKey, R.string.pref_invalid_auth_key);
        bindBandValue("rightBandAddress", PhoenixWearablePreferences::getRightBandMacAddress,
                PhoenixWearablePreferences::setRightBandMacAddress,
                PhoenixWearablePreferences::isValidBluetoothAddress, R.string.pref_invalid_address);
        bindBandValue("rightBandAuthKey", PhoenixWearablePreferences::getRightBandAuthKey,
                PhoenixWearablePreferences::setRightBandAuthKey,
                PhoenixWearablePreferences::isValidAuthKey, R.string.pref_invalid_auth_key);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener instance that was registered, so that no reload runs for a
        // destroyed fragment whose requireContext would fail.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mReloadListener);
    }

    /** A band value is stored normalised through PhoenixWearablePreferences, or refused and kept as it was. */
    private void bindBandValue(String key, Function<Context, String> getter, BiConsumer<Context, String> setter,
                               Predicate<String> isValid, int invalidMessage) {
        EditTextPreference preference = findPreference(key);
        Context context = requireContext();
        String current = getter.apply(context);
        // An empty stored value is shown as no text rather than as an empty string.
        preference.setText(current.isEmpty() ? null : current);
        preference.setOnPreferenceChangeListener((changed, value) -> {
            String text = (String) value;
            // Invalid input is refused with a toast, and the field keeps its previous text.
            if (!isValid.test(text)) {
                Toast.makeText(context, invalidMessage, Toast.LENGTH_LONG).show();
                return false;
            }
            // Storing through the setter and showing what the getter returns means the field
            // displays the form PhoenixWearablePreferences actually keeps, not the raw typed text.
            setter.accept(context, text);
            preference.setText(getter.apply(context));
            // False is returned even on success, so the preference does not store the typed text
            // itself. The value set just above is the only one kept.
            return false;
        });
    }
}
