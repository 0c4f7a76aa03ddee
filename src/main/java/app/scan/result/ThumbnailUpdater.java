/*
 * After a capture is saved, gives feedback and records the image on the camera activity. It plays
 * the shutter sound, toasts the path and shows a 128x128 thumbnail. It then appends the file's
 * content URI to capturedImages, shows the done button and hides the progress bar.
 */
package app.scan.result;

import android.graphics.BitmapFactory;
import android.media.MediaActionSound;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.garsano.reader_scanner.scanner.CameraActivity.CaptureTask.SaveTask.SavedCallback;

public class ThumbnailUpdater implements Runnable {

    public final SavedCallback callback;
    public final String imagePath;

    public ThumbnailUpdater(SavedCallback callback, String path){
        this.callback = callback;
        this.imagePath = path;
    }

    /**
     * It touches views, so it has to run on the UI thread.
     */
    @Override
    public void run() {
        new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
        Toast.makeText(callback.task.captureTask.activity.getBaseContext(), imagePath, Toast.LENGTH_LONG).show();
        // extractThumbnail scales and centre-crops the decoded file to 128x128.
        callback.task.captureTask.activity.thumbView.setImageBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(callback.task.imageFile.getAbsolutePath()), 128, 128));
        // The FileProvider content URI, not the file path, is what gets stored in capturedImages.
        Uri contentUri = FileProvider.getUriForFile(callback.task.captureTask.activity, "com.garsano.reader_scanner", callback.task.imageFile);
        callback.task.captureTask.activity.capturedImages.add(contentUri);
        callback.task.captureTask.activity.doneButton.setVisibility(View.VISIBLE);
        callback.task.captureTask.activity.progressBar.setVisibility(View.GONE);
    }
}
