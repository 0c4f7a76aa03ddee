package app.pdf;

import app.scan.callback.ResultHandle;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * Only stores the activity passed in; no methods are defined here.
 */
public class PdfViewCallback implements ResultHandle {

    public final PdfViewActivity activity;

    public PdfViewCallback(PdfViewActivity activity) {
        this.activity = activity;
    }

}
