package app.pdf;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.garsano.reader_scanner.PDFView;
import com.garsano.reader_scanner.PdfViewActivity;
import com.garsano.reader_scanner.R;

public class ViewMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final PdfViewActivity activity;
    public ViewMenuListener(PdfViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nightmode:
                // The nightMode field holds the night mode flag here. Each click flips it and
                // passes the new value to the view before redrawing.
                activity.nightMode = !activity.nightMode;
                activity.pdfView.setNightMode(activity.nightMode);
                activity.pdfView.redraw();
                break;
            case R.id.swipehor:
                PDFView.Configurator config = activity.pendingLoad;
                // Turns on horizontal swipe in the pending configurator and reloads. Nothing in
                // this listener turns it back off.
                config.swipeHorizontal = true;
                config.load();
                break;
        }
        return false;
    }
}
