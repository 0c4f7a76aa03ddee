package app.scanner.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import app.pdf.ColorDragTarget;

import com.garsano.reader_scanner.colorview.CustomView;

/**
 * Reloads the view's bitmaps on every global layout, once its size is known.
 */
public class CustomViewLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final CustomView view;

    public CustomViewLayoutListener(CustomView view) {
        this.view = view;
    }

    @Override
    public void onGlobalLayout() {
        view.cursorBitmap = BitmapFactory.decodeResource(view.getResources(), view.cursorResId);
        if (view.cursorBitmap != null) {
            view.cursorBitmap = BitmapFactory.decodeResource(view.getResources(), view.cursorResId);
        }
        view.maskBitmap = BitmapFactory.decodeResource(view.getResources(), view.backgroundResId);
        // Scaling waits for layout because getWidth and getHeight are only set by then. Filter
        // false keeps hard pixel edges.
        if (view.maskBitmap != null) {
            view.maskBitmap = Bitmap.createScaledBitmap(view.maskBitmap, view.getWidth(), view.getHeight(), false);
        }
        // The cast requires dragListener to be a ColorDragTarget. Any other type throws
        // ClassCastException.
        if (view.dragListener != null) {
            // sends a synthetic touch-down at the activity's stored position
            final ColorDragTarget dragTarget = (ColorDragTarget) view.dragListener;
            long downTime = SystemClock.uptimeMillis();
            long eventTime = SystemClock.uptimeMillis();
            // Action 0 is ACTION_DOWN. colorTouchX and colorTouchY supply x and y. Down time and
            // event time are both now.
            final MotionEvent gestureEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, dragTarget.activity.colorTouchX, dragTarget.activity.colorTouchY, 0);
            dragTarget.view.onTouchEvent(gestureEvent);
        }
    }

}
