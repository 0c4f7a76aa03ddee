package app.scan.result;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.BitmapHelpers;

import com.garsano.reader_scanner.R;
import com.garsano.reader_scanner.scanner.PolygonView;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The crop step. Shows the pages of "imagePaths" one at a time with the detected document corners
 * (BitmapLoader), lets the user move them, and on Crop straightens the chosen quadrilateral into a
 * rectangle. After the last page the cropped pages go to the activity's onScanned.
 */
public class CropFragment extends Fragment {

    public Activity activity;
    public View rootView;
    public FrameLayout container;
    public ImageView imageView;
    public PolygonView cropOverlay;
    public Button cropButton;
    public ArrayList<String> imagePaths;
    public ArrayList<String> croppedPaths = new ArrayList<String>();
    public Bitmap loadedBitmap;
    public int currentPage = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(R.layout.crop_layout, null);
        imagePaths = getArguments().getStringArrayList("imagePaths");
        container = rootView.findViewById(R.id.sourceFrame);
        imageView = rootView.findViewById(R.id.sourceImageView);
        cropOverlay = rootView.findViewById(R.id.polygonView);
        cropButton = rootView.findViewById(R.id.cropButton);
        cropButton.setOnClickListener(new CropListener());
        // BitmapLoader fits the page into the container, so it starts once the container is laid out.
        container.post(new Runnable() {
            @Override
            public void run() {
                loadPage(0);
            }
        });
        return rootView;
    }

    public void loadPage(int index) {
        cropOverlay.setVisibility(View.GONE);
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        executorService.execute(new BitmapLoader(this, index));
        executorService.shutdown();
    }

    /**
     * Goes on with the next page, or hands the cropped pages to the activity after the last one.
     */
    public void nextPage() {
        cropButton.setEnabled(true);
        if (currentPage + 1 < imagePaths.size()) {
            loadPage(currentPage + 1);
        } else {
            ((ScanResultListener) activity).onScanned(croppedPaths);
        }
    }

    /**
     * Maps the four corners (0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, given in a copy
     * of source scaled by 1/xRatio and 1/yRatio) onto source and warps that quadrilateral into an
     * upright rectangle as wide as its longer horizontal side and as high as its longer vertical one.
     */
    public static Bitmap cropPage(Bitmap source, Map<Integer, PointF> points, float xRatio, float yRatio) {
        Point topLeft = new Point(points.get(0).x * xRatio, points.get(0).y * yRatio);
        Point topRight = new Point(points.get(1).x * xRatio, points.get(1).y * yRatio);
        Point bottomLeft = new Point(points.get(2).x * xRatio, points.get(2).y * yRatio);
        Point bottomRight = new Point(points.get(3).x * xRatio, points.get(3).y * yRatio);
        double width = Math.max(Math.hypot(topRight.x - topLeft.x, topRight.y - topLeft.y),
                Math.hypot(bottomRight.x - bottomLeft.x, bottomRight.y - bottomLeft.y));
        double height = Math.max(Math.hypot(bottomLeft.x - topLeft.x, bottomLeft.y - topLeft.y),
                Math.hypot(bottomRight.x - topRight.x, bottomRight.y - topRight.y));
        Mat sourceMat = new Mat();
        Utils.bitmapToMat(source, sourceMat);
        MatOfPoint2f corners = new MatOfPoint2f(topLeft, topRight, bottomLeft, bottomRight);
        MatOfPoint2f target = new MatOfPoint2f(new Point(0, 0), new Point(width, 0),
                new Point(0, height), new Point(width, height));
        Mat transform = Imgproc.getPerspectiveTransform(corners, target);
        Mat result = new Mat();
        Imgproc.warpPerspective(sourceMat, result, transform, new Size(Math.round(width), Math.round(height)));
        Bitmap cropped = Bitmap.createBitmap(result.cols(), result.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(result, cropped);
        return cropped;
    }

    /**
     * Crops the page shown from the full decoded page (loadedBitmap), whose size over the displayed
     * bitmap's gives the scale of the overlay's points, saves it, and moves on. A page that could
     * not be loaded is skipped.
     */
    public class CropListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            final Bitmap source = loadedBitmap;
            if (source == null || imageView.getDrawable() == null) {
                nextPage();
                return;
            }
            final Bitmap displayed = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            final Map<Integer, PointF> points = cropOverlay.getPoints();
            cropButton.setEnabled(false);
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap cropped = cropPage(source, points,
                            (float) source.getWidth() / displayed.getWidth(),
                            (float) source.getHeight() / displayed.getHeight());
                    Uri uri = BitmapHelpers.saveJpeg(activity, cropped);
                    croppedPaths.add(uri.toString());
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nextPage();
                        }
                    });
                }
            });
            executorService.shutdown();
        }
    }
}
