package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class InkAnnotation {

    public RectF bounds;
    public Rectangle pdfRect;
    public float strokeWidth = 1;
    public int color = Color.RED;
    public int page = 0;
    public List<PointScale> points = null;
    public boolean editable = false;
    public boolean committed= false;
    public float offsetX = 0.0f;

    /**
     * Points start as an empty list, and bounds and pdfRect as zero-sized objects, so callers can add
     * to them without null checks.
     */
    public InkAnnotation() {
        this.points = new ArrayList<>();
        bounds = new RectF(0, 0, 0, 0);
        pdfRect = new Rectangle(0,0,0,0);
    }

}
