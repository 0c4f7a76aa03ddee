// Stand-in: a Robolectric shadow of android.graphics.pdf.PdfRenderer.Page, whose native (pdfium)
// drawing Robolectric 4.18.1 on SDK 35 lacks. The page of the document ShadowPdfRenderer opened is
// measured in points (crop box, turned by /Rotate) and drawn by Apache PDFBox into a java.awt image
// through the page-to-bitmap matrix, then laid over the android Bitmap's pixels in the clip.
// Registered in src/test/resources/robolectric.properties (shadows=).
package com.garsano.reader_scanner.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    ShadowPdfRenderer owner;
    int index;
    int width;
    int height;
    boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.owner = Shadow.extract(renderer);
        this.index = index;
        PDPage page = owner.document.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * destClip null means the whole bitmap; transform null fits the page to the clip. What is
     * already in the bitmap stays under the page content, as with the platform renderer.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (closed) {
            throw new IllegalStateException("Already closed");
        }
        Rect clip = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        Matrix matrix = transform;
        if (matrix == null) {
            matrix = new Matrix();
            matrix.setScale((float) clip.width() / width, (float) clip.height() / height);
            matrix.postTranslate(clip.left, clip.top);
        }
        float[] v = new float[9];
        matrix.getValues(v);
        BufferedImage image = new BufferedImage(clip.width(), clip.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(new java.awt.Color(0, 0, 0, 0));
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.transform(new AffineTransform(v[Matrix.MSCALE_X], v[Matrix.MSKEW_Y], v[Matrix.MSKEW_X], v[Matrix.MSCALE_Y],
                v[Matrix.MTRANS_X] - clip.left, v[Matrix.MTRANS_Y] - clip.top));
        try {
            owner.renderer.renderPageToGraphics(index, graphics);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            graphics.dispose();
        }
        int[] pixels = new int[clip.width() * clip.height()];
        destination.getPixels(pixels, 0, clip.width(), clip.left, clip.top, clip.width(), clip.height());
        int[] page = image.getRGB(0, 0, clip.width(), clip.height(), null, 0, clip.width());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = over(page[i], pixels[i]);
        }
        destination.setPixels(pixels, 0, clip.width(), clip.left, clip.top, clip.width(), clip.height());
    }

    /**
     * Source-over of two non-premultiplied ARGB colours.
     */
    static int over(int src, int dst) {
        int sa = src >>> 24;
        if (sa == 255) {
            return src;
        }
        if (sa == 0) {
            return dst;
        }
        int da = dst >>> 24;
        int outA = sa + da * (255 - sa) / 255;
        if (outA == 0) {
            return 0;
        }
        int color = outA << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int s = (src >> shift) & 0xFF;
            int d = (dst >> shift) & 0xFF;
            color |= ((s * sa + d * da * (255 - sa) / 255) / outA) << shift;
        }
        return color;
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
