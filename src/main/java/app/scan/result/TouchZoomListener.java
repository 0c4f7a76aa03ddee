/*
 * On every touch, tells the pager's callback whether the page image is zoomed in, so padding can
 * be dropped while it is zoomed.
 */
package app.scan.result;

import android.view.MotionEvent;
import android.view.View;

import com.garsano.reader_scanner.scanner.TouchImageView;

public class TouchZoomListener implements View.OnTouchListener {

    public final ImagePagerAdapter adapter;
    public final TouchImageView imageView;
    public TouchZoomListener(ImagePagerAdapter adapter, TouchImageView imageView) {
        this.adapter = adapter;
        this.imageView = imageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final double currentScale = this.imageView.getCurrentZoom();
        // Zoomed means a scale above 1, and a zoomed page gets no padding.
        if (currentScale > 1) {
            adapter.callback.onPaddingChanged(true);
        } else {
            adapter.callback.onPaddingChanged(false);
        }
        // Returning false lets TouchImageView handle the touch itself, so the zoom read above is
        // from before this event is applied.
        return false;
    }
}
