/*
 * Installs PhoenixWebcamDriver as the webcam library's driver at most once, then logs the active
 * driver and the two class loaders. The installed flag is set only after Webcam.setDriver
 * succeeds, so a failed attempt can be retried by a later call. Building the driver lists the
 * cameras, which triggers the native library load.
 */
package cl.mc3d.phoenix.android.webcam;

import com.github.sarxos.webcam.Webcam;

public final class PhoenixWebcamBootstrap {

    private static boolean installed = false;

    private PhoenixWebcamBootstrap() {
    }

    public static synchronized void installIfNeeded() {
        if (installed) {
            System.out.println("[PhoenixWebcamBootstrap] Already installed.");
            return;
        }

        try {
            PhoenixWebcamDriver driver = new PhoenixWebcamDriver();
            Webcam.setDriver(driver);

            installed = true;

            System.out.println("[PhoenixWebcamBootstrap] PhoenixWebcamDriver installed.");
            System.out.println("[PhoenixWebcamBootstrap] Current driver = " + Webcam.getDriver().getClass().getName());
            System.out.println("[PhoenixWebcamBootstrap] Webcam classloader = " + Webcam.class.getClassLoader());
            System.out.println("[PhoenixWebcamBootstrap] Bootstrap classloader = " + PhoenixWebcamBootstrap.class.getClassLoader());
        } catch (Throwable t) {
            System.out.println("[PhoenixWebcamBootstrap] Could not install PhoenixWebcamDriver.");
            t.printStackTrace();
        }
    }
}
