/*
 * Keeps SocialNetworkComment's data unchanged and names the parent id a stream-item id. Only the
 * no-argument constructor sets mSource, to 64; the cursor and parcel forms delegate.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a stream item; its parent is that item.
 */
public class DetailTencentComment extends SocialNetworkComment {
    public static final Parcelable.Creator<DetailTencentComment> CREATOR = new Parcelable.Creator<DetailTencentComment>() {
        @Override
        public DetailTencentComment[] newArray(final int size) {
            return new DetailTencentComment[size];
        }

        @Override
        public DetailTencentComment createFromParcel(final Parcel parcel) {
            return new DetailTencentComment(parcel);
        }
    };

    public DetailTencentComment() {
        mSource = 64;
    }

    public DetailTencentComment(final Cursor cursor) {
        super(cursor);
    }

    public DetailTencentComment(final Parcel parcel) {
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
