package app.pdf.model;

import android.graphics.Bitmap;
import android.graphics.RectF;

/**
 * One rendered tile of a page: its bitmap, the part of the page it covers (fractions of the page
 * size), the zoom it was rendered at, and its cache order (parts with a lower order are recycled
 * first).
 */
public class PagePart {
    public final int page;
    public final RectF bounds;
    public final float zoom;
    public Bitmap bitmap;
    public int cacheOrder;

    public PagePart(int page, RectF bounds, float zoom, Bitmap bitmap, int cacheOrder) {
        this.page = page;
        this.bounds = bounds;
        this.zoom = zoom;
        this.bitmap = bitmap;
        this.cacheOrder = cacheOrder;
    }

    /**
     * Parts are equal when they cover the same piece of the same page at the same zoom.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PagePart)) {
            return false;
        }
        PagePart part = (PagePart) obj;
        return part.page == page && part.zoom == zoom && part.bounds.equals(bounds);
    }

    @Override
    public int hashCode() {
        return 31 * page + bounds.hashCode();
    }
}
