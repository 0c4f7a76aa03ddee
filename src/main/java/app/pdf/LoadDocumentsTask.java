package app.pdf;

import com.garsano.reader_scanner.MainActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class LoadDocumentsTask implements Runnable {
    public final MainActivity activity;

    public LoadDocumentsTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The lists are shared with the adapter, so they are emptied and refilled on the UI thread.
        // A ParseException leaves them empty.
        List collected = new ArrayList<>();
        try {
            collected.addAll(activity.dbHelper.loadFiles());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both lists receive the same entries, so the filter starts out showing
                // everything.
                activity.files.clear();
                activity.displayFiles.clear();
                activity.files.addAll(collected);
                activity.displayFiles.addAll(collected);
                activity.adapter.notifyDataSetChanged();
            }
        });
    }
}
