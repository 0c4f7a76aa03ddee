/*
 * Encrypts the PDF at destUri with the typed password on a background thread when the dialog
 * button is clicked, then records the file and refreshes the list on the UI thread. The progress
 * dialog is shown before the work starts and dismissed after it ends, whether or not it succeeded;
 * an I/O or document failure only logs and shows the shared error toast.
 */
package app.pdf;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import com.itextpdf.text.DocumentException;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EncryptClickListener implements DialogInterface.OnClickListener {
    public final PickResultHandler host;
    public final EditText input;
    public final Uri destUri;

    public EncryptClickListener(PickResultHandler host, EditText input, Uri destUri) {
        this.host = host;
        this.input = input;
        this.destUri = destUri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        host.activity.progressDialog.show();
        // Read on the UI thread before the task starts, so later edits to the field do not change
        // the password used.
        final String password = input.getText().toString();
        // A fresh one-thread pool per click; shutdown right after execute still lets the queued
        // task finish, then lets the thread end.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        Runnable backgroundTask = new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity.encryptPdf(host.activity, destUri, password);

                    // The record and the adapter refresh are posted to the UI thread because
                    // adapter changes must notify their views there.
                    host.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.addFileRecord(host.activity, destUri);
                            host.activity.adapter.notifyDataSetChanged();
                        }
                    });
                }
                catch (IOException e) {
                    e.printStackTrace();
                    host.activity.runOnUiThread(new ShowProcessErrorToast(host.activity));
                }
                catch (DocumentException e) {
                    e.printStackTrace();
                    host.activity.runOnUiThread(new ShowProcessErrorToast(host.activity));
                }
                // Reached on success and on either exception; no record is added after a failure.
                if (host.activity.progressDialog != null && host.activity.progressDialog.isShowing()) {
                    host.activity.progressDialog.dismiss();
                }
            }
        };
        executor.execute(backgroundTask);
        executor.shutdown();
    }
}
