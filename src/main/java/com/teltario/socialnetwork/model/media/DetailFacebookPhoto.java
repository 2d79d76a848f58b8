/*
 * Extends a Facebook photo with an object id that can come from a cursor column, a setter or an
 * Android Parcel. Parcel writing and reading both run the superclass step first, then handle the
 * object id, the id and the album id in that same order, so the two methods must be changed
 * together.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFacebookPhoto extends FacebookPhoto {
    /**
     * Stays null when built by the no-argument or id constructor, or from a cursor whose
     * projection lacks the ph_data7 column.
     */
    protected String mObjectId;
    public DetailFacebookPhoto() {
    }
    public DetailFacebookPhoto(Cursor cursor) {
        super(cursor);
        int column = cursor
                .getColumnIndex("ph_data7");
        // getColumnIndex returns -1 for an absent column, so a query without ph_data7 leaves the
        // object id unset instead of failing.
        if (column > -1) {
            mObjectId = cursor.getString(column);
        }
    }
    public DetailFacebookPhoto(String id) {
        super(id);
    }
    public DetailFacebookPhoto(Parcel in) {
        super(in);
        mObjectId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mObjectId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }
    public static final Parcelable.Creator<DetailFacebookPhoto> CREATOR 
        = new Parcelable.Creator<DetailFacebookPhoto>() {
        public DetailFacebookPhoto[] newArray(int size) {
            return new DetailFacebookPhoto[size];
        }
        @Override
        public DetailFacebookPhoto createFromParcel(Parcel source) {
            return new DetailFacebookPhoto(source);
        }
    };
    public void setId(String mId) {
        this.mId = mId;
    }
    public void setAlbumId(String mAlbumId) {
        this.mAlbumId = mAlbumId;
    }
    public String getAlbumId() {
        return mAlbumId;
    }
    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }
    public String getObjectId() {
        return mObjectId;
    }
}
