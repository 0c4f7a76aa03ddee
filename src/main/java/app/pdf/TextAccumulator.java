package app.pdf;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.itextpdf.text.pdf.parser.Vector;

/**
 * Joins text chunks into one string, breaking lines when the vertical position changes.
 */
public class TextAccumulator implements RenderListener {
    public String text = "";
    public float lastY = 0.0F;
    public BaseColor fillColor = BaseColor.BLACK;

    @Override
    public void endTextBlock() {
    }

    @Override
    public void beginTextBlock() {
    }

    @Override
    public void renderImage(ImageRenderInfo info) {
    }

    @Override
    public void renderText(TextRenderInfo info) {
        Vector start = info.getBaseline().getStartPoint();
        // a change of the vertical position starts a new line
        if (start.get(Vector.I2) != this.lastY) {
            // No break before the first chunk. A chunk exactly at y 0 also gets none.
            if (this.lastY != 0.0F) {
                this.text = this.text + "\n";
            }
        }
        this.text = this.text + info.getText();
        this.lastY = start.get(Vector.I2);
        // Only the most recent chunk's fill colour is kept; none set means black.
        this.fillColor = info.getFillColor() == null ? BaseColor.BLACK : info.getFillColor();
    }
}
