package cl.mc3d.phoenix.stub.jre;

import net.telvira.pojavlaunch.AWTInputBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native side of AWTInputBridge (the AWT input of the embedded Java runtime), as
 * a Robolectric shadow: each event is written to the runtime's log.
 */
@Implements(AWTInputBridge.class)
public class ShadowAWTInputBridge {

    @Implementation
    protected static void nativeSendKey(int keycode, boolean pressed) {
        EmbeddedJavaRuntime.input("key " + keycode + (pressed ? " pressed" : " released"));
    }

    @Implementation
    protected static void nativeSendMouseMove(int deltaX, int deltaY) {
        EmbeddedJavaRuntime.input("mouse move " + deltaX + "," + deltaY);
    }
}
