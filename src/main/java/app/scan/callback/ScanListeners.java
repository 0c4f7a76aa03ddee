/*
 * Groups the viewer's callback slots and its view handle as public fields. Each slot starts null
 * until assigned and holds one listener, except drawing, which has two slots.
 */
package app.scan.callback;

import app.scan.view.ViewHandle;

public class ScanListeners {

    public ViewHandle viewHandle; public ScanCallback pageListener;
    public PageChangeListener loadCompleteListener;
    public ScaleListener scaleListener;
    public LongPressListener longPressListener;
    public FailureListener failureListener;
    public ErrorListener errorListener;
    public ImageSource renderListener;
    public ResultHandle drawListener;
    public ResultHandle secondDrawListener;
    public ReadyChecker readyChecker;
}
