package app.scan.detect;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ImageRegion {

    /**
     * Rotation is the only field that can change after construction.
     */
    public int rotation;
    public final Bitmap bitmap;
    public final RectF bounds;
    public final boolean selected;
    public final int index;

    /**
     * Equality compares only index and the four bounds edges, ignoring bitmap, selection and
     * rotation. Both bounds must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ImageRegion)) return false;
        ImageRegion imgRegion = (ImageRegion) obj;
        return (imgRegion.index == index &&
                imgRegion.bounds.left == bounds.left &&
                imgRegion.bounds.right == bounds.right &&
                imgRegion.bounds.top == bounds.top &&
                imgRegion.bounds.bottom == bounds.bottom);
    }

    public ImageRegion(int index, Bitmap bm, RectF bounds, boolean isSelected, int rotation){
        this.index = index;
        this.bitmap = bm;
        this.bounds = bounds;
        this.selected = isSelected;
        this.rotation = rotation;
    }
}
