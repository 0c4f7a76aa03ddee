/*
 * Handles the create-document result from PageOrganizerActivity. It takes persistable read and
 * write permission on the new document, turns the grid's current order into a list of original
 * 1-based page numbers, and runs ExportPagesTask on a single background thread with the progress
 * dialog shown.
 */
package com.garsano.reader_scanner;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.pdf.ExportPagesTask;
import app.pdf.ThumbnailEntry;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The callback uses the raw type, so the result arrives as Object and is cast to ActivityResult.
 */
public class SaveResultHandler implements ActivityResultCallback {
    public final PageOrganizerActivity activity;
    @Override
    public void onActivityResult(Object o) {
        ActivityResult result = (ActivityResult) o;
        // Receive the result.
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent resultData = result.getData();
            if (resultData == null) return;

            // The result data contains a URI for the document that
            // the user created.
            Uri uri = null;

            uri = resultData.getData();

            // Persistable permission lets the background export keep writing to the URI after this
            // callback returns.
            activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Page numbers follow the grid's current order. For example, after dragging page 3 to
            // the front of a 3-page grid, the list is [3, 1, 2].
            ArrayList<Integer> list = new ArrayList<>();
            for (ThumbnailEntry thumbnailEntry : activity.pages) {
                // Integer.valueOf throws NumberFormatException if a name is not a decimal number,
                // and the names come from String.valueOf(i + 1) when the pages load.
                list.add(Integer.valueOf(thumbnailEntry.name));
            }
            activity.progressDialog.show();
            ExecutorService executor = Executors.newFixedThreadPool(1);
            executor.execute(new ExportPagesTask(this, list, uri));
            executor.shutdown();
        }
    }

    public SaveResultHandler(PageOrganizerActivity owner) {
        this.activity = owner;
    }
}
