/*
 * Holds a time window, two id bounds and the paging numbers limit, offset and quantity, and
 * carries them across Android Parcel boundaries. writeToParcel writes the seven fields in a fixed
 * order, and the Parcel constructor reads them back in that same order through readFromParcel.
 * CREATOR is the hook the platform calls to rebuild an instance from a Parcel. The subclasses
 * reuse this layout without overriding it, so any change to the field order must be made in both
 * methods at once.
 */
package com.teltario.socialnetwork.parameter;

import android.os.Parcel;
import android.os.Parcelable;

public class BaseTimeLimitation implements Parcelable {
    /**
     * Fields start at Java defaults, which is 0 for the numbers and null for the two ids, until a
     * setter or the Parcel constructor fills them.
     */
    private long mBeginTime;
    private long mEndTime;
    private String mBeginId;
    private String mEndId;
    private int mLimit;
    private int mOffset;
    private int mQuantity;

    public BaseTimeLimitation() {
        return;
    }

    public BaseTimeLimitation(Parcel toBeBuilded) {
        readFromParcel(toBeBuilded);
    }

    /**
     * Assigns fields directly instead of through the setters, so subclass overrides that pin
     * values do not run while an object is rebuilt. The read order must match writeToParcel
     * exactly, or values shift into the wrong fields.
     */
    private void readFromParcel(Parcel toBeBuilded) {
        mBeginTime = toBeBuilded.readLong();
        mEndTime = toBeBuilded.readLong();
        mBeginId = toBeBuilded.readString();
        mEndId = toBeBuilded.readString();
        mLimit = toBeBuilded.readInt();
        mOffset = toBeBuilded.readInt();
        mQuantity = toBeBuilded.readInt();
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel toBeBuilded, int flags) {
        toBeBuilded.writeLong(mBeginTime);
        toBeBuilded.writeLong(mEndTime);
        // writeString accepts null, so ids that were never set come back as null after the round
        // trip.
        toBeBuilded.writeString(mBeginId);
        toBeBuilded.writeString(mEndId);
        toBeBuilded.writeInt(mLimit);
        toBeBuilded.writeInt(mOffset);
        toBeBuilded.writeInt(mQuantity);
    }

    public static final Parcelable.Creator<BaseTimeLimitation> CREATOR = new Parcelable.Creator<BaseTimeLimitation>() {
        @Override
        public BaseTimeLimitation createFromParcel(Parcel readin) {
            return new BaseTimeLimitation(readin);
        }

        @Override
        public BaseTimeLimitation[] newArray(int size) {
            return new BaseTimeLimitation[size];
        }
    };

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public long getBegineTime() {
        return mBeginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public void setBeginId(String beginId) {
        mBeginId = beginId;
    }

    public void setEndId(String endId) {
        mEndId = endId;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public int getQuantity() {
        return mQuantity;
    }
}
