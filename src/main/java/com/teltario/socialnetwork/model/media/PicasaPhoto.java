/*
 * Represents a Picasa photo that carries an extra awesome id. The default constructor sets the
 * source to 128, the cursor constructor reads a Picasa user author id and the awesome id from
 * optional columns, and the parcel methods append the awesome id after the superclass fields.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailPicasaUser;

public class PicasaPhoto extends SocialNetworkPhoto {
    protected String mAwesomeId;
    public PicasaPhoto() {
        mSource = 128;
    }
    public PicasaPhoto(Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("author_id");
        // Builds an author holding only its id, and only when the author_id column is present.
        if (column > -1) {
            mAuthor = new DetailPicasaUser();
            ((DetailPicasaUser)mAuthor).setId(cursor.getString(column));
        }
        // The awesome id comes from the ph_data1 column and stays null when that column is absent.
        column = cursor.getColumnIndex("ph_data1");
        if (column > -1) {
            mAwesomeId = cursor.getString(column);
        }
    }
    /**
     * Reads the superclass fields, then the awesome id written by writeToParcel.
     */
    public PicasaPhoto(Parcel in) {
        super(in);
        mAwesomeId = in.readString();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Must remain the last write so that it lines up with the final read in the Parcel
        // constructor.
        dest.writeString(mAwesomeId);
    }
    public static final Parcelable.Creator<PicasaPhoto> CREATOR 
        = new Parcelable.Creator<PicasaPhoto>() {
        public PicasaPhoto[] newArray(int size) {
            return new PicasaPhoto[size];
        }
        @Override
        public PicasaPhoto createFromParcel(Parcel source) {
            return new PicasaPhoto(source);
        }
    };
    public String getAwesomeId() {
        return mAwesomeId;
    }
    public void setAwesomeId(String mAwesomeId) {
        this.mAwesomeId = mAwesomeId;
    }
}
