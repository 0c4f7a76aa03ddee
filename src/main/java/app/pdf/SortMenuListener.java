package app.pdf;

import android.view.MenuItem;

import b.b.o.v0.b_2;

import com.garsano.reader_scanner.MainActivity;
import com.garsano.reader_scanner.R;

import java.util.Collections;

public class SortMenuListener implements b_2 {
    public final MainActivity activity;
    public SortMenuListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.orbydateasc:
                activity.unusedFlag = !activity.unusedFlag;
                Collections.sort(activity.filteredFiles, new EntryComparator("date", activity.unusedFlag));
                activity.adapter.a.b();
                break;
            case R.id.orbynameasc:
                activity.unusedFlag = !activity.unusedFlag;
                Collections.sort(activity.filteredFiles, new EntryComparator("name", activity.unusedFlag));
                activity.adapter.a.b();
                break;
        }
        return false;
    }
}
