package app.pdf;

import com.itextpdf.text.Rectangle;

/**
 * Page settings, with a default page size of 592 x 852.
 */
public class PdfViewState {
    public Rectangle matrix = new Rectangle(0.0F, 0.0F, 0.0F, 0.0F);
    public int pageIndex = 0;
    public String label = "";
    public float pageWidth = 592;
    public float pageHeight = 852;
    public boolean rotated = false;
    /**
     * Starts at -1, which is outside any valid page index.
     */
    public int selectedPage = -1;

    public PdfViewState() {
        matrix.setRotation(0);
    }
}
