// Stand-in: a Robolectric shadow of CameraX's androidx.camera.core.ImageCapture, whose pictures come
// from a camera device that Robolectric lacks. A picture taken is a real JPEG of a plain light page,
// slightly turned, on a dark ground, written to the file asked for; then onImageSaved is called on the
// executor given, as CameraX does. Registered in src/test/resources/robolectric.properties (shadows=).
package com.garsano.reader_scanner.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

@Implements(ImageCapture.class)
public class ShadowImageCapture {

    @Implementation
    protected void takePicture(ImageCapture.OutputFileOptions options, Executor executor,
                               ImageCapture.OnImageSavedCallback callback) {
        Bitmap picture = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(40, 40, 45));
        Path page = new Path();
        page.moveTo(220, 230);
        page.lineTo(1010, 190);
        page.lineTo(1050, 1380);
        page.lineTo(180, 1420);
        page.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(245, 245, 238));
        canvas.drawPath(page, paint);
        try (FileOutputStream out = new FileOutputStream(options.getFile())) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            executor.execute(() -> callback.onError(
                    new ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.getMessage(), e)));
            return;
        }
        executor.execute(() -> callback.onImageSaved(
                new ImageCapture.OutputFileResults(Uri.fromFile(options.getFile()))));
    }
}
