/*
 * Draws its image clipped to a pie wedge from the view centre, starting at RotatView.START_ANGLE
 * and sweeping degree clockwise. setDegree triggers a redraw. At 360 or more there is no clip and
 * the whole image shows; at 0, the initial value, the wedge has no area.
 */
package wdtc.com.app.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Draws its image only inside an arc of the set degrees, from the knob's start angle. */
public class ArcProgressView extends ImageView {
    private final Path arc = new Path();
    private float degree;

    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(float degree) {
        this.degree = degree;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (degree < 360f) {
            arc.reset();
            arc.moveTo(getWidth() / 2f, getHeight() / 2f);
            // The oval is the view's own bounds, so the wedge follows the view's shape.
            arc.arcTo(new RectF(0, 0, getWidth(), getHeight()), RotatView.START_ANGLE, degree);
            arc.close();
            canvas.clipPath(arc);
        }
        super.onDraw(canvas);
    }
}
