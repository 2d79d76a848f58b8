/*
 * Models a social network event that can be built from a database Cursor, from a Parcel, through
 * setters, or as a birthday with a recurrence rule through the four-argument constructor. The
 * Cursor constructor reads only the columns the cursor has and leaves defaults for the rest: times
 * 0, strings and creator null, status UNKNOWN, category NORMAL. The Parcel constructor and
 * writeToParcel handle the fields in one shared order after the superclass part, so a field added
 * to one must go in the same place in the other.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * A model class represent the event in social network.
 */
public class SocialNetworkEvent extends SocialNetworkObject {

    /**
     * Lets Android rebuild events from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<SocialNetworkEvent> CREATOR
            = new Parcelable.Creator<SocialNetworkEvent>() {
        public SocialNetworkEvent[] newArray(int size) {
            return new SocialNetworkEvent[size];
        }

        public SocialNetworkEvent createFromParcel(Parcel in) {
            return new SocialNetworkEvent(in);
        }
    };

    /**
     * Category of event.
     */
    public enum EventCategory {
        BIRTHDAY, NORMAL
    }

    /**
     * Only the birthday constructor and parcel reading set BIRTHDAY; the Cursor constructor never
     * reads a category.
     */
    protected EventCategory mCategory = EventCategory.NORMAL;

    public enum AttendStatus {
        UNKNOWN, ATTENDING, UNSURE, DECLINED, NOT_REPLIED
    }

    protected AttendStatus mAttendStatus = AttendStatus.UNKNOWN;

    protected long mEndTime;

    protected long mStartTime;

    protected String mLocation;

    protected String mName;

    protected String mId;

    protected SocialNetworkUser mCreator;

    /**
     * Set only by the birthday constructor or by parcel reading; there is no setter.
     */
    protected String mRecurrenceRule;

    public SocialNetworkEvent() {}

    public SocialNetworkEvent(Cursor cursor) {
        super(cursor);

        int columnId = -1;

        // getColumnIndex returns -1 for a missing column, so each field is read only when its
        // column exists.
        columnId = cursor.getColumnIndex("end_time");

        if (columnId > -1) {
            mEndTime = cursor.getLong(columnId);
        }

        columnId = cursor.getColumnIndex("start_time");

        if (columnId > -1) {
            mStartTime = cursor.getLong(columnId);
        }

        columnId = cursor.getColumnIndex("event_name");

        if (columnId > -1) {
            mName = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("event_id");

        if (columnId > -1) {
            mId  = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("location_name");

        if (columnId > -1) {
            mLocation = cursor.getString(columnId);
        }

        columnId = cursor.getColumnIndex("attend_status");

        if (columnId > -1) {
            // The column must hold an AttendStatus constant name such as "ATTENDING"; any other
            // text makes valueOf throw IllegalArgumentException.
            mAttendStatus = AttendStatus.valueOf(cursor.getString(columnId));
        }

        columnId = cursor.getColumnIndex("creator_id");

        if (columnId > -1) {
            // The row gives only the creator's id, so a bare SocialNetworkUser carries it.
            mCreator = new SocialNetworkUser();
            mCreator.setId(cursor.getString(columnId));
        }
    }

    /**
     * Reads every field written by writeToParcel, in the same order.
     */
    public SocialNetworkEvent(Parcel in) {
        super(in);
        mEndTime = in.readLong();
        mStartTime = in.readLong();
        mLocation = in.readString();
        mName = in.readString();
        mId = in.readString();
        // The enums travel as Serializable, and the creator travels through readValue with its
        // class loader, which also restores a null creator.
        mCategory = (EventCategory) in.readSerializable();
        mAttendStatus = (AttendStatus) in.readSerializable();
        mCreator = (SocialNetworkUser) in.readValue(SocialNetworkUser.class.getClassLoader());
        mRecurrenceRule = in.readString();
    }

    /**
     * Birthday events get category BIRTHDAY, with end time 0 and location null because no values
     * are given for them.
     */
    public SocialNetworkEvent(String eventId, String name, long startTime, String rrule) {
        this.mId = eventId;
        this.mName = name;
        this.mStartTime = startTime;
        this.mCategory = EventCategory.BIRTHDAY;
        this.mRecurrenceRule = rrule;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mEndTime);
        dest.writeLong(mStartTime);
        dest.writeString(mLocation);
        dest.writeString(mName);
        dest.writeString(mId);
        dest.writeSerializable(mCategory);
        dest.writeSerializable(mAttendStatus);
        // writeValue accepts null, so an event without a creator can still be written.
        dest.writeValue(mCreator);
        dest.writeString(mRecurrenceRule);
    }

    /**
     * Sets end time. The time format is milliseconds since epoch (UTC).
     *
     * @param time The timestamp of end time.
     */
    public void setEndTime(long time) {
        mEndTime = time;
    }

    public long getEndTime() {
        return mEndTime;
    }

    /**
     * Sets start time. The time format is milliseconds since epoch (UTC).
     *
     * @param time The timestamp of start time.
     */
    public void setStartTime(long time) {
        mStartTime = time;
    }

    public long getStartTime() {
        return mStartTime;
    }

    /**
     * Gets the category of this event.
     *
     * @return Category of this event.
     *
     * @see com.teltario.socialnetwork.model.SocialNetworkEvent.EventCategory
     */
    public EventCategory getCategory() {
        return mCategory;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getRecurrenceRule() {
        return mRecurrenceRule;
    }

    public void setAttendStatus(AttendStatus status) {
        mAttendStatus = status;
    }

    public AttendStatus getAttendStatus() {
        return mAttendStatus;
    }

    public void setCreator(SocialNetworkUser creator) {
        mCreator = creator;
    }

    /**
     * For an event read from a Cursor, this user holds only an id.
     */
    public SocialNetworkUser getCreator() {
        return mCreator;
    }


}
