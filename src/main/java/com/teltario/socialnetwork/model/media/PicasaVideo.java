/*
 * Represents a Picasa video that carries an extra awesome id. The default constructor sets the
 * source to 128, the cursor constructor reads an author id and the awesome id from optional
 * columns, and the parcel methods append the awesome id after the superclass fields.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailPicasaUser;

public class PicasaVideo extends SocialNetworkVideo {
    protected String mAwesomeId;
    public PicasaVideo() {
        mSource = 128;
    }
    public PicasaVideo(Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("author_id");
        // Builds an author holding only its id, and only when the author_id column is present.
        if (column > -1) {
            mAuthor = new DetailPicasaUser();
            ((DetailPicasaUser)mAuthor).setId(cursor.getString(column));
        }
        // The awesome id is taken from ph_data1; if the cursor lacks that column it stays null.
        column = cursor.getColumnIndex("ph_data1");
        if (column > -1) {
            mAwesomeId = cursor.getString(column);
        }
    }
    /**
     * Reads the superclass fields, then the awesome id written by writeToParcel.
     */
    public PicasaVideo(Parcel in) {
        super(in);
        mAwesomeId = in.readString();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must stay the last write to match the final read in the Parcel constructor.
        dest.writeString(mAwesomeId);
    }
    public static final Parcelable.Creator<PicasaVideo> CREATOR 
        = new Parcelable.Creator<PicasaVideo>() {
        public PicasaVideo[] newArray(int size) {
            return new PicasaVideo[size];
        }
        @Override
        public PicasaVideo createFromParcel(Parcel source) {
            return new PicasaVideo(source);
        }
    };
    public String getAwesomeId() {
        return mAwesomeId;
    }
    public void setAwesomeId(String mAwesomeId) {
        this.mAwesomeId = mAwesomeId;
    }
}
