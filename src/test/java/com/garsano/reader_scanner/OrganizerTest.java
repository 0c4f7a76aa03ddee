/*
 * These Robolectric tests drive the page organizer the way a user reaches it. pickArrangePages
 * records a PDF, starts MainActivity and taps "Arrange pages" in that file's row menu.
 * openOrganizer then builds PageOrganizerActivity from the intent main started and waits for its
 * grid. The drag, labels, save and pageTexts helpers move cells, read the grid and check the
 * exported file with iText. The main and started fields link the two activities, so a test can
 * hand the organizer's result back to the main activity that opened it.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The page organizer, opened as the user opens it: a file row's menu, "Arrange pages". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w720dp-h1280dp")
public class OrganizerTest {
    /**
     * Set by each pickArrangePages call; tests read the activities it started and feed results
     * back to it.
     */
    MainActivity main;
    /**
     * The organizer intent main started; saveWritesTheNewFileAndMainRecordsIt returns the
     * organizer's result to main under it, so it must come from the same open.
     */
    Intent started;

    /** Records file in the list, starts the app and picks "Arrange pages" in the file's row menu. */
    void pickArrangePages(File file) throws Exception {
        // The file is recorded before main starts, and the loop below needs its row among the
        // list's children.
        TestSupport.record(file.getName(), TestSupport.shareUri(file), 0);
        main = TestSupport.startMain().get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Rows exist only after layout; if none appear, frames fails its assertion after its 200
        // rounds.
        frames(() -> list.getChildCount() > 0);
        // Only visible children are searched, and every row whose name matches has its more button
        // clicked, so duplicate names click more than once.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.txt_filename);
            if (name.getText().toString().equals(file.getName())) list.getChildAt(i).findViewById(R.id.btmore).performClick();
        }
        // Tapped after the loop, so the open popup must be the one from the matching row's button.
        TestSupport.tapMenuItem(R.id.arrpages);
    }

    /** The organizer MainActivity started for the file, with its grid filled. */
    ActivityController<PageOrganizerActivity> openOrganizer(File file, int pageCount) throws Exception {
        pickArrangePages(file);
        // This consumes the recorded start, so a later call sees the next start, not this one.
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        // The organizer is built from this intent, which must carry action "actionselect" and the
        // file's share Uri as the string extra "filepath".
        assertEquals(PageOrganizerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("actionselect", started.getAction());
        assertEquals(TestSupport.shareUri(file).toString(), started.getStringExtra("filepath"));
        // setup runs create, start and resume, so the activity is laid out before the grid is
        // polled.
        ActivityController<PageOrganizerActivity> organizer =
                Robolectric.buildActivity(PageOrganizerActivity.class, started).setup();
        RecyclerView grid = organizer.get().findViewById(R.id.recyclerView);
        // Waiting for the exact child count with no pending layout ensures each page's cell is
        // bound and placed before tests touch it.
        frames(() -> grid.getChildCount() == pageCount && !grid.isLayoutRequested());
        return organizer;
    }

    /** Lets the main looper run, with the clock moving so that layout passes happen, until done. */
    static void frames(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 20 ms of looper time, about 4 s. The real sleep lets work on other
        // threads post back to the main looper.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked again after the loop, so a timeout fails here and not in a later, less clear
        // assertion.
        assertTrue(done.getAsBoolean());
    }

    /** Long-presses the cell at position from, drags it in steps onto (a little past) the cell at to, and lifts. */
    static void drag(RecyclerView grid, int from, int to) throws InterruptedException {
        // Both cells must be bound, or findViewHolderForAdapterPosition returns null and this
        // throws.
        View a = grid.findViewHolderForAdapterPosition(from).itemView;
        View b = grid.findViewHolderForAdapterPosition(to).itemView;
        // Touch points are the cell centres, in the grid's own coordinates.
        float x0 = a.getLeft() + a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f;
        float x1 = b.getLeft() + b.getWidth() / 2f, y1 = b.getTop() + b.getHeight() / 2f;
        // while the cell is held, frames come as the clock moves, so that edge scrolling runs a frame at a time
        ShadowChoreographer.setPaused(true);
        // Every event reuses this down time, which marks them as one gesture.
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // A full second of looper time with the finger still passes the long-press timeout, so the
        // drag begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Each step adds a tenth of the way, so twelve steps end 20% past the target's centre. For
        // example, with x0 = 500 and x1 = 100, the last x is 500 - 1.2*400 = 20.
        for (int i = 1; i <= 12; i++) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Frames are unpaused before the lift so the drop's work can run while frames() polls.
        ShadowChoreographer.setPaused(false);
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y1, 0));
        // the drop has ended when the held cell is white again
        frames(() -> a.getBackground() instanceof ColorDrawable && ((ColorDrawable) a.getBackground()).getColor() == Color.WHITE
                && !grid.isLayoutRequested());
    }

    /** The page numbers the grid shows, in grid order. */
    static List<String> labels(RecyclerView grid) {
        List<String> labels = new ArrayList<>();
        // Every adapter position is read, so every cell must be bound; the grids in these tests
        // fit in the window.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // Each label is the page's original number, so after a move the labels show old
            // numbers in the new order.
            TextView number = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.pageNumber);
            labels.add(number.getText().toString());
        }
        return labels;
    }

    /** Taps the save button and answers the create-document picker with out. */
    static void save(PageOrganizerActivity organizer, File out) throws Exception {
        // The organizer is expected to answer submit with a create-document picker titled
        // "organized_.pdf".
        organizer.findViewById(R.id.submit).performClick();
        Intent picker = shadowOf(organizer).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("organized_.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        // Answers as the picker would, with out's share Uri as the chosen location.
        shadowOf(organizer).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestSupport.shareUri(out)));
        frames(() -> !organizer.progressDialog.isShowing());
    }

    /** The text of each page of a PDF. */
    static List<String> pageTexts(File pdf) throws Exception {
        // iText numbers pages from 1, hence the loop bounds.
        PdfReader reader = new PdfReader(pdf.getPath());
        List<String> texts = new ArrayList<>();
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            // Trimmed so whitespace around the extracted text does not upset comparisons with
            // strings like "Alpha".
            texts.add(PdfTextExtractor.getTextFromPage(reader, i).trim());
        }
        reader.close();
        return texts;
    }

    /** A PDF of one page per text, encrypted with an owner password and the given user password. */
    static File protectedPdf(String name, String userPassword, String... texts) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        // Encryption is set before open, as PdfWriter requires. An empty user password lets the
        // file open without a prompt while the owner password still limits it to printing.
        writer.setEncryption(userPassword.getBytes(), "owner".getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.STANDARD_ENCRYPTION_128);
        document.open();
        for (String text : texts) {
            // newPage on a still empty page adds nothing, so n texts give exactly n pages.
            document.newPage();
            document.add(new Paragraph(text));
        }
        document.close();
        return file;
    }

    @Test
    public void showsNumberedPageThumbnailsAndOpenErrorForAProtectedFile() throws Exception {
        // Three one-word pages, so each thumbnail has text to render.
        PageOrganizerActivity organizer = openOrganizer(TestSupport.makePdf("three.pdf", "Alpha", "Beta", "Gamma"), 3).get();
        RecyclerView grid = organizer.findViewById(R.id.recyclerView);
        assertEquals(Arrays.asList("1", "2", "3"), labels(grid));
        // The default 720dp-wide window gives two columns; the narrow test checks that 200dp gives
        // one.
        assertEquals(2, organizer.layoutManager.getSpanCount());
        Bitmap thumb = organizer.pages.get(0).bitmap;
        int dark = 0;
        for (int y = 0; y < thumb.getHeight(); y++) {
            for (int x = 0; x < thumb.getWidth(); x++) {
                // The low byte of an ARGB pixel is blue. Below 128 counts as dark, so black text
                // counts and a white background (255) does not.
                if ((thumb.getPixel(x, y) & 0xff) < 128) dark++;
            }
        }
        assertTrue("the page's text is drawn", dark > 0);
        // Writes the rendered window to an image for inspection; it asserts nothing.
        TestSupport.draw(organizer.getWindow().getDecorView(), "organizer-grid.png");

        // A file that needs a user password: MainActivity asks for it, but the renderer cannot open it.
        pickArrangePages(protectedPdf("locked.pdf", "secret", "Locked"));
        // Main asks for the user password in a dialog that holds an EditText.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.findView(dialog.getWindow().getDecorView(), EditText.class).setText("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the posted work records the organizer start read below.
        shadowOf(Looper.getMainLooper()).idle();
        started = shadowOf(main).getNextStartedActivityForResult().intent;
        PageOrganizerActivity locked = Robolectric.buildActivity(PageOrganizerActivity.class, started).setup().get();
        // The error arrives as a custom toast view whose txtsms TextView holds openerr.
        frames(() -> ShadowToast.getLatestToast() != null);
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.txtsms);
        assertEquals(locked.getString(R.string.openerr), message.getText().toString());
        assertTrue(locked.pages.isEmpty());
    }

    @Test
    @Config(qualifiers = "w200dp-h1280dp")
    public void aNarrowWindowGetsOneColumnAndTheGridSeesNoHalfLoadedList() throws Exception {
        // Twelve pages make a load long enough for the poll to catch any partial count.
        String[] texts = new String[12];
        Arrays.fill(texts, "Page");
        pickArrangePages(TestSupport.makePdf("narrow.pdf", texts));
        PageOrganizerActivity organizer = Robolectric.buildActivity(PageOrganizerActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        assertEquals(1, organizer.layoutManager.getSpanCount());
        // The assertion runs on every poll, so any count other than 0 or 12 fails. The adapter
        // must receive all the pages at once.
        frames(() -> {
            int count = organizer.pageAdapter.getItemCount();
            assertTrue("pages seen while loading: " + count, count == 0 || count == texts.length);
            return count == texts.length;
        });
    }

    @Test
    public void dragMovesAPageOverSeveralPlaces() throws Exception {
        PageOrganizerActivity organizer = openOrganizer(TestSupport.makePdf("drag.pdf", "A", "B", "C", "D", "E"), 5).get();
        RecyclerView grid = organizer.findViewById(R.id.recyclerView);
        // Moving the last of five onto the first shifts the rest along: 1,2,3,4,5 becomes
        // 5,1,2,3,4.
        drag(grid, 4, 0);
        assertEquals(Arrays.asList("5", "1", "2", "3", "4"), labels(grid));
        // The backing pages list is reordered as well, not only the cells.
        assertEquals("5", organizer.pages.get(0).name);
    }

    @Test
    public void itemMenuDeletesAPage() throws Exception {
        PageOrganizerActivity organizer = openOrganizer(TestSupport.makePdf("delete.pdf", "Alpha", "Beta", "Gamma"), 3).get();
        RecyclerView grid = organizer.findViewById(R.id.recyclerView);
        // Opens the menu of the cell at position 1, which shows page "2".
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pageMenu).performClick();
        TestSupport.tapMenuItem(R.id.delete);
        // Waits for the removal and the layout that follows it.
        frames(() -> grid.getAdapter().getItemCount() == 2 && !grid.isLayoutRequested());
        assertEquals(Arrays.asList("1", "3"), labels(grid));
    }

    @Test
    public void saveWritesTheNewFileAndMainRecordsIt() throws Exception {
        PageOrganizerActivity organizer = openOrganizer(TestSupport.makePdf("save.pdf", "Alpha", "Beta", "Gamma"), 3).get();
        // Named like the picker's suggested title, which is the name main's list is checked for.
        File out = new File(organizer.getCacheDir(), "organized_.pdf");
        save(organizer, out);
        assertEquals(Arrays.asList("Alpha", "Beta", "Gamma"), pageTexts(out));
        // A successful export finishes the organizer with RESULT_OK.
        assertTrue(organizer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(organizer).getResultCode());
        int before = main.displayFiles.size();
        // Delivers the organizer's result intent to main for the original request, as the system
        // would.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(organizer).getResultIntent());
        assertEquals(before + 1, main.displayFiles.size());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        frames(() -> list.getChildCount() == before + 1 && !list.isLayoutRequested());
        // The new row is appended, so it sits at index before.
        TextView name = list.getChildAt(before).findViewById(R.id.txt_filename);
        assertEquals("organized_.pdf", name.getText().toString());
    }

    @Test
    public void exportKeepsTheGridOrderAfterMovesAndDeletes() throws Exception {
        PageOrganizerActivity organizer = openOrganizer(TestSupport.makePdf("order.pdf", "Alpha", "Beta", "Gamma", "Delta"), 4).get();
        RecyclerView grid = organizer.findViewById(R.id.recyclerView);
        // Moving a page shifts the pages between, it does not swap the two: 1,2,3,4 -> 3,1,2,4.
        drag(grid, 2, 0);
        // The item menu then deletes the page now at that place (page 1), not the one bound there before.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pageMenu).performClick();
        TestSupport.tapMenuItem(R.id.delete);
        frames(() -> grid.getAdapter().getItemCount() == 3 && !grid.isLayoutRequested());
        // 3,1,2,4 minus the page at position 1 leaves 3,2,4.
        assertEquals(Arrays.asList("3", "2", "4"), labels(grid));
        File out = new File(organizer.getCacheDir(), "ordered.pdf");
        save(organizer, out);
        // The export follows the grid order: Gamma, Beta, Delta.
        assertEquals(Arrays.asList("Gamma", "Beta", "Delta"), pageTexts(out));
    }

    @Test
    public void failedExportReportsNoResult() throws Exception {
        // An owner password alone lets the file open and show, but iText may not rewrite it.
        PageOrganizerActivity organizer = openOrganizer(protectedPdf("owned.pdf", "", "Alpha", "Beta"), 2).get();
        // Both pages load even though the file is encrypted.
        assertEquals(2, organizer.pages.size());
        save(organizer, new File(organizer.getCacheDir(), "owned-out.pdf"));
        // On failure the organizer stays open and sets no result, so the code stays at the default
        // RESULT_CANCELED and the intent stays null.
        assertFalse(organizer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(organizer).getResultCode());
        assertNull(shadowOf(organizer).getResultIntent());
    }
}
