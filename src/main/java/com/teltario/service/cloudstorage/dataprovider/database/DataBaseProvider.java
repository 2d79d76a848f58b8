/*
 * Exposes SQLite tables and views of files and folders through a content provider, turning each
 * request URI into a numeric code and each code into a table or view name. onCreate starts a
 * background HandlerThread and posts two messages whose handling opens read access and then write
 * access by releasing two latches. query and getType block on the read latch, while delete,
 * insert, bulkInsert and update block on the write latch before they touch the database. Writes go
 * through the helper's writable database and replace rows on a conflict. Queries register the
 * request URI for change notification on the returned cursor.
 */
package com.teltario.service.cloudstorage.dataprovider.database;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

public class DataBaseProvider extends ContentProvider {

    /**
     * Shared by every instance and filled once in the static block below. Each request method
     * reads it to turn a URI into one of the codes 1001 to 1011.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set in initialize; every read and write goes through its readable or writable database.
     */
    private DataBaseHelper mDbHelper;

    // Released by the background thread; null once access is granted
    private volatile CountDownLatch mReadAccessLatch;
    /**
     * Held separately from the read latch so writes can be gated on their own; task 1 releases it.
     */
    private volatile CountDownLatch mWriteAccessLatch;

    /**
     * Runs performBackgroundTask for each message posted through mBackgroundHandler, one message
     * at a time and in the order posted.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;

    static {
        // All codes use the same authority; '#' matches only a numeric segment, so file/42 gives
        // 1002 while a bare file gives 1001.
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "file", 1001);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "file_image", 1009);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "file_video", 1010);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "file_music", 1011);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "file/#", 1002);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "folder", 1003);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "folder/#", 1004);
        // The number here is a folder id: query filters view_file by folder_id, not by _id.
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "filesunderfolder/#",
                1005);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "fileinternal",
                1006);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "tmpfile",
                1007);
        sUriMatcher.addURI("com.teltario.service.cloudstorage.dataprovider",
                "tmpfolder",
                1008);
    }
    
    /**
     * A runtime exception during setup is logged and turned into a false result, which reports
     * that the provider could not start.
     */
    @Override
    public boolean onCreate() {
        boolean result = false;
        try {
            result = initialize();
        } catch (RuntimeException e) {
            Log.e("DataBaseProvider", "Cannot start provider", e);
        }
        return result;
    }

    @SuppressLint("HandlerLeak")
    private boolean initialize() {
        // Logs every StrictMode violation found on the thread running onCreate, which for a
        // provider is the main thread.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
        Context mContext = getContext();
        mDbHelper = getDatabaseHelper(mContext);
        // Both latches exist before any task is posted, so a request that arrives before the
        // background thread runs finds a latch to wait on.
        mReadAccessLatch = new CountDownLatch(1);
        mWriteAccessLatch = new CountDownLatch(1);

        mBackgroundThread = new HandlerThread(
                "DataProvider", Process.THREAD_PRIORITY_BACKGROUND);
        mBackgroundThread.start();
        // Bound to the new thread's looper, so handleMessage and performBackgroundTask run there
        // rather than on the caller's thread.
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                DataBaseProvider.this.performBackgroundTask(msg.what, msg.obj);
            }
        };

        // Task 0 opens read access and task 1 opens write access; because one looper handles them
        // in posting order, read access is always released first.
        scheduleBackgroundTask(0);
        scheduleBackgroundTask(1);

        return true;
    }

    /**
     * Hook for subclasses to supply another helper; by default it uses the shared instance from
     * DataBaseHelper.getInstance.
     */
    protected DataBaseHelper getDatabaseHelper(Context context) {
        return DataBaseHelper.getInstance(context);
    }

    /**
     * Posts an empty message whose what is the task number, so performBackgroundTask receives null
     * as arg.
     */
    protected void scheduleBackgroundTask(int task) {
        mBackgroundHandler.sendEmptyMessage(task);
    }

    /**
     * Counting a latch down to zero wakes every thread waiting on it; clearing the field
     * afterwards lets later callers return from waitForAccess at once. Task numbers other than 0
     * and 1 do nothing.
     */
    protected void performBackgroundTask(int task, Object arg) {
        switch (task) {
            case 0:
                mReadAccessLatch.countDown();
                mReadAccessLatch = null;
                break;
            case 1:
                mWriteAccessLatch.countDown();
                mWriteAccessLatch = null;
                break;
        }
    }

    /**
     * A null latch means access was already granted. Otherwise this returns only once the latch
     * reaches zero; an interrupt does not end the wait, and is set again once it is over.
     */
    private void waitForAccess(CountDownLatch latch) {
        if (latch == null) {
            return;
        }
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * List URIs give a dir MIME type and single-id URIs give an item type. The media views 1009 to
     * 1011 have no case here, so they reach the default and throw.
     */
    @Override
    public String getType(Uri uri) {
        waitForAccess(mReadAccessLatch);
        switch (sUriMatcher.match(uri)) {
            case 1001:
            case 1005:
            case 1006:
            case 1007:
                return "vnd.android.cursor.dir/vnd.dataprovider.file";
            case 1002:
                return "vnd.android.cursor.item/vnd.dataprovider.file";
            case 1003:
            case 1008:
                return "vnd.android.cursor.dir/vnd.dataprovider.folder";
            case 1004:
                return "vnd.android.cursor.item/vnd.dataprovider.folder";
            default:
                throw new IllegalArgumentException("UnSupported Uri " + uri);
        }
    }

    /**
     * Waits for write access before the URI is checked. Only the four plain table codes are
     * accepted, and id URIs such as file/7 throw.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        waitForAccess(mWriteAccessLatch);

        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case 1001:
                tableName = "file";
                break;
            case 1003:
                tableName = "folder";
                break;
            case 1007:
                tableName = "tmp_file";
                break;
            case 1008:
                tableName = "tmp_folder";
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        int count = 0;
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            // The selection goes straight to SQLiteDatabase.delete, so a null selection removes
            // every row of the table. If the call throws, the exception is dropped and 0 is
            // returned.
            count = db.delete(tableName, selection, selectionArgs);

        } catch (Exception e) {
        }

        return count;
    }

    /**
     * Each supported code waits for write access, so an unsupported URI throws without waiting.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case 1001:
                waitForAccess(mWriteAccessLatch);
                tableName = "file";
                break;
            case 1003:
                waitForAccess(mWriteAccessLatch);
                tableName = "folder";
                break;
            case 1007:
                waitForAccess(mWriteAccessLatch);
                tableName = "tmp_file";
                break;
            case 1008:
                waitForAccess(mWriteAccessLatch);
                tableName = "tmp_folder";
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        // The values are copied, so the caller's ContentValues stay untouched, and a null argument
        // becomes an empty set.
        final ContentValues initvalues =
                (values != null) ? new ContentValues(values) : new ContentValues();

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        try {
            // With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and the new row
            // is inserted in its place.
            long rowId = db.insertWithOnConflict(tableName, null, initvalues,
                    SQLiteDatabase.CONFLICT_REPLACE);

            // The returned URI is the request URI plus the new row id, for example file plus id 15
            // gives file/15. A result of -1 or an exception ends in the SQLException below.
            if (rowId > 0) {
                final Uri noteUri = ContentUris.withAppendedId(uri, rowId);
                return noteUri;
            }
        } catch (Exception e) {
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Writes every row in one transaction and skips null entries. The result is values.length,
     * counting skipped nulls, so three entries with one null return 3 although two rows are
     * written.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = null;

        switch (sUriMatcher.match(uri)) {
            case 1001:
                waitForAccess(mWriteAccessLatch);
                tableName = "file";
                break;
            case 1003:
                waitForAccess(mWriteAccessLatch);
                tableName = "folder";
                break;
            case 1007:
                waitForAccess(mWriteAccessLatch);
                tableName = "tmp_file";
                break;
            case 1008:
                waitForAccess(mWriteAccessLatch);
                tableName = "tmp_folder";
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numInserted = values.length;
            for (int i = 0; i < numInserted; i++) {
                if (values[i] != null) {
                    db.insertWithOnConflict(tableName, null, values[i],
                            SQLiteDatabase.CONFLICT_REPLACE);
                }
            }
            // Marking success is what makes endTransaction commit; if the loop throws first, this
            // line is skipped and endTransaction rolls the inserts back.
            db.setTransactionSuccessful();
        } finally {
            // An exception from endTransaction is dropped, so the method still returns the array
            // length.
            try {
                db.endTransaction();
            } catch (Exception e) {
            }
        }
        
        return values.length;
    }

    /**
     * Picks a table or view by code. The id codes add an _id or folder_id condition and append the
     * last path segment to the end of selectionArgs. For example, filesunderfolder/5 with no
     * selection reads view_file where folder_id=? with args [5].
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = null;
        waitForAccess(mReadAccessLatch);

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case 1001:
                qb.setTables("view_file");
                break;
            case 1003:
                qb.setTables("folder");
                break;
            case 1004:
                qb.setTables("folder");
                qb.appendWhere("_id" + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                        });
                break;
            case 1002:
                qb.setTables("view_file");
                qb.appendWhere("_id" + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                        });
                break;
            case 1005:
                qb.setTables("view_file");
                qb.appendWhere("folder_id" + "=?");
                selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                        new String[] {
                                uri.getLastPathSegment()
                        });
                break;
            case 1006:
                qb.setTables("file");
                break;
            case 1007:
                qb.setTables("tmp_file");
                break;
            case 1008:
                qb.setTables("tmp_folder");
                break;
            case 1009:
                qb.setTables("view_files_image");
                break;
            case 1010:
                qb.setTables("view_files_video");
                break;
            case 1011:
                qb.setTables("view_files_music");
                break;
            // An unmatched URI returns null here instead of throwing.
            default:
                return c;
        }

        final SQLiteDatabase db = mDbHelper.getReadableDatabase();
        c = qb.query(db, projection, selection, selectionArgs, null, null,
                sortOrder);
        // Lets the cursor reload when a change is notified on this URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;

    }

    /**
     * Accepts the same four codes as delete and waits for write access only after a code matches.
     * Values are copied and null becomes an empty set. A thrown exception leaves the count at 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String tableName = null;
        switch (sUriMatcher.match(uri)) {
            case 1001:
                waitForAccess(mWriteAccessLatch);
                tableName = "file";
                break;
            case 1003:
                waitForAccess(mWriteAccessLatch);
                tableName = "folder";
                break;
            case 1007:
                waitForAccess(mWriteAccessLatch);
                tableName = "tmp_file";
                break;
            case 1008:
                waitForAccess(mWriteAccessLatch);
                tableName = "tmp_folder";
                break;
            default:
                throw new UnsupportedOperationException("Not yet implemented");
        }

        final ContentValues initvalues =
                (values != null) ? new ContentValues(values) : new ContentValues();
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int count = 0;
        try {
            count = db.update(tableName, initvalues, selection, selectionArgs);
        } catch (Exception e) {
        }

        return count;
    }

}
