/*
 * Callback that receives the previous scale as an int and the new one.
 */
package app.scan.callback;

public interface ScaleListener {

    void onScaleChanged(int oldScale, float newScale);
}
