/*
 * Keeps SocialNetworkComment's data unchanged and names the parent id a stream-item id. Only the
 * no-argument constructor sets mSource, to 32; the others delegate.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A comment on a stream item; its parent is that item.
 */
public class DetailSinaComment extends SocialNetworkComment {
    public static final Parcelable.Creator<DetailSinaComment> CREATOR = new Parcelable.Creator<DetailSinaComment>() {
        @Override
        public DetailSinaComment[] newArray(final int size) {
            return new DetailSinaComment[size];
        }

        @Override
        public DetailSinaComment createFromParcel(final Parcel parcel) {
            return new DetailSinaComment(parcel);
        }
    };

    public DetailSinaComment() {
        mSource = 32;
    }

    public DetailSinaComment(final Cursor cursor) {
        super(cursor);
    }

    public DetailSinaComment(final Parcel parcel) {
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
