/*
 * Copies selected pages of one PDF into a new PDF. The page spec string is expanded into a sorted
 * list of page numbers, and the input URI is opened with iText, using the password if one is
 * given. Each listed page that exists is imported with PdfSmartCopy into a zero-margin A4 Document
 * streamed to outputUri. Parse, open and write errors all reach the caller.
 */
package app.pdf;

import android.content.Context;
import android.net.Uri;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.io.RandomAccessSource;
import com.itextpdf.text.io.RandomAccessSourceFactory;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSmartCopy;
import com.itextpdf.text.pdf.RandomAccessFileOrArray;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class PageExporter {
    public Context context;
    public PageExporter(Context context) {
        this.context = context;
    }

    public void exportPages(String pages, String password, Uri outputUri, Uri inputUri) throws IOException, DocumentException {

        // pages is a comma-separated list of page numbers and ranges like "3-7"; page 0 counts as 1
        ArrayList<Integer> selectedPages = new ArrayList<>();
        // Segments are not trimmed, so "3, 5" makes parseInt throw NumberFormatException, and so
        // does an empty segment.
        String[] segments = pages.split(",");
        int first;
        int last;
        for (String segment : segments) {
            if (! segment.contains("-")) {
                first = Integer.parseInt(segment);
                first = first == 0 ? 1: first;
                selectedPages.add(first);
            } else {
                // "3-7" splits into ["3","7"] and adds pages 3 through 7.
                String[] range = segment.split("-");
                first = Integer.parseInt(range[0]);
                last = Integer.parseInt(range[1]);
                first = first == 0 ? 1 : first;
                last = last == 0 ? 1 : last;
                // An XOR swap puts a reversed range in order. For "7-3": first=7^3=4, last=4^3=7,
                // first=4^7=3, giving pages 3 to 7.
                if (last < first) {
                    first = first ^ last;
                    last = first ^ last;
                    first = first ^ last;
                }
                // Duplicates are kept: "2,1-3" yields [2,1,2,3], and page 2 is then copied twice.
                for (int j=first; j <= last; j++) {
                    selectedPages.add(j);
                }
            }
        }

        // The output order is always ascending, whatever order the spec lists.
        Collections.sort(selectedPages);
        Rectangle rect = PageSize.A4;
        Document document = new Document(rect, 0, 0, 0, 0);

        // The cast requires the provider to hand back a FileInputStream, because getChannel is
        // needed below; any other stream type throws ClassCastException.
        FileInputStream fis = (FileInputStream) context.getContentResolver().openInputStream(inputUri);
        FileChannel channel = fis.getChannel();
        RandomAccessSource source = new RandomAccessSourceFactory().createBestSource(channel);

        RandomAccessFileOrArray randomAccess = new RandomAccessFileOrArray(source);
        // An empty password opens the reader with none; otherwise the password bytes use the
        // platform default charset.
        PdfReader reader = new PdfReader(randomAccess, password.equals("") ? null : password.getBytes());
        int pageCount = reader.getNumberOfPages();

        PdfSmartCopy copy = new PdfSmartCopy(document, context.getContentResolver().openOutputStream(outputUri));
        document.open();

        for (int pnum : selectedPages) {
            // Numbers past the end are skipped silently; for example, page 12 of a 10-page file
            // adds nothing.
            if (pnum <= pageCount) {
                copy.addPage(copy.getImportedPage(reader, pnum));
            }
        }

        // Closing the document finishes the output; the reader is closed after it.
        document.close();
        reader.close();
    }
}
