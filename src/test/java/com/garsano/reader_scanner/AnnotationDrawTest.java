/*
 * Draws annotations through the viewer's edit overlay with simulated touches and checks what the
 * saved PDF holds. The cases are ink from a drag in draw mode, and a square with a grey rubber
 * band in rectangle mode. Colour and width chosen in the colour dialog must apply to both earlier
 * and later items. A document with an appended update must be rewritten smaller when all its
 * annotations are removed. savedAnnots presses Back and waits for the save toast, so each drawing
 * test reads the file only after the save. floats and drag are also used by AnnotationRulesTest.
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
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.garsano.reader_scanner.colorview.CustomView;
import com.garsano.reader_scanner.stubs.TestDocumentsProvider;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Ink, rectangles, colour and width, drawn in the viewer MainActivity opens for a shared A4 PDF (shown 320 wide:
 * base space 320 x 452.84), read back from the file Back saves.
 */
@RunWith(RobolectricTestRunner.class)
public class AnnotationDrawTest {

    /** Back, then the annotations of page 1 of the file once the save has written it and said so. */
    static PdfArray savedAnnots(PdfViewActivity viewer, File pdf) throws Exception {
        // Back starts the save.
        viewer.onBackPressed();
        // The file is opened only once the toast with the save message has appeared.
        TestSupport.await(() -> ShadowToast.getLatestToast() != null
                && AnnotationTextTest.toastText().equals(viewer.getString(R.string.savdrawing)));
        // getPageN counts from 1 in iText, so this is the first page.
        return new PdfReader(pdf.getPath()).getPageN(1).getAsArray(PdfName.ANNOTS);
    }

    public static float[] floats(PdfArray array) {
        // asDoubleArray, then a cast for each value, since assertArrayEquals compares float arrays
        // with a float delta.
        double[] values = array.asDoubleArray();
        float[] result = new float[values.length];
        for (int i = 0; i < values.length; i++) result[i] = (float) values[i];
        return result;
    }

    /** A finger down at (x0,y0), moved to (x1,y1) and lifted there, on the edit overlay. */
    public static void drag(PdfViewActivity viewer, float x0, float y0, float x1, float y1) {
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_DOWN, x0, y0);
        // The move and the lift share one point, so the path ends exactly there.
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_MOVE, x1, y1);
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_UP, x1, y1);
    }

    @Test
    public void dragInDrawModeIsSavedAsInk() throws Exception {
        File pdf = TestSupport.makePdf("ink.pdf", "Hello world");
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        AnnotationTextTest.editBar(viewer);
        viewer.drawButton.performClick();
        // Base-space drag: 32 maps to 59.5, 96 to 178.5, 45 to 758.33 and 90 to 674.66, the ink
        // list checked below.
        drag(viewer, 32, 45, 96, 90);
        PdfDictionary ink = savedAnnots(viewer, pdf).getAsDict(0);
        assertEquals(PdfName.INK, ink.getAsName(PdfName.SUBTYPE));
        // With nothing chosen, the pen is red (1,0,0) and the saved width is 4.
        assertArrayEquals(new float[]{1, 0, 0}, floats(ink.getAsArray(PdfName.C)), 0.01f);
        assertEquals(4, ink.getAsDict(PdfName.BS).getAsNumber(PdfName.W).floatValue(), 0.01f);
        // x * 595 / 320, y flipped: 842 - y * 842 / 452.84
        assertArrayEquals(new float[]{59.5f, 758.33f, 178.5f, 674.66f}, floats(ink.getAsArray(PdfName.INKLIST).getAsArray(0)), 0.05f);
    }

    @Test
    public void dragInRectangleModeShowsARubberBandAndIsSavedAsSquare() throws Exception {
        File pdf = TestSupport.makePdf("rect.pdf", "Hello world");
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        AnnotationTextTest.editBar(viewer);
        viewer.highlightButton.performClick();
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_DOWN, 32, 45);
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_MOVE, 160, 135);
        TestSupport.settle();
        // Draws the overlay to a bitmap after the move but before the lift, while the band is
        // still showing.
        android.graphics.Bitmap band = TestSupport.draw(viewer.drawingView, null);
        assertEquals(0xAAC0C0C0, band.getPixel(96, 45)); // the grey band's top edge
        // A point inside the band is transparent, so the band is an outline, not a fill.
        assertEquals(0, band.getPixel(96, 90));
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_UP, 160, 135);
        PdfDictionary square = savedAnnots(viewer, pdf).getAsDict(0);
        assertEquals(PdfName.SQUARE, square.getAsName(PdfName.SUBTYPE));
        // x 32 maps to 59.5 and 160 to 297.5; the top 45 maps to 758.33.
        assertArrayEquals(new float[]{59.5f, 585.98f, 297.5f, 758.33f}, floats(square.getAsArray(PdfName.RECT)), 0.05f);
        assertArrayEquals(new float[]{1, 0, 0}, floats(square.getAsArray(PdfName.C)), 0.01f);
        assertEquals(4, square.getAsDict(PdfName.BS).getAsNumber(PdfName.W).floatValue(), 0.01f);
    }

    @Test
    public void colourAndWidthRestyleTheLastShapeAndStrokeAndLaterOnes() throws Exception {
        File pdf = TestSupport.makePdf("colour.pdf", "Hello world");
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        AnnotationTextTest.editBar(viewer);
        viewer.highlightButton.performClick();
        // A square first, then one ink stroke, both drawn in the default style before the dialog
        // opens.
        drag(viewer, 32, 45, 160, 135);
        viewer.drawButton.performClick();
        drag(viewer, 40, 200, 100, 220);
        viewer.colorButton.performClick();
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CustomView wheel = dialog.findViewById(R.id.colorPickerView);
        // Touching the wheel a fifth of the way down its centre line picks a colour, checked below
        // to be other than red.
        TestSupport.touch(wheel, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 5f);
        ((SeekBar) dialog.findViewById(R.id.seekstrokewith)).setProgress(20);
        int picked = wheel.getColorSelected();
        assertNotEquals(Color.RED, picked);
        // OK copies the picked colour to penColor.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertEquals(picked, viewer.penColor);
        viewer.colorButton.performClick(); // a width moved, then cancelled, is not kept
        TestSupport.settle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekstrokewith)).setProgress(30);
        // Cancel discards the move to 30, so strokeWidth keeps the 20 set before.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertEquals(20, viewer.strokeWidth);
        // A third item, drawn after the change.
        drag(viewer, 40, 300, 100, 320);
        PdfArray annots = savedAnnots(viewer, pdf);
        assertEquals(3, annots.size()); // ink, ink, square
        // Colour components as fractions of 255, the scale of the C array.
        float[] rgb = {Color.red(picked) / 255f, Color.green(picked) / 255f, Color.blue(picked) / 255f};
        // Every item, whether drawn before the dialog or after it, carries the picked colour and
        // width 10. The file holds half of the strokeWidth of 20.
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(rgb, floats(annots.getAsDict(i).getAsArray(PdfName.C)), 0.01f);
            assertEquals(10, annots.getAsDict(i).getAsDict(PdfName.BS).getAsNumber(PdfName.W).floatValue(), 0.01f);
        }
        assertEquals(PdfName.SQUARE, annots.getAsDict(2).getAsName(PdfName.SUBTYPE));
    }

    @Test
    public void removeAllOfThePageLeavesNoBytesOfTheLongerFileInStorage() throws Exception {
        // a document in the device's storage whose square was added as an update, as other apps save one
        File pdf = new File(TestDocumentsProvider.install(), "updated.pdf");
        // The stamper's last argument, true, appends the square as an incremental update, so the
        // file grows past the plain one.
        PdfStamper stamper = new PdfStamper(new PdfReader(TestSupport.makePdf("plain.pdf", "Hello world").getPath()),
                new FileOutputStream(pdf), '\0', true);
        PdfAnnotation square = new PdfAnnotation(stamper.getWriter(), new Rectangle(100, 100, 200, 200));
        square.put(PdfName.SUBTYPE, PdfName.SQUARE);
        stamper.addAnnotation(square, 1);
        stamper.close();
        // Length with the update; the file after removal must be shorter than this.
        long before = pdf.length();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // Opens the document through MainActivity by a view intent with the provider's Uri.
        // MainActivity then starts the viewer for a result.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(TestDocumentsProvider.uriOf(pdf), "application/pdf");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        PdfViewActivity viewer = ViewerTest.viewer(shadowOf(main).getNextStartedActivityForResult().intent, true).get();
        viewer.menuFab.performClick();
        viewer.removeAnnotsFab.performClick();
        TestSupport.await(() -> ShadowToast.getLatestToast() != null
                && AnnotationTextTest.toastText().equals(viewer.getString(R.string.annotsremoved)));
        PdfReader saved = new PdfReader(pdf.getPath());
        // The file is shorter than before and is read without a rebuilt cross-reference table, so
        // no bytes of the longer file are left past the new end. The page keeps an annotation
        // array, but an empty one.
        assertTrue(pdf.length() < before);
        assertFalse(saved.isRebuilt());
        assertEquals(0, saved.getPageN(1).getAsArray(PdfName.ANNOTS).size());
    }
}
