/*
 * Loads the native camera library once and wraps its two native calls, so that failures come back
 * as empty or null results instead of exceptions. load() tries four sources in turn: an explicit
 * library path property, a directory property, each java.library.path entry, and then
 * System.loadLibrary. It records success in a static flag, and both public wrappers check that
 * flag first. Frames arrive as ARGB int arrays; nativeGetFrameARGB rotates them by the static
 * rotation setting, rescales rotated frames back to the requested size, and optionally mirrors
 * them. The rotation and mirror settings are process-wide static state, read again on every frame.
 */
package cl.mc3d.phoenix.android.webcam;

import java.io.File;

public final class PhoenixNativeCamera {

    /**
     * Becomes true only after a successful load or an "already loaded" error; it is read and
     * written inside the synchronized load(), so later calls return at once.
     */
    private static boolean loaded = false;

    /**
     * Holds only 0, 90, 180 or 270, because the setter stores any other value as 0.
     */
    private static int frameRotationDegrees = 0;
    private static boolean mirrorHorizontally = false;

    private PhoenixNativeCamera() {
    }

    /**
     * The first source that is set is the only one tried: if phoenix.camera.lib is set but
     * System.load throws, control goes straight to the catch block and returns false without
     * trying the directory, the search path or loadLibrary.
     */
    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }

        System.out.println("[PhoenixNativeCamera] VERSION LOAD ABSOLUTE + SEARCH");
        System.out.println("[PhoenixNativeCamera] java.library.path = " + System.getProperty("java.library.path"));
        System.out.println("[PhoenixNativeCamera] phoenix.native.lib.dir = " + System.getProperty("phoenix.native.lib.dir"));
        System.out.println("[PhoenixNativeCamera] phoenix.camera.lib = " + System.getProperty("phoenix.camera.lib"));

        try {
            String explicitLib = System.getProperty("phoenix.camera.lib");

            // The trim is used only to test for emptiness; the value passed to System.load is the
            // untrimmed string.
            if (explicitLib != null && explicitLib.trim().length() > 0) {
                System.out.println("[PhoenixNativeCamera] Trying System.load explicit: " + explicitLib);
                System.load(explicitLib);
                loaded = true;
                System.out.println("[PhoenixNativeCamera] libphoenix_camera loaded by explicit path.");
                return true;
            }

            String nativeLibDir = System.getProperty("phoenix.native.lib.dir");

            if (nativeLibDir != null && nativeLibDir.trim().length() > 0) {
                // The file name is joined with "/", so the property should name a directory
                // without a trailing separator.
                String path = nativeLibDir + "/libphoenix_camera.so";
                System.out.println("[PhoenixNativeCamera] Trying System.load nativeLibDir: " + path);
                System.load(path);
                loaded = true;
                System.out.println("[PhoenixNativeCamera] libphoenix_camera loaded by nativeLibDir.");
                return true;
            }

            String javaLibraryPath = System.getProperty("java.library.path");

            if (javaLibraryPath != null && javaLibraryPath.trim().length() > 0) {
                // Entries are split on the platform path separator; empty entries such as the
                // middle of "a::b" are skipped below.
                String[] paths = javaLibraryPath.split(File.pathSeparator);

                for (int i = 0; i < paths.length; i++) {
                    String dir = paths[i];

                    if (dir == null || dir.trim().length() == 0) {
                        continue;
                    }

                    File lib = new File(dir, "libphoenix_camera.so");

                    System.out.println("[PhoenixNativeCamera] Checking: " + lib.getAbsolutePath()
                            + " exists=" + lib.exists()
                            + " file=" + lib.isFile()
                            + " read=" + lib.canRead());

                    // Only an existing, readable regular file is attempted; any other entry leaves
                    // the loop scanning the next directory.
                    if (lib.exists() && lib.isFile() && lib.canRead()) {
                        System.out.println("[PhoenixNativeCamera] Trying System.load found: " + lib.getAbsolutePath());
                        System.load(lib.getAbsolutePath());
                        loaded = true;
                        System.out.println("[PhoenixNativeCamera] libphoenix_camera loaded from java.library.path candidate.");
                        return true;
                    }
                }
            }

            System.out.println("[PhoenixNativeCamera] Trying System.loadLibrary: phoenix_camera");
            // This is the last resort; the runtime maps "phoenix_camera" to its own platform file
            // name and search path.
            System.loadLibrary("phoenix_camera");
            loaded = true;
            System.out.println("[PhoenixNativeCamera] libphoenix_camera loaded by loadLibrary.");
            return true;
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text "null", so the toLowerCase call
            // below cannot throw.
            String msg = String.valueOf(t.getMessage());

            // An error reporting the library as already loaded counts as success, so the flag is
            // set and later calls skip loading.
            if (msg.toLowerCase().contains("already loaded")) {
                loaded = true;
                System.out.println("[PhoenixNativeCamera] libphoenix_camera already loaded.");
                return true;
            }

            System.out.println("[PhoenixNativeCamera] Could not load libphoenix_camera.");
            System.out.println("[PhoenixNativeCamera] Error class = " + t.getClass().getName());
            System.out.println("[PhoenixNativeCamera] Error message = " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    /**
     * No wrapping is done: for example, -90 or 360 are stored as 0, not as 270 or 0 by modulo.
     */
    public static void setFrameRotationDegrees(int degrees) {
        int normalized = degrees;

        if (normalized != 0
                && normalized != 90
                && normalized != 180
                && normalized != 270) {
            normalized = 0;
        }

        frameRotationDegrees = normalized;
    }

    public static int getFrameRotationDegrees() {
        return frameRotationDegrees;
    }

    public static void setMirrorHorizontally(boolean enabled) {
        mirrorHorizontally = enabled;
    }

    public static boolean isMirrorHorizontally() {
        return mirrorHorizontally;
    }

    /**
     * Returns an empty array, never null, when the library is missing or the native call throws;
     * the driver treats an empty list as a reason to fall back to placeholder devices.
     */
    public static String[] nativeListCameras() {
        if (!load()) {
            return new String[0];
        }

        try {
            return nativeListCameras0();
        } catch (Throwable t) {
            System.out.println("[PhoenixNativeCamera] nativeListCameras0 failed.");
            t.printStackTrace();
            return new String[0];
        }
    }

    /**
     * Returns null if the library is missing, the native call returns null or it throws. Rotation
     * and mirroring are applied only to frames of at least width*height pixels with positive
     * sizes; other frames are returned untouched.
     */
    public static int[] nativeGetFrameARGB(String cameraId, int width, int height) {
        if (!load()) {
            return null;
        }

        try {
            int[] raw = nativeGetFrameARGB0(cameraId, width, height);

            if (raw == null) {
                return null;
            }

            if (width <= 0 || height <= 0 || raw.length < width * height) {
                return raw;
            }

            // Rotation runs before mirroring, so the flip applies to the frame in its rotated
            // orientation.
            int[] rotated = rotateAndFitIfNeeded(raw, width, height, frameRotationDegrees);

            if (mirrorHorizontally) {
                rotated = flipHorizontal(rotated, width, height);
            }

            return rotated;
        } catch (Throwable t) {
            System.out.println("[PhoenixNativeCamera] nativeGetFrameARGB0 failed.");
            t.printStackTrace();
            return null;
        }
    }

    /**
     * A 90 or 270 turn swaps the dimensions; for example, a 640x480 frame becomes 480x640, which
     * scaleNearest then stretches back to 640x480 so that callers always get the requested size. A
     * 180 turn keeps the size and returns directly.
     */
    private static int[] rotateAndFitIfNeeded(int[] src, int width, int height, int degrees) {
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }

        if (degrees == 0) {
            return src;
        }

        FrameData rotated;

        switch (degrees) {
            case 90:
                rotated = rotate90Right(src, width, height);
                break;

            case 180:
                rotated = rotate180(src, width, height);
                break;

            case 270:
                rotated = rotate90Left(src, width, height);
                break;

            default:
                return src;
        }

        if (rotated == null || rotated.pixels == null) {
            return src;
        }

        // Only a 180 turn, or a 90/270 turn of a square frame, keeps the original size and skips
        // scaling.
        if (rotated.width == width && rotated.height == height) {
            return rotated.pixels;
        }

        return scaleNearest(rotated.pixels, rotated.width, rotated.height, width, height);
    }

    /**
     * Pairs a rotated pixel array with its dimensions, which may be swapped relative to the
     * source.
     */
    private static final class FrameData {

        final int[] pixels;
        final int width;
        final int height;

        FrameData(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Counter-clockwise turn: source pixel (x, y) moves to (y, width-1-x) in an output that is
     * height wide. For a 4x2 source, the top-right pixel (3,0) lands at (0,0), the top-left of the
     * 2x4 output.
     */
    private static FrameData rotate90Left(int[] src, int width, int height) {
        int[] dst = new int[width * height];

        int dstWidth = height;
        int dstHeight = width;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcIdx = y * width + x;

                int dx = y;
                int dy = width - 1 - x;
                int dstIdx = dy * dstWidth + dx;

                // The bounds checks keep a source shorter than width*height from throwing;
                // uncovered output pixels stay 0.
                if (srcIdx >= 0 && srcIdx < src.length
                        && dstIdx >= 0 && dstIdx < dst.length) {
                    dst[dstIdx] = src[srcIdx];
                }
            }
        }

        return new FrameData(dst, dstWidth, dstHeight);
    }

    /**
     * Clockwise turn: source pixel (x, y) moves to (height-1-y, x). For a 4x2 source, the top-left
     * pixel (0,0) lands at (1,0), the top-right of the 2x4 output.
     */
    private static FrameData rotate90Right(int[] src, int width, int height) {
        int[] dst = new int[width * height];

        int dstWidth = height;
        int dstHeight = width;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcIdx = y * width + x;

                int dx = height - 1 - y;
                int dy = x;
                int dstIdx = dy * dstWidth + dx;

                if (srcIdx >= 0 && srcIdx < src.length
                        && dstIdx >= 0 && dstIdx < dst.length) {
                    dst[dstIdx] = src[srcIdx];
                }
            }
        }

        return new FrameData(dst, dstWidth, dstHeight);
    }

    /**
     * Source pixel (x, y) moves to (width-1-x, height-1-y); the dimensions are unchanged.
     */
    private static FrameData rotate180(int[] src, int width, int height) {
        int[] dst = new int[width * height];

        int dstWidth = width;
        int dstHeight = height;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int srcIdx = y * width + x;

                int dx = width - 1 - x;
                int dy = height - 1 - y;
                int dstIdx = dy * dstWidth + dx;

                if (srcIdx >= 0 && srcIdx < src.length
                        && dstIdx >= 0 && dstIdx < dst.length) {
                    dst[dstIdx] = src[srcIdx];
                }
            }
        }

        return new FrameData(dst, dstWidth, dstHeight);
    }

    /**
     * Each row is reversed within the same row: with width 4, pixel x=0 goes to x=3 and x=1 goes
     * to x=2.
     */
    private static int[] flipHorizontal(int[] src, int width, int height) {
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }

        int[] dst = new int[width * height];

        for (int y = 0; y < height; y++) {
            int row = y * width;

            for (int x = 0; x < width; x++) {
                int srcIdx = row + x;
                int dstIdx = row + (width - 1 - x);

                if (srcIdx >= 0 && srcIdx < src.length
                        && dstIdx >= 0 && dstIdx < dst.length) {
                    dst[dstIdx] = src[srcIdx];
                }
            }
        }

        return dst;
    }

    /**
     * Nearest-neighbour sampling: each output pixel copies the source pixel at
     * (x*srcWidth/dstWidth, y*srcHeight/dstHeight) using integer division. Scaling 480x640 to
     * 640x480, output x=639 reads source x=479, and output y=479 reads source y=638.
     */
    private static int[] scaleNearest(
            int[] src,
            int srcWidth,
            int srcHeight,
            int dstWidth,
            int dstHeight
    ) {
        if (src == null
                || srcWidth <= 0
                || srcHeight <= 0
                || dstWidth <= 0
                || dstHeight <= 0) {
            return src;
        }

        int[] dst = new int[dstWidth * dstHeight];

        for (int y = 0; y < dstHeight; y++) {
            int sy = (y * srcHeight) / dstHeight;

            for (int x = 0; x < dstWidth; x++) {
                int sx = (x * srcWidth) / dstWidth;

                int srcIdx = sy * srcWidth + sx;
                int dstIdx = y * dstWidth + x;

                if (srcIdx >= 0 && srcIdx < src.length
                        && dstIdx >= 0 && dstIdx < dst.length) {
                    dst[dstIdx] = src[srcIdx];
                }
            }
        }

        return dst;
    }

    private static native String[] nativeListCameras0();

    /**
     * Width and height are the requested output size; the wrapper above treats the result as a
     * row-major array of width*height ARGB pixels.
     */
    private static native int[] nativeGetFrameARGB0(
            String cameraId,
            int width,
            int height
    );
}
