/*
 * Extends ResponseBoolean with a post id string, which is appended after the superclass fields
 * when the object is written to a Parcel.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Outcome of a post for one source, with the new post's id ("NONE" when there is none).
 */
public class ResponsePostId extends ResponseBoolean {
    protected String mPostId;

    public ResponsePostId(int source, String postId, int stateCode) {
        super(source, stateCode);
        this.mPostId = postId;
    }

    /**
     * Reads the superclass fields first and then the id, mirroring writeToParcel. The two must
     * change together, or every later entry in a list would be read from the wrong offset.
     */
    public ResponsePostId(Parcel in) {
        super(in);
        mPostId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mPostId);
    }

    public String getPostId() {
        return mPostId;
    }

    public static final Parcelable.Creator<ResponsePostId> CREATOR =
            new Parcelable.Creator<ResponsePostId>() {
                public ResponsePostId createFromParcel(Parcel in) {
                    // PostResponse.readFromParcel calls this once for each list entry.
                    return new ResponsePostId(in);
                }

                public ResponsePostId[] newArray(int size) {
                    return new ResponsePostId[size];
                }
            };
}
