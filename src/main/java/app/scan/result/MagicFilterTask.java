/*
 * Thresholds the fragment's originalBitmap in the background with ResultFragment.magicColor and
 * stores the result in processedBitmap. If that runs out of memory, Fallback is posted to the UI
 * thread to put the original image back. Refresh is posted after that in either case, so it runs
 * after any Fallback, shows processedBitmap and dismisses the progress dialog the caller opened
 * before submitting the task.
 */
package app.scan.result;

public class MagicFilterTask implements Runnable {
    public final ResultFragment fragment;

    @Override
    public void run() {
        try {
            fragment.processedBitmap = ResultFragment.magicColor(this.fragment, this.fragment.originalBitmap);
        } catch (OutOfMemoryError e) {
            this.fragment.getActivity().runOnUiThread(new Fallback(this, e));
        }
        // Posted even after a failure; posts run in order, so this redraw sees the original bitmap
        // that Fallback put back.
        this.fragment.getActivity().runOnUiThread(new Refresh(this));
    }

    public MagicFilterTask(ResultFragment fragment) {
        this.fragment = fragment;
    }

    public static class Fallback implements Runnable {
        public final MagicFilterTask task;
        public final OutOfMemoryError e;

        @Override
        public void run() {
            this.task.fragment.processedBitmap = this.task.fragment.originalBitmap;
            this.task.fragment.scannedImageView.setImageBitmap(this.task.fragment.processedBitmap);
            this.e.printStackTrace();
        }

        public Fallback(MagicFilterTask task, OutOfMemoryError e) {
            this.task = task;
            this.e = e;
        }
    }

    public static class Refresh implements Runnable {
        public final MagicFilterTask task;

        @Override
        public void run() {
            this.task.fragment.scannedImageView.setImageBitmap(this.task.fragment.processedBitmap);
            this.task.fragment.progressDialog.dismiss();
        }

        public Refresh(MagicFilterTask task) {
            this.task = task;
        }
    }
}
