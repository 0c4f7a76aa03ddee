package app.scan.callback;

public interface PageChangeListener {

    /**
     * Called once the document is laid out, with its number of pages.
     */
    void loadComplete(int pageCount);
}
