/*
 * Adds a file record for the given uri through MainActivity.addFileRecord, then redraws the list;
 * notifyDataSetChanged requires run to be called on the UI thread.
 */
package app.pdf;

import android.net.Uri;

import com.garsano.reader_scanner.MainActivity;

public class RecordNUpFileTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public RecordNUpFileTask(MainActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    public void run() {
        MainActivity.addFileRecord(activity, uri);
        activity.adapter.notifyDataSetChanged();
    }
}
