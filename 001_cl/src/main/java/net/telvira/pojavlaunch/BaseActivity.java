package net.telvira.pojavlaunch;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * Base of the app's screens: loads the preferences, and lays the screen out fullscreen (and into the
 * notch unless the screen ignores it) when the screen asks for it.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LauncherPreferences.loadPreferences(getApplicationContext());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!setFullscreen()) return;
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (!shouldIgnoreNotch()) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /** Whether the screen hides the system bars. */
    public boolean setFullscreen() {
        return true;
    }

    /** Whether the screen keeps clear of the display cutout. */
    protected boolean shouldIgnoreNotch() {
        return false;
    }
}
