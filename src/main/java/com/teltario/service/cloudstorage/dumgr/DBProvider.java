/*
 * Wraps one lazily built DBHelper and takes this object's lock on every call, so database calls
 * made through it from different threads run one at a time. Each method goes through
 * getWritableDatabase, which builds the helper when needed; close drops the helper so that the
 * next call reopens it.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Thread-safe access to the transfer database (DBHelper). The database is opened on first use,
 * because DBHelper.onCreate calls back into DownloadAndUploadCache, which builds this object.
 */
public class DBProvider {
    private final Context mContext;
    /**
     * Null before first use and again after close.
     */
    private DBHelper mHelper;

    public DBProvider(Context context) {
        mContext = context;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        if (mHelper == null) {
            mHelper = new DBHelper(mContext);
        }
        return mHelper.getWritableDatabase();
    }

    public synchronized Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        // The caller reads the returned Cursor after the lock has been released.
        return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public synchronized long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Writes through the caller's handle, e.g. one inside a transaction, rather than through the
     * helper's.
     */
    public synchronized long insert(SQLiteDatabase db, String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public synchronized int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public synchronized int delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    public synchronized void close() {
        if (mHelper != null) {
            mHelper.close();
            // Cleared so the next call builds a fresh helper instead of reusing a closed one.
            mHelper = null;
        }
    }
}
