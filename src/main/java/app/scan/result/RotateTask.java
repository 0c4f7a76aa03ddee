/*
 * Rotates the fragment's current image by 90 degrees on a worker thread. It starts from
 * processedBitmap when one exists and otherwise from originalBitmap, so repeated rotations add up.
 * The result replaces processedBitmap, and Refresh is then posted to the UI thread to show it. On
 * OutOfMemoryError, Fallback is posted first: it puts originalBitmap back and calls the same
 * RotateListener with the same view, which submits a fresh task that rotates the original.
 */
package app.scan.result;

import android.graphics.Bitmap;
import android.view.View;

public class RotateTask implements Runnable {
    public final ResultFragment fragment;
    public final ResultFragment.RotateListener listener;
    public final View view;

    @Override
    public void run() {
        try {
            Bitmap bitmap;
            if (this.fragment.processedBitmap == null) {
                bitmap = this.fragment.rotateBitmap(this.fragment.originalBitmap, 90.0F);
            } else {
                bitmap = this.fragment.rotateBitmap(this.fragment.processedBitmap, 90.0F);
            }
            this.fragment.processedBitmap = bitmap;
        } catch (OutOfMemoryError e) {
            this.fragment.getActivity().runOnUiThread(new Fallback(this, e));
        }
        this.fragment.getActivity().runOnUiThread(new Refresh(this));
    }

    public RotateTask(ResultFragment fragment, ResultFragment.RotateListener listener, View view) {
        this.fragment = fragment;
        this.listener = listener;
        this.view = view;
    }

    // Falls back to the original image and retries the rotation
    public static class Fallback implements Runnable {
        public final RotateTask task;
        public final OutOfMemoryError e;

        @Override
        public void run() {
            this.task.fragment.processedBitmap = this.task.fragment.originalBitmap;
            this.e.printStackTrace();
            // Runs on the UI thread before the new task's worker starts, so that task finds
            // processedBitmap already reset to the original and rotates it.
            this.task.listener.onClick(this.task.view);
        }

        public Fallback(RotateTask task, OutOfMemoryError e) {
            this.task = task;
            this.e = e;
        }
    }

    public static class Refresh implements Runnable {
        public final RotateTask task;

        @Override
        public void run() {
            this.task.fragment.scannedImageView.setImageBitmap(this.task.fragment.processedBitmap);
        }

        public Refresh(RotateTask task) {
            this.task = task;
        }
    }
}
