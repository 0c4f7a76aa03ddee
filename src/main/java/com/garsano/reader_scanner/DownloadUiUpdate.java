/*
 * Runs on the UI thread after a DownloadTask finishes. It closes the progress dialog, and then
 * either reports the saved path, records the file and refreshes the list, or shows a download
 * error.
 */
package com.garsano.reader_scanner;

import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

public class DownloadUiUpdate implements Runnable {
    public final DownloadTask task;

    public final boolean success;

    public DownloadUiUpdate(DownloadTask task, boolean success) {
        this.task = task;
        this.success = success;
    }

    @Override
    public void run() {
        task.owner.progressDialog.dismiss();
        if (success) {
            Toast.makeText(task.owner, task.owner.getString(R.string.filesavedat) + task.file, Toast.LENGTH_SHORT).show();
            // FileProvider throws if the file lies outside the paths configured for this
            // authority.
            final Uri uri = FileProvider.getUriForFile(task.owner, "com.garsano.reader_scanner", task.file);
            MainActivity.addFileRecord(task.owner, uri);
            task.owner.adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(task.owner, task.owner.getString(R.string.downerr), Toast.LENGTH_SHORT).show();
        }
    }
}
