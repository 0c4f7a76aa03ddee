/*
 * Exercises the document scanner: PolygonView's corner ordering and shape check, the comparator
 * that orders contours by area, page detection and cropping through ScanActivity's CropFragment,
 * the crop's output size, and ResultFragment's cartoon colour levels. Test pictures are drawn with
 * Canvas, saved as PNG files in the cache and handed to the activity as Uri strings. OpenCV's
 * native code is loaded before each test.
 */
package app.scan.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import com.garsano.reader_scanner.R;
import com.garsano.reader_scanner.TestSupport;
import com.garsano.reader_scanner.scanner.PolygonView;
import com.garsano.reader_scanner.scanner.ScanActivity;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the scanner's jobs rest on: corners, page detection, the crop, the cartoon levels. */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    @Before
    public void setUp() throws Exception {
        // Loads OpenCV through JavaCPP; without it the MatOfPoint2f constructors cannot reach
        // their native code.
        Loader.load(opencv_java.class);
        TestSupport.freshFileProvider();
    }

    static PointF p(float x, float y) {
        return new PointF(x, y);
    }

    @Test
    public void cornersAreOrderedAndOnlyConvexQuadsAreValid() {
        PolygonView view = new PolygonView(RuntimeEnvironment.getApplication(), null);
        PointF topLeft = p(12, 8), topRight = p(95, 14), bottomLeft = p(6, 90), bottomRight = p(99, 97);
        // Given shuffled, the corners come back keyed 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right. The bottom pair runs left to right, not round the quad.
        Map<Integer, PointF> corners = view.getOrderedPoints(List.of(bottomRight, topLeft, bottomLeft, topRight));
        assertEquals(Map.of(0, topLeft, 1, topRight, 2, bottomLeft, 3, bottomRight), corners);
        assertTrue(view.isValidShape(corners));
        // An empty list gives an empty map, and an empty map is not a valid shape.
        assertTrue(view.getOrderedPoints(new ArrayList<>()).isEmpty());
        assertFalse(view.isValidShape(new HashMap<>()));

        // Three invalid shapes follow, none of which is valid. Swapping corners 1 and 3 makes two
        // edges cross. Moving corner 3 to (30,30), inside the quad, makes it concave. Dropping
        // corner 2 leaves three corners.
        Map<Integer, PointF> crossed = new HashMap<>(corners);
        crossed.put(1, bottomRight);
        crossed.put(3, topRight);
        assertFalse(view.isValidShape(crossed));
        Map<Integer, PointF> dented = new HashMap<>(corners);
        dented.put(3, p(30, 30));
        assertFalse(view.isValidShape(dented));
        Map<Integer, PointF> three = new HashMap<>(corners);
        three.remove(2);
        assertFalse(view.isValidShape(three));
    }

    @Test
    public void largerQuadSortsFirstEvenWhenTheAreasDifferByLessThanOne() {
        MatOfPoint2f small = new MatOfPoint2f(new Point(0, 0), new Point(10, 0), new Point(10, 10), new Point(0, 10));
        MatOfPoint2f large = new MatOfPoint2f(new Point(0, 0), new Point(10, 0), new Point(10, 10.04), new Point(0, 10.04));
        // Areas 100 and 100.4 differ by 0.4, yet the larger compares as less and so sorts first:
        // the comparator keeps fractions of a unit.
        assertTrue(ContourAreaSorter.contourAreaComparator.compare(large, small) < 0);
        assertTrue(ContourAreaSorter.contourAreaComparator.compare(small, large) > 0);
        // A copy with the same points compares equal.
        assertEquals(0, ContourAreaSorter.contourAreaComparator.compare(small, new MatOfPoint2f(small.toArray())));
    }

    /** A 600 x 800 picture: the ground, then a light page with corners at (120,100) (480,110) (100,700) (500,690). */
    static Bitmap page(boolean striped) {
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint();
        // Dark ground at grey 20, so the light page at 245 stands out.
        canvas.drawColor(Color.rgb(20, 20, 20));
        if (striped) {
            // a busy ground of mid-dark stripes running into the page
            paint.setColor(Color.rgb(100, 100, 100));
            // 16-pixel stripes every 32 pixels across the full width, so they meet the page's
            // edges.
            for (int y = 0; y < 800; y += 32) canvas.drawRect(0, y, 600, y + 16, paint);
        }
        android.graphics.Path sheet = new android.graphics.Path();
        sheet.moveTo(120, 100);
        sheet.lineTo(480, 110);
        sheet.lineTo(500, 690);
        sheet.lineTo(100, 700);
        sheet.close();
        paint.setColor(Color.rgb(245, 245, 245));
        canvas.drawPath(sheet, paint);
        paint.setColor(Color.rgb(150, 150, 150));
        if (striped) {
            // thick grey rules across the page, edge to edge, cut it into narrow bands for the edge detector
            canvas.clipPath(sheet);
            for (int y = 150; y < 680; y += 60) canvas.drawRect(0, y, 600, y + 14, paint);
        } else {
            // a card on the page, itself over a fifth of the picture
            canvas.drawRect(170, 220, 430, 600, paint);
        }
        return picture;
    }

    static Uri save(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the drawn colours reach the scanner unchanged; the quality value
            // of 100 has no effect for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void detectionTakesTheLargestPageAndTheThresholdPassFindsOne() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Two pictures, one per page: the card picture, then the striped one.
        scan.onScanComplete(new ArrayList<>(List.of(save(page(false), "card.png").toString(),
                save(page(true), "striped.png").toString())));
        TestSupport.settle();
        CropFragment crop = (CropFragment) scan.getFragmentManager().findFragmentById(R.id.scanContent);
        // Corners in picture pixels, in PolygonView's key order: top-left, top-right, bottom-left,
        // bottom-right.
        float[][] expected = {{120, 100}, {480, 110}, {100, 700}, {500, 690}};
        for (int page = 0; page < 2; page++) {
            int index = page;
            // Waits until the page at this index is shown with its overlay up and the crop button
            // enabled.
            TestSupport.await(() -> crop.currentPage == index && crop.cropOverlay.getVisibility() == View.VISIBLE
                    && crop.cropButton.isEnabled());
            Bitmap shown = ((BitmapDrawable) crop.imageView.getDrawable()).getBitmap();
            // The picture may be shown resized, so the expected corners are scaled by the shown
            // width over 600. The tolerance is 3% of the shown width, which is 18 pixels at full
            // size.
            float scale = shown.getWidth() / 600f;
            Map<Integer, PointF> corners = crop.cropOverlay.getPoints();
            for (int i = 0; i < 4; i++) {
                assertEquals("page " + page, expected[i][0] * scale, corners.get(i).x, 600 * scale * 0.03f);
                assertEquals("page " + page, expected[i][1] * scale, corners.get(i).y, 600 * scale * 0.03f);
            }
            // Cropping moves the fragment on to the next page, which the next loop round waits
            // for.
            crop.cropButton.performClick();
        }
    }

    @Test
    public void cropIsAsWideAndHighAsThePagesLongerEdges() {
        Bitmap source = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(source);
        android.graphics.Path sheet = new android.graphics.Path();
        sheet.moveTo(40, 30);
        sheet.lineTo(360, 50);
        sheet.lineTo(380, 260);
        sheet.lineTo(20, 270);
        sheet.close();
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawPath(sheet, paint);
        // the corners as the overlay holds them, on a copy shown at half size
        Map<Integer, PointF> corners = Map.of(0, p(20, 15), 1, p(180, 25), 2, p(10, 135), 3, p(190, 130));
        // Scale factors of 2 take the half-size overlay corners back to source pixels: (40,30),
        // (360,50), (20,270), (380,260).
        Bitmap cropped = CropFragment.cropPage(source, corners, 2f, 2f);
        // top 320.6 / bottom 360.1 wide, left 240.8 / right 210.9 high
        assertEquals(360, cropped.getWidth());
        assertEquals(241, cropped.getHeight());
        // Seven points down the diagonal, from 5% to 95%, must all be white, so the crop holds
        // only the sheet.
        for (float f = 0.05f; f < 1; f += 0.15f) {
            assertEquals(Color.WHITE, cropped.getPixel((int) (360 * f), (int) (241 * f)));
        }
    }

    static Bitmap filled(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void cartoonColoursGoUpToTheNextLevelAndWhiteStaysWhite() {
        // cartoon: flat colours keep their place and go up to the next of 10 (red), 15 (green) and 80 (blue) levels
        ResultFragment fragment = new ResultFragment();
        // The fragment is created but never attached, and is passed to cartoonEffect as it stands.
        // The centre pixel of a flat 40 x 40 picture is read.
        assertEquals(Color.rgb(125, 119, 36), ResultFragment.cartoonEffect(fragment, filled(40, 40, Color.rgb(101, 103, 35))).getPixel(20, 20));
        // White in gives white out.
        assertEquals(Color.WHITE, ResultFragment.cartoonEffect(fragment, filled(40, 40, Color.WHITE)).getPixel(20, 20));
    }
}
