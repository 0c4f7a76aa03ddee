/*
 * Pairs a display name with its Bitmap in one mutable holder.
 */
package app.pdf;

import android.graphics.Bitmap;

public class ThumbnailEntry {
    public String name;
    public Bitmap bitmap;
    public ThumbnailEntry(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }
}
