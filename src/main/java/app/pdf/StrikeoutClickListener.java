/*
 * Switches the PDF viewer to strikeout markup: it stores the type, redraws the page view, closes
 * the markup snackbar and leaves copy mode.
 */
package app.pdf;

import android.view.View;

import com.garsano.reader_scanner.PdfViewActivity;

public class StrikeoutClickListener implements View.OnClickListener {
    public final PdfViewActivity activity;

    public void onClick(View v) {
        activity.markupType = MarkupType.STRIKETRHOUGH.value;
        activity.pdfView.invalidate();
        activity.markupSnackbar.dismiss();
        activity.copyMode = false;
    }

    public StrikeoutClickListener(PdfViewActivity activity) {
        this.activity = activity;
    }
}
