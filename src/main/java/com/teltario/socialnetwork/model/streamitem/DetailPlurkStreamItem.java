/*
 * Adds only a comment list to the base stream item. The cursor form never fills it, so comments
 * arrive through getComments or through a parcel. The list is written after all the base fields
 * and read back from the same position.
 */
package com.teltario.socialnetwork.model.streamitem;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import java.util.ArrayList;
import java.util.List;

/**
 * Plurk stream item with its comments.
 */
public class DetailPlurkStreamItem extends SocialNetworkStreamItem {
    public static final Parcelable.Creator<DetailPlurkStreamItem> CREATOR = new Parcelable.Creator<DetailPlurkStreamItem>() {
        @Override
        public DetailPlurkStreamItem[] newArray(final int size) {
            return new DetailPlurkStreamItem[size];
        }

        @Override
        public DetailPlurkStreamItem createFromParcel(final Parcel parcel) {
            return new DetailPlurkStreamItem(parcel);
        }
    };

    /**
     * Never null, and there is no setter: both readList and callers append into this one list.
     */
    protected List<SocialNetworkComment> mComments = new ArrayList<SocialNetworkComment>();

    public DetailPlurkStreamItem() {
        // Uses the same mSource value, 4, as PlurkNotification and DetailPlurkUser.
        mSource = 4;
    }

    public DetailPlurkStreamItem(final Cursor cursor) {
        super(cursor);
    }

    public DetailPlurkStreamItem(final Parcel parcel) {
        super(parcel);
        parcel.readList(mComments, getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeList(mComments);
    }

    public List<SocialNetworkComment> getComments() {
        return mComments;
    }
}
