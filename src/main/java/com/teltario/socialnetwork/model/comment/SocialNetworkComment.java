/*
 * Models a comment and the object it is attached to, identified by a two-valued parent type plus a
 * parent id. The cursor constructor fills only the fields whose columns exist and builds the
 * author from the same row. The parcel constructor and writeToParcel carry all fields in one fixed
 * order. Along the way they turn the enum into its name string and the boolean into an int.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * A comment on a stream item or a photo. The cursor form reads a comments row (comment_id,
 * parent_object_type, parent_object_id, message, timestamp, can_like) with its author joined from
 * users. The parcel holds the base fields, then id, parent type and id, message, time, the like
 * flag and the author.
 */
public class SocialNetworkComment extends SocialNetworkObject {
    public static final Parcelable.Creator<SocialNetworkComment> CREATOR = new Parcelable.Creator<SocialNetworkComment>() {
        @Override
        public SocialNetworkComment[] newArray(final int size) {
            return new SocialNetworkComment[size];
        }

        @Override
        public SocialNetworkComment createFromParcel(final Parcel parcel) {
            return new SocialNetworkComment(parcel);
        }
    };

    /**
     * The constant names are also the stored form: both readers turn a string back into a constant
     * with valueOf, so renaming a constant breaks reading of existing values.
     */
    public enum CommentParentType {
        STREAMITEM, PHOTO
    }

    protected String mId;
    protected CommentParentType mParentType;
    protected String mParentId;
    protected String mMessage;
    protected long mCreatedTime;
    protected boolean mCanLike;
    protected SocialNetworkUser mAuthor;

    public SocialNetworkComment() {
    }

    public SocialNetworkComment(final Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("comment_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("parent_object_type");
        // The null check matters because valueOf throws on null. A value that is not exactly
        // STREAMITEM or PHOTO, such as lower-case "photo", still makes valueOf throw
        // IllegalArgumentException.
        if (column > -1 && cursor.getString(column) != null) {
            mParentType = CommentParentType.valueOf(cursor.getString(column));
        }
        column = cursor.getColumnIndex("parent_object_id");
        if (column > -1) {
            mParentId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("message");
        if (column > -1) {
            mMessage = cursor.getString(column);
        }
        column = cursor.getColumnIndex("timestamp");
        if (column > -1) {
            mCreatedTime = cursor.getLong(column);
        }
        column = cursor.getColumnIndex("can_like");
        if (column > -1) {
            // Only 1 counts as true; 0, 2 or any other integer leaves mCanLike false.
            mCanLike = cursor.getInt(column) == 1;
        }
        // A user_id column lets SocialNetworkUser read the whole author from this row. Failing
        // that, author_id gives an author with only an id, and with neither column mAuthor stays
        // null.
        if (cursor.getColumnIndex("user_id") > -1) {
            mAuthor = new SocialNetworkUser(cursor);
        } else if ((column = cursor.getColumnIndex("author_id")) > -1) {
            mAuthor = new SocialNetworkUser();
            mAuthor.setId(cursor.getString(column));
        }
    }

    public SocialNetworkComment(final Parcel parcel) {
        super(parcel);
        mId = parcel.readString();
        String parentType = parcel.readString();
        // Mirrors the write below: null stays null, and a name such as "PHOTO" maps back to
        // CommentParentType.PHOTO.
        mParentType = parentType == null ? null : CommentParentType.valueOf(parentType);
        mParentId = parcel.readString();
        mMessage = parcel.readString();
        mCreatedTime = parcel.readLong();
        // The flag travels as an int, 1 for true and 0 for false, matching the write in
        // writeToParcel.
        mCanLike = parcel.readInt() == 1;
        mAuthor = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The order here must match the parcel constructor read for read, beginning with the
        // inherited fields.
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mParentType == null ? null : mParentType.name());
        dest.writeString(mParentId);
        dest.writeString(mMessage);
        dest.writeLong(mCreatedTime);
        dest.writeInt(mCanLike ? 1 : 0);
        dest.writeParcelable(mAuthor, 0);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long time) {
        mCreatedTime = time;
    }

    public boolean getCanLike() {
        return mCanLike;
    }

    public void setCanLike(boolean canLike) {
        mCanLike = canLike;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public CommentParentType getParentType() {
        return mParentType;
    }

    public String getParentId() {
        return mParentId;
    }

    /**
     * Sets type and id in one call so that both describe the same parent; there are no separate
     * setters for either.
     */
    public void setParent(CommentParentType type, String id) {
        mParentType = type;
        mParentId = id;
    }

    public void setSource(int source) {
        mSource = source;
    }
}
