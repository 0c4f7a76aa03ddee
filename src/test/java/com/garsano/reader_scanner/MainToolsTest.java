/*
 * Runs each page tool of the document list against PDFs and images placed in
 * TestDocumentsProvider's storage, then reads the written files back with iText. start records the
 * documents and waits for their rows, and rowMenu taps a tool in a row's more menu. The tool then
 * shows dialogs or system pickers, which the test answers through ok, answer and save in exactly
 * the order that tool asks. save checks that the app asked to create a document with the expected
 * title, creates it in the provider and returns its File. recorded and lastToast read the outcome
 * from the list and from the latest toast.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.print.ILayoutResultCallback;
import android.print.IPrintDocumentAdapter;
import android.print.IPrintManager;
import android.print.IWriteResultCallback;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.FileDatabase;

import com.garsano.reader_scanner.stubs.TestDocumentsProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.exceptions.BadPasswordException;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.parser.ImageRenderInfo;
import com.itextpdf.text.pdf.parser.Matrix;
import com.itextpdf.text.pdf.parser.PdfReaderContentParser;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.itextpdf.text.pdf.parser.RenderListener;
import com.itextpdf.text.pdf.parser.TextRenderInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The page tools of the document list, each run from MainActivity's start on documents made for the run. */
@RunWith(RobolectricTestRunner.class)
public class MainToolsTest {

    /** A PDF of one page per text in the device's document storage. */
    static File pdf(String name, String... pages) throws Exception {
        // The PDF is moved into the folder that TestDocumentsProvider.install returns, where uriOf
        // can address it as a document Uri.
        File file = new File(TestDocumentsProvider.install(), name);
        Files.move(TestSupport.makePdf(name, pages).toPath(), file.toPath());
        return file;
    }

    /** Starts the app with these documents recorded in its list (as earlier runs recorded them). */
    static MainActivity start(File... docs) throws Exception {
        // install runs even with no documents, because the image and download tests start from an
        // empty list and still write through the provider.
        TestDocumentsProvider.install();
        // Each document is recorded under its file name, with its place in the array as its order.
        for (int i = 0; i < docs.length; i++) TestSupport.record(docs[i].getName(), TestDocumentsProvider.uriOf(docs[i]), i);
        MainActivity main = TestSupport.startMain().get();
        // Waits until displayFiles holds one entry per document, before any row is touched.
        TestSupport.await(() -> main.displayFiles.size() == docs.length);
        return main;
    }

    /** Taps the row's more button, then the item of the popup menu it opens. */
    static void rowMenu(MainActivity main, int row, int itemId) throws Exception {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        TestSupport.layout(list);
        // getChildAt uses the laid-out child index, which equals the row position while the list
        // sits at its top.
        list.getChildAt(row).findViewById(R.id.btmore).performClick();
        TestSupport.tapMenuItem(itemId);
        // Lets the tool's first step, whether a dialog, a picker or a toast, appear before the
        // caller looks for it.
        TestSupport.settle();
    }

    /** The intent the app started for a result (a picker or the save dialog). */
    static Intent started(MainActivity main) {
        // Each call takes the next pending intent, so repeated calls see later ones; when none is
        // pending the result is null.
        ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /**
     * Always answers RESULT_OK; cancelled pickers are covered in MainScreenTest by calling
     * receiveResult directly.
     */
    static void answer(MainActivity main, Intent picker, Intent data) throws Exception {
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, data);
        TestSupport.settle();
    }

    /** Answers the app's save dialog (ACTION_CREATE_DOCUMENT) the way the system picker does; returns the document. */
    static File save(MainActivity main, String title) throws Exception {
        // Fails at once if the tool asked anything other than a create-document picker with this
        // suggested title.
        Intent picker = started(main);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals(title, picker.getStringExtra(Intent.EXTRA_TITLE));
        // The document is created in the provider under the title. The returned File names the
        // same document in its folder, so the caller can read the bytes the app writes through the
        // Uri.
        answer(main, picker, new Intent().setData(TestDocumentsProvider.create(title)));
        return new File(TestDocumentsProvider.install(), title);
    }

    /** The view of this type in the latest dialog. */
    static <T extends View> T inDialog(Class<T> type) {
        return TestSupport.findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type);
    }

    /** Types the text (when given) into the latest dialog and presses its OK button. */
    static void ok(String text) throws Exception {
        // With null nothing is typed, for dialogs that have no text field, such as the N-up sheet
        // picker.
        if (text != null) inDialog(EditText.class).setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling after OK lets the next dialog, picker or background job start.
        TestSupport.settle();
    }

    /**
     * Reads the latest AlertDialog's title, which is how the password dialog is told apart from a
     * tool's own dialog.
     */
    static String title() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Waits until the new document is the list's last row, and returns its name as the row shows it. */
    static String recorded(MainActivity main, int rows) throws Exception {
        // displayFiles is what the list shows. The row at rows - 1 is read after a layout pass, so
        // the text returned is what the user sees, for example "copy.pdf" after a duplicate.
        TestSupport.await(() -> main.displayFiles.size() == rows);
        assertEquals(rows, main.displayFiles.size());
        RecyclerView list = main.findViewById(R.id.recyclerView);
        TestSupport.layout(list);
        return ((TextView) list.getChildAt(rows - 1).findViewById(R.id.txt_filename)).getText().toString();
    }

    /** The text of the latest toast: the app's own toast layout, or a plain text toast. */
    static String lastToast() {
        // Null when no toast has been shown since the last reset.
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // A toast with the app's custom view keeps its text in txtsms; without a view, the shadow
        // holds the text of a plain toast.
        return toast.getView() != null ? ((TextView) toast.getView().findViewById(R.id.txtsms)).getText().toString()
                : ShadowToast.getTextOfLatestToast();
    }

    /** The text of each page, one line a page. */
    static String texts(File pdf) throws Exception {
        // Each page's text is trimmed and ended with a newline, so a document of pages "one" and
        // "two" gives "one\ntwo\n".
        PdfReader reader = new PdfReader(pdf.getPath());
        StringBuilder texts = new StringBuilder();
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            texts.append(PdfTextExtractor.getTextFromPage(reader, page).trim()).append('\n');
        }
        return texts.toString();
    }

    /** An image file of the size and colour in the device's storage. */
    static File image(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so the picture is one flat colour at the given pixel size.
        bitmap.eraseColor(color);
        return TestSupport.store(name, bitmap);
    }

    /**
     * Returns the first image stream on a page.
     */
    static PdfDictionary firstImage(PdfReader reader, int page) {
        PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        // Takes the first key in the page's XObject resources. Its stream dictionary holds the
        // image's Width, Height and Filter, and the pages checked here each hold one image.
        return xobjects.getAsStream(xobjects.getKeys().iterator().next());
    }

    @Test
    public void duplicateWritesACopyAndRecordsIt() throws Exception {
        File doc = pdf("report.pdf", "one", "two");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.duplicate);
        File copy = save(main, "copy.pdf");
        // The copy shows up as a second row under the title it was saved with.
        assertEquals("copy.pdf", recorded(main, 2));
        // The copy must match the source byte for byte, not just in its text.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(copy.toPath()));
        assertEquals("one\ntwo\n", texts(copy));
    }

    @Test
    public void imagesBecomeOnePdfPageEachWithinTheMarginsAndOtherFilesAreLeftOut() throws Exception {
        MainActivity main = start();
        File wide = image("wide.png", 400, 300, Color.RED);
        // A text file sits between the two pictures in the selection; it must be left out, which
        // leaves two pages.
        File notes = new File(wide.getParentFile(), "notes.txt");
        Files.write(notes.toPath(), "not a picture".getBytes());
        File tall = image("tall.jpg", 400, 1000, Color.BLUE);
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab2).performClick();
        Intent picker = started(main);
        // The image entry of the floating menu opens a picker for any image type.
        assertEquals("image/*", picker.getType());
        ClipData picked = ClipData.newRawUri("images", TestDocumentsProvider.uriOf(wide));
        picked.addItem(new ClipData.Item(TestDocumentsProvider.uriOf(notes)));
        picked.addItem(new ClipData.Item(TestDocumentsProvider.uriOf(tall)));
        Intent data = new Intent();
        data.setClipData(picked);
        answer(main, picker, data);
        File result = save(main, "result.pdf");
        assertEquals("result.pdf", recorded(main, 1));
        PdfReader reader = new PdfReader(result.getPath());
        assertEquals(2, reader.getNumberOfPages());
        // Page 1 holds the 400 x 300 picture and page 2 the 400 x 1000 one, each stored at its
        // pixel size.
        assertEquals(400, firstImage(reader, 1).getAsNumber(PdfName.WIDTH).intValue());
        assertEquals(1000, firstImage(reader, 2).getAsNumber(PdfName.HEIGHT).intValue());
        // The list of picked image paths is emptied once the PDF is written.
        assertTrue(main.imagePaths.isEmpty());
        // the tall picture is fitted to the height within the A4 page's 36 pt margins, and drawn on the page
        Matrix[] placed = new Matrix[1];
        // Only renderImage records anything: the image's matrix, where I22 is the drawn height and
        // I32 the distance from the page's bottom.
        new PdfReaderContentParser(reader).processContent(2, new RenderListener() {
            public void beginTextBlock() {}
            public void renderText(TextRenderInfo info) {}
            public void endTextBlock() {}
            public void renderImage(ImageRenderInfo info) { placed[0] = info.getImageCTM(); }
        });
        float bottom = placed[0].get(Matrix.I32), height = placed[0].get(Matrix.I22);
        // 842 less two 36-point margins is 770. The picture is 2.5 times taller than wide, so at
        // that height it is 308 points wide, well inside 595 - 72 = 523; the height therefore sets
        // the fit.
        assertEquals(842 - 72, height, 0.5);
        assertTrue(bottom >= 0 && bottom + height <= 842);
    }

    @Test
    public void downloadsTheTypedAddressAndRecordsIt() throws Exception {
        File source = TestSupport.makePdf("served.pdf", "from the web");
        TestSupport.shareUri(source); // empties FileProvider's cache of earlier tests' folders
        byte[] served = Files.readAllBytes(source.toPath());
        // A local HTTP server on a free port serves the PDF at /doc.pdf and answers 404 for any
        // other path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/doc.pdf");
            // Length -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? served.length : -1);
            if (found) exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        try {
            String site = "http://127.0.0.1:" + server.getAddress().getPort();
            MainActivity main = start();
            main.findViewById(R.id.fab).performClick();
            // Three addresses in turn: text that is not a URL, a path the server lacks, and the
            // PDF. The first two must show the download error and add no row.
            for (String address : new String[]{"no address", site + "/missing.pdf", site + "/doc.pdf"}) {
                ShadowToast.reset();
                main.findViewById(R.id.fab4).performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.edit_url)).setText(address);
                dialog.findViewById(R.id.btok).performClick();
                // Each attempt is done once a toast has appeared and the progress dialog is
                // closed.
                TestSupport.await(() -> ShadowToast.getLatestToast() != null && !main.progressDialog.isShowing());
                if (!address.endsWith("doc.pdf")) {
                    assertEquals(main.getString(R.string.downerr), lastToast());
                    assertEquals(0, main.displayFiles.size());
                }
            }
            // The saved name is read from the new row, then looked for under mydownloads in the
            // app's external files folder. The toast must give that path, and the file must hold
            // the bytes the server sent.
            String name = recorded(main, 1);
            File saved = new File(main.getExternalFilesDir(null), "mydownloads/" + name);
            assertEquals("File saved at: " + saved, lastToast());
            assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        } finally {
            // Stops the server at once, with no delay, even when an assertion failed.
            server.stop(0);
        }
    }

    @Test
    public void renameChangesTheRowTheDatabaseAndTheFile() throws Exception {
        File doc = pdf("report.pdf", "one");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.rename);
        // The rename dialog offers the name without its .pdf extension.
        assertEquals("report", inDialog(EditText.class).getText().toString());
        ok("summary");
        assertEquals(main.getString(R.string.updatesucc), lastToast());
        // Typing "summary" gives summary.pdf, shown in the same row.
        assertEquals("summary.pdf", recorded(main, 1));
        File renamed = new File(doc.getParentFile(), "summary.pdf");
        // The file itself is renamed in the provider's folder, not just the row.
        assertTrue(renamed.exists() && !doc.exists());
        assertEquals("summary.pdf", main.files.get(0).fileName);
        List<app.pdf.FileEntry> stored = new FileDatabase(main).loadFiles();
        assertEquals("summary.pdf", stored.get(0).fileName);
        // The saved entry now holds the renamed document's Uri as its path.
        assertEquals(TestDocumentsProvider.uriOf(renamed).toString(), stored.get(0).filePath);
    }

    @Test
    public void shareSendsTheDocumentAndPrintWritesItsBytes() throws Exception {
        File doc = pdf("report.pdf", "one");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/pdf", share.getType());
        assertEquals(TestDocumentsProvider.uriOf(doc), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // The send intent grants read access to the Uri, so the receiving app can open the
        // document.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The print system (absent here) is stood in for by a print service that takes the job.
        Map<String, Object[]> calls = new HashMap<>();
        // The PrintManager is built on a proxy IPrintManager, and the activity's base context
        // returns it for PRINT_SERVICE, so the app's print call is recorded in calls under
        // "print".
        PrintManager printing = new PrintManager(main, fake(IPrintManager.class, calls), 0, Process.myUid());
        ((ShadowContextImpl) Shadow.extract(main.getBaseContext())).setSystemService(Context.PRINT_SERVICE, printing);
        rowMenu(main, 0, R.id.print);
        // The print job's name is the app's name followed by " Document".
        assertEquals(main.getString(R.string.app_name) + " Document", calls.get("print")[0]);
        IPrintDocumentAdapter job = (IPrintDocumentAdapter) calls.get("print")[1];
        // The adapter is driven as the print system would drive it: start, then layout, then write
        // into a file descriptor.
        job.start();
        job.layout(null, new PrintAttributes.Builder().build(), fake(ILayoutResultCallback.class, calls), null, 1);
        File printed = new File(main.getCacheDir(), "printed.pdf");
        job.write(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE), fake(IWriteResultCallback.class, calls), 2);
        TestSupport.await(() -> calls.containsKey("onWriteFinished"));
        assertTrue(calls.containsKey("onLayoutFinished"));
        // The written file must equal the source document byte for byte.
        assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(printed.toPath()));

        // The document is gone by the next write: the job is told that writing failed.
        Files.delete(doc.toPath());
        // printed.pdf exists from the first write, so it is opened without MODE_CREATE.
        job.write(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(printed,
                ParcelFileDescriptor.MODE_READ_WRITE), fake(IWriteResultCallback.class, calls), 3);
        TestSupport.await(() -> calls.containsKey("onWriteFailed"));
        assertTrue(calls.containsKey("onWriteFailed"));
    }

    /** A stand-in for a system interface: records each call's arguments by method name. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object[]> calls) {
        // Each call stores its arguments under its method name, replacing any earlier call of the
        // same name.
        return (T) java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.put(method.getName(), args);
            // hashCode answers 0 and equals compares by identity; every other method returns null.
            return method.getName().equals("hashCode") ? 0 : method.getName().equals("equals") ? proxy == args[0] : null;
        });
    }

    @Test
    public void nUpCopyPutsFourPagesOnEachSheet() throws Exception {
        File doc = pdf("report.pdf", "1", "2", "3", "4", "5");
        MainActivity main = start(doc);
        // In this test the row's N-up tool asks for the save location before the sheet size.
        rowMenu(main, 0, R.id.upcopy);
        File copy = save(main, "n-upcopy.pdf");
        // Picker value 2 gives four pages a sheet. Five pages then make two portrait A4 sheets 595
        // points wide, with pages 1 to 4 on the first.
        inDialog(NumberPicker.class).setValue(2);
        ok(null);
        assertEquals("n-upcopy.pdf", recorded(main, 2));
        PdfReader reader = new PdfReader(copy.getPath());
        assertEquals(2, reader.getNumberOfPages());
        assertEquals(595, reader.getPageSize(1).getWidth(), 1);
        assertEquals("1 2 3 4", PdfTextExtractor.getTextFromPage(reader, 1).replaceAll("\\s+", " ").trim());
    }

    @Test
    public void splitWritesPartsOfNPagesIntoThePickedFolder() throws Exception {
        File doc = pdf("report.pdf", "1", "2", "3", "4", "5");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.split);
        Intent picker = started(main);
        // Split asks for a folder through a document-tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        answer(main, picker, new Intent().setData(TestDocumentsProvider.tree()));
        // A step of 2 on five pages gives parts that start at pages 1, 3 and 5, each named file_
        // plus its first page number, in split_files beside the document.
        ok("2");
        TestSupport.await(() -> lastToast() != null);
        // The success toast names the folder by the path of the tree Uri's "docs" document.
        assertEquals(main.getString(R.string.filesavedat) + DocumentsContract.buildDocumentUriUsingTree(
                TestDocumentsProvider.tree(), "docs").getPath(), lastToast());
        // Parts start at pages 1, 1+n, ...; the last one holds what is left. They are not added to the list.
        File parts = new File(doc.getParentFile(), "split_files");
        assertEquals(3, parts.list().length);
        assertEquals("1\n2\n", texts(new File(parts, "file_1.pdf")));
        assertEquals("3\n4\n", texts(new File(parts, "file_3.pdf")));
        assertEquals("5\n", texts(new File(parts, "file_5.pdf")));
        assertEquals(1, main.displayFiles.size());
    }

    @Test
    public void extractCopiesTheTypedPages() throws Exception {
        File doc = pdf("report.pdf", "1", "2", "3", "4", "5", "6");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.extract);
        // Page 1 and the range 3 to 5, written in order. The page list is typed before the save
        // dialog opens.
        ok("1,3-5");
        File pages = save(main, "extractpages.pdf");
        assertEquals("extractpages.pdf", recorded(main, 2));
        assertEquals("1\n3\n4\n5\n", texts(pages));
    }

    @Test
    public void compressReencodesImagesAsJpeg() throws Exception {
        File png = image("photo.png", 300, 200, Color.GREEN);
        File doc = new File(png.getParentFile(), "photos.pdf");
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(doc));
        document.open();
        document.add(com.itextpdf.text.Image.getInstance(png.getPath()));
        document.close();
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.compress);
        // The compressed copy is listed as a second row.
        File small = save(main, "compressed.pdf");
        assertEquals("compressed.pdf", recorded(main, 2));
        PdfDictionary image = firstImage(new PdfReader(small.getPath()), 1);
        // The rewritten image carries the DCTDecode filter, which is JPEG, and keeps its 300-pixel
        // width.
        assertEquals(PdfName.DCTDECODE, image.getAsName(PdfName.FILTER));
        assertEquals(300, image.getAsNumber(PdfName.WIDTH).intValue());
    }

    @Test
    public void protectWritesAPasswordProtectedCopy() throws Exception {
        File doc = pdf("report.pdf", "one", "two");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.encrypt);
        File locked = save(main, "encrypted.pdf");
        // For protect the save dialog comes first, and the password after it.
        ok("secret");
        assertEquals("encrypted.pdf", recorded(main, 2));
        // Without a password the copy cannot be opened: BadPasswordException is thrown.
        assertThrows(BadPasswordException.class, () -> new PdfReader(locked.getPath()));
        // With "secret" the copy opens, is still marked encrypted, and page 2 reads "two".
        PdfReader reader = new PdfReader(locked.getPath(), "secret".getBytes());
        assertTrue(reader.isEncrypted());
        assertEquals("two", PdfTextExtractor.getTextFromPage(reader, 2).trim());
    }

    /** A PDF protected with this password (as user and owner password). */
    static File locked(String name, String password, String... pages) throws Exception {
        // The plain PDF is written first, then stamped into the provider's folder under the given
        // name.
        File plain = TestSupport.makePdf("plain-" + name, pages);
        File file = new File(TestDocumentsProvider.install(), name);
        PdfStamper stamper = new PdfStamper(new PdfReader(plain.getPath()), new FileOutputStream(file));
        // The same bytes are used as user and owner password, with AES-128 and printing allowed.
        // An empty password gives a file that opens without one.
        stamper.setEncryption(password.getBytes(), password.getBytes(), PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
        stamper.close();
        return file;
    }

    @Test
    public void protectedInputAsksForItsPasswordThenTheJobRunsWithIt() throws Exception {
        File doc = locked("locked.pdf", "pw", "1", "2", "3");
        MainActivity main = start(doc);
        // On a locked file, extract first shows the password dialog, identified by its passinfo
        // title.
        rowMenu(main, 0, R.id.extract);
        assertEquals(main.getString(R.string.passinfo), title());
        // "pw" opens the file, and then the tool's own page dialog follows.
        ok("pw");
        // Only page 2 is asked for, so the saved file holds that single page.
        ok("2");
        File pages = save(main, "extractpages.pdf");
        assertEquals("extractpages.pdf", recorded(main, 2));
        assertEquals("2\n", texts(pages));
    }
}
