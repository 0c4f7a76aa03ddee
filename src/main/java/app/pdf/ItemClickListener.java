package app.pdf;

import android.view.View;

/**
 * A tap on a row opens its document in the viewer.
 */
public class ItemClickListener implements View.OnClickListener {
    public final PdfFileAdapter adapter;
    public final FileEntry entry;

    public ItemClickListener(PdfFileAdapter adapter, FileEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        PdfFileAdapter.openPdf(adapter, entry);
    }
}
