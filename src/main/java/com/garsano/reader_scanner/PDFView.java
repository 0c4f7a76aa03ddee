/*
 * Shows a PDF and moves through it. load() resets the view, copies a Configurator's listeners and
 * flags, and posts open(). open() waits until the view has a size (onSizeChanged posts it again)
 * and builds a PdfFile that lays out every page at the view's width. zoom, currentXOffset,
 * currentYOffset and currentPage are shared state: drags, flings polled in computeScroll, pinches
 * and double-taps change them through moveTo and zoomCenteredTo. loadPageByOffset then picks the
 * page under the middle of the view, loadPages renders the visible tiles into the pool, and onDraw
 * paints them. The pool's lists are only touched under cache.lock, and recycle() frees the tiles,
 * the handle and the document before the next load.
 */
package com.garsano.reader_scanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.SizeF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import app.pdf.BitmapPool;
import app.pdf.PdfScroller;
import app.pdf.model.PagePart;
import app.pdf.scroll.ScrollHandle;
import app.pdf.source.UriSource;
import app.scan.callback.ErrorListener;
import app.scan.callback.ImageSource;
import app.scan.callback.PageChangeListener;
import app.scan.callback.ResultHandle;
import app.scan.callback.ScanCallback;
import app.scan.callback.ScanListeners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a PDF as one strip of pages, each as wide as the view, one under the other or (swiping
 * horizontally) side by side. android.graphics.pdf.PdfRenderer draws the visible parts of the pages
 * in tiles of PART_SIZE pixels, kept in a BitmapPool. Drag, fling, pinch and double-tap move and zoom
 * the strip (animations through PdfScroller); the listeners of a load are kept in ScanListeners.
 */
public class PDFView extends RelativeLayout {
    /**
     * A page shown 600 x 800 pixels is covered by 3 columns and 4 rows of tiles, and the last
     * column is only 88 pixels wide.
     */
    public static final int PART_SIZE = 256;
    /**
     * At zoom 1 every page is as wide as the view. Pinching can't go below this zoom, and
     * performPageSnap only acts at exactly this value.
     */
    public static final float MIN_ZOOM = 1f;
    public static final float MID_ZOOM = 1.75f;

    /**
     * Null until a document is opened and laid out.
     */
    public PdfFile pdfFile;
    public float zoom = MIN_ZOOM;
    /**
     * Bounds pinch zooming only; a double-tap still goes to MID_ZOOM even if this is set lower.
     */
    public float maxZoom = 3f;
    public boolean swipeVertical = true;
    /**
     * The view-pixel position of the strip's top-left corner. It is zero or negative where the
     * strip is larger than the view, and a positive centring margin where it is smaller.
     */
    public float currentXOffset = 0;
    public float currentYOffset = 0;
    public int currentPage = 0;
    public int defaultPage = 0;
    public boolean enableSwipe = true;
    public boolean enableDoubletap = true;
    public boolean scrolling = false;
    /**
     * Raised by one on each loadPages pass, and every tile shown in that pass is stamped with it.
     */
    public int cacheOrder = 0;
    public ScrollHandle scrollHandle;
    public ScanListeners callbacks = new ScanListeners();
    /**
     * The configurator of the load in progress, until its document is opened.
     */
    public Configurator pendingConfigurator;
    public final PdfScroller scroller;
    public final BitmapPool cache = new BitmapPool();
    public final Paint paint = new Paint();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final GestureDetector gestureDetector;
    public final ScaleGestureDetector scaleDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // RelativeLayout is a ViewGroup, which by default skips onDraw; without this the pages
        // would never be painted.
        setWillNotDraw(false);
        scroller = new PdfScroller(this);
        // One listener serves both the gesture and the scale detector.
        GestureListener listener = new GestureListener();
        gestureDetector = new GestureDetector(context, listener);
        scaleDetector = new ScaleGestureDetector(context, listener);
    }

    /**
     * Closes the document shown, then opens the configured one. Opening is posted to the main
     * looper, so every listener is called after the caller has returned.
     */
    public void load(Configurator configurator) {
        // The previous document's tiles, handle and renderer are freed before anything of the new
        // load is applied.
        recycle();
        // A fresh holder, so no listener of an earlier load is called for this one.
        callbacks = new ScanListeners();
        callbacks.pageListener = configurator.pageListener;
        callbacks.loadCompleteListener = configurator.loadCompleteListener;
        callbacks.drawListener = configurator.onDrawListener;
        callbacks.renderListener = configurator.onRenderListener;
        callbacks.errorListener = configurator.errorListener;
        // Set before open() because PdfFile is built with this flag, and the scroll handle reads
        // it when it is attached.
        swipeVertical = !configurator.swipeHorizontal;
        enableSwipe = configurator.enableSwipe;
        enableDoubletap = configurator.enableDoubletap;
        paint.setAntiAlias(configurator.enableAntialiasing);
        paint.setFilterBitmap(configurator.enableAntialiasing);
        setNightMode(configurator.nightMode);
        scrollHandle = configurator.scrollHandle;
        defaultPage = configurator.defaultPage;
        // Marks the latest load. An open() posted for an older configurator fails the identity
        // check in open() and returns.
        pendingConfigurator = configurator;
        handler.post(new Runnable() {
            @Override
            public void run() {
                open(configurator);
            }
        });
    }

    /**
     * Pages are fitted to the view's width, so a view without a size waits for onSizeChanged.
     */
    public void open(Configurator configurator) {
        // Returns for a superseded load or a view of zero width or height. In the size case
        // pendingConfigurator is kept, so onSizeChanged can post open() again.
        if (configurator != pendingConfigurator || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Cleared before opening, so a later size change neither opens the file again nor retries
        // one that failed.
        pendingConfigurator = null;
        try {
            ParcelFileDescriptor fileDescriptor = configurator.source.open(getContext());
            // The platform renderer takes a password from API 35 on.
            PdfRenderer renderer = configurator.password == null || configurator.password.isEmpty() || Build.VERSION.SDK_INT < 35
                    ? new PdfRenderer(fileDescriptor)
                    : new PdfRenderer(fileDescriptor, new LoadParams.Builder().setPassword(configurator.password).build());
            // The PdfFile constructor opens every page to read its size, so failures there are
            // caught below as well.
            pdfFile = new PdfFile(fileDescriptor, renderer, swipeVertical, configurator.autoSpacing);
        } catch (IOException | RuntimeException e) {
            // a file that cannot be read or opened (a wrong password) leaves the view empty
            e.printStackTrace();
            // recycle() has already set pdfFile to null, so after a failure each method that
            // checks pdfFile does nothing.
            if (callbacks.errorListener != null) {
                callbacks.errorListener.onError(e);
            }
            return;
        }
        // Must come before jumpTo, because the page sizes and offsets it reads are created here.
        pdfFile.layout(getWidth(), getHeight());
        if (scrollHandle != null) {
            // The handle is added as a child of this view, aligned to the right or the bottom
            // according to swipeVertical.
            scrollHandle.setupLayout(this);
        }
        // jumpTo clamps defaultPage into the page range, so an out-of-range default shows the
        // first or last page.
        jumpTo(defaultPage, false);
        if (callbacks.loadCompleteListener != null) {
            callbacks.loadCompleteListener.loadComplete(pdfFile.pageCount);
        }
        if (callbacks.renderListener != null) {
            callbacks.renderListener.onInitiallyRendered(pdfFile.pageCount);
        }
    }

    /**
     * Drops the pages, tiles and document shown.
     */
    public void recycle() {
        // Stops a running animation so it can't move a view that is being emptied.
        scroller.stopAnimation();
        // onDraw and loadPages take the same lock, so no tile is drawn while its bitmap is
        // recycled here.
        synchronized (cache.lock) {
            for (PagePart part : cache.inUse) {
                part.bitmap.recycle();
            }
            for (PagePart part : cache.available) {
                part.bitmap.recycle();
            }
            cache.inUse.clear();
            cache.available.clear();
        }
        // pdfView is set only by setupLayout, so a handle whose document never opened was never
        // added and is not removed.
        if (scrollHandle != null && scrollHandle.pdfView != null) {
            scrollHandle.destroyLayout();
        }
        if (pdfFile != null) {
            pdfFile.close();
        }
        pdfFile = null;
        scrollHandle = null;
        // Only the position is reset here. defaultPage and the flags from the last Configurator
        // stay until the next load.
        zoom = MIN_ZOOM;
        currentXOffset = 0;
        currentYOffset = 0;
        currentPage = 0;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Frees the tile bitmaps and closes the renderer and descriptor when the view leaves its
        // window.
        recycle();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) {
            return;
        }
        // A load still waiting for a size is opened now, posted the same way load() posts it.
        if (pendingConfigurator != null) {
            final Configurator configurator = pendingConfigurator;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    open(configurator);
                }
            });
        } else if (pdfFile != null) {
            // Pages are laid out again at the new width, keeping the zoom. Jumping to the current
            // page puts that page's start at the view's start, so the place inside the page is
            // lost.
            pdfFile.layout(w, h);
            jumpTo(currentPage, false);
        }
    }

    public int getPageCount() {
        // 0 before a document opens or after it fails to open.
        return pdfFile == null ? 0 : pdfFile.pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public float getZoom() {
        return zoom;
    }

    /**
     * Applies from the next pinch step on; the current zoom is not clamped to the new value.
     */
    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public float getCurrentXOffset() {
        return currentXOffset;
    }

    public float getCurrentYOffset() {
        return currentYOffset;
    }

    public ScrollHandle getScrollHandle() {
        return scrollHandle;
    }

    /**
     * Night mode draws the pages with inverted colours.
     */
    public void setNightMode(boolean nightMode) {
        // Each colour channel c becomes 255 - c and alpha is unchanged, so white 255 becomes 0 and
        // black becomes 255.
        paint.setColorFilter(!nightMode ? null : new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0})));
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Moves the start of the page to the start of the view, with a 400 ms animation or at once.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (pdfFile == null) {
            return;
        }
        // For a 5-page document, page -3 becomes 0 and page 10 becomes 4.
        page = Math.max(0, Math.min(page, pdfFile.pageCount - 1));
        // Negated because moving the content up or left means a negative offset. A page starting
        // 1800 pixels into the strip gives an offset of -1800, which moveTo may clamp so that the
        // last pages cannot reach the top.
        float offset = -pdfFile.pageOffset(page, zoom);
        if (swipeVertical) {
            if (withAnimation) {
                scroller.animateVertical(currentYOffset, offset);
            } else {
                moveTo(currentXOffset, offset, true);
            }
        } else {
            if (withAnimation) {
                scroller.animateHorizontal(currentXOffset, offset);
            } else {
                moveTo(offset, currentYOffset, true);
            }
        }
        // Called at once, even while the animation is still running, so currentPage already holds
        // the target page.
        showPage(page);
    }

    public void showPage(int page) {
        // Set before loadPages, which renders the tiles for the offsets as they are now; during an
        // animated jump these are still the old ones.
        currentPage = page;
        loadPages();
        if (scrollHandle != null) {
            // Shown one-based: page index 0 is displayed as 1.
            scrollHandle.setPageNum(page + 1);
        }
        if (callbacks.pageListener != null) {
            callbacks.pageListener.onPageChanged(page, pdfFile.pageCount);
        }
    }

    /**
     * Keeps the strip inside the view (centred where it is smaller than the view), moves the
     * scroll handle and redraws.
     */
    public void moveTo(float offsetX, float offsetY, boolean moveHandle) {
        if (pdfFile == null) {
            return;
        }
        // Along the scroll axis the content is the whole document length; across it, the widest or
        // tallest page; both are scaled by zoom.
        float contentWidth = (swipeVertical ? pdfFile.maxWidth : pdfFile.documentLength) * zoom;
        float contentHeight = (swipeVertical ? pdfFile.documentLength : pdfFile.maxHeight) * zoom;
        // With a view 1000 wide and content 1750 wide, the X offset is clamped to the range -750
        // to 0. Content 800 wide is placed at 100, centred. Y follows the same rule.
        currentXOffset = contentWidth < getWidth() ? (getWidth() - contentWidth) / 2 : Math.max(getWidth() - contentWidth, Math.min(0, offsetX));
        currentYOffset = contentHeight < getHeight() ? (getHeight() - contentHeight) / 2 : Math.max(getHeight() - contentHeight, Math.min(0, offsetY));
        if (moveHandle && scrollHandle != null) {
            if (swipeVertical && contentHeight > getHeight()) {
                // The handle position is a fraction of the scrollable range, so an offset of -750
                // in a 750-pixel range gives 1, the end.
                scrollHandle.setScroll(-currentYOffset / (contentHeight - getHeight()));
            } else if (!swipeVertical && contentWidth > getWidth()) {
                scrollHandle.setScroll(-currentXOffset / (contentWidth - getWidth()));
            }
        }
        invalidate();
    }

    /**
     * Sets the zoom keeping the pivot (a point of the view) where it is.
     */
    public void zoomCenteredTo(float zoom, PointF pivot) {
        // Going from zoom 1 to 2 with the pivot at x = 300 and offset 0 gives baseX = 0 + 300 -
        // 600 = -300. The content point that was under x = 300 is now at 600 and is drawn at 600 -
        // 300 = 300.
        float dzoom = zoom / this.zoom;
        // The new zoom is stored first because moveTo clamps against the content size at this
        // zoom.
        this.zoom = zoom;
        float baseX = currentXOffset * dzoom + (pivot.x - pivot.x * dzoom);
        float baseY = currentYOffset * dzoom + (pivot.y - pivot.y * dzoom);
        moveTo(baseX, baseY, true);
    }

    /**
     * The page in the middle of the view becomes the current page.
     */
    public void loadPageByOffset() {
        if (pdfFile == null) {
            return;
        }
        // The middle of the view, in strip pixels at the current zoom.
        float middle = swipeVertical ? getHeight() / 2f - currentYOffset : getWidth() / 2f - currentXOffset;
        int page = pdfFile.getPageAtOffset(middle, zoom);
        if (page != currentPage) {
            showPage(page);
        } else {
            // The page is unchanged, but the visible area moved, so its tiles are still loaded.
            loadPages();
        }
    }

    /**
     * Back at the fitting zoom, the current page is lined up with the view again.
     */
    public void performPageSnap() {
        // While zoomed in, the strip is left wherever the user put it.
        if (pdfFile == null || zoom != MIN_ZOOM) {
            return;
        }
        jumpTo(currentPage, true);
    }

    /**
     * The page's rectangle on the view at the current offsets and zoom.
     */
    public RectF pageRect(int page) {
        SizeF size = pdfFile.getPageSize(page);
        // pageOffset gives the position along the scroll axis and secondaryOffset the position
        // across it; the X and Y roles swap with the swipe direction.
        float left = currentXOffset + (swipeVertical ? pdfFile.secondaryOffset(page, zoom) : pdfFile.pageOffset(page, zoom));
        float top = currentYOffset + (swipeVertical ? pdfFile.pageOffset(page, zoom) : pdfFile.secondaryOffset(page, zoom));
        return new RectF(left, top, left + size.getWidth() * zoom, top + size.getHeight() * zoom);
    }

    /**
     * Renders the tiles of the visible parts of the pages at the current zoom, taking those already
     * rendered from the pool. Tiles no longer visible go back to the pool, which keeps fewer than
     * 120.
     */
    public void loadPages() {
        if (pdfFile == null) {
            return;
        }
        cacheOrder++;
        List<PagePart> shown = new ArrayList<>();
        synchronized (cache.lock) {
            for (int page = 0; page < pdfFile.pageCount; page++) {
                RectF rect = pageRect(page);
                // The visible part in page-local pixels. For rect.left -300, a page 1750 wide and
                // a view 1000 wide, this gives 300 to 1300.
                float visibleLeft = Math.max(0, -rect.left);
                float visibleTop = Math.max(0, -rect.top);
                float visibleRight = Math.min(rect.width(), getWidth() - rect.left);
                float visibleBottom = Math.min(rect.height(), getHeight() - rect.top);
                // Pages entirely off-screen are skipped without being opened.
                if (visibleRight <= visibleLeft || visibleBottom <= visibleTop) {
                    continue;
                }
                // The page is opened only when a tile of it is missing, at most once per page, and
                // closed after its tiles. PdfRenderer lets only one page be open at a time.
                PdfRenderer.Page pdfPage = null;
                // Rows start at the tile holding visibleTop and run while a tile starts above
                // visibleBottom; visibleTop 300 gives a first row of 1, which covers 256 to 512.
                for (int row = (int) (visibleTop / PART_SIZE); row * PART_SIZE < visibleBottom; row++) {
                    for (int col = (int) (visibleLeft / PART_SIZE); col * PART_SIZE < visibleRight; col++) {
                        // Bounds are fractions of the page's displayed size, capped at 1. For a
                        // page 600 wide, column 2 runs from about 0.853 to 1.
                        RectF bounds = new RectF(col * PART_SIZE / rect.width(), row * PART_SIZE / rect.height(),
                                Math.min(1f, (col + 1) * PART_SIZE / rect.width()), Math.min(1f, (row + 1) * PART_SIZE / rect.height()));
                        // This new part is the lookup key; PagePart equality compares page, zoom
                        // and bounds, so tiles rendered at another zoom never match.
                        PagePart part = new PagePart(page, bounds, zoom, null, cacheOrder);
                        // Tiles already in use are tried first, then the pool. A match is removed
                        // from its list, so after the pass each tile is in shown only.
                        PagePart cached = BitmapPool.findBitmap(cache.inUse, part);
                        if (cached != null) {
                            cache.inUse.remove(cached);
                        } else {
                            cached = BitmapPool.findBitmap(cache.available, part);
                            cache.available.remove(cached);
                        }
                        if (cached == null) {
                            if (pdfPage == null) {
                                pdfPage = pdfFile.renderer.openPage(page);
                            }
                            part.bitmap = renderPart(pdfPage, col, row, rect.width(), rect.height());
                            cached = part;
                        }
                        // Reused tiles get this pass's stamp, like new ones.
                        cached.cacheOrder = cacheOrder;
                        shown.add(cached);
                    }
                }
                if (pdfPage != null) {
                    pdfPage.close();
                }
            }
            // Every tile not shown in this pass goes to the pool, and the in-use list becomes
            // exactly the tiles shown.
            cache.available.addAll(cache.inUse);
            cache.inUse.clear();
            cache.inUse.addAll(shown);
        }
        cache.trimPool();
        invalidate();
    }

    /**
     * Renders the tile at (col, row) of a page shown pageWidth x pageHeight pixels large, on white.
     */
    public Bitmap renderPart(PdfRenderer.Page pdfPage, int col, int row, float pageWidth, float pageHeight) {
        // Edge tiles are cut to the page: a page 600 wide gives min(256, 88) = 88 pixels for
        // column 2.
        int width = (int) Math.ceil(Math.min(PART_SIZE, pageWidth - col * PART_SIZE));
        int height = (int) Math.ceil(Math.min(PART_SIZE, pageHeight - row * PART_SIZE));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Areas the page content doesn't paint stay white instead of transparent.
        bitmap.eraseColor(Color.WHITE);
        Matrix matrix = new Matrix();
        // Scales page points to displayed pixels, then shifts so the tile's corner lands at the
        // bitmap's origin. A 612-point page shown 1224 pixels wide scales by 2, and column 1 is
        // shifted by -256.
        matrix.setScale(pageWidth / pdfPage.getWidth(), pageHeight / pdfPage.getHeight());
        matrix.postTranslate(-col * PART_SIZE, -row * PART_SIZE);
        pdfPage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmap;
    }

    /**
     * Pages on white, their tiles, then the draw listener over the current page.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pdfFile == null) {
            return;
        }
        // This paint also carries the night-mode filter, so in night mode the white page
        // backgrounds are drawn inverted too.
        paint.setColor(Color.WHITE);
        for (int page = 0; page < pdfFile.pageCount; page++) {
            RectF rect = pageRect(page);
            // Only pages that overlap the view are painted.
            if (RectF.intersects(rect, new RectF(0, 0, getWidth(), getHeight()))) {
                canvas.drawRect(rect, paint);
            }
        }
        synchronized (cache.lock) {
            // Because bounds are fractions, tiles rendered at an earlier zoom stretch to the
            // page's current size; during a pinch they are reused this way until onScaleEnd loads
            // new ones.
            for (PagePart part : cache.inUse) {
                RectF rect = pageRect(part.page);
                // Whole pixels, so that neighbouring tiles meet without a filtered seam.
                Rect target = new Rect();
                new RectF(rect.left + part.bounds.left * rect.width(), rect.top + part.bounds.top * rect.height(),
                        rect.left + part.bounds.right * rect.width(), rect.top + part.bounds.bottom * rect.height()).round(target);
                canvas.drawBitmap(part.bitmap, null, target, paint);
            }
        }
        if (callbacks.drawListener != null) {
            RectF rect = pageRect(currentPage);
            canvas.save();
            // Moved to the current page's corner, so the listener draws in page-local pixels and
            // gets the page's displayed size.
            canvas.translate(rect.left, rect.top);
            callbacks.drawListener.onLayerDrawn(canvas, rect.width(), rect.height(), currentPage);
            canvas.restore();
        }
    }

    /**
     * Polls the fling started by PdfScroller.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Each moveTo invalidates the view, which brings another draw and another call here, so
        // the fling is stepped until the scroller finishes.
        if (scroller.flinging) {
            if (scroller.scroller.computeScrollOffset()) {
                moveTo(scroller.scroller.getCurrX(), scroller.scroller.getCurrY(), true);
                loadPageByOffset();
            } else {
                // When the fling ends, the tiles for its end position are loaded before
                // PdfScroller.hideScrollHandle is called.
                scroller.flinging = false;
                loadPages();
                PdfScroller.hideScrollHandle(scroller);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to both detectors, scale first, and counts as handled if either one
        // used it.
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        // Ends a drag that onScroll started.
        if (event.getAction() == MotionEvent.ACTION_UP && scrolling) {
            scrolling = false;
            PdfScroller.hideScrollHandle(scroller);
        }
        return handled || super.onTouchEvent(event);
    }

    public class GestureListener extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch stops any running fling. Returning false with no document lets the touch
            // fall through to super.onTouchEvent.
            scroller.stopFling();
            return pdfFile != null;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (!enableSwipe || pdfFile == null) {
                return false;
            }
            scrolling = true;
            // The distances are the previous position minus the current one, so subtracting them
            // makes the content follow the finger.
            moveTo(currentXOffset - distanceX, currentYOffset - distanceY, true);
            // Picks the page under the middle and loads the tiles for the new visible area after
            // every drag step.
            loadPageByOffset();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!enableSwipe || pdfFile == null) {
                return false;
            }
            float contentWidth = (swipeVertical ? pdfFile.maxWidth : pdfFile.documentLength) * zoom;
            float contentHeight = (swipeVertical ? pdfFile.documentLength : pdfFile.maxHeight) * zoom;
            // The fling range is from view minus content (clamped to at most 0) up to 0. Content
            // smaller than the view gets a range of 0 to 0, and moveTo keeps it centred.
            scroller.fling((int) currentXOffset, (int) currentYOffset, (int) velocityX, (int) velocityY,
                    (int) Math.min(0, getWidth() - contentWidth), 0, (int) Math.min(0, getHeight() - contentHeight), 0);
            invalidate();
            return true;
        }

        /**
         * Zooms in to MID_ZOOM around the tap, or back out to the fitting zoom.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!enableDoubletap || pdfFile == null) {
                return false;
            }
            // A zoom below 1.75 goes to 1.75; any other zoom, such as 2.5 after a pinch, goes back
            // to 1.
            scroller.animateZoom(e.getX(), e.getY(), zoom, zoom < MID_ZOOM ? MID_ZOOM : MIN_ZOOM);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return pdfFile != null;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // A zoom of 2.8 with a scale factor of 1.2 gives 3.36, which is clamped to maxZoom 3.
            float wanted = Math.max(MIN_ZOOM, Math.min(maxZoom, zoom * detector.getScaleFactor()));
            // No tiles are loaded while pinching; existing tiles are stretched until onScaleEnd.
            zoomCenteredTo(wanted, new PointF(detector.getFocusX(), detector.getFocusY()));
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Renders the tiles at the final zoom.
            loadPages();
            PdfScroller.hideScrollHandle(scroller);
        }
    }

    /**
     * The settings of one load; load() hands them to the view.
     */
    public class Configurator {
        public final UriSource source;
        public int defaultPage = 0;
        public ScanCallback pageListener;
        public boolean enableSwipe = true;
        public boolean swipeHorizontal = false;
        public boolean nightMode = false;
        public boolean enableDoubletap = true;
        /**
         * The platform renderer draws the page content without annotations; the activity's draw
         * listener paints the annotations it reads from the file.
         */
        public boolean enableAnnotationRendering = false;
        public boolean enableAntialiasing = true;
        /**
         * Each page takes at least a whole view length, so one page shows at a time.
         */
        public boolean autoSpacing = false;
        public ScrollHandle scrollHandle;
        /**
         * A null or empty password opens the file without one; otherwise it is passed only on API
         * 35 and later.
         */
        public String password;
        public PageChangeListener loadCompleteListener;
        public ResultHandle onDrawListener;
        public ImageSource onRenderListener;
        public ErrorListener errorListener;

        public Configurator(UriSource source) {
            this.source = source;
        }

        public void load() {
            // Calls the enclosing view's load with this configurator.
            PDFView.this.load(this);
        }
    }

    /**
     * The open document: its renderer, the page sizes in points, and the layout of the pages at
     * zoom 1 (every page as wide as the view).
     */
    public static class PdfFile {
        public final ParcelFileDescriptor fileDescriptor;
        public final PdfRenderer renderer;
        public final int pageCount;
        public final SizeF[] originalSizes;
        public final boolean vertical;
        public final boolean autoSpacing;
        public SizeF[] pageSizes;
        public float[] offsets;
        public float maxWidth;
        public float maxHeight;
        public float documentLength;

        public PdfFile(ParcelFileDescriptor fileDescriptor, PdfRenderer renderer, boolean vertical, boolean autoSpacing) {
            this.fileDescriptor = fileDescriptor;
            this.renderer = renderer;
            this.vertical = vertical;
            this.autoSpacing = autoSpacing;
            pageCount = renderer.getPageCount();
            originalSizes = new SizeF[pageCount];
            for (int i = 0; i < pageCount; i++) {
                // Pages are opened one at a time and closed right after their size is read.
                PdfRenderer.Page page = renderer.openPage(i);
                // PdfRenderer reports page sizes in points.
                originalSizes[i] = new SizeF(page.getWidth(), page.getHeight());
                page.close();
            }
        }

        public void layout(int viewWidth, int viewHeight) {
            pageSizes = new SizeF[pageCount];
            offsets = new float[pageCount];
            maxWidth = 0;
            maxHeight = 0;
            documentLength = 0;
            for (int i = 0; i < pageCount; i++) {
                // Each page takes the view's width and keeps its aspect ratio: a 595 x 842 page in
                // a view 1080 wide becomes 1080 x about 1528.
                SizeF size = new SizeF(viewWidth, viewWidth * originalSizes[i].getHeight() / originalSizes[i].getWidth());
                pageSizes[i] = size;
                maxWidth = Math.max(maxWidth, size.getWidth());
                maxHeight = Math.max(maxHeight, size.getHeight());
                // Each page starts where the previous one ends, with no gap between pages.
                offsets[i] = documentLength;
                float length = vertical ? size.getHeight() : size.getWidth();
                // With autoSpacing on a view 1920 high, a 1080 x 764 landscape page in vertical
                // mode takes up 1920.
                documentLength += autoSpacing ? Math.max(length, vertical ? viewHeight : viewWidth) : length;
            }
        }

        /**
         * Where the page starts along the scroll direction.
         */
        public float pageOffset(int page, float zoom) {
            return offsets[page] * zoom;
        }

        /**
         * Where the page starts across the scroll direction (narrower pages are centred).
         */
        public float secondaryOffset(int page, float zoom) {
            // In vertical mode every page is the view's width, so this is 0. In horizontal mode a
            // page 764 high next to a tallest page of 1528 is moved down by 382 times zoom.
            return (vertical ? maxWidth - pageSizes[page].getWidth() : maxHeight - pageSizes[page].getHeight()) / 2 * zoom;
        }

        public SizeF getPageSize(int page) {
            return pageSizes[page];
        }

        /**
         * Offsets ascend, so the last page starting at or before the offset wins; an offset before
         * 0 gives page 0.
         */
        public int getPageAtOffset(float offset, float zoom) {
            int page = 0;
            for (int i = 0; i < pageCount; i++) {
                if (offsets[i] * zoom <= offset) {
                    page = i;
                }
            }
            return page;
        }

        public void close() {
            // The renderer is closed before the descriptor it reads from.
            renderer.close();
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
