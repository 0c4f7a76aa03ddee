/*
 * Checks the viewer's geometry and input rules on PDFs made with iText and handed over as another
 * app would share them. The rules covered are page offsets along and across the swipe direction,
 * mapping a touch back to page pixels, which page counts as current, which typed page numbers are
 * obeyed, the result codes of openDocument, and search hits as fractions of the page. Each test
 * gets a PdfViewActivity through ViewerTest.openShared, then calls its package-visible members and
 * its PDFView's directly.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.graphics.PointF;
import android.graphics.RectF;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.pdf.TextChunk;
import app.pdf.ReadingOrderComparator;

import com.itextpdf.text.Document;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the viewing jobs rest on: page layout and touch mapping, page detection, jump bounds, opening, search hits. */
@RunWith(RobolectricTestRunner.class)
public class ViewerRulesTest {

    /** A point of the second page, 100 x 50 page pixels from its corner, drawn at zoom 2, maps back to that page point. */
    static void assertTouchMapsOntoTheDrawnPage(PdfViewActivity viewer) {
        // Typing 2 jumps to the second page first, so that the page whose rect is read is the one
        // in view.
        viewer.pageNumInput.setText("2");
        viewer.pdfView.zoomCenteredTo(2f, new PointF(10, 10));
        RectF page = viewer.pdfView.pageRect(1);
        // At zoom 2 the page point (100, 50) lies 200 x 100 screen pixels from the page's corner,
        // so screenToPage must undo both the page's offset and the zoom.
        PointF point = viewer.screenToPage(page.left + 100 * 2, page.top + 50 * 2);
        assertEquals(100, point.x, 0.5f);
        assertEquals(50, point.y, 0.5f);
    }

    @Test
    public void pageOffsetsAndScreenToPageInBothSwipeDirections() throws Exception {
        // Page one is A4 portrait, 595 x 842 points; page two is the same size rotated to
        // landscape, 842 x 595.
        File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mixed.pdf");
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, new FileOutputStream(pdf));
        document.open();
        document.add(new Paragraph("portrait"));
        document.setPageSize(PageSize.A4.rotate());
        document.newPage();
        document.add(new Paragraph("landscape"));
        document.close();
        PdfViewActivity viewer = ViewerTest.openShared(pdf, true).get();
        PDFView view = viewer.pdfView;
        // Each page is fitted to the view's width: for a width of 720, portrait is 720*842/595 ≈
        // 1019 long and landscape 720*595/842 ≈ 509.
        float width = view.getWidth(), portrait = width * 842 / 595, landscape = width * 595 / 842;
        // one under the other, each page as wide as the view and at least as long as the view
        assertEquals(0, view.pdfFile.pageOffset(0, 1), 0);
        // The second argument scales the offsets, so at 2 the second page starts twice as far
        // down; tolerances of 1 and 2 pixels allow for rounding.
        assertEquals(Math.max(portrait, view.getHeight()), view.pdfFile.pageOffset(1, 1), 1);
        assertEquals(2 * Math.max(portrait, view.getHeight()), view.pdfFile.pageOffset(1, 2), 2);
        // Pages fill the width, so they sit flush at 0 across.
        assertEquals(0, view.pdfFile.secondaryOffset(1, 1), 0);
        assertTouchMapsOntoTheDrawnPage(viewer);
        // side by side, the shorter page centred across
        viewer.findViewById(R.id.setting).performClick();
        // Choosing horizontal swipe re-lays out the file, so the await waits for swipeVertical to
        // flip and a pdfFile to be present again.
        TestSupport.tapMenuItem(R.id.swipehor);
        TestSupport.await(() -> !view.swipeVertical && view.pdfFile != null);
        // Side by side, each page takes one view width, so the second starts at width.
        assertEquals(width, view.pdfFile.pageOffset(1, 1), 1);
        assertEquals(0, view.pdfFile.secondaryOffset(0, 1), 0);
        // The landscape page is shorter across by portrait - landscape and sits half of that in:
        // at width 720, (1019 - 509) / 2 ≈ 255.
        assertEquals((portrait - landscape) / 2, view.pdfFile.secondaryOffset(1, 1), 1);
        assertEquals(portrait - landscape, view.pdfFile.secondaryOffset(1, 2), 2);
        assertTouchMapsOntoTheDrawnPage(viewer);
    }

    @Test
    public void thePageAtTheMiddleOfTheViewIsTheCurrentPage() throws Exception {
        PdfViewActivity viewer = ViewerTest.openShared(TestSupport.makePdf("middle.pdf", "one", "two", "three"), true).get();
        PDFView.PdfFile file = viewer.pdfView.pdfFile;
        // length is the first page's length at scale 1, so page i spans offsets i*length up to
        // (i+1)*length.
        float length = file.pageOffset(1, 1), middle = viewer.pdfView.getHeight() / 2f;
        // One pixel before a boundary is still the earlier page; at scale 2 the boundaries double;
        // an offset far past the end gives the last page, index 2.
        assertEquals(0, file.getPageAtOffset(length - 1, 1));
        assertEquals(1, file.getPageAtOffset(length, 1));
        assertEquals(0, file.getPageAtOffset(2 * length - 1, 2));
        assertEquals(1, file.getPageAtOffset(2 * length, 2));
        assertEquals(2, file.getPageAtOffset(10 * length, 1));
        // A y offset of middle - length + 1 brings document offset length - 1 to the view's
        // middle, one pixel short of page two, so page 0 stays current.
        viewer.pdfView.moveTo(0, middle - length + 1, false);
        viewer.pdfView.loadPageByOffset();
        assertEquals(0, viewer.currentPage);
        viewer.pdfView.moveTo(0, middle - length, false);
        viewer.pdfView.loadPageByOffset();
        assertEquals(1, viewer.currentPage);
        // The label shows the 1-based page over the page count.
        assertEquals("2 / 3", viewer.label.getText().toString());
    }

    @Test
    public void onlyPageNumbersOfTheDocumentAreJumpedTo() throws Exception {
        PdfViewActivity viewer = ViewerTest.openShared(TestSupport.makePdf("bounds.pdf", "one", "two", "three"), true).get();
        // Starting on page index 1 lets each rejected entry be seen to leave the page unchanged.
        viewer.pageNumInput.setText("2");
        // For three pages, 0 and 4 are out of range, and the empty, non-numeric and negative
        // entries are no page at all; the activity and the view both stay on index 1.
        for (String typed : new String[]{"0", "4", "", "x", "-1"}) {
            viewer.pageNumInput.setText(typed);
            assertEquals(typed, 1, viewer.currentPage);
            assertEquals(typed, 1, viewer.pdfView.getCurrentPage());
        }
        // A valid entry after the rejected ones still moves the view, here to index 0.
        viewer.pageNumInput.setText("1");
        assertEquals(0, viewer.pdfView.getCurrentPage());
    }

    @Test
    public void openDocumentTellsPlainLockedAndBrokenFilesApart() throws Exception {
        File locked = ViewerTest.encrypted("lock.pdf", "secret", "text");
        File broken = new File(locked.getParentFile(), "broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        PdfViewActivity viewer = ViewerTest.openShared(TestSupport.makePdf("open.pdf", "x"), true).get();
        // openDocument returns -1 for a file it opened, 300 for one needing a password and 400 for
        // one it cannot read.
        assertEquals(-1, PdfViewActivity.openDocument(viewer));
        // Reassigning fileUri points the same viewer at another file through a FileProvider Uri.
        viewer.fileUri = TestSupport.shareUri(locked);
        assertEquals(300, PdfViewActivity.openDocument(viewer));
        viewer.fileUri = TestSupport.shareUri(broken);
        assertEquals(400, PdfViewActivity.openDocument(viewer));
        // a wrong password shows the error and leaves the view empty
        PdfViewActivity wrong = ViewerTest.openShared(locked, false).get();
        ViewerTest.passwordPrompt("guess").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        // The toast uses its own layout, whose txtsms view holds the message.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txtsms);
        assertEquals(wrong.getString(R.string.openerr), toast.getText().toString());
        assertEquals(0, wrong.pdfView.getPageCount());
        assertNull(wrong.pdfDocument);
        // Cancel leaves it empty too
        PdfViewActivity cancelled = ViewerTest.openShared(locked, false).get();
        AlertDialog prompt = ViewerTest.passwordPrompt("");
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertFalse(prompt.isShowing());
        assertEquals(0, cancelled.pdfView.getPageCount());
        assertNull(cancelled.pdfDocument);
    }

    static TextChunk chunk(String text, float left, float bottom, float right, float top) {
        TextChunk chunk = new TextChunk();
        chunk.text = text;
        chunk.rect = new Rectangle(left, bottom, right, top);
        // Every chunk sits on page 3 of a 600 x 800 page, so hit fractions divide x by 600 and y
        // by 800.
        chunk.pageIndex = 3;
        chunk.pageWidth = 600;
        chunk.pageHeight = 800;
        return chunk;
    }

    @Test
    public void searchHitsCoverTheMatchingLinesAsFractionsOfThePage() throws Exception {
        PdfViewActivity viewer = ViewerTest.openShared(TestSupport.makePdf("hits.pdf", "x"), true).get();
        // needle is split over two chunks of one line (y 690 to 700) and also appears in upper
        // case; the plain and last-line chunks hold no match.
        List<TextChunk> page = new ArrayList<>(Arrays.asList(
                chunk("a nee", 50, 690, 90, 700), chunk("dle", 90, 690, 120, 700),
                chunk("plain", 50, 590, 70, 600),
                chunk("NEEDLE", 60, 490, 80, 500),
                chunk("last line", 10, 390, 300, 400)));
        viewer.collectSearchHits(page, "needle");
        assertEquals(2, viewer.textSegments.size());
        Rectangle first = viewer.textSegments.get(0).rect, second = viewer.textSegments.get(1).rect;
        // The first hit covers both chunks: x 50..120 gives 0.083..0.2 and y 690..700 gives
        // 0.8625..0.875. Top is kept above bottom, as in PDF space.
        assertEquals(new RectF(50 / 600f, 700 / 800f, 120 / 600f, 690 / 800f),
                new RectF(first.getLeft(), first.getTop(), first.getRight(), first.getBottom()));
        assertEquals(new RectF(60 / 600f, 500 / 800f, 80 / 600f, 490 / 800f),
                new RectF(second.getLeft(), second.getTop(), second.getRight(), second.getBottom()));
        // A hit keeps the page index of the chunk it came from.
        assertEquals(3, viewer.textSegments.get(1).pageIndex);
        // lines come top down, across y = 100 too
        List<TextChunk> lines = new ArrayList<>(Arrays.asList(
                chunk("low", 0, 95, 1, 96), chunk("mid", 0, 105, 1, 106), chunk("top", 0, 700, 1, 701)));
        // PDF y grows upward, so reading order sorts by descending y: 700, then 105, then 95.
        lines.sort(new ReadingOrderComparator());
        assertEquals("top mid low", lines.get(0).text + " " + lines.get(1).text + " " + lines.get(2).text);
    }
}
