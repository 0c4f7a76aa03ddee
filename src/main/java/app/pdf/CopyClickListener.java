package app.pdf;

import android.view.View;

import com.garsano.reader_scanner.PdfViewActivity;

public class CopyClickListener implements View.OnClickListener {
    public final PdfViewActivity activity;

    /**
     * Enters copy mode, so the next selection goes to the clipboard, and redraws the view.
     */
    public void onClick(View v) {
        activity.copyMode = true;
        activity.pdfView.invalidate();
        activity.markupSnackbar.dismiss();
    }

    public CopyClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }
}
