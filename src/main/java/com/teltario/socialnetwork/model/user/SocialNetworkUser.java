/*
 * Holds one user's profile fields and moves them between a database row read through a Cursor, a
 * Parcel, and plain getters and setters. Subclasses call the cursor and parcel constructors first
 * and then read their own extras, so the base order must stay fixed. Any field can be null, and
 * the cursor form leaves a field null when its column is absent from the projection.
 */
package com.teltario.socialnetwork.model.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.DetailSocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkObject;

/**
 * A user as the service hands it to clients. The cursor form reads a row of the provider's users
 * table, joined with the avatar row of user_data (usd_data2 url, usd_data1 local path, as the provider keeps them) and the location
 * named by current_loc (only its id when locations is not joined). The parcel holds the base
 * fields, then id, name, relation, gender, birthday, avatar url and path, and the current
 * location.
 */
public class SocialNetworkUser extends SocialNetworkObject {
    public static final Parcelable.Creator<SocialNetworkUser> CREATOR = new Parcelable.Creator<SocialNetworkUser>() {
        @Override
        public SocialNetworkUser[] newArray(final int size) {
            return new SocialNetworkUser[size];
        }

        @Override
        public SocialNetworkUser createFromParcel(final Parcel parcel) {
            return new SocialNetworkUser(parcel);
        }
    };

    /**
     * Stored by constant name in both the cursor and the parcel, so renaming a constant breaks
     * stored rows and parcels while reordering constants does not.
     */
    public enum Relation {
        FRIEND, ME, GROUP, PAGE
    }

    protected String mId;
    protected String mName;
    protected Relation mRelation;
    protected String mGender;
    protected String mBirthday;
    protected String mAvatorUrl;
    protected String mAvatorPath;
    /**
     * Either a full location read from the same row, or a DetailSocialNetworkLocation that holds
     * only an id.
     */
    protected SocialNetworkLocation mCurrentLocation;

    public SocialNetworkUser() {
    }

    /**
     * Each column is looked up by name and skipped when getColumnIndex returns -1, so this
     * constructor also works for narrower projections.
     */
    public SocialNetworkUser(final Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("user_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("user_name");
        if (column > -1) {
            mName = cursor.getString(column);
        }
        column = cursor.getColumnIndex("relation");
        // The null check is needed because valueOf throws NullPointerException on null. A value
        // that names no constant throws IllegalArgumentException and aborts construction.
        if (column > -1 && cursor.getString(column) != null) {
            mRelation = Relation.valueOf(cursor.getString(column));
        }
        column = cursor.getColumnIndex("gender");
        if (column > -1) {
            mGender = cursor.getString(column);
        }
        column = cursor.getColumnIndex("birthday");
        if (column > -1) {
            mBirthday = cursor.getString(column);
        }
        column = cursor.getColumnIndex("usd_data2");
        if (column > -1) {
            mAvatorUrl = cursor.getString(column);
        }
        column = cursor.getColumnIndex("usd_data1");
        if (column > -1) {
            mAvatorPath = cursor.getString(column);
        }
        column = cursor.getColumnIndex("current_loc");
        if (column > -1 && cursor.getString(column) != null) {
            // The presence of location_id shows whether the locations table was joined. Without it
            // only the id in current_loc is known: a row with current_loc "42" and no join gives a
            // location whose id is "42" and whose other fields are unset.
            if (cursor.getColumnIndex("location_id") > -1) {
                mCurrentLocation = new SocialNetworkLocation(cursor);
            } else {
                DetailSocialNetworkLocation location = new DetailSocialNetworkLocation();
                location.setId(cursor.getString(column));
                mCurrentLocation = location;
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go at the same position in
     * both, and before any subclass extras such as the Renren hometown.
     */
    public SocialNetworkUser(final Parcel parcel) {
        super(parcel);
        mId = parcel.readString();
        mName = parcel.readString();
        String relation = parcel.readString();
        mRelation = relation == null ? null : Relation.valueOf(relation);
        mGender = parcel.readString();
        mBirthday = parcel.readString();
        mAvatorUrl = parcel.readString();
        mAvatorPath = parcel.readString();
        // The class loader lets the parcel rebuild whichever location subclass was written.
        mCurrentLocation = parcel.readParcelable(getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeString(mRelation == null ? null : mRelation.name());
        dest.writeString(mGender);
        dest.writeString(mBirthday);
        dest.writeString(mAvatorUrl);
        dest.writeString(mAvatorPath);
        dest.writeParcelable(mCurrentLocation, 0);
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Relation getRelation() {
        return mRelation;
    }

    public void setRelation(Relation relation) {
        mRelation = relation;
    }

    public String getGender() {
        return mGender;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public String getAvatorUrl() {
        return mAvatorUrl;
    }

    public void setAvatorUrl(String avatorUrl) {
        mAvatorUrl = avatorUrl;
    }

    public String getAvatorPath() {
        return mAvatorPath;
    }

    public void setAvatorPath(String avatorPath) {
        mAvatorPath = avatorPath;
    }

    public SocialNetworkLocation getCurrentLocation() {
        return mCurrentLocation;
    }

    public void setCurrentLocation(SocialNetworkLocation location) {
        mCurrentLocation = location;
    }

    /**
     * Writes the base class's mSource, so a caller can replace what a subclass's no-argument
     * constructor set.
     */
    public void setSource(int source) {
        mSource = source;
    }

    /**
     * True when both have an avatar url and id and both are equal, as
     * SocialNetworkMedia.hasSameThumbnailUrl compares.
     */
    public boolean hasSameAvatorUrl(final SocialNetworkUser user) {
        // Both fields must be non-null on this user. A null url or id on the other user makes
        // equals false, so two users without avatars never match.
        return user != null
                && mAvatorUrl != null
                && mAvatorUrl.equals(user.getAvatorUrl())
                && mId != null
                && mId.equals(user.getId());
    }
}
