/*
 * Gives a Flickr photo setters for id and album id plus an album id getter, and appends the id
 * then the album id after the superclass parcel fields.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFlickrPhoto extends FlickrPhoto {
    public DetailFlickrPhoto() {
    }
    public DetailFlickrPhoto(Cursor cursor) {
        super(cursor);
    }
    public DetailFlickrPhoto(Parcel in) {
        // The superclass read must come first, because writeToParcel writes the superclass fields
        // before the id and album id.
        super(in);
        mId = in.readString();
        mAlbumId = in.readString();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mId);
        dest.writeString(mAlbumId);
    }
    public static final Parcelable.Creator<DetailFlickrPhoto> CREATOR 
        = new Parcelable.Creator<DetailFlickrPhoto>() {
        public DetailFlickrPhoto[] newArray(int size) {
            return new DetailFlickrPhoto[size];
        }
        @Override
        public DetailFlickrPhoto createFromParcel(Parcel source) {
            // Goes through the Parcel constructor, so the received object is rebuilt as this
            // subclass.
            return new DetailFlickrPhoto(source);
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
}
