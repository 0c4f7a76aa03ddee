/*
 * When run, waits for the camera provider future, stores the provider on the activity and binds
 * the camera with it.
 */
package app.scan.result;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import com.garsano.reader_scanner.scanner.CameraActivity;

import java.util.concurrent.ExecutionException;

public class FutureResultHandler implements Runnable {

    public final CameraActivity activity;
    public final ListenableFuture future;

    public FutureResultHandler(CameraActivity activity, ListenableFuture future){
        this.activity = activity;
        this.future = future;
    }

    @Override
    public void run() {
        // get blocks until the future completes. On failure or interruption the exception is
        // dropped and bindCamera is not called.
        try {
            activity.cameraProvider = (ProcessCameraProvider) future.get();
            activity.bindCamera(activity.cameraProvider);
        } catch (ExecutionException| InterruptedException e) {
        }
    }
}
