package app.pdf;

/**
 * The rectangle pair of one annotation: bounds and pdfRect, declared in AnnotationBounds.
 */
public class PageBounds extends AnnotationBounds {
    /**
     * Both rectangles start at zero size until filled in.
     */
}
