package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.itextpdf.text.pdf.PdfArray;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PRStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Text selection, its markups and copy, and free text, in the viewer MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class AnnotationTextTest {

    /** The menu button, then its edit button: the edit bar opens and the page's text is read. */
    public static void editBar(PdfViewActivity viewer) {
        viewer.menuFab.performClick();
        viewer.editModeFab.performClick();
    }

    /** The viewer on a page of four lines (at y 24-30, 34-40, 44-50, 53-59), its edit bar open and text read. */
    public static PdfViewActivity openLines(String name) throws Exception {
        PdfViewActivity viewer = TestSupport.openViewer(
                TestSupport.makePdf(name, "Hello world\nSecond line here\nThird line\nFourth line")).get();
        editBar(viewer);
        TestSupport.await(() -> !viewer.textBoxes.isEmpty());
        return viewer;
    }

    /** Select mode (switched on afresh), then a tap on one button of the markup bar it shows. */
    public static void markupBar(PdfViewActivity viewer, int button) {
        if (viewer.selectMode) viewer.selectTextButton.performClick();
        viewer.selectTextButton.performClick();
        viewer.markupSnackbar.getView().findViewById(button).performClick();
    }

    /** A drag over the page; the page is drawn before the finger lifts, which marks the text under it. */
    public static void select(PdfViewActivity viewer, float x0, float y0, float x1, float y1) throws Exception {
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_DOWN, x0, y0);
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_MOVE, x1, y1);
        TestSupport.draw(viewer.getWindow().getDecorView(), null);
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_UP, x1, y1);
    }

    /** Add-text mode on, a tap at (x,y), the text typed into the dialog and OK; waits for the item. */
    public static void addText(PdfViewActivity viewer, float x, float y, String text) throws Exception {
        int before = viewer.freeTexts.size();
        if (!viewer.addTextMode) viewer.addTextButton.performClick();
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_DOWN, x, y);
        TestSupport.touch(viewer.drawingView, MotionEvent.ACTION_UP, x, y);
        TestSupport.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.findView(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> viewer.freeTexts.size() > before);
    }

    static String toastText() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtsms)).getText().toString();
    }

    @Test
    public void selectedLinesAreSavedAsHighlightUnderlineAndStrikeOut() throws Exception {
        PdfViewActivity viewer = openLines("markups.pdf");
        markupBar(viewer, R.id.bthili);
        select(viewer, 10, 26, 100, 37);
        markupBar(viewer, R.id.btunderline);
        select(viewer, 10, 45, 100, 51);
        markupBar(viewer, R.id.btstrikethr);
        select(viewer, 10, 55, 100, 61);
        PdfArray annots = AnnotationDrawTest.savedAnnots(viewer, new File(viewer.getCacheDir(), "markups.pdf"));
        PdfName[] kinds = {PdfName.HIGHLIGHT, PdfName.UNDERLINE, PdfName.STRIKEOUT};
        int[] lines = {2, 1, 1};
        for (int i = 0; i < 3; i++) {
            assertEquals(kinds[i], annots.getAsDict(i).getAsName(PdfName.SUBTYPE));
            assertEquals(8 * lines[i], annots.getAsDict(i).getAsArray(PdfName.QUADPOINTS).size());
        }
    }

    @Test
    public void copyPutsTheSelectedTextOnTheClipboard() throws Exception {
        PdfViewActivity viewer = openLines("copy.pdf");
        markupBar(viewer, R.id.btcopy);
        select(viewer, 10, 26, 100, 37);
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello world\nSecond line here", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(viewer.getString(R.string.savclip), toastText());
        select(viewer, 150, 300, 200, 350);
        assertEquals(viewer.getString(R.string.notext), toastText());
    }

    @Test
    public void freeTextTakesTheFontOfItsLanguageAndIsSavedWithItEmbedded() throws Exception {
        File pdf = TestSupport.makePdf("free.pdf", "Hello world");
        PdfViewActivity viewer = TestSupport.openViewer(pdf).get();
        editBar(viewer);
        addText(viewer, 60, 200, "สวัสดีครับ ยินดีต้อนรับทุกท่าน");
        assertEquals("Sarabun-Regular.ttf", viewer.freeTexts.get(0).fontName); // identified as Thai
        addText(viewer, 60, 300, "नमस्ते, आप कैसे हैं? यह वाक्य हिंदी में लिखा गया है।");
        assertEquals("NotoSerifDevanagari-Regular.ttf", viewer.freeTexts.get(1).fontName); // identified as Hindi
        PdfArray saved = AnnotationDrawTest.savedAnnots(viewer, pdf);
        // the Hindi words are shown in glyphs of the embedded font, not left out of the appearance
        String hindi = new String(PdfReader.getStreamBytes((PRStream) saved.getAsDict(1).getAsDict(PdfName.AP).getAsStream(PdfName.N)), "ISO-8859-1");
        assertTrue(hindi, hindi.matches("(?s).*/F\\d+ \\d+ Tf[^(]*\\([^)]{6,}\\)Tj.*"));
        PdfDictionary free = saved.getAsDict(0);
        assertEquals(PdfName.FREETEXT, free.getAsName(PdfName.SUBTYPE));
        PdfDictionary fonts = free.getAsDict(PdfName.AP).getAsStream(PdfName.N).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        PdfDictionary thai = null;
        for (PdfName key : fonts.getKeys())
            if (fonts.getAsDict(key).getAsName(PdfName.BASEFONT).toString().endsWith("NotoSansThai")) thai = fonts.getAsDict(key);
        // the asset Sarabun-Regular.ttf (a Thai font) embedded as a subset
        assertTrue(thai.getAsArray(PdfName.DESCENDANTFONTS).getAsDict(0).getAsDict(PdfName.FONTDESCRIPTOR).contains(PdfName.FONTFILE2));
    }
}
