package app.pdf;

import android.graphics.RectF;

/**
 * New instances are visible, not dirty, and have a width-1 green stroke and a white fill.
 */
public class ShapeSettings {
    public RectF bounds = new RectF(0,0,0,0);
    public int strokeWidth = 1;
    public int strokeColor = 0xFF00FF00;
    public boolean dirty = false;
    public PdfViewState style = new PdfViewState();
    public boolean hidden = false;
    public int fillColor = 0xFFFFFFFF;
}
