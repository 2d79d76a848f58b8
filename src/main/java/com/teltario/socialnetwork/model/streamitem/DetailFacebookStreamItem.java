/*
 * Extends FacebookStreamItem with a place, comments, likers and a recipient. The cursor
 * constructor fills only the place. Comments and likers start empty and are filled in place
 * through the getters' live lists, and the recipient is set through setRecipient. After the
 * FacebookStreamItem fields, the parcel holds place, comments, likers and recipient, and both
 * parcel methods must keep that order.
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
 * Facebook stream item with its place (si_data5, joined from locations), comments, likers and recipient.
 */
public class DetailFacebookStreamItem extends FacebookStreamItem {
    public static final Parcelable.Creator<DetailFacebookStreamItem> CREATOR = new Parcelable.Creator<DetailFacebookStreamItem>() {
        @Override
        public DetailFacebookStreamItem[] newArray(final int size) {
            return new DetailFacebookStreamItem[size];
        }

        @Override
        public DetailFacebookStreamItem createFromParcel(final Parcel parcel) {
            return new DetailFacebookStreamItem(parcel);
        }
    };

    protected SocialNetworkLocation mContentLocation;
    /**
     * Created at declaration so getComments never returns null and readList has a list to append
     * into. The getter hands out this same list, so callers fill it directly.
     */
    protected List<SocialNetworkComment> mComments = new ArrayList<SocialNetworkComment>();
    protected List<SocialNetworkUser> mLikers = new ArrayList<SocialNetworkUser>();
    protected SocialNetworkUser mRecipient;

    /**
     * The implicit super() call already runs FacebookStreamItem's no-arg constructor, which
     * assigns the same value 1.
     */
    public DetailFacebookStreamItem() {
        mSource = 1;
    }

    public DetailFacebookStreamItem(final Cursor cursor) {
        super(cursor);
        // The column check comes first because a missing column gives index -1. A present but null
        // location_id means no place was joined for this row, which leaves mContentLocation null.
        if (cursor.getColumnIndex("location_id") > -1 && cursor.getString(cursor.getColumnIndex("location_id")) != null) {
            mContentLocation = new SocialNetworkLocation(cursor);
        }
    }

    public DetailFacebookStreamItem(final Parcel parcel) {
        super(parcel);
        mContentLocation = parcel.readParcelable(getClass().getClassLoader());
        // Field initializers run after super(parcel) returns, so mComments and mLikers already
        // exist and readList appends into them.
        parcel.readList(mComments, getClass().getClassLoader());
        parcel.readList(mLikers, getClass().getClassLoader());
        mRecipient = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(mContentLocation, 0);
        dest.writeList(mComments);
        dest.writeList(mLikers);
        dest.writeParcelable(mRecipient, 0);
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

    public SocialNetworkUser getRecipient() {
        return mRecipient;
    }

    public void setRecipient(SocialNetworkUser value) {
        mRecipient = value;
    }
}
