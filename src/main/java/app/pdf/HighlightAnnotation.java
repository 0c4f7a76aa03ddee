package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

public class HighlightAnnotation {
    public float strokeWidth = 2;
    public int color = Color.RED;
    public int page = 0;
    public RectF bounds = null;
    public Rectangle pdfRect;

    /**
     * Bounds and pdfRect start as zero-sized objects rather than null. Page defaults to 0.
     */
    public HighlightAnnotation() {
        bounds = new RectF(0, 0, 0, 0);
        pdfRect = new Rectangle(0,0,0,0);
    }
}
