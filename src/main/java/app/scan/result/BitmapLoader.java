/*
 * Loads one page image for a CropFragment, fits it to the fragment's container, and seeds the crop
 * overlay with detected document corners. run decodes the image at imagePaths[pageIndex] within
 * 1400x1866, writes it to the fragment's loadedBitmap and sets currentPage, then posts the rest to
 * the UI thread. There the bitmap is scaled and shown, and a copy about 600 pixels on its longer
 * side is searched for large, near-rectangular quadrilaterals. The one with the largest area is
 * mapped back to displayed-bitmap coordinates. The overlay gets those corners, or the whole
 * image's corners when the shape check rejects them, and is sized to the bitmap plus padding.
 */
package app.scan.result;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.util.BitmapHelpers;

import com.garsano.reader_scanner.R;

import org.opencv.core.CvType;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Size;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Each instance handles one page index. run can execute off the UI thread, because all view work
 * is posted through runOnUiThread.
 */
public class BitmapLoader implements Runnable{

    public final CropFragment fragment;
    public final int pageIndex;

    public BitmapLoader(CropFragment fragment, int index){
        this.fragment = fragment;
        this.pageIndex = index;
    }

    @Override
    public void run(){
        Bitmap result = null;
        try {
            result = BitmapHelpers.decodeUri(fragment.activity,
                    Uri.parse(fragment.imagePaths.get(pageIndex)), 1400, 1866);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A decode failure is only printed, so loadedBitmap becomes null and the posted block does
        // nothing, though currentPage is still updated.
        fragment.loadedBitmap = result;

        fragment.currentPage = pageIndex;

        // Views can only be touched on the UI thread, so everything after decoding is posted
        // there. The block reads loadedBitmap back from the fragment rather than using the local
        // result.
        fragment.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = fragment.loadedBitmap;
                if(loaded != null){
                    // scale the loaded bitmap to fit the container
                    int finalWidth = fragment.container.getWidth();
                    int finalHeight = fragment.container.getHeight();

                    Matrix matrix = new Matrix();
                    // Zero sizes fall back to the same values requested from decodeUri. A container that
                    // has not been laid out yet falls back to the bitmap size, which avoids a
                    // degenerate scale.
                    int bitmapWidth = loaded.getWidth() == 0 ? 1400 : loaded.getWidth();
                    int bitmapHeight = loaded.getHeight() == 0 ? 1866 : loaded.getHeight();

                    finalWidth =  finalWidth == 0 ? bitmapWidth : finalWidth;

                    finalHeight = (finalHeight == 0) ? bitmapHeight : finalHeight;

                    // CENTER scales both axes by the smaller ratio, so the whole page fits without
                    // distortion. For a 1400x1866 bitmap in a 1080x1600 container the ratios are
                    // 0.771 and 0.857, so both sides scale by 0.771, to about 1080x1440.
                    matrix.setRectToRect(
                            new RectF(0f, 0f, bitmapWidth, bitmapHeight),
                            new RectF(0f, 0f, finalWidth, finalHeight),
                            Matrix.ScaleToFit.CENTER);

                    // Because a matrix is passed, createBitmap returns a new bitmap of the
                    // transformed size, filtered since the last argument is true.
                    Bitmap scaled = Bitmap.createBitmap(loaded,
                            0,
                            0,
                            bitmapWidth,
                            bitmapHeight,matrix,true);

                    fragment.imageView.setImageBitmap(scaled);

                    // Detection, the overlay size and the fallback corners all use this displayed
                    // bitmap's dimensions. The cast requires the view's drawable to be a
                    // BitmapDrawable.
                    Bitmap bitmap = ((BitmapDrawable) fragment.imageView.getDrawable()).getBitmap();

                    // detect outermost bounds of document
                    Mat color = new Mat();
                    Utils.bitmapToMat(bitmap, color);

                    // Downscales so the longer side becomes 600 pixels. For 1080x1440 the scale is
                    // 600/1440 ≈ 0.417, giving 450x600. The same factor is inverted later to map
                    // the corners back.
                    double scale = 600.0 / Math.max(color.cols(), color.rows());
                    Size newSize = new Size(color.cols() * scale, color.rows() * scale);
                    Mat lowres = new Mat(newSize, color.type());
                    Imgproc.resize(color, lowres, newSize);
                    Mat blur = new Mat();
                    // A 9-pixel median blur suppresses small detail while keeping strong edges
                    // such as the page outline.
                    Imgproc.medianBlur(lowres, blur, 9);
                    // mixChannels writes into matrices that already exist and does not allocate
                    // them, so gray is created up front as one 8-bit channel of the blurred size.
                    Mat gray = new Mat(blur.size(), CvType.CV_8UC1);
                    Mat canny = new Mat();

                    // finalQuads collects the passing quads from all six channel-and-method
                    // passes. resultContours receives each findContours output.
                    ArrayList resultContours = new ArrayList();
                    ArrayList finalQuads = new ArrayList();

                    ArrayList<Mat> sources = new ArrayList();
                    sources.add(blur);
                    ArrayList<Mat> destinations = new ArrayList();
                    destinations.add(gray);

                    // For a 450x600 image this area is 270000. Candidates must cover 20 to 98
                    // percent of it, here 54000 to 264600.
                    double imageArea = lowres.rows() *lowres.cols();

                    // Tries each of the three channels in turn, copying channel c into gray
                    // through the {c, 0} mapping.
                    for(int c = 0; c < 3; c++) {

                        int[] pair = new int[]{c, 0};

                        MatOfInt fromTo = new MatOfInt(pair);

                        Core.mixChannels(sources, destinations, fromTo);
                        // Each channel is binarised two ways. Pass 0 uses Canny edges dilated by a
                        // 3x3 kernel to close small gaps, and pass 1 uses a fixed threshold.
                        for(int p = 0; p < 2; p++) {
                            if(p == 0) {
                                Imgproc.Canny(gray, canny, 10.0D, 20.0D);
                                Mat kernel= Mat.ones(new Size(3, 3), CvType.CV_8UC1);
                                Imgproc.dilate(canny, canny, kernel);
                            } else {
                                // The arithmetic is integer: 1*255/2 is 127, so the threshold
                                // level is 127.0.
                                double level = p * 255 / 2;
                                Imgproc.threshold(gray, canny, level, 255.0D, Imgproc.THRESH_BINARY);
                            }

                            Mat hierarchy = new Mat();
                            // RETR_LIST returns every contour without nesting, so inner shapes are
                            // tested as well as outer ones.
                            Imgproc.findContours(canny, resultContours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);

                            Iterator it = resultContours.iterator();
                            Mat contour;
                            while(it.hasNext()) {
                                contour = (Mat)it.next();
                                MatOfPoint2f contour2f = new MatOfPoint2f();
                                contour.convertTo(contour2f, CvType.CV_32FC2);
                                double arclen = Imgproc.arcLength(contour2f, true);
                                MatOfPoint2f approx2f = new MatOfPoint2f();
                                // The tolerance is 2 percent of the contour's perimeter, so a
                                // slightly ragged page edge can still reduce to four vertices.
                                Imgproc.approxPolyDP(contour2f, approx2f, 0.02D * arclen, true);
                                MatOfPoint approx = new MatOfPoint();
                                // isContourConvex is given this integer-point form of the
                                // approximation.
                                approx2f.convertTo(approx, CvType.CV_32S);
                                boolean foundQuad = false;
                                if (approx2f.rows() == 4) {
                                    double area = Math.abs(Imgproc.contourArea(approx2f));
                                    if (area >= imageArea * 0.20 && area <= imageArea * 0.98 && Imgproc.isContourConvex(approx)) {
                                        double maxCosine = 0.0D;
                                        Point[] quadPoints = approx2f.toArray();

                                        // Measures the corner at quadPoints[u-1] against its two
                                        // neighbours, for indices 1, 2 and 3. The tiny term in the
                                        // denominator avoids dividing by zero when two points
                                        // coincide.
                                        for(int u = 2; u < 5; ++u) {
                                            Point point3 = quadPoints[u % 4];
                                            Point point2 = quadPoints[u - 2];
                                            Point point1 = quadPoints[u - 1];
                                            double dx1 = point3.x - point1.x;
                                            double dy1 = point3.y - point1.y;
                                            double dx2 = point2.x - point1.x;
                                            double dy2 = point2.y - point1.y;
                                            double denominator = Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1.0E-10D);
                                            double cosine = Math.abs((dx1 * dx2 + dy1 * dy2) / denominator);
                                            maxCosine = Math.max(cosine, maxCosine);
                                        }
                                        // A maximum |cosine| below 0.3 keeps the checked angles
                                        // between about 72.5 and 107.5 degrees, so only roughly
                                        // rectangular shapes pass.
                                        foundQuad = maxCosine < 0.3D;
                                    }
                                }
                                if (foundQuad) {
                                    finalQuads.add(approx2f);
                                }
                            }
                        }
                    }


                    MatOfPoint2f largestQuad = null;
                    if(finalQuads.size() != 0){
                        // ContourAreaSorter orders by descending area, so index 0 is the largest
                        // passing quad.
                        Collections.sort(finalQuads, ContourAreaSorter.contourAreaComparator);
                        MatOfPoint2f largest = (MatOfPoint2f) finalQuads.get(0);
                        ArrayList<Point> scaledPoints = new ArrayList();
                        // Maps the corners from the small image back to displayed-bitmap
                        // coordinates. With a scale of 0.417 the factor is 2.4, so (225, 300)
                        // becomes (540, 720).
                        double newFactor = 1.0D / scale;

                        List<Point> largestPoints = largest.toList();
                        for(Point point : largestPoints) {
                            scaledPoints.add(new Point(point.x * newFactor, point.y * newFactor));
                        }

                        largestQuad = new MatOfPoint2f();
                        largestQuad.fromArray(scaledPoints.toArray(new Point[0]));
                    }

                    // Falls back to an empty MatOfPoint2f when no quad passed the tests.
                    Point[] corners = (largestQuad == null ? new MatOfPoint2f() :  largestQuad).toArray();

                    ArrayList<Point> points = new ArrayList<Point>(Arrays.asList(corners));
                    ArrayList<PointF> pointArrayList = new ArrayList<>();

                    for(int u = 0; u <points.size(); u++){
                        pointArrayList.add(new PointF((float) points.get(u).x, (float) points.get(u).y));
                    }

                    // getOrderedPoints turns the unordered corners, possibly none, into a keyed
                    // map, and isValidShape decides whether that map is usable.
                    Map<Integer, PointF> pointFMap =  fragment.cropOverlay.getOrderedPoints(pointArrayList);

                    if(!fragment.cropOverlay.isValidShape(pointFMap)){
                        // The fallback covers the whole displayed bitmap, with keys 0 top-left, 1
                        // top-right, 2 bottom-left and 3 bottom-right.
                        pointFMap = new HashMap<>();
                        pointFMap.put(0, new PointF(0f, 0f));
                        pointFMap.put(1, new PointF(bitmap.getWidth(), 0f));
                        pointFMap.put(2, new PointF(0f, bitmap.getHeight()));
                        pointFMap.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));

                    }
                    fragment.cropOverlay.setPoints(pointFMap);
                    fragment.cropOverlay.setVisibility(View.VISIBLE);
                    float curPadding = fragment.getResources().getDimension(R.dimen.scanPadding);

                    // The padding is truncated to whole pixels and added on each side. A 1080x1440
                    // bitmap with 24 pixels of padding gives a 1128x1488 overlay, centred by
                    // gravity.
                    int padding = (int) (curPadding) ;
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            bitmap.getWidth() + (padding*2),
                            bitmap.getHeight()  + (padding*2));

                    layoutParams.gravity = Gravity.CENTER;
                    fragment.cropOverlay.setLayoutParams(layoutParams);
                }
            }
        });
    }
}
