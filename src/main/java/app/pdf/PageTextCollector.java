/*
 * Gathers what iText's content parser reports for one page. renderText appends each text chunk to
 * text, starting a new line when the baseline's y changes, and records the chunk's fill color in
 * textColor. renderImage decodes each image, with its soft mask if present, into image. The parser
 * calls these in content order, so the fields describe the whole page only after parsing ends,
 * with image and textColor reflecting the last item seen.
 */
package app.pdf;

import android.graphics.BitmapFactory;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PRStream;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.PdfImageObject;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

import java.io.IOException;

public class PageTextCollector implements RenderListener{
    public String text = "";
    public PageBitmaps image;
    /**
     * Zero means no line has been seen yet, so the first chunk gets no newline; a chunk whose
     * baseline y is exactly 0 is treated the same way.
     */
    public float lastLineY = 0;
    public BaseColor textColor = BaseColor.BLACK;

    public PageTextCollector() {}

    @Override
    public void beginTextBlock() {

    }

    /**
     * A null image returns before touching image. Each decoded image replaces the previous
     * one, and an IOException leaves the earlier value.
     */
    @Override
    public void renderImage(ImageRenderInfo info) {
        try {
            PdfImageObject pdfImage = info.getImage();
            PageBitmaps found = new PageBitmaps();
            if (pdfImage == null) return;
            byte[] data = pdfImage.getImageAsBytes();
            found.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A soft mask, when the image dictionary has an SMASK stream, is decoded separately
            // and stored in mask beside the bitmap.
            PRStream maskStream = (PRStream) pdfImage.getDictionary().getAsStream(PdfName.SMASK);
            if (maskStream != null) {
                PdfImageObject maskImage = new PdfImageObject(maskStream);
                data = maskImage.getImageAsBytes();
                found.mask = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
            this.image = found;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void endTextBlock() {

    }

    @Override
    public void renderText(TextRenderInfo info) {
        String chunkText = info.getText();
        Vector start = info.getBaseline().getStartPoint();
        // a new baseline starts a new line of text
        this.text = lastLineY != start.get(Vector.I2) && lastLineY != 0f ? this.text + "\n" + chunkText : this.text + chunkText;
        this.lastLineY = start.get(Vector.I2);
        textColor = info.getFillColor() == null ? BaseColor.BLACK : info.getFillColor();
    }
}
