package app.scan.callback;

/**
 * Empty marker type; ScanListeners stores one as pageSelector.
 */
public interface ImageSource {

}
