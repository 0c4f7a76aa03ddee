package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

/**
 * A selectable text box. New instances are on page 1, not selected and not consumed, green,
 * with selectedPage -1 (0xFFFFFFFF).
 */
public class ShapeSettings {
    public RectF bounds = new RectF(0,0,0,0);
    public int page = 1;
    public int color = Color.GREEN;
    public boolean selected = false;
    public TextChunk chunk = new TextChunk();
    public boolean consumed = false;
    public int selectedPage = 0xFFFFFFFF;
}
