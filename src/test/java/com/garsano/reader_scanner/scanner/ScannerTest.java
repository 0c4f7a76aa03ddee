/*
 * Robolectric tests drive the document scanner end to end: a click on the main screen's fab3
 * starts ScanActivity, which starts CameraActivity, and the camera's result is handed back by hand
 * so that the crop screen and then the result screen appear in ScanActivity's scanContent
 * container. The helpers follow one path in a fixed order (openScanner, openCamera, shoot or pick,
 * back, cropAll) and share the fields main, scan and scanIntent, which each test fills as it goes.
 * Pages come either from ShadowImageCapture's 1200 x 1600 JPEG of a light, slightly turned sheet
 * on a dark ground, or from drawnPage's sheet stored in TestDocumentsProvider. Asynchronous work
 * is waited for with TestSupport.await. The tests check pixels, sizes and the intents sent back to
 * MainActivity, down to the JPEG quality of saved images and the page count of a saved PDF.
 */
package com.garsano.reader_scanner.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RadioButton;

import app.scan.result.CropFragment;
import app.scan.result.ResultFragment;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;
import com.garsano.reader_scanner.TestSupport;
import com.garsano.reader_scanner.stubs.TestDocumentsProvider;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The scanner's jobs, each from the main screen's fab3 (request 91), on pages the camera stand-in takes or drawn ones. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /**
     * Null until a test starts the main screen; savesAsPdfImagesCompressedImagesOrShares uses that
     * null to start it only on its first round.
     */
    MainActivity main;
    ScanActivity scan;
    /**
     * Kept so the scanner's result can later be delivered to main against the very intent main
     * started.
     */
    Intent scanIntent;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshFileProvider();
    }

    static void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** fab3 on the main screen starts the scanner; it is built from the intent MainActivity sent. */
    void openScanner() {
        // The click is expected to start ScanActivity for a result; building the activity from
        // that captured intent gives it whatever extras main put in.
        main.findViewById(R.id.fab3).performClick();
        scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ScanActivity.class.getName(), scanIntent.getComponent().getClassName());
        scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
    }

    /** The camera screen the scanner (or its result screen) started; started[0] gets its intent. */
    CameraActivity openCamera(Intent[] started) {
        // Takes the next start from scan's queue, so it also finds the camera that the result
        // screen's add button starts through the same activity.
        started[0] = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(CameraActivity.class, started[0]).setup().get();
    }

    /** Presses the shutter and waits for the picture's thumbnail. */
    static void shoot(CameraActivity camera) throws InterruptedException {
        // The count is read before the click, so the wait below ends only when a new picture
        // arrives, not on pictures from earlier shots.
        int before = camera.capturedImages.size();
        camera.captureButton.performClick();
        TestSupport.await(() -> camera.capturedImages.size() > before);
    }

    /** The gallery button, answered by the picker with these documents. */
    static void pick(CameraActivity camera, Uri... uris) {
        camera.galleryButton.performClick();
        Intent picker = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The first document makes the clip, with an empty label; each further document is added
        // as its own item, giving one ClipData with every picked uri in order.
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The picker's answer goes to the camera screen, which is expected to finish with the
        // picked pages as its own result.
        shadowOf(camera).receiveResult(picker, Activity.RESULT_OK, picked);
    }

    /** Hands the camera screen's result back to the screen that started it. */
    void back(CameraActivity camera, Intent started) throws InterruptedException {
        // Only a finishing camera has a result to forward; its code and intent are passed on
        // unchanged, and settle lets scan show the fragment that follows.
        assertTrue(camera.isFinishing());
        shadowOf(scan).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestSupport.settle();
    }

    Fragment shown() {
        return scan.getFragmentManager().findFragmentById(R.id.scanContent);
    }

    /** From the main screen to the crop screen: the camera takes `shots` pictures, then Done, or the gallery gives `picked`. */
    CropFragment scanPages(int shots, Uri... picked) throws Exception {
        // The permission is granted before the scanner opens, so it goes straight to the camera
        // without the permission screen that cameraTakesPagesOnceAllowedAndReturnsThem answers.
        grantCamera();
        // Installed before the main screen starts, so drawn pages and saved files resolve through
        // the test provider.
        TestDocumentsProvider.install();
        main = TestSupport.startMain().get();
        openScanner();
        Intent[] started = new Intent[1];
        CameraActivity camera = openCamera(started);
        for (int i = 0; i < shots; i++) shoot(camera);
        // Picking ends the camera screen by itself; with nothing picked, Done ends it with the
        // shots taken so far.
        if (picked.length > 0) pick(camera, picked);
        else camera.doneButton.performClick();
        back(camera, started[0]);
        return (CropFragment) shown();
    }

    /** Waits for the crop screen to show its page with the detected corners. */
    static void awaitCorners(CropFragment crop) throws InterruptedException {
        // Waiting for the button as well means the corners have been found and the page can be
        // cropped.
        TestSupport.await(() -> crop.cropOverlay.getVisibility() == View.VISIBLE && crop.cropButton.isEnabled());
        assertEquals(View.VISIBLE, crop.cropOverlay.getVisibility());
    }

    /** Crops every page as detected; returns the result screen that follows. */
    ResultFragment cropAll() throws InterruptedException {
        Fragment fragment;
        // Each pass crops the page in view; the loop stops when the crop screen gives way to
        // another fragment, or after 5 passes so a stuck screen cannot loop forever.
        for (int i = 0; (fragment = shown()) instanceof CropFragment && i < 5; i++) {
            CropFragment crop = (CropFragment) fragment;
            awaitCorners(crop);
            int page = crop.currentPage;
            crop.cropButton.performClick();
            // Either the next page loads in the same crop screen or the fragment is replaced, so
            // both are waited for.
            TestSupport.await(() -> shown() != crop || crop.currentPage != page);
        }
        return (ResultFragment) fragment;
    }

    /** The single page's result screen once its automatic black and white filter is done. */
    ResultFragment onePage(ResultFragment result) throws InterruptedException {
        // With a single page the result screen filters it by itself; the bitmap must exist and the
        // progress dialog be gone before a test reads pixels.
        TestSupport.await(() -> result.processedBitmap != null && !result.progressDialog.isShowing());
        assertNotNull(result.processedBitmap);
        return result;
    }

    /** A page drawn for the run (a light sheet with a coloured block on a dark ground), as the gallery holds it. */
    static Uri drawnPage(String name) throws Exception {
        // A 600 x 800 picture: the sheet spans 80..520 by 90..710 and the block 200..400 by
        // 250..550, so both are centred on (300, 400) and the centre of a cropped page lies in the
        // block.
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(30, 30, 35));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 240, 232));
        canvas.drawRect(80, 90, 520, 710, paint);
        paint.setColor(Color.rgb(200, 60, 30));
        canvas.drawRect(200, 250, 400, 550, paint);
        return TestDocumentsProvider.uriOf(TestSupport.store(name, picture));
    }

    static Bitmap read(Uri uri) throws Exception {
        // The stream is closed by try-with-resources once decoded; a null from decodeStream
        // surfaces as a NullPointerException in the caller's assertions.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static Bitmap shownBitmap(ResultFragment result) {
        return ((BitmapDrawable) result.scannedImageView.getDrawable()).getBitmap();
    }

    /** Chooses an item of the popup menu the last button opened. */
    static void menuItem(int id) {
        // Robolectric records the last popup shown, so this works only right after the button that
        // opened the menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void cameraTakesPagesOnceAllowedAndReturnsThem() throws Exception {
        main = TestSupport.startMain().get();
        openScanner();
        // the platform asks the user through its permission screen; the user allows the camera
        ShadowActivity.IntentForResult ask = shadowOf(scan).getNextStartedActivityForResult();
        // Only the permission request is started, and nothing else, until the user answers.
        assertEquals(100, ask.requestCode);
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        grantCamera();
        // The extras carry the platform's names for permission results, so the answer reaches the
        // scanner as a permission result that grants the camera.
        Intent allowed = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(scan).receiveResult(ask.intent, Activity.RESULT_OK, allowed);

        Intent[] started = new Intent[1];
        CameraActivity camera = openCamera(started);
        assertNotNull(camera.cameraControl);
        // Zoom, a tap to focus, flash and capture mode are used before the shot; one click each
        // moves flash and capture mode from 0 to 1.
        camera.zoomBar.setProgress(40);
        TestSupport.touch(camera.viewFinder, MotionEvent.ACTION_DOWN, 50, 60);
        camera.flashButton.performClick();
        camera.captureModeButton.performClick();
        assertEquals(1, camera.flashMode);
        assertEquals(1, camera.captureMode);
        shoot(camera);
        assertEquals(View.VISIBLE, camera.doneButton.getVisibility());
        assertEquals(View.GONE, camera.progressBar.getVisibility());
        assertNotNull(camera.thumbView.getDrawable());
        Uri page = camera.capturedImages.get(0);
        assertEquals("content", page.getScheme());
        // 1200 is the width of the picture ShadowImageCapture writes, so the page is stored at
        // full size.
        assertEquals(1200, read(page).getWidth());

        camera.doneButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        back(camera, started[0]);
        // The crop screen receives the page's content uri as a string, exactly as the camera
        // returned it.
        assertEquals(List.of(page.toString()), ((CropFragment) shown()).imagePaths);
    }

    @Test
    public void galleryPicksGoToTheCropScreen() throws Exception {
        Uri first = drawnPage("first.jpg");
        Uri second = drawnPage("second.jpg");
        CropFragment crop = scanPages(0, first, second);
        // The order of the clip is kept on the crop screen.
        assertEquals(List.of(first.toString(), second.toString()), crop.imagePaths);
    }

    @Test
    public void cropFindsDragsAndStraightensEachPage() throws Exception {
        CropFragment crop = scanPages(2);
        awaitCorners(crop);
        // the stand-in's page corners (top-left, top-right, bottom-left, bottom-right) in its 1200 x 1600 picture
        float[][] page = {{220, 230}, {1010, 190}, {180, 1420}, {1050, 1380}};
        Bitmap shown = ((BitmapDrawable) crop.imageView.getDrawable()).getBitmap();
        // Detected corners are in the coordinates of the bitmap on screen; scaling the
        // 1200-pixel-wide picture's corners by the shown width compares them, within 3% of that
        // width.
        float scale = shown.getWidth() / 1200f;
        Map<Integer, PointF> corners = crop.cropOverlay.getPoints();
        for (int i = 0; i < 4; i++) {
            assertEquals(page[i][0] * scale, corners.get(i).x, shown.getWidth() * 0.03f);
            assertEquals(page[i][1] * scale, corners.get(i).y, shown.getWidth() * 0.03f);
        }
        // The overlay draws its points inset by padding, so touches add pad while getPoints gives
        // image coordinates; a drag of 4 and 5 must move corner 0 by exactly that.
        float pad = crop.cropOverlay.padding;
        PointF topLeft = corners.get(0);
        TestSupport.touch(crop.cropOverlay, MotionEvent.ACTION_DOWN, topLeft.x + pad, topLeft.y + pad);
        TestSupport.touch(crop.cropOverlay, MotionEvent.ACTION_MOVE, topLeft.x + pad + 4, topLeft.y + pad + 5);
        TestSupport.touch(crop.cropOverlay, MotionEvent.ACTION_UP, topLeft.x + pad + 4, topLeft.y + pad + 5);
        assertEquals(topLeft.x + 4, crop.cropOverlay.getPoints().get(0).x, 0.01f);
        assertEquals(topLeft.y + 5, crop.cropOverlay.getPoints().get(0).y, 0.01f);
        TestSupport.draw(scan.getWindow().getDecorView(), "scanner-crop.png");

        // Cropping page 0 keeps the same crop screen and moves it to page 1; only after the last
        // page does cropAll get the result screen.
        crop.cropButton.performClick();
        TestSupport.await(() -> crop.currentPage == 1 && crop.cropOverlay.getVisibility() == View.VISIBLE);
        assertEquals(1, crop.currentPage);
        ResultFragment result = cropAll();
        assertEquals(2, result.scannedPaths.size());
        for (String path : result.scannedPaths) {
            Bitmap cropped = read(Uri.parse(path));
            // the longer top/bottom and left/right edges of the page: 871 x 1191
            assertEquals(871, cropped.getWidth(), 45);
            assertEquals(1191, cropped.getHeight(), 45);
            // Points at 5%, 50% and 95% along the diagonal must all be the light sheet, so the
            // straightened page holds no dark ground near its corners.
            for (float f : new float[]{0.05f, 0.5f, 0.95f}) {
                int pixel = cropped.getPixel((int) (cropped.getWidth() * f), (int) (cropped.getHeight() * f));
                assertTrue(Color.red(pixel) > 200 && Color.blue(pixel) > 200);
            }
        }
    }

    @Test
    public void filtersChangeTheOnePageAndOriginalRestoresIt() throws Exception {
        scanPages(0, drawnPage("page.jpg"));
        ResultFragment result = onePage(cropAll());
        Bitmap original = result.originalBitmap;
        int w = original.getWidth(), h = original.getHeight();
        // The centre of the unfiltered page lies in the drawn block, near rgb(200, 60, 30) after
        // JPEG coding.
        int block = original.getPixel(w / 2, h / 2);
        // Every 7th pixel across a third of the height is checked, where the row crosses the sheet
        // but not the block: the automatic filter leaves only pure black or pure white.
        for (int x = 0; x < w; x += 7) {
            int pixel = result.processedBitmap.getPixel(x, h / 3);
            assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
        }

        // Expected centre colours per menu item, worked for a block near rgb(200, 60, 30):
        // grayscale 60 + 35.4 + 3.3 ≈ 99 on each channel; invert 55, 195, 225; retro 145, 97, 73
        // from the channel sum 290; magic 255, 90, 45, each capped at 255.
        int[][] expected = {
                {R.id.grayscale, gray(block), gray(block), gray(block)},
                {R.id.invert, 255 - Color.red(block), 255 - Color.green(block), 255 - Color.blue(block)},
                {R.id.retro, sum(block, .5f), sum(block, .33333334f), sum(block, .25f)},
                {R.id.magic, Math.min(255, Color.red(block) * 3 / 2), Math.min(255, Color.green(block) * 3 / 2),
                        Math.min(255, Color.blue(block) * 3 / 2)}};
        for (int[] filter : expected) {
            Bitmap before = result.processedBitmap;
            result.cmodeButton.performClick();
            menuItem(filter[0]);
            // Every filter starts from the page as it is shown; waiting for a new processedBitmap
            // keeps the check from reading the previous filter's result.
            awaitShown(result, before);
            int pixel = shownBitmap(result).getPixel(w / 2, h / 2);
            assertEquals(filter[1], Color.red(pixel), 2);
            assertEquals(filter[2], Color.green(pixel), 2);
            assertEquals(filter[3], Color.blue(pixel), 2);
        }
        // Cartoon and black and white have no per-channel rule here; the checks are only that the
        // width is kept and the centre no longer matches the block.
        for (int id : new int[]{R.id.cartoon, R.id.bnw}) {
            Bitmap before = result.processedBitmap;
            result.cmodeButton.performClick();
            menuItem(id);
            awaitShown(result, before);
            assertEquals(w, shownBitmap(result).getWidth());
            assertNotEquals(block, shownBitmap(result).getPixel(w / 2, h / 2));
        }
        result.originalButton.performClick();
        // Original must bring back the very bitmap kept at the start, both as processedBitmap and
        // on screen.
        assertEquals(original, result.processedBitmap);
        assertEquals(original, shownBitmap(result));
    }

    /** Waits until the page shown is a new result of the filter or turn (and its progress dialog is gone). */
    static void awaitShown(ResultFragment result, Bitmap before) throws InterruptedException {
        // Comparing by reference to the bitmap before the click means any new bitmap counts, even
        // one with the same pixels.
        TestSupport.await(() -> result.processedBitmap != before && shownBitmap(result) == result.processedBitmap
                && !result.progressDialog.isShowing());
    }

    static int gray(int c) {
        // Weights 0.3, 0.59 and 0.11 sum to 1, so the result stays within 0..255.
        return Math.round(.3f * Color.red(c) + .59f * Color.green(c) + .11f * Color.blue(c));
    }

    static int sum(int c, float weight) {
        // For example 0.5 * (200 + 60 + 30) = 145; a weighted sum over 255 is capped.
        return Math.min(255, Math.round(weight * (Color.red(c) + Color.green(c) + Color.blue(c))));
    }

    @Test
    public void effectDialogAppliesToEveryPage() throws Exception {
        scanPages(0, drawnPage("first.jpg"), drawnPage("second.jpg"));
        ResultFragment result = cropAll();
        // With two pages cropped the result screen opens a dialog, the latest one shown; enhance
        // with black and white is chosen and applied to both.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.rb_effect_enhance)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.rb_color_bw)).setChecked(true);
        dialog.findViewById(R.id.btok).performClick();
        TestSupport.await(() -> result.viewPager.getVisibility() == View.VISIBLE);
        assertEquals(2, scan.scannedUris.size());
        for (Uri uri : scan.scannedUris) {
            // The filtered pages are new files, none of the crop screen's outputs.
            assertTrue(!result.scannedPaths.contains(uri.toString()));
            Bitmap page = read(uri);
            // black or white, where the page's red block was
            int pixel = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
            // A black or white centre where the red block was shows the filter reached each page;
            // red and blue within 12 of each other means it is grey, not red.
            assertTrue(Color.red(pixel) < 40 || Color.red(pixel) > 215);
            assertEquals(Color.red(pixel), Color.blue(pixel), 12);
        }
    }

    @Test
    public void rotateTurnsThePageAgainAndAgain() throws Exception {
        scanPages(0, drawnPage("page.jpg"));
        ResultFragment result = onePage(cropAll());
        Bitmap start = result.processedBitmap;
        Bitmap bitmap = start;
        // Each click turns a quarter: odd turns swap width and height, even ones restore them, and
        // after four the pixels must equal the start's in the same bitmap config.
        for (int turn = 1; turn <= 4; turn++) {
            Bitmap before = bitmap;
            result.rotateButton.performClick();
            awaitShown(result, before);
            bitmap = shownBitmap(result);
            assertEquals(turn % 2 == 0 ? start.getWidth() : start.getHeight(), bitmap.getWidth());
        }
        assertTrue(bitmap.sameAs(start.copy(bitmap.getConfig(), false)));
    }

    @Test
    public void pagerKeepsAddsZoomsAndDeletesPages() throws Exception {
        scanPages(1);
        ResultFragment result = onePage(cropAll());
        // Done on a single page moves it into scan's list and shows the pager, and the button's
        // text becomes R.string.mor.
        result.doneButton.performClick();
        TestSupport.await(() -> result.viewPager.getVisibility() == View.VISIBLE);
        assertEquals(1, scan.scannedUris.size());
        assertEquals(scan.getString(R.string.mor), result.doneButton.getText().toString());

        result.addButton.performClick();
        Intent[] started = new Intent[1];
        CameraActivity camera = openCamera(started);
        shoot(camera);
        camera.doneButton.performClick();
        back(camera, started[0]);
        // The page added through the camera goes through crop and its own automatic filter, then
        // joins the list as item 1, which the pager shows.
        ResultFragment added = onePage(cropAll());
        added.doneButton.performClick();
        TestSupport.await(() -> added.viewPager.getVisibility() == View.VISIBLE);
        assertEquals(2, scan.scannedUris.size());
        assertEquals(2, added.pagerAdapter.getCount());
        assertEquals(1, added.viewPager.getCurrentItem());

        added.viewPager.setCurrentItem(0, false);
        TestSupport.settle();
        TouchImageView page = shownPage(added);
        assertNotNull(page.getDrawable());
        // After zooming past 1.2 the container's left padding is 0 and the page can be panned
        // right; a 60-pixel drag left then makes it able to pan back.
        pinch(page);
        assertTrue(page.getCurrentZoom() > 1.2f);
        assertEquals(0, added.viewPagerContainer.getPaddingLeft());
        assertTrue(page.canScrollHorizontally(1));
        TestSupport.touch(page, MotionEvent.ACTION_DOWN, 100, 100);
        TestSupport.touch(page, MotionEvent.ACTION_MOVE, 40, 100);
        TestSupport.touch(page, MotionEvent.ACTION_UP, 40, 100);
        assertTrue(page.canScrollHorizontally(-1));

        // Item 0 is in view, so remove must drop it and keep only item 1, both in the list and in
        // the pager.
        Uri kept = scan.scannedUris.get(1);
        added.removeButton.performClick();
        TestSupport.settle();
        assertEquals(List.of(kept), scan.scannedUris);
        assertEquals(1, added.pagerAdapter.getCount());
        assertEquals(1, added.viewPager.getChildCount());
    }

    /** The pager's page now in view. */
    static TouchImageView shownPage(ResultFragment result) {
        for (int i = 0; i < result.viewPager.getChildCount(); i++) {
            View child = result.viewPager.getChildAt(i);
            // The child whose left edge equals the pager's scroll offset is the one in view; with
            // none aligned the result is null.
            if (child.getLeft() == result.viewPager.getScrollX()) return (TouchImageView) child;
        }
        return null;
    }

    /** Two fingers moving apart over the view (from a span above the platform's minimum for a pinch). */
    static void pinch(View view) {
        // The fingers start 180 pixels apart and move 8 pixels each outward every 20 ms for 10
        // steps, ending 340 pixels apart before both are lifted.
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, cx, cy, 0));
        // The pointer index in the action's upper bits marks finger 1 as the one going down, and
        // later up.
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 90));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(fingers(t + step * 20, MotionEvent.ACTION_MOVE, 2, cx, cy, 90 + step * 8));
        }
        view.dispatchTouchEvent(fingers(t + 240, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, cx, cy, 170));
        view.dispatchTouchEvent(fingers(t + 260, MotionEvent.ACTION_UP, 1, cx, cy, 170));
    }

    /**
     * Builds one event with count fingers on a horizontal line through (cx, cy): finger 0 at cx -
     * half and finger 1 at cx + half, each with pressure and size 1.
     */
    static MotionEvent fingers(long time, int action, int count, float cx, float cy, float half) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -half : half);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down time and event time are the same; meta state, buttons, device, edge flags, source
        // and flags are 0, with precision 1 on both axes.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void savesAsPdfImagesCompressedImagesOrShares() throws Exception {
        File folder = new File(TestDocumentsProvider.install(), "scanned_images");
        // Three rounds, one per save option; only the first goes through scanPages, the others
        // reopen the scanner from the same main screen.
        for (int option : new int[]{R.id.pdf, R.id.image, R.id.cimage}) {
            if (main == null) {
                scanPages(0, drawnPage("first.jpg"), drawnPage("second.jpg"));
            } else {
                openScanner();
                Intent[] started = new Intent[1];
                CameraActivity camera = openCamera(started);
                pick(camera, drawnPage("first.jpg"), drawnPage("second.jpg"));
                back(camera, started[0]);
            }
            ResultFragment result = cropAll();
            // The effect dialog is confirmed with its default choices so the pages are saved and
            // the pager shown.
            ShadowDialog.getLatestDialog().findViewById(R.id.btok).performClick();
            TestSupport.await(() -> result.viewPager.getVisibility() == View.VISIBLE);
            List<Uri> pages = new ArrayList<>(scan.scannedUris);
            assertEquals(2, pages.size());
            // Only on the PDF round is sharing also tried first: the chooser wraps a multiple-send
            // intent whose streams are the saved pages, in order.
            if (option == R.id.pdf) {
                result.doneButton.performClick();
                menuItem(R.id.share);
                Intent chooser = shadowOf(scan).getNextStartedActivity();
                Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
                assertEquals(pages, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            }
            result.doneButton.performClick();
            menuItem(option);
            assertTrue(scan.isFinishing());
            Intent data = shadowOf(scan).getResultIntent();
            // The chosen option is sent back as a number: 2 for PDF, 0 for images, 1 for
            // compressed images; the pages go under "scannedResult".
            assertEquals(option == R.id.pdf ? 2 : option == R.id.image ? 0 : 1, data.getIntExtra("option", -1));
            assertEquals(pages, data.getParcelableArrayListExtra("scannedResult"));
            shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, data);
            TestSupport.settle();

            Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
            if (option == R.id.pdf) {
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
                shadowOf(main).receiveResult(picker, Activity.RESULT_OK,
                        new Intent().setData(TestDocumentsProvider.create("result.pdf")));
                // The PDF round asks for a file to create; once the provider answers with
                // result.pdf, the main screen lists one file and PdfReader finds both pages in it.
                TestSupport.await(() -> main.displayFiles.size() == 1);
                assertEquals("result.pdf", main.displayFiles.get(0).fileName);
                PdfReader reader = new PdfReader(new File(folder.getParentFile(), "result.pdf").getPath());
                assertEquals(2, reader.getNumberOfPages());
                reader.close();
            } else {
                assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
                shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TestDocumentsProvider.tree()));
                // The image rounds ask for a folder tree; the wait ends when the second image has
                // bytes and main's scanOutputFormat is back at -1.
                TestSupport.await(() -> new File(folder, "1_IMG.jpg").length() > 0 && main.scanOutputFormat == -1);
                for (int i = 0; i < 2; i++) {
                    byte[] jpeg = Files.readAllBytes(new File(folder, i + "_IMG.jpg").toPath());
                    // The JPEG quality shows in the first quantizer: full quality for plain
                    // images, lower for compressed ones.
                    assertEquals(option == R.id.image ? 1 : 10, firstQuantizer(jpeg));
                }
                // the user moves the folder away before the next save
                for (File f : folder.listFiles()) f.delete();
                folder.delete();
            }
        }
    }

    /** The first luminance quantizer of a JPEG: 1 at quality 100, 10 at quality 70. */
    static int firstQuantizer(byte[] jpeg) {
        // 0xFF 0xDB begins a quantization table segment in JPEG; after the two length bytes and
        // one precision and table byte, the first entry sits 5 bytes from the marker, and the
        // bound keeps i + 5 in range.
        for (int i = 0; i < jpeg.length - 5; i++) {
            if ((jpeg[i] & 0xff) == 0xff && (jpeg[i + 1] & 0xff) == 0xdb) return jpeg[i + 5] & 0xff;
        }
        // -1 when the file holds no such segment.
        return -1;
    }
}
