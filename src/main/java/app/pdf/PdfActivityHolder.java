package app.pdf;

import app.scan.callback.ImageSource;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * Lets a PdfViewActivity be passed where an ImageSource is expected.
 */
public class PdfActivityHolder implements ImageSource {
    public final PdfViewActivity activity;

    public PdfActivityHolder(PdfViewActivity activity) {
        this.activity = activity;
    }
}
