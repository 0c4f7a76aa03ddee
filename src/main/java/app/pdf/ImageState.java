package app.pdf;

/**
 * Adds image fields to PageBounds. The image holder exists, but its bitmaps start null.
 */
public class ImageState extends PageBounds {
    public int page = 0;
    public boolean masked = false;
    public PageBitmaps image = new PageBitmaps();
}
