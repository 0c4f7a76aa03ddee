package com.garsano.reader_scanner.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garsano.reader_scanner.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The crop overlay: four draggable corners joined by lines. Points are kept in the coordinates of
 * the bitmap under the overlay; the overlay is that bitmap's size plus R.dimen.scanPadding on each
 * side, so a point is drawn at itself plus the padding. Keys: 0 top-left, 1 top-right,
 * 2 bottom-left, 3 bottom-right.
 */
public class PolygonView extends View {

    public Map<Integer, PointF> points = new HashMap<>();
    public float padding;
    public float handleRadius;
    public Paint linePaint;
    public Paint handlePaint;
    public int draggedCorner = -1;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        padding = getResources().getDimension(R.dimen.scanPadding);
        handleRadius = padding * 0.75f;
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(getResources().getColor(R.color.colorAccent));
        linePaint.setStrokeWidth(padding / 5f);
        linePaint.setStyle(Paint.Style.STROKE);
        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setColor(getResources().getColor(R.color.colorAccent));
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Orders the corners of a quadrilateral: top-left has the smallest x + y, bottom-right the
     * largest, top-right the largest x - y and bottom-left the smallest. An empty list gives an
     * empty map.
     */
    public Map<Integer, PointF> getOrderedPoints(List<PointF> pointList) {
        Map<Integer, PointF> ordered = new HashMap<>();
        for (PointF point : pointList) {
            if (!ordered.containsKey(0) || point.x + point.y < ordered.get(0).x + ordered.get(0).y) {
                ordered.put(0, point);
            }
            if (!ordered.containsKey(3) || point.x + point.y > ordered.get(3).x + ordered.get(3).y) {
                ordered.put(3, point);
            }
            if (!ordered.containsKey(1) || point.x - point.y > ordered.get(1).x - ordered.get(1).y) {
                ordered.put(1, point);
            }
            if (!ordered.containsKey(2) || point.x - point.y < ordered.get(2).x - ordered.get(2).y) {
                ordered.put(2, point);
            }
        }
        return ordered;
    }

    /**
     * True for four corners that, taken top-left, top-right, bottom-right, bottom-left, turn the
     * same way at every vertex, i.e. a convex quadrilateral in that order.
     */
    public boolean isValidShape(Map<Integer, PointF> pointFMap) {
        if (pointFMap.size() != 4) {
            return false;
        }
        PointF[] outline = {pointFMap.get(0), pointFMap.get(1), pointFMap.get(3), pointFMap.get(2)};
        for (int i = 0; i < 4; i++) {
            PointF a = outline[i];
            PointF b = outline[(i + 1) % 4];
            PointF c = outline[(i + 2) % 4];
            if (a == null || b == null || c == null) {
                return false;
            }
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            if (cross <= 0) {
                return false;
            }
        }
        return true;
    }

    public void setPoints(Map<Integer, PointF> pointFMap) {
        points = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : pointFMap.entrySet()) {
            points.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        invalidate();
    }

    /**
     * A copy of the corners, in bitmap coordinates.
     */
    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> copy = new HashMap<>();
        for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
            copy.put(entry.getKey(), new PointF(entry.getValue().x, entry.getValue().y));
        }
        return copy;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.size() != 4) {
            return;
        }
        int[] outline = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            PointF from = points.get(outline[i]);
            PointF to = points.get(outline[(i + 1) % 4]);
            canvas.drawLine(from.x + padding, from.y + padding, to.x + padding, to.y + padding, linePaint);
        }
        for (PointF point : points.values()) {
            canvas.drawCircle(point.x + padding, point.y + padding, handleRadius, handlePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - padding;
        float y = event.getY() - padding;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // picks the nearest corner within reach of the finger
                draggedCorner = -1;
                float best = handleRadius * 3;
                for (Map.Entry<Integer, PointF> entry : points.entrySet()) {
                    float distance = (float) Math.hypot(entry.getValue().x - x, entry.getValue().y - y);
                    if (distance <= best) {
                        best = distance;
                        draggedCorner = entry.getKey();
                    }
                }
                return draggedCorner >= 0;
            case MotionEvent.ACTION_MOVE:
                if (draggedCorner >= 0) {
                    // corners stay on the bitmap
                    float maxX = getWidth() - 2 * padding;
                    float maxY = getHeight() - 2 * padding;
                    points.get(draggedCorner).set(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedCorner = -1;
                return true;
        }
        return true;
    }
}
