/*
 * Drives a PDFView's motion. Flings go through an OverScroller, while horizontal scroll, vertical
 * scroll and zoom go through a 400 ms decelerating ValueAnimator that applies each value to the
 * view. Every start first calls stopAnimation, so at most one animator runs and any fling ends.
 * When an animation finishes or is cancelled, its listener reloads pages and hides the scroll
 * handle. The scroll listeners also clear animating, and the zoom listener snaps to a page when it
 * ends.
 */
package app.pdf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;
import android.widget.OverScroller;

import app.pdf.scroll.ScrollHandle;

import com.garsano.reader_scanner.PDFView;

public class PdfScroller {
    public final PDFView pdfView;
    public final OverScroller scroller;
    /**
     * Current animator, or null when none has started or the last one was stopped.
     */
    public ValueAnimator animator;

    /**
     * Set by fling and cleared by stopFling.
     */
    public boolean flinging = false;
    /**
     * This class only ever clears this flag, when a scroll animation ends or is cancelled.
     */
    public boolean animating = false;

    public PdfScroller(PDFView pdfView) {
        this.pdfView = pdfView;
        this.scroller = new OverScroller(pdfView.getContext());
    }

    /**
     * Does nothing when the view has no scroll handle. Otherwise the handle must be a ScrollHandle
     * for the cast to succeed.
     */
    public static void hideScrollHandle(PdfScroller scroller) {
        if (scroller.pdfView.getScrollHandle() != null) {
            ((ScrollHandle) scroller.pdfView.getScrollHandle()).hide();
        }
    }

    /**
     * OverScroller.fling only starts computing positions. Nothing here moves the view, so the
     * positions must be read back from scroller.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
        this.stopAnimation();
        this.flinging = true;
        this.scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
    }

    public void animateHorizontal(float startValue, float endValue) {
        this.stopAnimation();
        // Animates the X offset from startValue to endValue, and each update keeps the current Y
        // offset.
        this.animator = ValueAnimator.ofFloat(startValue, endValue);
        HorizontalScrollListener scrollListener = new HorizontalScrollListener();
        this.animator.setInterpolator(new DecelerateInterpolator());
        // One listener object serves as both the update listener and the lifecycle listener.
        this.animator.addUpdateListener(scrollListener);
        this.animator.addListener(scrollListener);
        this.animator.setDuration(400L);
        this.animator.start();
    }

    public void animateVertical(float startValue, float endValue) {
        this.stopAnimation();
        this.animator = ValueAnimator.ofFloat(startValue, endValue);
        VerticalScrollListener scrollListener = new VerticalScrollListener();
        this.animator.setInterpolator(new DecelerateInterpolator());
        this.animator.addUpdateListener(scrollListener);
        this.animator.addListener(scrollListener);
        this.animator.setDuration(400L);
        this.animator.start();
    }

    /**
     * Animates the zoom level from startValue to endValue about the fixed point (centerX,
     * centerY).
     */
    public void animateZoom(float centerX, float centerY, float startValue, float endValue) {
        this.stopAnimation();
        this.animator = ValueAnimator.ofFloat(startValue, endValue);
        this.animator.setInterpolator(new DecelerateInterpolator());
        ZoomListener zoomListener = new ZoomListener(centerX, centerY);
        this.animator.addUpdateListener(zoomListener);
        this.animator.addListener(zoomListener);
        this.animator.setDuration(400L);
        this.animator.start();
    }

    public void stopAnimation() {
        if (this.animator != null) {
            // Calling cancel() on a running animator calls its listener's onAnimationCancel and
            // then onAnimationEnd, so pages reload before the next motion starts.
            this.animator.cancel();
            this.animator = null;
        }
        this.stopFling();
    }

    public void stopFling() {
        this.flinging = false;
        // forceFinished(true) halts the scroller where it is.
        this.scroller.forceFinished(true);
    }

    public class ZoomListener implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
        public final float centerX;
        public final float centerY;

        public ZoomListener(float centerX, float centerY) {
            this.centerX = centerX;
            this.centerY = centerY;
        }

        public void onAnimationStart(Animator animation) {
        }

        public void onAnimationEnd(Animator animation) {
            PdfScroller.this.pdfView.loadPages();
            PdfScroller.this.pdfView.performPageSnap();
            PdfScroller.hideScrollHandle(PdfScroller.this);
        }

        /**
         * Cancel skips the snap itself, but a cancelled ValueAnimator also calls onAnimationEnd
         * afterwards.
         */
        public void onAnimationCancel(Animator animation) {
            PdfScroller.this.pdfView.loadPages();
            PdfScroller.hideScrollHandle(PdfScroller.this);
        }

        public void onAnimationRepeat(Animator animation) {
        }

        public void onAnimationUpdate(ValueAnimator animator) {
            float zoom = (float) animator.getAnimatedValue();
            // Each frame sets the animated zoom level about the center point given at
            // construction.
            PdfScroller.this.pdfView.zoomCenteredTo(zoom, new PointF(centerX, centerY));
        }
    }

    public class VerticalScrollListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        public void onAnimationUpdate(ValueAnimator animator) {
            float offset = (float) animator.getAnimatedValue();
            // Each frame moves to the animated Y while keeping X, then loads the page at the new
            // offset.
            PdfScroller.this.pdfView.moveTo(PdfScroller.this.pdfView.getCurrentXOffset(), offset, true);
            PdfScroller.this.pdfView.loadPageByOffset();
        }

        public void onAnimationEnd(Animator animation) {
            PdfScroller.this.pdfView.loadPages();
            PdfScroller.this.animating = false;
            PdfScroller.hideScrollHandle(PdfScroller.this);
        }

        public void onAnimationCancel(Animator animation) {
            PdfScroller.this.pdfView.loadPages();
            PdfScroller.this.animating = false;
            PdfScroller.hideScrollHandle(PdfScroller.this);
        }
    }

    public class HorizontalScrollListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        public void onAnimationUpdate(ValueAnimator animator) {
            float offset = (float) animator.getAnimatedValue();
            PdfScroller.this.pdfView.moveTo(offset, PdfScroller.this.pdfView.getCurrentYOffset(), true);
            PdfScroller.this.pdfView.loadPageByOffset();
        }

        public void onAnimationEnd(Animator animation) {
            PdfScroller.this.pdfView.loadPages();
            PdfScroller.this.animating = false;
            PdfScroller.hideScrollHandle(PdfScroller.this);
        }

        public void onAnimationCancel(Animator animation) {
            PdfScroller.this.pdfView.loadPages();
            PdfScroller.this.animating = false;
            PdfScroller.hideScrollHandle(PdfScroller.this);
        }
    }
}
