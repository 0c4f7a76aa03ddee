package com.garsano.reader_scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.pdf.FileDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenShowsTheRecordedDocument() throws Exception {
        SQLiteDatabase db = new FileDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("filename", "report.pdf");
        row.put("filepath", "file:///sdcard/report.pdf");
        row.put("filesize", "12 Kb");
        row.put("modifydate", "Dec 01, 2026");
        db.insert("tblfiles", null, row);
        db.close();

        try (ActivityController<MainActivity> controller = TestSupport.startMain()) {
            RecyclerView list = controller.get().findViewById(R.id.recyclerView);
            for (int i = 0; i < 50 && list.getChildCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                list.measure(720, 1280);
                list.layout(0, 0, 720, 1280);
            }
            assertEquals(1, list.getAdapter().getItemCount());
            TextView name = list.getChildAt(0).findViewById(R.id.txt_filename);
            assertEquals("report.pdf", name.getText().toString());
            TextView date = list.getChildAt(0).findViewById(R.id.txt_moddate);
            assertEquals(true, date.getText().toString().contains("12 Kb"));
        }
    }
}
