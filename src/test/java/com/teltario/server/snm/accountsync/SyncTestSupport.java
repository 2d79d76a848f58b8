/*
 * Gives the sync tests the phone's side of a sync. PhoneTables is a ContentProvider over an
 * in-memory SQLite database that creates tables and columns on demand. profileStored creates the
 * service, stores a profile through it and registers its binder, so a later bindService receives
 * that prepared instance. sync drives an adapter through its ISyncAdapter binder until onFinished
 * reports back, and rows flattens a cursor into text for assertions. profileStored has to run
 * before sync so the adapter's bind finds the registered binder.
 */
package com.teltario.server.snm.accountsync;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.ISocialNetworkManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The phone's side of a sync: its contacts and calendar providers, and the sync manager's start. */
public class SyncTestSupport {

    /**
     * The phone's contacts or calendar provider as far as the sync adapters use it: one SQLite
     * table per path (raw_contacts, data, profile/raw_contacts, calendars, events, ...), a trailing
     * number addresses one row, columns come as they are written, and a sync adapter's URI lends
     * its account to the row.
     */
    public static class PhoneTables extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) gives an in-memory database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null);
            return true;
        }

        private static boolean hasId(Uri uri) {
            return TextUtils.isDigitsOnly(uri.getLastPathSegment());
        }

        /**
         * Maps the path to a table name and makes sure the table and every named column exist
         * before use. For example, profile/raw_contacts/7 drops the "7" and joins the rest into
         * profile_raw_contacts.
         */
        private String table(Uri uri, Iterable<String> columns) {
            List<String> path = new ArrayList<String>(uri.getPathSegments());
            if (hasId(uri)) {
                path.remove(path.size() - 1);
            }
            String table = TextUtils.join("_", path);
            // Every table starts with the same fixed columns, whether the path is a contacts path
            // or a calendar path.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " account_name, account_type, sourceid, mimetype, _sync_id,"
                    + " raw_contact_id INTEGER, calendar_id INTEGER, event_id INTEGER)");
            Set<String> have = new HashSet<String>();
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                have.add(c.getString(1));
            }
            c.close();
            for (String column : columns) {
                // Only plain word names are added, so a projection expression such as "count(*)"
                // is skipped. have.add is false for a column already present, so no column is
                // added twice.
                if (column.matches("\\w+") && have.add(column)) {
                    // Columns are added with no declared type, which SQLite accepts; values keep
                    // the type they are written with.
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column);
                }
            }
            return table;
        }

        /**
         * For a row URI, the trailing id becomes an _id condition ANDed with the caller's
         * selection. The selection is parenthesised so an OR inside it cannot escape: "a = ? OR b
         * = ?" on events/12 gives "(a = ? OR b = ?) AND _id = 12".
         */
        private static String where(Uri uri, String selection) {
            if (!hasId(uri)) {
                return selection;
            }
            String id = "_id = " + uri.getLastPathSegment();
            return TextUtils.isEmpty(selection) ? id : "(" + selection + ") AND " + id;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection adds no columns and selects all of them.
            List<String> columns = projection == null ? new ArrayList<String>() : Arrays.asList(projection);
            return db.query(table(uri, columns), projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so filling in the account does not change the caller's
            // object.
            values = new ContentValues(values);
            for (String key : new String[] { "account_name", "account_type" }) {
                // Account name and type are taken from the URI's query parameters only when the
                // values lack them; explicit values win.
                if (!values.containsKey(key) && uri.getQueryParameter(key) != null) {
                    values.put(key, uri.getQueryParameter(key));
                }
            }
            long id = db.insert(table(uri, values.keySet()), null, values);
            // The returned URI drops the query and appends the new id, so
            // raw_contacts?account_name=x becomes raw_contacts/3 for row 3.
            return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Columns named in the values are created first, so an update to a column never seen
            // before still succeeds.
            return db.update(table(uri, values.keySet()), values, where(uri, selection), args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // No columns are needed, but the table is still created, so deleting from a path never
            // used before returns 0 instead of failing.
            return db.delete(table(uri, new ArrayList<String>()), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The service bound as the sync adapters bind it, with the signed-in engine's profile asked
     * for through it first (update 257), as after the sign-in.
     */
    public static void profileStored(Application app, int source) throws Exception {
        SocialNetworkManagerService service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        ISocialNetworkManager manager = SnmTestSupport.profileStored(service, source, new SnmTestSupport.Callbacks());
        // Registers the prepared manager's binder, so a later bindService for
        // SocialNetworkManagerService receives this instance rather than building a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SocialNetworkManagerService.class), manager.asBinder());
    }

    /**
     * Does what the sync manager does: binds the adapter's host service, starts a sync of the
     * account and waits until the adapter reports it finished, running the main looper meanwhile
     * (a second of the clock per turn). Returns the sync's result.
     */
    public static SyncResult sync(Class<? extends Service> hostService, Account account, String authority)
            throws Exception {
        Service service = Robolectric.buildService(hostService).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        final CountDownLatch finished = new CountDownLatch(1);
        // A one-element array lets the anonymous callback pass its result out; the latch makes it
        // visible to this thread.
        final SyncResult[] result = new SyncResult[1];
        // The adapter takes sync requests only from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, authority, account, new Bundle());
        // Reset right after startSync, so binder calls made later in the test are not seen as
        // coming from the system uid.
        ShadowBinder.reset();
        // Waits at most 30 s of real time. Each turn waits 20 ms on the latch and then advances
        // the main looper by one second, so delayed messages the adapter posts run without a real
        // wait.
        long end = System.currentTimeMillis() + 30000;
        while (!finished.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // null if the adapter did not finish before the deadline.
        return result[0];
    }

    /** Each row of the cursor as its columns joined by spaces; the cursor is closed. */
    public static List<String> rows(Cursor cursor) {
        List<String> rows = new ArrayList<String>();
        while (cursor.moveToNext()) {
            // Every column is read as a string, so a row (7, 'Ann', NULL) gives "7 Ann null", with
            // the later NULL appended as "null".
            StringBuilder row = new StringBuilder(cursor.getString(0));
            for (int i = 1; i < cursor.getColumnCount(); i++) {
                row.append(' ').append(cursor.getString(i));
            }
            rows.add(row.toString());
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
        return rows;
    }
}
