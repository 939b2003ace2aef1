/*
 * Runs the webcam driver against a loaded camera library and checks the camera names, rotation and
 * mirroring, RGB byte output, frame rate, parsing of camera info and the resolution lock while
 * open. Rotation and mirror are static settings of PhoenixNativeCamera. The @After method resets
 * them and closes every camera, so no test sees another test's settings or an open device.
 */
package cl.mc3d.phoenix.android.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The webcam job with the stand-in camera library (stubs/phoenix_camera) loaded. */
public class PhoenixWebcamStandInTest {

    /**
     * A square size keeps the width and height the same after a quarter turn, so pixels can be
     * compared one for one.
     */
    private static final Dimension SQUARE = new Dimension(240, 240);

    @BeforeClass
    public static void install() {
        PhoenixWebcamBootstrap.installIfNeeded();
    }

    @After
    public void resetSettings() {
        PhoenixNativeCamera.setFrameRotationDegrees(0);
        PhoenixNativeCamera.setMirrorHorizontally(false);
        for (Webcam webcam : Webcam.getWebcams()) {
            webcam.close();
        }
    }

    @Test
    public void listsTheLibraryCamerasAndTurnsAndMirrorsTheirFrames() throws InterruptedException {
        List<Webcam> webcams = Webcam.getWebcams();
        assertEquals(2, webcams.size());
        assertEquals("Phoenix Stand-in Back", webcams.get(0).getName());
        assertEquals("Phoenix Stand-in Front", webcams.get(1).getName());

        Webcam webcam = webcams.get(1);
        // The custom size list lets setViewSize accept 240 by 240.
        webcam.setCustomViewSizes(new Dimension[] {SQUARE});
        webcam.setViewSize(SQUARE);
        webcam.open();
        BufferedImage plain = webcam.getImage();
        // The frame is not symmetric across its diagonal, so the transpose check below can fail.
        assertNotEquals(plain.getRGB(239, 0), plain.getRGB(0, 239));

        // A clockwise quarter turn, then the mirror, puts each pixel across the diagonal.
        PhoenixNativeCamera.setFrameRotationDegrees(90);
        PhoenixNativeCamera.setMirrorHorizontally(true);
        BufferedImage turned = webcam.getImage();
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // A turn plus a mirror transposes the frame: the pixel at (x, y) of the turned
                // frame is the pixel at (y, x) of the plain one.
                assertEquals(plain.getRGB(y, x), turned.getRGB(x, y));
            }
        }

        ByteBuffer rgb = webcam.getImageBytes();
        // Three bytes per pixel: 240 × 240 × 3 = 172800.
        assertEquals(240 * 240 * 3, rgb.remaining());
        // The frame rate comes from the gap between the last two frames.
        Thread.sleep(20);
        webcam.getImage();
        // The 20 ms sleep guarantees a nonzero gap between the last two frames, so the frame rate
        // is positive.
        assertTrue(webcam.getFPS() > 0);
    }

    @Test
    public void parseDefaultsTheMissingFields() {
        // With only an id, the index 3 is ignored, the name is built from the id, and facing is
        // UNKNOWN.
        PhoenixWebcamDriver.PhoenixCameraInfo idOnly = PhoenixWebcamDriver.PhoenixCameraInfo.parse("5", 3);
        assertEquals("5", idOnly.cameraId);
        assertEquals("Phoenix Camera 5", idOnly.name);
        assertEquals("UNKNOWN", idOnly.facing);

        // A blank id falls back to the index, here 2.
        PhoenixWebcamDriver.PhoenixCameraInfo blank = PhoenixWebcamDriver.PhoenixCameraInfo.parse(" ", 2);
        assertEquals("2", blank.cameraId);
        assertEquals("Phoenix Camera 2", blank.name);
    }

    @Test
    public void onlyQuarterTurnsAreKept() {
        PhoenixNativeCamera.setFrameRotationDegrees(270);
        assertEquals(270, PhoenixNativeCamera.getFrameRotationDegrees());
        // -90 reads back as 0, not 270.
        PhoenixNativeCamera.setFrameRotationDegrees(-90);
        assertEquals(0, PhoenixNativeCamera.getFrameRotationDegrees());
        PhoenixNativeCamera.setFrameRotationDegrees(180);
        PhoenixNativeCamera.setFrameRotationDegrees(360);
        // 360 reads back as 0 even right after 180 was set.
        assertEquals(0, PhoenixNativeCamera.getFrameRotationDegrees());
    }

    @Test
    public void shortBufferGetsOnlyWholePixels() {
        Webcam webcam = Webcam.getWebcams().get(0);
        webcam.open();
        int first = webcam.getImage().getRGB(0, 0);
        int second = webcam.getImage().getRGB(1, 0);

        ByteBuffer target = ByteBuffer.allocate(8);
        // Eight bytes hold two whole 3-byte pixels, so writing stops at 6 and the last two bytes
        // stay 0; each pixel is written as red, green, blue.
        webcam.getImageBytes(target);
        assertEquals(6, target.position());
        assertArrayEquals(new byte[] {
                (byte) (first >> 16), (byte) (first >> 8), (byte) first,
                (byte) (second >> 16), (byte) (second >> 8), (byte) second, 0, 0}, target.array());
    }

    @Test
    public void resolutionStaysWhileTheDeviceIsOpen() {
        WebcamDevice device = Webcam.getWebcams().get(0).getDevice();
        device.setResolution(new Dimension(320, 240));
        device.open();
        try {
            // While the device is open, a new resolution throws IllegalStateException and the old
            // 320 × 240 stays; after close the new one is applied.
            device.setResolution(new Dimension(800, 600));
            fail("setResolution while open");
        } catch (IllegalStateException expected) {
            assertEquals(new Dimension(320, 240), device.getResolution());
        } finally {
            device.close();
        }
        device.setResolution(new Dimension(800, 600));
        assertEquals(new Dimension(800, 600), device.getResolution());
    }
}
