/*
 * Creates the SQLite schema behind the social network provider and rebuilds it whenever the stored
 * schema version differs from the one getInstance passes. SQLiteOpenHelper calls onCreate for a
 * database with no schema, which runs the twelve create methods in turn; each builds one CREATE
 * TABLE statement and executes it. On a version change in either direction, onUpgrade and
 * onDowngrade both go to reCreateDB, which drops all twelve tables and calls onCreate again, so
 * stored rows are discarded, not migrated. The drop list in reCreateDB and the create calls in
 * onCreate must name the same tables.
 */
package com.teltario.provider.socialnetwork;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltario.provider.socialnetwork.utils.LogUtils;

/**
 * <p>
 * Creates and maintains the database that stores social data: albums, media,
 * stream items, users, comments, locations, events, friend groups, checkins and pages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    /**
     * Shared helper built by the first getInstance call and returned to every later caller.
     */
    private static DatabaseHelper sInstance;

    /**
     * Lazily builds the helper on the file socialnetwork.db with the default cursor factory and
     * schema version 20. The context is used only on the first call; later calls return the same
     * object whatever context they pass. Changing the version makes the next open run onUpgrade or
     * onDowngrade and wipe all data.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context, "socialnetwork.db",
                    null, 20);
        }
        return sInstance;
    }

    /**
     * A helper created here bypasses sInstance, so it is a separate object from the one
     * getInstance returns, even with the same arguments.
     */
    public DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs when the database has no schema yet, and again through reCreateDB. No table declares a
     * foreign key, so SQLite does not care about the order of these calls. SQLiteOpenHelper runs
     * this in a transaction, so if any statement throws, the tables already made are rolled back
     * and the version stays unset, and creation is tried again on the next open.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        LogUtils.d(TAG, "onCreate");
        createAlbumsTable(db);
        createMediaTable(db);
        createStreamItemsTable(db);
        createStreamItemDataTable(db);
        createUsersTable(db);
        createUserDataTable(db);
        createCommentsTable(db);
        createLocationsTable(db);
        createEventsTable(db);
        createFriendGroupsTable(db);
        createCheckinsTable(db);
        createPagesTable(db);
    }

    private void createAlbumsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createAlbumsTable");

        // The composite unique key lets one album_id exist under different accounts or sources but
        // rejects a second row with the same account, source and album_id, unless the caller picks
        // another conflict algorithm. Columns typed LONG get NUMERIC affinity under SQLite's
        // rules, as the type name contains none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or
        // DOUB. media_count is TEXT, so ordering by it compares strings: "10" sorts before "9".
        String createAlbumsTable = "CREATE TABLE albums"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "album_id TEXT NOT NULL, "
                + "album_name TEXT NOT NULL, "
                + "author_id TEXT NOT NULL, "
                + "media_count TEXT, "
                + "created_time LONG, "
                + "modified_time LONG, "
                + "link TEXT, "
                + "description TEXT, "
                + "location TEXT, "
                + "dirty INTEGER NOT NULL, "
                + "cover TEXT, "
                + "cover_url TEXT, "
                + "cover_mimetype TEXT, "
                + "al_data1 TEXT, "
                + "al_data2 TEXT, "
                + "al_data3 TEXT, "
                + "al_data4 TEXT, "
                + "al_data5 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "album_id));";
        db.execSQL(createAlbumsTable);
    }

    private void createMediaTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createMediaTable");

        // The unique key also includes raw_album_id, so a media_id can appear once per album: the
        // same item under albums with _id 3 and 7 gives two rows, but adding it to album 3 twice
        // conflicts. thumbnail_url, tiny_thumbnail_url, media_url and both dirty flags are NOT
        // NULL and must be supplied on insert, while can_like and can_comment become 1 when
        // omitted.
        String createMediaTable = "CREATE TABLE media"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "media_id TEXT NOT NULL, "
                + "media_type TEXT NOT NULL, "
                + "media_mimetype TEXT NOT NULL, "
                + "raw_album_id INTEGER NOT NULL, "
                + "author_id TEXT NOT NULL, "
                + "thumbnail_url TEXT NOT NULL, "
                + "tiny_thumbnail_url TEXT NOT NULL, "
                + "media_url TEXT NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "tiny_dirty INTEGER NOT NULL, "
                + "created_time_stamp LONG, "
                + "modified_time_stamp LONG, "
                + "comments_count INTEGER, "
                + "width INTEGER, "
                + "height INTEGER, "
                + "media_name TEXT, "
                + "thumbnail_data TEXT, "
                + "tiny_thumbnail_data TEXT, "
                + "album_index INTEGER, "
                + "can_like INTEGER DEFAULT 1, "
                + "can_comment INTEGER DEFAULT 1, "
                + "ph_data1 TEXT, "
                + "ph_data2 TEXT, "
                + "ph_data3 TEXT, "
                + "ph_data4 TEXT, "
                + "ph_data5 TEXT, "
                + "ph_data6 TEXT, "
                + "ph_data7 TEXT, "
                + "ph_data8 TEXT, "
                + "ph_data9 TEXT, "
                + "ph_data10 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "media_id, "
                + "raw_album_id));";
        db.execSQL(createMediaTable);
    }

    private void createStreamItemsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createStreamItemsTable");

        // The unique key adds author_id, so two authors may share a streamitem_id within one
        // account and source. timestamp is required here, unlike the optional time columns of
        // albums.
        String createStreamItemsTable = "CREATE TABLE stream_items"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "streamitem_id TEXT NOT NULL, "
                + "streamitem_category TEXT NOT NULL, "
                + "author_id TEXT NOT NULL, "
                + "timestamp LONG NOT NULL, "
                + "message TEXT, "
                + "si_data1 TEXT, "
                + "si_data2 TEXT, "
                + "si_data3 TEXT, "
                + "si_data4 TEXT, "
                + "si_data5 TEXT, "
                + "si_data6 TEXT, "
                + "si_data7 TEXT, "
                + "si_data8 TEXT, "
                + "si_data9 TEXT, "
                + "si_data10 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "streamitem_id, "
                + "author_id));";
        db.execSQL(createStreamItemsTable);

    }

    private void createStreamItemDataTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createStreamItemDataTable");

        // This table has no unique constraint, so repeated inserts with the same raw_streamitem_id
        // and data_type add separate rows. raw_streamitem_id is a plain integer with no foreign
        // key to stream_items, so deleting a stream item does not remove its rows here.
        String createStreamItemDataTable = "CREATE TABLE "
                + "stream_item_data"
                + " (_id INTEGER PRIMARY KEY, "
                + "raw_streamitem_id INTEGER NOT NULL, "
                + "data_type TEXT NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "sid_data1 TEXT, "
                + "sid_data2 TEXT, "
                + "sid_data3 TEXT, "
                + "sid_data4 TEXT, "
                + "sid_data5 TEXT, "
                + "sid_data6 TEXT, "
                + "sid_data7 TEXT, "
                + "sid_data8 TEXT, "
                + "sid_data9 TEXT, "
                + "sid_data10 TEXT);";
        db.execSQL(createStreamItemDataTable);

    }

    private void createUsersTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createUsersTable");

        // relation and gender are NOT NULL beside the identity columns, so an insert without them
        // fails; a user is identified by account, source and user_id.
        String createUsersTable = "CREATE TABLE users"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "user_id TEXT NOT NULL, "
                + "user_name TEXT NOT NULL, "
                + "relation TEXT NOT NULL, "
                + "gender TEXT NOT NULL, "
                + "birthday TEXT, "
                + "current_loc TEXT, "
                + "us_data1 TEXT, "
                + "us_data2 TEXT, "
                + "us_data3 TEXT, "
                + "us_data4 TEXT, "
                + "us_data5 TEXT, "
                + "us_data6 TEXT, "
                + "us_data7 TEXT, "
                + "us_data8 TEXT, "
                + "us_data9 TEXT, "
                + "us_data10 TEXT, "
                + "us_data11 TEXT, "
                + "us_data12 TEXT, "
                + "us_data13 TEXT, "
                + "us_data14 TEXT, "
                + "us_data15 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "user_id));";
        db.execSQL(createUsersTable);
    }

    private void createUserDataTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createUserDataTable");

        // The unique key on raw_user_id and data_type allows one row per kind per user: user 5 may
        // have one row of each data_type, and a second row of the same type for user 5 conflicts.
        // As with stream_item_data, no foreign key ties raw_user_id to users.
        String createUserDataTable = "CREATE TABLE user_data"
                + " (_id INTEGER PRIMARY KEY, "
                + "raw_user_id INTEGER NOT NULL, "
                + "data_type TEXT NOT NULL, "
                + "dirty INTEGER NOT NULL, "
                + "usd_data1 TEXT, "
                + "usd_data2 TEXT, "
                + "usd_data3 TEXT, "
                + "usd_data4 TEXT, "
                + "usd_data5 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "raw_user_id, "
                + "data_type));";
        db.execSQL(createUserDataTable);
    }

    private void createCommentsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createCommentsTable");

        // parent_object_type and parent_object_id are free text that no constraint checks against
        // another table; message and timestamp are mandatory for every comment.
        String createCommentsTable = "CREATE TABLE comments"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "comment_id TEXT NOT NULL, "
                + "author_id TEXT NOT NULL, "
                + "parent_object_type TEXT NOT NULL, "
                + "parent_object_id TEXT NOT NULL, "
                + "message TEXT NOT NULL, "
                + "timestamp LONG NOT NULL, "
                + "can_like INTEGER DEFAULT 1, "
                + "cm_data1 TEXT, "
                + "cm_data2 TEXT, "
                + "cm_data3 TEXT, "
                + "cm_data4 TEXT, "
                + "cm_data5 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "comment_id));";
        db.execSQL(createCommentsTable);
    }

    private void createLocationsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createLocationsTable");

        // latitude and longitude are stored as TEXT, so comparisons and ORDER BY on them are
        // textual: "10.5" sorts before "9.2".
        String createLocationsTable = "CREATE TABLE locations"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "location_id TEXT NOT NULL, "
                + "latitude TEXT NOT NULL, "
                + "longitude TEXT NOT NULL, "
                + "location_category TEXT, "
                + "location_name TEXT, "
                + "country TEXT, "
                + "zip_code TEXT, "
                + "city TEXT, "
                + "street TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "location_id));";
        db.execSQL(createLocationsTable);
    }

    private void createEventsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createEventsTable");

        // Unlike the other keyed tables, this unique key leaves out account: an event_id from one
        // source can be stored once only, so if a second account stores the same event, that
        // insert conflicts.
        String createEventsTable = "CREATE TABLE events"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "event_id TEXT NOT NULL, "
                + "event_name TEXT NOT NULL, "
                + "creator_id TEXT, "
                + "attend_status TEXT, "
                + "start_time LONG, "
                + "end_time LONG, "
                + "location_name TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "source, "
                + "event_id));";
        db.execSQL(createEventsTable);
    }

    private void createFriendGroupsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createFriendGroupsTable");

        // member_ids is a single TEXT column, so a group's members are kept in one value, not in
        // separate rows.
        String createFriendGroupsTable = "CREATE TABLE friend_groups"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "group_id TEXT NOT NULL, "
                + "group_name TEXT NOT NULL, "
                + "member_ids TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "group_id));";
        db.execSQL(createFriendGroupsTable);
    }

    private void createCheckinsTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createCheckinsTable");

        // page_id is optional text that no constraint ties to the page_id column of pages.
        String createCheckinsTable = "CREATE TABLE checkins"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "checkin_id TEXT NOT NULL, "
                + "author_id TEXT NOT NULL, "
                + "created_time LONG, "
                + "page_id TEXT, "
                + "ci_data1 TEXT, "
                + "ci_data2 TEXT, "
                + "ci_data3 TEXT, "
                + "ci_data4 TEXT, "
                + "ci_data5 TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "checkin_id));";
        db.execSQL(createCheckinsTable);
    }

    private void createPagesTable(SQLiteDatabase db) {

        LogUtils.w(TAG, "createPagesTable");

        // Every column after page_name is optional, so a page row needs only source, account,
        // page_id and page_name; fans_count and checkins_count are the only INTEGER columns among
        // the optional ones.
        String createPagesTable = "CREATE TABLE pages"
                + " (_id INTEGER PRIMARY KEY, "
                + "source INTEGER NOT NULL, "
                + "account TEXT NOT NULL, "
                + "page_id TEXT NOT NULL, "
                + "page_name TEXT NOT NULL, "
                + "location_id TEXT, "
                + "fans_count INTEGER, "
                + "checkins_count INTEGER, "
                + "about TEXT, "
                + "budgets TEXT, "
                + "categories TEXT, "
                + "cover_thumbnail_url TEXT, "
                + "cover_url TEXT, "
                + "description TEXT, "
                + "features TEXT, "
                + "general_info TEXT, "
                + "opening_hours TEXT, "
                + "page_url TEXT, "
                + "phone TEXT, "
                + "type TEXT, "
                + "website TEXT, "
                + "specialties TEXT, "
                + "services TEXT, "
                + "payment_options TEXT, "
                + "culinary_team TEXT, "
                + "fodd_styles TEXT, "
                + "general_manager TEXT, "
                + "price_range TEXT, "
                + "CONSTRAINT consraint_id UNIQUE ("
                + "account, "
                + "source, "
                + "page_id));";
        db.execSQL(createPagesTable);
    }

    /**
     * Any version rise, for example from 19 to 20, drops every table and row and rebuilds the
     * empty schema; no step reads the old data.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        reCreateDB(db);
    }

    /**
     * Overridden because SQLiteOpenHelper's default onDowngrade throws, which would leave the
     * database unopenable after the version number is lowered; a downgrade here rebuilds the same
     * way an upgrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        reCreateDB(db);
    }

    /**
     * IF EXISTS lets each drop succeed even when an older schema lacked that table. Every table
     * onCreate makes must also be dropped here, because its CREATE TABLE statements have no IF NOT
     * EXISTS and would fail on a table left in place. SQLiteOpenHelper calls this inside its
     * upgrade transaction, so a failure also rolls back the drops.
     */
    private void reCreateDB (SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS albums");
        db.execSQL("DROP TABLE IF EXISTS media");
        db.execSQL("DROP TABLE IF EXISTS stream_items");
        db.execSQL("DROP TABLE IF EXISTS stream_item_data");
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("DROP TABLE IF EXISTS user_data");
        db.execSQL("DROP TABLE IF EXISTS comments");
        db.execSQL("DROP TABLE IF EXISTS locations");
        db.execSQL("DROP TABLE IF EXISTS events");
        db.execSQL("DROP TABLE IF EXISTS friend_groups");
        db.execSQL("DROP TABLE IF EXISTS checkins");
        db.execSQL("DROP TABLE IF EXISTS pages");

        // Rebuilds the empty tables only after all twelve drops have finished; SQLiteOpenHelper
        // stores the new version once this returns.
        onCreate(db);
    }
}
