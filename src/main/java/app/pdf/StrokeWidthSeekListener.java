package app.pdf;

import android.widget.SeekBar;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * Feeds the seek bar position straight into the activity's stroke width.
 */
public class StrokeWidthSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PdfViewActivity activity;

    public StrokeWidthSeekListener(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // progress is the bar's position within its own range. It is applied for both user and
        // programmatic changes.
        activity.strokeWidth = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
