package app.pdf;

import android.net.Uri;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;

/**
 * Writes the merged document (the picked images or the selected PDFs) to uri, then closes the
 * progress dialog. mergeDocuments posts the record or the error toast itself.
 */
public class MergeTask implements Runnable {
    public final PickResultHandler owner;
    public final Uri uri;

    public MergeTask(PickResultHandler owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        MainActivity.mergeDocuments(owner.activity, uri);
        // The dialog is a view, so it is dismissed on the UI thread.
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
