package app.scan.result;

import android.view.MotionEvent;
import android.view.View;

import com.garsano.reader_scanner.scanner.TouchImageView;

public class TouchZoomListener implements View.OnTouchListener {

    public final ImagePagerAdapter listener;
    public final TouchImageView imageView;
    public TouchZoomListener(ImagePagerAdapter listener, TouchImageView childView) {
        this.listener = listener;
        this.imageView = childView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final double currentScale = this.imageView.getCurrentZoom();
        // Zoomed means a scale above 1. listener.callback must implement
        // ImagePreview.ZoomCallback, or the cast throws.
        if (currentScale > 1) {
            ((ImagePreview.ZoomCallback) listener.callback).onZoomChanged(true);
        } else {
            ((ImagePreview.ZoomCallback) listener.callback).onZoomChanged(false);
        }
        return false;
    }
}
