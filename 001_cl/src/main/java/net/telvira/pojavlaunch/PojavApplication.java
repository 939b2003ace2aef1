/*
 * Sets up process-wide state when the app starts: a shared pool of four worker threads, the game
 * directory paths in Tools, and the stored launcher preferences.
 */
package net.telvira.pojavlaunch;

import android.app.Application;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.telvira.pojavlaunch.prefs.LauncherPreferences;

public class PojavApplication extends Application {
    public static final ExecutorService sExecutorService = Executors.newFixedThreadPool(4);

    @Override
    public void onCreate() {
        super.onCreate();
        File gameHome = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so app-internal
        // storage is used instead.
        if (gameHome == null) gameHome = getFilesDir();
        Tools.initGameHome(gameHome.getAbsolutePath());
        LauncherPreferences.loadPreferences(this);
    }
}
