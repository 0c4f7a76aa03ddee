/*
 * Shows a page's popup menu in the page organizer. Choosing delete removes that page from the
 * activity's list and refreshes the page adapter.
 */
package app.pdf;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.garsano.reader_scanner.PageOrganizerActivity;
import com.garsano.reader_scanner.R;

public class PageMenuClickListener implements View.OnClickListener {
    public final PageOrganizerAdapter adapter;
    /**
     * Adapter position captured when the listener is built. Delete removes this index.
     */
    public final int position;

    public PageMenuClickListener(PageOrganizerAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    public void onClick(View v) {
        PopupMenu popupMenu = new PopupMenu(adapter.context, v);
        popupMenu.getMenuInflater().inflate(R.menu.poporgan, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.delete) {
                    // The adapter's context must be the PageOrganizerActivity, or this cast
                    // throws.
                    PageOrganizerActivity pageActivity =  (PageOrganizerActivity) adapter.context;
                    int position = PageMenuClickListener.this.position;
                    pageActivity.pages.remove(position);
                    // tell the adapter's observers that the data set changed
                    pageActivity.pageAdapter.notifyDataSetChanged();
                }
                // false is returned for every item, whether it was handled or not.
                return false;
            }
        });
        popupMenu.show();
    }
}
