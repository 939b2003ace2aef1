/*
 * Gesture values passed to the wearable listener's onGesture callback, covering directional moves,
 * flicks, rotations, taps, shake, raise and lower.
 */
package cl.mc3d.phoenix.android;

/** Vocabulario compartido de gestos, independiente del origen. */
public enum PhoenixWearableGesture {
    UNKNOWN,
    MOVE_LEFT,
    MOVE_RIGHT,
    MOVE_UP,
    MOVE_DOWN,
    FORWARD,
    BACKWARD,
    ROTATE_LEFT,
    ROTATE_RIGHT,
    FLICK_LEFT,
    FLICK_RIGHT,
    FLICK_UP,
    FLICK_DOWN,
    SHAKE,
    TAP,
    DOUBLE_TAP,
    RAISE,
    LOWER
}
