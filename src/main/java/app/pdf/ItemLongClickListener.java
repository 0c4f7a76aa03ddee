package app.pdf;

import android.view.View;

/**
 * A long press on a row hands its holder to the dragStarter, which starts dragging it.
 */
public class ItemLongClickListener implements View.OnLongClickListener {
    public final PdfFileAdapter adapter;
    public final PdfFileAdapter.PdfItemHolder holder;

    public ItemLongClickListener(PdfFileAdapter adapter, PdfFileAdapter.PdfItemHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
        adapter.dragStarter.startDrag(holder);
        return true;
    }
}
