package net.telvira.pojavlaunch.customcontrols;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.telvira.pojavlaunch.AWTInputBridge;

/**
 * The view of a button or a drawer: a solid rounded shape with its name. While the layout is
 * modifiable it is dragged to move it and tapped to edit it; otherwise it presses its keys.
 */
@SuppressLint("ViewConstructor")
class ControlButton extends View {
    private static final int COLOR_IDLE = Color.argb(160, 90, 90, 90);
    private static final int COLOR_PRESSED = Color.argb(200, 30, 136, 229);

    final ControlLayout mLayout;
    final ControlData mData;
    /** The drawer this button belongs to, or null for a button of its own. */
    final ControlButton mDrawer;

    protected final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private float mDownRawX;
    private float mDownRawY;
    private int mDownLeft;
    private int mDownTop;
    private boolean mDragging;

    ControlButton(Context context, ControlLayout layout, ControlData data, ControlButton drawer) {
        super(context);
        mLayout = layout;
        mData = data;
        mDrawer = drawer;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mShapePaint.setColor(COLOR_IDLE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, mShapePaint);
        drawLabel(canvas);
    }

    /** A pressed control is drawn in another colour. */
    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        mShapePaint.setColor(pressed ? COLOR_PRESSED : COLOR_IDLE);
        invalidate();
    }

    protected void drawLabel(Canvas canvas) {
        if (mData.name == null) return;
        float baseline = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mData.name, getWidth() / 2f, baseline, mTextPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mLayout.isModifiable()) return onEditTouch(event);
        onGameTouch(event);
        return true;
    }

    private boolean onEditTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownLeft = getLeft();
                mDownTop = getTop();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                // A drawer's own buttons follow the drawer, so only the others are dragged.
                if (!mDragging && mDrawer == null && Math.hypot(dx, dy) > mTouchSlop) mDragging = true;
                if (mDragging) mLayout.moveControl(this, mDownLeft + dx, mDownTop + dy);
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) mLayout.openEditDialog(this);
                mDragging = false;
                return true;
            default:
                mDragging = false;
                return true;
        }
    }

    protected void onGameTouch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                sendKeys(mData.keycodes, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                sendKeys(mData.keycodes, false);
                if (mData instanceof ControlDrawerData) mLayout.toggleDrawer(this);
                break;
            default:
                break;
        }
    }

    /** Does nothing for a plain button; a joystick lets go of the keys it holds. */
    void releaseKeys() {
    }

    static void sendKeys(int[] keycodes, boolean pressed) {
        if (keycodes == null) return;
        for (int keycode : keycodes) sendKey(keycode, pressed);
    }

    static void sendKey(int keycode, boolean pressed) {
        // 0 is an unmapped slot, not a key.
        if (keycode != 0) AWTInputBridge.sendKey(keycode, pressed);
    }
}
