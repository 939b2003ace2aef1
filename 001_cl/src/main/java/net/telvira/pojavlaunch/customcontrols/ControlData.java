package net.telvira.pojavlaunch.customcontrols;

/**
 * One on-screen button: its label, the AWT key codes it presses, and where it sits. x and y are
 * fractions (0..1) of the free room left of the layout, width and height are in dp.
 */
public class ControlData {
    public String name;
    public int[] keycodes;
    public float x = 0.5f;
    public float y = 0.5f;
    public float width = 50f;
    public float height = 50f;

    public ControlData() {
        this("");
    }

    public ControlData(String name) {
        this.name = name;
        this.keycodes = new int[0];
    }

    public ControlData(ControlData data) {
        this.name = data.name;
        this.keycodes = data.keycodes == null ? new int[0] : data.keycodes.clone();
        this.x = data.x;
        this.y = data.y;
        this.width = data.width;
        this.height = data.height;
    }
}
