/*
 * Builds PDFs with iText that carry annotations of several kinds, opens them in PdfViewActivity
 * under Robolectric, and checks what the viewer loads, draws, removes, saves and exports. The
 * annotated fixture stamps a two-page plain PDF with ten annotations on page 1 and one square on
 * page 2, optionally encrypted; stamp, appearance and text build the appearance streams it uses.
 * The tests poll with TestSupport.await because the viewer's lists fill after it opens. pixels
 * with the RED predicate counts strongly red pixels, both in rendered pages and in exported
 * images.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Image;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfAppearance;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfBorderDictionary;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfTemplate;
import com.itextpdf.text.pdf.PdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;

/** Annotations already in a file: loaded, picked and removed, saved, and cleared from a page. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationFileTest {

    /** A normal appearance of the rectangle's size, drawn by paint. */
    static PdfAppearance appearance(PdfStamper stamper, Rectangle rect, Consumer<PdfAppearance> paint) {
        // Sizing the appearance to the rectangle puts its origin at the annotation's lower-left
        // corner, so paint works in local coordinates, for example 0..150 by 0..40 for the
        // APPROVED stamp.
        PdfAppearance ap = PdfAppearance.createAppearance(stamper.getWriter(), rect.getWidth(), rect.getHeight());
        paint.accept(ap);
        return ap;
    }

    /** Paints one line of Helvetica text, in no colour of its own. */
    public static Consumer<PdfAppearance> text(String text) {
        return ap -> {
            try {
                // Baseline at (5,15) in the appearance's own space, 12 points high. No fill colour
                // is set here, so the text takes whatever fill is current, which lets a caller set
                // blue first.
                ap.beginText(); ap.setFontAndSize(BaseFont.createFont(), 12); ap.setTextMatrix(5, 15); ap.showText(text); ap.endText();
            } catch (Exception e) {
                // Consumer.accept cannot throw checked exceptions, and createFont can, so they are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        };
    }

    public static PdfAnnotation stamp(PdfStamper stamper, Rectangle rect, Consumer<PdfAppearance> paint) {
        // A stamp with no contents text; its look comes only from the normal appearance set next.
        PdfAnnotation stamp = PdfAnnotation.createStamp(stamper.getWriter(), rect, null, "Draft");
        stamp.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance(stamper, rect, paint));
        return stamp;
    }

    /**
     * Two A4 pages, page 1 with every kind the viewer reads (a free text without appearance and one whose text
     * sets no colour first), page 2 with one square; encrypted when a password is given.
     */
    static File annotated(String name, String password) throws Exception {
        File plain = TestSupport.makePdf("plain-" + name, "Page one", "Page two");
        File file = new File(plain.getParentFile(), name);
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(file));
        // The same password serves as user and owner password, with no permissions granted, under
        // AES-128; the locked-file test later reopens the file with it.
        if (password != null) stamper.setEncryption(password.getBytes(), password.getBytes(), 0, PdfWriter.ENCRYPTION_AES_128);
        PdfWriter writer = stamper.getWriter();
        // A free text given only an empty content byte and no normal appearance; the load test
        // expects the viewer to skip it.
        stamper.addAnnotation(PdfAnnotation.createFreeText(writer, new Rectangle(50, 100, 150, 120), "bare", new PdfContentByte(null)), 1);
        Rectangle note = new Rectangle(50, 200, 250, 230);
        // No contents string: the loader can only find "Typed note" by reading the appearance
        // stream, whose text sets no colour.
        PdfAnnotation free = PdfAnnotation.createFreeText(writer, note, null, new PdfContentByte(null));
        free.setAppearance(PdfAnnotation.APPEARANCE_NORMAL, appearance(stamper, note, text("Typed note")));
        stamper.addAnnotation(free, 1);
        stamper.addAnnotation(stamp(stamper, new Rectangle(300, 700, 450, 740), ap -> {
            ap.setRGBColorFill(0, 0, 255);
            text("APPROVED").accept(ap);
        }), 1);
        // One ink list of three points, (100,700) (150,650) (200,700), a V shape; the load test
        // expects all three points and the blue colour.
        PdfAnnotation ink = PdfAnnotation.createInk(writer, new Rectangle(100, 640, 200, 700), "", new float[][]{{100, 700, 150, 650, 200, 700}});
        ink.setColor(BaseColor.BLUE);
        // A border dictionary with width 3 and style 0.
        ink.put(PdfName.BS, new PdfBorderDictionary(3, 0));
        stamper.addAnnotation(ink, 1);
        PdfAnnotation square = new PdfAnnotation(writer, new Rectangle(300, 500, 400, 600));
        square.put(PdfName.SUBTYPE, PdfName.SQUARE);
        square.setColor(BaseColor.GREEN);
        stamper.addAnnotation(square, 1);
        // Kinds 0, 1 and 2 are iText's highlight, underline and strike-out. y runs 400, 370, 340,
        // giving three stacked 20-point bands whose quad points span each band.
        for (int kind = 0; kind < 3; kind++) {
            float y = 400 - kind * 30;
            PdfAnnotation markup = PdfAnnotation.createMarkup(writer, new Rectangle(50, y, 250, y + 20), null, kind,
                    new float[]{50, y, 250, y, 50, y + 20, 250, y + 20});
            markup.setColor(BaseColor.YELLOW);
            stamper.addAnnotation(markup, 1);
        }
        // A 20x20 red JPEG, drawn scaled to 50x50 to fill the stamp; the load test finds its red
        // at (255,305).
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        Image image = Image.getInstance(jpeg.toByteArray());
        stamper.addAnnotation(stamp(stamper, new Rectangle(450, 250, 500, 300), ap -> {
            try { ap.addImage(image, 50, 0, 0, 50, 0, 0); } catch (Exception e) { throw new RuntimeException(e); }
        }), 1);
        // A stamp drawn only as a filled blue curve inside a template; the viewer is expected to
        // load it as a filled shape into inkSigns.
        stamper.addAnnotation(stamp(stamper, new Rectangle(400, 150, 500, 200), ap -> {
            PdfTemplate sign = ap.createTemplate(100, 50);
            sign.setRGBColorFill(0, 0, 255);
            sign.moveTo(10, 10); sign.curveTo(30, 40, 60, 40, 90, 10); sign.fill();
            ap.addTemplate(sign, 0, 0);
        }), 1);
        PdfAnnotation second = new PdfAnnotation(writer, new Rectangle(100, 100, 200, 200));
        second.put(PdfName.SUBTYPE, PdfName.SQUARE);
        second.setColor(BaseColor.RED);
        // The only annotation on page 2; tests use it to check that items stay on their own page.
        stamper.addAnnotation(second, 2);
        // Closing the stamper writes the file; nothing is on disk before this.
        stamper.close();
        return file;
    }

    /** Waits until the loader has read the file's annotations into the viewer's lists. */
    static void awaitLoaded(PdfViewActivity viewer) throws Exception {
        // Page 1's square plus page 2's square make two box annotations; the non-empty inkSigns
        // list means the filled-curve stamp has been read as well.
        TestSupport.await(() -> viewer.boxAnnots.size() == 2 && !viewer.inkSigns.isEmpty());
    }

    /** Pixels of the bitmap inside the rectangle whose colour passes the test. */
    static int pixels(Bitmap bitmap, int left, int top, int right, int bottom, java.util.function.IntPredicate colour) {
        int count = 0;
        for (int y = top; y < bottom; y++)
            for (int x = left; x < right; x++)
                if (colour.test(bitmap.getPixel(x, y))) count++;
        return count;
    }

    /**
     * Needs red above 200 and at least 60 over both green and blue, so white (255,255,255) and
     * yellow (255,255,0) highlights both fail while pure red passes.
     */
    static final java.util.function.IntPredicate RED = c -> Color.red(c) > 200 && Color.red(c) - Color.green(c) > 60 && Color.red(c) - Color.blue(c) > 60;

    @Test
    public void annotationsInTheFileAreLoadedAndDrawnOnTheirPages() throws Exception {
        PdfViewActivity viewer = TestSupport.openViewer(annotated("load.pdf", null)).get();
        awaitLoaded(viewer);
        // the free text without appearance is skipped, the one whose text sets no colour is black
        assertEquals(1, viewer.freeTexts.size());
        assertEquals("Typed note", viewer.freeTexts.get(0).text);
        assertEquals(Color.BLACK, viewer.freeTexts.get(0).color);
        assertEquals("APPROVED", viewer.callouts.get(0).text);
        assertEquals(Color.BLUE, viewer.callouts.get(0).color);
        assertEquals(3, viewer.freeHandStrokes.get(0).points.size());
        assertEquals(Color.BLUE, viewer.freeHandStrokes.get(0).color);
        assertEquals(0, viewer.boxAnnots.get(0).page);
        assertEquals(1, viewer.boxAnnots.get(1).page);
        assertEquals(3, viewer.textMarkups.size());
        // The loop in annotated adds kinds 0, 1, 2 in iText's numbering, so the viewer's own codes
        // come out as 0, 2, 1 for the same three.
        assertEquals(java.util.Arrays.asList(0, 2, 1), java.util.Arrays.asList(viewer.textMarkups.get(0).markupType,
                viewer.textMarkups.get(1).markupType, viewer.textMarkups.get(2).markupType)); // highlight, underline, strike-out
        assertEquals(0xC80000FF, viewer.inkSigns.get(0).color);
        Bitmap page = TestSupport.draw(viewer.pdfView, null);
        // the square of page 1 (base 161,130 - 215,184) drawn green; the red square of page 2 not drawn on page 1
        assertTrue(Color.green(page.getPixel(188, 130)) > 200 && Color.red(page.getPixel(188, 130)) < 100);
        // The ink's low point (150,650) maps to about x 150*0.54 = 81 and y (842-650)*0.54 = 104,
        // the tip of the blue V.
        assertTrue(Color.blue(page.getPixel(80, 103)) > 200 && Color.red(page.getPixel(80, 103)) < 100);
        // With the same scale, page 2's square (100..200 by 100..200) would cover about x 54..108
        // and y 347..401 here, which this area checks for red.
        assertEquals(0, pixels(page, 50, 340, 110, 400, RED));
        assertTrue(RED.test(page.getPixel(255, 305))); // the image stamp
    }

    @Test
    public void tappedAnnotationIsRemovedAndTheRemovalSavedOnBack() throws Exception {
        File pdf = annotated("remove.pdf", null);
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        awaitLoaded(viewer);
        AnnotationTextTest.editBar(viewer);
        // The centre of the green square, (188, (130+184)/2 = 157), picks it for removal.
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_DOWN, 188, 157);
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_UP, 188, 157);
        assertEquals(PdfViewActivity.AnnotationType.RECT.typeCode, viewer.selectedAnnot.typeCode);
        assertEquals(View.VISIBLE, viewer.clearButton.getVisibility());
        viewer.clearButton.performClick();
        viewer.clearButton.performClick(); // nothing more to remove: the page-2 square stays
        assertEquals(1, viewer.boxAnnots.size());
        assertEquals(1, viewer.boxAnnots.get(0).page);
        assertEquals(View.GONE, viewer.clearButton.getVisibility());
        PdfArray page1 = AnnotationDrawTest.savedAnnots(viewer, pdf);
        // Page 1 started with ten: two free texts, four stamps counted with the image and curve
        // stamps, one ink, one square and three markups.
        assertEquals(9, page1.size()); // ten less the square
        for (int i = 0; i < page1.size(); i++) assertNotEquals(PdfName.SQUARE, page1.getAsDict(i).getAsName(PdfName.SUBTYPE));
        // Page 2 is read straight from the saved file, so its square must have survived the save.
        assertEquals(PdfName.SQUARE, new PdfReader(pdf.getPath()).getPageN(2).getAsArray(PdfName.ANNOTS).getAsDict(0).getAsName(PdfName.SUBTYPE));
    }

    @Test
    public void backSavesNewItemsAndTheFileReopensWithThem() throws Exception {
        PdfViewActivity viewer = AnnotationTextTest.openLines("reopen.pdf");
        viewer.drawButton.performClick();
        AnnotationDrawTest.drag(viewer, 40, 200, 120, 260);
        // The drag after this button makes the box item whose bounds are checked after reopening.
        viewer.highlightButton.performClick();
        AnnotationDrawTest.drag(viewer, 150, 200, 250, 300);
        AnnotationTextTest.markupBar(viewer, R.id.bthili);
        AnnotationTextTest.select(viewer, 10, 22, 100, 32);
        AnnotationTextTest.addText(viewer, 60, 350, "Note one");
        TestSupport.draw(viewer.getWindow().getDecorView(), "annotations.png"); // looked at by eye
        File pdf = new File(viewer.getCacheDir(), "reopen.pdf");
        // Called only so the viewer writes its items into the file; the returned array is not
        // needed here.
        AnnotationDrawTest.savedAnnots(viewer, pdf);
        PdfViewActivity again = TestSupport.openViewer(pdf).get();
        TestSupport.await(() -> again.pdfDocument != null && !again.freeTexts.isEmpty());
        TestSupport.settle();
        // each item back where it was drawn, in the base space of the page shown
        assertEquals(2, again.freeHandStrokes.get(0).points.size());
        // A stroke from a plain drag keeps just its two ends, (40,200) and (120,260).
        assertEquals(40, again.freeHandStrokes.get(0).points.get(0).point.x, 0.1f);
        assertEquals(260, again.freeHandStrokes.get(0).points.get(1).point.y, 0.1f);
        RectF box = again.boxAnnots.get(0).bounds;
        assertArrayEquals(new float[]{150, 200, 250, 302.69f}, new float[]{box.left, box.top, box.right, box.bottom}, 0.05f); // bottom saved 5 points lower
        assertEquals(0, again.textMarkups.get(0).markupType);
        // The top 24.4 follows the first text line (y 24-30), not the drag start at 22, so the
        // highlight comes from the text boxes rather than the finger.
        assertEquals(24.4f, again.textMarkups.get(0).items.get(0).bounds.top, 0.1f);
        assertEquals("Note one", again.freeTexts.get(0).text);
    }

    @Test
    public void removeAllOfThePageRewritesTheProtectedFileAndReloadsIt() throws Exception {
        File pdf = annotated("locked.pdf", "secret");
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The file is encrypted, so the viewer asks for the password before it loads any
        // annotations.
        TestSupport.findView(prompt.getWindow().getDecorView(), EditText.class).setText("secret");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitLoaded(viewer);
        viewer.menuFab.performClick();
        viewer.removeAnnotsFab.performClick();
        // Polls until only page 2's square is left and no markups remain, meaning the rewritten
        // file was loaded again.
        TestSupport.await(() -> viewer.boxAnnots.size() == 1 && viewer.textMarkups.isEmpty());
        assertEquals(viewer.getString(R.string.annotsremoved), AnnotationTextTest.toastText());
        assertEquals(1, viewer.boxAnnots.get(0).page); // the page-2 square, read again from the rewritten file
        PdfReader saved = new PdfReader(pdf.getPath(), "secret".getBytes());
        // Page 1 keeps an ANNOTS array, but with nothing in it.
        assertEquals(0, saved.getPageN(1).getAsArray(PdfName.ANNOTS).size());
        assertEquals(1, saved.getPageN(2).getAsArray(PdfName.ANNOTS).size());
    }

    @Test
    public void exportedPageShowsTheAnnotationsOfThatPageOnly() throws Exception {
        PdfViewActivity viewer = TestSupport.openViewer(TestSupport.makePdf("export.pdf", "Page one", "Page two")).get();
        AnnotationTextTest.editBar(viewer);
        TestSupport.await(() -> !viewer.textBoxes.isEmpty());
        AnnotationTextTest.markupBar(viewer, R.id.bthili);
        AnnotationTextTest.select(viewer, 10, 22, 100, 32);
        viewer.drawButton.performClick();
        AnnotationDrawTest.drag(viewer, 100, 200, 200, 250);
        int[] reds = new int[2];
        for (int page = 0; page < 2; page++) {
            // Page numbers typed here are 1-based, so the loop enters 1 then 2.
            viewer.pageNumInput.setText(String.valueOf(page + 1));
            viewer.menuFab.performClick();
            viewer.exportImageFab.performClick();
            // The started activity is a chooser whose EXTRA_INTENT holds the share of the image.
            Intent shared = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("image/*", shared.getType());
            // Each export writes img.jpg in the external files directory, so it is read back
            // before the next page overwrites it.
            Bitmap image = BitmapFactory.decodeFile(new File(viewer.getExternalFilesDir(null), "img.jpg").getPath());
            reds[page] = pixels(image, 0, 0, image.getWidth(), image.getHeight(), RED);
        }
        assertTrue(reds[0] > 500); // the red ink and the highlight of page 1
        assertEquals(0, reds[1]);
    }

    @Test
    public void stampShapesLoadApartAndItemsWithoutColourLoadBlack() throws Exception {
        File plain = TestSupport.makePdf("plain-shapes.pdf", "Page one");
        File pdf = new File(plain.getParentFile(), "shapes.pdf");
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(pdf));
        PdfWriter writer = stamper.getWriter();
        stamper.addAnnotation(stamp(stamper, new Rectangle(400, 150, 500, 200), ap -> {
            PdfTemplate sign = ap.createTemplate(100, 50);
            sign.setRGBColorFill(0, 0, 255);
            sign.moveTo(10, 10); sign.curveTo(30, 40, 60, 40, 90, 10); sign.fill();
            sign.moveTo(10, 30); sign.curveTo(30, 50, 60, 50, 90, 30); sign.fill();
            // The red rectangle has no curve points and is expected to add no third shape.
            sign.setRGBColorFill(255, 0, 0); sign.rectangle(0, 0, 20, 20); sign.fill(); // a shape of no points
            ap.addTemplate(sign, 0, 0);
        }), 1);
        stamper.addAnnotation(PdfAnnotation.createInk(writer, new Rectangle(100, 640, 200, 700), "", new float[][]{{100, 700, 150, 650}}), 1);
        PdfAnnotation square = new PdfAnnotation(writer, new Rectangle(300, 500, 400, 600));
        square.put(PdfName.SUBTYPE, PdfName.SQUARE);
        stamper.addAnnotation(square, 1);
        stamper.addAnnotation(PdfAnnotation.createMarkup(writer, new Rectangle(50, 400, 250, 420), null, 0,
                new float[]{50, 400, 250, 400, 50, 420, 250, 420}), 1);
        stamper.close();
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        TestSupport.await(() -> viewer.textMarkups.size() == 1);
        // two filled shapes, each with its own points and the colour set before them
        assertEquals(2, viewer.inkSigns.size());
        // The second shape is a move point plus a curve's two control points and end point: 1 + 3
        // = 4.
        assertEquals(4, viewer.inkSigns.get(1).points.size());
        assertEquals(0xC80000FF, viewer.inkSigns.get(1).color);
        TestSupport.draw(viewer.pdfView, null);
        // no /C: black
        assertEquals(1, viewer.textMarkups.size());
        assertEquals(Color.BLACK, viewer.freeHandStrokes.get(0).color);
        assertEquals(Color.BLACK, viewer.boxAnnots.get(0).color);
        assertEquals(Color.BLACK, viewer.textMarkups.get(0).color);
    }

    @Test
    public void saveThatCannotWriteTheFileSaysSoAndClosesIt() throws Exception {
        PdfViewActivity viewer = AnnotationTextTest.openLines("full.pdf");
        viewer.drawButton.performClick();
        AnnotationDrawTest.drag(viewer, 40, 200, 120, 260);
        // On Linux every write to /dev/full fails with no space left, so the save cannot complete.
        FileOutputStream full = new FileOutputStream("/dev/full"); // storage with no room left
        // Robolectric hands this stream to the viewer whenever it opens fileUri for writing.
        shadowOf(viewer.getContentResolver()).registerOutputStream(viewer.fileUri, full);
        viewer.onBackPressed();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null
                && AnnotationTextTest.toastText().equals(viewer.getString(R.string.saverr)));
        assertEquals(viewer.getString(R.string.saverr), AnnotationTextTest.toastText());
        // The save failed, so the unsaved-changes flag must stay set.
        assertTrue(viewer.dirty);
        // An invalid descriptor shows the viewer closed the stream even though writing failed.
        assertFalse(full.getFD().valid());
    }
}
