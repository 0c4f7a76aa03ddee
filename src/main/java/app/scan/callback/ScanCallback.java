package app.scan.callback;

/**
 * Empty marker type; ScanListeners stores one as touchCallback.
 */
public interface ScanCallback {

}
