package app.pdf;

import android.widget.SeekBar;

import com.garsano.reader_scanner.PdfViewActivity;

/**
 * Feeds the seek bar position straight into the activity's stroke width.
 */
public class PageSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final PdfViewActivity activity;

    public PageSeekListener(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // i is the bar's progress within its own range. It is applied for both user and
        // programmatic changes.
        activity.strokeWidth = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
