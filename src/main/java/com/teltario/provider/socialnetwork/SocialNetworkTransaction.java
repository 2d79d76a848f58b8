/*
 * Tracks, for one provider call, each database it has begun a transaction on. The databases are
 * kept in begin order and keyed by a caller-chosen tag, so each begins at most once.
 * markSuccessful and finish act only when the transaction is not a batch or the caller is the
 * batch caller; otherwise they do nothing. finish ends transactions in reverse order and forgets
 * every database, after which isDirty is false.
 */
package com.teltario.provider.socialnetwork;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The transaction of one thread's provider call: it holds the databases whose transactions it
 * began, by tag. A batch transaction is committed or ended only by the batch caller itself.
 */
public class SocialNetworkTransaction {

    private final boolean mBatch;
    private final List<SQLiteDatabase> mDatabases = new ArrayList<SQLiteDatabase>();
    private final Map<String, SQLiteDatabase> mDatabaseTagMap = new HashMap<String, SQLiteDatabase>();
    private boolean mYieldFailed;

    public SocialNetworkTransaction(boolean batch) {
        mBatch = batch;
    }

    public boolean isBatch() {
        return mBatch;
    }

    /** True while the transaction holds a database that it began a transaction on. */
    public boolean isDirty() {
        return !mDatabases.isEmpty();
    }

    public void startTransactionForDb(SQLiteDatabase db, String tag,
            SQLiteTransactionListener listener) {
        // A repeated tag is ignored even with another db or listener, so nested calls share the
        // first transaction.
        if (!mDatabaseTagMap.containsKey(tag)) {
            db.beginTransactionWithListener(listener);
            mDatabases.add(db);
            mDatabaseTagMap.put(tag, db);
        }
    }

    public SQLiteDatabase getDbForTag(String tag) {
        return mDatabaseTagMap.get(tag);
    }

    /** A failed yield has ended the transactions already: finish must not end them again. */
    public void markYieldFailed() {
        mYieldFailed = true;
    }

    /**
     * Marks only the databases held now. One added after this call is not marked and rolls back at
     * finish.
     */
    public void markSuccessful(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            for (SQLiteDatabase db : mDatabases) {
                db.setTransactionSuccessful();
            }
        }
    }

    /** Ends the transactions: those marked successful commit, the others roll back. */
    public void finish(boolean callerIsBatch) {
        if (!mBatch || callerIsBatch) {
            // Reverse order ends the last-begun transaction first.
            for (int i = mDatabases.size() - 1; i >= 0; i--) {
                SQLiteDatabase db = mDatabases.get(i);
                // After a failed yield, a database with no open transaction is skipped, because
                // endTransaction without one throws IllegalStateException.
                if (!mYieldFailed || db.inTransaction()) {
                    db.endTransaction();
                }
            }
            // Clearing both collections lets the same object begin fresh transactions later.
            mDatabases.clear();
            mDatabaseTagMap.clear();
        }
    }
}
