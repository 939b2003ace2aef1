package net.telvira.pojavlaunch;

/** The game's AWT input: each event goes to the embedded Java runtime through its native side. */
public final class AWTInputBridge {
    private AWTInputBridge() {}

    /** Presses or releases an AWT key code (KeyEvent.VK_*). */
    public static void sendKey(int keycode, boolean pressed) {
        nativeSendKey(keycode, pressed);
    }

    /** Moves the AWT mouse by a relative amount of pixels. */
    public static void sendMouseMove(int deltaX, int deltaY) {
        nativeSendMouseMove(deltaX, deltaY);
    }

    private static native void nativeSendKey(int keycode, boolean pressed);

    private static native void nativeSendMouseMove(int deltaX, int deltaY);
}
