package app.pdf;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * Keeps only the activity reference passed in.
 */
public class PdfViewCallbacks implements PdfPageView.ViewEventListener
{
    public final PdfViewActivity activity;

    public PdfViewCallbacks(PdfViewActivity activity)
    {
        this.activity = activity;
    }
}
