/*
 * Copies selected pages of the PDF open in the owner's activity into a destination URI, then
 * reports back on the UI thread. run reads the page input, password and source URI from the
 * activity and passes them, with the destination, to PageExporter. On success it records the new
 * file and refreshes the list adapter. On failure it shows a short toast instead, with one message
 * for a SecurityException and another for I/O, document or other runtime errors. In every case the
 * activity's progress dialog is dismissed at the end if it is showing.
 */
package app.pdf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.DocumentException;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.PickResultHandler;
import com.garsano.reader_scanner.R;

import java.io.IOException;

public class ExtractPagesTask implements Runnable {
    public final PickResultHandler owner;
    public final Uri uri;

    public ExtractPagesTask(PickResultHandler owner, Uri uri) {
        this.owner = owner;
        this.uri = uri;
    }

    @Override
    public void run() {
        PageExporter exporter = new PageExporter(owner.activity);
        // Without a page selection or a source URI nothing is exported and no toast appears; only
        // the dialog dismissal below runs.
        if (owner.activity.pageInput != null &&
                !owner.activity.pageInput.equals("") && owner.activity.mUri != null) {
            Uri sourceUri = owner.activity.mUri;
            try {
                exporter.exportPages(owner.activity.pageInput, owner.activity.password, uri,
                        sourceUri);
                // Recording the file and notifying the adapter touch UI state, so they are posted
                // to the UI thread, and only after exportPages returns without throwing.
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.addFileRecord(owner.activity, uri);
                        owner.activity.adapter.notifyDataSetChanged();
                    }
                });
            } catch (SecurityException e) {
                // SecurityException is itself a RuntimeException, so it has to be caught before
                // the multi-catch below to get its own message.
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = owner.activity;
                        final String message = activity.getString(R.string.seerror);
                        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        TextView textView = (TextView) layout.findViewById(R.id.txtsms);
                        textView.setText(message);
                        textView.setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    }
                });
            } catch (IOException | DocumentException | RuntimeException e) {
                owner.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final Activity activity = owner.activity;
                        final String message = activity.getString(R.string.processerr);
                        View layout = activity.getLayoutInflater().inflate(R.layout.toast_layout, null);
                        TextView textView = (TextView) layout.findViewById(R.id.txtsms);
                        textView.setText(message);
                        textView.setTextColor(Color.WHITE);
                        layout.setPadding(5, 5, 5, 1);
                        Toast toast = new Toast(activity);
                        toast.setDuration(Toast.LENGTH_SHORT);
                        toast.setView(layout);
                        toast.show();
                    }
                });
            }
        }
        if (owner.activity.progressDialog != null &&
                owner.activity.progressDialog.isShowing()) {
            owner.activity.progressDialog.dismiss();
        }
    }
}
