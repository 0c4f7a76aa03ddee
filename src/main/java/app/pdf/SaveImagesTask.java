/*
 * Writes the activity's images into the folder tree named by the URI, then closes the progress
 * dialog on the UI thread if it is showing.
 */
package app.pdf;

import android.net.Uri;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;

public class SaveImagesTask implements Runnable {
    public final PickResultHandler owner;
    public final Uri uri;

    public SaveImagesTask(PickResultHandler owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        MainActivity.saveImagesToTree(owner.activity, uri);
        // The dismissal is posted only after saveImagesToTree has returned on this thread.
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner.activity.progressDialog != null &&
                        owner.activity.progressDialog.isShowing()) {
                    owner.activity.progressDialog.dismiss();
                }
            }
        });
    }
}
