/*
 * Opens the SQLite file named by ShareConstants.DB_NAME through one shared helper and, on first
 * creation, builds the submitlog table plus a trigger that caps its size. On Android releases
 * after Honeycomb, the constructor opens the database at once to switch on write-ahead logging,
 * which also runs onCreate for a new file.
 */
package com.netease.ntmessengerkit.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.netease.ntmessengerkit.ShareUtils.LogUtil;
import com.netease.ntmessengerkit.ShareUtils.ShareConstants;

/**
 * database creation and management
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseHelper";

    //CONSTANTS
    private static final String CREATE_MESSENGERDB = "create table submitlog (ID integer primary key autoincrement, "
        + "source " + "text, " + "log " + "text, " + "cached " + "integer, " + "realtime " + "integer, "
        + "httpdns " + "integer, " + "logurl " + "text, " + "header " + "text)";

    /**
     * Before each insert, once 2000 or more rows exist, deletes the lowest IDs beyond 2000; with
     * 2005 rows, the five oldest are removed before the new row is added.
     */
    private static final String TRIGGER = "CREATE TRIGGER delete_till_2000 BEFORE INSERT ON submitlog WHEN (select "
        + "count(*) from submitlog)>=2000 BEGIN DELETE FROM submitlog WHERE submitlog.ID IN (SELECT submitlog.ID FROM "
        + "submitlog ORDER BY submitlog.ID limit (select count(*) -2000 from submitlog ));END;";
    private static final int DB_VERSION = 1;

    private static volatile DatabaseHelper databaseHelper;

    private Context mContext;

    private DatabaseHelper(Context context) {
        super(context, ShareConstants.DB_NAME, null, DB_VERSION);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getWritableDatabase().enableWriteAheadLogging();
        }
        mContext = context;
    }

    /**
     * Double-checked locking on the volatile field builds the helper once; the context given to
     * the first call is the one kept, and later contexts are ignored.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (databaseHelper == null) {
            synchronized (DatabaseHelper.class) {
                if (databaseHelper == null) {
                    databaseHelper = new DatabaseHelper(context);
                }
            }
        }
        return databaseHelper;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtil.d(TAG, "onCreate");
        try {
            // Both statements run in one transaction; if either throws, setTransactionSuccessful
            // is skipped, endTransaction rolls back both, and the error is only logged.
            db.beginTransaction();
            db.execSQL(CREATE_MESSENGERDB);
            db.execSQL(TRIGGER);

            db.setTransactionSuccessful();

            LogUtil.d(TAG, "create table " + "messengerdb");
        } catch (SQLiteException e) {
            LogUtil.e(TAG, "onCreate: " + e.toString());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized void close() {
        super.close();
    }
}
