/*
 * Drives MainActivity's document list under Robolectric and checks the rows, the database and the
 * files each job leaves behind. The jobs covered are the pickers, row taps and row menus, search,
 * sort, drag, the check boxes, merge, the rate and more menus, and teardown. Documents are written
 * as PDFs and handed over as content Uris through TestSupport.shareUri, and record stores them as
 * an earlier run would before TestSupport.startMain builds the activity. Each picker is answered
 * through the activity's shadow: take the next intent it started for a result, then feed a result
 * back with receiveResult. Results that arrive later are waited for with TestSupport.await and a
 * condition on the files list or the progress dialog.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.FileDatabase;

import com.garsano.reader_scanner.stubs.TestDocumentsProvider;
import app.pdf.FileEntry;

import com.google.android.gms.ads.AdView;
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the document list, each run from MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** A PDF (one page per text) as a content Uri that knows its name, as the pickers hand it out. */
    static Uri doc(String name, String... pages) throws Exception {
        // The file name is also the name the Uri reports, and that name is what the rows and the
        // saved entries show in the assertions below.
        return TestSupport.shareUri(TestSupport.makePdf(name, pages));
    }

    /** What the create-document picker returns: a new empty document of that name. */
    static Uri created(String name) throws Exception {
        // The file is made in the app's cache folder under the given name, so the Uri handed back
        // to the app points at a real, writable file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // This leaves a zero-length file; the app must fill it through the Uri, and pageText later
        // reads the result back from that same Uri.
        file.createNewFile();
        return TestSupport.shareUri(file);
    }

    /** Documents recorded by earlier runs, in this saved order; each a page of its name, dated Dec 01, 02, ... */
    void record(String... names) throws Exception {
        // Each document gets two pages: its own name, then "page 2 of" its name. The merge test
        // depends on this, expecting two such documents to merge into four pages. The loop index
        // goes to TestSupport.record as each document's place, so the first name given is stored
        // first.
        for (int i = 0; i < names.length; i++) TestSupport.record(names[i], doc(names[i], names[i], "page 2 of " + names[i]), i);
    }

    /**
     * Returns the root view of the row at an adapter position, after a layout pass.
     */
    static View row(MainActivity main, int position) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Lays the list out first so that holders are bound; without a bound holder for the
        // position, findViewHolderForAdapterPosition gives null and the next line fails.
        TestSupport.layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names the list shows, top to bottom. */
    static List<String> shown(MainActivity main) throws InterruptedException {
        // Reads the list through its current adapter, so the names follow whatever search filter
        // or sort order the adapter applies at the time.
        RecyclerView list = main.findViewById(R.id.recyclerView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is looked up through row, so the list is laid out again before every read.
            names.add(((TextView) row(main, i).findViewById(R.id.txt_filename)).getText().toString());
        }
        return names;
    }

    /**
     * Returns the document's page count and the trimmed text of one page, joined by a colon.
     */
    static String pageText(Uri document, int page) throws Exception {
        // Reads through the content resolver rather than a file path, so it works on any content
        // Uri the app was handed, such as the create-document result.
        PdfReader reader = new PdfReader(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(document));
        // The page count comes first, so "4:a.pdf" checks both that the merged file has four pages
        // and what page 1 says.
        return reader.getNumberOfPages() + ":" + PdfTextExtractor.getTextFromPage(reader, page).trim();
    }

    /** A one-page PDF with an ink annotation that has no colour entry (the entry is optional). */
    static Uri inked(String name) throws Exception {
        // The file goes into the app's cache folder, next to the other documents these tests make.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("ink"));
        // The ink annotation covers a 100-point square, has an empty title and a single stroke. It
        // is built with no colour given, so the picker test checks that such a document is still
        // added and shown.
        writer.addAnnotation(PdfAnnotation.createInk(writer, new Rectangle(50, 50, 150, 150), "", new float[][]{{50, 50, 150, 150}}));
        document.close();
        return TestSupport.shareUri(file);
    }

    /**
     * Wraps several picked Uris in an intent's ClipData rather than its data field, which is how a
     * multi-select picker answers.
     */
    static Intent picked(ClipData several) {
        Intent data = new Intent();
        data.setClipData(several);
        return data;
    }

    /**
     * Covers both picker answers: one document in the intent's data, then two more in ClipData.
     * All three must end up listed in the order picked.
     */
    @Test
    public void pickerAddsOnePdfOrSeveral() throws Exception {
        MainActivity main = TestSupport.startMain().get();
        // The fab opens the floating menu; fab1 is its PDF entry, which starts an
        // ACTION_OPEN_DOCUMENT picker for application/pdf.
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab1).performClick();
        IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("application/pdf", pick.intent.getType());
        // The first answer carries a single Uri as the intent's data: the inked document.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(inked("one.pdf")));

        main.findViewById(R.id.fab1).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult();
        // newRawUri puts two.pdf in item 0, and addItem appends three.pdf, a document of two
        // pages.
        ClipData several = ClipData.newRawUri("", doc("two.pdf", "2"));
        several.addItem(new ClipData.Item(doc("three.pdf", "3", "3b")));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked(several));
        // Waits until all three rows exist and the progress dialog has closed.
        TestSupport.await(() -> main.files.size() == 3 && !main.progressDialog.isShowing());

        assertFalse(main.progressDialog.isShowing());
        assertEquals(Arrays.asList("one.pdf", "two.pdf", "three.pdf"), shown(main));
        List<FileEntry> saved = main.dbHelper.loadFiles();
        assertEquals(3, saved.size());
        // Entries are saved in the order picked, so the third saved entry is three.pdf.
        assertEquals("three.pdf", saved.get(2).fileName);
        // The thumbnail is stored as encoded image bytes, and they decode to a bitmap 100 pixels
        // high.
        assertEquals(100, BitmapFactory.decodeByteArray(saved.get(2).thumbnail, 0, saved.get(2).thumbnail.length).getHeight());
    }

    @Test
    public void rowTapAndRowMenuOpenShowTheDocumentInTheViewer() throws Exception {
        record("guide.pdf");
        MainActivity main = TestSupport.startMain().get();
        // A tap on the row and the Open item of the row's more menu must start the same action.
        row(main, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PdfViewActivity.class.getName(), open.getComponent().getClassName());
        row(main, 0).findViewById(R.id.btmore).performClick();
        TestSupport.tapMenuItem(R.id.open);
        Intent menuOpen = shadowOf(main).getNextStartedActivity();
        assertEquals(open.getAction(), menuOpen.getAction());
        // The viewer receives the row's stored filePath in the "fpath" extra.
        assertEquals(main.files.get(0).filePath, menuOpen.getStringExtra("fpath"));

        // Starts the viewer with the very intent the row tap produced. Its label reads "1 / 2"
        // because record gave guide.pdf two pages, and its title is the document's name.
        PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, open).setup().get();
        TestSupport.await(() -> "1 / 2".equals(viewer.label.getText().toString()));
        assertEquals("1 / 2", viewer.label.getText().toString());
        assertEquals("guide.pdf", viewer.fileTitle);
    }

    @Test
    public void viewAndSendGoToTheViewerAndTheReturnedFileIsRecorded() throws Exception {
        Uri shared = doc("shared.pdf", "shared");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "application/pdf");
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, shared);
        // The same shared Uri arrives twice, once as ACTION_VIEW data and once as an ACTION_SEND
        // stream. Both times the activity must hand it on, for a result, as ACTION_SEND with
        // EXTRA_STREAM.
        for (Intent intent : new Intent[]{view, send}) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            TestSupport.settle();
            IntentForResult handed = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_SEND, handed.intent.getAction());
            assertEquals(shared, handed.intent.getParcelableExtra(Intent.EXTRA_STREAM));
            PdfViewActivity viewer = Robolectric.buildActivity(PdfViewActivity.class, handed.intent).setup().get();
            TestSupport.await(() -> "1 / 1".equals(viewer.label.getText().toString()));
            // Counts the rows before the viewer returns, so the new row can be found at index
            // before.
            int before = main.files.size();
            viewer.onBackPressed();
            // The viewer's back press sets its result; feeding that result to the main activity
            // appends the returned document at the end of the list.
            shadowOf(main).receiveResult(handed.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
            assertEquals(before + 1, main.files.size());
            assertEquals("shared.pdf", main.files.get(before).fileName);
        }
        // A fresh FileDatabase holds two entries, one from each pass, so each returned document
        // was stored and not only shown.
        assertEquals(2, new FileDatabase(RuntimeEnvironment.getApplication()).loadFiles().size());
    }

    @Test
    public void searchShowsTheRowsWhoseNameHoldsTheTextInAnyCase() throws Exception {
        record("Alpha.pdf", "beta.pdf", "alphabet.pdf");
        MainActivity main = TestSupport.startMain().get();
        SearchView search = main.findViewById(R.id.search);
        // Matching ignores case and looks anywhere in the name. "ALPHA" matches Alpha.pdf and
        // alphabet.pdf, kept in their saved order, but not beta.pdf.
        search.setQuery("ALPHA", false);
        assertEquals(Arrays.asList("Alpha.pdf", "alphabet.pdf"), shown(main));
        search.setQuery("gamma", false);
        assertEquals(0, main.adapter.getItemCount());
        // A query with no match empties the adapter; the empty query brings every row back in
        // saved order.
        search.setQuery("", false);
        assertEquals(Arrays.asList("Alpha.pdf", "beta.pdf", "alphabet.pdf"), shown(main));
    }

    @Test
    public void sortByNameAndByDateEachWay() throws Exception {
        record("b.pdf", "c.pdf", "a.pdf");
        MainActivity main = TestSupport.startMain().get();
        View sort = main.findViewById(R.id.sort);
        // Picking the same sort item twice reverses it: orbynameasc first gives a to c, then c to
        // a.
        sort.performClick();
        TestSupport.tapMenuItem(R.id.orbynameasc);
        assertEquals(Arrays.asList("a.pdf", "b.pdf", "c.pdf"), shown(main));
        sort.performClick();
        TestSupport.tapMenuItem(R.id.orbynameasc);
        assertEquals(Arrays.asList("c.pdf", "b.pdf", "a.pdf"), shown(main));
        sort.performClick();
        // Dates follow the recorded order b, c, a. So date ascending restores that order, and the
        // second pick reverses it to a, c, b.
        TestSupport.tapMenuItem(R.id.orbydateasc);
        assertEquals(Arrays.asList("b.pdf", "c.pdf", "a.pdf"), shown(main));
        sort.performClick();
        TestSupport.tapMenuItem(R.id.orbydateasc);
        assertEquals(Arrays.asList("a.pdf", "c.pdf", "b.pdf"), shown(main));
    }

    @Test
    public void dragMovesARowTwoPlacesSavedOnStopAndRenameThenActsOnItsNewRow() throws Exception {
        String[] names = {"one.pdf", "two.pdf", "three.pdf", "four.pdf"};
        // These documents are recorded with provider Uris, as MainToolsTest does, rather than the
        // shared cache Uris that record uses. This lets rename change the document itself.
        for (int i = 0; i < names.length; i++) TestSupport.record(names[i], TestDocumentsProvider.uriOf(MainToolsTest.pdf(names[i], "1")), i);
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View first = row(main, 0);
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f, height = first.getHeight();
        // The down event reaches the list before the long click, giving the drag a starting point
        // at the first row's centre.
        TestSupport.touch(list, MotionEvent.ACTION_DOWN, x, y);
        first.performLongClick();
        // While dragged, the row's background is the grey 0xFF888888.
        assertEquals(0xFF888888, ((ColorDrawable) first.getBackground()).getColor());
        // Six moves of 0.4 row heights take the finger 2.4 rows down. Laying the list out before
        // each move lets it rebind after each swap, so one.pdf ends at index 2 with two.pdf and
        // three.pdf moved up.
        for (int step = 1; step <= 6; step++) {
            TestSupport.layout(list);
            TestSupport.touch(list, MotionEvent.ACTION_MOVE, x, y + step * 0.4f * height);
        }
        TestSupport.touch(list, MotionEvent.ACTION_UP, x, y + 2.4f * height);
        assertEquals(Arrays.asList("two.pdf", "three.pdf", "one.pdf", "four.pdf"), shown(main));
        row(main, 2).findViewById(R.id.btmore).performClick();
        TestSupport.tapMenuItem(R.id.rename);
        // Rename is typed without an extension; the row at the same place then shows first.pdf.
        MainToolsTest.ok("first");
        assertEquals(Arrays.asList("two.pdf", "three.pdf", "first.pdf", "four.pdf"), shown(main));
        // Stopping the activity saves the new order, and a fresh activity reads it back unchanged
        // from the database.
        controller.pause().stop();

        assertEquals(Arrays.asList("two.pdf", "three.pdf", "first.pdf", "four.pdf"), shown(TestSupport.startMain().get()));
    }

    @Test
    public void checkBoxesShowRemoveForOneAndMergeForTwo() throws Exception {
        record("a.pdf", "b.pdf");
        MainActivity main = TestSupport.startMain().get();
        View remove = main.findViewById(R.id.btremove), merge = main.findViewById(R.id.btmerge);
        // With one checked row, only Remove shows.
        row(main, 0).findViewById(R.id.chk).performClick();
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(View.GONE, merge.getVisibility());
        // A second checked row brings up Merge as well.
        row(main, 1).findViewById(R.id.chk).performClick();
        assertEquals(View.VISIBLE, merge.getVisibility());
        // Unchecking back to one row hides Merge again.
        row(main, 0).findViewById(R.id.chk).performClick();
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(View.GONE, merge.getVisibility());
        // Unchecking the last row hides Remove too.
        row(main, 1).findViewById(R.id.chk).performClick();
        assertEquals(View.GONE, remove.getVisibility());
    }

    @Test
    public void removeDropsTheSelectedRowsFromListAndDatabaseButNotTheFiles() throws Exception {
        record("apple.pdf", "banana.pdf", "cherry.pdf");
        MainActivity main = TestSupport.startMain().get();
        SearchView search = main.findViewById(R.id.search);
        // Only banana.pdf holds "an", so position 0 of the filtered list is banana.pdf.
        search.setQuery("an", false);
        row(main, 0).findViewById(R.id.chk).performClick();
        main.findViewById(R.id.btremove).performClick();
        // Removing it empties the filtered list; with nothing checked any more, Remove is hidden.
        assertEquals(0, main.adapter.getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.btremove).getVisibility());
        search.setQuery("", false);
        // Clearing the search shows the other two rows, and only those two are left in the
        // database.
        assertEquals(Arrays.asList("apple.pdf", "cherry.pdf"), shown(main));
        assertEquals(2, main.dbHelper.loadFiles().size());
        // Only the list entry goes: the document's file in the cache folder is still there.
        assertTrue(new File(main.getCacheDir(), "banana.pdf").exists());
    }

    @Test
    public void mergeWritesTheSelectedPdfsIntoANewRecordedDocument() throws Exception {
        record("a.pdf", "b.pdf");
        MainActivity main = TestSupport.startMain().get();
        row(main, 0).findViewById(R.id.chk).performClick();
        row(main, 1).findViewById(R.id.chk).performClick();
        SearchView search = main.findViewById(R.id.search);
        // Both rows are checked, but the search hides b.pdf. Merge then starts nothing, so it acts
        // only on checked rows that are shown.
        search.setQuery("a.pdf", false);
        main.findViewById(R.id.btmerge).performClick();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        search.setQuery("", false);
        // With the search cleared, Merge asks for a new document with the suggested title
        // result.pdf.
        main.findViewById(R.id.btmerge).performClick();
        IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.intent.getAction());
        assertEquals("result.pdf", create.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri merged = created("merged.pdf");
        shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK, new Intent().setData(merged));
        // The merge is done once a third row exists and the progress dialog has closed.
        TestSupport.await(() -> main.files.size() == 3 && !main.progressDialog.isShowing());

        // Two pages from each document in selection order: page 1 is a.pdf's first page and page 4
        // is b.pdf's second.
        assertEquals("4:a.pdf", pageText(merged, 1));
        assertEquals("4:page 2 of b.pdf", pageText(merged, 4));
        // The merged document is listed after the two it was made from, under the name its Uri
        // reports.
        assertEquals(Arrays.asList("a.pdf", "b.pdf", "merged.pdf"), shown(main));
        // The Uris gathered for the merge are cleared afterwards.
        assertTrue(main.pdfUris.isEmpty());
    }

    @Test
    public void moreMenuAndTheRateDialogShownOnceAfterFourLaunches() throws Exception {
        // launchCount is static, so setting it to 5 before the start makes this launch show the
        // rate dialog. The finally block resets it to 1 so later tests in the same run are not
        // affected.
        MainActivity.launchCount = 5;
        try {
            MainActivity main = TestSupport.startMain().get();
            Dialog rate = ShadowDialog.getLatestDialog();
            assertTrue(rate.isShowing());
            // OK closes the dialog and opens the app's store page.
            rate.findViewById(R.id.btok).performClick();
            assertFalse(rate.isShowing());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.reader_scanner",
                    shadowOf(main).getNextStartedActivity().getDataString());
            // Another start shows no new dialog: the latest dialog is still the first one.
            TestSupport.startMain();
            assertEquals(rate, ShadowDialog.getLatestDialog());

            main.findViewById(R.id.setting).performClick();
            TestSupport.tapMenuItem(R.id.rateapp);
            Dialog asked = ShadowDialog.getLatestDialog();
            // Dislike starts a chooser whose EXTRA_INTENT is a mailto intent carrying the
            // suggestion subject.
            asked.findViewById(R.id.btdislike).performClick();
            Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto:", mail.getDataString());
            assertEquals(main.getString(R.string.sugtext), mail.getStringExtra(Intent.EXTRA_SUBJECT));
            main.findViewById(R.id.setting).performClick();
            TestSupport.tapMenuItem(R.id.rateapp);
            // "No thanks" closes the dialog and starts nothing.
            ShadowDialog.getLatestDialog().findViewById(R.id.btnothank).performClick();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertNull(shadowOf(main).getNextStartedActivity());

            main.findViewById(R.id.setting).performClick();
            TestSupport.tapMenuItem(R.id.moreapp);
            // More apps opens a market search for the publisher.
            assertEquals("market://search?q=pub:ExampleStudio", shadowOf(main).getNextStartedActivity().getDataString());
            main.findViewById(R.id.setting).performClick();
            TestSupport.tapMenuItem(R.id.shareapp);
            // Share app also goes through a chooser; the wrapped intent carries the store link as
            // its text.
            Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://play.google.com/store/apps/details?id=com.example.reader_scanner",
                    share.getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            MainActivity.launchCount = 1;
        }
    }

    @Test
    public void fabMenuOpensAndClosesAdPlaceIsFilledAndDestroyClearsTheCache() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.startMain();
        MainActivity main = controller.get();
        int[] menu = {R.id.fab1, R.id.fab2, R.id.fab3, R.id.fab4,
                R.id.textview_pdf, R.id.textview_image, R.id.textview_txt, R.id.textview_download};
        // Each tap on the fab toggles all four action buttons and their four labels together,
        // between VISIBLE and GONE.
        main.findViewById(R.id.fab).performClick();
        for (int id : menu) assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        main.findViewById(R.id.fab).performClick();
        for (int id : menu) assertEquals(View.GONE, main.findViewById(id).getVisibility());

        // The ad place in the layout is an AdView.
        assertTrue(main.findViewById(R.id.adView) instanceof AdView);

        // A file two levels down, in pages under the external cache folder.
        File cached = new File(main.getExternalCacheDir(), "pages/page1.png");
        cached.getParentFile().mkdirs();
        new FileOutputStream(cached).close();
        controller.pause().stop().destroy();
        // The check is on the parent of pages, the external cache folder itself. Destroy must
        // remove it along with everything in it.
        assertFalse(cached.getParentFile().getParentFile().exists());
    }

    @Test
    public void aCancelledOrEmptyPickAddsNothing() throws Exception {
        record("doc.pdf");
        MainActivity main = TestSupport.startMain().get();
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab1).performClick();
        // The PDF picker is cancelled with no data.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // an image picker that answers OK with no data
        main.findViewById(R.id.fab2).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // Neither answer leads to a further step, such as the save dialog the image flow otherwise
        // starts, and the one recorded row stays alone.
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(1, main.files.size());
    }
}
