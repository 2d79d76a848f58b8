/*
 * Turns one social-network model object into a ContentProviderOperation for its provider table,
 * then, through the same instance, into the data rows tied to it. A caller first calls
 * wrapNewOperations, wrapExistOperations or initOperations. Each of these resets the shared state:
 * context, batch, raw id, back reference and album raw id. The add and update methods for avatars,
 * stream item data and album media then read that state to decide how each data row links to its
 * parent. getUri picks the table by the object's type, and getValues fills the columns, writing
 * key columns only on insert. Operations go into the caller's BatchOperation, so nothing reaches
 * the provider until the caller executes that batch.
 */
package com.teltario.server.snm.assistants.transitdata;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.teltario.provider.SocialNetworkContract;
import com.teltario.socialnetwork.model.SocialNetworkCheckin;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkFriendGroup;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.SocialNetworkPage;
import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.streamitem.FacebookStreamItem;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.model.user.DetailFacebookUser;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * Queues the insert or update of one model object's provider row, in the columns the models'
 * Cursor constructors read. Rows that hang off it (user data, stream item data, album media)
 * refer to it by raw id, or by back reference when the row is new in the same batch.
 */
public abstract class TransitDataOperations {
    /**
     * Set by init on every wrap call; only add reads it, to build a one-off batch when none was
     * given.
     */
    protected Context mContext;
    /**
     * The caller's batch, or null to apply the parent's row operation at once; addDataRow,
     * updateDataRow and updateAlbumMedia add to it directly, so calling them requires a non-null
     * batch.
     */
    protected BatchOperation mBatchOperation;
    /**
     * Provider _id of an existing parent row; it is -1 after init, and any value of 0 or below
     * makes data rows use mBackReference instead.
     */
    protected long mRawId = -1;
    /**
     * Index in the batch of the parent's insert, used as a back reference; it is -1 when the
     * parent is not being inserted into a batch.
     */
    protected int mBackReference = -1;
    /**
     * Raw id of the album that a newly inserted media row belongs to; only putMediaValues reads
     * it, and only on insert.
     */
    protected long mAlbumRawId = -1;

    /**
     * Queues the insert of data's row and returns this, so the caller can go on to queue its data
     * rows. getUri and getValues both run before add, so an unknown type throws before anything is
     * queued.
     */
    public TransitDataOperations wrapNewOperations(Context context, long albumRawId, SocialNetworkObject data,
            BatchOperation batchOperation) throws TransitDataException {
        init(context, albumRawId, batchOperation);
        // Must follow init, which resets it. The insert is about to be added at index size(): with
        // 3 operations already queued it lands at index 3. Data rows added later then get back
        // reference 3, and the provider fills their reference column with the _id that insert
        // produced.
        mBackReference = batchOperation == null ? -1 : batchOperation.size();
        add(ContentProviderOperation.newInsert(getUri(data)).withValues(getValues(data, true)).build());
        return this;
    }

    /**
     * Queues an update of the row whose _id is rawId, using getValues(data, false). That call
     * leaves out source, account and the remote id, so the row's key never changes. The album raw
     * id is reset to -1 because only an insert writes raw_album_id.
     */
    public TransitDataOperations wrapExistOperations(Context context, long rawId, SocialNetworkObject data,
            BatchOperation batchOperation) throws TransitDataException {
        init(context, -1, batchOperation);
        // Set after init, which resets it to -1; data rows then refer to this id directly.
        mRawId = rawId;
        ContentValues values = getValues(data, false);
        // An object that carries nothing to update (an author known by id only) leaves its row as it is.
        if (values.size() > 0) {
            add(ContentProviderOperation.newUpdate(getUri(data)).withSelection("_id = ?",
                    new String[] { String.valueOf(rawId) }).withValues(values).build());
        }
        return this;
    }

    /**
     * Prepares for data-row calls on an existing parent without queuing anything for the parent
     * row itself, for example to add an avatar to a user stored earlier.
     */
    public TransitDataOperations initOperations(Context context, long rawUserId, BatchOperation batchOperation) {
        init(context, -1, batchOperation);
        mRawId = rawUserId;
        return this;
    }

    /**
     * Every wrap call starts here, so an instance reused for another object carries no raw id or
     * back reference from the previous one.
     */
    private void init(Context context, long albumRawId, BatchOperation batchOperation) {
        mContext = context;
        mAlbumRawId = albumRawId;
        mBatchOperation = batchOperation;
        mRawId = -1;
        mBackReference = -1;
    }

    /**
     * Queues the operation in the batch, or applies it at once when the caller gave no batch.
     */
    private void add(ContentProviderOperation operation) {
        if (mBatchOperation != null) {
            mBatchOperation.add(operation);
            return;
        }
        // A batch holding only this operation, executed at once; nothing else joins it.
        BatchOperation once = new BatchOperation(mContext, "com.teltario.socialnetwork");
        once.add(operation);
        once.execute();
    }

    /**
     * Inserts a row that refers to this object through refColumn, or updates the existing one.
     */
    protected void addDataRow(Uri uri, String refColumn, ContentValues values) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri).withValues(values);
        // A known raw id (above 0) is written as a literal value. Otherwise the parent is taken to
        // be the insert at mBackReference in the same batch, and the provider substitutes that
        // insert's _id when the batch is applied.
        if (mRawId > 0) {
            builder.withValue(refColumn, mRawId);
        } else {
            builder.withValueBackReference(refColumn, mBackReference);
        }
        mBatchOperation.add(builder.build());
    }

    /**
     * Updates the data row at uri with the parent's raw id appended as a path segment. With no raw
     * id (0 or below) the parent is new in this batch, so there is nothing to update yet and the
     * row is inserted instead.
     */
    protected void updateDataRow(Uri uri, String refColumn, ContentValues values) {
        if (mRawId <= 0) {
            addDataRow(uri, refColumn, values);
            return;
        }
        mBatchOperation.add(ContentProviderOperation.newUpdate(Uri.withAppendedPath(uri, String.valueOf(mRawId)))
                .withValues(values).build());
    }

    /**
     * An image row of user_data as the provider keeps it: usd_data2 the url, usd_data1 the local
     * path. A row without a path is left dirty for the downloader.
     */
    protected ContentValues imageValues(String url, String path) {
        ContentValues values = new ContentValues();
        values.put("usd_data2", url);
        // Leaving usd_data1 out keeps a stored path on update instead of clearing it; usd_data2 is
        // always written, even when url is null.
        if (path != null) {
            values.put("usd_data1", path);
        }
        return values;
    }

    // UserOperations, for the subclasses that declare it.
    public void addUserAvator(SocialNetworkUser user) {
        // Inserts the avatar row, linked to the user through raw_user_id, with the avatar url and,
        // when known, its local path.
        addDataRow(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI, "raw_user_id",
                imageValues(user.getAvatorUrl(), user.getAvatorPath()));
    }

    public void updateUserAvator(SocialNetworkUser user) {
        // An author known by id only carries no picture: the stored one stays.
        if (user.getAvatorUrl() == null && user.getAvatorPath() == null) return;
        updateDataRow(SocialNetworkContract.UserData.Avator.CONTENT_AVATOR_URI, "raw_user_id",
                imageValues(user.getAvatorUrl(), user.getAvatorPath()));
    }

    // StreamItemOperations: the album a post shows, for the posts that have one.
    public void addStreamItemData(SocialNetworkStreamItem item) {
        // Nothing is queued when streamItemDataValues finds no album for the item.
        ContentValues values = streamItemDataValues(item);
        if (values != null) {
            addDataRow(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI, "raw_streamitem_id", values);
        }
    }

    public void updateStreamItemData(SocialNetworkStreamItem item) {
        // Goes through updateDataRow, so with no raw id the album row is inserted rather than
        // updated.
        ContentValues values = streamItemDataValues(item);
        if (values != null) {
            updateDataRow(SocialNetworkContract.StreamItemData.Photo.CONTENT_PHOTO_URI, "raw_streamitem_id", values);
        }
    }

    /**
     * Returns null for every item that is not a FacebookStreamItem or has no content album, so
     * other sources' stream items get no data row. Otherwise it returns one value, sid_data1, the
     * album's id.
     */
    private ContentValues streamItemDataValues(SocialNetworkStreamItem item) {
        if (!(item instanceof FacebookStreamItem) || ((FacebookStreamItem) item).getContentAlbum() == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("sid_data1", ((FacebookStreamItem) item).getContentAlbum().getId());
        return values;
    }

    // AlbumOperations: a media row of the album this object is.
    public void addAlbumMedia(SocialNetworkMedia media) {
        // Source and account are put here because putMediaValues writes neither; a null account is
        // stored through nn, which updateAlbumMedia's selection matches.
        ContentValues values = new ContentValues();
        values.put("source", media.getSource());
        values.put("account", nn(media.getAccountName()));
        putMediaValues(values, media, true);
        // putMediaValues with isNew true put mAlbumRawId here; removing it leaves addDataRow as
        // the only writer of raw_album_id, from mRawId or the album's back reference.
        values.remove("raw_album_id");
        addDataRow(SocialNetworkContract.Media.CONTENT_URI, "raw_album_id", values);
    }

    public void updateAlbumMedia(SocialNetworkMedia media) {
        // Updates by the key triple media_id, source and account rather than by _id, so no raw id
        // is needed. With isNew false, neither media_id nor raw_album_id is in the values. The
        // account goes through nn as it did on insert, so a null account matches the stored value.
        ContentValues values = new ContentValues();
        putMediaValues(values, media, false);
        mBatchOperation.add(ContentProviderOperation.newUpdate(SocialNetworkContract.Media.CONTENT_URI)
                .withSelection("media_id = ? AND source = ? AND account = ?", new String[] { media.getId(),
                        String.valueOf(media.getSource()), nn(media.getAccountName()) })
                .withValues(values).build());
    }

    /**
     * Types are checked in this order and the first match wins, so a subtype of any listed type
     * goes to that type's table; an object of none of them throws TransitDataException.
     */
    protected Uri getUri(SocialNetworkObject data) throws TransitDataException {
        if (data instanceof SocialNetworkUser) return SocialNetworkContract.Users.CONTENT_URI;
        if (data instanceof SocialNetworkStreamItem) return SocialNetworkContract.StreamItems.CONTENT_URI;
        if (data instanceof SocialNetworkAlbum) return SocialNetworkContract.Albums.CONTENT_URI;
        if (data instanceof SocialNetworkMedia) return SocialNetworkContract.Media.CONTENT_URI;
        if (data instanceof SocialNetworkComment) return SocialNetworkContract.Comments.CONTENT_URI;
        if (data instanceof SocialNetworkLocation) return SocialNetworkContract.Locations.CONTENT_URI;
        if (data instanceof SocialNetworkEvent) return SocialNetworkContract.Events.CONTENT_URI;
        if (data instanceof SocialNetworkFriendGroup) return SocialNetworkContract.FriendGroups.CONTENT_URI;
        if (data instanceof SocialNetworkCheckin) return SocialNetworkContract.Checkins.CONTENT_URI;
        if (data instanceof SocialNetworkPage) return SocialNetworkContract.Pages.CONTENT_URI;
        throw new TransitDataException("unknown data type");
    }

    /**
     * Turns null into the empty string, for the columns that store a string rather than null.
     */
    private static String nn(String value) {
        return value == null ? "" : value;
    }

    /**
     * The author's id, or the empty string when there is no author or the author has no id.
     */
    private static String authorId(SocialNetworkUser author) {
        return author == null ? "" : nn(author.getId());
    }

    /**
     * The row of one object; the key columns (source, account, remote id) only on insert.
     */
    protected ContentValues getValues(SocialNetworkObject data, boolean isNew) throws TransitDataException {
        ContentValues v = new ContentValues();
        // Key columns go in only on insert, so an update never changes which remote object the row
        // stands for.
        if (isNew) {
            v.put("source", data.getSource());
            v.put("account", nn(data.getAccountName()));
        }
        // The branches test types in the same order as getUri, so each object gets the columns of
        // the table getUri chose for it.
        if (data instanceof SocialNetworkUser) {
            SocialNetworkUser user = (SocialNetworkUser) data;
            // On insert every user field is written, null values included; on update only the
            // fields the object carries are written.
            if (isNew) v.put("user_id", user.getId());
            // An update writes only what the object carries (stream and comment authors carry no
            // name or relation) and never turns a row into FRIEND, so the ME row stays ME.
            if (isNew || user.getName() != null) v.put("user_name", nn(user.getName()));
            // Because && binds tighter than ||, an update writes relation only when it is non-null
            // and not FRIEND. An insert with a null relation stores FRIEND. For example, an update
            // carrying ME writes ME, while one carrying FRIEND or null writes nothing.
            if (isNew || user.getRelation() != null && user.getRelation() != SocialNetworkUser.Relation.FRIEND)
                v.put("relation", user.getRelation() == null ? SocialNetworkUser.Relation.FRIEND.name() : user.getRelation().name());
            if (isNew || user.getGender() != null) v.put("gender", nn(user.getGender()));
            if (isNew || user.getBirthday() != null) v.put("birthday", user.getBirthday());
            if (isNew || user.getCurrentLocation() != null)
                v.put("current_loc", user.getCurrentLocation() == null ? null : user.getCurrentLocation().getId());
            // The cover and recent-photo urls and the ids of hometown and partner exist only on
            // DetailFacebookUser, and go into the generic columns us_data1 to us_data4.
            if (user instanceof DetailFacebookUser) {
                DetailFacebookUser fb = (DetailFacebookUser) user;
                if (isNew || fb.getCoverUrl() != null) v.put("us_data1", fb.getCoverUrl());
                if (isNew || fb.getRecentPhotoUrl() != null) v.put("us_data2", fb.getRecentPhotoUrl());
                if (isNew || fb.getHometown() != null) v.put("us_data3", fb.getHometown() == null ? null : fb.getHometown().getId());
                if (isNew || fb.getPartner() != null) v.put("us_data4", fb.getPartner() == null ? null : fb.getPartner().getId());
            }
        } else if (data instanceof SocialNetworkStreamItem) {
            SocialNetworkStreamItem item = (SocialNetworkStreamItem) data;
            if (isNew) v.put("streamitem_id", item.getId());
            // Unlike users, stream items write every non-key column on both insert and update, so
            // each update replaces all of the row's content.
            v.put("streamitem_category", nn(item.getCategory()));
            v.put("author_id", authorId(item.getAuthor()));
            v.put("timestamp", item.getCreatedTime());
            v.put("message", item.getMessage());
            v.put("si_data1", item.getContentImageUrl());
        } else if (data instanceof SocialNetworkAlbum) {
            SocialNetworkAlbum album = (SocialNetworkAlbum) data;
            if (isNew) v.put("album_id", album.getId());
            v.put("album_name", nn(album.getName()));
            v.put("author_id", authorId(album.getAuthor()));
            // media_count is stored in string form, so 12 becomes "12".
            v.put("media_count", String.valueOf(album.getMediaCount()));
            v.put("created_time", album.getCreatedTime());
            v.put("modified_time", album.getModifiedTime());
            v.put("link", album.getLink());
            v.put("description", album.getDescription());
            v.put("location", album.getLocation());
            // The cover starts dirty and is marked clean (0) only when a local thumbnail path is
            // known. For example, a cover with a url but no path writes cover_url and leaves dirty
            // at 1; an album with no cover also stays at 1.
            v.put("dirty", 1);
            if (album.getCover() != null) {
                v.put("cover_url", album.getCover().getThumbnailUrl());
                v.put("cover_mimetype", album.getCover().getMimetype());
                if (album.getCover().getThumbnailPath() != null) {
                    v.put("cover", album.getCover().getThumbnailPath());
                    v.put("dirty", 0);
                }
            }
        } else if (data instanceof SocialNetworkMedia) {
            putMediaValues(v, (SocialNetworkMedia) data, isNew);
        } else if (data instanceof SocialNetworkComment) {
            SocialNetworkComment comment = (SocialNetworkComment) data;
            if (isNew) v.put("comment_id", comment.getId());
            v.put("author_id", authorId(comment.getAuthor()));
            // A comment with no parent type is stored as a stream item comment.
            v.put("parent_object_type", (comment.getParentType() != null ? comment.getParentType()
                    : SocialNetworkComment.CommentParentType.STREAMITEM).name());
            v.put("parent_object_id", nn(comment.getParentId()));
            v.put("message", nn(comment.getMessage()));
            v.put("timestamp", comment.getCreatedTime());
            // The boolean is stored as 1 or 0.
            v.put("can_like", comment.getCanLike() ? 1 : 0);
        } else if (data instanceof SocialNetworkLocation) {
            SocialNetworkLocation location = (SocialNetworkLocation) data;
            if (isNew) v.put("location_id", location.getId());
            // Coordinates are stored in their string forms.
            v.put("latitude", String.valueOf(location.getLatitude()));
            v.put("longitude", String.valueOf(location.getLongitude()));
            v.put("location_category", location.getCategory());
            v.put("location_name", location.getName());
            v.put("country", location.getCountry());
            v.put("zip_code", location.getZipCode());
            v.put("city", location.getCity());
            v.put("street", location.getStreet());
        } else if (data instanceof SocialNetworkEvent) {
            SocialNetworkEvent event = (SocialNetworkEvent) data;
            if (isNew) v.put("event_id", event.getId());
            v.put("event_name", nn(event.getName()));
            // The creator and attend status are stored as the creator's id and the enum's name, or
            // as null when missing.
            v.put("creator_id", event.getCreator() == null ? null : event.getCreator().getId());
            v.put("attend_status", event.getAttendStatus() == null ? null : event.getAttendStatus().name());
            v.put("start_time", event.getStartTime());
            v.put("end_time", event.getEndTime());
            v.put("location_name", event.getLocation());
        } else if (data instanceof SocialNetworkFriendGroup) {
            SocialNetworkFriendGroup group = (SocialNetworkFriendGroup) data;
            if (isNew) v.put("group_id", group.getId());
            v.put("group_name", nn(group.getName()));
            v.put("member_ids", group.getMemberIds());
        } else if (data instanceof SocialNetworkCheckin) {
            SocialNetworkCheckin checkin = (SocialNetworkCheckin) data;
            if (isNew) v.put("checkin_id", checkin.getId());
            v.put("author_id", authorId(checkin.getAuthor()));
            v.put("created_time", checkin.getCreatedTime());
            v.put("page_id", checkin.getPage() == null ? null : checkin.getPage().getId());
        } else if (data instanceof SocialNetworkPage) {
            SocialNetworkPage page = (SocialNetworkPage) data;
            if (isNew) v.put("page_id", page.getId());
            v.put("page_name", nn(page.getName()));
            v.put("location_id", page.getLocation() == null ? null : page.getLocation().getId());
            v.put("fans_count", page.getFansCount());
            v.put("checkins_count", page.getCheckinsCount());
            v.put("about", page.getAbout());
            v.put("categories", page.getCategories());
            v.put("cover_url", page.getCoverUrl());
            v.put("description", page.getDescription());
            v.put("page_url", page.getPageUrl());
            v.put("phone", page.getPhone());
            v.put("website", page.getWebsite());
        } else {
            throw new TransitDataException("unknown data type");
        }
        return v;
    }

    /**
     * Shared by getValues for a media object and by the album media methods. With isNew it adds
     * the key columns media_id and raw_album_id; every other column is written each time.
     */
    private void putMediaValues(ContentValues v, SocialNetworkMedia media, boolean isNew) {
        if (isNew) {
            v.put("media_id", media.getId());
            v.put("raw_album_id", mAlbumRawId);
        }
        // A media object with no type is stored as PHOTO. media_url is filled only for
        // SocialNetworkPhoto; other media get the empty string.
        v.put("media_type", media.getType() == null ? SocialNetworkMedia.MediaType.PHOTO.name() : media.getType().name());
        v.put("media_mimetype", nn(media.getMimetype()));
        v.put("author_id", authorId(media.getAuthor()));
        v.put("thumbnail_url", nn(media.getThumbnailUrl()));
        v.put("tiny_thumbnail_url", nn(media.getTinyThumbnailUrl()));
        v.put("media_url", media instanceof SocialNetworkPhoto ? nn(((SocialNetworkPhoto) media).getPhotoUrl()) : "");
        if (media.getThumbnailPath() != null) v.put("thumbnail_data", media.getThumbnailPath());
        if (media.getTinyThumbnailPath() != null) v.put("tiny_thumbnail_data", media.getTinyThumbnailPath());
        // Each thumbnail has its own flag, which is 1 while its local path is unknown: a known
        // thumbnail path with a null tiny path gives dirty 0 and tiny_dirty 1. A missing path
        // leaves that stored path column untouched.
        v.put("dirty", media.getThumbnailPath() == null ? 1 : 0);
        v.put("tiny_dirty", media.getTinyThumbnailPath() == null ? 1 : 0);
        v.put("created_time_stamp", media.getCreatedTime());
        v.put("modified_time_stamp", media.getModifiedTime());
        v.put("comments_count", media.getCommentCount());
        v.put("width", media.getWidth());
        v.put("height", media.getHeight());
        v.put("media_name", media.getName());
        v.put("album_index", media.getAlbumIndex());
    }
}
