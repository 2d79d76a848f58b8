/*
 * Extends the base stream item directly with a place plus comment and liker lists. It has no album
 * and no recipient. Cursor rows supply only the place, while the lists start empty and are filled
 * by callers through getComments and getLikers. After the base fields, the parcel order is place,
 * comments, likers, and the reading constructor must match writeToParcel exactly.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import java.util.ArrayList;
import java.util.List;

/**
 * LinkedIn stream item with its place, comments and likers.
 */
public class DetailLinkedinStreamItem extends SocialNetworkStreamItem {
    public static final Parcelable.Creator<DetailLinkedinStreamItem> CREATOR = new Parcelable.Creator<DetailLinkedinStreamItem>() {
        @Override
        public DetailLinkedinStreamItem[] newArray(final int size) {
            return new DetailLinkedinStreamItem[size];
        }

        @Override
        public DetailLinkedinStreamItem createFromParcel(final Parcel parcel) {
            return new DetailLinkedinStreamItem(parcel);
        }
    };

    protected SocialNetworkLocation mContentLocation;
    /**
     * Initialized at declaration so the parcel constructor's readList, which runs after
     * super(parcel), appends into an existing list.
     */
    protected List<SocialNetworkComment> mComments = new ArrayList<SocialNetworkComment>();
    protected List<SocialNetworkUser> mLikers = new ArrayList<SocialNetworkUser>();

    public DetailLinkedinStreamItem() {
        // Uses the same mSource value, 256, as DetailLinkedinUser. The cursor and parcel
        // constructors do not set it here.
        mSource = 256;
    }

    public DetailLinkedinStreamItem(final Cursor cursor) {
        super(cursor);
        // Both checks are needed: a missing column gives index -1, and a null location_id leaves
        // mContentLocation null.
        if (cursor.getColumnIndex("location_id") > -1 && cursor.getString(cursor.getColumnIndex("location_id")) != null) {
            mContentLocation = new SocialNetworkLocation(cursor);
        }
    }

    public DetailLinkedinStreamItem(final Parcel parcel) {
        super(parcel);
        mContentLocation = parcel.readParcelable(getClass().getClassLoader());
        parcel.readList(mComments, getClass().getClassLoader());
        parcel.readList(mLikers, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Flags are not forwarded to the nested place. A null place is written as a null marker
        // and reads back as null.
        dest.writeParcelable(mContentLocation, 0);
        dest.writeList(mComments);
        dest.writeList(mLikers);
    }

    public SocialNetworkLocation getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(SocialNetworkLocation value) {
        mContentLocation = value;
    }

    public List<SocialNetworkComment> getComments() {
        return mComments;
    }

    public List<SocialNetworkUser> getLikers() {
        return mLikers;
    }
}
