/*
 * Adds no data to SocialNetworkAlbum. Only the no-argument constructor sets mSource, to 2; the
 * cursor and parcel forms leave it to the base constructors.
 */
package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailFlickrAlbum extends SocialNetworkAlbum {
    /**
     * Rebuilds this subclass from a parcel, so the type is kept after unparcelling.
     */
    public static final Parcelable.Creator<DetailFlickrAlbum> CREATOR = new Parcelable.Creator<DetailFlickrAlbum>() {
        @Override
        public DetailFlickrAlbum[] newArray(final int size) {
            return new DetailFlickrAlbum[size];
        }

        @Override
        public DetailFlickrAlbum createFromParcel(final Parcel parcel) {
            return new DetailFlickrAlbum(parcel);
        }
    };

    public DetailFlickrAlbum() {
        mSource = 2;
    }

    public DetailFlickrAlbum(final Cursor cursor) {
        super(cursor);
    }

    public DetailFlickrAlbum(final Parcel parcel) {
        super(parcel);
    }
}
