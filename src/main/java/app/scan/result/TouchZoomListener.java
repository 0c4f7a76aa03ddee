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
        // Zoomed means a scale above 1, and a zoomed page gets no padding.
        if (currentScale > 1) {
            ((ImagePagerAdapter.PagerCallback) listener.callback).onPaddingChanged(true);
        } else {
            ((ImagePagerAdapter.PagerCallback) listener.callback).onPaddingChanged(false);
        }
        return false;
    }
}
