package cl.mc3d.phoenix.android.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.github.sarxos.webcam.Webcam;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

/** The webcam job with no native camera library: the placeholder cameras and frames. */
public class PhoenixWebcamFallbackTest {

    @Test
    public void listsPlaceholderCamerasAndGrabsFramesOfTheAskedSize() {
        PhoenixWebcamBootstrap.installIfNeeded();
        assertTrue(Webcam.getDriver() instanceof PhoenixWebcamDriver);

        List<Webcam> webcams = Webcam.getWebcams();
        assertEquals(2, webcams.size());
        assertEquals("Phoenix Camera Back", webcams.get(0).getName());
        assertEquals("Phoenix Camera Front", webcams.get(1).getName());

        Webcam webcam = webcams.get(1);
        webcam.setViewSize(new Dimension(320, 240));
        webcam.open();
        try {
            BufferedImage image = webcam.getImage();
            assertEquals(320, image.getWidth());
            assertEquals(240, image.getHeight());
        } finally {
            webcam.close();
        }
    }
}
