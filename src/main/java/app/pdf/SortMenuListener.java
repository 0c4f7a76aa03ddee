/*
 * Sorts the shown file list by date or by name from a popup menu, flipping the shared
 * sortAscending flag on every pick so repeated taps alternate the order.
 */
package app.pdf;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;

import java.util.Collections;

public class SortMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;
    public SortMenuListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.orbydateasc:
                // One flag serves both keys, so after a date sort the first name sort runs in the
                // opposite direction.
                activity.sortAscending = !activity.sortAscending;
                Collections.sort(activity.displayFiles, new EntryComparator("date", activity.sortAscending));
                activity.adapter.notifyDataSetChanged();
                break;
            case R.id.orbynameasc:
                activity.sortAscending = !activity.sortAscending;
                Collections.sort(activity.displayFiles, new EntryComparator("name", activity.sortAscending));
                activity.adapter.notifyDataSetChanged();
                break;
        }
        // Returning false reports the click as not consumed.
        return false;
    }
}
