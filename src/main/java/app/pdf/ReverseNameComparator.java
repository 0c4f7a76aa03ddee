package app.pdf;

import java.util.Comparator;

public class ReverseNameComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        // Sorts by ascending pageIndex. Ties are ordered by matrix.f as text, in reverse.
        PdfViewState b1 = (PdfViewState) o1;
        PdfViewState b2 = (PdfViewState) o2;
        int ret = b1.pageIndex - b2.pageIndex;
        if (ret == 0) {
            return String.valueOf(b2.matrix.f).compareTo(String.valueOf(b1.matrix.f));
        }
        return (ret);
    }
}
