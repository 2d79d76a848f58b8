/*
 * Specialises the media model for videos by setting the type to VIDEO in the no-argument
 * constructor. It adds no fields of its own, so its parcel layout is exactly the base layout, and
 * it exposes the base media URL as the video URL.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SocialNetworkVideo extends SocialNetworkMedia {
    public static final Parcelable.Creator<SocialNetworkVideo> CREATOR = new Parcelable.Creator<SocialNetworkVideo>() {
        @Override
        public SocialNetworkVideo[] newArray(final int size) {
            return new SocialNetworkVideo[size];
        }

        @Override
        public SocialNetworkVideo createFromParcel(final Parcel parcel) {
            return new SocialNetworkVideo(parcel);
        }
    };

    /**
     * Replaces the UNKNOWN type set by the base constructor.
     */
    public SocialNetworkVideo() {
        super();
        this.mType = MediaType.VIDEO;
    }

    /**
     * As with photos, the type comes from the row's media_type column.
     */
    public SocialNetworkVideo(final Cursor cursor) {
        super(cursor);
    }

    public SocialNetworkVideo(final Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds nothing after the base fields, so the Parcel constructor reads nothing extra.
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }

    /**
     * Stores into the same base field that getVideoUrl and the parcel use.
     */
    public void setVideoUrl(String videoUrl) {
        mMediaUrl = videoUrl;
    }
    
    public String getVideoUrl() {
        return mMediaUrl;
    }
    
    public void setCanComment(final boolean canComment) {
        this.mCanComment = canComment;
    }
    
    public boolean getCanComment() {
        return mCanComment;
    }
}
