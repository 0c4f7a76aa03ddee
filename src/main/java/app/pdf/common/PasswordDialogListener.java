package app.pdf.common;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsano.reader_scanner.MainActivity;

/**
 * OK button of the password dialog that MainActivity.runOperation shows for a protected file. The
 * typed text becomes the password the page tools open mUri with, and the action then goes on the
 * way it does for a file that opens without one.
 */
public class PasswordDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final EditText input;
    public final int action;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.password = input.getText().toString();
        if (action == PdfAction.EXTRACT.value) {
            activity.extractPages();
        } else if (action == PdfAction.SPLIT.value) {
            activity.pickFolder();
        } else if (action == PdfAction.COMPRESS.value) {
            activity.startCompressedSave();
        } else if (action == PdfAction.NCOPY.value) {
            activity.startNUpSave();
        } else if (action == PdfAction.ARRPAGES.value) {
            activity.openPageOrganizer(activity.mUri);
        }
    }

    public PasswordDialogListener(MainActivity activity, EditText input, int action) {
        this.activity = activity;
        this.input = input;
        this.action = action;
    }
}
