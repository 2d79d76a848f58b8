package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A wrapper of {@link com.teltario.socialnetwork.model.SocialNetworkJob} for detail information other than list information.
 */
public class DetailSocialNetworkJob extends SocialNetworkJob {

    /**
     * Parcelable member field.
     */
    public static final Parcelable.Creator<DetailSocialNetworkJob> CREATOR
            = new Parcelable.Creator<DetailSocialNetworkJob>() {
        public DetailSocialNetworkJob[] newArray(int size) {
            return new DetailSocialNetworkJob[size];
        }

        public DetailSocialNetworkJob createFromParcel(Parcel in) {
            return new DetailSocialNetworkJob(in);
        }
    };

    /**
     * Passes this class's simple name as the class type, which SocialNetworkJob.readFromParcel
     * checks before reading a trailing id.
     */
    public DetailSocialNetworkJob() {
        super(DetailSocialNetworkJob.class.getSimpleName());
    }

    /**
     * SocialNetworkJob.readFromParcel already reads the trailing id, seeing this class type.
     */
    public DetailSocialNetworkJob(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after all SocialNetworkJob fields.
        dest.writeString(mId);
    }

    public void setId(String id) {
        mId = id;
    }

}
