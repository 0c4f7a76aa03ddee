/*
 * Draws a translucent gray outline rectangle over its content whenever drawing is true. Callers
 * set the four edge fields and the flag and then redraw the view.
 */
package com.garsano.reader_scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DrawingView extends View {

    public final Paint paint = new Paint();

    public boolean drawing = false;

    public float top;
    public float right;
    public float left;
    public float bottom;

    public float zoom;
    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setDither(true);
        // ARGB color with alpha 0xAA, giving a semi-transparent light gray.
        paint.setColor(0xAAC0C0C0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(5);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // While drawing is false, only the default view drawing happens and no rectangle appears.
        if (drawing) {
            // draw the selection rectangle

            canvas.drawColor(Color.TRANSPARENT);

            // The edges are in this view's canvas coordinates, and the stroke is 5 px wide with
            // round joins and caps.
            canvas.drawRect(left, top, right, bottom, paint);
        }


    }
}
