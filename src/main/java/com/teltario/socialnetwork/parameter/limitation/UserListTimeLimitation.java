/*
 * The constructor sets limit and offset, then routes the other five bounds through overridden
 * setters. Whatever is passed, times become -2147483648L, ids become NO_USE and quantity becomes
 * Integer.MIN_VALUE.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

// Only limit and offset bound this list; the other setters ignore their argument.
public class UserListTimeLimitation extends BaseTimeLimitation {

    public UserListTimeLimitation(int limit, int offset) {
        setLimit(limit);
        setOffset(offset);
        // The 0L here has no effect on the stored value, because the overridden setBeginTime
        // always stores the sentinel.
        setBeginTime(0L);
        setEndTime(0L);
        setBeginId("NO_USE");
        setEndId("NO_USE");
        setQuantity(Integer.MIN_VALUE);
    }

    /**
     * The parcel form defers entirely to BaseTimeLimitation, and CREATOR uses it to rebuild an
     * instance.
     */
    public UserListTimeLimitation(Parcel toBeBuilded) {
        super(toBeBuilded);
    }

    @Override
    public void setBeginTime(long beginTime) {
        super.setBeginTime(-2147483648L);
    }

    @Override
    public void setEndTime(long endTime) {
        super.setEndTime(-2147483648L);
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
    public void setQuantity(int quantity) {
        super.setQuantity(Integer.MIN_VALUE);
    }

    public static final Parcelable.Creator<UserListTimeLimitation> CREATOR = new Parcelable.Creator<UserListTimeLimitation>() {
        @Override
        public UserListTimeLimitation createFromParcel(Parcel readin) {
            return new UserListTimeLimitation(readin);
        }

        @Override
        public UserListTimeLimitation[] newArray(int size) {
            return new UserListTimeLimitation[size];
        }
    };

}
