/*
 * Reports whether an operation from a given source succeeded, as a Parcelable result object.
 */
package com.teltario.socialnetwork.callback;

import android.os.Parcel;
import android.os.Parcelable;

public class ResponseBoolean  implements Parcelable {
    protected int mSource;
    protected boolean mIsSuccess;
    protected int mStateCode;

    public ResponseBoolean(int source, int stateCode) {
        this.mSource = source;
        this.mStateCode = stateCode;
        // Success is derived only from the state code: 1 gives true, and any other value, such as
        // 0 or -1, gives false.
        this.mIsSuccess = (stateCode == 1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mSource);
        // The boolean travels as an int, and readFromParcel must read the fields back in exactly
        // this order: source, success flag, state code.
        dest.writeInt(mIsSuccess ? 1 : 0);
        dest.writeInt(mStateCode);
    }

    public ResponseBoolean(Parcel in)
    {
        readFromParcel(in);
    }

    void readFromParcel(Parcel in)
    {
        mSource = in.readInt();
        mIsSuccess = (in.readInt() == 1 ? true : false);
        mStateCode = in.readInt();
    }
    public static final Parcelable.Creator<ResponseBoolean> CREATOR =
            new Parcelable.Creator<ResponseBoolean>() {
                public ResponseBoolean createFromParcel(Parcel in) {
                    return new ResponseBoolean(in);
                }

                public ResponseBoolean[] newArray(int size) {
                    return new ResponseBoolean[size];
                }
            };

}
