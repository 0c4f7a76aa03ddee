package app.pdf;

import android.content.DialogInterface;
import android.widget.EditText;

import com.garsano.reader_scanner.PdfViewActivity;

public class RenameOkListener implements DialogInterface.OnClickListener{
    public final PdfViewActivity activity;
    public final EditText nameInput;

    public RenameOkListener(PdfViewActivity activity, EditText nameInput) {
        this.activity = activity;
        this.nameInput = nameInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PdfViewActivity.identifyLanguage(activity, nameInput.getText().toString());
    }
}
