package app.pdf;

import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * New instances are not dirty, have empty bounds and padding, a width-1 stroke in opaque green
 * (ARGB 0xFF00FF00) and an opaque white fill.
 */
public class DrawingState {
    public List<AnnotationBounds> items = new ArrayList<AnnotationBounds>();

    public boolean dirty = false;

    public RectF bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    public Rectangle padding = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);

    public int strokeWidth = 1;
    public int strokeColor = 0xFF00FF00;
    public int fillColor = 0xFFFFFFFF;
}
