/*
 * Handles a dialog button click by cancelling the dialog, whichever button was pressed; the stored
 * activity is not read here.
 */
package app.pdf;

import android.content.DialogInterface;

import com.garsano.reader_scanner.PdfViewActivity;

public class AddTextCancelListener implements DialogInterface.OnClickListener {
    public final PdfViewActivity activity;

    public AddTextCancelListener(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
