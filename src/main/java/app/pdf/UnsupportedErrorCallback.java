package app.pdf;

import c.c.b.b.k.e_2;

import com.garsano.reader_scanner.PdfViewActivity;

public class UnsupportedErrorCallback implements e_2 {
    public final PdfViewActivity activity;
    public final String filePath;

    public UnsupportedErrorCallback(PdfViewActivity activity, String filePath) {
        this.activity = activity;
        this.filePath = filePath;
    }

    @Override
    public void c(Exception e) {
        PdfViewActivity.addFreeText(activity, "und", filePath);
    }
}
