/*
 * Extends SocialNetworkPhoto with a like count, taken from the ph_data3 column and carried as the
 * last int of its parcel. Both the no-argument and the id constructors set mSource to 1.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailFacebookUser;

public class FacebookPhoto extends SocialNetworkPhoto {
    protected int mLikeCount;
    public FacebookPhoto() {
        // As in FacebookVideo, only the no-argument constructor sets mSource here.
        mSource = 1;
    }
    public FacebookPhoto(String id) {
        super(id);
        mSource = 1;
    }
    public FacebookPhoto(Cursor cursor) {
        super(cursor);
        // Each column is optional: author_id gives the author, ph_data3 the like count.
        int column = cursor.getColumnIndex("author_id");
        if (column > -1) {
            // Assigned after super(cursor), so this id-only DetailFacebookUser takes the place of
            // any author that the superclass constructor built from the row.
            mAuthor = new DetailFacebookUser();
            ((DetailFacebookUser)mAuthor).setId(cursor.getString(column));
        }
        column = cursor.getColumnIndex("ph_data3");
        if (column > -1) {
            // Read as an int; with no ph_data3 column the count stays 0.
            mLikeCount = cursor.getInt(column);
        }
    }
    /**
     * mLikeCount is read after all superclass fields, the position writeToParcel puts it in.
     */
    public FacebookPhoto(Parcel in) {
        super(in);
        mLikeCount = in.readInt();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mLikeCount);
    }
    /**
     * Needed so that a parcel written by this class is read back as FacebookPhoto. The base
     * creator would build a SocialNetworkPhoto and leave the trailing like count unread.
     */
    public static final Parcelable.Creator<FacebookPhoto> CREATOR 
        = new Parcelable.Creator<FacebookPhoto>() {
        public FacebookPhoto[] newArray(int size) {
            return new FacebookPhoto[size];
        }
        @Override
        public FacebookPhoto createFromParcel(Parcel source) {
            return new FacebookPhoto(source);
        }
    };
    public void setLikeCount(int likeCount){
        mLikeCount = likeCount;
    }
    public int getLikeCount(){
        return mLikeCount;
    }
}
