package net.telvira.pojavlaunch.utils;

import android.util.Log;

import java.io.File;

/** Starts the embedded Java runtime and drives its AWT screen, both through the native side. */
public final class JREUtils {
    private static final String TAG = "JREUtils";

    private JREUtils() {}

    /**
     * Starts the runtime in runtimeHome (a folder with bin/java) on `-jar jarFile [launchUrl]`,
     * with its output in logFile. Returns once the runtime runs on its own threads, false when it
     * could not start.
     */
    public static boolean launchJar(File runtimeHome, File jarFile, String launchUrl, File logFile) {
        String[] args = launchUrl == null
                ? new String[]{"-jar", jarFile.getAbsolutePath()}
                : new String[]{"-jar", jarFile.getAbsolutePath(), launchUrl};
        Log.i(TAG, "Launching " + jarFile + " with " + runtimeHome + ", log " + logFile);
        return nativeLaunchJava(runtimeHome.getAbsolutePath(), logFile.getParent(), args,
                logFile.getAbsolutePath());
    }

    /** Asks the AWT screen for a new size; true when the runtime accepted it. */
    public static boolean resizeAWTScreenFrame(int width, int height) {
        return nativeResizeAWTScreenFrame(width, height);
    }

    private static native boolean nativeLaunchJava(String javaHome, String workDir, String[] args,
                                                   String logPath);

    private static native boolean nativeResizeAWTScreenFrame(int width, int height);
}
