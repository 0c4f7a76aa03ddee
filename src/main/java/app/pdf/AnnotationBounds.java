package app.pdf;

import android.graphics.RectF;

import c.d.b.i0;

/**
 * The save task writes pdfRect's corners as the quad points. Both rects start at zero.
 */
public class AnnotationBounds {
    public RectF bounds = new RectF(0,0,0,0);
    public i0 pdfRect = new i0(0,0,0,0);
}
