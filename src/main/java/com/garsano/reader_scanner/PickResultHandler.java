package com.garsano.reader_scanner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertController;

import app.pdf.CancelClickListener;
import app.pdf.CancelClickListener4;
import app.pdf.CancelClickListener5;
import app.pdf.ClipDataTask;
import app.pdf.ExportClickListener;
import app.pdf.ExportClickListener2;
import app.pdf.FileCopyTask;
import app.pdf.OutputFormat;
import app.pdf.PdfOpenTask;
import app.pdf.SaveNamedFileListener;
import app.pdf.SingleUriTask;
import app.pdf.UriLoadTask;
import app.pdf.UriProcessTask;

import b.a.e.a_2;
import b.a.e.b_2;
import b.b.k.g;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Routes an activity result by owner.activityRequestCode. The owner must set that code before
 * launching, because the result does not carry it.
 */
public class PickResultHandler implements b_2 {
    public final MainActivity owner;
    @Override
    public void a(Object o) {
        a_2 result = (a_2) o;
        // Cancelled or failed results are ignored for every request code.
        if (result.e != Activity.RESULT_OK) return;
        Intent data = result.f;
        if (owner.activityRequestCode == 40) {
            if (data == null) return;
            Uri treeUri = data.getData();
            // Taking the persistable grant keeps access to the picked URI after the picker
            // returns. Background tasks rely on it.
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            owner.progressDialog.show();
            // The work runs on a single background thread. shutdown() still lets the queued task
            // finish and then releases the thread.
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new SingleUriTask(this, treeUri));
            executor.shutdown();
        } else if (owner.activityRequestCode == 45) {
            if (data == null) return;
            Uri treeUri = data.getData();
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            owner.progressDialog.show();
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new PdfOpenTask(this, treeUri));
            executor.shutdown();
        } else if (owner.activityRequestCode == 41) {
            Uri treeUri = data.getData();
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new FileCopyTask(this, treeUri));
            executor.shutdown();
        } else if (owner.activityRequestCode == 43) {
            if (data == null) return;
            Uri treeUri = data.getData();
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Text entry dialog. The entered text and treeUri go to SaveNamedFileListener when OK
            // is pressed.
            g.a_2 alert = new g.a_2(owner);
            alert.a.f = owner.getString(R.string.passinfo);
            final EditText input = new EditText(owner);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            AlertController.b_2 params = alert.a;
            params.s = input;
            params.r = 0;
            params.t = false;
            alert.c(owner.getString(R.string.ok), new SaveNamedFileListener(this, input, treeUri));
            alert.b(owner.getString(R.string.cancel), new CancelClickListener(this));
            alert.e();
        } else if (owner.activityRequestCode == 44) {
            Uri treeUri = data.getData();
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            g.a_2 alert = new g.a_2(owner);
            alert.a.f = owner.getString(R.string.npsheet);

            final NumberPicker np = new NumberPicker(owner);
            // The picker value is an index from 1 to 3, and the labels are shown instead. For
            // example, value 3 is displayed as "16", so the listener has to map the index back.
            np.setMinValue(1);
            np.setMaxValue(3);
            np.setDisplayedValues(new String[]{"2","4","16"});
            AlertController.b_2 params = alert.a;
            params.s = np;
            params.r = 0;
            params.t = false;
            alert.c(owner.getString(R.string.ok), new ExportClickListener(this, np, treeUri));
            alert.b(owner.getString(R.string.cancel), new CancelClickListener4(this));
            alert.e();
        } else if (owner.activityRequestCode == 42) {
            if (data == null) return;
            Uri treeUri = data.getData();
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            owner.progressDialog.show();
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new UriProcessTask(this, treeUri));
            executor.shutdown();
        } else if (owner.activityRequestCode == 0) {
            Uri treeUri = data.getData();
            owner.getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // -1 is the default when the scan result carried no "option" extra. In that case the
            // user is first asked how many pages go in each file.
            if (owner.pendingOperation == -1) {
                // ask for the number of pages per file first
                g.a_2 alert = new g.a_2(owner);
                alert.a.f = owner.getString(R.string.nperfile);
                final EditText input = new EditText(owner);
                // The keyboard is limited to digits, but the field may still be empty when OK is
                // pressed.
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                AlertController.b_2 params = alert.a;
                params.s = input;
                params.r = 0;
                params.t = false;
                alert.c(owner.getString(R.string.ok), new ExportClickListener2(this, input, treeUri));
                alert.b(owner.getString(R.string.cancel), new CancelClickListener5(this));
                alert.e();
            } else {
                owner.progressDialog.show();
                Executors.newFixedThreadPool(1).execute(new UriLoadTask(this, treeUri));
            }
        } else if (owner.activityRequestCode == 90) {
            try {
                // The "file" extra is parsed as a URI string. Any failure here is only logged.
                String filePath = data.getStringExtra("file");
                if (filePath != null) {
                    Uri treeUri = Uri.parse(filePath);
                    MainActivity.addFileRecord(owner, treeUri);
                    owner.adapter.a.b();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (owner.activityRequestCode == 91) {
            // imagePaths is cleared first so that paths from an earlier selection are not mixed
            // into this scan.
            owner.imagePaths.clear();
            ArrayList<Uri> scanResults = data
                    .getExtras().getParcelableArrayList("scannedResult");
            // Defaults to -1 when the extra is missing. The request-code-0 branch checks for that
            // value.
            owner.pendingOperation = data.getExtras().getInt("option", -1);
            for (Uri uri : scanResults) {
                owner.imagePaths.add(uri.toString());
            }
            // Nothing was scanned, so no folder is requested and no PDF is built.
            if (owner.imagePaths.size() <= 0) return;
            // The PDF format builds immediately. Every other format first needs a destination
            // folder.
            if (owner.pendingOperation != OutputFormat.PDF.code) {
                owner.pickFolder();
            } else {
                MainActivity.createPdfDocument(owner);
            }
        } else if (owner.activityRequestCode == 2) {
            // A multiple selection arrives as ClipData. A single pick is only available through
            // getData().
            if (data.getClipData() != null) {
                int totalUrisCount = data.getClipData().getItemCount();
                owner.progressDialog.show();
                ExecutorService executor = Executors.newFixedThreadPool(1);
                executor.execute(new ClipDataTask(this, totalUrisCount, data));

            } else {
                final Uri uri = data.getData();
                MainActivity.addFileRecord(owner, uri);
                owner.adapter.a.b();
            }
        } else if (owner.activityRequestCode == 10) {
            // Unlike code 91, this branch appends to imagePaths without clearing it.
            if (data != null && data.getClipData() != null) {
                int totalUrisCount = data.getClipData().getItemCount();
                for (int i = 0; i < totalUrisCount; i++) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    owner.imagePaths.add(uri.toString());
                }
            } else {
                Uri uri = data.getData();
                owner.imagePaths.add(uri.toString());
            }
            // Stops if no paths were collected.
            if (owner.imagePaths == null || owner.imagePaths.size() <= 0) return;
            MainActivity.createPdfDocument(owner);
        }
    }

    public PickResultHandler(MainActivity owner) {
        this.owner = owner;
    }
}
