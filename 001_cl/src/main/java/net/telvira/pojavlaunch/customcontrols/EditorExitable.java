package net.telvira.pojavlaunch.customcontrols;

/** A control editor that the layout's dialogs can close. */
public interface EditorExitable {
    void exitEditor();
}
