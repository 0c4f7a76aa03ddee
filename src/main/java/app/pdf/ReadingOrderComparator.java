package app.pdf;

import java.util.Comparator;

public class ReadingOrderComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Sorts by ascending pageIndex. Ties are ordered by the bottom of rect, top of the page first.
        TextChunk b1 = (TextChunk) o1;
        TextChunk b2 = (TextChunk) o2;
        int ret = b1.pageIndex - b2.pageIndex;
        if (ret == 0) {
            return Float.compare(b2.rect.getBottom(), b1.rect.getBottom());
        }
        return (ret);
    }
}
