/*
 * Pairs a bitmap field with a mask field; both start null.
 */
package app.pdf;

import android.graphics.Bitmap;

public class PageBitmaps {
    public Bitmap bitmap;
    public Bitmap mask;
}
