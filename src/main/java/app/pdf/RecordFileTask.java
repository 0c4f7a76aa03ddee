/*
 * Runnable that records a URI through the static MainActivity.addFileRecord and then tells the
 * activity's adapter its data changed. The notify comes after the record, so the list redraws with
 * the new entry.
 */
package app.pdf;

import android.net.Uri;

import com.garsano.reader_scanner.MainActivity;

public class RecordFileTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;

    public RecordFileTask(MainActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        MainActivity.addFileRecord(activity, uri);
        activity.adapter.notifyDataSetChanged();
    }
}
