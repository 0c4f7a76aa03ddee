package app.pdf;

import android.graphics.RectF;

import c.d.b.i0;

public class PageBounds {
    /**
     * Both rectangles start at zero size until filled in.
     */
    public RectF visibleRect = new RectF(0.0F, 0.0F, 0.0F, 0.0F);
    public i0 pageRect = new i0(0.0F, 0.0F, 0.0F, 0.0F);
}
