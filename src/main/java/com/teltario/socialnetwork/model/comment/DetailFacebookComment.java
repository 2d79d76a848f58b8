/*
 * Adds no fields to SocialNetworkComment. Only the no-argument constructor fixes mSource at 1, and
 * the class re-exposes the parent id and type through getters that read the inherited fields
 * directly.
 */
package com.teltario.socialnetwork.model.comment;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFacebookComment extends SocialNetworkComment {
    public static final Parcelable.Creator<DetailFacebookComment> CREATOR = new Parcelable.Creator<DetailFacebookComment>() {
        @Override
        public DetailFacebookComment[] newArray(final int size) {
            return new DetailFacebookComment[size];
        }

        @Override
        public DetailFacebookComment createFromParcel(final Parcel parcel) {
            return new DetailFacebookComment(parcel);
        }
    };

    public DetailFacebookComment() {
        mSource = 1;
    }

    public DetailFacebookComment(final Cursor cursor) {
        super(cursor);
    }

    public DetailFacebookComment(final Parcel parcel) {
        super(parcel);
    }

    /**
     * Overrides the base getter with the same field read, so the result always matches the base
     * method.
     */
    public String getParentId() {
        return mParentId;
    }

    public CommentParentType getParentType() {
        return mParentType;
    }
}
