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

import b.a0.t;

import c.c.b.b.h.a.wt2;

import com.garsano.reader_scanner.R;

import e.a.a.a_2;
import e.a.a.b_2;
import e.a.a.c_2;
import e.a.a.d_2;
import e.a.a.e_2;
import e.a.a.h;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * The image is loaded in run() itself. View work and document detection are posted to the UI
 * thread through runOnUiThread.
 */
public class BitmapLoader implements Runnable{

    public final RemoveListener owner;
    public final int pageIndex;

    public BitmapLoader(RemoveListener activity, int index){
        this.owner = activity;
        this.pageIndex = index;
    }

    @Override
    public void run(){
        Bitmap result = null;
        try {
            // On IOException the result stays null, and the posted UI step then does nothing.
            result = t.K(owner.activity,
                    Uri.parse(owner.imagePaths.get(pageIndex)), 1400, 1866);
        } catch (IOException e) {
            e.printStackTrace();
        }
        owner.loadedBitmap = result;

        // currentPage is updated even when loading failed.
        owner.currentPage = pageIndex;

        owner.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = owner.loadedBitmap;
                if(loaded != null){
                    // scale the loaded bitmap to fit the container
                    int finalWidth = owner.container.getWidth();
                    int finalHeight = owner.container.getHeight();

                    Matrix matrix = new Matrix();
                    // Zero sizes fall back to the same values requested from t.K. A container that
                    // has not been laid out yet falls back to the bitmap size, which avoids a
                    // degenerate scale.
                    int bitmapWidth = loaded.getWidth() == 0 ? 1400 : loaded.getWidth();
                    int bitmapHeight = loaded.getHeight() == 0 ? 1866 : loaded.getHeight();

                    finalWidth =  finalWidth == 0 ? bitmapWidth : finalWidth;

                    finalHeight = (finalHeight == 0) ? bitmapHeight : finalHeight;

                    // CENTER keeps the aspect ratio. For example, a 1400x1866 bitmap in a 700x1000
                    // container scales by min(0.5, 0.536) = 0.5, giving 700x933.
                    matrix.setRectToRect(
                            new RectF(0f, 0f, bitmapWidth, bitmapHeight),
                            new RectF(0f, 0f, finalWidth, finalHeight),
                            Matrix.ScaleToFit.CENTER);

                    Bitmap bm = Bitmap.createBitmap(loaded,
                            0,
                            0,
                            bitmapWidth,
                            bitmapHeight,matrix,true);

                    owner.imageView.setImageBitmap(bm);

                    // Reads back the bitmap actually displayed, so detected corners are in the
                    // displayed image's pixel coordinates.
                    Bitmap bitmap = ((BitmapDrawable) owner.imageView.getDrawable()).getBitmap();

                    // detect outermost bounds of document
                    Mat color = t.b(bitmap);

                    // Downscales so that the longer side becomes 600. For 700x933 the scale is
                    // 600/933 ≈ 0.643, giving about 450x600.
                    double scale = 600.0 / Math.max(color.a(), color.d());
                    h newSize = new h(color.a() * scale, color.d() * scale);
                    Mat lowres = new Mat(newSize, color.e());
                    Imgproc.resize_1(color.a, lowres.a, newSize.a, newSize.b);
                    Mat blur = new Mat();
                    // A 9-pixel median blur suppresses texture before edge detection.
                    Imgproc.medianBlur_0(lowres.a, blur.a, 9);
                    Mat gray0 = new Mat(new h(Mat.n_size(blur.a)), 0);
                    Mat canny = new Mat();

                    ArrayList resultContours = new ArrayList();
                    ArrayList finalQuads = new ArrayList();

                    ArrayList<Mat> sources = new ArrayList();
                    sources.add(blur);
                    ArrayList<Mat> destinations = new ArrayList();
                    destinations.add(gray0);

                    // Area of the downscaled image; a candidate quad must cover 20% to 98% of it.
                    double imageArea = lowres.d() *lowres.a();

                    // Tries each of the three channels in turn, copying channel c into gray0
                    // through the {c, 0} mapping.
                    for(int c = 0; c < 3; c++) {

                        int[] ch = new int[]{c, 0};

                        b_2 fr = new b_2(ch);
                        Mat t0 = wt2.j0(sources);
                        Mat t1 = wt2.j0(destinations);

                        Core.mixChannels_0(t0.a, t1.a, fr.a);
                        for(int p = 0; p < 2; p++) {
                            // Pass 0 dilates the Canny edges with a 3x3 kernel so that broken
                            // borders join into closed contours.
                            if(p == 0) {
                                Imgproc.Canny_3(gray0.a, canny.a, 10.0D, 20.0D);
                                Mat kernel= new Mat(Mat.n_ones((double)3, (double)3, 0));
                                Imgproc.dilate_2(canny.a, canny.a, kernel.a);
                            } else {
                                double t = (double)((p + 1) * 255 / 2);
                                Imgproc.threshold_0(gray0.a, canny.a, t, 255.0D, 0);
                            }

                            Mat idiot = new Mat();
                            Mat contours = new Mat();
                            Imgproc.findContours_1(canny.a, contours.a, idiot.a, 1, 2);
                            List<Mat> matArrayList = new ArrayList(contours.d());
                            wt2.b(contours, matArrayList);

                            Iterator it = matArrayList.iterator();
                            Mat mop;
                            while(it.hasNext()) {
                                mop = (Mat)it.next();
                                d_2 mops = new d_2(mop);
                                resultContours.add(mops);
                                Mat.n_release(mop.a);
                            }
                            matArrayList.clear();
                            Mat.n_release(contours.a);
                            it = resultContours.iterator();
                            while(it.hasNext()) {
                                mop = (Mat)it.next();
                                c_2 handledMop = new c_2();
                                Mat.n_convertTo(mop.a, handledMop.a, a_2.c_4);
                                double arclen = Imgproc.arcLength_0(handledMop.a, true);
                                c_2 matOfPoint2f = new c_2();
                                // Tolerance is 2% of the perimeter, so a closed 1000-pixel contour
                                // is simplified within 20 pixels.
                                Imgproc.approxPolyDP_0(handledMop.a, matOfPoint2f.a, 0.02D * arclen, true);
                                d_2 approx = new d_2();
                                Mat.n_convertTo(matOfPoint2f.a, approx.a, 4);
                                boolean foundQuad = false;
                                // Accepts only convex four-vertex shapes within the area limits
                                // whose tested corners are all close to right angles.
                                if (matOfPoint2f.d() == 4) {
                                    double area = Math.abs(Imgproc.contourArea_1(matOfPoint2f.a));
                                    if (area >= imageArea * 0.20 && area <= imageArea * 0.98 && Imgproc.isContourConvex_0(approx.a)) {
                                        double maxCosine = 0.0D;
                                        e_2[] quadPoints = matOfPoint2f.g();

                                        // u = 2, 3, 4 tests the angles at vertices 1, 2 and 3,
                                        // with u % 4 wrapping to vertex 0 as a neighbour.
                                        for(int u = 2; u < 5; ++u) {
                                            e_2 point3 = quadPoints[u % 4];
                                            e_2 point2 = quadPoints[u - 2];
                                            e_2 point1 = quadPoints[u - 1];
                                            double dx1 = point3.a - point1.a;
                                            double dy1 = point3.b - point1.b;
                                            double dx2 = point2.a - point1.a;
                                            double dy2 = point2.b - point1.b;
                                            // The 1e-10 term keeps the denominator non-zero when
                                            // two points coincide.
                                            double o = Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2) + 1.0E-10D);
                                            double cosine = Math.abs((dx1 * dx2 + dy1 * dy2) / o);
                                            maxCosine = Math.max(cosine, maxCosine);
                                        }
                                        // A cosine below 0.3 means each tested angle lies between
                                        // about 72.5 and 107.5 degrees.
                                        foundQuad = maxCosine < 0.3D;
                                    }
                                }
                                if (foundQuad) {
                                    finalQuads.add(matOfPoint2f);
                                }
                            }
                        }
                    }


                    c_2 largestQuad = null;
                    if(finalQuads.size() != 0){
                        // Sorted by largest area first, so index 0 is the biggest candidate.
                        Collections.sort(finalQuads, ContourAreaSorter.contourAreaComparator);
                        c_2 mtp = (c_2) finalQuads.get(0);
                        ArrayList<e_2> mts = new ArrayList();
                        // Maps corners back from the working image to display coordinates. For
                        // example, a scale of 0.643 gives a factor of about 1.556.
                        double newFactor = 1.0D / scale;

                        List<e_2> factored = mtp.h();
                        for(e_2 cp : factored) {
                            mts.add(new e_2(cp.a * newFactor, cp.b * newFactor));
                        }

                        largestQuad = new c_2();
                        largestQuad.f((e_2[])mts.toArray(new e_2[0]));
                    }

                    // Falls back to an empty c_2 when no quad passed the tests.
                    e_2[] fp = (largestQuad == null ? new c_2() :  largestQuad).g();

                    ArrayList<e_2> points = new ArrayList<e_2>(Arrays.asList(fp));
                    ArrayList<PointF> pointArrayList = new ArrayList<>();

                    for(int u = 0; u <points.size(); u++){
                        pointArrayList.add(new PointF((float) points.get(u).a, (float) points.get(u).b));
                    }

                    Map<Integer, PointF> pointFMap =  owner.cropOverlay.b(pointArrayList);

                    // If the overlay rejects the corners, the full bitmap is used instead. Keys 0
                    // to 3 are top-left, top-right, bottom-left and bottom-right.
                    if(!owner.cropOverlay.c(pointFMap)){
                        pointFMap = new HashMap<>();
                        pointFMap.put(0, new PointF(0f, 0f));
                        pointFMap.put(1, new PointF(bitmap.getWidth(), 0f));
                        pointFMap.put(2, new PointF(0f, bitmap.getHeight()));
                        pointFMap.put(3, new PointF(bitmap.getWidth(), bitmap.getHeight()));

                    }
                    owner.cropOverlay.setPoints(pointFMap);
                    owner.cropOverlay.setVisibility(View.VISIBLE);
                    float curPadding = owner.getResources().getDimension(R.dimen.scanPadding);

                    // The overlay is the bitmap size plus padding on each side. For example,
                    // 700x933 with 16px padding gives 732x965.
                    int padding = (int) (curPadding) ;
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            bitmap.getWidth() + (padding*2),
                            bitmap.getHeight()  + (padding*2));

                    layoutParams.gravity = Gravity.CENTER;
                    owner.cropOverlay.setLayoutParams(layoutParams);
                }
            }
        });
    }
}
