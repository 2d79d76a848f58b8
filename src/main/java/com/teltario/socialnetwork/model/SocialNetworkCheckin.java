/*
 * Records who checked in, when, and at which page, with the page name filled only if it is
 * present. The cursor constructor sets each field only when its column exists, so a narrower
 * projection leaves the rest null or 0. The parcel constructor reads the fields back in the same
 * order that writeToParcel writes them. That matching order is what ties those two methods
 * together.
 */
package com.teltario.socialnetwork.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.user.SocialNetworkUser;

/**
 * A user's check-in at a page. The cursor form reads a checkins row (checkin_id, author_id,
 * created_time, page_id, and page_name when the pages table is joined). The parcel holds the base
 * fields, then id, time, author and page.
 */
public class SocialNetworkCheckin extends SocialNetworkObject {

    public static final Parcelable.Creator<SocialNetworkCheckin> CREATOR
            = new Parcelable.Creator<SocialNetworkCheckin>() {
        public SocialNetworkCheckin[] newArray(int size) {
            return new SocialNetworkCheckin[size];
        }

        public SocialNetworkCheckin createFromParcel(Parcel in) {
            return new SocialNetworkCheckin(in);
        }
    };

    protected String mId;
    protected long mCreatedTime;
    protected SocialNetworkUser mAuthor;
    protected SocialNetworkPage mPage;

    public SocialNetworkCheckin() {
    }

    public SocialNetworkCheckin(Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("checkin_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("created_time");
        if (column > -1) {
            mCreatedTime = cursor.getLong(column);
        }
        // An author object is created whenever this column is in the projection, even if its value
        // is null, so getAuthor is non-null for any such row.
        column = cursor.getColumnIndex("author_id");
        if (column > -1) {
            mAuthor = new SocialNetworkUser();
            mAuthor.setId(cursor.getString(column));
        }
        column = cursor.getColumnIndex("page_id");
        // Unlike the author, a page is built only for a non-null page_id, so a check-in without a
        // page keeps mPage null. The page_name column is consulted only inside this branch.
        if (column > -1 && cursor.getString(column) != null) {
            mPage = new SocialNetworkPage();
            mPage.setId(cursor.getString(column));
            int nameColumn = cursor.getColumnIndex("page_name");
            if (nameColumn > -1) {
                mPage.setName(cursor.getString(nameColumn));
            }
        }
    }

    public SocialNetworkCheckin(Parcel in) {
        super(in);
        mId = in.readString();
        mCreatedTime = in.readLong();
        // Author and page are nested parcelables that may be null. Each read here matches one
        // writeParcelable call below, in the same order, using this class's loader.
        mAuthor = in.readParcelable(getClass().getClassLoader());
        mPage = in.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeLong(mCreatedTime);
        dest.writeParcelable(mAuthor, 0);
        dest.writeParcelable(mPage, 0);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long createdTime) {
        mCreatedTime = createdTime;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public SocialNetworkPage getPage() {
        return mPage;
    }

    public void setPage(SocialNetworkPage page) {
        mPage = page;
    }
}
