/*
 * Keeps action logs in one SQLite table, each row holding an autoincrement uid, a ts string, a
 * type name and a request body. One shared instance opens a writable database when first created
 * and serves synchronized reads, inserts and deletes. Size is managed by file length: insertDB
 * returns the file length after each insert, and deleteToLimit removes the oldest rows until the
 * file fits. getListWithLimit splits the table into groups by an estimated byte size, so each
 * group can be sent as one unit and later deleted by uid.
 */
package jp.cyriria.sdk.services.actionlog;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ActionLogDataBase
  extends ContextWrapper
{
  private static final String TAG = "ActionLogDataBase";
  private static final int DB_VERSION = 1;
  private static final String DB_NAME = "enishsdk_actionlog_database";
  private static final String DB_TABLE = "action_log";
  private static final String DB_COLUMUS = "( uid INTEGER PRIMARY KEY AUTOINCREMENT, ts TEXT NOT NULL, type_name TEXT  NOT NULL, request_body TEXT  NOT NULL )";
  private static ActionLogDataBase instance = null;
  private SQLiteDatabase mySQLiteDatabase = null;
  /**
   * Set false once the constructor has opened the database; nothing in this class sets it true.
   */
  public static boolean isInitializing = false;
  
  /**
   * getWritableDatabase creates the file and runs DBHelper.onCreate on first use. The open
   * database is kept until closeDB.
   */
  private ActionLogDataBase(Context base)
  {
    super(base);
    
    Log.i(TAG, "get Instance ActionLogDataBase");
    DBHelper dbHelper = new DBHelper(base);
    this.mySQLiteDatabase = dbHelper.getWritableDatabase();
    isInitializing = false;
  }
  
  /**
   * Only the first caller's context is used. Later calls return the same instance whatever context
   * they pass.
   */
  public static ActionLogDataBase getInstance(Context base)
  {
    if (instance == null) {
      instance = new ActionLogDataBase(base);
    }
    return instance;
  }
  
  public void closeDB()
  {
    this.mySQLiteDatabase.close();
    this.mySQLiteDatabase = null;
  }
  
  /**
   * Returns ts, type_name and request_body for the row, or null when no row has that uid.
   */
  public synchronized String[] readDB(String rowId)
  {
    String[] array = { "ts", "type_name", "request_body" };
    
    String where = "uid=?";
    
    Cursor cursor = this.mySQLiteDatabase.query(DB_TABLE, array, where, new String[] { rowId }, null, null, null);
    if (cursor.moveToFirst())
    {
      array[0] = cursor.getString(0);
      array[1] = cursor.getString(1);
      array[2] = cursor.getString(2);
    }
    else
    {
      array = null;
    }
    cursor.close();
    return array;
  }
  
  public synchronized long insertDB(String type_name, String request_body, String ts)
  {
    ContentValues cv = new ContentValues();
    cv.put("type_name", type_name);
    cv.put("ts", ts);
    cv.put("request_body", request_body);
    // insert returns -1 on failure, and that value is only logged.
    long rowId = this.mySQLiteDatabase.insert(DB_TABLE, null, cv);
    
    Log.i(TAG, "insertDB::: rowId:" + String.valueOf(rowId) + 
      " type_name:" + type_name + " ts:" + ts + " request_body:" + request_body);
    
    // Returns the database file length in bytes, not the row id, so callers can compare it with a
    // size limit.
    File file = new File(this.mySQLiteDatabase.getPath());
    return file.length();
  }
  
  public synchronized void deleteDB()
  {
    this.mySQLiteDatabase.delete(DB_TABLE, null, null);
  }
  
  public synchronized void deleteDB(long uid)
  {
    String whereClause = "uid='" + uid + "'";
    this.mySQLiteDatabase.delete(DB_TABLE, whereClause, null);
  }
  
  /**
   * Deletes the oldest rows one at a time until the file length is at most the limit, or the
   * table is empty.
   */
  public synchronized void deleteToLimit(Long limit)
  {
    File file = new File(this.mySQLiteDatabase.getPath());
    for (long size = file.length(); size > limit; 
      size = file.length()) {
      // The subquery picks the single lowest rowid, which is the oldest insert because uid is the
      // AUTOINCREMENT rowid alias.
      if (this.mySQLiteDatabase.delete(
        DB_TABLE, 
        "rowid IN ( SELECT rowid FROM " + DB_TABLE + " ORDER BY rowid ASC LIMIT 1 )", 
        null) == 0) {
        break;
      }
      // SQLite keeps the file's size after a delete until it is vacuumed
      this.mySQLiteDatabase.execSQL("VACUUM");
    }
  }
  
  public synchronized ArrayList<HashMap<String, String>> getAll()
  {
    String[] array = { "uid", "ts", "type_name", "request_body" };
    Cursor cursor = this.mySQLiteDatabase.query(DB_TABLE, array, null, null, null, null, null);
    
    ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
    for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext())
    {
      HashMap<String, String> record = new HashMap<String, String>();
      
      // The uid is read as an int and stored as a string, like every value in the map.
      record.put("uid", String.valueOf(cursor.getInt(cursor.getColumnIndex("uid"))));
      record.put("ts", cursor.getString(cursor.getColumnIndex("ts")));
      record.put("type_name", cursor.getString(cursor.getColumnIndex("type_name")));
      record.put("request_body", cursor.getString(cursor.getColumnIndex("request_body")));
      
      result.add(record);
    }
    cursor.close();
    
    return result;
  }
  
  public synchronized long deleteExpairedRecords(long expaireSec)
  {
    // expaireSec is in seconds. Rows whose ts is below now minus that many seconds are deleted,
    // and the count of deleted rows is returned.
    long timestamp = System.currentTimeMillis() / 1000L - expaireSec;
    

    return this.mySQLiteDatabase.delete(
      DB_TABLE, 
      "ts < ?", 
      new String[] { String.valueOf(timestamp) });
  }
  
  public synchronized ArrayList<ArrayList<HashMap<String, String>>> getListWithLimit(long limit)
  {
    String[] array = { "uid", "ts", "type_name", "request_body" };
    // Reads every row with no ORDER BY, so the groups follow the order SQLite returns.
    Cursor cursor = this.mySQLiteDatabase.query(DB_TABLE, array, null, null, null, null, null);
    ArrayList<ArrayList<HashMap<String, String>>> result = new ArrayList<ArrayList<HashMap<String, String>>>();
    ArrayList<HashMap<String, String>> singleList = new ArrayList<HashMap<String, String>>();
    
    long currentSize = 0L;
    for (boolean isEof = cursor.moveToFirst(); isEof; isEof = cursor.moveToNext())
    {
      HashMap<String, String> record = new HashMap<String, String>();
      
      record.put("ts", cursor.getString(cursor.getColumnIndex("ts")));
      record.put("type_name", cursor.getString(cursor.getColumnIndex("type_name")));
      record.put("request_body", cursor.getString(cursor.getColumnIndex("request_body")));
      
      // The size estimate is the byte length of the map's text form before uid is added, not the
      // row's stored size.
      long recordSize = record.toString().getBytes().length;
      currentSize += recordSize;
      
      record.put("uid", String.valueOf(cursor.getInt(cursor.getColumnIndex("uid"))));
      // Example with limit 100 and rows of 40, 50 and 30: the running sizes 40 and 90 stay in the
      // first group. 120 reaches the limit, so [r1, r2] is closed and r3 starts a new group
      // counted at 30. A row at or over the limit on its own ends up alone in its group.
      if (currentSize < limit)
      {
        singleList.add(record);
      }
      else
      {
        // The row that reaches the limit starts the next group, which counts its size.
        if (!singleList.isEmpty())
        {
          result.add(singleList);
          singleList = new ArrayList<HashMap<String, String>>();
        }
        currentSize = recordSize;
        singleList.add(record);
      }
    }
    // The last group is always added, so an empty table yields one empty group.
    result.add(singleList);
    cursor.close();
    
    return result;
  }
  
  class DBHelper
    extends SQLiteOpenHelper
  {
    /**
     * Raising DB_VERSION runs onUpgrade on existing installs.
     */
    public DBHelper(Context context)
    {
      super(context, DB_NAME, null, DB_VERSION);
    }
    
    public void onCreate(SQLiteDatabase db)
    {
      Log.i(TAG, "DBHelper.onCreate()");
      db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE + " " + DB_COLUMUS);
    }
    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
      Log.i(TAG, "DBHelper.onUpgrade()");
      
      // Upgrading drops the table, so every stored log is lost.
      db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
      onCreate(db);
    }
  }
}
