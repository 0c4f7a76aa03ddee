/*
 * Seeds the app's file table with two rows inserted out of list order, starts MainActivity and
 * checks that its list shows them sorted by orderintlist. It also checks that each row joins date
 * and size on one line, and shows the stored thumbnail or, lacking one, the nothumb drawable.
 */
package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pdf.FileDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsTheRecordedDocumentsInSavedOrder() throws Exception {
        // The rows are written before MainActivity starts, so its list reads them when it is
        // created.
        SQLiteDatabase db = new FileDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("filename", "report.pdf");
        row.put("filepath", "file:///sdcard/report.pdf");
        row.put("filesize", "12 Kb");
        row.put("modifydate", "Dec 01, 2026");
        row.put("orderintlist", 1);
        db.insert("tblfiles", null, row);
        ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
        // A 70x100 JPEG serves as the second row's thumbnail; its height of 100 is what the first
        // row's image is checked against.
        Bitmap.createBitmap(70, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, thumbnail);
        // The same ContentValues is reused, so filepath carries over, and only the second row gets
        // a thumbnail.
        row.put("filename", "notes.pdf");
        row.put("filesize", "2 Mb");
        row.put("modifydate", "Jan 15, 2027");
        // orderintlist 0 puts notes.pdf first although it was inserted second.
        row.put("orderintlist", 0);
        row.put("thumbnail", thumbnail.toByteArray());
        db.insert("tblfiles", null, row);
        db.close();

        try (ActivityController<MainActivity> controller = TestSupport.startMain()) {
            // MainActivity lists only with storage access, which Android 13+ gives to apps that target 32 at most
            assertTrue(controller.get().getApplicationInfo().targetSdkVersion <= 32);
            RecyclerView list = controller.get().findViewById(R.id.recyclerView);
            // layout repeats measure and layout until children exist, so the holders at positions
            // 0 and 1 are bound.
            TestSupport.layout(list);
            assertEquals(2, list.getAdapter().getItemCount());
            View first = list.findViewHolderForAdapterPosition(0).itemView;
            View second = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("notes.pdf", ((TextView) first.findViewById(R.id.txt_filename)).getText().toString());
            // Date and size are joined by three spaces.
            assertEquals("Jan 15, 2027   2 Mb", ((TextView) first.findViewById(R.id.txt_moddate)).getText().toString());
            assertEquals(100, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.imageView)).getDrawable()).getBitmap().getHeight());
            assertEquals("report.pdf", ((TextView) second.findViewById(R.id.txt_filename)).getText().toString());
            assertEquals("Dec 01, 2026   12 Kb", ((TextView) second.findViewById(R.id.txt_moddate)).getText().toString());
            // The row without a thumbnail falls back to nothumb, read back from the resource id
            // Robolectric records for the drawable.
            assertEquals(R.drawable.nothumb,
                    shadowOf(((ImageView) second.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId());
        }
    }
}
