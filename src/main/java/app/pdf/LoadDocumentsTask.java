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
        // The lists are emptied before reading and stay empty until the UI-thread refill runs. A
        // ParseException leaves them empty.
        activity.files.clear();
        activity.displayFiles.clear();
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
                activity.files.addAll(collected);
                activity.displayFiles.addAll(collected);
                activity.adapter.notifyDataSetChanged();
            }
        });
    }
}
