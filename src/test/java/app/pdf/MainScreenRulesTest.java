/*
 * Checks how FileDatabase turns rows of tblfiles into FileEntry objects. Entries come back in the
 * saved list order, without rows that have no name, and with the path, size and date carried over.
 * Order changes are made by name. A date the loader cannot parse makes the whole load fail with
 * ParseException.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The rules the document list rests on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    /**
     * Writes one row straight into tblfiles. The size text and the list position both come from
     * order, so a row's intended place can be read back from its size.
     */
    static void insert(SQLiteDatabase db, String name, int order, String date) {
        ContentValues row = new ContentValues();
        row.put("filename", name);
        row.put("filepath", "content://docs/" + name);
        row.put("filesize", order + " Kb");
        row.put("modifydate", date);
        row.put("orderintlist", order);
        db.insert("tblfiles", null, row);
    }

    static List<String> names(FileDatabase files) throws ParseException {
        List<String> names = new ArrayList<>();
        for (FileEntry entry : files.loadFiles()) names.add(entry.fileName);
        return names;
    }

    @Test
    public void databaseReadsTheSavedOrderSkipsNamelessRowsAndReordersByName() throws Exception {
        FileDatabase files = new FileDatabase(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = files.getWritableDatabase();
        insert(db, "c.pdf", 3, "Mar 03, 2026");
        // A nameless row in the middle of the order; it must not appear among the names.
        insert(db, null, 1, "Mar 04, 2026");
        insert(db, "a.pdf", 0, "Jan 31, 2026");
        insert(db, "b.pdf", 2, "Feb 02, 2026");
        db.close();
        assertEquals(List.of("a.pdf", "b.pdf", "c.pdf"), names(files));
        FileEntry first = files.loadFiles().get(0);
        assertEquals("content://docs/a.pdf", first.filePath);
        assertEquals("0 Kb", first.fileSize);
        assertEquals(Calendar.JANUARY, first.modifyDate.get(Calendar.MONTH));
        assertEquals(31, first.modifyDate.get(Calendar.DAY_OF_MONTH));

        // Renumbers by file name: c goes to 0 and a to 3 while b keeps 2, giving c, b, a.
        files.updateOrder("c.pdf", 0);
        files.updateOrder("a.pdf", 3);
        assertEquals(List.of("c.pdf", "b.pdf", "a.pdf"), names(files));

        db = files.getWritableDatabase();
        // A date in numeric dashed form rather than the month-name form used above. With such a
        // row present the load throws rather than skipping it.
        insert(db, "d.pdf", 4, "2026-12-01");
        db.close();
        assertThrows(ParseException.class, files::loadFiles);
    }
}
