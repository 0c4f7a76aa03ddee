/*
 * Holds an Android RectF and an iText Rectangle for one annotation area, both zero at start.
 */
package app.pdf;

import android.graphics.RectF;

import com.itextpdf.text.Rectangle;

public class AnnotationBounds {
    public RectF bounds = new RectF(0,0,0,0);
    public Rectangle pdfRect = new Rectangle(0,0,0,0);
}
