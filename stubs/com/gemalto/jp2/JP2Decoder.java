// Stand-in for com.gemalto.jp2.JP2Decoder (the JPEG 2000 decoder of the jp2-android library, which
// is not served): decodes the JP2/J2K bytes with jai-imageio-jpeg2000's reader and copies the ARGB
// pixels into an android Bitmap. Like the real one, decode() gives null when the data can't be decoded.
package com.gemalto.jp2;

import android.graphics.Bitmap;

import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class JP2Decoder {
    private final byte[] data;

    public JP2Decoder(byte[] data) {
        this.data = data;
    }

    public Bitmap decode() {
        if (data == null) {
            return null;
        }
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(data))) {
            ImageReader reader = new J2KImageReaderSpi().createReaderInstance();
            BufferedImage image;
            try {
                reader.setInput(input);
                image = reader.read(0);
            } finally {
                reader.dispose();
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            bitmap.setHasAlpha(image.getColorModel().hasAlpha());
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
