package app.pdf;

import android.net.Uri;

import com.itextpdf.text.DocumentException;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;

import java.io.IOException;

/**
 * Writes a compressed copy of the selected PDF to uri and records it. Failures are reported as a
 * toast, and the progress dialog is closed on every path.
 */
public class CompressTask implements Runnable {
    public final PickResultHandler owner;
    public final Uri uri;

    public CompressTask(PickResultHandler owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        final MainActivity activity = owner.activity;
        try {
            MainActivity.compressPdf(activity, uri, activity.password);
            activity.runOnUiThread(new RecordFileTask(activity, uri));
        } catch (SecurityException e) {
            activity.runOnUiThread(new ShowErrorToast(activity));
        } catch (IOException | DocumentException e) {
            e.printStackTrace();
            activity.runOnUiThread(new ShowProcessErrorToast(activity));
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            }
        });
    }
}
