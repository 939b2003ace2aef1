package net.telvira.pojavlaunch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The view that shows the AWT screen of the embedded runtime; its size is the AWT screen's. */
public class AWTCanvasView extends View {
    // Read by PhoenixVideoAndroidBridge by reflection, which falls back to 800x600 as well.
    public static volatile int AWT_CANVAS_WIDTH = 800;
    public static volatile int AWT_CANVAS_HEIGHT = 600;

    public AWTCanvasView(Context context) {
        super(context);
    }

    public AWTCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Set once the runtime has accepted the AWT screen size. */
    public static void setCanvasSize(int width, int height) {
        AWT_CANVAS_WIDTH = width;
        AWT_CANVAS_HEIGHT = height;
    }
}
