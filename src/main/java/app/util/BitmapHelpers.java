package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * Bitmap helpers shared by the scanner, the document list and the annotation loader.
 */
public class BitmapHelpers {

    /**
     * Decodes the image at uri, sampled down so that it fits within maxWidth x maxHeight, or returns
     * null when nothing decodes.
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) return null;
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }
        return bitmap;
    }

    /**
     * Writes bitmap as a JPEG into the app's external files directory and returns its FileProvider
     * content Uri (authority com.garsano.reader_scanner), which can be shared with read grants.
     */
    public static Uri saveJpeg(Context context, Bitmap bitmap) {
        try {
            File file = File.createTempFile("scan_", ".jpg", context.getExternalFilesDir(null));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            return FileProvider.getUriForFile(context, "com.garsano.reader_scanner", file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The image with the mask's grey levels as its alpha.
     */
    public static Bitmap applyMask(Bitmap image, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(image, 0, 0, null);
        Bitmap alpha = Bitmap.createScaledBitmap(mask, image.getWidth(), image.getHeight(), true)
                .copy(Bitmap.Config.ARGB_8888, true);
        int[] pixels = new int[alpha.getWidth() * alpha.getHeight()];
        alpha.getPixels(pixels, 0, alpha.getWidth(), 0, 0, alpha.getWidth(), alpha.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int grey = (pixels[i] >> 16) & 0xff;
            pixels[i] = grey << 24;
        }
        alpha.setPixels(pixels, 0, alpha.getWidth(), 0, 0, alpha.getWidth(), alpha.getHeight());
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(alpha, 0, 0, paint);
        return result;
    }
}
