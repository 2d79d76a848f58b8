/*
 * Represents a Flickr video, with the same source value 2 as the Flickr photo. The cursor
 * constructor attaches a Flickr user author holding only the author_id value, and the parcel
 * methods add nothing beyond the superclass.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailFlickrUser;

public class FlickrVideo extends SocialNetworkVideo {
    public FlickrVideo() {
        mSource = 2;
    }
    public FlickrVideo(Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("author_id");
        // Without an author_id column, the author stays as the superclass constructor left it.
        if (column > -1) {
            mAuthor = new DetailFlickrUser();
            ((DetailFlickrUser)mAuthor).setId(cursor.getString(column));
        }
    }
    public FlickrVideo(Parcel in) {
        super(in);
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

    }
    public static final Parcelable.Creator<FlickrVideo> CREATOR 
        = new Parcelable.Creator<FlickrVideo>() {
        public FlickrVideo[] newArray(int size) {
            return new FlickrVideo[size];
        }
        @Override
        public FlickrVideo createFromParcel(Parcel source) {
            return new FlickrVideo(source);
        }
    };
}
