/*
 * Pins down the rules the viewer's annotation code relies on, driving a PdfViewActivity that
 * TestSupport opens on small generated PDFs. One test traces points between PDF space, base space
 * and the screen. It then reads back the quad points, rectangles and ink lists that a direct
 * SaveAnnotationsTask run writes. The other tests check which annotation list a tap searches
 * first, what undo removes in each mode, which font a language picks for free text, and which fill
 * colour a stamp's text gives its callout. State is set up by adding items straight into the
 * viewer's public lists and reading them back.
 */
package app.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.RectF;

import com.garsano.reader_scanner.AnnotationDrawTest;
import com.garsano.reader_scanner.AnnotationFileTest;
import com.garsano.reader_scanner.AnnotationTextTest;
import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.PdfViewActivity.AnnotationType;
import com.garsano.reader_scanner.TestSupport;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The rules the annotation jobs rest on; A4 pages shown 320 wide: base space 320 x 452.84 (y down), PDF 595 x 842 (y up). */
@RunWith(RobolectricTestRunner.class)
public class AnnotationRulesTest {

    @Test
    public void coordinatesConvertBothWaysAndSaveWritesQuadPointsInOrder() throws Exception {
        // Two pages: both the screen conversion and the stroke below need a second page.
        File pdf = TestSupport.makePdf("coords.pdf", "One", "Two");
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        // PDF -> base: x scaled, y flipped
        RectF bounds = PdfViewActivity.toPageRects(viewer, new PdfArray(new float[]{59.5f, 585.98f, 297.5f, 758.33f}), 595, 842).bounds;
        // Worked: x 59.5 * 320 / 595 = 32 and 297.5 gives 160. For y, (842 - 758.33) * 452.84 /
        // 842 = 45 for the top and (842 - 585.98) * 452.84 / 842 = 137.69 for the bottom, so the
        // array's higher y becomes the top.
        assertArrayEquals(new float[]{32, 45, 160, 137.69f}, new float[]{bounds.left, bounds.top, bounds.right, bounds.bottom}, 0.01f);
        // screen -> base on the second page: its own top-left is (0,0)
        viewer.pageNumInput.setText("2");
        // settle runs before pageRect is read, so the jump to page 2 is in place.
        TestSupport.settle();
        // pageRect counts from 0, so index 1 is the page just shown. A screen y 20 below its top
        // must map to page y 20, and x 10 to x 10.
        float top = viewer.pdfView.pageRect(1).top;
        assertEquals(20, viewer.screenToPage(10, top + 20).y, 0.01f);
        assertEquals(10, viewer.screenToPage(10, top + 20).x, 0.01f);
        // base -> PDF on save
        DrawingState markup = new DrawingState();
        markup.page = 1; // markups made in the viewer count pages from 1
        markup.markupType = MarkupType.UNDERLINE.value;
        // Two underline lines, already in PDF space, 12 high and 36 to 120 wide, with bottoms at
        // 700 and 680. The quad points checked below list them in this order.
        for (float y : new float[]{700, 680}) {
            AnnotationBounds line = new AnnotationBounds();
            line.pdfRect = new Rectangle(36, y, 120, y + 12);
            markup.items.add(line);
        }
        markup.pdfRect = new Rectangle(36, 670, 120, 712);
        viewer.markupsLayer.add(markup);
        InkAnnotation stroke = new InkAnnotation();
        stroke.editable = true;
        stroke.page = 1; // strokes count pages from 0: the second page
        // Points are percentages of the page. For x, 10% and 50% of 595 give 59.5 and 297.5. For
        // y, 20% and 40% give 842 - 168.4 = 673.6 and 842 - 336.8 = 505.2, the ink list checked
        // below.
        for (float[] pct : new float[][]{{10, 20}, {50, 40}}) {
            PointScale point = new PointScale();
            point.xPercent = pct[0];
            point.yPercent = pct[1];
            stroke.points.add(point);
        }
        viewer.freeHandStrokes.add(stroke);
        FreeTextItem text = new FreeTextItem("Note");
        // Base-space box: 32 maps to 59.5, 160 to 297.5, 45 to 758.33 and 90 to 842 - 167.34 =
        // 674.66. With the growth of 10 this gives the expected 49.5 and 664.66.
        text.bounds = new RectF(32, 45, 160, 90);
        text.isNew = true;
        text.fontName = "calibri.ttf";
        viewer.freeTexts.add(text);
        // Run directly rather than started, and the file is read right after it returns.
        new SaveAnnotationsTask(viewer).run();
        PdfReader saved = new PdfReader(pdf.getPath());
        // iText counts pages from 1. The markup sits at index 0 of the first page's annotations
        // and the free text at index 1.
        PdfArray page1 = saved.getPageN(1).getAsArray(PdfName.ANNOTS);
        // per line: (left,bottom) (right,bottom) (left,top) (right,top)
        assertArrayEquals(new float[]{36, 700, 120, 700, 36, 712, 120, 712, 36, 680, 120, 680, 36, 692, 120, 692},
                AnnotationDrawTest.floats(page1.getAsDict(0).getAsArray(PdfName.QUADPOINTS)), 0.01f);
        // y counted up from the bottom of the page: 842 - y * 842 / 452.84 (the free text box grows 10 left and down)
        assertArrayEquals(new float[]{49.5f, 664.66f, 297.5f, 758.33f}, AnnotationDrawTest.floats(page1.getAsDict(1).getAsArray(PdfName.RECT)), 0.01f);
        // The stroke whose page is 1 lands on the PDF's second page.
        PdfArray ink = saved.getPageN(2).getAsArray(PdfName.ANNOTS).getAsDict(0).getAsArray(PdfName.INKLIST);
        assertArrayEquals(new float[]{59.5f, 673.6f, 297.5f, 505.2f}, AnnotationDrawTest.floats(ink.getAsArray(0)), 0.01f);
    }

    @Test
    public void tapFindsTheFirstListInOrderOnTheCurrentPageOnly() throws Exception {
        PdfViewActivity viewer = TestSupport.openViewer(TestSupport.makePdf("order.pdf", "One")).get();
        RectF at = new RectF(100, 100, 200, 200);
        HighlightAnnotation box = new HighlightAnnotation();
        InkAnnotation ink = new InkAnnotation(), sign = new InkAnnotation();
        DrawingState markup = new DrawingState();
        ImageState stamp = new ImageState();
        FreeTextItem callout = new FreeTextItem("Void"), text = new FreeTextItem("Note");
        // All seven share one RectF, so a single tap hits every one. Each loop round then removes
        // the item just found to expose the next list in the search order.
        box.bounds = ink.bounds = sign.bounds = markup.bounds = stamp.bounds = callout.bounds = text.bounds = at;
        markup.page = 0;
        // Same bounds but on page 1. Added to boxAnnots first, it pushes box to index 1, which the
        // listIndex check must report, and it must never be found while the first page is shown.
        HighlightAnnotation otherPage = new HighlightAnnotation();
        otherPage.bounds = at;
        otherPage.page = 1;
        viewer.boxAnnots.add(otherPage);
        // Items go in out of search order, so the order in which they are found comes from the
        // search, not from insertion.
        viewer.freeTexts.add(text); viewer.callouts.add(callout); viewer.stampAnnots.add(stamp); viewer.inkSigns.add(sign);
        viewer.textMarkups.add(markup); viewer.freeHandStrokes.add(ink); viewer.boxAnnots.add(box);
        java.util.List<?>[] lists = {viewer.boxAnnots, viewer.freeHandStrokes, viewer.textMarkups, viewer.inkSigns,
                viewer.stampAnnots, viewer.callouts, viewer.freeTexts};
        // Parallel to lists and items; stamps and callouts both expect the STAM code.
        AnnotationType[] order = {AnnotationType.RECT, AnnotationType.FREE_HAND, AnnotationType.TXT, AnnotationType.INKSIGN,
                AnnotationType.STAM, AnnotationType.STAM, AnnotationType.FREETXT};
        Object[] items = {box, ink, markup, sign, stamp, callout, text};
        for (int i = 0; i < order.length; i++) {
            MarkerItem found = PdfViewActivity.findAnnotationAt(viewer, 100, 150); // on the left edge: a hit
            assertEquals(order[i].typeCode, found.typeCode);
            assertEquals(lists[i].indexOf(items[i]), found.listIndex);
            // Checked once, while the box is still there: a tap on the top edge finds nothing even
            // though one on the left edge hits.
            if (i == 0) assertNull(PdfViewActivity.findAnnotationAt(viewer, 150, 100)); // on the top edge: none
            lists[i].remove(items[i]);
        }
        // Only the page-1 box is left, and its bounds hold this point.
        assertNull(PdfViewActivity.findAnnotationAt(viewer, 150, 150)); // the page-2 box is not on the page shown
    }

    @Test
    public void undoRemovesThePickedItemOnceThenTheLastOfTheMode() throws Exception {
        PdfViewActivity viewer = AnnotationTextTest.openLines("undo.pdf");
        // picked callout: the stamp at the same list index stays
        ImageState stamp = new ImageState();
        // The stamp and the callout both sit at index 0 of their own lists and, per the tap-order
        // test, share the STAM code. The checks show that the callout alone goes even though the
        // pair share code and index.
        FreeTextItem callout = new FreeTextItem("Void");
        callout.bounds = new RectF(100, 300, 200, 350);
        viewer.stampAnnots.add(stamp);
        viewer.callouts.add(callout);
        viewer.selectedAnnot = PdfViewActivity.findAnnotationAt(viewer, 150, 320);
        assertTrue(viewer.undoLast());
        assertTrue(viewer.callouts.isEmpty());
        assertEquals(1, viewer.stampAnnots.size());
        // draw mode: the picked stroke and the dot the tap drew go, no third stroke
        viewer.drawButton.performClick();
        InkAnnotation picked = new InkAnnotation(), kept = new InkAnnotation();
        picked.bounds = new RectF(100, 300, 200, 350);
        picked.points.add(new PointScale(150, 320));
        kept.points.add(new PointScale(150, 320));
        viewer.freeHandStrokes.add(picked);
        viewer.freeHandStrokes.add(kept);
        // The down event both picks `picked`, whose bounds hold the point, and draws a dot as a
        // new stroke, hence 3 entries.
        TestSupport.touch(viewer.drawingView, android.view.MotionEvent.ACTION_DOWN, 150, 320);
        assertEquals(3, viewer.freeHandStrokes.size());
        viewer.clearButton.performClick();
        assertEquals(java.util.Collections.singletonList(kept), viewer.freeHandStrokes);
        // add text, then rectangle mode: one undo takes the rectangle only
        AnnotationTextTest.addText(viewer, 60, 380, "Kept");
        viewer.highlightButton.performClick();
        // The rectangle goes to shapeAnnots, which the undo empties, while the free text from
        // addText stays.
        AnnotationDrawTest.drag(viewer, 40, 200, 120, 260);
        viewer.clearButton.performClick();
        assertTrue(viewer.shapeAnnots.isEmpty());
        assertEquals(1, viewer.freeTexts.size());
        // add-text mode: the new free text goes, one read from the file stays
        FreeTextItem loaded = new FreeTextItem("From the file");
        // Put at index 0, ahead of the text added above.
        viewer.freeTexts.add(0, loaded);
        viewer.addTextButton.performClick();
        // Both undos report true, yet the item at index 0 is still there after the second.
        assertTrue(viewer.undoLast());
        assertTrue(viewer.undoLast());
        assertEquals(java.util.Collections.singletonList(loaded), viewer.freeTexts);
        // select mode: the markup of the last selection goes, the one above it stays
        AnnotationTextTest.markupBar(viewer, com.garsano.reader_scanner.R.id.bthili);
        // Two selections on separate bands, 22 to 32 and 42 to 52. The markup left has a top of
        // about 24.4, inside the first band, so the later one went.
        AnnotationTextTest.select(viewer, 10, 22, 100, 32);
        AnnotationTextTest.select(viewer, 10, 42, 100, 52);
        assertEquals(2, viewer.markupsLayer.size());
        viewer.clearButton.performClick();
        assertEquals(1, viewer.markupsLayer.size());
        assertEquals(24.4f, viewer.markupsLayer.get(0).bounds.top, 0.1f);
    }

    @Test
    public void languagePicksTheFreeTextFont() throws Exception {
        PdfViewActivity viewer = TestSupport.openViewer(TestSupport.makePdf("fonts.pdf", "One")).get();
        // Thai, Khmer, Japanese, Marathi and Urdu each pick their own font. "und" and a language
        // with no entry, "fr", fall back to calibri.ttf.
        String[][] cases = {{"th", "Sarabun-Regular.ttf"}, {"km", "Hanuman-Regular.ttf"}, {"ja", "MPLUS1p-Regular.ttf"},
                {"mr", "NotoSerifDevanagari-Regular.ttf"}, {"ur", "NotoNastaliqUrdu-Regular.ttf"}, {"und", "calibri.ttf"},
                {"fr", "calibri.ttf"}};
        for (String[] c : cases) {
            PdfViewActivity.addFreeText(viewer, c[0], "Text");
            // Each call appends, so the last item is the one just added. c[0] in the message names
            // the failing language.
            assertEquals(c[0], c[1], viewer.freeTexts.get(viewer.freeTexts.size() - 1).fontName);
        }
    }

    @Test
    public void stampTextPicksTheCalloutColourByKeyword() throws Exception {
        String[] texts = {"Sign here", "NOT APPROVED", "Expired", "VOID", "Witness", "Approved", "Final", "Completed", "Draft"};
        File plain = TestSupport.makePdf("plain-stamps.pdf", "One");
        File pdf = new File(plain.getParentFile(), "stamps.pdf");
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(pdf));
        // Nine stamps stacked down page 1, each 200 wide and 40 high, 60 apart: the first at y 780
        // to 820, the ninth at 300 to 340.
        for (int i = 0; i < texts.length; i++)
            stamper.addAnnotation(AnnotationFileTest.stamp(stamper, new Rectangle(50, 780 - i * 60, 250, 820 - i * 60), AnnotationFileTest.text(texts[i])), 1);
        stamper.close();
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        // The callouts are not all there as soon as the viewer opens, so the test waits until all
        // nine have appeared.
        TestSupport.await(() -> viewer.callouts.size() == texts.length);
        int warn = Color.parseColor("#FFAB91"), witness = Color.parseColor("#FFFF8D"), done = Color.parseColor("#81C784");
        // "NOT APPROVED" expects the warning colour while "Approved" expects the done colour, so
        // the negative phrase wins over the word inside it. "Draft" expects a colour of its own.
        // Index i pairs each callout with the stamp at the same place in the file.
        int[] expected = {warn, warn, warn, warn, witness, done, done, done, Color.parseColor("#7E57C2")};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], viewer.callouts.get(i).text);
            assertEquals(texts[i], expected[i], viewer.callouts.get(i).fillColor);
        }
    }
}
