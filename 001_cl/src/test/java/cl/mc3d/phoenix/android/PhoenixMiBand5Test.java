/*
 * Robolectric tests for a simulated fitness band over Bluetooth LE: authentication with a 16-byte
 * key, streaming accelerometer motion, restarting a stalled stream, key validation, filtering scan
 * results and a diagnostic session. Each test installs a simulated band under a fixed address and
 * key, builds a controller through PhoenixBandManager and records every state change, motion
 * sample and error the controller reports. Work the controller posts to the main looper runs only
 * when the test advances the clock with idle.
 */
package cl.mc3d.phoenix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Looper;

import cl.mc3d.phoenix.stubs.miband5.SimulatedMiBand5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoenixMiBand5Test {
    /**
     * The simulated band is installed under this address; the diagnostic test passes it
     * lower-cased.
     */
    private static final String ADDRESS = "C8:0F:10:AA:BB:CC";
    /**
     * The band's key as 32 hex digits, that is 16 bytes.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Every state the listener saw, in order, so tests can check passing states such as
     * AUTHENTICATING.
     */
    private final List<PhoenixWearableController.State> mStates = new ArrayList<>();
    /**
     * The latest motion sample; mMotionCount counts every sample received.
     */
    private float[] mMotion;
    private int mMotionCount;
    /**
     * The last error reported; it stays null when all goes well.
     */
    private Throwable mError;

    @Before
    public void grantBluetooth() {
        // Granted before each test so permission checks do not block connecting or scanning.
        shadowOf(mApp).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    private PhoenixWearableController connect(BluetoothDevice device, String key) {
        PhoenixWearableController controller = new PhoenixBandManager(mApp).createMiBand5Controller(device, key);
        controller.setListener(new PhoenixWearableController.Listener() {
            @Override
            public void onStateChanged(PhoenixWearableController c, PhoenixWearableController.State state) {
                mStates.add(state);
                // As the input bridge does: input starts once the band is ready.
                if (state == PhoenixWearableController.State.READY) c.startInput();
            }

            @Override
            public void onMotion(PhoenixWearableController c, float x, float y, float z) {
                mMotion = new float[] { x, y, z };
                mMotionCount++;
            }

            @Override
            public void onError(PhoenixWearableController c, Throwable error) {
                mError = error;
            }
        });
        controller.connect();
        // 500 ms of looper time lets the simulated handshake reach READY or ERROR.
        idle(500);
        return controller;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void connectsAuthenticatesAndDeliversTheBandsTilt() {
        SimulatedMiBand5 band = SimulatedMiBand5.install(ADDRESS, KEY);
        band.setAccelerometer(0.5f, -0.25f, 0f);

        // Spaces, a 0x prefix and a dash around the digits are still accepted; what is left is the
        // same 32 digits as KEY.
        PhoenixWearableController controller = connect(band.getDevice(), " 0x0011 2233-4455 6677 8899 aabb ccdd eeff ");

        assertTrue(mStates.contains(PhoenixWearableController.State.AUTHENTICATING));
        assertEquals(PhoenixWearableController.State.READY, controller.getState());
        assertNull(mError);
        // Motion carries the band's accelerometer reading, 0.5 and -0.25 here, within 1e-4.
        assertEquals(0.5f, mMotion[0], 1e-4f);
        assertEquals(-0.25f, mMotion[1], 1e-4f);

        band.setAccelerometer(0f, 0.75f, 0f);
        // New readings keep arriving without reconnecting.
        idle(200);
        assertEquals(0.75f, mMotion[1], 1e-4f);

        // Once stopped, a start cannot get the control response it waits for: it is refused.
        controller.stopInput();
        assertThrows(IllegalStateException.class, controller::startInput);
        controller.disconnect();
        // Disconnecting ends the band's stream.
        assertFalse(band.isStreaming());
    }

    @Test
    public void aWrongKeyFailsTheAuthentication() {
        SimulatedMiBand5 band = SimulatedMiBand5.install(ADDRESS, KEY);

        // A different key must fail the handshake.
        PhoenixWearableController controller = connect(band.getDevice(), "ffeeddccbbaa99887766554433221100");

        assertEquals(PhoenixWearableController.State.ERROR, controller.getState());
        // The failure is reported as a SecurityException, and the band never starts streaming.
        assertTrue(mError instanceof SecurityException);
        assertFalse(mStates.contains(PhoenixWearableController.State.READY));
        assertFalse(band.isStreaming());
    }

    @Test
    public void restartsAStalledStream() {
        SimulatedMiBand5 band = SimulatedMiBand5.install(ADDRESS, KEY);
        connect(band.getDevice(), KEY);
        // Stops the simulated stream without disconnecting.
        band.dropStream();
        int before = mMotionCount;

        // Four seconds of looper time let the controller notice the silence and restart the
        // stream.
        idle(4000);

        assertTrue(band.isStreaming());
        assertTrue(mMotionCount > before);
        assertNull(mError);
    }

    @Test
    public void keysMustBe32HexDigits() {
        // 33 digits are rejected.
        assertThrows(IllegalArgumentException.class, () -> PhoenixHuamiAuthentication.fromHex("0011223344556677889900aabbccddee0"));
        // The right length of 32 is still rejected because of the non-hex 'g'.
        assertThrows(IllegalArgumentException.class, () -> PhoenixHuamiAuthentication.fromHex("0011223344556677889900aabbccddeg"));
        // A blank key fails when the controller is created, before any connection.
        assertThrows(IllegalArgumentException.class,
                () -> new PhoenixBandManager(mApp).createMiBand5Controller(ShadowBluetoothDevice.newInstance(ADDRESS), " "));
    }

    @Test
    public void scanReportsOnlyWearables() {
        shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        PhoenixBandManager manager = new PhoenixBandManager(mApp);
        List<String> found = new ArrayList<>();
        // Only names are recorded, so the list shows which devices passed the filter.
        manager.setListener((device, name, rssi) -> found.add(name));
        manager.startScan();
        assertTrue(manager.isScanning());

        // The scan callback the manager registered, fed results by hand below.
        ScanCallback callback = shadowOf(mApp.getSystemService(BluetoothManager.class).getAdapter()
                .getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice band = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(band).setName("Mi Smart Band 5");
        BluetoothDevice speaker = ShadowBluetoothDevice.newInstance("11:22:33:44:55:66");
        shadowOf(speaker).setName("Speaker");
        callback.onScanResult(1, new ScanResult(band, null, -60, 0));
        // The speaker's stronger signal, -40 against -60, still does not let it through.
        callback.onScanResult(1, new ScanResult(speaker, null, -40, 0));

        // Only the band's name passes the filter.
        assertEquals(List.of("Mi Smart Band 5"), found);
        manager.stopScan();
        assertFalse(manager.isScanning());
    }

    @Test
    public void diagnosticSessionStreamsFromTheRememberedBand() {
        SimulatedMiBand5 band = SimulatedMiBand5.install(ADDRESS, KEY);
        // The address is given lower-cased, and the session still finds the installed band.
        PhoenixBandDiagnosticTest session = new PhoenixBandDiagnosticTest(mApp, KEY, ADDRESS.toLowerCase());

        session.start();
        idle(500);
        assertTrue(band.isStreaming());

        // Stopping ends both the session and the band's stream.
        session.stop();
        assertFalse(session.isRunning());
        assertFalse(band.isStreaming());
    }
}
