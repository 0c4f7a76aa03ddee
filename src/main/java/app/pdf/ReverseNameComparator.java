package app.pdf;

import java.util.Comparator;

public class ReverseNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Sorts by ascending pageIndex. Ties are ordered by the bottom of matrix, top of the page first.
        PdfViewState b1 = (PdfViewState) o1;
        PdfViewState b2 = (PdfViewState) o2;
        int ret = b1.pageIndex - b2.pageIndex;
        if (ret == 0) {
            return Float.compare(b2.matrix.getBottom(), b1.matrix.getBottom());
        }
        return (ret);
    }
}
