/*
 * Comment model that adds getters for the parent id and parent type held by SocialNetworkComment.
 * The no-argument constructor sets source 8, while the cursor and parcel constructors leave every
 * field, source included, to the superclass.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailRenrenComment extends SocialNetworkComment {
    /**
     * Parcel creator; createFromParcel goes through the parcel constructor, so the fields are
     * restored by SocialNetworkComment alone.
     */
    public static final Parcelable.Creator<DetailRenrenComment> CREATOR = new Parcelable.Creator<DetailRenrenComment>() {
        @Override
        public DetailRenrenComment[] newArray(final int size) {
            return new DetailRenrenComment[size];
        }

        @Override
        public DetailRenrenComment createFromParcel(final Parcel parcel) {
            return new DetailRenrenComment(parcel);
        }
    };

    public DetailRenrenComment() {
        mSource = 8;
    }

    public DetailRenrenComment(final Cursor cursor) {
        super(cursor);
    }

    public DetailRenrenComment(final Parcel parcel) {
        super(parcel);
    }

    public String getParentId() {
        return mParentId;
    }

    public CommentParentType getParentType() {
        return mParentType;
    }
}
