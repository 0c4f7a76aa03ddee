package app.pdf;

import android.graphics.Color;
import android.graphics.RectF;

import c.d.b.i0;

import java.util.ArrayList;
import java.util.List;

public class InkAnnotation {

    public RectF bounds;
    public i0 quad;
    public float strokeWidth = 1;
    public int color = Color.RED;
    public int page = 0;
    public List<PointScale> points = null;
    public boolean selected = false;
    public boolean visible= false;
    public float angle = 0.0f;

    /**
     * Points start as an empty list, and bounds and quad as zero-sized objects, so callers can add
     * to them without null checks.
     */
    public InkAnnotation() {
        this.points = new ArrayList<>();
        bounds = new RectF(0, 0, 0, 0);
        quad = new i0(0,0,0,0);
    }

}
