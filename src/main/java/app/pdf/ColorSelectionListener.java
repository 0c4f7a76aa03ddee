/*
 * Implements ViewEventListener while declaring no methods of its own; the final activity field is
 * set once by the constructor.
 */
package app.pdf;

import app.scanner.view.ViewEventListener;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * Keeps only the activity reference passed in.
 */
public class ColorSelectionListener implements ViewEventListener
{
    public final PdfViewActivity activity;

    public ColorSelectionListener(PdfViewActivity activity)
    {
        this.activity = activity;
    }
}
