/*
 * Keeps SocialNetworkComment's data unchanged and exposes the parent id under a stream-item name.
 * The no-argument constructor sets mSource to 256; the other two constructors only delegate.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a stream item; its parent is that item.
 */
public class DetailLinkedinComment extends SocialNetworkComment {
    public static final Parcelable.Creator<DetailLinkedinComment> CREATOR = new Parcelable.Creator<DetailLinkedinComment>() {
        @Override
        public DetailLinkedinComment[] newArray(final int size) {
            return new DetailLinkedinComment[size];
        }

        @Override
        public DetailLinkedinComment createFromParcel(final Parcel parcel) {
            return new DetailLinkedinComment(parcel);
        }
    };

    public DetailLinkedinComment() {
        mSource = 256;
    }

    public DetailLinkedinComment(final Cursor cursor) {
        super(cursor);
    }

    public DetailLinkedinComment(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Reads mParentId directly, without consulting mParentType, and returns null when no parent id
     * was set.
     */
    public String getStreamItemId() {
        return mParentId;
    }
}
