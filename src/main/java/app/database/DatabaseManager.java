/*
 * Opens the app's operator SQLite database. On first run it seeds the database from a bundled
 * asset with the same name. It also offers insert, update, insert-or-update and query helpers that
 * take maps of column names to string values. The constructor calls init, which sets DB_PATH and
 * the helper and then calls openOrCreate. Every helper reads the database field set there. The
 * nested helper creates the operator table from the OperatorColumns names and upgrades the schema
 * from version 1 or 2 to 3.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;

public class DatabaseManager {

	// Database fields
	public static String DB_NAME = "multi_db.sqlite";
	/**
	 * When this exceeds the version stored in the file, the helper calls onUpgrade with the old
	 * and new numbers on its next open.
	 */
	private static int DB_VERSION = 3;
	private SQLiteDatabase database = null;
	/**
	 * Static and rewritten by every init as the package's databases directory; databaseExists and
	 * copyDatabase build the file path from it.
	 */
	public static String DB_PATH;
	private OperatorDbHelper dbHelper;
	private Context context;

	/**
	 * Always opens read-write at construction, since init is called with true.
	 */
	public DatabaseManager(Context context) {

		init(context, DB_NAME, true);
	}

	/**
	 * Probes by opening the file directly rather than through the helper. An SQLiteException
	 * counts as absent and yields false, and an opened probe is closed at once.
	 */
	private boolean databaseExists() {
		SQLiteDatabase tempDB = null;
		try {
			tempDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null,
					SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		} catch (SQLiteException e) {
		}// database not exists

		if (tempDB != null)
			tempDB.close();

		return tempDB != null;
	}

	/**
	 * Overwrites DB_PATH plus DB_NAME with the asset's bytes. If the asset does not exist, open
	 * throws IOException before the output file is created.
	 */
	private void copyDatabase() throws IOException {
		// OutputStream to DataBasePath
		InputStream externalDbStream = context.getAssets().open(DB_NAME);
		String outFileName = DB_PATH + DB_NAME;
		OutputStream localDbStream = new FileOutputStream(outFileName);

		// transfer bytes to the outPut file
		byte[] buffer = new byte[10240];
		int readBytes = 0;
		// read returns -1 at end of stream, and each pass writes only the bytes actually read into
		// the 10240-byte buffer.
		while ((readBytes = externalDbStream.read(buffer)) > 0) {
			localDbStream.write(buffer, 0, readBytes);
		}
		// Flush & Close the streams
		localDbStream.flush();
		localDbStream.close();
		externalDbStream.close();
	}

	/**
	 * Every value is stored as a string, and the SQLite column affinity decides the stored type. A
	 * null value is put as a null column.
	 */
	private ContentValues toContentValues(HashMap<String, String> map) {
		ContentValues values = new ContentValues();
		Set<String> keys = map.keySet();
		String[] keyArray = keys.toArray(new String[0]);
		for (String key : keyArray) {
			values.put(key, map.get(key));
		}
		return values;
	}

	@SuppressLint("SdCardPath")
	private void init(Context context, String databaseName, boolean readWrite) {
		this.context = context;
		DB_PATH = "/data/data/" + context.getPackageName() + "/databases/";

		// The helper is given only the database name, not DB_PATH.
		dbHelper = new OperatorDbHelper(this.context, databaseName, null,
				DB_VERSION);
		if (readWrite)
			openOrCreate();
	}

	class OperatorDbHelper extends SQLiteOpenHelper {

		public OperatorDbHelper(Context context, String databaseName,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, databaseName, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			try {

				// In openOrCreate this runs on the empty file the helper creates before the asset
				// overwrites it. Any exception is swallowed, so a failed create leaves no table
				// and raises nothing.
				db.execSQL("CREATE TABLE operator("
						+ OperatorColumns.COL_OPERATOR_ID
						+ " INTEGER, "
						+ OperatorColumns.COL_OPERATOR_NAME
						+ " VARCHAR, "
						+ OperatorColumns.COL_SERVICE_NAME
						+ " VARCHAR, "
						+ OperatorColumns.COL_IMG_URL
						+ " VARCHAR, "
						+ OperatorColumns.COL_OPERATOR_CODE
						+ " VARCHAR, "
						+ OperatorColumns.COL_INSTANT_PAY_CODE + " VARCHAR);");

			} catch (Exception e) {
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the exact pairs 2 to 3 and 1 to 3 change the schema. Version 2 lacked only
			// instantPayCode, and version 1 lacked both code columns. For any other pair nothing
			// changes, but the helper still records the new version.
			if (oldVersion == 2 && newVersion == 3) {
				db.execSQL("ALTER TABLE operator ADD Column instantPayCode VARCHAR");
			}
			if (oldVersion == 1 && newVersion == 3) {

				db.execSQL("ALTER TABLE operator ADD Column operatorCode VARCHAR");
				db.execSQL("ALTER TABLE operator ADD Column instantPayCode VARCHAR");
			}
		}

	}

	/**
	 * Updates when a where clause is given and recordExists reports a matching row, otherwise
	 * inserts. A null where always inserts.
	 */
	public void autoInsertUpdate(String tableName,
			HashMap<String, String> values, String where, String[] argArray) {
		Log.e("autoInsertUpdate", " where " + where);
		Log.e("autoInsertUpdate", " values " + values);

		String tag;
		// A null where short-circuits, so the existence query is skipped and the row is inserted.
		if (where != null
				&& recordExists(tableName, where, argArray) != 0) {

			// The sg_users check only affects logging; both branches act the same for every table.
			if (tableName.equalsIgnoreCase("sg_users")) {
				Log.e("updated", " Updated to database.................................");
			}

			updateRow(tableName, values, where, argArray);

			tag = "update";
			Log.e("update", " where " + where);
		} else {
			if (tableName.equalsIgnoreCase("sg_users")) {
				Log.e("updated", " added to database.................................");
			}

			insertRow(tableName, values);

			tag = "insert";
			Log.e("insert", " where " + where);
		}

		Log.e(tag, " where " + values);

	}

	/**
	 * When the file is missing, the helper opens or creates it first so that the databases
	 * directory exists, and closes it again before copyDatabase writes the asset over the file;
	 * the copy, or the created file when there is no asset, is then opened.
	 */
	public void openOrCreate() {
		// if openable
		boolean isExist = databaseExists();

		Log.d("ash_db", "Database Existence === " + isExist);

		if (!isExist) {
			try {
				database = dbHelper.getWritableDatabase();
				dbHelper.close();
			} catch (SQLException exception) {
				Log.d("ash_exp", exception.getMessage() + " at open(" + "database not open for writing" + ")");
			}

			try {

				copyDatabase();
				Log.d("ash_db", "Database Copied");
			} catch (IOException e) {
				Log.d("ash_exp", e.getMessage() + " at open (" + "Database not Copied" + ")");
			}
			database = dbHelper.getWritableDatabase();
		} else {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Logs the SQL and delegates to the open database; the caller owns the returned cursor and
	 * must close it.
	 */
	public Cursor rawQuery(String sql, String[] args) {
		Log.d("SQL STRING IS", "" + sql);
		return getDb().rawQuery(sql, args);

	}

	public SQLiteDatabase getDb() {
		return database;
	}

	public long insertRow(String table, HashMap<String, String> values) {
		ContentValues val = toContentValues(values);

		Log.d("Inserting data ", val.toString());

		// Returns the new row id, or -1 when SQLiteDatabase.insert fails.
		return getDb().insert(table, null, val);
	}

	/**
	 * Returns the number of matching rows, or 0 when nothing matches.
	 */
	public int recordExists(String table, String where, String[] argArray) {
		Log.e("isRecordExist", "tableName " + table + " where " + where);
		// Queries all columns of the matching rows only to count them; ? placeholders in where are
		// filled from argArray.
		Cursor c = getDb().query(table, null, where, argArray, null, null, null);
		int count = c.getCount();

		int status = 0;
		if (count > 0) {

			// Moving the cursor does not change the result; status is simply the count.
			c.moveToNext();
			status = count;
		}

		c.close();
		Log.e("isRecordExist", "status " + status);
		return status;
	}

	public int updateRow(String table, HashMap<String, String> values,
			String where, String[] args) {
		ContentValues val = toContentValues(values);

		Log.v("UPDATING", val.toString());

		// Returns the number of rows changed; a null where updates every row in the table.
		return getDb().update(table, val, where, args);
	}
}
