/*
 * Stream item that adds an album and a list of photos to SocialNetworkStreamItem. From a cursor
 * only the album id is filled and the photo list stays empty. Through a parcel both are written
 * after the superclass fields and read back in that same order.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.album.SocialNetworkAlbum;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import java.util.ArrayList;
import java.util.List;

/**
 * Renren stream item with the album and photos it shows; sid_data1 names the album.
 */
public class RenrenStreamItem extends SocialNetworkStreamItem {
    public static final Parcelable.Creator<RenrenStreamItem> CREATOR = new Parcelable.Creator<RenrenStreamItem>() {
        @Override
        public RenrenStreamItem[] newArray(final int size) {
            return new RenrenStreamItem[size];
        }

        @Override
        public RenrenStreamItem createFromParcel(final Parcel parcel) {
            return new RenrenStreamItem(parcel);
        }
    };

    protected SocialNetworkAlbum mContentAlbum;
    protected List<SocialNetworkPhoto> mContentPhotos = new ArrayList<SocialNetworkPhoto>();

    public RenrenStreamItem() {
        mSource = 8;
    }

    public RenrenStreamItem(final Cursor cursor) {
        super(cursor);
        // getColumnIndex gives -1 when the cursor lacks the column, so a projection without
        // sid_data1, or a null value in it, leaves mContentAlbum null.
        int column = cursor.getColumnIndex("sid_data1");
        if (column > -1 && cursor.getString(column) != null) {
            mContentAlbum = new SocialNetworkAlbum();
            mContentAlbum.setId(cursor.getString(column));
        }
    }

    public RenrenStreamItem(final Parcel parcel) {
        super(parcel);
        // Reads must mirror writeToParcel: album first, then photos, both after the superclass
        // data; readList appends into the list the field initializer already created.
        mContentAlbum = parcel.readParcelable(getClass().getClassLoader());
        parcel.readList(mContentPhotos, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null album is written as null and reads back as null, so items without an album
        // survive the round trip.
        dest.writeParcelable(mContentAlbum, 0);
        dest.writeList(mContentPhotos);
    }

    public SocialNetworkAlbum getContentAlbum() {
        return mContentAlbum;
    }

    public void setContentAlbum(SocialNetworkAlbum value) {
        mContentAlbum = value;
    }

    /**
     * Returns the live list, not a copy, so callers add photos to it directly; there is no setter.
     */
    public List<SocialNetworkPhoto> getContentPhotos() {
        return mContentPhotos;
    }
}
