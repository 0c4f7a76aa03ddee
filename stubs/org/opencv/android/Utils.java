// Stand-in for OpenCV's org.opencv.android.Utils (bitmapToMat / matToBitmap).
// The OpenCV Java API used on the host (org.bytedeco:opencv) carries this class, but its natives
// (nBitmapToMat2 / nMatToBitmap2) are built for Android only, so these two conversions copy the
// pixels in Java instead: a Bitmap becomes an RGBA CV_8UC4 Mat, and a CV_8UC1, CV_8UC3 (RGB) or
// CV_8UC4 (RGBA) Mat of the bitmap's size is written back into an ARGB_8888 or RGB_565 Bitmap.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int[] pixels = new int[width * height];
        bmp.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        int width = mat.cols();
        int height = mat.rows();
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)
                || width != bmp.getWidth() || height != bmp.getHeight()) {
            throw new IllegalArgumentException("Mat must be CV_8UC1, CV_8UC3 or CV_8UC4 of the bitmap's size");
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[width * height * channels];
        source.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int o = i * channels;
            int r, g, b, a = 0xFF;
            if (channels == 1) {
                r = g = b = data[o] & 0xFF;
            } else {
                r = data[o] & 0xFF;
                g = data[o + 1] & 0xFF;
                b = data[o + 2] & 0xFF;
                if (channels == 4) a = data[o + 3] & 0xFF;
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bmp.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
