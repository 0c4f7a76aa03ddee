package app.scan.result;

import e.a.a.c_2;

import java.util.Comparator;

import org.opencv.imgproc.Imgproc;

public class ContourAreaSorter {


    public static Comparator< c_2 > contourAreaComparator =
            new Comparator< c_2 >() {
                @Override
                public int compare(c_2 c1, c_2 c2) {
                    double area1 = Imgproc.contourArea_1(c1.a);
                    double area2 = Imgproc.contourArea_1(c2.a);
                    // Sorts by largest area first. Taking the ceil of the difference turns 0.4
                    // into 1 and -0.4 into 0.
                    return (int) Math.ceil(area2-area1);
                }
            };

    static {
        // Loads the native OpenCV library when the class initializes, before any comparison runs.
        System.loadLibrary("opencv_java3");
    }
}
