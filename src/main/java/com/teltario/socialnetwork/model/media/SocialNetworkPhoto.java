/*
 * Specialises the media model for photos by fixing the type to PHOTO in the no-argument
 * constructor. It adds a recent-photo flag that is appended to the base parcel data, and it
 * exposes the base media URL and path under photo names.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkPhoto extends SocialNetworkMedia {
    public static final Parcelable.Creator<SocialNetworkPhoto> CREATOR = new Parcelable.Creator<SocialNetworkPhoto>() {
        @Override
        public SocialNetworkPhoto[] newArray(final int size) {
            return new SocialNetworkPhoto[size];
        }

        @Override
        public SocialNetworkPhoto createFromParcel(final Parcel parcel) {
            return new SocialNetworkPhoto(parcel);
        }
    };
    protected boolean mIsRecentPhoto;

    /**
     * Replaces the UNKNOWN type the base constructor sets.
     */
    public SocialNetworkPhoto() {
        super();
        this.mType = MediaType.PHOTO;
    }

    /**
     * The type here comes only from the row's media_type column, not from this class.
     */
    public SocialNetworkPhoto(final Cursor cursor) {
        super(cursor);
    }

    /**
     * The implicit base constructor runs first, so the type stays UNKNOWN and only the id is set.
     */
    public SocialNetworkPhoto(final String id) {
        mId = id;
    }

    public SocialNetworkPhoto(final Parcel parcel) {
        // The flag is read after all base fields because writeToParcel appends it after
        // super.writeToParcel.
        super(parcel);
        mIsRecentPhoto = parcel.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mIsRecentPhoto ? 1 : 0);
    }

    /**
     * Writes the shared base field, so a later setPhotoUrl or setPhotoPath call replaces whatever
     * was stored there.
     */
    public void setPhotoPath(String photoPath) {
        mMediaPath = photoPath;
    }

    public void setPhotoUrl(String photoUrl) {
        mMediaUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return mMediaUrl;
    }

    /**
     * The flag is set only when the object is rebuilt from a parcel.
     */
    public boolean getIsRecentPhoto() {
        return mIsRecentPhoto;
    }

    public void setCanLike(boolean canLike) {
        this.mCanLike = canLike;
    }

    public void setCanComment(final boolean canComment) {
        this.mCanComment = canComment;
    }

    public boolean getCanComment() {
        return mCanComment;
    }
}
