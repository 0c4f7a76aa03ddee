package app.pdf;

import android.graphics.Bitmap;

/**
 * Both bitmaps stay null until assigned.
 */
public class PageBitmaps {
    public Bitmap image;
    public Bitmap thumbnail;
}
