package app.pdf;

import com.itextpdf.text.Rectangle;

/**
 * Text chunk, with a default page size of 592 x 852.
 */
public class TextChunk {
    public Rectangle rect = new Rectangle(0.0F, 0.0F, 0.0F, 0.0F);
    public int pageIndex = 0;
    public String text = "";
    public float pageWidth = 592;
    public float pageHeight = 852;
    public boolean rotated = false;
    /**
     * Starts at -1, which is outside any valid page index.
     */
    public int selectedPage = -1;

    public TextChunk() {
        rect.setRotation(0);
    }
}
