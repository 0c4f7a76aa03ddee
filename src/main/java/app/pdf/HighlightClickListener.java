package app.pdf;

import android.view.View;

import com.garsano.reader_scanner.PdfViewActivity;

public class HighlightClickListener implements View.OnClickListener {
    public final PdfViewActivity activity;

    /**
     * Selects highlight markup, redraws the view for the new mode and leaves copy mode.
     */
    public void onClick(View v) {
        activity.markupType = MarkupType.HIGHLIGHT.value;
        activity.pdfView.invalidate();
        activity.markupSnackbar.dismiss();
        activity.copyMode = false;
    }

    public HighlightClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }
}
