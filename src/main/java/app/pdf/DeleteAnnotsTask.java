/*
 * Runnable that tells the user annotations were removed, then discards a file and reopens the
 * activity's document. It needs only the PdfViewActivity and the File given at construction. It
 * builds views and a Toast, so it has to run on the UI thread, and it hands the activity's own
 * password field to the static PdfViewActivity.loadDocument.
 */
package app.pdf;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

import java.io.File;

/**
 * Shows the annotsremoved toast, deletes the file, then reloads the document in the activity with
 * its password.
 */
public class DeleteAnnotsTask implements Runnable {
    public final PdfViewActivity activity;
    public final File file;
    public DeleteAnnotsTask(PdfViewActivity activity, File file) {
        this.activity = activity;
        this.file = file;
    }

    public void run() {
        String message = activity.getString(R.string.annotsremoved);
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating with a null root means no parent layout params apply; the toast owns the
        // inflated view.
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.txtsms);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        layout.setPadding(5, 5, 5, 1);
        Toast toast = new Toast(activity);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        // The boolean result of delete is not checked, so the reload below runs whether or not the
        // file was removed.
        file.delete();
        PdfViewActivity.loadDocument(activity, activity.password);
    }
}
