package com.garsano.reader_scanner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/** What the tests share: the app's start, waiting for its worker threads, PDFs made for the run. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts MainActivity as the launcher does, the user having allowed storage access. */
    public static ActivityController<MainActivity> startMain() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until the app's background threads have had time to post their results. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to ten seconds) until done() holds, idling the main looper meanwhile. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PDF of one A4 page per text, written with iText into the app's cache folder. */
    public static File makePdf(String name, String... pageTexts) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        for (int i = 0; i < pageTexts.length; i++) {
            if (i > 0) document.newPage();
            document.add(new Paragraph(pageTexts[i]));
        }
        document.close();
        return file;
    }

    /** Draws the view (a whole screen for a decor view) into a bitmap, and saves it as a PNG when named. */
    public static Bitmap draw(View view, String pngName) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        if (pngName != null) {
            File dir = new File("target/screenshots");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, pngName))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return bitmap;
    }
}
