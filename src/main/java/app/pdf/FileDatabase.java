/*
 * Stores the app's file list in a SQLite database and reads it back as FileEntry objects.
 * loadFiles returns the rows of tblfiles sorted by their orderintlist value. updateOrder changes
 * that value and updateFile changes a row's name and path, both matching rows by file name. Each
 * of these methods opens its own database handle and closes it before returning. onCreate builds
 * three tables, and onUpgrade drops them and builds them again, discarding stored rows.
 */
package app.pdf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FileDatabase extends SQLiteOpenHelper {
	/**
	 * Dates are stored as text in this pattern with US month abbreviations: a three-letter month,
	 * a two-digit day, a comma and a four-digit year. loadFiles parses them back with the same
	 * pattern.
	 */
	public final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
	/**
	 * A ParseException from a malformed modifydate ends the whole load, not just that row.
	 */
	public List<FileEntry> loadFiles() throws ParseException {
		List<FileEntry> files = new ArrayList<FileEntry>();
		String order = "orderintlist ASC";
		String[] columns = { "eid" , "filename", "filepath", "filesize", "modifydate", "thumbnail" };
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = database.query("tblfiles", columns, null,
				null, null, null, order, null);
		if (cursor != null && cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				String fileName = cursor.getString(cursor.getColumnIndex("filename"));
				// Rows whose filename is null are skipped rather than turned into entries.
				if(fileName != null)
				{
					String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
					String size = cursor.getString(cursor.getColumnIndex("filesize"));
					String date = cursor.getString(cursor.getColumnIndex("modifydate"));
					byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
					Date modified = dateFormat.parse(date);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(modified);
					FileEntry file = new FileEntry(calendar, fileName, filePath, size);
					file.thumbnail = thumbnail;
					files.add(file);
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		database.close();
		return files;
	}

	public FileDatabase(Context context) {
		super(context, "listfilesdb", null, 1);
	}

	/**
	 * Every row with the given name is updated, so duplicate names end up with the same position;
	 * String.valueOf turns a null name into the text "null".
	 */
	public void updateOrder(String fileName, int order) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("orderintlist", order);
		String whereClause = "filename=?";
		database.update("tblfiles", values, whereClause, new String[] { String.valueOf(fileName) });
		database.close();
	}

	public void updateFile(String oldName, String newName, String path) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("filename", newName);
		values.put("filepath", path);
		String whereClause = "filename=?";
		database.update("tblfiles", values, whereClause, new String[] { String.valueOf(oldName) });
		database.close();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String createTable = "CREATE TABLE tblfilesce("
				+ "eid INTEGER PRIMARY KEY AUTOINCREMENT," + "filename TEXT,"
				+ "filepath TEXT," + "filesize TEXT," + "thumbnail BLOB,"
				+ "modifydate TEXT)";
		database.execSQL(createTable);
		// Only tblfiles has orderintlist, defaulting to 0, and it is the column loadFiles sorts
		// by.
		createTable = "CREATE TABLE tblfiles("
				+ "eid INTEGER PRIMARY KEY AUTOINCREMENT," + "filename TEXT,"
				+ "filepath TEXT," + "filesize TEXT," + "thumbnail BLOB,"
				+ "orderintlist INTEGER DEFAULT 0,"
				+ "modifydate TEXT)";
		database.execSQL(createTable);
		createTable = "CREATE TABLE tblfilespa("
				+ "eid INTEGER PRIMARY KEY AUTOINCREMENT," + "filename TEXT,"
				+ "lpv INTEGER DEFAULT 0)";
		database.execSQL(createTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL("DROP TABLE IF EXISTS tblfilesfa");
		database.execSQL("DROP TABLE IF EXISTS tblfiles");
		database.execSQL("DROP TABLE IF EXISTS tblfilesce");
		database.execSQL("DROP TABLE IF EXISTS tblfilespa");
		// Recreates the tables after dropping them, so every upgrade starts from empty tables.
		onCreate(database);
	}
}
