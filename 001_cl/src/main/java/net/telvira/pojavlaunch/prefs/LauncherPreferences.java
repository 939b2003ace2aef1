/*
 * Holds the launcher settings in static fields. Each field starts with a default and is
 * overwritten by loadPreferences from the default SharedPreferences; the settings screen calls
 * loadPreferences again whenever a preference changes. computeNotchSize fills PREF_NOTCH_SIZE
 * separately from the activity's window insets.
 */
package net.telvira.pojavlaunch.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.preference.PreferenceManager;

import net.telvira.pojavlaunch.Tools;

/** The launcher's settings, read once from the default preferences into static fields. */
public class LauncherPreferences {
    /**
     * Stays null until loadPreferences has run. Code that edits preferences through it depends on
     * that call having happened first.
     */
    public static SharedPreferences DEFAULT_PREF;
    public static String PREF_DEFAULTCTRL_PATH = Tools.CTRLDEF_FILE;
    public static boolean PREF_SKIP_NOTIFICATION_PERMISSION_CHECK = false;
    public static float PREF_GYRO_SENSITIVITY = 1f;
    public static int PREF_GYRO_SAMPLE_RATE = 16;
    public static boolean PREF_GYRO_SMOOTHING = true;
    public static boolean PREF_GYRO_INVERT_X = false;
    public static boolean PREF_GYRO_INVERT_Y = false;
    public static int PREF_NOTCH_SIZE = 0;

    public static void loadPreferences(Context context) {
        DEFAULT_PREF = PreferenceManager.getDefaultSharedPreferences(context);
        PREF_DEFAULTCTRL_PATH = DEFAULT_PREF.getString("defaultCtrl", Tools.CTRLDEF_FILE);
        PREF_SKIP_NOTIFICATION_PERMISSION_CHECK = DEFAULT_PREF.getBoolean("skipNotificationPermissionCheck", false);
        // Stored as a whole percentage, so a stored 150 becomes a factor of 1.5, and the default
        // 100 gives 1.0.
        PREF_GYRO_SENSITIVITY = DEFAULT_PREF.getInt("gyroSensitivity", 100) / 100f;
        PREF_GYRO_SAMPLE_RATE = DEFAULT_PREF.getInt("gyroSampleRate", 16);
        PREF_GYRO_SMOOTHING = DEFAULT_PREF.getBoolean("gyroSmoothing", true);
        PREF_GYRO_INVERT_X = DEFAULT_PREF.getBoolean("gyroInvertX", false);
        PREF_GYRO_INVERT_Y = DEFAULT_PREF.getBoolean("gyroInvertY", false);
    }

    /** Reads the height of the display cutout, 0 when there is none. */
    public static void computeNotchSize(Activity activity) {
        // Before Android 9 there is no cutout API, and the size keeps its previous value,
        // initially 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return;
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        // The insets are null until the decor view is attached, which gives 0.
        DisplayCutout cutout = insets != null ? insets.getDisplayCutout() : null;
        // Takes the larger of the top and left safe insets, so one number covers both portrait and
        // landscape. For example, top 0 and left 90 give 90.
        PREF_NOTCH_SIZE = cutout == null ? 0 : Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetLeft());
    }
}
