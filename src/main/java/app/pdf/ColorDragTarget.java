/*
 * Holds a PdfViewActivity and a CustomView as a TouchTarget; both are set once in the constructor
 * and kept in final fields.
 */
package app.pdf;

import app.scanner.view.TouchTarget;

import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.colorview.CustomView;

public class ColorDragTarget implements TouchTarget
{
    public final PdfViewActivity activity;
    public final CustomView view;

    public ColorDragTarget(PdfViewActivity activity,
                             CustomView view)
    {
        this.activity = activity;
        this.view = view;
    }
}
