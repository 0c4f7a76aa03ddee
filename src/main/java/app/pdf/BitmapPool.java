/*
 * Keeps page-part bitmaps in two priority queues, one for parts in use and one for available
 * parts. Both queues use cache order, so poll() returns the lowest order first. trimPool holds the
 * shared lock and recycles bitmaps until fewer than 120 parts remain, taking available parts
 * before in-use ones. findBitmap finds a part equal to a wanted one in a given queue.
 */
package app.pdf;

import app.pdf.model.PagePart;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

public class BitmapPool {
    public final Object lock = new Object();
    public final List<PagePart> allBitmaps;
    public final PriorityQueue<PagePart> inUse;
    public final PriorityQueue<PagePart> available;
    public BitmapPool() {
        Comparator<PagePart> comparator = new CacheOrderComparator();

        this.inUse = new PriorityQueue(120, comparator);
        this.available = new PriorityQueue(120, comparator);
        this.allBitmaps = new ArrayList();
    }

    public final void trimPool() {
        synchronized (this.lock) {
            // Each loop stops once the two queues hold 119 parts in all, or once its own queue is
            // empty. With 125 in use and 3 available, all 3 available parts go first, then 3
            // in-use parts, leaving 119. allBitmaps is not touched.
            for (; this.inUse.size() + this.available.size() >= 120 && !this.available.isEmpty(); ) {
                PagePart part = this.available.poll();
                part.bitmap.recycle();

            }

            for (; this.inUse.size() + this.available.size() >= 120 && !this.inUse.isEmpty(); ) {
                PagePart part = this.inUse.poll();
                part.bitmap.recycle();

            }

        }
    }

    /**
     * Orders parts by cache order only, the lowest one first. Equal orders compare as 0.
     */
    public static class CacheOrderComparator implements Comparator<PagePart> {
        public int compare(PagePart first, PagePart second) {
            if (first.cacheOrder == second.cacheOrder) {
                return 0;
            } else {
                return first.cacheOrder > second.cacheOrder ? 1 : -1;
            }
        }
    }

    /**
     * Linear scan by equals() that returns the first match in iterator order, which is not
     * priority order, or null when nothing matches.
     */
    public static PagePart findBitmap(PriorityQueue<PagePart> pool, PagePart wanted) {
        for (Iterator iterator = pool.iterator(); iterator.hasNext(); ) {
            PagePart part = (PagePart) iterator.next();
            if (part.equals(wanted)) {
                return part;
            }
        }
        return null;
    }
}
