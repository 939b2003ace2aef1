/*
 * Runs the webcam driver when the camera library path leads to no file. It checks that the
 * bootstrap still installs the Phoenix driver, lists two named placeholder cameras, and returns
 * frames at the requested view size.
 */
package cl.mc3d.phoenix.android.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The webcam job with no native camera library: the placeholder cameras and frames. */
public class PhoenixWebcamFallbackTest {

    /** A set library path is the only one tried, even with the stand-in in phoenix.native.lib.dir. */
    @BeforeClass
    public static void pointAtMissingLibrary() {
        // The path is absolute but nothing exists there, so loading the library fails.
        System.setProperty("phoenix.camera.lib", new File("target/missing/libphoenix_camera.so").getAbsolutePath());
    }

    @Test
    public void listsPlaceholderCamerasAndGrabsFramesOfTheAskedSize() {
        PhoenixWebcamBootstrap.installIfNeeded();
        assertTrue(Webcam.getDriver() instanceof PhoenixWebcamDriver);

        List<Webcam> webcams = Webcam.getWebcams();
        // Two cameras, back first and then front.
        assertEquals(2, webcams.size());
        assertEquals("Phoenix Camera Back", webcams.get(0).getName());
        assertEquals("Phoenix Camera Front", webcams.get(1).getName());

        Webcam webcam = webcams.get(1);
        webcam.setViewSize(new Dimension(320, 240));
        webcam.open();
        try {
            BufferedImage image = webcam.getImage();
            // The frame takes the size set by setViewSize, 320 by 240.
            assertEquals(320, image.getWidth());
            assertEquals(240, image.getHeight());
            // The pixels at x 0 and x 20 of the first row have different colours, so the frame is
            // a pattern rather than one flat colour.
            assertEquals(0xFF202020, image.getRGB(0, 0));
            assertEquals(0xFF404040, image.getRGB(20, 0));
        } finally {
            webcam.close();
        }
    }
}
