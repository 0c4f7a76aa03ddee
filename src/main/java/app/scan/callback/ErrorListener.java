/*
 * Callback interface that receives a Throwable when something fails.
 */
package app.scan.callback;

public interface ErrorListener {

    void onError(Throwable err);
}
