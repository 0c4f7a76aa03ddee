/*
 * Provides a comparator that orders quadrilateral contours by area, largest first, for picking the
 * dominant outline.
 */
package app.scan.result;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;
import org.opencv.core.MatOfPoint2f;

import java.util.Comparator;

import org.opencv.imgproc.Imgproc;

public class ContourAreaSorter {


    public static Comparator< MatOfPoint2f > contourAreaComparator =
            new Comparator< MatOfPoint2f >() {
                @Override
                public int compare(MatOfPoint2f c1, MatOfPoint2f c2) {
                    double area1 = Imgproc.contourArea(c1);
                    double area2 = Imgproc.contourArea(c2);
                    // Sorts by largest area first.
                    return Double.compare(area2, area1);
                }
            };

    static {
        // Loads the native OpenCV library during class initialisation, so it is loaded before any
        // comparison through contourAreaComparator runs.
        Loader.load(opencv_java.class);
    }
}
