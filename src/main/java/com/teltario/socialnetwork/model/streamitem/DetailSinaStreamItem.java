/*
 * Adds a single place to the base stream item, with no album or lists. The cursor constructor
 * builds the place only when location_id is present and non-null. writeToParcel appends it after
 * the base fields, and the parcel constructor reads it back from that same slot.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;

/**
 * Sina Weibo stream item with its place (si_data5, joined from locations).
 */
public class DetailSinaStreamItem extends SocialNetworkStreamItem {
    public static final Parcelable.Creator<DetailSinaStreamItem> CREATOR = new Parcelable.Creator<DetailSinaStreamItem>() {
        @Override
        public DetailSinaStreamItem[] newArray(final int size) {
            return new DetailSinaStreamItem[size];
        }

        @Override
        public DetailSinaStreamItem createFromParcel(final Parcel parcel) {
            return new DetailSinaStreamItem(parcel);
        }
    };

    protected SocialNetworkLocation mContentLocation;

    public DetailSinaStreamItem() {
        // mSource 32 is fixed only for instances made with this constructor. The other two
        // constructors take the source from the base class.
        mSource = 32;
    }

    public DetailSinaStreamItem(final Cursor cursor) {
        super(cursor);
        // Index -1 means the query did not select location_id. A null value means no place was
        // joined for this row.
        if (cursor.getColumnIndex("location_id") > -1 && cursor.getString(cursor.getColumnIndex("location_id")) != null) {
            mContentLocation = new SocialNetworkLocation(cursor);
        }
    }

    public DetailSinaStreamItem(final Parcel parcel) {
        super(parcel);
        // A null place written by writeToParcel reads back as null here.
        mContentLocation = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mContentLocation, 0);
    }

    public SocialNetworkLocation getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(SocialNetworkLocation value) {
        mContentLocation = value;
    }
}
