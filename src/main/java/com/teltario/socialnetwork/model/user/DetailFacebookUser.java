/*
 * Extends SocialNetworkUser with a cover image, a recent photo, a hometown and a partner; each
 * image has a remote url and a local path. The cursor reads only the two urls, the hometown's name
 * and the partner's id. The paths are set later through setters and are kept only through parcels.
 * The two hasSame methods return true only when both the url and the user id match.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkLocation;

/**
 * Facebook user with cover, recent photo, hometown and partner. From a cursor: us_data1 cover
 * url, us_data2 recent photo url, us_data3 hometown name, us_data4 partner id. The parcel adds,
 * after the user fields, cover url and path, recent photo url and path, hometown and partner.
 */
public class DetailFacebookUser extends SocialNetworkUser {
    public static final Parcelable.Creator<DetailFacebookUser> CREATOR = new Parcelable.Creator<DetailFacebookUser>() {
        @Override
        public DetailFacebookUser[] newArray(final int size) {
            return new DetailFacebookUser[size];
        }

        @Override
        public DetailFacebookUser createFromParcel(final Parcel parcel) {
            return new DetailFacebookUser(parcel);
        }
    };

    protected String mCoverUrl;
    protected String mCoverPath;
    protected String mRecentPhotoUrl;
    protected String mRecentPhotoPath;
    protected SocialNetworkLocation mHometown;
    protected SocialNetworkUser mPartner;

    public DetailFacebookUser() {
        // Uses mSource 1, the same value the Facebook stream item classes use.
        mSource = 1;
    }

    public DetailFacebookUser(final Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("us_data1");
        if (column > -1) {
            // Stored even when null, so an absent cover just leaves the url null. Hometown and
            // partner, by contrast, are not built at all for a null value.
            mCoverUrl = cursor.getString(column);
        }
        column = cursor.getColumnIndex("us_data2");
        if (column > -1) {
            mRecentPhotoUrl = cursor.getString(column);
        }
        column = cursor.getColumnIndex("us_data3");
        // The hometown is built only for a non-null name and holds nothing but that name.
        if (column > -1 && cursor.getString(column) != null) {
            mHometown = new SocialNetworkLocation();
            mHometown.setName(cursor.getString(column));
        }
        column = cursor.getColumnIndex("us_data4");
        // Only the partner's id is known from this row; no other partner field is set.
        if (column > -1 && cursor.getString(column) != null) {
            mPartner = new SocialNetworkUser();
            mPartner.setId(cursor.getString(column));
        }
    }

    public DetailFacebookUser(final Parcel parcel) {
        // Reads after the SocialNetworkUser fields, in the exact order writeToParcel writes them.
        // A mismatch would shift every following field.
        super(parcel);
        mCoverUrl = parcel.readString();
        mCoverPath = parcel.readString();
        mRecentPhotoUrl = parcel.readString();
        mRecentPhotoPath = parcel.readString();
        mHometown = parcel.readParcelable(getClass().getClassLoader());
        mPartner = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mCoverUrl);
        dest.writeString(mCoverPath);
        dest.writeString(mRecentPhotoUrl);
        dest.writeString(mRecentPhotoPath);
        dest.writeParcelable(mHometown, 0);
        dest.writeParcelable(mPartner, 0);
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public void setCoverUrl(String coverUrl) {
        mCoverUrl = coverUrl;
    }

    public String getCoverPath() {
        return mCoverPath;
    }

    public void setCoverPath(String coverPath) {
        mCoverPath = coverPath;
    }

    public String getRecentPhotoUrl() {
        return mRecentPhotoUrl;
    }

    public void setRecentPhotoUrl(String recentPhotoUrl) {
        mRecentPhotoUrl = recentPhotoUrl;
    }

    public String getRecentPhotoPath() {
        return mRecentPhotoPath;
    }

    public void setRecentPhotoPath(String recentPhotoPath) {
        mRecentPhotoPath = recentPhotoPath;
    }

    public SocialNetworkLocation getHometown() {
        return mHometown;
    }

    public void setHometown(SocialNetworkLocation hometown) {
        mHometown = hometown;
    }

    public SocialNetworkUser getPartner() {
        return mPartner;
    }

    public void setPartner(SocialNetworkUser partner) {
        mPartner = partner;
    }

    public boolean hasSameCoverUrl(final DetailFacebookUser user) {
        // Example: two users that both have id "7" and cover url "c" match. The same url under a
        // different id, or a null url or id on this user, gives false.
        return user != null && mCoverUrl != null && mCoverUrl.equals(user.getCoverUrl())
                && mId != null && mId.equals(user.getId());
    }

    public boolean hasSameRecentPhotoUrl(final DetailFacebookUser user) {
        // Same rule as hasSameCoverUrl, applied to the recent photo url instead of the cover url.
        return user != null && mRecentPhotoUrl != null
                && mRecentPhotoUrl.equals(user.getRecentPhotoUrl())
                && mId != null && mId.equals(user.getId());
    }
}
