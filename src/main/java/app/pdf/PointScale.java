package app.pdf;

import android.graphics.PointF;

/**
 * A point in base page space, with x and y also kept as percentages of the base size; the
 * percentages start at 1.
 */
public class PointScale {
    public PointF point;
    public float xPercent = 1.0f;
    public float yPercent = 1.0f;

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
