/*
 * Takes a task's result, casts it to a String language and passes it with the stored text to
 * PdfViewActivity.addFreeText; a result that is not a String throws ClassCastException.
 */
package app.pdf;

import com.google.android.gms.tasks.OnSuccessListener;

import com.garsano.reader_scanner.PdfViewActivity;

public class SuccessCallback implements OnSuccessListener<Object> {
    public final PdfViewActivity activity;
    public final String text;

    public SuccessCallback(PdfViewActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void onSuccess(Object result) {
        String language = (String) result;
        PdfViewActivity.addFreeText(activity, language, text);
    }
}
