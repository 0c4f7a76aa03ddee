/*
 * Wraps a PDFView so it can be passed around as a ViewHandle.
 */
package app.scan.view;

import com.garsano.reader_scanner.PDFView;

public class PdfViewHolder implements ViewHandle {

    public final PDFView view;

    public PdfViewHolder(PDFView view){
        this.view = view;
    }
}
