package app.scan.callback;

import app.scan.view.ViewHandle;

/**
 * A plain mutable holder for callbacks. Every field stays null until a caller assigns it.
 */
public class ScanListeners {

    public ViewHandle viewHandle; public ScanCallback touchCallback;
    public PageChangeListener pageChangeListener;
    public ScaleListener scaleListener;
    public LongPressListener longPressListener;
    public FailureListener progressCallback;
    public ErrorListener errorListener;
    public ImageSource pageSelector;
    public ResultHandle firstHandle;
    public ResultHandle secondHandle;
    public ReadyChecker readyChecker;
}
