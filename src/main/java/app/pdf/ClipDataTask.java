package app.pdf;

import android.content.Intent;
import android.net.Uri;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;

/**
 * Adds every PDF of a multiple pick to the list, then refreshes the list and closes the progress
 * dialog on the UI thread.
 */
public class ClipDataTask implements Runnable {
    public final PickResultHandler owner;
    public final int count;
    public final Intent data;

    public ClipDataTask(PickResultHandler owner, int count, Intent data) {
        this.owner = owner;
        this.count = count;
        this.data = data;
    }

    @Override
    public void run() {
        for (int i = 0; i < count; i++) {
            final Uri uri = data.getClipData().getItemAt(i).getUri();
            // The grant is kept so that the stored URI can still be read after a restart.
            owner.activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The record changes the adapter's lists, so it is added on the UI thread.
            owner.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.addFileRecord(owner.activity, uri);
                }
            });
        }
        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                owner.activity.adapter.notifyDataSetChanged();
                if (owner.activity.progressDialog != null &&
                        owner.activity.progressDialog.isShowing()) {
                    owner.activity.progressDialog.dismiss();
                }
            }
        });
    }
}
