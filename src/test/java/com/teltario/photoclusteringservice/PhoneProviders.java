/*
 * In-memory content providers that tests register under the phone's media authority, the weather
 * app's authority and the older photo-event authority, so that the app's resolver queries reach
 * tables the test fills. Media and Weather each hold their own SQLite database, created in
 * onCreate, so onCreate must run before add, description or any query. OldPhotoEvents keeps its
 * rows in a plain list instead. Tests seed rows through the non-provider members (add, the rows
 * list) and then read or change them through the resolver, which calls query, update and delete.
 */
package com.teltario.photoclusteringservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Small stand-ins for the phone's providers that the photo clustering app reads. */
public class PhoneProviders {

    /** MediaStore ("media"): one in-memory files table; images/media/... sees the images only. */
    public static class Media extends ContentProvider {
        /**
         * Set in onCreate and used by every other method, so each registered instance has its own
         * empty files table.
         */
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database, so nothing survives from one provider
            // instance to the next.
            db = SQLiteDatabase.create(null);
            // add never sets latitude or longitude, so seeded rows hold null in those columns.
            db.execSQL("create table files(_id integer primary key, media_type integer, bucket_id text,"
                    + " datetaken integer, date_modified integer, description text, latitude real, longitude real)");
            return true;
        }

        /**
         * Inserts one row and returns the new _id from SQLiteDatabase.insert, which is -1 if the
         * insert fails; tests build media content URIs from this id.
         */
        public long add(int mediaType, String bucket, long taken, String description) {
            ContentValues cv = new ContentValues();
            cv.put("media_type", mediaType);
            cv.put("bucket_id", bucket);
            cv.put("datetaken", taken);
            // taken is in milliseconds and date_modified is kept in seconds: taken 1500 gives 1,
            // while the test values 100 and 200 both give 0.
            cv.put("date_modified", taken / 1000);
            cv.put("description", description);
            return db.insert("files", null, cv);
        }

        public String description(long id) {
            Cursor c = db.rawQuery("select description from files where _id=?", new String[]{String.valueOf(id)});
            try {
                // Returns null both when no row has this id and when the stored description is
                // null.
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        /**
         * A null selection becomes "1", which matches every row. A caller's selection is put in
         * parentheses so that an OR inside it is grouped before the added AND. Example: an
         * images/media URI with "bucket_id=?" gives "(bucket_id=?) and media_type=1".
         */
        private String where(Uri uri, String selection) {
            String where = selection == null ? "1" : "(" + selection + ")";
            // Any path segment equal to images turns the filter on, so video or files URIs see
            // every media type.
            if (uri.getPathSegments().contains("images")) {
                where += " and media_type=1";
            }
            return where;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("files", projection, where(uri, selection), args, null, null, sortOrder);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only the row whose _id equals the URI's last segment is changed; selection and args
            // are not consulted.
            return db.update("files", values, "_id=?", new String[]{uri.getLastPathSegment()});
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The weather app's provider: tables cityweather and widgetcity, named by the last path segment. */
    public static class Weather extends ContentProvider {
        /**
         * The cityweather columns that follow currentLocation. They are created without types, so
         * each value keeps the type it was stored with.
         */
        static final String[] CITY = {"cityname", "weathericon", "temperature", "weathertext", "adminArea", "country",
                "realfeel", "humidity", "windspeed", "winddirection", "speedunits", "sunrise0", "sunset0", "hightemp_day0",
                "lowtemp_day0", "hightemp_night0", "lowtemp_night0", "feel_hightemp0", "feel_lowtemp0", "lastupdate_long"};
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table cityweather(currentLocation integer, " + android.text.TextUtils.join(",", CITY) + ")");
            db.execSQL("create table widgetcity(tempunits text)");
            return true;
        }

        void add(String table, ContentValues values) {
            db.insert(table, null, values);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI's last segment is used as the table name, so .../cityweather and
            // .../widgetcity each read their own table.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** The older photo-event provider: rows of the same columns, deleted by photoevents/<id>. */
    public static class OldPhotoEvents extends ContentProvider {
        /**
         * Fixed cursor column order. Each row in rows must supply exactly this many values in this
         * order, or MatrixCursor.addRow throws.
         */
        static final String[] COLUMNS = {"_id", "lat", "lng", "title", "path", "state", "count", "start",
                "end", "cover", "coverLat", "coverLng", "calEvent", "weather"};
        /**
         * Filled directly by tests and emptied by delete. query copies it into a new cursor on
         * each call.
         */
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Projection, selection and sort order are ignored: every stored row comes back in
            // list order.
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (Object[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            for (Iterator<Object[]> it = rows.iterator(); it.hasNext(); ) {
                // The id cell is compared as text, so an Integer 7 matches the URI segment "7".
                // Every row with that id is removed, and the number removed is returned.
                if (String.valueOf(it.next()[0]).equals(uri.getLastPathSegment())) {
                    it.remove();
                    deleted++;
                }
            }
            return deleted;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
