/*
 * Turns a JSON layout file into child views and back again, and runs the editor's dialogs.
 * loadLayout reads the "buttons", "drawers" and "joysticks" arrays into ControlData objects and
 * adds a view for each. onMeasure sizes each child from its dp width and height, and placeControls
 * positions it from its fractional x and y. saveToDirectory walks the children and writes the same
 * three arrays. mModifiable, set through setModifiable, decides whether children are edited or
 * send keys, and whether drawer buttons are shown. Every child is cast to ControlButton, and the
 * file paths in Tools must be set before any file method runs.
 */
package net.telvira.pojavlaunch.customcontrols;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.telvira.pojavlaunch.R;
import net.telvira.pojavlaunch.Tools;
import net.telvira.pojavlaunch.prefs.LauncherPreferences;

/**
 * The on-screen controls: a view group of buttons, drawers and joysticks read from a layout file
 * (JSON) in Tools.CTRLMAP_PATH. Modifiable in the editor; in the game screen its controls send
 * their keys through AWTInputBridge.
 */
public class ControlLayout extends ViewGroup {
    private static final String TAG = "ControlLayout";
    /**
     * The same suffix filters the list dialog, is appended when saving, and is stripped from names
     * shown or stored.
     */
    private static final String EXTENSION = ".json";

    /** The name of the layout file in use, without its folder and extension. */
    public String mLayoutFileName;
    /**
     * False until setModifiable is called, so a new layout is in game mode and its drawer buttons
     * start hidden.
     */
    private boolean mModifiable;

    public ControlLayout(Context context) {
        super(context);
    }

    public ControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Copies the layout shipped with the app to Tools.CTRLDEF_FILE when that file is missing. */
    public static void ensureDefaultLayout(Context context) throws IOException {
        // Returns early whenever the file exists, whatever its content.
        File file = new File(Tools.CTRLDEF_FILE);
        if (file.exists()) return;
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("No se pudo crear " + folder);
        }
        // Copies the bundled resource in 4096-byte chunks; read returns -1 at the end of the
        // resource, which ends the loop.
        try (InputStream in = context.getResources().openRawResource(R.raw.default_controls);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        }
        Log.i(TAG, "Default layout written to " + file);
    }

    public void loadLayout(String path) throws IOException {
        File file = new File(path);
        // Only the default file is restored when missing; any other missing path makes
        // readAllBytes throw an IOException before the views are touched.
        if (file.getAbsolutePath().equals(new File(Tools.CTRLDEF_FILE).getAbsolutePath())) {
            ensureDefaultLayout(getContext());
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Kept so that a file that can't be read leaves the layout on screen as it was.
        View[] shown = new View[getChildCount()];
        for (int i = 0; i < shown.length; i++) shown[i] = getChildAt(i);
        try {
            // A syntax error is thrown here, before removeAllViews, so the old views are still in
            // place.
            JSONObject root = new JSONObject(text);
            removeAllViews();
            JSONArray buttons = root.optJSONArray("buttons");
            // A missing array counts as empty.
            for (int i = 0; buttons != null && i < buttons.length(); i++) {
                // Each entry is read over a fresh ControlData, so a field absent from the file
                // keeps its default (x and y 0.5, 50 by 50 dp).
                addControlButton(readData(buttons.getJSONObject(i), new ControlData()));
            }
            JSONArray drawers = root.optJSONArray("drawers");
            for (int i = 0; drawers != null && i < drawers.length(); i++) {
                JSONObject object = drawers.getJSONObject(i);
                ControlDrawerData drawer = readData(object, new ControlDrawerData());
                JSONArray drawerButtons = object.optJSONArray("buttons");
                for (int j = 0; drawerButtons != null && j < drawerButtons.length(); j++) {
                    drawer.buttons.add(readData(drawerButtons.getJSONObject(j), new ControlData()));
                }
                // The drawer's button data is complete before addDrawer runs, so the drawer view
                // is added first and its buttons right after it; placeControls depends on that
                // order.
                addDrawer(drawer);
            }
            JSONArray joysticks = root.optJSONArray("joysticks");
            for (int i = 0; joysticks != null && i < joysticks.length(); i++) {
                JSONObject object = joysticks.getJSONObject(i);
                ControlJoystickData joystick = readData(object, new ControlJoystickData());
                // optInt and optBoolean give 0 and false for absent keys, so older files without
                // these fields still load.
                joystick.physicalInput = ControlJoystickData.normalizePhysicalInput(object.optInt("physicalInput"));
                joystick.forwardLock = object.optBoolean("forwardLock");
                joystick.absolute = object.optBoolean("absolute");
                joystick.directionalMappingEnabled = object.optBoolean("directionalMappingEnabled");
                addJoystickButton(joystick);
            }
        } catch (JSONException e) {
            // Errors after removeAllViews, such as an entry that is not an object or a key code
            // that is not a number, land here, and the earlier children are put back. Only
            // JSONException is caught.
            removeAllViews();
            for (View view : shown) addView(view);
            throw new IOException("Archivo de controles no válido: " + path, e);
        }
        // The name changes only after a successful load.
        mLayoutFileName = stripExtension(file.getName());
        Log.i(TAG, "Loaded " + path + " controls=" + getChildCount());
    }

    /** Writes the layout to Tools.CTRLMAP_PATH/name.json and returns that file's path. */
    public String saveToDirectory(String name) throws IOException {
        // Example: " my.json " is trimmed and stripped to "my" and written as my.json.
        String fileName = stripExtension(name.trim());
        File folder = new File(Tools.CTRLMAP_PATH);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No se pudo crear " + folder);
        File file = new File(folder, fileName + EXTENSION);
        JSONArray buttons = new JSONArray();
        JSONArray drawers = new JSONArray();
        JSONArray joysticks = new JSONArray();
        try {
            for (int i = 0; i < getChildCount(); i++) {
                // Throws ClassCastException if any child is not a ControlButton.
                ControlButton view = (ControlButton) getChildAt(i);
                if (view.mDrawer != null) continue; // saved with its drawer
                JSONObject object = writeData(view.mData);
                if (view.mData instanceof ControlJoystickData) {
                    ControlJoystickData joystick = (ControlJoystickData) view.mData;
                    object.put("physicalInput", joystick.physicalInput);
                    object.put("forwardLock", joystick.forwardLock);
                    object.put("absolute", joystick.absolute);
                    object.put("directionalMappingEnabled", joystick.directionalMappingEnabled);
                    joysticks.put(object);
                } else if (view.mData instanceof ControlDrawerData) {
                    JSONArray drawerButtons = new JSONArray();
                    for (ControlData data : ((ControlDrawerData) view.mData).buttons) {
                        drawerButtons.put(writeData(data));
                    }
                    object.put("buttons", drawerButtons);
                    drawers.put(object);
                } else {
                    buttons.put(object);
                }
            }
            JSONObject root = new JSONObject();
            root.put("buttons", buttons);
            root.put("drawers", drawers);
            root.put("joysticks", joysticks);
            // toString(2) indents by two spaces; Files.write replaces an existing file of the same
            // name.
            Files.write(file.toPath(), root.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
        mLayoutFileName = fileName;
        Log.i(TAG, "Saved " + file);
        return file.getAbsolutePath();
    }

    public void setModifiable(boolean modifiable) {
        mModifiable = modifiable;
        for (int i = 0; i < getChildCount(); i++) {
            ControlButton view = (ControlButton) getChildAt(i);
            // Lets go of any held joystick keys, so switching modes leaves no key pressed.
            view.releaseKeys();
            // The editor shows every drawer's buttons; the game shows them when the drawer opens.
            if (view.mDrawer != null) view.setVisibility(modifiable ? VISIBLE : GONE);
        }
    }

    public boolean isModifiable() {
        return mModifiable;
    }

    public void addControlButton(ControlData data) {
        // addView requests a new layout pass, which measures and places the new control.
        addView(new ControlButton(getContext(), this, data, null));
    }

    public void addDrawer(ControlDrawerData data) {
        ControlButton drawer = new ControlButton(getContext(), this, data, null);
        addView(drawer);
        for (ControlData button : data.buttons) addDrawerButton(drawer, button);
    }

    public void addJoystickButton(ControlJoystickData data) {
        addView(new ControlJoystick(getContext(), this, data));
    }

    private void addDrawerButton(ControlButton drawer, ControlData data) {
        ControlButton button = new ControlButton(getContext(), this, data, drawer);
        // A button added in the editor is visible at once; one added in game mode waits for its
        // drawer to open.
        button.setVisibility(mModifiable ? VISIBLE : GONE);
        addView(button);
    }

    /** Sizes and places every control again from its data, for the layout's current size. */
    public void refreshControlButtonPositions() {
        // Sizes and places the children directly instead of waiting for a layout pass. Before the
        // first layout getWidth and getHeight are 0, so every control is placed at the top-left
        // corner.
        measureControls();
        placeControls(getWidth(), getHeight());
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).invalidate();
    }

    /** Presses the direction keys of the joysticks bound to a physical input, as a touch would. */
    public void dispatchPhysicalJoystickInput(int physicalInput, float x, float y) {
        // Ignored while editing, so a physical stick does not press keys in the editor.
        if (mModifiable) return;
        for (ControlJoystick joystick : joysticksOf(physicalInput)) joystick.setAxes(x, y);
    }

    /** Lets go of every key that the joysticks bound to a physical input hold. */
    public void releasePhysicalJoystickInput(int physicalInput) {
        // Not tied to the mode, so keys can still be released after switching to the editor.
        for (ControlJoystick joystick : joysticksOf(physicalInput)) joystick.releaseKeys();
    }

    private List<ControlJoystick> joysticksOf(int physicalInput) {
        List<ControlJoystick> joysticks = new ArrayList<>();
        // Normalized the same way as the values read from the file, so the comparison below
        // matches.
        int input = ControlJoystickData.normalizePhysicalInput(physicalInput);
        // Joysticks bound to no input are never driven by physical input.
        if (input == ControlJoystickData.PHYSICAL_INPUT_NONE) return joysticks;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof ControlJoystick
                    && ((ControlJoystick) view).getJoystickData().physicalInput == input) {
                // Several joysticks may share one input; each of them receives the same axes.
                joysticks.add((ControlJoystick) view);
            }
        }
        return joysticks;
    }

    void toggleDrawer(ControlButton drawer) {
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // Drawer buttons are matched by view reference; other controls are skipped.
            if (((ControlButton) view).mDrawer != drawer) continue;
            // Each button is flipped on its own; they stay in step because setModifiable and
            // addDrawerButton give them all the same visibility.
            view.setVisibility(view.getVisibility() == VISIBLE ? GONE : VISIBLE);
        }
    }

    /** Moves a dragged control to a new top-left corner, kept inside the layout. */
    void moveControl(ControlButton view, float left, float top) {
        // Example: layout width 1000, control width 200, left 400 gives x = 400 / 800 = 0.5; a
        // negative left clamps to 0.
        view.mData.x = fraction(left, getWidth() - view.getWidth());
        view.mData.y = fraction(top, getHeight() - view.getHeight());
        // Everything is placed again, so a drawer's buttons follow it as it is dragged.
        placeControls(getWidth(), getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout takes the size its parent offers; its children do not affect it.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        measureControls();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        placeControls(right - left, bottom - top);
    }

    private void measureControls() {
        for (int i = 0; i < getChildCount(); i++) {
            ControlButton view = (ControlButton) getChildAt(i);
            // EXACTLY forces each child to its data's size converted to pixels, whatever the view
            // would choose.
            view.measure(MeasureSpec.makeMeasureSpec(dpToPx(view.mData.width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dpToPx(view.mData.height), MeasureSpec.EXACTLY));
        }
    }

    /**
     * x and y of a control are fractions of the room left beside it, so 0 is the left (top) edge
     * and 1 the right (bottom) one. A drawer's buttons stack under it, or above it in the lower
     * half.
     */
    private void placeControls(int width, int height) {
        for (int i = 0; i < getChildCount(); i++) {
            ControlButton view = (ControlButton) getChildAt(i);
            int left;
            int top;
            if (view.mDrawer == null) {
                // Example: width 1080, control 150 px wide, x 0.5 gives left = round(0.5 × 930) =
                // 465. Math.max keeps a control wider than the layout at left 0.
                left = Math.round(view.mData.x * Math.max(0, width - view.getMeasuredWidth()));
                top = Math.round(view.mData.y * Math.max(0, height - view.getMeasuredHeight()));
            } else {
                ControlButton drawer = view.mDrawer;
                // indexOf compares by identity, because ControlData does not override equals;
                // adding 1 puts the first button one step away from the drawer rather than on top
                // of it.
                int index = ((ControlDrawerData) drawer.mData).buttons.indexOf(view.mData) + 1;
                // A drawer in the upper half stacks its buttons downwards by its own height, one
                // in the lower half stacks them upwards by the button's height. Example: drawer
                // top 100, height 60, button index 2 gives top 220; drawer top 800, button height
                // 50, index 1 gives top 750.
                int step = drawer.mData.y < 0.5f ? drawer.getMeasuredHeight() : -view.getMeasuredHeight();
                // The drawer comes earlier in the children and has already been laid out in this
                // loop, so its getLeft and getTop are current.
                left = drawer.getLeft();
                top = drawer.getTop() + index * step;
            }
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
    }

    public void openLoadDialog(Runnable onLoaded) {
        openLayoutListDialog(R.string.customctrl_load_title, path -> {
            loadLayout(path);
            // loadLayout only adds views, so the controls are sized and placed here. onLoaded does
            // not run when the load throws, because the list dialog catches the error.
            refreshControlButtonPositions();
            onLoaded.run();
        });
    }

    public void openSetDefaultDialog() {
        openLayoutListDialog(R.string.customctrl_set_default_title, path -> {
            LauncherPreferences.PREF_DEFAULTCTRL_PATH = path;
            // The field takes effect now; the stored "defaultCtrl" value keeps the choice across
            // restarts.
            LauncherPreferences.DEFAULT_PREF.edit().putString("defaultCtrl", path).apply();
            Toast.makeText(getContext(), getContext().getString(R.string.customctrl_default_set, path),
                    Toast.LENGTH_SHORT).show();
        });
    }

    public void openSaveDialog(EditorExitable exitable) {
        EditText nameField = new EditText(getContext());
        nameField.setSingleLine();
        // Prefilled with the current name, so saving again overwrites the same file unless it is
        // renamed.
        if (mLayoutFileName != null) nameField.setText(mLayoutFileName);
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.customctrl_save_title)
                .setView(nameField)
                .setPositiveButton(R.string.customctrl_save, (dialog, which) ->
                        saveNamed(nameField.getText().toString(), null))
                .setNeutralButton(R.string.customctrl_save_and_exit, (dialog, which) ->
                        saveNamed(nameField.getText().toString(), exitable))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void askToExit(EditorExitable exitable) {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.customctrl_exit_title)
                .setMessage(R.string.customctrl_exit_message)
                .setPositiveButton(R.string.customctrl_save, (dialog, which) -> {
                    // A loaded layout is saved under its own name; a new one asks for a name.
                    if (mLayoutFileName == null) openSaveDialog(exitable);
                    else saveNamed(mLayoutFileName, exitable);
                })
                .setNeutralButton(R.string.customctrl_exit_without_saving, (dialog, which) -> exitable.exitEditor())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void saveNamed(String name, EditorExitable exitable) {
        // A blank name is rejected with a toast and nothing is written.
        if (name.trim().isEmpty()) {
            Toast.makeText(getContext(), R.string.customctrl_name_missing, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            String path = saveToDirectory(name);
            Toast.makeText(getContext(), getContext().getString(R.string.customctrl_saved, path),
                    Toast.LENGTH_SHORT).show();
            // The editor is left only after a successful save; a failure shows the error and keeps
            // the editor open.
            if (exitable != null) exitable.exitEditor();
        } catch (IOException e) {
            Tools.showError(getContext(), e);
        }
    }

    /**
     * Lets each dialog action throw IOException, which openLayoutListDialog catches and shows in
     * one place.
     */
    private interface PathAction {
        void run(String path) throws IOException;
    }

    /** Lists the layout files of Tools.CTRLMAP_PATH and runs the action on the one picked. */
    private void openLayoutListDialog(int titleId, PathAction action) {
        try {
            ensureDefaultLayout(getContext());
        } catch (IOException e) {
            // A failure is only reported, and the list is still shown with whatever files exist.
            Tools.showError(getContext(), e);
        }
        File[] files = new File(Tools.CTRLMAP_PATH).listFiles((dir, name) -> name.endsWith(EXTENSION));
        // listFiles gives null when the folder is missing or cannot be read; an empty list is
        // shown instead.
        if (files == null) files = new File[0];
        // File ordering compares the path strings, so names appear in alphabetical order.
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) names[i] = stripExtension(files[i].getName());
        // A final copy for the lambda; which indexes choices in the same order as names.
        File[] choices = files;
        new AlertDialog.Builder(getContext())
                .setTitle(titleId)
                .setItems(names, (dialog, which) -> {
                    try {
                        action.run(choices[which].getAbsolutePath());
                    } catch (IOException e) {
                        Tools.showError(getContext(), e);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Edits a control: its name and keys; for a joystick its physical input and direction keys. */
    void openEditDialog(ControlButton view) {
        Context context = getContext();
        ControlData data = view.mData;
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int padding = dpToPx(16);
        form.setPadding(padding, padding, padding, 0);

        EditText nameField = addField(form, R.string.customctrl_name, data.name, false);
        EditText keysField = null;
        Spinner inputSpinner = null;
        CheckBox mappingBox = null;
        EditText[] directionFields = null;
        if (data instanceof ControlJoystickData) {
            ControlJoystickData joystick = (ControlJoystickData) data;
            joystick.prepareDirectionalMappingForEditor();
            addLabel(form, R.string.customctrl_physical_input);
            inputSpinner = new Spinner(context);
            inputSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                    context.getResources().getStringArray(R.array.customctrl_physical_inputs)));
            // The spinner position is used as the physicalInput value, so the order of
            // customctrl_physical_inputs must match the input constants.
            inputSpinner.setSelection(joystick.physicalInput);
            form.addView(inputSpinner);
            mappingBox = new CheckBox(context);
            mappingBox.setText(R.string.customctrl_directional_mapping);
            mappingBox.setChecked(joystick.directionalMappingEnabled);
            form.addView(mappingBox);
            String[] directions = context.getResources().getStringArray(R.array.customctrl_directions);
            directionFields = new EditText[ControlJoystickData.DIRECTION_SLOT_COUNT];
            for (int slot = 0; slot < directionFields.length; slot++) {
                // Each direction slot has its own numeric field holding that slot's key code from
                // keycodes.
                directionFields[slot] = addField(form, directions[slot], String.valueOf(joystick.keycodes[slot]), true);
            }
        } else {
            keysField = addField(form, context.getString(R.string.customctrl_keys), joinKeys(data.keycodes), false);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.customctrl_edit_title)
                .setView(form)
                .setNegativeButton(android.R.string.cancel, null);
        // Final copies for the lambda; only those matching the control's kind are non-null, and
        // the lambda branches the same way.
        EditText keys = keysField;
        Spinner input = inputSpinner;
        CheckBox mapping = mappingBox;
        EditText[] directionKeys = directionFields;
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            data.name = nameField.getText().toString();
            if (data instanceof ControlJoystickData) {
                ControlJoystickData joystick = (ControlJoystickData) data;
                joystick.setPhysicalInput(input.getSelectedItemPosition());
                joystick.directionalMappingEnabled = mapping.isChecked();
                for (int slot = 0; slot < directionKeys.length; slot++) {
                    int[] slotKeys = parseKeys(directionKeys[slot].getText().toString());
                    // Only the first number in a direction field is kept; an empty field gives 0,
                    // which sendKey treats as an unmapped slot.
                    joystick.keycodes[slot] = slotKeys.length > 0 ? slotKeys[0] : 0;
                }
            } else {
                data.keycodes = parseKeys(keys.getText().toString());
            }
            // Size and position are unchanged, so a redraw is enough for the new name.
            view.invalidate();
        });
        if (data instanceof ControlDrawerData) {
            builder.setNeutralButton(R.string.customctrl_add_drawer_button, (dialog, which) -> {
                // Its x and y are not used for placement, because drawer buttons are stacked
                // relative to their drawer.
                ControlData button = new ControlData("New");
                ((ControlDrawerData) data).buttons.add(button);
                addDrawerButton(view, button);
                // Needed to place the new button at once, in its slot after the drawer's other
                // buttons.
                refreshControlButtonPositions();
            });
        }
        builder.show();
    }

    private EditText addField(LinearLayout form, int labelId, String value, boolean number) {
        return addField(form, getContext().getString(labelId), value, number);
    }

    private EditText addField(LinearLayout form, String label, String value, boolean number) {
        TextView labelView = new TextView(getContext());
        labelView.setText(label);
        form.addView(labelView);
        EditText field = new EditText(getContext());
        field.setSingleLine();
        if (number) field.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A null name shows as an empty field.
        field.setText(value == null ? "" : value);
        form.addView(field);
        return field;
    }

    private void addLabel(LinearLayout form, int labelId) {
        TextView labelView = new TextView(getContext());
        labelView.setText(labelId);
        form.addView(labelView);
    }

    /** "87, 32" -> {87, 32}; what is not a number is skipped. */
    private static int[] parseKeys(String text) {
        List<Integer> keys = new ArrayList<>();
        // A leading separator produces an empty first part, hence the isEmpty check. Example: "
        // 87,x 32" splits into "", "87", "x", "32" and gives {87, 32}; numbers too large for an
        // int are skipped as well.
        for (String part : text.split("[,\\s]+")) {
            try {
                if (!part.isEmpty()) keys.add(Integer.parseInt(part));
            } catch (NumberFormatException e) {
                Log.w(TAG, "Not a key code: " + part);
            }
        }
        int[] result = new int[keys.size()];
        for (int i = 0; i < result.length; i++) result[i] = keys.get(i);
        return result;
    }

    /**
     * Writes the form parseKeys reads: {87, 32} gives "87, 32", and null or empty gives "".
     */
    private static String joinKeys(int[] keycodes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; keycodes != null && i < keycodes.length; i++) {
            if (i > 0) text.append(", ");
            text.append(keycodes[i]);
        }
        return text.toString();
    }

    private static <T extends ControlData> T readData(JSONObject object, T data) throws JSONException {
        // Fields absent from the file keep the values data already holds, such as a drawer's
        // default name.
        data.name = object.optString("name", data.name);
        JSONArray keys = object.optJSONArray("keycodes");
        data.keycodes = new int[keys == null ? 0 : keys.length()];
        // getInt throws JSONException for a non-numeric entry, which makes loadLayout put the
        // previous controls back.
        for (int i = 0; i < data.keycodes.length; i++) data.keycodes[i] = keys.getInt(i);
        data.x = (float) object.optDouble("x", data.x);
        data.y = (float) object.optDouble("y", data.y);
        data.width = (float) object.optDouble("width", data.width);
        data.height = (float) object.optDouble("height", data.height);
        return data;
    }

    private static JSONObject writeData(ControlData data) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("name", data.name);
        JSONArray keys = new JSONArray();
        // Null key codes are written as an empty array.
        if (data.keycodes != null) for (int keycode : data.keycodes) keys.put(keycode);
        object.put("keycodes", keys);
        object.put("x", data.x);
        object.put("y", data.y);
        object.put("width", data.width);
        object.put("height", data.height);
        return object;
    }

    private static float fraction(float position, int room) {
        // Room of 0 or less, when a control is as large as the layout, gives 0; other values are
        // clamped to 0..1.
        return room <= 0 ? 0f : Math.max(0f, Math.min(1f, position / room));
    }

    private static String stripExtension(String name) {
        // Case-sensitive, so "a.JSON" is left unchanged.
        return name.endsWith(EXTENSION) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    private int dpToPx(float dp) {
        // Example: 50 dp at density 2.75 is 137.5, rounded to 138 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
