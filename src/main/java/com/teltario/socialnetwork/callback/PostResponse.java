/*
 * Carries the per-post outcomes for the 00000004 callback as a list of ResponsePostId. The list is
 * either copied from a caller's list or read from a Parcel, and it is written back out as a typed
 * list.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable wrapper for a list of ResponsePostId entries. The list goes out as a typed list,
 * so the entry format is set by ResponsePostId's own writeToParcel and readFromParcel.
 */
public class PostResponse implements Parcelable {
    /**
     * This is null only after the list constructor was given null. In that case writeToParcel
     * writes a length of -1, which readFromParcel on the other side turns into an empty list.
     */
    private ArrayList<ResponsePostId> mResponsePostIdList = null;


    public PostResponse()
    {
        mResponsePostIdList = new ArrayList<ResponsePostId>();
    }

    /**
     * With a null argument the list field stays null until setAllToList or readFromParcel creates
     * it.
     */
    public PostResponse(ArrayList<ResponsePostId> responseList)
    {
        if(responseList != null)
        {
            // To separate the list from acitivity
            setAllToList(responseList);
        }
    }

    /**
     * Example: after the no-argument constructor, calls with lists of 2 and then 3 entries leave 5
     * entries, in the order given.
     */
    public void setAllToList(ArrayList<ResponsePostId> responseList)
    {
        // Only the list constructor can reach here with the field still null.
        if(mResponsePostIdList == null)
        {
            mResponsePostIdList = new ArrayList<ResponsePostId>();
        }

        // Appends to any existing entries rather than replacing them. The entry objects are shared
        // with the caller's list. A null argument throws NullPointerException.
        for(ResponsePostId r : responseList)
        {
            mResponsePostIdList.add(r);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mResponsePostIdList);
    }

    public PostResponse(Parcel in)
    {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in)
    {
        // Always starts a new list, so entries held before reading are discarded.
        mResponsePostIdList = new ArrayList<ResponsePostId>();
        // readTypedList fills the new list with one ResponsePostId per entry, each built by that
        // class's CREATOR.
        in.readTypedList(mResponsePostIdList,ResponsePostId.CREATOR);
    }

    public static final Parcelable.Creator<PostResponse> CREATOR =
            new Parcelable.Creator<PostResponse>() {
                public PostResponse createFromParcel(Parcel in) {
                    // The callback Stub calls this after reading a presence flag of 1.
                    return new PostResponse(in);
                }

                public PostResponse[] newArray(int size) {
                    return new PostResponse[size];
                }
            };
}
