/*
 * Supplies the webcam library with a device list built once in the constructor from the native
 * camera list. Each native entry is a "|"-separated string of id, name and facing, parsed into
 * PhoenixCameraInfo. If the native listing is empty or throws, two placeholder devices with ids
 * "0" and "1" are used, so the list is never empty. The returned list cannot be modified.
 */
package cl.mc3d.phoenix.android.webcam;

import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PhoenixWebcamDriver implements WebcamDriver {

    private final List<WebcamDevice> devices;

    public PhoenixWebcamDriver() {
        this.devices = createDevices();
    }

    @Override
    public List<WebcamDevice> getDevices() {
        return devices;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    private List<WebcamDevice> createDevices() {
        List<WebcamDevice> list = new ArrayList<WebcamDevice>();

        try {
            String[] cameras = PhoenixNativeCamera.nativeListCameras();

            if (cameras != null) {
                for (int i = 0; i < cameras.length; i++) {
                    // The array index is passed so that blank entries still get a distinct id.
                    PhoenixCameraInfo info = PhoenixCameraInfo.parse(cameras[i], i);
                    list.add(new PhoenixWebcamDevice(info));
                }
            }
        } catch (Throwable t) {
            System.out.println("[PhoenixWebcamDriver] nativeListCameras failed.");
            t.printStackTrace();
        }

        if (list.isEmpty()) {
            list.add(new PhoenixWebcamDevice(new PhoenixCameraInfo("0", "Phoenix Camera Back", "BACK")));
            list.add(new PhoenixWebcamDevice(new PhoenixCameraInfo("1", "Phoenix Camera Front", "FRONT")));
        }

        return Collections.unmodifiableList(list);
    }

    static final class PhoenixCameraInfo {

        final String cameraId;
        final String name;
        final String facing;

        PhoenixCameraInfo(String cameraId, String name, String facing) {
            this.cameraId = cameraId;
            this.name = name;
            this.facing = facing;
        }

        /**
         * Missing fields get defaults: "2|USB cam" gives id "2", name "USB cam" and facing
         * "UNKNOWN", and fields beyond the third are ignored. A value of only separators, such as
         * "||", splits to an empty array, so the index becomes the id.
         */
        static PhoenixCameraInfo parse(String value, int index) {
            if (value == null || value.trim().length() == 0) {
                return new PhoenixCameraInfo(String.valueOf(index), "Phoenix Camera " + index, "UNKNOWN");
            }

            String[] parts = value.split("\\|");

            String id = parts.length > 0 ? parts[0] : String.valueOf(index);
            String name = parts.length > 1 ? parts[1] : "Phoenix Camera " + id;
            String facing = parts.length > 2 ? parts[2] : "UNKNOWN";

            return new PhoenixCameraInfo(id, name, facing);
        }
    }
}
