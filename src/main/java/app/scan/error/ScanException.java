/*
 * Checked exception that pairs an integer error code with its underlying cause.
 */
package app.scan.error;

public class ScanException extends Exception {

    public final int errorCode;

    public ScanException(int errorCode, Throwable cause){
        super(cause);
        this.errorCode = errorCode;
    }
}
