package app.scan.callback;

public interface PageChangeListener {

    /**
     * Called with the page number that has become current.
     */
    void onPageChanged(int newPage);
}
