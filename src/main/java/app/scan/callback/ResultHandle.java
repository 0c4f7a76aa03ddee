package app.scan.callback;

/**
 * Marker interface with no methods; ScanListeners holds two of these.
 */
public interface ResultHandle {}
