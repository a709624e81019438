package com.lorsatec.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The camera table. Rows are listed in _id order, which is the order of the device list; swap
 * exchanges the contents of two rows so each keeps its _id and place. DIDs and view passwords are
 * stored through encodeString and read back through decodeString.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "cameras.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_CAMERAS = "TabCameras";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_CAM_NAME = "cam_name";
	public static final String COLUMN_DEV_ID1 = "dev_id1";
	public static final String COLUMN_SYSTEM_TYPE_NUM = "system_type_num";
	public static final String COLUMN_WAKEUP_PATTERN = "wakeup_pattern";
	public static final String COLUMN_VIEW_PWD = "view_pwd";
	public static final String COLUMN_INTERCOM_AMP = "intercom_amp";
	public static final String COLUMN_RESERV1 = "reserv1";
	public static final String COLUMN_DOOR_CHIME_UNLOCK_INDEX = "door_chime_unlock_index";

	/**
	 * The column order of loadAll. Callers read by index: 0 _id, 1 cam_name, 2 dev_id1,
	 * 5 view_pwd, 7 reserv1 (the model).
	 */
	private static final String[] ALL_COLUMNS = {
		COLUMN_ID,
		COLUMN_CAM_NAME,
		COLUMN_DEV_ID1,
		COLUMN_SYSTEM_TYPE_NUM,
		COLUMN_WAKEUP_PATTERN,
		COLUMN_VIEW_PWD,
		COLUMN_INTERCOM_AMP,
		COLUMN_RESERV1,
		COLUMN_DOOR_CHIME_UNLOCK_INDEX
	};

	private static final String CREATE_TABLE_CAMERAS = "CREATE TABLE " + TABLE_CAMERAS + " ("
			+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_CAM_NAME + " TEXT, "
			+ COLUMN_DEV_ID1 + " TEXT, "
			+ COLUMN_SYSTEM_TYPE_NUM + " INTEGER, "
			+ COLUMN_WAKEUP_PATTERN + " TEXT, "
			+ COLUMN_VIEW_PWD + " TEXT, "
			+ COLUMN_INTERCOM_AMP + " REAL, "
			+ COLUMN_RESERV1 + " TEXT, "
			+ COLUMN_DOOR_CHIME_UNLOCK_INDEX + " INTEGER DEFAULT -1)";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_CAMERAS);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	public int getCount() {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE_CAMERAS);
	}

	/**
	 * Every camera row in _id order, columns as ALL_COLUMNS. The caller closes the cursor.
	 */
	public Cursor loadAll() {
		return getReadableDatabase().query(TABLE_CAMERAS, ALL_COLUMNS, null, null, null, null,
				COLUMN_ID + " ASC");
	}

	/**
	 * The wake-up pattern (the device's MAC) of the first row with this DID, or null.
	 */
	public String queryWakeupPattern(String did) {
		String pattern = null;
		Cursor c = queryByDid(did, COLUMN_WAKEUP_PATTERN);
		if (c.moveToFirst()) {
			pattern = c.getString(0);
		}
		c.close();
		return pattern;
	}

	/**
	 * The door chime unlock index of the first row with this DID, or -1 when there is none.
	 */
	public int queryDoorChimeUnlockIndex(String did) {
		int index = -1;
		Cursor c = queryByDid(did, COLUMN_DOOR_CHIME_UNLOCK_INDEX);
		if (c.moveToFirst() && !c.isNull(0)) {
			index = c.getInt(0);
		}
		c.close();
		return index;
	}

	/**
	 * The camera name of the first row with this DID, or null.
	 */
	public String querySystemName(String did) {
		String name = null;
		Cursor c = queryByDid(did, COLUMN_CAM_NAME);
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}

	private Cursor queryByDid(String did, String column) {
		return getReadableDatabase().query(TABLE_CAMERAS, new String[] { column },
				COLUMN_DEV_ID1 + " = ?", new String[] { encodeString(did) }, null, null,
				COLUMN_ID + " ASC");
	}

	/**
	 * Base64 (no line breaks) of the UTF-8 bytes; null stays null.
	 */
	public static String encodeString(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	/**
	 * The reverse of encodeString; null stays null.
	 */
	public static String decodeString(String encoded) {
		if (encoded == null) {
			return null;
		}
		return new String(Base64.decode(encoded, Base64.NO_WRAP), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the new row id, or -1 when the row was not inserted.
	 */
	public static long insert(Context context, String table, ContentValues values) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			return helper.getWritableDatabase().insert(table, null, values);
		} finally {
			helper.close();
		}
	}

	/**
	 * Returns the number of rows changed (0 or 1).
	 */
	public static int update(Context context, String table, ContentValues values, int id) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			return helper.getWritableDatabase().update(table, values, COLUMN_ID + " = ?",
					new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}

	public static void delete(Context context, int id) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.getWritableDatabase().delete(TABLE_CAMERAS, COLUMN_ID + " = ?",
					new String[] { String.valueOf(id) });
		} finally {
			helper.close();
		}
	}

	public static void deleteAll(Context context) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			helper.getWritableDatabase().delete(TABLE_CAMERAS, null, null);
		} finally {
			helper.close();
		}
	}

	/**
	 * Exchanges the contents of rows id1 and id2, so each id now holds the other camera and the
	 * two cameras change places in the _id order. Nothing changes unless both rows exist.
	 */
	public static void swap(Context context, int id1, int id2) {
		DatabaseHelper helper = new DatabaseHelper(context);
		try {
			SQLiteDatabase db = helper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues values1 = readRow(db, id1);
				ContentValues values2 = readRow(db, id2);
				if (values1 != null && values2 != null) {
					db.update(TABLE_CAMERAS, values2, COLUMN_ID + " = ?",
							new String[] { String.valueOf(id1) });
					db.update(TABLE_CAMERAS, values1, COLUMN_ID + " = ?",
							new String[] { String.valueOf(id2) });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} finally {
			helper.close();
		}
	}

	/**
	 * Every column of the row but _id, each with its stored type, or null when there is no row.
	 */
	private static ContentValues readRow(SQLiteDatabase db, int id) {
		Cursor c = db.query(TABLE_CAMERAS, ALL_COLUMNS, COLUMN_ID + " = ?",
				new String[] { String.valueOf(id) }, null, null, null);
		ContentValues values = null;
		if (c.moveToFirst()) {
			values = new ContentValues();
			for (int i = 1; i < ALL_COLUMNS.length; i++) {
				switch (c.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
					values.putNull(ALL_COLUMNS[i]);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					values.put(ALL_COLUMNS[i], c.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					values.put(ALL_COLUMNS[i], c.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_BLOB:
					values.put(ALL_COLUMNS[i], c.getBlob(i));
					break;
				default:
					values.put(ALL_COLUMNS[i], c.getString(i));
					break;
				}
			}
		}
		c.close();
		return values;
	}
}
