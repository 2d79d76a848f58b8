/*
 * Specialises BaseTimeLimitation for photo queries, so limit and offset are the only values a
 * caller can set, while the other setters store fixed placeholders. The only constructor takes a
 * Parcel, so instances are rebuilt through CREATOR.
 */
package com.teltario.socialnetwork.parameter.limitation;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.parameter.BaseTimeLimitation;

// Time, id and quantity bounds do not apply to photos; these setters ignore their argument.
public class PhotoTimeLimitation extends BaseTimeLimitation {

    public PhotoTimeLimitation(Parcel toBeBuilded) {
        super(toBeBuilded);
    }

    @Override
    public void setBeginTime(long beginTime) {
        // -2147483648L is Integer.MIN_VALUE widened to long, the same marker setQuantity stores.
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

    public static final Parcelable.Creator<PhotoTimeLimitation> CREATOR = new Parcelable.Creator<PhotoTimeLimitation>() {
        @Override
        public PhotoTimeLimitation createFromParcel(Parcel readin) {
            // Reading goes through the base readFromParcel, which does not call these setters, so
            // parcelled values are kept exactly as written.
            return new PhotoTimeLimitation(readin);
        }

        @Override
        public PhotoTimeLimitation[] newArray(int size) {
            return new PhotoTimeLimitation[size];
        }
    };

}
