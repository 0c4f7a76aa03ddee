/*
 * When the dialog's button is clicked, reads the text currently in textInput and passes it, with
 * the stored activity, to PdfViewActivity.identifyLanguage.
 */
package app.pdf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsano.reader_scanner.PdfViewActivity;

public class AddTextOkListener implements DialogInterface.OnClickListener{
    public final PdfViewActivity activity;
    public final EditText textInput;

    public AddTextOkListener(PdfViewActivity activity, EditText textInput) {
        this.activity = activity;
        this.textInput = textInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The text is read at click time, so edits made after construction are included.
        PdfViewActivity.identifyLanguage(activity, textInput.getText().toString());
    }
}
