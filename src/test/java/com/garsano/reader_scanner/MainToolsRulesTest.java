package com.garsano.reader_scanner;

import static com.garsano.reader_scanner.MainToolsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.garsano.reader_scanner.stubs.TestDocumentsProvider;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The rules the page tools rest on: page ranges, N-up placement, the password branches (split part bounds: MainToolsTest). */
@RunWith(RobolectricTestRunner.class)
public class MainToolsRulesTest {

    @Test
    public void pageRangesAreSortedWithZeroAsOneReversedRangesSwappedAndPagesPastTheEndSkipped() throws Exception {
        File doc = pdf("report.pdf", "1", "2", "3", "4", "5", "6", "7");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.extract);
        ok("5,2-3,0,7-6,9,2");
        File pages = save(main, "extractpages.pdf");
        recorded(main, 2);
        assertEquals("1\n2\n2\n3\n5\n6\n7\n", texts(pages));

        // An empty entry in the list: the error, and the dialog closes.
        rowMenu(main, 0, R.id.extract);
        ok("1,,3");
        save(main, "extractpages.pdf");
        TestSupport.await(() -> !main.progressDialog.isShowing());
        assertEquals(main.getString(R.string.processerr), lastToast());
    }

    /** Each placed page of the sheet: {scale, x, y} from the content stream's "s 0 0 s x y cm /Xf Do". */
    static List<float[]> placements(File pdf) throws Exception {
        String content = new String(new PdfReader(pdf.getPath()).getPageContent(1), "ISO-8859-1");
        Matcher m = Pattern.compile("([-\\d.]+) 0 0 ([-\\d.]+) ([-\\d.]+) ([-\\d.]+) cm\\s*/Xf\\d+ Do").matcher(content);
        List<float[]> found = new ArrayList<>();
        while (m.find()) {
            found.add(new float[]{Float.parseFloat(m.group(1)), Float.parseFloat(m.group(3)), Float.parseFloat(m.group(4))});
        }
        return found;
    }

    @Test
    public void nUpSheetsTurnForTwoAndFillRowsFromTheTopForSixteen() throws Exception {
        String[] texts = new String[16];
        for (int i = 0; i < 16; i++) texts[i] = "page " + (i + 1);
        File doc = pdf("report.pdf", texts);
        MainActivity main = start(doc);

        // 2 a sheet: an A4 sheet turned sideways, two pages side by side, each fitted and centred in its half.
        rowMenu(main, 0, R.id.upcopy);
        File two = save(main, "n-upcopy.pdf");
        ok(null);
        recorded(main, 2);
        PdfReader reader = new PdfReader(two.getPath());
        assertEquals(8, reader.getNumberOfPages());
        assertEquals(842, reader.getPageSize(1).getWidth(), 1);
        List<float[]> placed = placements(two);
        assertEquals(2, placed.size());
        assertEquals(595f / 842, placed.get(0)[0], 0.001);
        assertEquals(0.27, placed.get(0)[1], 0.05);
        assertEquals(421.27, placed.get(1)[1], 0.05);
        assertEquals(0, placed.get(1)[2], 0.05);

        // 16 a sheet: a portrait sheet of 4 x 4 cells, page 1 top left, page 6 second row, page 16 bottom right.
        Files.delete(two.toPath());
        rowMenu(main, 0, R.id.upcopy);
        File sixteen = save(main, "n-upcopy.pdf");
        inDialog(NumberPicker.class).setValue(3);
        ok(null);
        recorded(main, 3);
        reader = new PdfReader(sixteen.getPath());
        assertEquals(1, reader.getNumberOfPages());
        assertEquals(595, reader.getPageSize(1).getWidth(), 1);
        placed = placements(sixteen);
        assertEquals(16, placed.size());
        assertEquals(0.25, placed.get(0)[0], 0.001);
        assertEquals(0, placed.get(0)[1], 0.05);
        assertEquals(631.5, placed.get(0)[2], 0.05);
        assertEquals(148.75, placed.get(5)[1], 0.05);
        assertEquals(421, placed.get(5)[2], 0.05);
        assertEquals(446.25, placed.get(15)[1], 0.05);
        assertEquals(0, placed.get(15)[2], 0.05);
    }

    @Test
    public void passwordBranches() throws Exception {
        File secret = locked("locked.pdf", "pw", "1", "2");
        File broken = new File(secret.getParentFile(), "broken.pdf");
        Files.write(broken.toPath(), "not a pdf".getBytes());
        File owned = locked("owned.pdf", "", "1");
        MainActivity main = start(secret, broken, owned);

        // Protecting or printing a file that needs a password, or any tool on an unreadable file: an error, nothing asked.
        rowMenu(main, 0, R.id.encrypt);
        assertEquals(main.getString(R.string.processerr), lastToast());
        rowMenu(main, 0, R.id.print);
        assertEquals(main.getString(R.string.printerrencrypted), lastToast());
        rowMenu(main, 1, R.id.extract);
        assertEquals(main.getString(R.string.openerr), lastToast());
        assertNull(started(main));

        // Cancel in the password dialog: the tool does not go on.
        rowMenu(main, 0, R.id.compress);
        assertEquals(main.getString(R.string.passinfo), title());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.settle();
        assertNull(started(main));

        // A wrong password (compress) or an empty one (N-up): the tool fails to open the file, shows the error, writes nothing.
        String[] passwords = {"wrong", ""};
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            rowMenu(main, 0, i == 0 ? R.id.compress : R.id.upcopy);
            ok(passwords[i]);
            File out = save(main, i == 0 ? "compressed.pdf" : "n-upcopy.pdf");
            if (i == 1) ok(null);
            TestSupport.await(() -> lastToast() != null);
            assertEquals(main.getString(R.string.processerr), lastToast());
            assertEquals(0, out.length());
            Files.delete(out.toPath());
        }
        // Split with a wrong password: the error alone (no "saved at" message), and no parts.
        ShadowToast.reset();
        rowMenu(main, 0, R.id.split);
        ok("wrong");
        answer(main, started(main), new Intent().setData(TestDocumentsProvider.tree()));
        ok("1");
        TestSupport.await(() -> !main.progressDialog.isShowing());
        TestSupport.settle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(lastToast().contains("password"));
        assertEquals(0, new File(secret.getParentFile(), "split_files").list().length);
        assertEquals(3, main.displayFiles.size());

        // Protecting a file that has only an owner password: iText may not rewrite it, so the error, and the dialog closes.
        rowMenu(main, 2, R.id.encrypt);
        save(main, "encrypted.pdf");
        ok("x");
        TestSupport.await(() -> !main.progressDialog.isShowing());
        assertEquals(main.getString(R.string.processerr), lastToast());
        assertEquals(3, main.displayFiles.size());
    }

    @Test
    public void splitWithAnEmptyStepShowsTheErrorAndWritesNoParts() throws Exception {
        File doc = pdf("report.pdf", "1", "2", "3");
        MainActivity main = start(doc);
        rowMenu(main, 0, R.id.split);
        answer(main, started(main), new Intent().setData(TestDocumentsProvider.tree()));
        ok("");
        TestSupport.await(() -> !main.progressDialog.isShowing());
        TestSupport.settle();
        assertFalse(main.progressDialog.isShowing());
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(lastToast().startsWith(main.getString(R.string.filesavedat)));
        assertFalse(new File(doc.getParentFile(), "split_files").exists());
    }
}
