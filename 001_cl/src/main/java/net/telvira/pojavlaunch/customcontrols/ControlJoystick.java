package net.telvira.pojavlaunch.customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * The view of a joystick: a solid circle. Pushed past a third of its radius towards a direction,
 * it holds that direction's key (getDirectionalKeycode); two directions at once on a diagonal.
 */
@SuppressLint("ViewConstructor")
class ControlJoystick extends ControlButton {
    private static final float DEAD_ZONE = 1f / 3f;

    /** The key held for each direction slot, 0 when the slot is not pushed. */
    private final int[] mHeldKeys = new int[ControlJoystickData.DIRECTION_SLOT_COUNT];

    ControlJoystick(Context context, ControlLayout layout, ControlJoystickData data) {
        super(context, layout, data, null);
    }

    ControlJoystickData getJoystickData() {
        return (ControlJoystickData) mData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mShapePaint);
        drawLabel(canvas);
    }

    @Override
    protected void onGameTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setPressed(true);
                float halfWidth = Math.max(1f, getWidth() / 2f);
                float halfHeight = Math.max(1f, getHeight() / 2f);
                setAxes((event.getX() - halfWidth) / halfWidth, (event.getY() - halfHeight) / halfHeight);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                releaseKeys();
                break;
            default:
                break;
        }
    }

    /** x grows to the right and y downwards, each from -1 to 1; (0, 0) is the centre. */
    void setAxes(float x, float y) {
        boolean[] pushed = new boolean[ControlJoystickData.DIRECTION_SLOT_COUNT];
        pushed[ControlJoystickData.DIRECTION_SLOT_UP] = y < -DEAD_ZONE;
        pushed[ControlJoystickData.DIRECTION_SLOT_RIGHT] = x > DEAD_ZONE;
        pushed[ControlJoystickData.DIRECTION_SLOT_DOWN] = y > DEAD_ZONE;
        pushed[ControlJoystickData.DIRECTION_SLOT_LEFT] = x < -DEAD_ZONE;
        for (int slot = 0; slot < pushed.length; slot++) {
            if (pushed[slot] == (mHeldKeys[slot] != 0)) continue;
            if (pushed[slot]) {
                mHeldKeys[slot] = getJoystickData().getDirectionalKeycode(slot);
                sendKey(mHeldKeys[slot], true);
            } else {
                sendKey(mHeldKeys[slot], false);
                mHeldKeys[slot] = 0;
            }
        }
    }

    @Override
    void releaseKeys() {
        setAxes(0f, 0f);
    }
}
