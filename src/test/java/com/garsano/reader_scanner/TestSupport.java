package com.garsano.reader_scanner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.garsano.reader_scanner.stubs.TestDocumentsProvider;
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

    /** The content Uri the app's FileProvider gives the file, as another app would hold it. */
    public static android.net.Uri shareUri(File file) throws ReflectiveOperationException {
        emptyFileProviderCache();
        return androidx.core.content.FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.garsano.reader_scanner", file);
    }

    /**
     * Empties FileProvider's static cache of an earlier test's folders and attaches the app's provider
     * again, so that the app's FileProvider Uris name and open this test's files.
     */
    public static void freshFileProvider() throws ReflectiveOperationException {
        emptyFileProviderCache();
        Robolectric.buildContentProvider(androidx.core.content.FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("com.garsano.reader_scanner", 0));
    }

    /** FileProvider keeps the roots it read in a static cache, while each test gets new folders. */
    static void emptyFileProviderCache() throws ReflectiveOperationException {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Records a document in the app's list as an earlier run did: at this place, dated Dec 01 + place, 1 Kb. */
    public static void record(String name, android.net.Uri document, int place) {
        android.database.sqlite.SQLiteDatabase db = new app.pdf.FileDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("filename", name);
        row.put("filepath", document.toString());
        row.put("filesize", "1 Kb");
        row.put("modifydate", String.format("Dec %02d, 2026", place + 1));
        row.put("orderintlist", place);
        db.insert("tblfiles", null, row);
        db.close();
    }

    /** The picture saved in the device's document storage under this name (JPEG for .jpg, else PNG). */
    public static File store(String name, Bitmap picture) throws Exception {
        File file = new File(TestDocumentsProvider.install(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, out);
        }
        return file;
    }

    /** Lays the list out as a 720x1280 screen would, waiting until it shows rows (or ten seconds). */
    public static void layout(androidx.recyclerview.widget.RecyclerView list) throws InterruptedException {
        await(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            return list.getChildCount() > 0;
        });
    }

    /** Taps the item with this id in the popup menu shown last, as a finger on its row would. */
    public static void tapMenuItem(int id) {
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.widget.ListView menu = findView(popup.getContentView(), android.widget.ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + id);
    }

    /** The first view of this type in the tree under root, or null. */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findView(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Another app shares the PDF with MainActivity (VIEW of its content Uri); builds the viewer MainActivity
     * starts for it and waits until the document is open, iText's reader included, or the viewer asks for its password.
     */
    public static ActivityController<PdfViewActivity> openViewer(File pdf) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        android.content.Intent view = new android.content.Intent(android.content.Intent.ACTION_VIEW)
                .setDataAndType(shareUri(pdf), "application/pdf").addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        settle();
        ActivityController<PdfViewActivity> viewer = Robolectric.buildActivity(PdfViewActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        await(() -> viewer.get().pdfDocument != null || org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        settle();
        return viewer;
    }

    /** One finger event (MotionEvent action) at x, y on the view. */
    public static void touch(View view, int action, float x, float y) {
        android.view.MotionEvent event = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(),
                android.os.SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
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
