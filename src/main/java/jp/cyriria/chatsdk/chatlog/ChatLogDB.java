/*
 * Stores chat log events in a local SQLite table and serves them back for upload. One ChatLogDB
 * opens the writable database once through DBHelper, and every later read, insert and delete goes
 * through that single handle, with synchronized methods serializing access. insertDB returns the
 * database file's length after each insert, which callers compare against a size cap.
 * getListWithLimit groups rows into size-bounded batches for sending. deleteDB(long) removes rows
 * after they are sent, and deleteToLimit removes the oldest rows first.
 */
package jp.cyriria.chatsdk.chatlog;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatLogDB extends ContextWrapper {

	private static final String TAG = "ChatLogDB";

	/**
	 * ChatLogService sets this to true before calling getInstance, and the constructor clears it
	 * at its end, so it is true only while the first instance is being built.
	 */
	public static boolean isInitializing = false;

	private static final int DB_VERSION = 1;// DB version

	private static final String DB_NAME = "enishsdk_chatlog_database";

	private static ChatLogDB instance;

	private SQLiteDatabase mySQLiteDatabase = null;

	private static final String DB_TABLE = "chatlog";

	/**
	 * The caller writes ts as Unix seconds in decimal text, and deleteExpairedRecords compares
	 * against that value.
	 */
	private static final String DB_COLUMUS =
	// uid:rowId ts:timestamp type_name:log type request_body:params
			"( uid INTEGER PRIMARY KEY AUTOINCREMENT, ts TEXT NOT NULL, type_name TEXT  NOT NULL, request_body TEXT  NOT NULL )";

	private ChatLogDB(Context base) {
		super(base);
		Log.i(TAG, "get Instance ActionLogDataBase");
		DBHelper mySQLiteDatabaseHelper = new DBHelper(base);
		mySQLiteDatabase = mySQLiteDatabaseHelper.getWritableDatabase();
		// onCreate is called directly so the table exists even when the database file was already
		// at version 1; CREATE TABLE IF NOT EXISTS makes the repeat harmless.
		mySQLiteDatabaseHelper.onCreate(mySQLiteDatabase);
		isInitializing = false;

	}

	class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, ChatLogDB.DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "DBHelper.onCreate()");
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + " "
						+ DB_COLUMUS);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TAG, "DBHelper.onUpgrade()");
			// Any version change drops all stored logs instead of migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
			onCreate(db);
		}

	}

	/**
	 * Not synchronized; the first caller's Context is kept and later Contexts are ignored.
	 */
	public static ChatLogDB getInstance(Context base) {
		if (instance == null) {
			instance = new ChatLogDB(base);
		}
		return instance;
	}

	/**
	 * Leaves mySQLiteDatabase null, so any later method call on this instance throws
	 * NullPointerException.
	 */
	public void closeDB() {
		mySQLiteDatabase.close();
		mySQLiteDatabase = null;
	}

	/**
	 * Looks up one row by uid and returns {ts, type_name, request_body}, reusing the projection
	 * array as the result, or null when no row matches.
	 */
	public synchronized String[] readDB(String rowId) {

		String[] columus = { "ts", "type_name", "request_body" };
		Cursor c = mySQLiteDatabase.query(DB_TABLE, columus, "uid=?",
				new String[] { rowId }, null, null, null);
		if (c.moveToFirst()) {
			columus[0] = c.getString(0);
			columus[1] = c.getString(1);
			columus[2] = c.getString(2);
		} else {
			columus = null;
		}

		c.close();
		return columus;
	}

	public synchronized long insertDB(String type_name, String request_body,
			String ts) {
		long bytes = 0L;
		ContentValues values = new ContentValues();
		values.put("type_name", type_name);
		values.put("ts", ts);
		values.put("request_body", request_body);
		long rowId = mySQLiteDatabase.insert(DB_TABLE, null, values);
		Log.i(TAG, "insertDB::: rowId:" + String.valueOf(rowId) + " type_name:"
				+ type_name + " ts:" + ts + " request_body:" + request_body);
		// The return value is the database file length in bytes, not a row id; the length is
		// returned even when insert reports -1 for a failed insert.
		bytes = (new File(mySQLiteDatabase.getPath()).length());
		return bytes;
	}

	/**
	 * Removes every row but leaves the table.
	 */
	public synchronized void deleteDB() {
		mySQLiteDatabase.delete(DB_TABLE, null, null);
	}

	public synchronized void deleteDB(long rowId) {
		mySQLiteDatabase.delete(DB_TABLE, "uid='" + rowId + "'", null);
	}

	/**
	 * Deletes rows one at a time until the file length is at most limit, or the table is empty.
	 */
	public synchronized void deleteToLimit(Long limit) {
		// Example: with limit 5 MB and a 6 MB file, the lowest rowid is deleted and VACUUM
		// rewrites the file, and this repeats until the length is at or below 5 MB.
		for (long size = (new File(mySQLiteDatabase.getPath())).length(); size > limit; size = (new File(
				mySQLiteDatabase.getPath())).length()) {
			if (mySQLiteDatabase.delete(
					DB_TABLE,
					"rowid IN ( SELECT rowid FROM " + DB_TABLE
							+ " ORDER BY rowid ASC LIMIT 1 )", null) == 0) {
				break;
			}
			// SQLite keeps the file's size after a delete until it is vacuumed
			mySQLiteDatabase.execSQL("VACUUM");
		}
	}

	public synchronized ArrayList<HashMap<String, String>> getAll() {

		String[] columus = { "uid", "ts", "type_name", "request_body" };
		Cursor c = mySQLiteDatabase.query(DB_TABLE, columus, null, null, null,
				null, null);
		ArrayList<HashMap<String, String>> logArray = new ArrayList<HashMap<String, String>>();
		// moveToFirst returns false on an empty table, so the loop body never runs and an empty
		// list is returned.
		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
			HashMap<String, String> record = new HashMap<String, String>();
			record.put("uid",
					String.valueOf(c.getInt(c.getColumnIndex("uid"))));
			record.put("ts", c.getString(c.getColumnIndex("ts")));
			record.put("type_name", c.getString(c.getColumnIndex("type_name")));
			record.put("request_body",
					c.getString(c.getColumnIndex("request_body")));
			logArray.add(record);
		}
		c.close();
		return logArray;
	}

	/**
	 * deleteExpairedRecords
	 * 
	 * @param ttl
	 *            TTLは秒指定 Unix時間で保存されているるのでTTLから削除する基準時間を求める
	 * @return 削除された件数を返す
	 */
	public synchronized long deleteExpairedRecords(long ttl) {
		// Turns ttl seconds into a cutoff, so oneWeekSeconds (604800) removes rows whose ts is
		// more than a week before now; the return value is the deleted row count.
		long now = System.currentTimeMillis() / 1000;
		long timestamp = now - ttl;
		long number = mySQLiteDatabase.delete(DB_TABLE, "ts < ?",
				new String[] { String.valueOf(timestamp) });
		return number;
	}

	/**
	 * Splits all rows into batches whose summed size, counting each record's map text before uid
	 * is added, stays under limit; a row that reaches limit starts a new batch, counted in it.
	 */
	public synchronized ArrayList<ArrayList<HashMap<String, String>>> getListWithLimit(
			long limit) {

		String[] columus = { "uid", "ts", "type_name", "request_body" };
		Cursor c = mySQLiteDatabase.query(DB_TABLE, columus, null, null, null,
				null, null);

		ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
		ArrayList<HashMap<String, String>> logArray = new ArrayList<HashMap<String, String>>();

		long size = 0;

		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext()) {
			HashMap<String, String> record = new HashMap<String, String>();
			record.put("ts", c.getString(c.getColumnIndex("ts")));
			record.put("type_name", c.getString(c.getColumnIndex("type_name")));
			record.put("request_body",
					c.getString(c.getColumnIndex("request_body")));

			// Size is the byte length, in the platform default charset, of the map's toString
			// text.
			long recordSize = record.toString().getBytes().length;
			size = size + recordSize;
			record.put("uid",
					String.valueOf(c.getInt(c.getColumnIndex("uid"))));
			// Example with limit 30720 and record sizes 20000, 15000, 5000: the first makes 20000
			// and is added; the second makes 35000, so [r1] is closed and size restarts at 15000
			// with r2; the third makes 20000 and joins r2.
			if (size < limit) {
				logArray.add(record);
			} else {
				if (!logArray.isEmpty()) {
					result.add(logArray);
					logArray = new ArrayList<HashMap<String, String>>();
				}
				size = recordSize;
				logArray.add(record);
			}
		}
		// The last batch is always added, so an empty table yields one empty list;
		// getPutRecordRequestEntryList treats that as nothing to send.
		result.add(logArray);
		c.close();
		return result;
	}
}
