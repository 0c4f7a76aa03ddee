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
                activity.unusedFlag = !activity.unusedFlag;
                Collections.sort(activity.displayFiles, new EntryComparator("date", activity.unusedFlag));
                activity.adapter.notifyDataSetChanged();
                break;
            case R.id.orbynameasc:
                activity.unusedFlag = !activity.unusedFlag;
                Collections.sort(activity.displayFiles, new EntryComparator("name", activity.unusedFlag));
                activity.adapter.notifyDataSetChanged();
                break;
        }
        return false;
    }
}
