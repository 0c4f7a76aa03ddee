package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

import java.util.ArrayList;
import java.util.List;

/**
 * A text markup. New instances are not saved, have empty bounds and pdfRect, page 1, an opaque
 * green colour (ARGB 0xFF00FF00) and a markupType of -1 (0xFFFFFFFF).
 */
public class DrawingState {
    public List<AnnotationBounds> items = new ArrayList<AnnotationBounds>();

    public boolean saved = false;

    public RectF bounds = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
    public Rectangle pdfRect = new Rectangle(0.0f, 0.0f, 0.0f, 0.0f);

    public int page = 1;
    public int color = Color.GREEN;
    public int markupType = 0xFFFFFFFF;
}
