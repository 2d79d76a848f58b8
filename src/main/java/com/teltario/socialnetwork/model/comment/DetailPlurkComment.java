/*
 * Keeps SocialNetworkComment's data unchanged and exposes the parent id as a stream-item id. Only
 * the no-argument constructor sets mSource, to 4; the others delegate.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a stream item; its parent is that item.
 */
public class DetailPlurkComment extends SocialNetworkComment {
    public static final Parcelable.Creator<DetailPlurkComment> CREATOR = new Parcelable.Creator<DetailPlurkComment>() {
        @Override
        public DetailPlurkComment[] newArray(final int size) {
            return new DetailPlurkComment[size];
        }

        @Override
        public DetailPlurkComment createFromParcel(final Parcel parcel) {
            return new DetailPlurkComment(parcel);
        }
    };

    public DetailPlurkComment() {
        mSource = 4;
    }

    public DetailPlurkComment(final Cursor cursor) {
        super(cursor);
    }

    public DetailPlurkComment(final Parcel parcel) {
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
