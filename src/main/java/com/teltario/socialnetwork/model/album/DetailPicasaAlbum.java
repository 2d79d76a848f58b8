/*
 * Adds no data to SocialNetworkAlbum. Only the no-argument constructor sets mSource, to 128; the
 * cursor and parcel forms leave it to the base constructors.
 */
package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailPicasaAlbum extends SocialNetworkAlbum {
    /**
     * Rebuilds this subclass from a parcel, so the type is kept after unparcelling.
     */
    public static final Parcelable.Creator<DetailPicasaAlbum> CREATOR = new Parcelable.Creator<DetailPicasaAlbum>() {
        @Override
        public DetailPicasaAlbum[] newArray(final int size) {
            return new DetailPicasaAlbum[size];
        }

        @Override
        public DetailPicasaAlbum createFromParcel(final Parcel parcel) {
            return new DetailPicasaAlbum(parcel);
        }
    };

    public DetailPicasaAlbum() {
        mSource = 128;
    }

    public DetailPicasaAlbum(final Cursor cursor) {
        super(cursor);
    }

    public DetailPicasaAlbum(final Parcel parcel) {
        super(parcel);
    }
}
