/*
 * Carries the per-source outcomes for the 00000003 callback as a list of ResponseBoolean. The list
 * is either copied from a caller's list or read from a Parcel, and it is written back out as a
 * typed list.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcelable wrapper for a list of ResponseBoolean entries. The list goes out as a typed list,
 * so the entry format is set by ResponseBoolean's own writeToParcel and readFromParcel.
 */
public class UpdateResponse implements Parcelable {
    /**
     * This is null only after the list constructor was given null. In that case writeToParcel
     * writes a length of -1, which readFromParcel on the other side turns into an empty list.
     */
    private ArrayList<ResponseBoolean> mResponseBooleanList = null;


    public UpdateResponse()
    {
        mResponseBooleanList = new ArrayList<ResponseBoolean>();
    }

    /**
     * With a null argument the list field stays null until setAllToList or readFromParcel creates
     * it.
     */
    public UpdateResponse(ArrayList<ResponseBoolean> responseList)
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
    public void setAllToList(ArrayList<ResponseBoolean> responseList)
    {
        // Only the list constructor can reach here with the field still null.
        if(mResponseBooleanList == null)
        {
            mResponseBooleanList = new ArrayList<ResponseBoolean>();
        }

        // Appends to any existing entries rather than replacing them. The entry objects are shared
        // with the caller's list. A null argument throws NullPointerException.
        for(ResponseBoolean r : responseList)
        {
            mResponseBooleanList.add(r);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mResponseBooleanList);
    }

    public UpdateResponse(Parcel in)
    {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in)
    {
        // Always starts a new list, so entries held before reading are discarded.
        mResponseBooleanList = new ArrayList<ResponseBoolean>();
        // readTypedList fills the new list with one ResponseBoolean per entry, each built by that
        // class's CREATOR.
        in.readTypedList(mResponseBooleanList,ResponseBoolean.CREATOR);
    }

    public static final Parcelable.Creator<UpdateResponse> CREATOR =
            new Parcelable.Creator<UpdateResponse>() {
                public UpdateResponse createFromParcel(Parcel in) {
                    // The callback Stub calls this after reading a presence flag of 1.
                    return new UpdateResponse(in);
                }

                public UpdateResponse[] newArray(int size) {
                    return new UpdateResponse[size];
                }
            };
}
