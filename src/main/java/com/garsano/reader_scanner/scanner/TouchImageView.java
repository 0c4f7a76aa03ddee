package com.garsano.reader_scanner.scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its image to the view, zooms it with a pinch (1x to 4x) and pans it with one
 * finger. A listener given to setOnTouchListener is called after the view's own gesture handling.
 */
public class TouchImageView extends AppCompatImageView {

    public Matrix imageMatrix;
    public float[] matrixValues;
    public float currentZoom = 1f;
    public float minZoom = 1f;
    public float maxZoom = 4f;
    public int viewWidth, viewHeight;
    // size of the image on screen at zoom 1
    public float fitWidth, fitHeight;
    public PointF lastTouch;
    public ScaleGestureDetector scaleDetector;
    public OnTouchListener userTouchListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public void init(Context context) {
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        lastTouch = new PointF();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setScaleType(ScaleType.MATRIX);
        super.setOnTouchListener(new TouchHandler());
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public float getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        fitImage();
    }

    /**
     * Scales the image to fit the view, centred, and resets the zoom to 1.
     */
    public void fitImage() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        fitWidth = drawableWidth * scale;
        fitHeight = drawableHeight * scale;
        currentZoom = 1f;
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((viewWidth - fitWidth) / 2f, (viewHeight - fitHeight) / 2f);
        setImageMatrix(imageMatrix);
    }

    /**
     * Keeps the image inside the view: centred on an axis where it is smaller than the view,
     * otherwise with no gap at either edge.
     */
    public void fixTranslation() {
        imageMatrix.getValues(matrixValues);
        float fixX = fixTrans(matrixValues[Matrix.MTRANS_X], viewWidth, fitWidth * currentZoom);
        float fixY = fixTrans(matrixValues[Matrix.MTRANS_Y], viewHeight, fitHeight * currentZoom);
        imageMatrix.postTranslate(fixX, fixY);
    }

    public static float fixTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return (viewSize - contentSize) / 2f - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        if (trans < viewSize - contentSize) {
            return viewSize - contentSize - trans;
        }
        return 0;
    }

    /**
     * Negative directions ask whether there is image left of the view's left edge, positive ones
     * whether there is image right of its right edge.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        imageMatrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        float contentWidth = fitWidth * currentZoom;
        if (contentWidth <= viewWidth) {
            return false;
        }
        if (direction < 0) {
            return x < -1;
        }
        if (direction > 0) {
            return x > viewWidth - contentWidth + 1;
        }
        return false;
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float newZoom = Math.max(minZoom, Math.min(maxZoom, currentZoom * detector.getScaleFactor()));
            float factor = newZoom / currentZoom;
            currentZoom = newZoom;
            imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            fixTranslation();
            setImageMatrix(imageMatrix);
            return true;
        }
    }

    public class TouchHandler implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    // one finger pans; two fingers are the scale detector's
                    if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                        imageMatrix.postTranslate(event.getX() - lastTouch.x, event.getY() - lastTouch.y);
                        fixTranslation();
                        setImageMatrix(imageMatrix);
                    }
                    lastTouch.set(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // the pan goes on from the finger that stays down
                    int remaining = event.getActionIndex() == 0 ? 1 : 0;
                    lastTouch.set(event.getX(remaining), event.getY(remaining));
                    break;
            }
            if (userTouchListener != null) {
                userTouchListener.onTouch(v, event);
            }
            return true;
        }
    }
}
