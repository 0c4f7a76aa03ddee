package app.pdf;

import android.view.View;
import android.widget.CheckBox;

import com.garsano.reader_scanner.MainActivity;

/**
 * Marks the entry as selected (orderInList 1) or not (0) and keeps the adapter's count. Remove is
 * offered for one selected entry or more, merge for two or more.
 */
public class ItemCheckClickListener implements View.OnClickListener {
    public final PdfFileAdapter adapter;
    public final FileEntry entry;

    public ItemCheckClickListener(PdfFileAdapter adapter, FileEntry entry) {
        this.adapter = adapter;
        this.entry = entry;
    }

    @Override
    public void onClick(View v) {
        boolean checked = ((CheckBox) v).isChecked();
        entry.orderInList = checked ? 1 : 0;
        adapter.selectedCount += checked ? 1 : -1;
        MainActivity activity = (MainActivity) adapter.context;
        activity.setRemoveButtonVisible(adapter.selectedCount > 0);
        activity.setMergeButtonVisible(adapter.selectedCount > 1);
    }
}
