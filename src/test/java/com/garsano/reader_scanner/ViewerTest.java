/*
 * Drives PdfViewActivity end to end: a PDF reaches MainActivity either as a shared VIEW intent or
 * as a recorded list row that is tapped, and the intent MainActivity starts with is replayed into
 * a newly built viewer. Helpers make encrypted PDFs, fill in the password prompt and feed
 * synthetic touch streams. The tests then check the opened document, label, page index, zoom and
 * drawn pixels. Between steps the helpers read state shared across the run: the app database and
 * Robolectric's latest dialog and toast.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.FileDatabase;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The viewing jobs of PdfViewActivity, each started from MainActivity (a row tap or a shared PDF). */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** Another app hands the PDF to MainActivity (VIEW of a content Uri); returns MainActivity. */
    static ActivityController<MainActivity> handToMain(File pdf) throws Exception {
        // Granted before setup, as TestSupport.startMain does.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The read grant flag is the one a sharing app sets on a content Uri.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(TestSupport.shareUri(pdf), "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return Robolectric.buildActivity(MainActivity.class, view).setup();
    }

    /** Builds the viewer MainActivity started for the shared PDF; waits for it when the file opens without a password. */
    static ActivityController<PdfViewActivity> openShared(File pdf, boolean wait) throws Exception {
        MainActivity main = handToMain(pdf).get();
        // A shared PDF makes MainActivity start the viewer for a result; that recorded intent
        // builds the viewer here.
        return viewer(shadowOf(main).getNextStartedActivityForResult().intent, wait);
    }

    static ActivityController<PdfViewActivity> viewer(Intent started, boolean wait) throws Exception {
        ActivityController<PdfViewActivity> viewer = Robolectric.buildActivity(PdfViewActivity.class, started).setup();
        // With wait false the condition holds at once and the looper is idled just once, which
        // suits a file that shows a password prompt instead of opening.
        TestSupport.await(() -> !wait || viewer.get().pdfDocument != null);
        return viewer;
    }

    /** The list of MainActivity holding one row for the PDF; a tap on the row starts the viewer. */
    static Intent tapRow(File pdf) throws Exception {
        // The table is emptied so the row at child 0 is this PDF's.
        new FileDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("tblfiles", null, null);
        TestSupport.record(pdf.getName(), TestSupport.shareUri(pdf), 0);
        MainActivity main = TestSupport.startMain().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        TestSupport.layout(list);
        list.getChildAt(0).performClick();
        // A row tap starts the viewer with a plain start, not one for a result.
        return shadowOf(main).getNextStartedActivity();
    }

    /** A finger drag on the view from (x0,y0) to (x1,y1) in steps, slow or quick (a fling). */
    static void drag(View view, float x0, float y0, float x1, float y1, boolean quick) {
        // Every event shares the down time t; event times advance by step.
        long t = SystemClock.uptimeMillis();
        long step = quick ? 10 : 60;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Eight moves at eighths of the way; the eighth lands on (x1, y1).
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * step, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 8, y0 + (y1 - y0) * i / 8, 0));
        }
        // The lift comes 5 ms after the last move for a quick drag and 500 ms after it for a slow
        // one, which decides whether it reads as a fling.
        long end = t + 8 * step + (quick ? 5 : 500);
        view.dispatchTouchEvent(MotionEvent.obtain(t, end, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    static String label(PdfViewActivity activity) {
        return activity.label.getText().toString();
    }

    /** A one-page PDF whose user password is given, made with iText (AES through BouncyCastle). */
    static File encrypted(String name, String password, String text) throws Exception {
        // A plain copy is made first and PdfStamper writes its encrypted form next to it.
        File plain = TestSupport.makePdf("plain-" + name, text);
        File file = new File(plain.getParentFile(), name);
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(file));
        // The user password comes from the argument, the owner password is fixed, and no
        // permissions are granted.
        stamper.setEncryption(password.getBytes(), "owner".getBytes(), 0, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        return file;
    }

    /** The password prompt the viewer shows, its text field filled in. */
    static AlertDialog passwordPrompt(String typed) throws Exception {
        // The prompt appears only after the viewer's open attempt, so this waits until an
        // AlertDialog is both latest and showing.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText under the dialog's decor view is the password field.
        TestSupport.findView(dialog.getWindow().getDecorView(), EditText.class).setText(typed);
        return dialog;
    }

    @Test
    public void encryptedDocumentOpensWithTheRightPassword() throws Exception {
        PdfViewActivity viewer = openShared(encrypted("locked.pdf", "secret", "Hidden words"), false).get();
        passwordPrompt("secret").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> viewer.pdfDocument != null);
        // The viewer keeps the password that opened the file.
        assertEquals("secret", viewer.password);
        assertEquals(1, viewer.pdfView.getPageCount());
        assertEquals(View.VISIBLE, viewer.pageNumInput.getVisibility());
        assertEquals("1 / 1", label(viewer));
        assertTrue(viewer.pdfDocument.isEncrypted());
        // pdfDocument is an iText PdfReader, whose pages count from 1.
        assertTrue(PdfTextExtractor.getTextFromPage(viewer.pdfDocument, 1).contains("Hidden words"));
    }

    @Test
    public void dragFlingAndDoubleTapMoveAndZoomTheCurrentPageWhoseTilesMeetWithoutSeams() throws Exception {
        File plain = TestSupport.makePdf("plain-three.pdf", "one", "two", "three");
        File pdf = new File(plain.getParentFile(), "three.pdf");
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(pdf));
        // Page three gets a red block at x 50..545 and y 100..700 in PDF points, measured from the
        // bottom.
        PdfContentByte block = stamper.getOverContent(3);
        block.setColorFill(new BaseColor(0xD0, 0x28, 0x28));
        block.rectangle(50, 100, 495, 600);
        block.fill();
        stamper.close();
        PdfViewActivity viewer = openShared(pdf, true).get();
        PDFView view = viewer.pdfView;
        float x = view.getWidth() / 2f, h = view.getHeight();
        // A slow drag up by 70% of the height moves from the first page to the second.
        drag(view, x, h * 0.9f, x, h * 0.2f, false);
        assertEquals(1, viewer.currentPage);
        assertEquals("2 / 3", label(viewer));
        float before = view.getCurrentYOffset();
        drag(view, x, h * 0.9f, x, h * 0.5f, true);
        // The fling is stepped in 16 ms frames and drawn each frame so it advances, for at most
        // 100 frames or until the scroller stops.
        for (int i = 0; i < 100 && view.scroller.flinging; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            TestSupport.draw(viewer.getWindow().getDecorView(), null);
        }
        // The fling must carry the view beyond the 40% of height the finger moved.
        assertTrue(view.getCurrentYOffset() < before - h * 0.4f);
        assertEquals(2, viewer.currentPage);
        assertEquals("3 / 3", label(viewer));
        long t = SystemClock.uptimeMillis();
        // Two taps 100 ms apart at the centre make a double tap.
        for (long down : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, h / 2, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, h / 2, 0));
        }
        // 600 ms lets the zoom animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(PDFView.MID_ZOOM, view.getZoom(), 0.01f);
        assertEquals(2, viewer.currentPage);
        // every pixel inside the red block is the block's colour, also where 256 px tiles join
        Bitmap shown = TestSupport.draw(view, null);
        RectF page = view.pageRect(2);
        int inside = 0, lighter = 0;
        // The block spans 142..742 from the top of an 842-point page and 50..545 across 595; the
        // checked box keeps 18 and 8 points in vertically and 10 across, clipped to the view.
        for (int row = (int) Math.max(0, page.top + page.height() * 160 / 842); row < Math.min(h, page.top + page.height() * 734 / 842); row++) {
            for (int col = (int) Math.max(0, page.left + page.width() * 60 / 595); col < Math.min(view.getWidth(), page.left + page.width() * 535 / 595); col++) {
                inside++;
                // The block's fill has green 0x28 = 40, so green above 60 marks a lighter pixel,
                // such as a gap between tiles.
                if (Color.green(shown.getPixel(col, row)) > 60) lighter++;
            }
        }
        // More than 10000 pixels ensures enough of the block was on screen.
        assertTrue(inside > 10000);
        assertEquals(0, lighter);
    }

    @Test
    public void theLastPageViewedComesBackOnReopenAndRotation() throws Exception {
        File pdf = TestSupport.makePdf("again.pdf", "one", "two", "three");
        ActivityController<PdfViewActivity> first = viewer(tapRow(pdf), true);
        // Typing 3 moves to page index 2, which the reopened viewer must restore.
        first.get().pageNumInput.setText("3");
        // The first viewer is torn down fully before the row is tapped again.
        first.pause().stop().destroy();
        ActivityController<PdfViewActivity> again = viewer(tapRow(pdf), true);
        assertEquals(2, again.get().currentPage);
        assertEquals("3 / 3", label(again.get()));
        again.get().pageNumInput.setText("2");
        // Landscape qualifiers and recreate go through a configuration change, and the page set
        // just before it must survive.
        RuntimeEnvironment.setQualifiers("+land");
        again.recreate();
        TestSupport.await(() -> again.get().pdfDocument != null);
        assertEquals(1, again.get().currentPage);
        assertEquals(1, again.get().pdfView.getCurrentPage());
        assertEquals("2 / 3", label(again.get()));
    }

    @Test
    public void searchShowsTheFirstPageHoldingTheTextAndItsHit() throws Exception {
        PdfViewActivity viewer = openShared(TestSupport.makePdf("find.pdf", "alpha", "beta needle", "gamma needle"), true).get();
        SearchView search = viewer.searchView;
        // Clicking the search button expands the SearchView so a query can be submitted.
        search.findViewById(androidx.appcompat.R.id.search_button).performClick();
        search.setQuery("needle", true);
        // page 0 holds only alpha, so the first page holding needle is index 1.
        TestSupport.await(() -> viewer.currentPage == 1);
        assertEquals(1, viewer.textSegments.size());
        // The hit's pageIndex is 2 while currentPage is 1, so hits carry iText's 1-based page
        // numbers.
        assertEquals(2, viewer.textSegments.get(0).pageIndex);
        Bitmap page = TestSupport.draw(viewer.pdfView, null);
        RectF r = viewer.pdfView.pageRect(1);
        Rectangle hit = viewer.textSegments.get(0).rect;
        int yellow = 0, area = 0;
        // Hit fractions are measured from the page bottom, so the screen y of a fraction f is top
        // + (1 - f) * height.
        for (float y = r.top + (1 - hit.getTop()) * r.height(); y < r.top + (1 - hit.getBottom()) * r.height(); y++) {
            for (float x = r.left + hit.getLeft() * r.width(); x < r.left + hit.getRight() * r.width(); x++, area++) {
                int c = page.getPixel((int) x, (int) y);
                // Strong red with blue under 200 counts as highlight, and more than half of the
                // box must be highlighted.
                if (Color.red(c) > 200 && Color.blue(c) < 200) yellow++;
            }
        }
        assertTrue(area > 50 && yellow > area / 2);
        // A query with no match shows a toast and leaves the page where it was.
        search.setQuery("absent", true);
        TestSupport.await(() -> ShadowToast.getLatestToast() != null);
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.txtsms);
        assertEquals("Not found: \"absent\"", toast.getText().toString());
        assertEquals(1, viewer.currentPage);
    }

    @Test
    public void nightModeAndHorizontalSwipeFromTheSettings() throws Exception {
        PdfViewActivity viewer = openShared(TestSupport.makePdf("night.pdf", "one", "two"), true).get();
        PDFView view = viewer.pdfView;
        // The point is 5 pixels above the view's bottom, on the page's white background in day
        // mode.
        int x = view.getWidth() / 2, y = view.getHeight() - 5;
        assertEquals(Color.WHITE, TestSupport.draw(view, null).getPixel(x, y));
        viewer.findViewById(R.id.setting).performClick();
        TestSupport.tapMenuItem(R.id.nightmode);
        assertTrue(viewer.nightMode);
        // Night mode draws the same spot black.
        assertEquals(Color.BLACK, TestSupport.draw(view, null).getPixel(x, y));
        viewer.findViewById(R.id.setting).performClick();
        TestSupport.tapMenuItem(R.id.swipehor);
        TestSupport.await(() -> !view.swipeVertical && view.pdfFile != null);
        // Side by side, the second page starts one view width to the right.
        assertEquals(view.getWidth(), view.pageRect(1).left, 1f);
        // A slow drag from right to left over 80% of the width moves to the second page.
        drag(view, view.getWidth() * 0.9f, y / 2f, view.getWidth() * 0.1f, y / 2f, false);
        assertEquals(1, viewer.currentPage);
        assertEquals("2 / 2", label(viewer));
    }
}
