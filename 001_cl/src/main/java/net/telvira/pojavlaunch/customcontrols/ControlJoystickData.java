package net.telvira.pojavlaunch.customcontrols;

public class ControlJoystickData extends ControlData
{
	/**
	 * These values are stored in presets. normalizePhysicalInput turns any other value into
	 * PHYSICAL_INPUT_NONE.
	 */
	public static final int PHYSICAL_INPUT_NONE = 0;
	public static final int PHYSICAL_INPUT_LEFT_STICK = 1;
	public static final int PHYSICAL_INPUT_RIGHT_STICK = 2;
	public static final int PHYSICAL_INPUT_DPAD = 3;
	public static final int PHYSICAL_INPUT_LEFT_BAND = 4;
	public static final int PHYSICAL_INPUT_RIGHT_BAND = 5;

	public static final int DIRECTION_SLOT_UP = 0;
	public static final int DIRECTION_SLOT_RIGHT = 1;
	public static final int DIRECTION_SLOT_DOWN = 2;
	public static final int DIRECTION_SLOT_LEFT = 3;
	public static final int DIRECTION_SLOT_COUNT = 4;
	
	public int physicalInput = PHYSICAL_INPUT_NONE;
	public boolean forwardLock = false;
	public boolean absolute = false;
	// Directional Phoenix/Minecraft keycode mapping for joystick bands.
	// Disabled by default so legacy joystick presets keep using W/A/S/D.
	public boolean directionalMappingEnabled = false;
	
	public ControlJoystickData() {
		super();
	}
	
	public ControlJoystickData(ControlJoystickData data) {
		super(data);
		this.forwardLock = data.forwardLock;
		this.absolute = data.absolute;
		this.directionalMappingEnabled = data.directionalMappingEnabled;
		// The copy is normalized, so an unknown input in the source becomes NONE.
		this.physicalInput = normalizePhysicalInput(data.physicalInput);
	}

	public static int normalizePhysicalInput(int input) {
		switch (input) {
			case PHYSICAL_INPUT_LEFT_STICK:
			case PHYSICAL_INPUT_RIGHT_STICK:
			case PHYSICAL_INPUT_DPAD:
			case PHYSICAL_INPUT_LEFT_BAND:
			case PHYSICAL_INPUT_RIGHT_BAND:
				return input;
			default:
				return PHYSICAL_INPUT_NONE;
		}
	}

	public boolean setPhysicalInput(int input) {
		int normalized = normalizePhysicalInput(input);
		// Returns true only when the stored value changes. An unknown input counts as NONE.
		if (this.physicalInput == normalized) return false;
		this.physicalInput = normalized;
		return true;
	}

	public int getDirectionalKeycode(int slot) {
		// While mapping is disabled, keycodes is ignored and the fixed keys are always used.
		if (!directionalMappingEnabled) {
			return getLegacyDirectionalKeycode(slot);
		}
		// A missing array or an out-of-range slot uses the legacy keys. A slot beyond 0–3 gives 0.
		if (keycodes == null || slot < 0 || slot >= keycodes.length) {
			// Slots without a mapping fall back to the legacy W/D/S/A keys.
			return getLegacyDirectionalKeycode(slot);
		}
		return keycodes[slot];
	}

	/**
	 * Migra joysticks antiguos al sistema de cuatro direcciones para el Control Editor.
	 * Se conservan las direcciones W/D/S/A viejas para que el joystick no quede
	 * vacío al pasar a un band físico izquierdo/derecho.
	 */
	public void prepareDirectionalMappingForEditor() {
		// The array is grown before the early return, so the editor always gets at least four
		// slots.
		ensureDirectionalArray();
		if (directionalMappingEnabled) return;

		// This overwrites only the first four slots. It does not set directionalMappingEnabled.
		keycodes[DIRECTION_SLOT_UP] = getLegacyDirectionalKeycode(DIRECTION_SLOT_UP);
		keycodes[DIRECTION_SLOT_RIGHT] = getLegacyDirectionalKeycode(DIRECTION_SLOT_RIGHT);
		keycodes[DIRECTION_SLOT_DOWN] = getLegacyDirectionalKeycode(DIRECTION_SLOT_DOWN);
		keycodes[DIRECTION_SLOT_LEFT] = getLegacyDirectionalKeycode(DIRECTION_SLOT_LEFT);
	}

	private void ensureDirectionalArray() {
		// Longer arrays are kept as they are. Shorter ones are zero-padded, so [k0, k1] becomes
		// [k0, k1, 0, 0].
		if (keycodes != null && keycodes.length >= DIRECTION_SLOT_COUNT) return;
		int[] migrated = new int[DIRECTION_SLOT_COUNT];
		if (keycodes != null) {
			System.arraycopy(keycodes, 0, migrated, 0, Math.min(keycodes.length, migrated.length));
		}
		keycodes = migrated;
	}

	// Keycodes for W, D, S and A.
	private static int getLegacyDirectionalKeycode(int slot) {
		switch (slot) {
			case DIRECTION_SLOT_UP: return 87;
			case DIRECTION_SLOT_RIGHT: return 68;
			case DIRECTION_SLOT_DOWN: return 83;
			case DIRECTION_SLOT_LEFT: return 65;
			default: return 0;
		}
	}
}
