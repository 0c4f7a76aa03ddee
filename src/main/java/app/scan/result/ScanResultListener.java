/*
 * Host callbacks that receive result image paths as lists of strings.
 */
package app.scan.result;

import java.util.ArrayList;

public interface ScanResultListener {

    void onScanned(ArrayList<String> results);
    void onScanComplete(ArrayList<String> results);
}
