/*
 * Represents a Flickr photo. The default constructor sets the source to 2, the cursor constructor
 * attaches a Flickr user author from the author_id column, and parcel handling adds no fields
 * beyond the superclass.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailFlickrUser;

public class FlickrPhoto extends SocialNetworkPhoto {
    public FlickrPhoto() {
        mSource = 2;
    }
    public FlickrPhoto(Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("author_id");
        // When author_id is missing from the cursor's projection, the author stays as the
        // superclass constructor left it.
        if (column > -1) {
            mAuthor = new DetailFlickrUser();
            ((DetailFlickrUser)mAuthor).setId(cursor.getString(column));
        }
    }
    public FlickrPhoto(Parcel in) {
        super(in);
        
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
    public static final Parcelable.Creator<FlickrPhoto> CREATOR 
        = new Parcelable.Creator<FlickrPhoto>() {
        public FlickrPhoto[] newArray(int size) {
            return new FlickrPhoto[size];
        }
        @Override
        public FlickrPhoto createFromParcel(Parcel source) {
            return new FlickrPhoto(source);
        }
    };
}
