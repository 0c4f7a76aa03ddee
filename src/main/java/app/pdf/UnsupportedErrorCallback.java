/*
 * When the task fails, the stored text is still added through PdfViewActivity.addFreeText, with
 * "und" as the language and the exception ignored.
 */
package app.pdf;

import com.google.android.gms.tasks.OnFailureListener;

import com.garsano.reader_scanner.PdfViewActivity;

public class UnsupportedErrorCallback implements OnFailureListener {
    public final PdfViewActivity activity;
    public final String text;

    public UnsupportedErrorCallback(PdfViewActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onFailure(Exception e) {
        PdfViewActivity.addFreeText(activity, "und", text);
    }
}
