/*
 * Callback that receives the progress value reached and the failure's cause.
 */
package app.scan.callback;

public interface FailureListener {

    void onFailure(int progress, Throwable t);
}
