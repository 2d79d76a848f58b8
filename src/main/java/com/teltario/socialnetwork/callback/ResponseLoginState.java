/*
 * Holds one source's login state and account name and moves it through a Parcel.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseLoginState implements Parcelable {
    public int mSource;
    public int mLoginState;
    public String mAccountName;

    public ResponseLoginState(int source, int state)
    {
        // Without an account name, the constant "ACCOUNT_SINGLE" is used.
        this(source,state,"ACCOUNT_SINGLE");
    }

    public ResponseLoginState(int source, int state, String accountName)
    {
        this.mSource = source;
        this.mLoginState = state;
        this.mAccountName = accountName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSource);
        dest.writeInt(mLoginState);
        // A null name is replaced by the "NONE" marker before writing, and the field itself is
        // changed, so this object holds "NONE" afterwards.
        if(mAccountName == null)
            mAccountName = "NONE";

        dest.writeString(mAccountName);
    }

    public ResponseLoginState(Parcel in)
    {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in)
    {
        mSource = in.readInt();
        mLoginState = in.readInt();
        mAccountName = in.readString();

        // Turns the marker back into null, so an account actually named "NONE" also comes back as
        // null. The read order must match writeToParcel: source, state, name.
        if(mAccountName.equals("NONE"))
            mAccountName = null;
    }

    public static final Parcelable.Creator<ResponseLoginState> CREATOR =
            new Parcelable.Creator<ResponseLoginState>() {
                public ResponseLoginState createFromParcel(Parcel in) {
                    return new ResponseLoginState(in);
                }

                public ResponseLoginState[] newArray(int size) {
                    return new ResponseLoginState[size];
                }
            };
}
