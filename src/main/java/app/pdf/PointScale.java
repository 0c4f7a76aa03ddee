package app.pdf;

import android.graphics.PointF;

/**
 * A point with separate x and y scale factors, both starting at 1.
 */
public class PointScale {
    public PointF point;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public PointScale() {
        this.point = new PointF(0, 0);
    }

    public PointScale(PointF point) {
        // Keeps the given PointF itself, so later changes to it show here.
        this.point = point;
    }

    public PointScale(float x, float y) {
        this.point = new PointF(x, y);
    }
}
