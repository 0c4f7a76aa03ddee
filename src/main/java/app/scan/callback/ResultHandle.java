package app.scan.callback;

import android.graphics.Canvas;

/**
 * Draws over a page of PDFView; ScanListeners holds two of these.
 */
public interface ResultHandle {

    /**
     * The canvas is translated to the page's top-left corner; pageWidth and pageHeight are the
     * page's size on screen at the current zoom, and displayedPage is 0-based.
     */
    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
