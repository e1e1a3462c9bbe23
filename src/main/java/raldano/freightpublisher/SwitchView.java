/*
 * Draws and drives a two-state switch: a tap that ends inside the view reaches performClick, which
 * either flips the state at once or passes the request to the listener. Only setState, also
 * reached through toggleSwitch, changes the stored state and repaints. onMeasure asks for 52 by 30
 * dp unless the parent dictates otherwise, and onDraw paints a rounded track in the on or off
 * colour with a white knob at the matching end.
 */
package raldano.freightpublisher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A two-state switch. A tap asks the OnStateChangedListener to toggle (toggleToOn / toggleToOff),
 * and the listener confirms with toggleSwitch; without a listener the tap toggles at once.
 * getState() is STATE_SWITCH_ON (4) when on, STATE_SWITCH_OFF (1) when off.
 */
public class SwitchView extends View {

    public static final int STATE_SWITCH_OFF = 1;
    public static final int STATE_SWITCH_ON = 4;

    /** Asked to turn the switch on or off after a tap. */
    public interface OnStateChangedListener {
        void toggleToOn();

        void toggleToOff();
    }

    private static final int COLOR_ON = Color.parseColor("#FF8800");
    private static final int COLOR_OFF = Color.parseColor("#DDDDDD");

    /**
     * Starts off, so a fresh switch draws its knob on the left and its first tap asks to turn on.
     */
    private int state = STATE_SWITCH_OFF;
    private OnStateChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        this.listener = listener;
    }

    /** Sets the state without asking the listener. */
    public void setState(boolean on) {
        state = on ? STATE_SWITCH_ON : STATE_SWITCH_OFF;
        invalidate();
    }

    /** Sets the state; called by the listener to confirm a toggle. */
    public void toggleSwitch(boolean on) {
        setState(on);
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled switch returns false, so it neither consumes the gesture nor toggles.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on ACTION_DOWN is what makes this view receive the later
                // ACTION_UP.
                return true;
            case MotionEvent.ACTION_UP:
                // Only a release inside the bounds counts as a tap; sliding off the switch before
                // lifting cancels it.
                if (event.getX() >= 0 && event.getX() <= getWidth()
                        && event.getY() >= 0 && event.getY() <= getHeight()) {
                    performClick();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        // The request is always the opposite of the current state; with a listener the state stays
        // unchanged until the listener calls toggleSwitch.
        boolean toOn = state != STATE_SWITCH_ON;
        if (listener == null) {
            setState(toOn);
        } else if (toOn) {
            listener.toggleToOn();
        } else {
            listener.toggleToOff();
        }
        return handled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps the default under an unspecified spec, caps it at an at-most limit and
        // takes an exact size as given; at density 2 the default is 104 by 60 px.
        int w = resolveSize((int) (52 * density), widthMeasureSpec);
        int h = resolveSize((int) (30 * density), heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float r = h / 2;
        boolean on = state == STATE_SWITCH_ON;

        paint.setColor(on ? COLOR_ON : COLOR_OFF);
        rect.set(left, top, left + w, top + h);
        canvas.drawRoundRect(rect, r, r, paint);

        // Example: with h = 60 px, r = 30, the inset is 4.8 and the knob radius 25.2, leaving a
        // rim of track around the knob.
        float inset = h * 0.08f;
        float knobR = r - inset;
        float cx = on ? left + w - r : left + r;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + r, knobR, paint);
    }
}
