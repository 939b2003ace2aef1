package cl.mc3d.phoenix.android.webcam;

import com.github.sarxos.webcam.Webcam;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Example: lists the Phoenix cameras and writes one frame of each, turned 90 degrees and
 * mirrored, as a PNG file into the folder given as the first argument (default "frames").
 */
public final class PhoenixWebcamExample {

    private PhoenixWebcamExample() {
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "frames");
        dir.mkdirs();

        PhoenixWebcamBootstrap.installIfNeeded();
        List<Webcam> webcams = Webcam.getWebcams();
        for (Webcam webcam : webcams) {
            System.out.println("Camera: " + webcam.getName());
        }

        PhoenixNativeCamera.setFrameRotationDegrees(90);
        PhoenixNativeCamera.setMirrorHorizontally(true);

        for (int i = 0; i < webcams.size(); i++) {
            Webcam webcam = webcams.get(i);
            webcam.open();
            BufferedImage image = webcam.getImage();
            webcam.close();

            File file = new File(dir, "camera-" + i + ".png");
            ImageIO.write(image, "png", file);
            System.out.println(webcam.getName() + " -> " + file.getPath());
        }
    }
}
