package cl.mc3d.phoenix.stub.viewer;

import com.github.sarxos.webcam.Webcam;

import cl.mc3d.phoenix.android.webcam.PhoenixWebcamBootstrap;

/**
 * Stand-in for PhoenixAppletViewer.jar, the applet viewer that the game screen runs in the
 * embedded Java runtime: prints the URL it was given and the cameras that the webcam library
 * lists through the Phoenix driver, then stays alive a while so that the game screen's resize
 * and input can reach it, and ends by itself.
 */
public final class PhoenixAppletViewer {
    private static final long ALIVE_MS = 30_000L;

    private PhoenixAppletViewer() {
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println("[PhoenixAppletViewer] URL: " + (args.length > 0 ? args[0] : "(none)"));

        PhoenixWebcamBootstrap.installIfNeeded();
        for (Webcam webcam : Webcam.getWebcams()) {
            System.out.println("[PhoenixAppletViewer] Camera: " + webcam.getName());
        }
        System.out.println("[PhoenixAppletViewer] Running for " + (ALIVE_MS / 1000) + " s");
        System.out.flush();

        Thread.sleep(ALIVE_MS);
        System.out.println("[PhoenixAppletViewer] Done");
        System.exit(0);
    }
}
