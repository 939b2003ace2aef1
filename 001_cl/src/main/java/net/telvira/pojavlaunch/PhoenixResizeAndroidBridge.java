/*
 * Forwards a screen resize to JREUtils.resizeAWTScreenFrame and applies the same size to
 * AWTCanvasView only when that call reports success, so a rejected request never changes the
 * Android canvas.
 */
package net.telvira.pojavlaunch;

import android.util.Log;

import net.telvira.pojavlaunch.utils.JREUtils;

/**
 * Puente Android para redimensionamiento nativo/Cacio.
 */
public final class PhoenixResizeAndroidBridge {
    private static final String TAG = "PhoenixResize";

    private PhoenixResizeAndroidBridge() {}

    public static boolean requestResize(int width, int height) {
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "Invalid resize size: " + width + "x" + height);
            return false;
        }

        // Odd sizes are rounded down to even before being passed on, so 1081x2401 becomes
        // 1080x2400.
        if ((width & 1) != 0) width--;
        if ((height & 1) != 0) height--;

        Log.i(TAG, "Requesting native/Cacio resize: " + width + "x" + height);
        boolean accepted = JREUtils.resizeAWTScreenFrame(width, height);
        if (!accepted) {
            Log.e(TAG, "Native/Cacio resize rejected: " + width + "x" + height);
            return false;
        }

        AWTCanvasView.setCanvasSize(width, height);
        Log.i(TAG, "Native/Cacio resize accepted. Android canvas updated: " +
                AWTCanvasView.AWT_CANVAS_WIDTH + "x" + AWTCanvasView.AWT_CANVAS_HEIGHT);
        return true;
    }
}
