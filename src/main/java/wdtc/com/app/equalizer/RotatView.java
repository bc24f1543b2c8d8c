/*
 * Turns touch into a knob angle and draws the knob. On down and move events, the touch point is
 * converted to a degree, clamped, stored and redrawn, and the listener gets onRotate then onChange
 * with the same value. A setDegree call from code redraws but notifies no one. When disabled, the
 * knob ignores touch and draws in a darker colour.
 */
package wdtc.com.app.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A knob turned by touch through 0..315 degrees, clockwise from its lower left; the 45 degrees
 * at the bottom are the gap between the two ends.
 */
public class RotatView extends View {
    public static final float MAX_DEGREE = 315f;
    /** Screen angle (0 = right, 90 = down) where degree 0 points. */
    public static final float START_ANGLE = 112.5f;

    public interface OnChangeListener {
        void onRotate(float degree);

        void onChange(float degree);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float degree;
    private OnChangeListener listener;

    public RotatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.listener = listener;
    }

    public float getDegree() {
        return degree;
    }

    public void setDegree(float degree) {
        // Values outside 0..315 are held at the nearer bound.
        this.degree = Math.max(0f, Math.min(MAX_DEGREE, degree));
        invalidate();
    }

    /** The knob degree that a touch at (x, y) points to, held at the nearer end in the gap. */
    private float degreeAt(float x, float y) {
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f));
        // Adding 720 keeps the value positive before the modulo. For example, a touch straight up
        // gives -90, then 517.5 % 360 = 157.5.
        float turned = (float) ((angle - START_ANGLE + 720) % 360);
        if (turned > MAX_DEGREE) {
            // The gap spans 315..360, and its midpoint is 337.5: a touch at 340 returns 0 and a
            // touch at 320 returns 315.
            return turned > (MAX_DEGREE + 360) / 2 ? 0f : MAX_DEGREE;
        }
        return turned;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false on the down event means the rest of that gesture is not delivered
            // here.
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            setDegree(degreeAt(event.getX(), event.getY()));
            if (listener != null) {
                listener.onRotate(degree);
                // Both callbacks fire on every down and move, with no separate event on release.
                listener.onChange(degree);
            }
        }
        // Consuming the down event is what keeps move events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius is inset by the larger of the left and top padding.
        float radius = Math.min(cx, cy) - Math.max(getPaddingLeft(), getPaddingTop());
        paint.setColor(isEnabled() ? Color.rgb(0x44, 0x4B, 0x55) : Color.rgb(0x2C, 0x30, 0x36));
        canvas.drawCircle(cx, cy, radius, paint);
        // In screen angles, clockwise from the right, the same frame degreeAt uses.
        double pointer = Math.toRadians(START_ANGLE + degree);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
        canvas.drawLine(cx, cy, cx + (float) Math.cos(pointer) * radius, cy + (float) Math.sin(pointer) * radius, paint);
    }
}
