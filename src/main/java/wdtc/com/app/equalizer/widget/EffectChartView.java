/*
 * Draws a dot at each value and a segment joining each dot to the one before it, spaced evenly
 * across the width. setPointNum resets the count and all values; setPointValue changes one value;
 * every setter triggers a redraw.
 */
package wdtc.com.app.equalizer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** A line through evenly spaced points, each 0 (bottom) to 100 (top). */
public class EffectChartView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] values = new int[0];

    public EffectChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(3f);
    }

    public void setPointNum(int count) {
        // The new array is all zeros, so earlier values are lost.
        values = new int[count];
        invalidate();
    }

    /** point is numbered from 1. */
    public void setPointValue(int point, int value) {
        // point must be 1..count; 0 or a larger number throws ArrayIndexOutOfBoundsException.
        values[point - 1] = value;
        invalidate();
    }

    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    private float x(int index) {
        // Each point sits at the centre of an equal slot: with width 300 and 5 points, x(0) = 30
        // and x(4) = 270.
        return getWidth() * (index + 0.5f) / values.length;
    }

    private float y(int index) {
        // 100 maps to the top (0) and 0 to the bottom; values outside 0..100 fall outside the
        // view.
        return getHeight() - getHeight() * values[index] / 100f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < values.length; i++) {
            canvas.drawCircle(x(i), y(i), 4f, paint);
            if (i > 0) {
                canvas.drawLine(x(i - 1), y(i - 1), x(i), y(i), paint);
            }
        }
    }
}
