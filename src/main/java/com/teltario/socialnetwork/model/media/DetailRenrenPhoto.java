/*
 * Extends a Renren photo with a post id, which it writes to a parcel after the superclass data and
 * before the id and album id.
 */
package com.teltario.socialnetwork.model.media;

import android.os.Parcel;
import android.os.Parcelable;

public class DetailRenrenPhoto extends RenrenPhoto {
    protected String mPostId;
    public DetailRenrenPhoto() {
    }
    public DetailRenrenPhoto(String id) {
        super(id);
    }
    public DetailRenrenPhoto(Parcel in) {
        super(in);
        // Reads the post id, the id and the album id in the order writeToParcel writes them; this
        // class has no other method that assigns the post id.
        mPostId = in.readString();
        mId = in.readString();
        mAlbumId = in.readString();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mPostId);
        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }
    public static final Parcelable.Creator<DetailRenrenPhoto> CREATOR 
        = new Parcelable.Creator<DetailRenrenPhoto>() {
        public DetailRenrenPhoto[] newArray(int size) {
            return new DetailRenrenPhoto[size];
        }
        @Override
        public DetailRenrenPhoto createFromParcel(Parcel source) {
            return new DetailRenrenPhoto(source);
        }
    };
    public String getAlbumId() {
        return mAlbumId;
    }
}
