/*
 * Presents one native camera as a webcam-library device, pulling a fresh ARGB frame from
 * PhoenixNativeCamera on every getImage call and wrapping it in a BufferedImage. open and close
 * only toggle a flag; getImage opens the device implicitly, and after dispose both getImage and
 * open throw. When no usable frame arrives, a checkerboard placeholder at the current resolution
 * is returned instead. The byte-buffer accessors convert the image to packed 24-bit RGB. The FPS
 * value comes from the interval between the last two getImage calls.
 */
package cl.mc3d.phoenix.android.webcam;

import com.github.sarxos.webcam.WebcamDevice;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

public final class PhoenixWebcamDevice
        implements WebcamDevice, WebcamDevice.BufferAccess, WebcamDevice.FPSSource {

    /**
     * getResolutions returns fresh copies of these sizes, but setResolution accepts any size, not
     * only these.
     */
    private static final Dimension[] SUPPORTED_RESOLUTIONS = new Dimension[] {
            new Dimension(320, 240),
            new Dimension(640, 480),
            new Dimension(800, 600),
            new Dimension(1280, 720)
    };

    private final PhoenixWebcamDriver.PhoenixCameraInfo cameraInfo;

    private Dimension resolution = new Dimension(640, 480);

    private boolean open = false;
    private boolean disposed = false;

    private BufferedImage lastImage;
    private long lastFrameTime = 0L;
    private double fps = 0.0D;

    public PhoenixWebcamDevice(PhoenixWebcamDriver.PhoenixCameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    @Override
    public String getName() {
        return cameraInfo.name;
    }

    @Override
    public Dimension[] getResolutions() {
        Dimension[] copy = new Dimension[SUPPORTED_RESOLUTIONS.length];

        for (int i = 0; i < SUPPORTED_RESOLUTIONS.length; i++) {
            copy[i] = new Dimension(SUPPORTED_RESOLUTIONS[i]);
        }

        return copy;
    }

    @Override
    public Dimension getResolution() {
        return new Dimension(resolution);
    }

    /**
     * A null argument is ignored. Changing the size is allowed only while the device is closed,
     * and the given Dimension is copied.
     */
    @Override
    public void setResolution(Dimension resolution) {
        if (resolution == null) {
            return;
        }

        if (open) {
            throw new IllegalStateException("Cannot change resolution while webcam is open.");
        }

        this.resolution = new Dimension(resolution);
    }

    @Override
    public BufferedImage getImage() {
        if (disposed) {
            throw new IllegalStateException("Webcam device is disposed.");
        }

        if (!open) {
            open();
        }

        int width = resolution.width;
        int height = resolution.height;

        int[] pixels = null;

        try {
            pixels = PhoenixNativeCamera.nativeGetFrameARGB(cameraInfo.cameraId, width, height);
        } catch (Throwable t) {
            System.out.println("[PhoenixWebcamDevice] nativeGetFrameARGB failed.");
            t.printStackTrace();
        }

        BufferedImage image;

        // A missing or short frame is replaced by the placeholder, so callers always receive an
        // image of the current resolution.
        if (pixels == null || pixels.length < width * height) {
            image = createFallbackImage(width, height);
        } else {
            image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            // Pixels are row-major with a scanline stride equal to width.
            image.setRGB(0, 0, width, height, pixels, 0, width);
        }

        updateFps();
        lastImage = image;

        return image;
    }

    @Override
    public void open() {
        if (disposed) {
            throw new IllegalStateException("Webcam device is disposed.");
        }

        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void dispose() {
        close();
        disposed = true;
        lastImage = null;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public ByteBuffer getImageBytes() {
        BufferedImage image = getImage();
        int width = image.getWidth();
        int height = image.getHeight();

        // Three bytes per pixel with no alpha; for example, 640x480 needs 921,600 bytes. The flip
        // below sets the limit to the bytes written and the position to 0, ready for reading.
        ByteBuffer buffer = ByteBuffer.allocate(width * height * 3);

        copyImageToRgbBuffer(image, buffer);

        buffer.flip();
        return buffer;
    }

    @Override
    public void getImageBytes(ByteBuffer target) {
        if (target == null) {
            return;
        }

        BufferedImage image = getImage();
        copyImageToRgbBuffer(image, target);
    }

    @Override
    public double getFPS() {
        return fps;
    }

    /**
     * The rate comes only from the most recent interval: frames 40 ms apart give 25.0. The first
     * call only records the time, and two calls in the same millisecond leave the rate unchanged.
     */
    private void updateFps() {
        long now = System.currentTimeMillis();

        if (lastFrameTime > 0L) {
            long diff = now - lastFrameTime;

            if (diff > 0L) {
                fps = 1000.0D / diff;
            }
        }

        lastFrameTime = now;
    }

    private void copyImageToRgbBuffer(BufferedImage image, ByteBuffer buffer) {
        int width = image.getWidth();
        int height = image.getHeight();

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = image.getRGB(x, y);

                // The alpha byte is dropped; only red, green and blue are written.
                byte r = (byte) ((argb >> 16) & 0xFF);
                byte g = (byte) ((argb >> 8) & 0xFF);
                byte b = (byte) (argb & 0xFF);

                if (buffer.remaining() < 3) {
                    return;
                }

                buffer.put(r);
                buffer.put(g);
                buffer.put(b);
            }
        }
    }

    private BufferedImage createFallbackImage(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        int dark = 0xFF202020;
        int light = 0xFF404040;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Squares are 20 pixels on a side and alternate between the two greys.
                boolean checker = ((x / 20) + (y / 20)) % 2 == 0;
                image.setRGB(x, y, checker ? dark : light);
            }
        }

        return image;
    }
}
