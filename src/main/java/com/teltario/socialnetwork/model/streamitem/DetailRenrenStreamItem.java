/*
 * Adds a place to RenrenStreamItem, which already carries the album and photos. From a cursor, the
 * place is built only when location_id is present and non-null. In a parcel it follows all of
 * RenrenStreamItem's fields as one nested parcelable.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;

/**
 * Renren stream item with its place (si_data5, joined from locations).
 */
public class DetailRenrenStreamItem extends RenrenStreamItem {
    public static final Parcelable.Creator<DetailRenrenStreamItem> CREATOR = new Parcelable.Creator<DetailRenrenStreamItem>() {
        @Override
        public DetailRenrenStreamItem[] newArray(final int size) {
            return new DetailRenrenStreamItem[size];
        }

        @Override
        public DetailRenrenStreamItem createFromParcel(final Parcel parcel) {
            return new DetailRenrenStreamItem(parcel);
        }
    };

    protected SocialNetworkLocation mContentLocation;

    /**
     * Sets no source itself, unlike the sibling detail classes. Neither RenrenStreamItem's nor
     * SocialNetworkStreamItem's no-arg constructor assigns one either.
     */
    public DetailRenrenStreamItem() {
    }

    public DetailRenrenStreamItem(final Cursor cursor) {
        super(cursor);
        // A missing column (index -1) or a null id leaves mContentLocation null.
        if (cursor.getColumnIndex("location_id") > -1 && cursor.getString(cursor.getColumnIndex("location_id")) != null) {
            mContentLocation = new SocialNetworkLocation(cursor);
        }
    }

    public DetailRenrenStreamItem(final Parcel parcel) {
        super(parcel);
        mContentLocation = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last to match the read order in the parcel constructor; moving it would misalign
        // every field read after the album and photos.
        dest.writeParcelable(mContentLocation, 0);
    }

    public SocialNetworkLocation getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(SocialNetworkLocation value) {
        mContentLocation = value;
    }
}
