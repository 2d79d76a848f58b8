/*
 * Keeps membership as a single string that both constructors and the setter pass through
 * unchanged, so no splitting happens here. Each cursor column is optional, and a missing one
 * leaves its field null. There is no setter for the id, so within this class only the cursor
 * constructor gives it a value.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend list. The cursor form reads a friend_groups row (group_id, group_name, member_ids, the
 * member ids joined by commas). The parcel holds the base fields, then name and member ids; the id
 * travels only with DetailSocialNetworkFriendGroup.
 */
public class SocialNetworkFriendGroup extends SocialNetworkObject {

    public static final Parcelable.Creator<SocialNetworkFriendGroup> CREATOR
            = new Parcelable.Creator<SocialNetworkFriendGroup>() {
        public SocialNetworkFriendGroup[] newArray(int size) {
            return new SocialNetworkFriendGroup[size];
        }

        public SocialNetworkFriendGroup createFromParcel(Parcel in) {
            return new SocialNetworkFriendGroup(in);
        }
    };

    protected String mId;
    protected String mName;
    protected String mMemberIds;

    public SocialNetworkFriendGroup() {
    }

    public SocialNetworkFriendGroup(Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("group_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("group_name");
        if (column > -1) {
            mName = cursor.getString(column);
        }
        column = cursor.getColumnIndex("member_ids");
        if (column > -1) {
            mMemberIds = cursor.getString(column);
        }
    }

    /**
     * The two reads here mirror the two writes in writeToParcel. A new field must be added at the
     * same position in both methods, or every later value is read from the wrong slot.
     */
    public SocialNetworkFriendGroup(Parcel in) {
        super(in);
        mName = in.readString();
        mMemberIds = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mName);
        dest.writeString(mMemberIds);
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * Returns the raw joined string as stored, for example "a,b,c" for three members. It is null
     * when no column or setter supplied it.
     */
    public String getMemberIds() {
        return mMemberIds;
    }

    public void setMemberIds(String memberIds) {
        mMemberIds = memberIds;
    }
}
