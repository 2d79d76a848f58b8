/*
 * Specialises BaseTimeLimitation for stream queries, which use a time window and a quantity. The
 * ids are fixed to "NO_USE" and limit and offset are fixed to Integer.MIN_VALUE. Instances come
 * either from the three-argument constructor or from a Parcel through CREATOR.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

// Id, limit and offset bounds do not apply to streams; these setters ignore their argument.
public class StreamTimeLimitation extends BaseTimeLimitation {

    public StreamTimeLimitation(long beginTime, long endTime, int quantity) {
        // These calls run inside the constructor, so they dispatch to this class's overrides.
        // setBeginTime, setEndTime and setQuantity are not overridden, so they keep the caller's
        // values.
        setBeginTime(beginTime);
        setEndTime(endTime);
        setQuantity(quantity);

        // The overrides below ignore these arguments and store the same placeholders anyway.
        setBeginId("NO_USE");
        setEndId("NO_USE");
        setLimit(Integer.MIN_VALUE);
        setOffset(Integer.MIN_VALUE);
    }

    public StreamTimeLimitation(Parcel toBeBuilded) {
        super(toBeBuilded);
    }

    @Override
    public void setBeginId(String beginId) {
        super.setBeginId("NO_USE");
    }

    @Override
    public void setEndId(String endId) {
        super.setEndId("NO_USE");
    }

    @Override
    public void setLimit(int limit) {
        super.setLimit(Integer.MIN_VALUE);
    }

    @Override
    public void setOffset(int offset) {
        super.setOffset(Integer.MIN_VALUE);
    }

    public static final Parcelable.Creator<StreamTimeLimitation> CREATOR = new Parcelable.Creator<StreamTimeLimitation>() {
        @Override
        public StreamTimeLimitation createFromParcel(Parcel readin) {
            return new StreamTimeLimitation(readin);
        }

        @Override
        public StreamTimeLimitation[] newArray(int size) {
            return new StreamTimeLimitation[size];
        }
    };
}
