package app.pdf;

/**
 * Adds image fields to PageBounds. The bitmaps holder exists, but its bitmaps start null.
 */
public class ImageState extends PageBounds {
    public int bitsPerComponent = 0;
    public boolean isMask = false;
    public PageBitmaps bitmaps = new PageBitmaps();
}
