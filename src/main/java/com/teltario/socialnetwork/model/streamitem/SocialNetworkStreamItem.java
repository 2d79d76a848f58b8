/*
 * Base for the stream item classes. On top of SocialNetworkObject it holds the id, category,
 * creation time, message, content image url and local path, and the author. Subclasses call the
 * cursor or parcel constructor first and then read their own extra fields. Their writeToParcel
 * calls this one first, so the base block always leads the parcel. The content image path is never
 * read from a cursor: it is set through setContentImagePath and carried in parcels.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * One stream item. The cursor form reads a stream_items row (streamitem_id, streamitem_category,
 * timestamp, message, si_data1 the content image url) with its author joined from users. The
 * parcel holds the base fields, then id, category, time, message, content image url and path,
 * and the author.
 */
public class SocialNetworkStreamItem extends SocialNetworkObject {
    public static final Parcelable.Creator<SocialNetworkStreamItem> CREATOR = new Parcelable.Creator<SocialNetworkStreamItem>() {
        @Override
        public SocialNetworkStreamItem[] newArray(final int size) {
            return new SocialNetworkStreamItem[size];
        }

        @Override
        public SocialNetworkStreamItem createFromParcel(final Parcel parcel) {
            return new SocialNetworkStreamItem(parcel);
        }
    };

    protected String mId;
    protected String mCategory;
    /**
     * Read with getLong from the timestamp column. It stays 0 when that column is absent.
     */
    protected long mCreatedTime;
    protected String mMessage;
    protected String mContentImageUrl;
    /**
     * Filled only through setContentImagePath or a parcel; no cursor column maps to it.
     */
    protected String mContentImagePath;
    protected SocialNetworkUser mAuthor;

    public SocialNetworkStreamItem() {
    }

    /**
     * Every column is optional. A lookup returning -1 leaves that field at its default, so partial
     * projections work.
     */
    public SocialNetworkStreamItem(final Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("streamitem_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("streamitem_category");
        if (column > -1) {
            mCategory = cursor.getString(column);
        }
        column = cursor.getColumnIndex("timestamp");
        if (column > -1) {
            mCreatedTime = cursor.getLong(column);
        }
        column = cursor.getColumnIndex("message");
        if (column > -1) {
            mMessage = cursor.getString(column);
        }
        column = cursor.getColumnIndex("si_data1");
        if (column > -1) {
            mContentImageUrl = cursor.getString(column);
        }
        // A user_id column means the author's user row is joined, so the full user is read from
        // this same cursor. Otherwise, if author_id is present, the author gets just that id. With
        // neither column, mAuthor stays null.
        if (cursor.getColumnIndex("user_id") > -1) {
            mAuthor = new SocialNetworkUser(cursor);
        } else if ((column = cursor.getColumnIndex("author_id")) > -1) {
            mAuthor = new SocialNetworkUser();
            mAuthor.setId(cursor.getString(column));
        }
    }

    public SocialNetworkStreamItem(final Parcel parcel) {
        super(parcel);
        mId = parcel.readString();
        mCategory = parcel.readString();
        mCreatedTime = parcel.readLong();
        mMessage = parcel.readString();
        mContentImageUrl = parcel.readString();
        mContentImagePath = parcel.readString();
        // Fields come back in exactly the order writeToParcel writes them, and subclasses continue
        // reading right after the author.
        mAuthor = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mCategory);
        dest.writeLong(mCreatedTime);
        dest.writeString(mMessage);
        dest.writeString(mContentImageUrl);
        dest.writeString(mContentImagePath);
        // Flags are not passed on to the nested author. A null author writes a null marker that
        // reads back as null.
        dest.writeParcelable(mAuthor, 0);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public String getContentImageUrl() {
        return mContentImageUrl;
    }

    public void setContentImageUrl(String url) {
        mContentImageUrl = url;
    }

    public String getContentImagePath() {
        return mContentImagePath;
    }

    public void setContentImagePath(String path) {
        mContentImagePath = path;
    }

    /**
     * Overrides the source value that subclass no-arg constructors set.
     */
    public void setSource(int source) {
        mSource = source;
    }

    /**
     * True when both have a content image url and id and both are equal.
     */
    public boolean hasSameContentImageUrl(final SocialNetworkStreamItem item) {
        // Example: two items that both have id "a" and url "u" match. A null url or id on this
        // item, a null url on the argument, or the same url under a different id gives false.
        return item != null
                && mContentImageUrl != null
                && mContentImageUrl.equals(item.getContentImageUrl())
                && mId != null
                && mId.equals(item.getId());
    }
}
