/*
 * Single-method callback that reports readiness as a boolean answer.
 */
package app.scan.callback;

public interface ReadyChecker {

    boolean isReady();
}
