package app.pdf;

import com.google.android.gms.tasks.OnSuccessListener;

import com.garsano.reader_scanner.PdfViewActivity;

public class SuccessCallback implements OnSuccessListener<Object> {
    public final PdfViewActivity activity;
    public final String filePath;

    public SuccessCallback(PdfViewActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a String, or the cast throws.
        String language = (String) result;
        PdfViewActivity.addFreeText(activity, language, filePath);
    }
}
