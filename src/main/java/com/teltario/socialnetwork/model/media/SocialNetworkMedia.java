/*
 * Models a single photo or video item and is the base for the photo and video subclasses. It can
 * be filled from a database row through the Cursor constructor, rebuilt from a Parcel, or built up
 * through setters. The Parcel constructor and writeToParcel must handle the same fields in the
 * same order, after the superclass part. Subclasses append their own fields after this class's
 * fields. The created and modified time setters also raise flags that callers can test to see
 * whether the time was set explicitly.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

public class SocialNetworkMedia extends SocialNetworkObject {
    /**
     * Android finds this static field by the name CREATOR to rebuild objects from a Parcel; each
     * subclass declares its own so the concrete type comes back.
     */
    public static final Parcelable.Creator<SocialNetworkMedia> CREATOR = new Parcelable.Creator<SocialNetworkMedia>() {
        @Override
        public SocialNetworkMedia[] newArray(final int size) {
            return new SocialNetworkMedia[size];
        }

        @Override
        public SocialNetworkMedia createFromParcel(final Parcel parcel) {
            return new SocialNetworkMedia(parcel);
        }
    };
    /**
     * Set to UNKNOWN by the no-argument constructor and replaced by subclass constructors or the
     * cursor's media_type column.
     */
    protected MediaType mType;
    protected long mCreatedTime;
    /**
     * Filled only from the cursor or by a subclass constructor, and used together with the
     * thumbnail URL in hasSameThumbnailUrl.
     */
    protected String mId;
    /**
     * Shared storage that the subclasses expose as their photo or video URL.
     */
    protected String mMediaUrl;
    protected String mThumbnailUrl;
    protected String mTinyThumbnailUrl;
    protected String mAlbumId;
    protected String mRawAlbumId;
    protected String mMimetype;
    protected int mAlbumIndex;
    protected int mCommentCount;
    protected int mHeight;
    protected int mWidth;
    protected boolean mCanLike;
    protected boolean mCanComment;
    protected SocialNetworkUser mAuthor;
    protected String mMediaPath;
    protected String mThumbnailPath;
    protected String mTinyThumbnailPath;
    protected String mName;
    /**
     * Raised only by setCreatedTime and setModifiedTime; neither the cursor nor the parcel
     * constructor sets these flags.
     */
    private boolean mIsCreatedTimeOverrided;
    protected boolean mIsModifiedTimeOverrided;
    protected long mModifiedTime;

    public SocialNetworkMedia() {
        super();
        this.mType = MediaType.UNKNOWN;
    }

    /**
     * Reads in exactly the order writeToParcel writes: super state, created time, author, comment
     * count, seven strings, then two booleans. Fields not written there, such as id, type, album
     * data, size and modified time, keep their Java defaults.
     */
    public SocialNetworkMedia(final Parcel parcel) {
        super(parcel);
        mCreatedTime = parcel.readLong();
        // The runtime class's loader is used to resolve the author's concrete class, which
        // writeParcelable recorded along with the author's data.
        mAuthor = parcel.readParcelable(getClass().getClassLoader());
        mCommentCount = parcel.readInt();
        mMediaUrl = parcel.readString();
        mMediaPath = parcel.readString();
        mThumbnailUrl = parcel.readString();
        mThumbnailPath = parcel.readString();
        mTinyThumbnailUrl = parcel.readString();
        mTinyThumbnailPath = parcel.readString();
        mName = parcel.readString();
        mMimetype = parcel.readString();
        // Booleans travel as ints, and only 1 reads back as true.
        mCanLike = parcel.readInt() == 1;
        mCanComment = parcel.readInt() == 1;
    }

    /**
     * Each column is optional. A missing column leaves its field at its default, so a partial
     * projection still builds an object; the author is never read from the row.
     */
    public SocialNetworkMedia(final Cursor cursor) {
        super(cursor);
        int column;
        column = cursor.getColumnIndex("created_time_stamp");
        // getColumnIndex returns -1 for an absent column, which is what this check and the ones
        // below skip on.
        if (column > -1) {
            mCreatedTime = cursor.getLong(column);
        }
        column = cursor.getColumnIndex("media_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("thumbnail_url");
        if (column > -1) {
            mThumbnailUrl = cursor.getString(column);
        }
        column = cursor.getColumnIndex("tiny_thumbnail_url");
        if (column > -1) {
            mTinyThumbnailUrl = cursor.getString(column);
        }
        column = cursor.getColumnIndex("media_url");
        if (column > -1) {
            mMediaUrl = cursor.getString(column);
        }
        column = cursor.getColumnIndex("modified_time_stamp");
        if (column > -1) {
            mModifiedTime = cursor.getLong(column);
        }
        column = cursor.getColumnIndex("album_id");
        if (column > -1) {
            mAlbumId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("raw_album_id");
        if (column > -1) {
            mRawAlbumId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("album_index");
        if (column > -1) {
            mAlbumIndex = cursor.getInt(column);
        }
        // The stored text must match a MediaType constant name exactly, for example "PHOTO". Any
        // other text throws IllegalArgumentException, and a null value throws
        // NullPointerException. If the column is absent, the type is left unassigned.
        column = cursor.getColumnIndex("media_type");
        if (column > -1) {
            mType = MediaType.valueOf(cursor.getString(column));
        }
        column = cursor.getColumnIndex("comments_count");
        if (column > -1) {
            mCommentCount = cursor.getInt(column);
        }
        column = cursor.getColumnIndex("height");
        if (column > -1) {
            mHeight = cursor.getInt(column);
        }
        column = cursor.getColumnIndex("width");
        if (column > -1) {
            mWidth = cursor.getInt(column);
        }
        column = cursor.getColumnIndex("media_mimetype");
        if (column > -1) {
            mMimetype = cursor.getString(column);
        }
        column = cursor.getColumnIndex("can_like");
        if (column > -1) {
            // Any stored value other than 1 reads as false; for example, 2 reads as false.
            mCanLike = cursor.getInt(column) == 1;
        }
        column = cursor.getColumnIndex("can_comment");
        if (column > -1) {
            mCanComment = cursor.getInt(column) == 1;
        }
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass part first so that the Parcel constructor's super(parcel) consumes it
     * before this class's fields; subclasses write after this call.
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mCreatedTime);
        // A null author is allowed, and the flags are fixed at 0 rather than passed on.
        dest.writeParcelable(mAuthor, 0);
        dest.writeInt(mCommentCount);
        dest.writeString(mMediaUrl);
        dest.writeString(mMediaPath);
        dest.writeString(mThumbnailUrl);
        dest.writeString(mThumbnailPath);
        dest.writeString(mTinyThumbnailUrl);
        dest.writeString(mTinyThumbnailPath);
        dest.writeString(mName);
        dest.writeString(mMimetype);
        dest.writeInt(mCanLike ? 1 : 0);
        dest.writeInt(mCanComment ? 1 : 0);
    }

    public void setAlbumIndex(int index) {
        this.mAlbumIndex = index;
    }

    public int getAlbumIndex() {
        return this.mAlbumIndex;
    }

    public void setCommentCount(int count) {
        this.mCommentCount = count;
    }

    public int getCommentCount() {
        return this.mCommentCount;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.mThumbnailPath = thumbnailPath;
    }

    public String getThumbnailPath() {
        return this.mThumbnailPath;
    }

    public void setTinyThumbnailPath(String tinyThumbnailPath) {
        this.mTinyThumbnailPath = tinyThumbnailPath;
    }

    public String getTinyThumbnailPath() {
        return this.mTinyThumbnailPath;
    }

    /**
     * Also marks the created time as explicitly set, which isCreatedTimeOverrided reports.
     */
    public void setCreatedTime(long time) {
        this.mIsCreatedTimeOverrided = true;
        this.mCreatedTime = time;
    }

    public long getCreatedTime() {
        return this.mCreatedTime;
    }

    public boolean isCreatedTimeOverrided() {
        return mIsCreatedTimeOverrided;
    }

    /**
     * Also marks the modified time as explicitly set, which isModifiedTimeOverrided reports.
     */
    public void setModifiedTime(long time) {
        this.mIsModifiedTimeOverrided = true;
        this.mModifiedTime = time;
    }

    public long getModifiedTime() {
        return this.mModifiedTime;
    }

    public boolean isModifiedTimeOverrided() {
        return mIsModifiedTimeOverrided;
    }

    public MediaType getType() {
        return this.mType;
    }

    public void setAuthor(SocialNetworkUser author) {
        this.mAuthor = author;
    }

    public SocialNetworkUser getAuthor() {
        return this.mAuthor;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.mThumbnailUrl = thumbnailUrl;
    }

    public void setTinyThumbnailUrl(String tinyThumbnailUrl) {
        this.mTinyThumbnailUrl = tinyThumbnailUrl;
    }

    public String getId() {
        return this.mId;
    }

    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public String getTinyThumbnailUrl() {
        return mTinyThumbnailUrl;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getWidth() {
        return this.mWidth;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public int getHeight() {
        return this.mHeight;
    }

    public void setMimetype(String mimetype) {
        this.mMimetype = mimetype;
    }
    
    public String getMimetype() {
        return mMimetype;
    }

    /**
     * Returns true only when this item has a non-null thumbnail URL and id and both equal the
     * other item's. For example, two items with id "7" and the same thumbnail URL match, but a
     * null URL on this side never matches.
     */
    public boolean hasSameThumbnailUrl(final SocialNetworkMedia social_network_media) {
        return social_network_media != null
                && this.mThumbnailUrl != null
                && this.mThumbnailUrl.equals(social_network_media.getThumbnailUrl())
                && this.mId != null
                && this.mId.equals(social_network_media.getId());
    }

    /**
     * The constant names are the exact strings the Cursor constructor expects in media_type.
     */
    public enum MediaType {
        PHOTO, VIDEO, UNKNOWN
    }
}
