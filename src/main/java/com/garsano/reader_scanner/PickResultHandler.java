/*
 * Handles picker and scanner results for MainActivity by branching on the request code the
 * activity stored before launching. Folder-picker results (40, 45, 41, 42) take persistable read
 * and write permission on the tree and run a PDF task on a single background thread. Results 43
 * and 44 first ask for a password or a pages-per-sheet choice in a dialog. Scan and image results
 * fill activity.imagePaths and then either pick a folder or create a PDF. File picks add records
 * to the activity's list and refresh its adapter.
 */
package com.garsano.reader_scanner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.appcompat.app.AlertDialog;

import app.pdf.EncryptCancelListener;
import app.pdf.NUpCancelListener;
import app.pdf.SplitCancelListener;
import app.pdf.ClipDataTask;
import app.pdf.ExportClickListener;
import app.pdf.SplitClickListener;
import app.pdf.FileCopyTask;
import app.pdf.OutputFormat;
import app.pdf.CompressTask;
import app.pdf.EncryptClickListener;
import app.pdf.MergeTask;
import app.pdf.SaveImagesTask;
import app.pdf.ExtractPagesTask;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes an activity result by activity.pendingRequestCode. The activity must set that code before
 * launching, because the result does not carry it.
 */
public class PickResultHandler implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;
    @Override
    public void onActivityResult(ActivityResult result) {
        // Cancelled or failed results do nothing, whatever the pending code.
        if (result.getResultCode() != Activity.RESULT_OK) return;
        Intent data = result.getData();
        // Code 40 runs MergeTask with the chosen tree URI while the progress dialog is shown.
        if (activity.pendingRequestCode == 40) {
            if (data == null) return;
            Uri treeUri = data.getData();
            // Persistable permission keeps access to the chosen folder after the grant from this
            // result ends, so the background task can still write there.
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.progressDialog.show();
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new MergeTask(this, treeUri));
            executor.shutdown();
        } else if (activity.pendingRequestCode == 45) {
            if (data == null) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.progressDialog.show();
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new ExtractPagesTask(this, treeUri));
            executor.shutdown();
        } else if (activity.pendingRequestCode == 41) {
            if (data == null) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new FileCopyTask(this, treeUri));
            executor.shutdown();
        } else if (activity.pendingRequestCode == 43) {
            if (data == null) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Text entry dialog. The entered text and treeUri go to EncryptClickListener when OK
            // is pressed.
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.passinfo));
            final EditText input = new EditText(activity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alert.setView(input);
            alert.setPositiveButton(activity.getString(R.string.ok), new EncryptClickListener(this, input, treeUri));
            alert.setNegativeButton(activity.getString(R.string.cancel), new EncryptCancelListener(this));
            alert.show();
        } else if (activity.pendingRequestCode == 44) {
            if (data == null) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(activity.getString(R.string.npsheet));

            final NumberPicker np = new NumberPicker(activity);
            // The picker's values run from 1 to 3 and show the labels "2", "4" and "16".
            // ExportClickListener receives the picker itself, so it reads the selected index, 1 to
            // 3, and not the label.
            np.setMinValue(1);
            np.setMaxValue(3);
            np.setDisplayedValues(new String[]{"2","4","16"});
            alert.setView(np);
            alert.setPositiveButton(activity.getString(R.string.ok), new ExportClickListener(this, np, treeUri));
            alert.setNegativeButton(activity.getString(R.string.cancel), new NUpCancelListener(this));
            alert.show();
        } else if (activity.pendingRequestCode == 42) {
            if (data == null) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.progressDialog.show();
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new CompressTask(this, treeUri));
            executor.shutdown();
        } else if (activity.pendingRequestCode == 0) {
            if (data == null) return;
            Uri treeUri = data.getData();
            activity.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (activity.scanOutputFormat == -1) {
                // ask for the number of pages per file first
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setTitle(activity.getString(R.string.nperfile));
                final EditText input = new EditText(activity);
                // Number input only, which SplitClickListener reads as the pages-per-file count.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                alert.setView(input);
                alert.setPositiveButton(activity.getString(R.string.ok), new SplitClickListener(this, input, treeUri));
                alert.setNegativeButton(activity.getString(R.string.cancel), new SplitCancelListener(this));
                alert.show();
            } else {
                activity.progressDialog.show();
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new SaveImagesTask(this, treeUri));
                executor.shutdown();
            }
        } else if (activity.pendingRequestCode == MainActivity.REQUEST_OPEN_PDF) {
            try {
                // The opened file's URI arrives as a string in the "file" extra, not as the
                // intent's data URI.
                String filePath = data.getStringExtra("file");
                if (filePath != null) {
                    Uri uri = Uri.parse(filePath);
                    MainActivity.addFileRecord(activity, uri);
                    activity.adapter.notifyDataSetChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (activity.pendingRequestCode == MainActivity.REQUEST_SCAN) {
            if (data == null) return;
            activity.imagePaths.clear();
            ArrayList<Uri> scanResults = data
                    .getExtras().getParcelableArrayList("scannedResult");
            activity.scanOutputFormat = data.getExtras().getInt("option", -1);
            for (Uri uri : scanResults) {
                activity.imagePaths.add(uri.toString());
            }
            // An empty scan does nothing more.
            if (activity.imagePaths.size() <= 0) return;
            // Non-PDF formats need an output folder first, while PDF output goes straight to
            // document creation.
            if (activity.scanOutputFormat != OutputFormat.PDF.code) {
                activity.pickFolder();
            } else {
                MainActivity.createPdfDocument(activity);
            }
        } else if (activity.pendingRequestCode == 2) {
            if (data == null) return;
            if (data.getClipData() != null) {
                int totalUrisCount = data.getClipData().getItemCount();
                activity.progressDialog.show();
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new ClipDataTask(this, totalUrisCount, data));
                executor.shutdown();

            } else {
                final Uri uri = data.getData();
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                MainActivity.addFileRecord(activity, uri);
                activity.adapter.notifyDataSetChanged();
            }
        } else if (activity.pendingRequestCode == 10) {
            if (data == null) return;
            if (data != null && data.getClipData() != null) {
                int totalUrisCount = data.getClipData().getItemCount();
                for (int i = 0; i < totalUrisCount; i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    activity.imagePaths.add(uri.toString());
                }
            } else {
                Uri uri = data.getData();
                activity.imagePaths.add(uri.toString());
            }
            // No picked images means no PDF is created.
            if (activity.imagePaths == null || activity.imagePaths.size() <= 0) return;
            MainActivity.createPdfDocument(activity);
        }
    }

    public PickResultHandler(MainActivity activity) {
        this.activity = activity;
    }
}
