package app.scan.callback;

/**
 * Told once the first pages of a loaded document are rendered; ScanListeners stores one as
 * renderListener.
 */
public interface ImageSource {

    void onInitiallyRendered(int pageCount);
}
