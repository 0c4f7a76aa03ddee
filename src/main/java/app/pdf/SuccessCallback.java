package app.pdf;

import c.c.b.b.k.f;

import com.garsano.reader_scanner.PdfViewActivity;

public class SuccessCallback implements f {
    public final PdfViewActivity activity;
    public final String filePath;

    public SuccessCallback(PdfViewActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void a(Object result) {
        // The result must be a String, or the cast throws.
        String language = (String) result;
        PdfViewActivity.addFreeText(activity, language, filePath);
    }
}
