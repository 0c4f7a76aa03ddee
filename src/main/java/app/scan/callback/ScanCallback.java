package app.scan.callback;

/**
 * Told by PDFView which page is shown; ScanListeners stores one as pageListener.
 */
public interface ScanCallback {

    /**
     * page is 0-based; pageCount is the document's number of pages.
     */
    void onPageChanged(int page, int pageCount);
}
