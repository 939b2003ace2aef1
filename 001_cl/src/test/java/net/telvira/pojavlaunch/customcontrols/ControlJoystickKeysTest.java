/*
 * Checks how joystick data picks its direction keys and physical input, and that controls send
 * keys only outside the editor. A shadow of AWTInputBridge collects each key as "+code" on press
 * and "-code" on release in one static list. The second test clears that list before each step and
 * compares it with the exact sequence expected, so both which keys are sent and their order
 * matter.
 */
package net.telvira.pojavlaunch.customcontrols;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import cl.mc3d.phoenix.android.PhoenixWearableInputBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvira.pojavlaunch.AWTInputBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs the Android views on the JVM, and the shadow config sends
 * AWTInputBridge.sendKey calls to ShadowAwtKeys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ControlJoystickKeysTest.ShadowAwtKeys.class,
        instrumentedPackages = "net.telvira.pojavlaunch.AWTInputBridge")
public class ControlJoystickKeysTest {
    /**
     * Key codes of W, D, S and A: the joystick's fixed up, right, down and left keys.
     */
    private static final int W = 87, D = 68, S = 83, A = 65;

    /** Records the keys instead of handing them to the embedded Java runtime. */
    @Implements(AWTInputBridge.class)
    public static class ShadowAwtKeys {
        /**
         * Static, so it is shared by every test; each step clears it before it checks the list.
         */
        static final List<String> KEYS = new ArrayList<>();

        @Implementation
        protected static void sendKey(int keycode, boolean pressed) {
            KEYS.add((pressed ? "+" : "-") + keycode);
        }
    }

    @Test
    public void directionalMappingAndPhysicalInputRules() {
        ControlJoystickData joystick = new ControlJoystickData();
        // Up gets 38 and right gets 39, but down and left have no entries, which the checks below
        // use.
        joystick.keycodes = new int[] {38, 39};
        // Mapping off: the fixed W/D/S/A keys whatever keycodes holds.
        assertEquals(W, joystick.getDirectionalKeycode(ControlJoystickData.DIRECTION_SLOT_UP));
        assertEquals(A, joystick.getDirectionalKeycode(ControlJoystickData.DIRECTION_SLOT_LEFT));

        // Mapping on: slots present in keycodes use those codes; down falls back to S because the
        // array has only two entries.
        joystick.directionalMappingEnabled = true;
        assertEquals(38, joystick.getDirectionalKeycode(ControlJoystickData.DIRECTION_SLOT_UP));
        assertEquals(S, joystick.getDirectionalKeycode(ControlJoystickData.DIRECTION_SLOT_DOWN));
        // Slot 7 is out of range and gives 0, which sendKey treats as no key.
        assertEquals(0, joystick.getDirectionalKeycode(7));

        // Mapped short arrays are padded; unmapped ones get the old keys for the editor.
        joystick.prepareDirectionalMappingForEditor();
        // With mapping on, the two codes are kept and padded with 0 up to the four slots.
        assertArrayEquals(new int[] {38, 39, 0, 0}, joystick.keycodes);
        joystick.directionalMappingEnabled = false;
        joystick.prepareDirectionalMappingForEditor();
        // With mapping off, the editor gets the fixed keys, and the flag stays false.
        assertArrayEquals(new int[] {W, D, S, A}, joystick.keycodes);
        assertFalse(joystick.directionalMappingEnabled);

        // An unknown input number such as 9 normalizes to none.
        assertEquals(ControlJoystickData.PHYSICAL_INPUT_NONE, ControlJoystickData.normalizePhysicalInput(9));
        // setPhysicalInput returns true only when the value changes, so a second identical call
        // returns false.
        assertTrue(joystick.setPhysicalInput(ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND));
        assertFalse(joystick.setPhysicalInput(ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND));
        joystick.physicalInput = 42;
        // The copy constructor normalizes an invalid physicalInput such as 42 to none.
        assertEquals(ControlJoystickData.PHYSICAL_INPUT_NONE, new ControlJoystickData(joystick).physicalInput);
    }

    @Test
    public void controlsPressAndReleaseTheirKeysOutsideTheEditor() {
        ShadowAwtKeys.KEYS.clear();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ControlLayout layout = new ControlLayout(screen);
        // The layout is set as the activity's content so it is attached before the bridge posts
        // input to it.
        screen.setContentView(layout); // the bridge posts to it, which needs it attached
        ControlJoystickData left = new ControlJoystickData();
        left.setPhysicalInput(ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND);
        left.directionalMappingEnabled = true;
        left.keycodes = new int[] {38, 39, 40, 37};
        ControlJoystickData right = new ControlJoystickData();
        right.setPhysicalInput(ControlJoystickData.PHYSICAL_INPUT_RIGHT_BAND);
        layout.addJoystickButton(left);
        layout.addJoystickButton(right);

        // The editor sends nothing.
        layout.setModifiable(true);
        // Holding up fully while the layout is modifiable must record nothing.
        layout.dispatchPhysicalJoystickInput(ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND, 0f, -1f);
        assertTrue(ShadowAwtKeys.KEYS.isEmpty());

        layout.setModifiable(false);
        PhoenixWearableInputBridge bridge =
                new PhoenixWearableInputBridge(layout, ControlJoystickData.PHYSICAL_INPUT_LEFT_BAND);
        // Each onJoystick call is posted to the main looper, so idle() runs it before the next
        // call. Traced with a dead zone of a third: (0, -1) presses up (+38); (0.9, -0.1) lets go
        // of up and presses right; (-0.8, 0.8) lets go of right and presses down and left; (0, 0)
        // lets go of both.
        bridge.onJoystick(0f, -1f);
        idle();
        bridge.onJoystick(0.9f, -0.1f);
        idle();
        bridge.onJoystick(-0.8f, 0.8f);
        idle();
        bridge.onJoystick(0f, 0f);
        idle();
        assertEquals(Arrays.asList("+38", "-38", "+39", "-39", "+40", "+37", "-40", "-37"), ShadowAwtKeys.KEYS);

        ShadowAwtKeys.KEYS.clear();
        ControlData jump = new ControlData("Saltar");
        jump.keycodes = new int[] {32, 16};
        layout.addControlButton(jump);
        // The two joysticks are children 0 and 1, so the new button is child 2.
        View button = layout.getChildAt(2);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 1, 1, 0));
        // Down presses both keys in array order, and up releases them in the same order.
        assertEquals(Arrays.asList("+32", "+16", "-32", "-16"), ShadowAwtKeys.KEYS);

        ShadowAwtKeys.KEYS.clear();
        // The right joystick has mapping off, so pushing it right presses D. Releasing the left
        // bridge holds no keys and adds nothing, and releasing the right band lets go of D.
        layout.dispatchPhysicalJoystickInput(ControlJoystickData.PHYSICAL_INPUT_RIGHT_BAND, 1f, 0f);
        bridge.release();
        idle();
        layout.releasePhysicalJoystickInput(ControlJoystickData.PHYSICAL_INPUT_RIGHT_BAND);
        assertEquals(Arrays.asList("+" + D, "-" + D), ShadowAwtKeys.KEYS);
    }

    private static void idle() {
        // Runs every runnable posted to the main looper, so posted joystick input takes effect
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
