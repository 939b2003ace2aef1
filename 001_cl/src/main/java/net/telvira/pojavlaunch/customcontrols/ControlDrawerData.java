package net.telvira.pojavlaunch.customcontrols;

import java.util.ArrayList;
import java.util.List;

/** A button that shows and hides its own buttons. */
public class ControlDrawerData extends ControlData {
    public final List<ControlData> buttons = new ArrayList<>();

    public ControlDrawerData() {
        super("Cajón");
    }
}
