/*
 * Serves social-network data from one SQLite database through content URIs, covering albums,
 * media, users, typed user and stream-item data, and several simpler tables. A static UriMatcher
 * turns each URI into a code, and query, insert, update and delete switch on it to choose the
 * table, take row keys from the path, and for detail_info URIs build outer joins with a projection
 * map and a qualified selection. Writes keep dirty flags in step with urls and local data, remove
 * image files named by affected rows, and notify URIs scoped under the parent user or album.
 * applyBatch runs operations in a per-thread transaction with periodic yields.
 */
package com.teltario.provider.socialnetwork;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.provider.socialnetwork.utils.LogUtils;
import com.teltario.socialnetwork.SecurityCheckManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also acts as the SQLiteTransactionListener handed over when a batch transaction starts. The
 * three listener callbacks near the end of the class are empty, so registering it adds no work on
 * begin, commit or rollback.
 */
public class SocialNetworkProvider extends ContentProvider implements SQLiteTransactionListener {

    private static final String TAG = SocialNetworkProvider.class.getSimpleName();

    /**
     * Match codes come in one block of thousands per table. x001 is the whole table, x002 a single
     * row addressed by number, and x003 the joined detail_info view. user_data and
     * stream_item_data add codes for each data type and for its numbered form.
     */
    private static final int ALBUMS = 1001;
    private static final int ALBUMS_ID = 1002;
    private static final int ALBUMS_DETAILS = 1003;

    private static final int MEDIA = 2001;
    private static final int MEDIA_ID = 2002;
    private static final int MEDIA_DETAILS = 2003;

    private static final int USERS = 3001;
    private static final int USERS_ID = 3002;
    private static final int USERS_DETAILS = 3003;

    /**
     * For the typed user_data codes, the number at the end of the URI is a raw_user_id, not the
     * row's own _id. The selections built for these codes match on data_type and raw_user_id from
     * the path.
     */
    private static final int USER_DATA = 4001;
    private static final int USER_DATA_AVATAR = 4002;
    private static final int USER_DATA_AVATAR_ID = 4003;
    private static final int USER_DATA_COVER = 4004;
    private static final int USER_DATA_COVER_ID = 4005;
    private static final int USER_DATA_RECENT_PHOTO = 4006;
    private static final int USER_DATA_RECENT_PHOTO_ID = 4007;

    private static final int LOCATIONS = 5001;
    private static final int LOCATIONS_ID = 5002;

    private static final int STREAM_ITEMS = 6001;
    private static final int STREAM_ITEMS_ID = 6002;
    private static final int STREAM_ITEMS_DETAILS = 6003;

    /**
     * As with user_data, the numbered stream_item_data forms carry a raw_streamitem_id in the last
     * path segment, and the type segment becomes data_type.
     */
    private static final int STREAM_ITEM_DATA = 7001;
    private static final int STREAM_ITEM_DATA_STATUS = 7002;
    private static final int STREAM_ITEM_DATA_LINK = 7003;
    private static final int STREAM_ITEM_DATA_PHOTO = 7004;
    private static final int STREAM_ITEM_DATA_VIDEO = 7005;
    private static final int STREAM_ITEM_DATA_STATUS_ID = 7006;
    private static final int STREAM_ITEM_DATA_LINK_ID = 7007;
    private static final int STREAM_ITEM_DATA_PHOTO_ID = 7008;
    private static final int STREAM_ITEM_DATA_VIDEO_ID = 7009;

    private static final int COMMENTS = 8001;
    private static final int COMMENTS_ID = 8002;
    private static final int COMMENTS_DETAILS = 8003;

    private static final int EVENTS = 9001;
    private static final int EVENTS_ID = 9002;

    /**
     * Friend groups, checkins and pages only have whole-table and numbered forms, with no detail
     * view.
     */
    private static final int FRIEND_GROUPS = 10001;
    private static final int FRIEND_GROUPS_ID = 10002;

    private static final int CHECKINS = 11001;
    private static final int CHECKINS_ID = 11002;

    private static final int PAGES = 12001;
    private static final int PAGES_ID = 12002;

    /**
     * Filled once in the static block near the end of the class. Every entry point and helper
     * switches on its match code, so a path added there also needs a case in each method that
     * should handle it; otherwise it falls to the default branch or matches no case.
     */
    private static UriMatcher sUriMatcher;

    /**
     * Maps the bare column names a caller may request to table-qualified names. This keeps columns
     * unambiguous once albums is joined with users and user_data in the detail view, where _id and
     * source exist in several tables.
     */
    private static ProjectionMap sAlbumProjectionMap = ProjectionMap.builder()
            .add("_id", "albums._id").add("source", "albums.source")
            .add("album_id", "albums.album_id").add("album_name", "albums.album_name")
            .add("author_id", "albums.author_id").add("description", "albums.description")
            .add("media_count", "albums.media_count").add("location", "albums.location")
            .add("created_time", "albums.created_time").add("modified_time", "albums.modified_time")
            .add("link", "albums.link").add("dirty", "albums.dirty").add("cover", "albums.cover")
            .add("cover_url", "albums.cover_url").add("cover_mimetype", "albums.cover_mimetype")
            .add("al_data1", "albums.al_data1").add("al_data2", "albums.al_data2")
            .add("al_data3", "albums.al_data3").add("al_data4", "albums.al_data4")
            .add("al_data5", "albums.al_data5").build();

    /**
     * Same role for the media detail view, which joins albums, users and user_data, all of which
     * share names such as _id, source and author_id with media.
     */
    private static ProjectionMap sMediaProjectionMap = ProjectionMap.builder()
            .add("_id", "media._id").add("source", "media.source")
            .add("raw_album_id", "media.raw_album_id").add("media_id", "media.media_id")
            .add("media_type", "media.media_type").add("media_mimetype", "media.media_mimetype")
            .add("author_id", "media.author_id").add("media_url", "media.media_url")
            .add("media_name", "media.media_name").add("thumbnail_url", "media.thumbnail_url")
            .add("tiny_thumbnail_url", "media.tiny_thumbnail_url")
            .add("created_time_stamp", "media.created_time_stamp")
            .add("modified_time_stamp", "media.modified_time_stamp").add("dirty", "media.dirty")
            .add("tiny_dirty", "media.tiny_dirty").add("thumbnail_data", "media.thumbnail_data")
            .add("tiny_thumbnail_data", "media.tiny_thumbnail_data")
            .add("album_index", "media.album_index").add("can_like", "media.can_like")
            .add("can_comment", "media.can_comment").add("ph_data1", "media.ph_data1")
            .add("ph_data2", "media.ph_data2").add("ph_data3", "media.ph_data3")
            .add("ph_data4", "media.ph_data4").add("ph_data5", "media.ph_data5")
            .add("ph_data6", "media.ph_data6").add("ph_data7", "media.ph_data7")
            .add("ph_data8", "media.ph_data8").add("ph_data9", "media.ph_data9")
            .add("ph_data10", "media.ph_data10").build();
    /**
     * Used by the users detail view, which joins user_data and locations onto users.
     */
    private static ProjectionMap sUserProjectionMap = ProjectionMap.builder()
            .add("_id", "users._id").add("source", "users.source")
            .add("user_id", "users.user_id").add("user_name", "users.user_name")
            .add("relation", "users.relation").add("gender", "users.gender")
            .add("birthday", "users.birthday").add("current_loc", "users.current_loc")
            .add("us_data1", "users.us_data1").add("us_data2", "users.us_data2")
            .add("us_data3", "users.us_data3").add("us_data4", "users.us_data4")
            .add("us_data5", "users.us_data5").add("us_data6", "users.us_data6")
            .add("us_data7", "users.us_data7").add("us_data8", "users.us_data8")
            .add("us_data9", "users.us_data9").add("us_data10", "users.us_data10")
            .add("us_data11", "users.us_data11").add("us_data12", "users.us_data12")
            .add("us_data13", "users.us_data13").add("us_data14", "users.us_data14")
            .add("us_data15", "users.us_data15").build();

    /**
     * Used by the stream item detail view. Only these stream_items names are rewritten when a
     * caller passes an explicit projection.
     */
    private static ProjectionMap sStreamItemProjectionMap = ProjectionMap.builder()
            .add("_id", "stream_items._id").add("source", "stream_items.source")
            .add("streamitem_id", "stream_items.streamitem_id")
            .add("streamitem_category", "stream_items.streamitem_category")
            .add("author_id", "stream_items.author_id").add("message", "stream_items.message")
            .add("timestamp", "stream_items.timestamp")
            .add("si_data1", "stream_items.si_data1").add("si_data2", "stream_items.si_data2")
            .add("si_data3", "stream_items.si_data3").add("si_data4", "stream_items.si_data4")
            .add("si_data5", "stream_items.si_data5").add("si_data6", "stream_items.si_data6")
            .add("si_data7", "stream_items.si_data7").add("si_data8", "stream_items.si_data8")
            .add("si_data9", "stream_items.si_data9").add("si_data10", "stream_items.si_data10")
            .build();
    /**
     * Has no _id entry. The generic sid_data columns enter the stream item detail view
     * automatically only when the caller passes no projection.
     */
    private static ProjectionMap sStreamItemDataProjectionMap = ProjectionMap.builder()
            .add("sid_data1", "stream_item_data.sid_data1").add("sid_data2", "stream_item_data.sid_data2")
            .add("sid_data3", "stream_item_data.sid_data3").add("sid_data4", "stream_item_data.sid_data4")
            .add("sid_data5", "stream_item_data.sid_data5").add("sid_data6", "stream_item_data.sid_data6")
            .add("sid_data7", "stream_item_data.sid_data7").add("sid_data8", "stream_item_data.sid_data8")
            .add("sid_data9", "stream_item_data.sid_data9")
            .add("sid_data10", "stream_item_data.sid_data10").build();

    /**
     * Used by the comments detail view, which joins the comment author and that author's avatar
     * row.
     */
    private static ProjectionMap sCommentProjectionMap = ProjectionMap.builder()
            .add("_id", "comments._id").add("source", "comments.source")
            .add("comment_id", "comments.comment_id").add("author_id", "comments.author_id")
            .add("parent_object_type", "comments.parent_object_type")
            .add("parent_object_id", "comments.parent_object_id")
            .add("message", "comments.message").add("timestamp", "comments.timestamp")
            .add("can_like", "comments.can_like").add("cm_data1", "comments.cm_data1")
            .add("cm_data2", "comments.cm_data2").add("cm_data3", "comments.cm_data3")
            .add("cm_data4", "comments.cm_data4").add("cm_data5", "comments.cm_data5").build();

    /**
     * Supplies both the readable and the writable database for every query and write in this
     * class.
     */
    private DatabaseHelper mDatabaseHelper;
    /**
     * Holds the batch transaction of the current thread. Nested startTransaction calls on one
     * thread reuse it, while other threads keep their own.
     */
    private ThreadLocal<SocialNetworkTransaction> mTransactionHolder;

    @Override
    public boolean onCreate() {
        LogUtils.d(TAG, "onCreate");
        // Set up here rather than in a constructor because the provider's context is only
        // available once onCreate runs.
        mDatabaseHelper = DatabaseHelper.getInstance(getContext());
        mTransactionHolder = new ThreadLocal<SocialNetworkTransaction>();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Without read permission the caller gets null instead of a cursor. Internal helpers that
        // read through this method, such as lookupUser, can therefore receive null too.
        if (!callingHasReadPermission()) {
            LogUtils.e(TAG, "No read permission to query " + uri);
            return null;
        }
        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        String having = null;
        String orderBy = sortOrder;
        // limit and offset come from the URI's query string, e.g. stream_items?limit=20&offset=40.
        // Negative or non-numeric values are logged and dropped.
        String limit = getLimit(uri);
        String offset = getOffset(uri);
        // Plain table URIs query one table with the caller's selection. detail_info URIs install a
        // join plus projection map and qualify the selection. Each case fills in a default order
        // only when the caller gave none.
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                qb.setTables("albums");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // The join makes bare names such as _id ambiguous, so both the default order and the
            // caller's selection are qualified with the albums table.
            case ALBUMS_DETAILS:
                setTablesAndProjectionMapForAlbum(qb, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "albums._id ASC";
                }
                break;
            case MEDIA:
                qb.setTables("media");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case MEDIA_DETAILS:
                setTablesAndProjectionMapForMedia(qb, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "media._id ASC";
                }
                break;
            // Users sort by name ignoring case when no order is given, in both the plain and the
            // detail form.
            case USERS:
                qb.setTables("users");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "user_name COLLATE NOCASE ASC";
                }
                break;
            case USERS_DETAILS:
                setTablesAndProjectionMapForUser(qb, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "user_name COLLATE NOCASE ASC";
                }
                break;
            case USER_DATA:
                qb.setTables("user_data");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // The path carries the data type and the raw user id. For example, user_data/cover/5
            // gives data_type 'cover' and raw_user_id '5'. Any selection and arguments the caller
            // passed are replaced.
            case USER_DATA_AVATAR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                qb.setTables("user_data");
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1), uri.getPathSegments().get(2)
                };
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case LOCATIONS:
                qb.setTables("locations");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // Stream items default to newest first by timestamp, unlike most tables, which default
            // to ascending _id.
            case STREAM_ITEMS:
                qb.setTables("stream_items");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "timestamp DESC";
                }
                break;
            case STREAM_ITEMS_DETAILS:
                setTablesAndProjectionMapForStreamItem(qb, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "stream_items._id ASC";
                }
                break;
            case STREAM_ITEM_DATA:
                qb.setTables("stream_item_data");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case COMMENTS:
                qb.setTables("comments");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case COMMENTS_DETAILS:
                setTablesAndProjectionMapForComment(qb, projection);
                selection = getStrictSelection(uri, selection);
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "comments._id ASC";
                }
                break;
            case EVENTS:
                qb.setTables("events");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            case FRIEND_GROUPS:
                qb.setTables("friend_groups");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // Checkins also default to newest first, here by created_time.
            case CHECKINS:
                qb.setTables("checkins");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "created_time DESC";
                }
                break;
            case PAGES:
                qb.setTables("pages");
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = "_id ASC";
                }
                break;
            // URIs with no case here, including numbered single-row URIs, get no default ordering.
            default:
                orderBy = null;
                break;
        }

        // The cursor comes from the overload below, which also folds the offset into the limit
        // string.
        cursor = query(qb,
                projection,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy,
                limit,
                offset);

        return cursor;
    }

    /**
     * Runs the prepared builder against the readable database. Paging uses SQLite's 'LIMIT offset,
     * count' form: limit 20 with offset 40 becomes '40, 20', skipping 40 rows and returning the
     * next 20. Any exception, such as a strict projection map rejecting an unknown column, is
     * printed and turns into a null cursor instead of reaching the caller.
     */
    public Cursor query(SQLiteQueryBuilder qb, String[] projectionIn, String selection,
            String[] selectionArgs,
            String groupBy, String having, String sortOrder, String limit,
            String offset) {
        if (!TextUtils.isEmpty(offset)) {
            limit = offset + ", " + limit;
        }
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = qb.query(db, projectionIn, selection, selectionArgs, null, null, sortOrder,
                    limit);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns the table URI with the new or existing row id appended. It returns null on failure
     * or without write permission. Only album inserts and typed user_data inserts compute a parent
     * URI, and only they send a change notification.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (!callingHasWritePermission()) {
            LogUtils.e(TAG, "No write permission to insert " + uri);
            return null;
        }
        long newID = -1;
        Uri parentUri = null;
        boolean isUserID = false; // use for notifying parent uri
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                // putDirtyStatus sees the album collection URI here, so dirty is decided from the
                // incoming values alone: true when cover_url is given without cover.
                putDirtyStatus(uri, initialValues);
                // CONFLICT_IGNORE leaves an existing conflicting row untouched and yields -1. That
                // result sends control to the lookup of that existing row below.
                newID = insertWithOnConflict("albums", null,
                        initialValues, SQLiteDatabase.CONFLICT_IGNORE);
                if (newID > 0) {
                    // The parent URI for notification is albums/<users _id of the author>. It is
                    // found by matching author_id against users.user_id.
                    if (initialValues.containsKey("author_id")) {
                        Cursor cursor = query(
                                SocialNetworkContract.Users.CONTENT_URI,
                                new String[] {
                                    "_id"
                                },
                                "user_id = ?",
                                new String[] {
                                    initialValues.getAsString("author_id")
                                },
                                null);
                        try {
                            if (cursor.moveToFirst()) {
                                final int rawUserColumn = cursor.getColumnIndex("_id");
                                if (rawUserColumn >= 0) {
                                    parentUri = Uri.withAppendedPath(uri,
                                            cursor.getString(rawUserColumn));
                                }
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                } else {
                    // A conflicting album is looked up by source and album_id, and its _id is
                    // returned instead, so re-inserting a known album hands back the existing URI.
                    // No notification is sent on this path because parentUri stays null.
                    String albumRawId = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI,
                            new String[] {
                                "_id"
                            },
                            "source = ? AND album_id = ?",
                            new String[] {
                                    initialValues.getAsString("source"),
                                    initialValues.getAsString("album_id")
                            },
                            "_id");
                    if (!TextUtils.isEmpty(albumRawId)) {
                        newID = Long.parseLong(albumRawId);
                    }
                }
                break;
            case MEDIA:
                putDirtyStatus(uri, initialValues);
                newID = insertWithOnConflict("media", null,
                        initialValues, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case USERS:
                // Users are upserted. An existing row with the same user_id and source is updated
                // through users/<id>, which runs update() with its own write check and
                // CONFLICT_REPLACE, and that id is returned. Otherwise a new row is inserted.
                String userID = initialValues.getAsString("user_id");
                String source = initialValues.getAsString("source");
                newID = lookupUser(userID, source);
                if (newID > 0) {
                    update(Uri.withAppendedPath(
                            SocialNetworkContract.Users.CONTENT_URI, String.valueOf(newID)),
                            initialValues, null, null);
                } else {
                    newID = insert("users", null, initialValues);
                }
                break;
            case USER_DATA_AVATAR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                // isUserID sends the notification to the parent URI itself rather than to
                // parent/newID.
                isUserID = true;
                putDirtyStatus(uri, initialValues);
                // data_type is taken from the second path segment, so user_data/cover stores
                // 'cover'. The caller's ContentValues object is modified in place.
                initialValues.put("data_type", uri.getPathSegments().get(1));
                // CONFLICT_REPLACE removes any row that conflicts with the new one before
                // inserting, so repeating an insert replaces the old row instead of failing.
                newID = insertWithOnConflict("user_data", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (newID > 0) {
                    // The raw_user_id of the row just written gives the parent, e.g.
                    // user_data/avator/5, and that URI is the one notified.
                    Cursor cursor = query(
                            SocialNetworkContract.UserData.CONTENT_URI,
                            new String[] {
                                "raw_user_id"
                            },
                            "_id = ?",
                            new String[] {
                                String.valueOf(newID)
                            },
                            null);
                    try {
                        if (cursor.moveToFirst()) {
                            final int rawUserColumn = cursor.getColumnIndex("raw_user_id");
                            if (rawUserColumn >= 0) {
                                parentUri = Uri.withAppendedPath(uri,
                                        cursor.getString(rawUserColumn));
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }

                break;

            // Locations, stream items, checkins and pages replace on conflict. Comments, events,
            // friend groups and stream_item_data use a plain insert, which reports a failure as
            // -1.
            case LOCATIONS:
                newID = insertWithOnConflict("locations", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case STREAM_ITEMS:
                newID = insertWithOnConflict("stream_items", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case STREAM_ITEM_DATA:
                // The untyped URI stores the values exactly as given, with no dirty flag and no
                // data_type added.
                newID = insert("stream_item_data", null, initialValues);
                break;
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                // The dirty flag comes from sid_data1 and sid_data2 first. data_type is then taken
                // from the path, e.g. stream_item_data/photo stores 'photo'.
                putDirtyStatus(uri, initialValues);
                initialValues.put("data_type", uri.getPathSegments().get(1));
                newID = insert("stream_item_data", null, initialValues);
                break;
            case COMMENTS:
                newID = insert("comments", null, initialValues);
                break;
            case EVENTS:
                newID = insert("events", null, initialValues);
                break;
            case FRIEND_GROUPS:
                newID = insert("friend_groups", null, initialValues);
                break;
            case CHECKINS:
                newID = insertWithOnConflict("checkins", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case PAGES:
                newID = insertWithOnConflict("pages", null,
                        initialValues, SQLiteDatabase.CONFLICT_REPLACE);
                break;

        }
        // Example: an album inserted as row 42 whose author is users row 7 returns albums/42 and
        // notifies albums/7/42. An avatar row for raw user 5 returns user_data/avator/<newID> and
        // notifies user_data/avator/5.
        if (newID > 0) {
            Uri uriBack = Uri.withAppendedPath(uri, String.valueOf(newID));
            if (parentUri != null) {
                Uri effectedUri;
                if (!isUserID) {
                    effectedUri = Uri.withAppendedPath(parentUri, String.valueOf(newID));
                } else {
                    effectedUri = parentUri;
                }
                getContext().getContentResolver().notifyChange(effectedUri, null);
            }
            return uriBack;
        }

        return null;
    }

    /**
     * Returns the number of rows removed, or -1 without write permission or when the database
     * throws. Each case chooses the table, rewrites the selection for numbered URIs, removes image
     * files named in the rows and collects the URIs to notify. All of this reads rows that still
     * exist, so it must happen before the single delete at the end.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!callingHasWritePermission()) {
            LogUtils.e(TAG, "No write permission to delete " + uri);
            return -1;
        }
        int rowCount = 0;
        String table = null;
        Uri parentUri = null;
        List<Uri> effectedUris = new ArrayList<Uri>();
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                // Cover files are removed before the rows, because their paths are read from the
                // rows themselves.
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "albums";
                // For each matched album, the notification URI is albums/<users _id of its
                // author>/<album _id>. Albums without a known author are skipped.
                List<String> albumRawIds = getQueryResults(
                        SocialNetworkContract.Albums.CONTENT_URI,
                        new String[] {
                            "_id"
                        },
                        selection,
                        selectionArgs,
                        "_id");
                for (String albumRawId : albumRawIds) {
                    String albumAuthorId = getQueryResult(
                            SocialNetworkContract.Albums.CONTENT_URI,
                            new String[] {
                                "author_id"
                            },
                            "_id = ?",
                            new String[] {
                                albumRawId
                            },
                            "author_id");
                    // author_id may come back as null or as the text 'null'. Both mean no author,
                    // and that album gets no notification.
                    if (albumAuthorId == null || albumAuthorId.equals("null")) {
                        continue;
                    }
                    String userRawId = getQueryResult(
                            SocialNetworkContract.Users.CONTENT_URI,
                            new String[] {
                                "_id"
                            },
                            "user_id = ?",
                            new String[] {
                                albumAuthorId
                            },
                            "_id");
                    if (TextUtils.isEmpty(userRawId)) {
                        LogUtils.e(TAG, "cannot find author when update " + uri);
                        continue;
                    }
                    parentUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI,
                            userRawId);
                    effectedUris.add(Uri.withAppendedPath(parentUri, albumRawId));
                }
                break;
            // For albums/#, the number is the album _id, and it replaces any selection the caller
            // passed.
            case ALBUMS_ID:
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "albums";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                String albumAuthorId = getQueryResult(SocialNetworkContract.Albums.CONTENT_URI,
                        new String[] {
                            "author_id"
                        },
                        selection,
                        selectionArgs,
                        "author_id");
                // The users lookup is skipped when the album has no author_id. userRawId then
                // stays null, and the error is logged instead of a URI being collected.
                String userRawId = albumAuthorId == null ? null : getQueryResult(
                        SocialNetworkContract.Users.CONTENT_URI,
                        new String[] {
                            "_id"
                        },
                        "user_id" + " = ?",
                        new String[] {
                            albumAuthorId
                        },
                        "_id");
                if (TextUtils.isEmpty(userRawId)) {
                    LogUtils.e(TAG, "cannot find author when update " + uri);
                } else {
                    parentUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI,
                            userRawId);
                    effectedUris.add(Uri.withAppendedPath(parentUri, uri.getLastPathSegment()));
                }
                break;

            // Media notifications are scoped under the album: media/<raw_album_id>/<media _id> for
            // every matched row. Rows without the raw_album_id column are skipped.
            case MEDIA:
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "media";
                Cursor cursor = query(SocialNetworkContract.Media.CONTENT_URI,
                        new String[] {
                                "_id", "raw_album_id"
                        },
                        selection,
                        selectionArgs,
                        null);
                try {
                    while (cursor.moveToNext()) {
                        final int rawAlbumColumn = cursor.getColumnIndex("raw_album_id");
                        if (rawAlbumColumn >= 0) {
                            parentUri = Uri.withAppendedPath(
                                    SocialNetworkContract.Media.CONTENT_URI,
                                    cursor.getString(rawAlbumColumn));
                        } else {
                            continue;
                        }
                        final int rawMediaColumn = cursor.getColumnIndex("_id");
                        if (rawMediaColumn >= 0) {
                            effectedUris.add(Uri.withAppendedPath(parentUri,
                                    cursor.getString(rawMediaColumn)));
                        }
                    }
                } finally {
                    cursor.close();
                }
                break;
            case MEDIA_ID:
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "media";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                // The single media row's album gives the parent, producing
                // media/<raw_album_id>/<media id>.
                String mediaRawAlbumId = getQueryResult(SocialNetworkContract.Media.CONTENT_URI,
                        new String[] {
                            "raw_album_id"
                        },
                        selection,
                        selectionArgs,
                        "raw_album_id");
                if (TextUtils.isEmpty(mediaRawAlbumId)) {
                    LogUtils.e(TAG, "cannot find album when update " + uri);
                } else {
                    parentUri = Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI,
                            mediaRawAlbumId);
                    effectedUris.add(Uri.withAppendedPath(parentUri, uri.getLastPathSegment()));
                }
                break;

            case USERS:
                // cascade delete
                Cursor userCursor = query(SocialNetworkContract.Users.CONTENT_URI,
                        new String[] {
                                "_id"
                        },
                        selection, selectionArgs, null);
                // Each matched user's user_data rows go through the USER_DATA path of this same
                // method, which also deletes their image files. This happens before the users rows
                // themselves are deleted in the common step below.
                try {
                    while (userCursor.moveToNext()) {
                        final int rawUserColumn = userCursor.getColumnIndex("_id");
                        if (rawUserColumn >= 0) {
                            delete(SocialNetworkContract.UserData.CONTENT_URI,
                                    "raw_user_id = ?",
                                    new String[] {
                                        userCursor.getString(rawUserColumn)
                                    });
                        }
                    }
                } finally {
                    userCursor.close();
                }
                table = "users";
                break;

            case USER_DATA:
            case USER_DATA_AVATAR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                // 'nonewimage' is a marker that no stored usd_data1 path equals, so every image
                // file of the matched rows is deleted.
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "user_data";
                break;
            case USER_DATA_AVATAR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                // Numbered user_data URIs identify rows by data type and raw user id taken from
                // the path, e.g. user_data/recent_photo/5.
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "user_data";
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1), uri.getPathSegments().get(2)
                };
                break;

            case LOCATIONS:
                table = "locations";
                break;

            case STREAM_ITEMS:
                // cascade delete
                Cursor dataCursor = query(SocialNetworkContract.StreamItems.CONTENT_URI,
                        new String[] {
                                "_id"
                        },
                        selection, selectionArgs, null);
                try {
                    // Stream items cascade the same way. Their stream_item_data rows, matched on
                    // raw_streamitem_id, and the sid_data1 files named in those rows, are deleted
                    // first.
                    while (dataCursor.moveToNext()) {
                        final int rawUserColumn = dataCursor.getColumnIndex("_id");
                        if (rawUserColumn >= 0) {
                            delete(SocialNetworkContract.StreamItemData.CONTENT_URI,
                                    "raw_streamitem_id = ?",
                                    new String[] {
                                        dataCursor.getString(rawUserColumn)
                                    });
                        }
                    }
                } finally {
                    dataCursor.close();
                }
                table = "stream_items";
                break;

            case STREAM_ITEM_DATA:
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "stream_item_data";
                break;
            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                // Numbered stream_item_data URIs select by the path's data type and
                // raw_streamitem_id, e.g. stream_item_data/link/12.
                deleteImageStorage(uri, selection, selectionArgs, "nonewimage");
                table = "stream_item_data";
                selection = "data_type = ? AND raw_streamitem_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1), uri.getPathSegments().get(2)
                };
                break;

            case COMMENTS:
                table = "comments";
                break;

            case EVENTS:
                table = "events";
                break;

            case FRIEND_GROUPS:
                table = "friend_groups";
                break;
            case CHECKINS:
                table = "checkins";
                break;

            case PAGES:
                table = "pages";
                break;

        }
        // All cases meet here. Notifications go out only when at least one row was actually
        // deleted.
        rowCount = delete(table, selection, selectionArgs);
        if (rowCount > 0 && effectedUris != null) {
            for (Uri effectedUri : effectedUris) {
                getContext().getContentResolver().notifyChange(effectedUri, null);
            }
        }

        return rowCount;
    }

    /**
     * Database failures are printed and reported as -1, which the public delete returns unchanged.
     */
    private int delete(String table, String selection, String[] selectionArgs) {
        int rowCount = -1;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            rowCount = db.delete(table, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowCount;
    }

    /**
     * Returns the number of rows changed, or -1 without write permission or on a database error.
     * As in delete, selections for numbered URIs come from the path, and the URIs to notify are
     * gathered before the write. Every update runs with CONFLICT_REPLACE.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!callingHasWritePermission()) {
            LogUtils.e(TAG, "No write permission to update " + uri);
            return -1;
        }
        int rowCount = 0;
        String table = null;
        Uri parentUri = null;
        List<Uri> effectedUris = new ArrayList<Uri>();
        switch (sUriMatcher.match(uri)) {
            // Bulk album updates do not recompute dirty flags; only the numbered form below does.
            // Notification URIs are built per album as in delete.
            case ALBUMS:
                table = "albums";
                List<String> albumRawIds = getQueryResults(
                        SocialNetworkContract.Albums.CONTENT_URI,
                        new String[] {
                            "_id"
                        },
                        selection,
                        selectionArgs,
                        "_id");
                for (String albumRawId : albumRawIds) {
                    String albumAuthorId = getQueryResult(
                            SocialNetworkContract.Albums.CONTENT_URI,
                            new String[] {
                                "author_id"
                            },
                            "_id = ?",
                            new String[] {
                                albumRawId
                            },
                            "author_id");
                    String userRawId = albumAuthorId == null ? null : getQueryResult(
                            SocialNetworkContract.Users.CONTENT_URI,
                            new String[] {
                                "_id"
                            },
                            "user_id = ?",
                            new String[] {
                                albumAuthorId
                            },
                            "_id");
                    if (TextUtils.isEmpty(userRawId)) {
                        LogUtils.e(TAG, "cannot find author when update " + uri);
                        continue;
                    }
                    parentUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI,
                            userRawId);
                    effectedUris.add(Uri.withAppendedPath(parentUri, albumRawId));
                }
                break;
            case ALBUMS_ID:
                table = "albums";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                // putDirtyStatus runs before the write so it can compare the incoming cover and
                // cover_url with the stored ones.
                putDirtyStatus(uri, values);
                String clauncherAuthorId = getQueryResult(
                        SocialNetworkContract.Albums.CONTENT_URI,
                        new String[] {
                            "author_id"
                        },
                        selection,
                        selectionArgs,
                        "author_id");
                // The notification goes to albums/<users _id>/<album id>, as in delete.
                String userRawId = clauncherAuthorId == null ? null : getQueryResult(
                        SocialNetworkContract.Users.CONTENT_URI,
                        new String[] {
                            "_id"
                        },
                        "user_id = ?",
                        new String[] {
                            clauncherAuthorId
                        },
                        "_id");
                if (TextUtils.isEmpty(userRawId)) {
                    LogUtils.e(TAG, "cannot find author when update " + uri);
                } else {
                    parentUri = Uri.withAppendedPath(SocialNetworkContract.Albums.CONTENT_URI,
                            userRawId);
                    effectedUris.add(Uri.withAppendedPath(parentUri, uri.getLastPathSegment()));
                }
                break;

            // Media notifications use the same media/<raw_album_id>/<media _id> scheme as delete,
            // computed from the rows matched before they change.
            case MEDIA:
                table = "media";
                Cursor cursor = query(SocialNetworkContract.Media.CONTENT_URI,
                        new String[] {
                                "_id", "raw_album_id"
                        },
                        selection,
                        selectionArgs,
                        null);
                try {
                    while (cursor.moveToNext()) {
                        final int rawAlbumColumn = cursor.getColumnIndex("raw_album_id");
                        if (rawAlbumColumn >= 0) {
                            parentUri = Uri.withAppendedPath(
                                    SocialNetworkContract.Media.CONTENT_URI,
                                    cursor.getString(rawAlbumColumn));
                        } else {
                            continue;
                        }
                        final int rawMediaColumn = cursor.getColumnIndex("_id");
                        if (rawMediaColumn >= 0) {
                            effectedUris.add(Uri.withAppendedPath(parentUri,
                                    cursor.getString(rawMediaColumn)));
                        }
                    }
                } finally {
                    cursor.close();
                }
                break;
            case MEDIA_ID:
                table = "media";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                // Compares the incoming thumbnail and tiny thumbnail data and urls with the stored
                // row to set dirty and tiny_dirty.
                putDirtyStatus(uri, values);
                String mediaRawAlbumId = getQueryResult(SocialNetworkContract.Media.CONTENT_URI,
                        new String[] {
                            "raw_album_id"
                        },
                        selection,
                        selectionArgs,
                        "raw_album_id");
                if (TextUtils.isEmpty(mediaRawAlbumId)) {
                    LogUtils.e(TAG, "cannot find album when update " + uri);
                } else {
                    parentUri = Uri.withAppendedPath(SocialNetworkContract.Media.CONTENT_URI,
                            mediaRawAlbumId);
                    effectedUris.add(Uri.withAppendedPath(parentUri, uri.getLastPathSegment()));
                }
                break;

            case USERS:
                table = "users";
                break;
            case USERS_ID:
                table = "users";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;

            case USER_DATA_AVATAR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                // An old image file is removed only when a new usd_data1 is supplied and differs
                // from the stored path. With no usd_data1 in the values, nothing is removed.
                deleteImageStorage(uri, selection, selectionArgs,
                        values.getAsString("usd_data1"));
                table = "user_data";
                // Restricts the caller's selection to the path's data type. Example: selection
                // 'raw_user_id = ?' with args {'5'} on user_data/cover runs '(data_type = ?) AND
                // (raw_user_id = ?)' with {'cover', '5'}.
                selection = DatabaseUtils.concatenateWhere("data_type = ?", selection);
                selectionArgs = DatabaseUtils.appendSelectionArgs(new String[] {
                        uri.getPathSegments().get(1)
                }, selectionArgs);
                // The notification URI can only be built when the values carry raw_user_id, e.g.
                // user_data/cover/5. Without it, nothing is notified.
                if (TextUtils.isEmpty(values.getAsString("raw_user_id"))) {
                    LogUtils.e(TAG, "cannot find user when update " + uri);
                } else {
                    effectedUris.add(Uri.withAppendedPath(uri, values.getAsString("raw_user_id")));
                }
                break;
            case USER_DATA_AVATAR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                // Same file rule as the collection form: the stored file is deleted only when the
                // new usd_data1 is non-empty and differs from it.
                deleteImageStorage(uri, selection, selectionArgs,
                        values.getAsString("usd_data1"));
                table = "user_data";
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1), uri.getPathSegments().get(2)
                };
                // putDirtyStatus reads the stored usd_data1 and usd_data2 for the same data type
                // and raw user id before the values are written.
                putDirtyStatus(uri, values);
                // The numbered URI itself is the one notified.
                effectedUris.add(uri);
                break;

            case LOCATIONS:
                table = "locations";
                break;
            case LOCATIONS_ID:
                table = "locations";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;

            case STREAM_ITEMS:
                table = "stream_items";
                break;
            case STREAM_ITEMS_ID:
                table = "stream_items";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;

            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                table = "stream_item_data";
                selection = "data_type = ? AND raw_streamitem_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1), uri.getPathSegments().get(2)
                };
                // data_type is put back into the values from the path. Dirty is then set by
                // comparing sid_data1 and sid_data2 with the stored row.
                values.put("data_type", uri.getPathSegments().get(1));
                putDirtyStatus(uri, values);
                break;

            case COMMENTS:
                table = "comments";
                break;
            case COMMENTS_ID:
                table = "comments";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;

            case EVENTS:
                table = "events";
                break;
            case EVENTS_ID:
                table = "events";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;

            case FRIEND_GROUPS:
                table = "friend_groups";
                break;

            case FRIEND_GROUPS_ID:
                table = "friend_groups";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;
            case CHECKINS:
                table = "checkins";
                break;

            case CHECKINS_ID:
                table = "checkins";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;

            case PAGES:
                table = "pages";
                break;

            case PAGES_ID:
                table = "pages";
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                break;
        }

        // A single write serves every case. Notifications are sent only when rows changed.
        rowCount = updateWithOnConflict(table, values, selection, selectionArgs,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (rowCount > 0 && effectedUris != null) {
            for (Uri effectedUri : effectedUris) {
                getContext().getContentResolver().notifyChange(effectedUri, null);
            }
        }
        return rowCount;
    }

    /**
     * Database errors are printed and reported as -1. conflictRlu is passed to SQLite as the
     * conflict algorithm.
     */
    private int updateWithOnConflict(String table, ContentValues values, String selection,
            String[] selectionArgs, int conflictRlu) {
        int rowCount = -1;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        try {
            rowCount = db.updateWithOnConflict(table, values, selection, selectionArgs, conflictRlu);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowCount;
    }

    /**
     * SQLiteDatabase.insert reports a failed insert as -1 rather than throwing.
     */
    private long insert(String table, String nullColumnHack, ContentValues values) {
        long newID = -1;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        newID = db.insert(table, nullColumnHack, values);
        return newID;
    }

    /**
     * Unlike insert, insertWithOnConflict lets SQL errors propagate to the caller. With
     * CONFLICT_IGNORE, a skipped row comes back as -1.
     */
    private long insertWithOnConflict(String table, String nullColumnHack,
            ContentValues initialValues, int conflictRlu) {
        long newID = -1;
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        newID = db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictRlu);
        return newID;
    }

    /**
     * Looks the URI up through query, so the user_data/<type>/<raw user id> selection applies. It
     * then opens the local path stored in usd_data1 of the first row, always read-only whatever
     * mode is asked. Other URIs, no row or an empty path give null, and ParcelFileDescriptor.open
     * throws FileNotFoundException when the file does not exist.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Cursor cursor = query(uri, null, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                int index = -1;
                switch (sUriMatcher.match(uri)) {
                    case USER_DATA_AVATAR_ID:
                        index = cursor.getColumnIndex("usd_data1"); // user_avatar_local_path
                        if (index > -1) {
                            String filePath = cursor.getString(index);
                            if (!TextUtils.isEmpty(filePath)) {
                                return ParcelFileDescriptor.open(new File(filePath),
                                        ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                    case USER_DATA_COVER_ID:
                        index = cursor.getColumnIndex("usd_data1"); // user_cover_local_path
                        if (index > -1) {
                            String filePath = cursor.getString(index);
                            if (!TextUtils.isEmpty(filePath)) {
                                return ParcelFileDescriptor.open(new File(filePath),
                                        ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                    case USER_DATA_RECENT_PHOTO_ID:
                        index = cursor.getColumnIndex("usd_data1"); // user_recent_photo_local_path
                        if (index > -1) {
                            String filePath = cursor.getString(index);
                            if (!TextUtils.isEmpty(filePath)) {
                                return ParcelFileDescriptor.open(new File(filePath),
                                        ParcelFileDescriptor.MODE_READ_ONLY);
                            }
                        }
                    default:
                        break;
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // results is filled by index as operations are applied, so later operations can read
        // earlier results through back references.
        final int numOperations = operations.size();
        final ContentProviderResult[] results = new ContentProviderResult[numOperations];
        int opCount = 0;
        int yieldCount = 0;
        // The thread's transaction is started before any operation is applied and is ended in the
        // finally block below.
        SocialNetworkTransaction transaction = startTransaction(true);
        try {
            for (int i = 0; i < numOperations; i++) {
                // opCount counts operations since the last yield-allowed one, so at most 499 may
                // run between yield points. For example, 600 operations with no yield point fail
                // on the 500th, before it is applied, with an exception carrying the yield count.
                if (++opCount >= 500) {
                    throw new OperationApplicationException(
                            "Too many content provider operations between yield "
                                    + "points. "
                                    + "The maximum number of operations per yield point is "
                                    + 500, yieldCount);
                }
                final ContentProviderOperation operation = operations.get(i);
                // A yield-allowed operation resets the count and gives other threads a chance at
                // the database; the first operation never yields. If yielding throws, the
                // transaction is marked as failed to yield before the exception propagates.
                if (i > 0 && operation.isYieldAllowed()) {
                    opCount = 0;
                    try {
                        if (yield(transaction)) {
                            yieldCount++;
                        }
                    } catch (RuntimeException re) {
                        transaction.markYieldFailed();
                        throw re;
                    }

                }
                // apply calls back into this provider's insert, update or delete, with earlier
                // results available for back references.
                results[i] = operation.apply(this, results, i);
            }
            // Reached only when every operation applied without throwing.
            transaction.markSuccessful(true);
        } finally {
            endTransaction(true);
        }
        return results;
    }

    /**
     * yieldIfContendedSafely(10) gives up the lock only when another thread is waiting, then
     * sleeps 10 ms before reacquiring it. It returns true when it yielded, which is what
     * increments yieldCount. The tag must match the one used in startTransaction.
     */
    private boolean yield(SocialNetworkTransaction transaction) {
        final SQLiteDatabase db = transaction.getDbForTag("socialnetwork");
        return db != null && db.yieldIfContendedSafely(10L);
    }

    /**
     * Reuses this thread's transaction if one exists. Otherwise it creates one, starts it on the
     * writable database under the tag 'socialnetwork' with this provider as listener, and stores
     * it for the thread.
     */
    private SocialNetworkTransaction startTransaction(boolean callerIsBatch) {
        SocialNetworkTransaction transaction = mTransactionHolder.get();
        if (transaction == null) {
            transaction = new SocialNetworkTransaction(callerIsBatch);
            if (mDatabaseHelper != null) {
                transaction.startTransactionForDb(mDatabaseHelper.getWritableDatabase(),
                        "socialnetwork", this);
            }
            mTransactionHolder.set(transaction);
        }
        return transaction;
    }

    /**
     * A batch transaction is finished only by a batch caller, so a non-batch call on the same
     * thread cannot end it early. Once finish is attempted, the holder is cleared in finally even
     * if finish throws.
     */
    private void endTransaction(boolean callerIsBatch) {
        SocialNetworkTransaction transaction = mTransactionHolder.get();
        if (transaction != null) {
            if (!transaction.isBatch() || callerIsBatch) {
                try {
                    if (transaction.isDirty()) {

                    }
                    transaction.finish(callerIsBatch);
                } finally {
                    mTransactionHolder.set(null);
                }
            }
        }
    }

    /**
     * Listener callbacks from the transaction started in startTransaction. None of them do
     * anything.
     */
    @Override
    public void onBegin() {
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onRollback() {
    }

    /**
     * Parses the 'limit' query parameter. It returns digits, or null when the parameter is
     * missing, non-numeric or negative; 'limit=-3' and 'limit=ten' both give null with a warning.
     * Because the parsed int is turned back into text, the string later put into the LIMIT clause
     * is always a plain number.
     */
    private String getLimit(Uri uri) {
        final String limitParam = getQueryParameter(uri, "limit");
        String limit = null;
        if (limitParam != null) {
            try {
                int l = Integer.parseInt(limitParam);
                if (l < 0) {
                    LogUtils.w(TAG, "Invalid limit parameter: " + limitParam);
                } else {
                    limit = String.valueOf(l);
                }
            } catch (NumberFormatException e) {
                LogUtils.w(TAG, "Invalid limit parameter: " + limitParam);
            }
        }
        return limit;
    }

    /**
     * Same parsing for 'offset'. Zero is accepted, while negative or non-numeric values give null.
     */
    private String getOffset(Uri uri) {
        final String offsetParam = getQueryParameter(uri, "offset");
        String offset = null;
        if (offsetParam != null) {
            try {
                int l = Integer.parseInt(offsetParam);
                if (l < 0) {
                    LogUtils.w(TAG, "Invalid offset parameter: " + offsetParam);
                } else {
                    offset = String.valueOf(l);
                }
            } catch (NumberFormatException e) {
                LogUtils.w(TAG, "Invalid offset parameter: " + offsetParam);
            }
        }
        return offset;
    }

    /**
     * Returns the value of the requested query param.
     */
    private static String getQueryParameter(final Uri uri, final String parameter) {
        // Works on the encoded query, so '&' and '=' inside values, which stay percent-encoded,
        // are not taken as separators. The value is decoded at the end.
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }
        int queryLength = query.length();
        int parameterLength = parameter.length();
        int index = 0;
        while (true) {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }
            char prevChar;
            // A hit counts only at the start of the query or right after '&' or '?', and only when
            // followed by '='. Example: in 'xlimit=5&limit=10', the hit at index 1 follows 'x' and
            // is skipped; the search resumes at 6, finds index 8 after '&', sees '=' at 13 and
            // reads from 14.
            if (index == 0 || (prevChar = query.charAt(index - 1)) == '&' || prevChar == '?') {
                int paramEndIndex = index + parameterLength;
                // A name at the very end with no '=' has no value, so null is returned.
                if (queryLength == paramEndIndex) {
                    return null;
                }
                if (query.charAt(paramEndIndex) == '=') {
                    index = paramEndIndex + 1;
                    break;
                }
            }
            index += parameterLength;
        }
        // The value runs to the next '&' or to the end: '10' in the example above.
        int ampIndex = query.indexOf('&', index);
        String result = ampIndex == -1 ? query.substring(index) : query.substring(index, ampIndex);
        return Uri.decode(result);
    }

    static {

        // '#' matches only a numeric segment, so albums/detail_info is told apart from albums/5 by
        // its text.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI("com.teltario.socialnetwork", "albums", ALBUMS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "albums/#", ALBUMS_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "albums/detail_info", ALBUMS_DETAILS);

        sUriMatcher.addURI("com.teltario.socialnetwork", "media", MEDIA);
        sUriMatcher.addURI("com.teltario.socialnetwork", "media/#", MEDIA_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "media/detail_info", MEDIA_DETAILS);

        sUriMatcher.addURI("com.teltario.socialnetwork", "users", USERS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "users/#", USERS_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "users/detail_info", USERS_DETAILS);

        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data", USER_DATA);
        // The avatar segment is spelled 'avator'. insert and update store that segment as
        // data_type, which is why the detail joins filter user_data on the literal 'avator'.
        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data/avator", USER_DATA_AVATAR);
        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data/avator/#", USER_DATA_AVATAR_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data/cover", USER_DATA_COVER);
        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data/cover/#", USER_DATA_COVER_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data/recent_photo",
                USER_DATA_RECENT_PHOTO);
        sUriMatcher.addURI("com.teltario.socialnetwork", "user_data/recent_photo/#",
                USER_DATA_RECENT_PHOTO_ID);

        sUriMatcher.addURI("com.teltario.socialnetwork", "locations", LOCATIONS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "locations/#", LOCATIONS_ID);

        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_items", STREAM_ITEMS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_items/#", STREAM_ITEMS_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_items/detail_info",
                STREAM_ITEMS_DETAILS);

        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data", STREAM_ITEM_DATA);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/status",
                STREAM_ITEM_DATA_STATUS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/link",
                STREAM_ITEM_DATA_LINK);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/photo",
                STREAM_ITEM_DATA_PHOTO);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/video",
                STREAM_ITEM_DATA_VIDEO);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/status/#",
                STREAM_ITEM_DATA_STATUS_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/link/#",
                STREAM_ITEM_DATA_LINK_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/photo/#",
                STREAM_ITEM_DATA_PHOTO_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "stream_item_data/video/#",
                STREAM_ITEM_DATA_VIDEO_ID);

        sUriMatcher.addURI("com.teltario.socialnetwork", "comments", COMMENTS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "comments/#", COMMENTS_ID);
        sUriMatcher.addURI("com.teltario.socialnetwork", "comments/detail_info", COMMENTS_DETAILS);

        sUriMatcher.addURI("com.teltario.socialnetwork", "events", EVENTS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "events/#", EVENTS_ID);

        sUriMatcher.addURI("com.teltario.socialnetwork", "friend_groups", FRIEND_GROUPS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "friend_groups/#", FRIEND_GROUPS_ID);

        sUriMatcher.addURI("com.teltario.socialnetwork", "checkins", CHECKINS);
        sUriMatcher.addURI("com.teltario.socialnetwork", "checkins/#", CHECKINS_ID);

        sUriMatcher.addURI("com.teltario.socialnetwork", "pages", PAGES);
        sUriMatcher.addURI("com.teltario.socialnetwork", "pages/#", PAGES_ID);
    }

    /**
     * Sets the dirty flags in values: a row is dirty when only an image url
     * is given without the local image data.
     */
    private void putDirtyStatus(Uri uri, ContentValues values) {
        Cursor cursor = null;
        ArrayList<String> dirtyRow = new ArrayList<String>();
        String[] projection = null;
        String selection = null;
        String[] selectionArgs = null;
        // Collection URIs, used on insert, decide from the incoming values alone. Numbered URIs,
        // used on update, read the stored row, so only a real change moves the flag.
        switch (sUriMatcher.match(uri)) {
            case ALBUMS:
                dirtyRow.add("dirty");
                // Example: values with cover_url but no cover give dirty = true. With both, or
                // with neither, dirty = false.
                if ((!values.containsKey("cover"))
                        && values.containsKey("cover_url")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                break;
            case ALBUMS_ID:
                dirtyRow.add("dirty");
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                // Order matters here: each (data, url) pair at positions 2i and 2i+1 feeds
                // dirtyRow.get(i), so dirtyRow must list its flags in the same order as the pairs.
                projection = new String[] {
                        "cover", "cover_url"
                };
                cursor = query(SocialNetworkContract.Albums.CONTENT_URI, projection, selection,
                        selectionArgs, null);
                break;
            case MEDIA:
                dirtyRow.add("dirty");
                if ((!values.containsKey("thumbnail_data"))
                        && values.containsKey("thumbnail_url")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                // tiny_dirty is decided on its own from the tiny thumbnail pair, independent of
                // dirty.
                dirtyRow.add("tiny_dirty");
                if ((!values.containsKey("tiny_thumbnail_data"))
                        && values.containsKey("tiny_thumbnail_url")) {
                    values.put("tiny_dirty", true);
                } else {
                    values.put("tiny_dirty", false);
                }
                break;
            case MEDIA_ID:
                dirtyRow.add("dirty");
                dirtyRow.add("tiny_dirty");
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
                projection = new String[] {
                        "thumbnail_data", "thumbnail_url",
                        "tiny_thumbnail_data", "tiny_thumbnail_url"
                };
                cursor = query(SocialNetworkContract.Media.CONTENT_URI, projection, selection,
                        selectionArgs, null);
                break;
            case USER_DATA_AVATAR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
                dirtyRow.add("dirty");
                // For user_data, usd_data1 plays the local-data role and usd_data2 the url role.
                if ((!values.containsKey("usd_data1"))
                        && values.containsKey("usd_data2")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                break;
            case USER_DATA_AVATAR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                dirtyRow.add("dirty");
                // Reads the stored row for the same data type and raw user id that the update will
                // target.
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1),
                        uri.getPathSegments().get(2)
                };
                projection = new String[] {
                        "usd_data1", "usd_data2"
                };
                cursor = query(SocialNetworkContract.UserData.CONTENT_URI, projection, selection,
                        selectionArgs, null);
                break;
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
                dirtyRow.add("dirty");
                if ((!values.containsKey("sid_data1"))
                        && values.containsKey("sid_data2")) {
                    values.put("dirty", true);
                } else {
                    values.put("dirty", false);
                }
                break;

            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                dirtyRow.add("dirty");
                // Only raw_streamitem_id from the path is used here, so the stored values come
                // from the first stream_item_data row of that stream item.
                selection = "raw_streamitem_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(2)
                };
                projection = new String[] {
                        "sid_data1", "sid_data2"
                };
                cursor = query(SocialNetworkContract.StreamItemData.CONTENT_URI, projection,
                        selection, selectionArgs, null);
                break;
        }
        if (cursor != null) {
            // projection holds (data, url) column pairs, one pair per dirty column
            String[] originDataUrl = new String[projection.length / 2];
            String[] newDataUrl = new String[projection.length / 2];
            String[] originDataidentify = new String[projection.length / 2];
            String[] newDataidentify = new String[projection.length / 2];
            int index = 0;
            try {
                // When no row is found, or query returned no data for it, all four arrays stay
                // null and the loop below changes nothing.
                if (cursor.moveToFirst()) {
                    for (int i = 0; i < projection.length / 2; i++) {
                        index = cursor.getColumnIndex(projection[2 * i]);
                        originDataidentify[i] = cursor.getString(index);
                        newDataidentify[i] = values.getAsString(projection[2 * i]);
                        index = cursor.getColumnIndex(projection[2 * i + 1]);
                        originDataUrl[i] = cursor.getString(index);
                        newDataUrl[i] = values.getAsString(projection[2 * i + 1]);
                    }
                }
            } finally {
                cursor.close();
            }
            // A new url that differs from the stored one marks the pair dirty. New data that
            // differs clears the flag, and since that check runs second it wins. Example: stored
            // url A and data X; url B alone gives true, url B with data Y gives false, and values
            // repeating A and X leave the flag out of the values.
            for (int i = 0; i < projection.length / 2; i++) {
                if (!TextUtils.isEmpty(newDataUrl[i]) && !newDataUrl[i].equals(originDataUrl[i])) {
                    values.put(dirtyRow.get(i), true);
                }

                if (!TextUtils.isEmpty(newDataidentify[i])
                        && !newDataidentify[i].equals(originDataidentify[i])) {
                    values.put(dirtyRow.get(i), false);
                }
            }
        }
    }

    /**
     * Looks up a user by user id and source.
     * 
     * @return the raw id of the user, or -1 if not found
     */
    private long lookupUser(String userID, String source) {
        long personId = -1;
        Cursor cursor = null;

        final String[] projection = new String[] {
                "_id"
        };

        final String[] selectionArgs = new String[] {
                userID,
                source,
        };
        // Goes through the provider's own query, which returns null without read permission. That
        // case is treated as not found.
        cursor = query(SocialNetworkContract.Users.CONTENT_URI, projection,
                "user_id = ? AND source = ?", selectionArgs, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Column 0 is _id, the only column projected.
                    personId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return personId;
    }

    /**
     * Joins each album to its author's users row by user_id and to that user's 'avator' user_data
     * row. LEFT OUTER keeps albums with no matching author or avatar, with NULLs there. With no
     * projection, the builder selects every album column plus author id, name and avatar
     * usd_data1/usd_data2. Otherwise known bare names are rewritten in the caller's array, e.g.
     * _id to albums._id, and the map is built from exactly the entries now in that array. Strict
     * mode then rejects requested columns absent from the map.
     */
    private void setTablesAndProjectionMapForAlbum(SQLiteQueryBuilder qb, String[] projection) {
        StringBuilder tables = new StringBuilder();
        tables.append("albums");

        tables.append(" LEFT OUTER JOIN users ON (users.user_id = albums.author_id)");

        tables.append(" LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id"
                + " AND user_data.data_type = 'avator')");
        qb.setTables(tables.toString());
        Map<String, String> map = new HashMap<String, String>();

        if (projection == null) {
            map.putAll(sAlbumProjectionMap);
            map.put("users.user_id", "users.user_id");
            map.put("users.user_name", "users.user_name");
            map.put("user_data.usd_data1", "user_data.usd_data1");
            map.put("user_data.usd_data2", "user_data.usd_data2");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                String key = projection[i];

                String value;
                if (sAlbumProjectionMap.containsKey(key)) {
                    value = sAlbumProjectionMap.get(key);
                    projection[i] = value;

                } else {
                    value = key;
                }
                builder = builder.add(value);

            }
            map.putAll(builder.build());

        }
        qb.setProjectionMap(map);
        qb.setStrict(true);
    }

    /**
     * Adds the owning album by raw_album_id on top of the author and avatar joins. A caller's
     * projection is qualified through sMediaProjectionMap and rewritten in place, as for albums.
     */
    private void setTablesAndProjectionMapForMedia(SQLiteQueryBuilder qb, String[] projection) {
        StringBuilder tables = new StringBuilder();
        tables.append("media");

        tables.append(" LEFT OUTER JOIN albums ON (albums._id = media.raw_album_id)");

        tables.append(" LEFT OUTER JOIN users ON (users.user_id = media.author_id)");

        tables.append(" LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id"
                + " AND user_data.data_type = 'avator')");
        qb.setTables(tables.toString());
        Map<String, String> map = new HashMap<String, String>();

        if (projection == null) {
            map.putAll(sMediaProjectionMap);
            map.put("albums.album_id", "albums.album_id");
            map.put("users.user_id", "users.user_id");
            map.put("users.user_name", "users.user_name");
            map.put("user_data.usd_data1", "user_data.usd_data1");
            map.put("user_data.usd_data2", "user_data.usd_data2");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                String key = projection[i];

                String value;
                if (sMediaProjectionMap.containsKey(key)) {
                    value = sMediaProjectionMap.get(key);
                    projection[i] = value;

                } else {
                    value = key;
                }
                builder = builder.add(value);

            }
            map.putAll(builder.build());

        }
        qb.setProjectionMap(map);
        qb.setStrict(true);
    }

    /**
     * Joins the user's 'avator' row and the location named by current_loc. With no projection,
     * location id and name come along with the user and avatar columns.
     */
    private void setTablesAndProjectionMapForUser(SQLiteQueryBuilder qb, String[] projection) {
        StringBuilder tables = new StringBuilder();
        tables.append("users");

        tables.append(" LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id"
                + " AND user_data.data_type = 'avator')");

        tables.append(" LEFT OUTER JOIN locations ON (locations.location_id = users.current_loc)");
        qb.setTables(tables.toString());
        Map<String, String> map = new HashMap<String, String>();

        if (projection == null) {
            map.putAll(sUserProjectionMap);
            map.put("user_data.usd_data1", "user_data.usd_data1");
            map.put("user_data.usd_data2", "user_data.usd_data2");
            map.put("locations.location_id", "locations.location_id");
            map.put("locations.location_name", "locations.location_name");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                String key = projection[i];

                String value;
                if (sUserProjectionMap.containsKey(key)) {
                    value = sUserProjectionMap.get(key);
                    projection[i] = value;

                } else {
                    value = key;
                }
                builder = builder.add(value);

            }
            map.putAll(builder.build());

        }
        qb.setProjectionMap(map);
        qb.setStrict(true);
    }

    /**
     * Every stream_item_data row of an item joins, so an item with several data rows appears once
     * per row. Albums are matched on sid_data1 and locations on si_data5. Only stream_items names
     * are qualified from a caller's projection, so data columns must be requested in their
     * qualified form.
     */
    private void setTablesAndProjectionMapForStreamItem(SQLiteQueryBuilder qb, String[] projection) {
        StringBuilder tables = new StringBuilder();
        tables.append("stream_items");
        tables.append(" LEFT OUTER JOIN stream_item_data"
                + " ON (stream_item_data.raw_streamitem_id = stream_items._id)");

        tables.append(" LEFT OUTER JOIN users ON (users.user_id = stream_items.author_id)");

        tables.append(" LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id"
                + " AND user_data.data_type = 'avator')");

        tables.append(" LEFT OUTER JOIN albums ON (albums.album_id = stream_item_data.sid_data1)");

        tables.append(" LEFT OUTER JOIN locations"
                + " ON (locations.location_id = stream_items.si_data5)");

        qb.setTables(tables.toString());
        Map<String, String> map = new HashMap<String, String>();

        if (projection == null) {
            map.putAll(sStreamItemProjectionMap);
            map.putAll(sStreamItemDataProjectionMap);
            map.put("users.user_id", "users.user_id");
            map.put("users.user_name", "users.user_name");
            map.put("user_data.usd_data1", "user_data.usd_data1");
            map.put("user_data.usd_data2", "user_data.usd_data2");
            map.put("albums.album_id", "albums.album_id");
            map.put("albums.album_name", "albums.album_name");
            map.put("locations.location_id", "locations.location_id");
            map.put("locations.location_name", "locations.location_name");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                String key = projection[i];

                String value;
                if (sStreamItemProjectionMap.containsKey(key)) {
                    value = sStreamItemProjectionMap.get(key);
                    projection[i] = value;

                } else {
                    value = key;
                }
                builder = builder.add(value);

            }
            map.putAll(builder.build());

        }
        qb.setProjectionMap(map);
        qb.setStrict(true);
    }

    /**
     * Joins the comment author and that author's 'avator' row. A caller's projection is qualified
     * through sCommentProjectionMap.
     */
    private void setTablesAndProjectionMapForComment(SQLiteQueryBuilder qb, String[] projection) {
        StringBuilder tables = new StringBuilder();
        tables.append("comments");

        tables.append(" LEFT OUTER JOIN users ON (users.user_id = comments.author_id)");

        tables.append(" LEFT OUTER JOIN user_data ON (user_data.raw_user_id = users._id"
                + " AND user_data.data_type = 'avator')");
        qb.setTables(tables.toString());
        Map<String, String> map = new HashMap<String, String>();

        if (projection == null) {
            map.putAll(sCommentProjectionMap);
            map.put("users.user_id", "users.user_id");
            map.put("users.user_name", "users.user_name");
            map.put("user_data.usd_data1", "user_data.usd_data1");
            map.put("user_data.usd_data2", "user_data.usd_data2");
        } else {
            ProjectionMap.Builder builder = ProjectionMap.builder();
            for (int i = 0; i < projection.length; i++) {
                String key = projection[i];

                String value;
                if (sCommentProjectionMap.containsKey(key)) {
                    value = sCommentProjectionMap.get(key);
                    projection[i] = value;

                } else {
                    value = key;
                }
                builder = builder.add(value);

            }
            map.putAll(builder.build());

        }
        qb.setProjectionMap(map);
        qb.setStrict(true);
    }

    /**
     * Qualifies column names in a caller's selection for the detail_info joins, where names such
     * as _id and source exist in several tables. Example for albums: 'source = ? AND _id = ?'
     * becomes 'albums.source = ? AND albums._id = ?'. Other URIs return the selection unchanged.
     */
    private String getStrictSelection(Uri uri, String selection) {
        switch (sUriMatcher.match(uri)) {
            case ALBUMS_DETAILS:
                selection = replaceSelectionParam(selection, "source", "albums.source");
                selection = replaceSelectionParam(selection, "account", "albums.account");
                selection = replaceSelectionParam(selection, "_id", "albums._id");
                selection = replaceSelectionParam(selection, "author_id", "albums.author_id");
                break;
            case MEDIA_DETAILS:
                selection = replaceSelectionParam(selection, "source", "media.source");
                selection = replaceSelectionParam(selection, "account", "media.account");
                selection = replaceSelectionParam(selection, "_id", "media._id");
                selection = replaceSelectionParam(selection, "author_id", "media.author_id");
                selection = replaceSelectionParam(selection, "raw_album_id", "media.raw_album_id");
                break;
            case USERS_DETAILS:
                selection = replaceSelectionParam(selection, "source", "users.source");
                selection = replaceSelectionParam(selection, "account", "users.account");
                selection = replaceSelectionParam(selection, "_id", "users._id");
                break;
            case STREAM_ITEMS_DETAILS:
                selection = replaceSelectionParam(selection, "source", "stream_items.source");
                selection = replaceSelectionParam(selection, "account", "stream_items.account");
                selection = replaceSelectionParam(selection, "author_id", "stream_items.author_id");
                selection = replaceSelectionParam(selection, "_id", "stream_items._id");
                break;
            case COMMENTS_DETAILS:
                selection = replaceSelectionParam(selection, "source", "comments.source");
                selection = replaceSelectionParam(selection, "account", "comments.account");
                selection = replaceSelectionParam(selection, "_id", "comments._id");
                selection = replaceSelectionParam(selection, "author_id", "comments.author_id");
                selection = replaceSelectionParam(selection, "parent_object_id",
                        "comments.parent_object_id");
                break;
        }
        return selection;
    }

    /**
     * Rewrites only occurrences at the very start, after a space or after '('; a name written as
     * 'x=_id' stays bare. Because a space must precede the name, ' _id' leaves author_id and
     * raw_album_id alone, and an already qualified albums.source is preceded by '.' and is
     * skipped. replaceFirst treats from as a regex, which these plain names match literally.
     */
    private String replaceSelectionParam(String selection, String from, String to) {
        if (selection != null) {
            if (selection.startsWith(from)) {
                selection = selection.replaceFirst(from, to);
            }
            selection = selection.replace(" " + from, " " + to);
            selection = selection.replace("(" + from, "(" + to);
        }
        return selection;
    }

    /**
     * Runs a query through this provider's query(uri ...), so the permission check and URI rules
     * apply. It gathers one column as strings from every row in cursor order; a column missing
     * from the cursor gives an empty list.
     */
    private List<String> getQueryResults(Uri uri, String[] projection, String selectionClause,
            String[] selectionArgs,
            String returnColumnName) {
        List<String> result = new ArrayList<String>();
        Cursor cursor = query(uri, projection, selectionClause, selectionArgs, null);
        try {
            while (cursor.moveToNext()) {
                final int keyColumn = cursor
                        .getColumnIndex(returnColumnName);
                if (keyColumn >= 0) {
                    result.add(cursor.getString(keyColumn));
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the first value from getQueryResults, or null when no row matched. A stored NULL in
     * the first row also comes back as null.
     */
    private String getQueryResult(Uri uri, String[] projection, String selectionClause,
            String[] selectionArgs,
            String returnColumnName) {
        List<String> results = getQueryResults(uri, projection, selectionClause, selectionArgs,
                returnColumnName);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Removes local image files whose paths are stored in the rows a delete or update is about to
     * touch. Numbered cases replace the selection from the path and then fall through into their
     * collection case, which queries with that selection. For example, media/9 reads
     * thumbnail_data and tiny_thumbnail_data of row 9 and deletes both files. The changed
     * selection stays local to this method.
     */
    private void deleteImageStorage(Uri uri, String selection, String[] selectionArgs,
            String updateImage) {
        switch (sUriMatcher.match(uri)) {
            case ALBUMS_ID:
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
            case ALBUMS:
                List<String> albumCovers = getQueryResults(
                        SocialNetworkContract.Albums.CONTENT_URI,
                        new String[] {
                            "cover"
                        }, selection, selectionArgs, "cover");
                for (String albumCover : albumCovers) {
                    if (!TextUtils.isEmpty(albumCover)) {
                        new File(albumCover).delete();
                    }
                }
                break;
            case MEDIA_ID:
                selection = "_id = ?";
                selectionArgs = new String[] {
                        uri.getLastPathSegment()
                };
            case MEDIA:
                List<String> mediaThumbnails = getQueryResults(
                        SocialNetworkContract.Media.CONTENT_URI,
                        new String[] {
                            "thumbnail_data"
                        }, selection,
                        selectionArgs,
                        "thumbnail_data");
                for (String mediaThumbnail : mediaThumbnails) {
                    if (!TextUtils.isEmpty(mediaThumbnail)) {
                        new File(mediaThumbnail).delete();
                    }
                }
                List<String> mediaTinyThumbnails = getQueryResults(
                        SocialNetworkContract.Media.CONTENT_URI,
                        new String[] {
                            "tiny_thumbnail_data"
                        }, selection,
                        selectionArgs,
                        "tiny_thumbnail_data");
                for (String mediaThumbnail : mediaTinyThumbnails) {
                    if (!TextUtils.isEmpty(mediaThumbnail)) {
                        new File(mediaThumbnail).delete();
                    }
                }
                break;
            case USER_DATA_AVATAR_ID:
            case USER_DATA_COVER_ID:
            case USER_DATA_RECENT_PHOTO_ID:
                selection = "data_type = ? AND raw_user_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1),
                        uri.getPathSegments().get(2)
                };
            case USER_DATA_AVATAR:
            case USER_DATA_COVER:
            case USER_DATA_RECENT_PHOTO:
            // user_data files are deleted only when updateImage is non-empty and differs from the
            // stored path. delete passes 'nonewimage', which matches no path, so every file goes.
            // update passes the new usd_data1, so an unchanged path keeps its file and a missing
            // one deletes nothing.
            case USER_DATA:
                List<String> userdataImages = getQueryResults(
                        SocialNetworkContract.UserData.CONTENT_URI,
                        new String[] {
                            "usd_data1"
                        }, selection, selectionArgs, "usd_data1");
                for (String userdataImage : userdataImages) {
                    if (!TextUtils.isEmpty(userdataImage) && !TextUtils.isEmpty(updateImage)
                            && !userdataImage.equals(updateImage)) {
                        File file = new File(userdataImage);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                break;
            case STREAM_ITEM_DATA_STATUS_ID:
            case STREAM_ITEM_DATA_LINK_ID:
            case STREAM_ITEM_DATA_PHOTO_ID:
            case STREAM_ITEM_DATA_VIDEO_ID:
                selection = "data_type = ? AND raw_streamitem_id = ?";
                selectionArgs = new String[] {
                        uri.getPathSegments().get(1),
                        uri.getPathSegments().get(2)
                };
            case STREAM_ITEM_DATA_STATUS:
            case STREAM_ITEM_DATA_LINK:
            case STREAM_ITEM_DATA_PHOTO:
            case STREAM_ITEM_DATA_VIDEO:
            // Stream item files named in sid_data1 are deleted whenever the path is non-empty and
            // the file exists. updateImage plays no part here.
            case STREAM_ITEM_DATA:
                List<String> streamImages = getQueryResults(
                        SocialNetworkContract.StreamItemData.CONTENT_URI,
                        new String[] {
                            "sid_data1"
                        }, selection, selectionArgs,
                        "sid_data1");
                for (String streamImage : streamImages) {
                    if (!TextUtils.isEmpty(streamImage)) {
                        File file = new File(streamImage);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Read and write checks are delegated to SecurityCheckManager with the provider's context.
     * query depends on the read check, while insert, update and delete depend on the write check.
     */
    private boolean callingHasReadPermission() {
        return SecurityCheckManager.checkPermission(getContext(), SecurityCheckManager.PermissionType.READ_PROVIDER);
    }

    private boolean callingHasWritePermission() {
        return SecurityCheckManager.checkPermission(getContext(), SecurityCheckManager.PermissionType.WRITE_PROVIDER);
    }
}
