/*
 * Carries a list of per-source login states across an Android Parcel, for example inside an
 * Intent. The list is written with writeTypedList and rebuilt through ResponseLoginState.CREATOR,
 * so each element's own parcel order decides the bytes between entries.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CurrentLoginResponse implements Parcelable {
    /**
     * Stays null when the list constructor gets null; setAllToList creates it on first use.
     */
    private ArrayList<ResponseLoginState> mResponseLoginStateList = null;


    public CurrentLoginResponse()
    {
        mResponseLoginStateList = new ArrayList<ResponseLoginState>();
    }

    public CurrentLoginResponse(ArrayList<ResponseLoginState> responseLoginStateList)
    {
        if(responseLoginStateList != null)
        {
            // To separate the list from acitivity
            setAllToList(responseLoginStateList);
        }
    }

    /**
     * Appends rather than replaces, so calling it twice keeps both batches; the list object is
     * new, but its elements are shared with the caller's list.
     */
    public void setAllToList(ArrayList<ResponseLoginState> responseLoginStateList)
    {
        if(mResponseLoginStateList == null)
        {
            mResponseLoginStateList = new ArrayList<ResponseLoginState>();
        }

        for(ResponseLoginState r : responseLoginStateList)
        {
            mResponseLoginStateList.add(r);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mResponseLoginStateList);
    }

    public CurrentLoginResponse(Parcel in)
    {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in)
    {
        // readTypedList needs a non-null list to fill, so a fresh one is created before reading.
        mResponseLoginStateList = new ArrayList<ResponseLoginState>();
        in.readTypedList(mResponseLoginStateList,ResponseLoginState.CREATOR);
    }

    public static final Parcelable.Creator<CurrentLoginResponse> CREATOR =
            new Parcelable.Creator<CurrentLoginResponse>() {
                public CurrentLoginResponse createFromParcel(Parcel in) {
                    return new CurrentLoginResponse(in);
                }

                public CurrentLoginResponse[] newArray(int size) {
                    return new CurrentLoginResponse[size];
                }
            };
}
