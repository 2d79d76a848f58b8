/*
 * An immutable value: a constructor sets the fields once, and only getters expose them. It crosses
 * process boundaries as two ints and a string, written and read in the same order, so the parcel
 * constructor and writeToParcel must change together.
 */
package com.teltario.socialnetwork.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version of the client framework or the service: major, minor and release date.
 */
public class Version implements Parcelable {
    private int mMajor;
    private int mMinor;
    private String mReleaseDate;

    public Version(int major, int minor, String releaseDate) {
        mMajor = major;
        mMinor = minor;
        mReleaseDate = releaseDate;
    }

    /**
     * Reads major, then minor, then the release date. Swapping the two int reads would silently
     * exchange major and minor, since both are plain ints.
     */
    public Version(Parcel in) {
        mMajor = in.readInt();
        mMinor = in.readInt();
        mReleaseDate = in.readString();
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public String getReleaseDate() {
        return mReleaseDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeString(mReleaseDate);
    }

    public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
        public Version createFromParcel(Parcel in) {
            return new Version(in);
        }

        public Version[] newArray(int size) {
            return new Version[size];
        }
    };
}
