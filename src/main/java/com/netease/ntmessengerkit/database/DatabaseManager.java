/*
 * Shares one SQLiteDatabase from DatabaseHelper among callers and runs the submitlog reads and
 * writes on it. getWritableDatabase or getReadableDatabase increments a counter and fetches the
 * connection on the first open. closeDatabase decrements the counter and closes the connection at
 * zero, so every get must be paired with one close. The insert, query, delete and count methods
 * work on the static connection; firstQuery and getCursor use it without checking that it is open.
 * The methods marked synchronized share this instance's lock.
 */
package com.netease.ntmessengerkit.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.netease.ntmessengerkit.ShareUtils.LogUtil;
import com.netease.ntmessengerkit.ShareUtils.ShareConstants;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class responsible to perform the operations on the messengerdb database
 */
public class DatabaseManager {
    private static final String TAG = "DatabaseManager";

    private static DatabaseHelper databaseHelper;

    /**
     * Static, and replaced on each first open after a full close, so every method reads whichever
     * connection the latest first open fetched.
     */
    private static SQLiteDatabase db;

    /**
     * Number of outstanding opens; 0 means the connection was closed or never opened. Two gets
     * bring it to 2, and the first close brings it to 1 with the database still open. The second
     * close brings it to 0, and the database closes.
     */
    private AtomicInteger openCount = new AtomicInteger();

    private static volatile DatabaseManager databaseManager;

    /**
     * Only the helper is obtained here; nothing is stored in db until the first get.
     */
    private DatabaseManager(Context context) {
        databaseHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * DatabaseManager singleton
     *
     * @param context application context
     * @return DatabaseManager singleton
     */
    public static DatabaseManager getInstance(Context context) {
        if (databaseManager == null) {
            synchronized (DatabaseManager.class) {
                if (databaseManager == null) {
                    databaseManager = new DatabaseManager(context);
                }
            }
        }
        return databaseManager;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (openCount.incrementAndGet() == 1) {
            db = databaseHelper.getWritableDatabase();
        }
        return db;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (openCount.incrementAndGet() == 1) {
            db = databaseHelper.getReadableDatabase();
        }
        return db;
    }

    public synchronized void closeDatabase() {
        if (openCount.decrementAndGet() == 0) {
            db.close();
        }
    }

    public synchronized boolean isOpen() {
        if (db != null) {
            return db.isOpen();
        }
        return false;
    }

    /**
     * Insert into Messengerdb
     *
     * @return int{0:Cache data store database success;1:Cached data storage database failure;}
     */
    public synchronized int insert(JSONObject mValues) {
        // Copies seven keys from the JSON. A missing key raises JSONException and returns 1, and
        // so does an insert that reports -1, a closed connection or any other exception. The table
        // trigger may drop the oldest rows before this row lands.
        try {
            LogUtil.d(TAG, "insert: " + mValues.toString());
            if (isOpen()) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("source", mValues.getString("source"));
                    values.put("log", mValues.getString("log"));
                    values.put("cached", mValues.getInt("cached"));
                    values.put("realtime", mValues.getInt("realtime"));
                    values.put("httpdns", mValues.getInt("httpdns"));
                    values.put("header", mValues.getString("header"));
                    values.put("logurl", mValues.getString("logurl"));

                    if (db.insert("submitlog", null, values) == -1) {
                        return 1;
                    }
                    return 0;
                } catch (JSONException e) {
                    LogUtil.e(TAG, "insert: " + e);
                    return 1;
                }
            } else {
                LogUtil.d(TAG, "insert failed : database not open");
                return 1;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "insert unknown error : " + e);
            return 1;
        }
    }

    /**
     * Insert into LimitedMessengerdb
     *
     * @return int{0:Cached data is successfully stored in the database;1:Cached data storage database failure;2:Limit quantity}
     */
    public int limitInsert(JSONObject mValues) {
        // getCount gives -1 for a closed or empty table, which passes this check, so the row still
        // goes to insert. Counts up to and including MAX_ROW_SIZE are inserted, so this path can
        // reach MAX_ROW_SIZE plus one rows.
        LogUtil.d(TAG, "limitInsert: " + mValues.toString());
        if (getCount() <= ShareConstants.MAX_ROW_SIZE)
            return insert(mValues);
        else
            return 2;
    }

    /**
     * Limit real-time data query
     */
    public synchronized SubmitLogTable query() {
        // Prefers the oldest row with realtime 1 and otherwise takes the oldest row of any kind.
        // Returns an unfilled record, with ID 0 and null strings, when the table is empty, and
        // null when the connection is closed or any step throws.
        try {
            LogUtil.d(TAG, "query");
            SubmitLogTable submitLogTable = new SubmitLogTable();
            if (isOpen()) {
                Cursor cursor = db.query("submitlog", new String[]{"ID", "source", "log", "cached", "realtime", "httpdns", "header", "logurl"}, "realtime = ?", new String[]{"1"}, null, null, "ID ASC");
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        submitLogTable.setID(cursor.getInt(cursor.getColumnIndex("ID")));
                        submitLogTable.setCached(cursor.getInt(cursor.getColumnIndex("cached")));
                        submitLogTable.setHeader(cursor.getString(cursor.getColumnIndex("header")));
                        submitLogTable.setLog(cursor.getString(cursor.getColumnIndex("log")));
                        submitLogTable.setRealtime(cursor.getInt(cursor.getColumnIndex("realtime")));
                        submitLogTable.setHttpdns(cursor.getInt(cursor.getColumnIndex("httpdns")));
                        submitLogTable.setSource(cursor.getString(cursor.getColumnIndex("source")));
                        submitLogTable.setLogurl(cursor.getString(cursor.getColumnIndex("logurl")));
                        break;
                    }
                } else {
                    // Fallback query over all columns in ID order, closed before the outer cursor.
                    Cursor normalCursor = db.query("submitlog", null, null, null, null, null, "ID ASC");
                    if (normalCursor.getCount() > 0) {
                        while (normalCursor.moveToNext()) {
                            submitLogTable.setID(normalCursor.getInt(normalCursor.getColumnIndex("ID")));
                            submitLogTable.setCached(normalCursor.getInt(normalCursor.getColumnIndex("cached")));
                            submitLogTable.setHeader(normalCursor.getString(normalCursor.getColumnIndex("header")));
                            submitLogTable.setLog(normalCursor.getString(normalCursor.getColumnIndex("log")));
                            submitLogTable.setRealtime(normalCursor.getInt(normalCursor.getColumnIndex("realtime")));
                            submitLogTable.setHttpdns(normalCursor.getInt(normalCursor.getColumnIndex("httpdns")));
                            submitLogTable.setSource(normalCursor.getString(normalCursor.getColumnIndex("source")));
                            submitLogTable.setLogurl(normalCursor.getString(normalCursor.getColumnIndex("logurl")));
                            break;
                        }
                    }
                    normalCursor.close();
                }
                cursor.close();
                LogUtil.d(TAG, "query: submitLogTable : " + submitLogTable.toString());
                return submitLogTable;
            } else {
                LogUtil.d(TAG, "query failed : database not open");
                return null;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "query unknown error : " + e);
            return null;
        }
    }

    /**
     * Unlimited real time data query
     */
    public SubmitLogTable firstQuery() {
        // Walks every row in ID order and fills the record from the first row with cached 0; if no
        // row has cached 0, the record comes back unfilled. It neither locks nor checks the
        // connection, so it needs one left open by a prior get.
        LogUtil.d(TAG, "firstQuery");
        SubmitLogTable submitLogTable = new SubmitLogTable();
        Cursor cursor = db.query("submitlog", null, null, null, null, null, "ID ASC");
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                if (cursor.getInt(cursor.getColumnIndex("cached")) == 0) {
                    submitLogTable.setID(cursor.getInt(cursor.getColumnIndex("ID")));
                    submitLogTable.setCached(cursor.getInt(cursor.getColumnIndex("cached")));
                    submitLogTable.setHeader(cursor.getString(cursor.getColumnIndex("header")));
                    submitLogTable.setLog(cursor.getString(cursor.getColumnIndex("log")));
                    submitLogTable.setRealtime(cursor.getInt(cursor.getColumnIndex("realtime")));
                    submitLogTable.setHttpdns(cursor.getInt(cursor.getColumnIndex("httpdns")));
                    submitLogTable.setSource(cursor.getString(cursor.getColumnIndex("source")));
                    submitLogTable.setLogurl(cursor.getString(cursor.getColumnIndex("logurl")));
                    break;
                }
            }
        }
        cursor.close();
        return submitLogTable;
    }

    /**
     * Limit normal data queries
     *
     * @return SubmitLogTable
     */
    public SubmitLogTable limitQuery() {
        // Returns null unless getCount finds at least one row; because getCount returns -1 for an
        // empty table, an empty table also yields null here.
        LogUtil.d(TAG, "limitQuery");
        if (getCount() > 0)
            return query();
        else
            return null;
    }

    public synchronized void delete(String key, String[] id) {
        // key is placed into the where clause as a column name, and id supplies its bound value,
        // so delete("ID", {"5"}) removes the row whose ID is 5.
        LogUtil.d(TAG, "delete: " + key + id);
        if (isOpen())
            db.delete("submitlog", key + " = ?", id);
        else
            LogUtil.d(TAG, "delete failed : database not open");
    }

    /**
     * Get Cursor
     */
    public Cursor getCursor(String table, String[] columns, String selection, String[] selectionArgs, String groupBy
        , String having, String orderBy) {
        // Runs any query straight on the shared connection without locking or an open check; the
        // caller owns the returned cursor and must close it.
        LogUtil.d(TAG, "getCursor");
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public synchronized int getCount() {
        // Counts by loading every row instead of using count(*), and needs an open connection with
        // at least one outstanding get. An empty table leaves moveToFirst false, so it returns -1,
        // the same value as a closed connection or an error; three rows give 3.
        try {
            LogUtil.d(TAG, "getCount");
            if (isOpen()) {
                if (openCount.get() > 0) {
                    Cursor cursor = db.query("submitlog", null, null, null, null, null, null);
                    int count = -1;
                    if (cursor.moveToFirst()) {
                        count = cursor.getCount();
                    }
                    cursor.close();
                    return count;
                } else
                    return -1;
            } else {
                LogUtil.d(TAG, "getCount failed : database not open");
                return -1;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getCount unknown error : " + e);
            return -1;
        }
    }

}
