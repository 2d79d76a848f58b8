/*
 * Models a Facebook video with a length and a like count on top of the shared video fields, filled
 * from a cursor row or a parcel. The default constructor sets the source to 1, and the cursor
 * constructor attaches a Facebook user author that carries only the author id.
 */
package com.teltario.socialnetwork.model.media;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.DetailFacebookUser;

public class FacebookVideo extends SocialNetworkVideo {
    protected int mLength;
    protected int mLikeCount;
    public FacebookVideo() {
        mSource = 1;
    }
    public FacebookVideo(Cursor cursor) {
        super(cursor);
        // Each optional column is looked up by name; -1 means the column is absent, so the field
        // keeps the value it already had, null or 0 for the fields declared here.
        int column = cursor.getColumnIndex("author_id");
        if (column > -1) {
            // The author is created with only its id filled from the row.
            mAuthor = new DetailFacebookUser();
            ((DetailFacebookUser)mAuthor).setId(cursor.getString(column));
        }
        column = cursor.getColumnIndex("ph_data3");
        if (column > -1) {
            mLikeCount = cursor.getInt(column);
        }
        column = cursor.getColumnIndex("ph_data10");
        if (column > -1) {
            mLength = cursor.getInt(column);
        }
    }
    public FacebookVideo(Parcel in) {
        super(in);
        // Reads the length before the like count, the same order writeToParcel uses.
        mLength = in.readInt();
        mLikeCount = in.readInt();
    }
    public int describeContents() {
        return 0;
    }
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mLength);
        dest.writeInt(mLikeCount);
    }
    public static final Parcelable.Creator<FacebookVideo> CREATOR 
        = new Parcelable.Creator<FacebookVideo>() {
        public FacebookVideo[] newArray(int size) {
            return new FacebookVideo[size];
        }
        @Override
        public FacebookVideo createFromParcel(Parcel source) {
            return new FacebookVideo(source);
        }
    };
    public void setLength(int length){
        mLength = length;
    }
    public int getLength(){
        return mLength;
    }
    public void setLikeCount(int likeCount){
        mLikeCount = likeCount;
    }
    public int getLikeCount(){
        return mLikeCount;
    }
}
