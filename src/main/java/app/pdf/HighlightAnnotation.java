package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import c.d.b.i0;

public class HighlightAnnotation {
    public float borderWidth = 2;
    public int color = Color.RED;
    public int page = 0;
    public RectF bounds = null;
    public i0 quad;

    /**
     * Bounds and quad start as zero-sized objects rather than null. Page defaults to 0.
     */
    public HighlightAnnotation() {
        bounds = new RectF(0, 0, 0, 0);
        quad = new i0(0,0,0,0);
    }
}
