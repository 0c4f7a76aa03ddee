package app.scan.result;

import c.c.c.a.a.a_2;

import com.garsano.reader_scanner.scanner.CameraActivity;

import java.util.concurrent.ExecutionException;

public class FutureResultHandler implements Runnable {

    public final CameraActivity activity;
    public final a_2 future;

    public FutureResultHandler(CameraActivity owner, a_2 listener){
        this.activity = owner;
        this.future = listener;
    }

    /**
     * Stores the provider before binding. If get() fails or is interrupted, the camera is left
     * unbound.
     */
    @Override
    public void run() {
        try {
            activity.cameraProvider = (b.e.c.f) future.get();
            activity.bindCamera(activity.cameraProvider);
        } catch (ExecutionException| InterruptedException e) {
        }
    }
}
