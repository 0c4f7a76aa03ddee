/*
 * Describes one region of an image: its bitmap, bounds, selection flag, index and a rotation that,
 * unlike the other fields, can be changed.
 */
package app.scan.detect;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ImageRegion {

    public int rotation;
    public final Bitmap bitmap;
    public final RectF bounds;
    public final boolean selected;
    public final int index;

    /**
     * Two regions are equal when the index and all four bound edges match. Bitmap, selection and
     * rotation are ignored, and both bounds must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageRegion)) return false;
        ImageRegion other = (ImageRegion) obj;
        return (other.index == index &&
                other.bounds.left == bounds.left &&
                other.bounds.right == bounds.right &&
                other.bounds.top == bounds.top &&
                other.bounds.bottom == bounds.bottom);
    }

    public ImageRegion(int index, Bitmap bitmap, RectF bounds, boolean isSelected, int rotation){
        this.index = index;
        this.bitmap = bitmap;
        this.bounds = bounds;
        this.selected = isSelected;
        this.rotation = rotation;
    }
}
