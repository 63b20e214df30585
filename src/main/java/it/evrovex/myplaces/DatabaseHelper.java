/*
 * Stores places in a single SQLite table and maps its rows to and from MyPlaceBean objects. Each
 * public method opens a database handle through SQLiteOpenHelper, keeps it in the shared db field,
 * runs one statement and closes the handle before returning. Ids come from a static counter in
 * this class, not from SQLite. getAllPlaces reads rows back through cursorToPlace, which depends
 * on the column order of PLACES_ALL_COLUMNS.
 */
package it.evrovex.myplaces;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvatec.Logger;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "places.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PLACES_TABLENAME = "PLACES";
	private static final String PLACES_COLUMN_ID = "_id";
	private static final String PLACES_COLUMN_CREATIONTMS = "creationTMS";
	private static final String PLACES_COLUMN_UPDATETMS = "updateTMS";
	private static final String PLACES_COLUMN_LATITUDE = "latitude";
	private static final String PLACES_COLUMN_LONGITUDE = "longitude";
	private static final String PLACES_COLUMN_TITLE = "title";
	private static final String PLACES_COLUMN_ADDRESS = "address";

	/**
	 * cursorToPlace reads columns by position in exactly this sequence.
	 */
	private static final String[] PLACES_ALL_COLUMNS = { PLACES_COLUMN_ID,
			PLACES_COLUMN_CREATIONTMS, PLACES_COLUMN_UPDATETMS,
			PLACES_COLUMN_LATITUDE, PLACES_COLUMN_LONGITUDE,
			PLACES_COLUMN_TITLE, PLACES_COLUMN_ADDRESS };

	private Context mContext = null;
	private SQLiteDatabase db = null;
	/**
	 * Last id handed out by savePlace. It is static, so every helper instance in the process
	 * continues the same sequence. It starts at 0, so the first id is simply the current time.
	 */
	private static long lastId = 0;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;

	}

	/**
	 * Reads the current row by index, so it assumes the cursor was queried with
	 * PLACES_ALL_COLUMNS. The title column fills the bean's description.
	 */
	private MyPlaceBean cursorToPlace(Cursor cursor) {
		MyPlaceBean item = new MyPlaceBean();
		int pos = 0;
		item.setId(cursor.getLong(pos++));
		item.setCreationTMS(cursor.getLong(pos++));
		item.setUpdateTMS(cursor.getLong(pos++));
		item.setLatitude(cursor.getDouble(pos++));
		item.setLongitude(cursor.getDouble(pos++));
		item.setDescription(cursor.getString(pos++));
		item.setAddress(cursor.getString(pos++));
		return item;
	}

	/**
	 * Runs only when the database file does not exist yet. _id is not declared INTEGER PRIMARY
	 * KEY, so its values are supplied by savePlace.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {

		String sqlCreateTable = "CREATE TABLE " + PLACES_TABLENAME + " ( "
				+ PLACES_COLUMN_ID + " long primary key, "
				+ PLACES_COLUMN_CREATIONTMS + " long not null, "
				+ PLACES_COLUMN_UPDATETMS + " long not null, "
				+ PLACES_COLUMN_LATITUDE + " double not null, "
				+ PLACES_COLUMN_LONGITUDE + " double not null, "
				+ PLACES_COLUMN_TITLE + " text not null, "
				+ PLACES_COLUMN_ADDRESS + " address text "
				+ ");";
		database.execSQL(sqlCreateTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	public void savePlace(MyPlaceBean item) {
		db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(PLACES_COLUMN_CREATIONTMS, item.getCreationTMS());
			values.put(PLACES_COLUMN_UPDATETMS, item.getUpdateTMS());
			values.put(PLACES_COLUMN_LATITUDE, item.getLatitude());
			values.put(PLACES_COLUMN_LONGITUDE, item.getLongitude());
			values.put(PLACES_COLUMN_TITLE, item.getDescription());
			values.put(PLACES_COLUMN_ADDRESS, item.getAddress());
			// The id is the current time in milliseconds, moved past the last id given so that
			// places saved within one millisecond get ids of their own.
			lastId = Math.max(System.currentTimeMillis(), lastId + 1);
			values.put(PLACES_COLUMN_ID, lastId);

			long insertId = db.insert(PLACES_TABLENAME, null, values);
			// insert returns the rowid, not _id. On failure it returns -1 rather than throwing, so
			// the bean gets id -1.
			item.setId(insertId == -1 ? -1 : lastId);
			Logger.debug("Added item with id: " + insertId);
		} catch (Exception e) {
			Logger.error("Exception saving data: " + e.getMessage());
		} finally {
			db.close();
		}
	}

	/**
	 * Returns true only when at least one row matched the bean's id. An exception is logged and
	 * leaves the result false.
	 */
	public boolean deletePlace(MyPlaceBean item) {
		long id = item.getId();
		boolean res = false;
		db = this.getWritableDatabase();
		try {
			// delete place record
			int count = db.delete(PLACES_TABLENAME, PLACES_COLUMN_ID + " = "
					+ id, null);
			if (count == 0) {
				Logger.warn("No record deleted with id " + id);
			} else {
				res = true;
			}
		} catch (Exception e) {
			Logger.debug("Exception deleting item: " + e.getMessage());
		} finally {
			db.close();
		}

		Logger.debug("Deleted item with " + id + " - Result: " + res);
		return res;

	}

	public List<MyPlaceBean> getAllPlaces() {
		List<MyPlaceBean> res = new ArrayList<MyPlaceBean>();
		db = this.getReadableDatabase();
		// Rows are sorted by title, the column that holds the description.
		Cursor cursor = db.query(PLACES_TABLENAME, PLACES_ALL_COLUMNS, null,
				null, null, null, PLACES_COLUMN_TITLE);
		// On an empty table isAfterLast is true at once, so an empty list is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MyPlaceBean item = cursorToPlace(cursor);
			res.add(item);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		db.close();
		return res;
	}

	public void updatePlace(MyPlaceBean item) {
		db = this.getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put(PLACES_COLUMN_CREATIONTMS, item.getCreationTMS());
			values.put(PLACES_COLUMN_UPDATETMS, item.getUpdateTMS());
			values.put(PLACES_COLUMN_LATITUDE, item.getLatitude());
			values.put(PLACES_COLUMN_LONGITUDE, item.getLongitude());
			values.put(PLACES_COLUMN_TITLE, item.getDescription());
			values.put(PLACES_COLUMN_ADDRESS, item.getAddress());

			// If no row has this id, nothing changes and no error is reported.
			db.update(PLACES_TABLENAME, values, PLACES_COLUMN_ID + " = ?",
					new String[] { String.valueOf(item.getId()) });
		} catch (Exception e) {
			Logger.error("Exception saving data: " + e.getMessage());
		} finally {
			db.close();
		}
	}

}
