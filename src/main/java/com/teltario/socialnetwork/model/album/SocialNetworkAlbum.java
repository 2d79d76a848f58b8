/*
 * Models an album with its metadata, author, cover and an in-memory photo list. The cursor
 * constructor fills only the fields whose columns are present and builds the nested author and
 * cover from the same row. The parcel constructor and writeToParcel carry every field, nested
 * objects included, in one fixed order. The cursor constructor never fills the photo list; photos
 * arrive through setPhotos, through the list that getPhotos returns, or from a parcel.
 */
package com.teltario.socialnetwork.model.album;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.teltario.socialnetwork.model.SocialNetworkObject;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.media.SocialNetworkPhoto;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;

import java.util.ArrayList;
import java.util.List;

/**
 * An album. The cursor form reads an albums row (album_id, album_name, media_count, created_time,
 * modified_time, link, description, location, cover, cover_url, cover_mimetype) with its author
 * joined from users. The parcel holds the base fields, then id, name, count, times, link,
 * description, location, author, cover and photos.
 */
public class SocialNetworkAlbum extends SocialNetworkObject {
    public static final Parcelable.Creator<SocialNetworkAlbum> CREATOR = new Parcelable.Creator<SocialNetworkAlbum>() {
        @Override
        public SocialNetworkAlbum[] newArray(final int size) {
            return new SocialNetworkAlbum[size];
        }

        @Override
        public SocialNetworkAlbum createFromParcel(final Parcel parcel) {
            return new SocialNetworkAlbum(parcel);
        }
    };

    protected String mId;
    protected String mName;
    protected int mMediaCount;
    protected long mCreatedTime;
    protected long mModifiedTime;
    protected String mLink;
    protected String mDescription;
    protected String mLocation;
    protected SocialNetworkUser mAuthor;
    protected SocialNetworkMedia mCover;
    /**
     * Starts as an empty list, so getPhotos is non-null on a fresh object and readList has a list
     * to fill. This initializer runs after super(...) returns and before the constructor body.
     */
    protected List<SocialNetworkPhoto> mPhotos = new ArrayList<SocialNetworkPhoto>();

    public SocialNetworkAlbum() {
    }

    public SocialNetworkAlbum(final Cursor cursor) {
        super(cursor);
        int column = cursor.getColumnIndex("album_id");
        if (column > -1) {
            mId = cursor.getString(column);
        }
        column = cursor.getColumnIndex("album_name");
        if (column > -1) {
            mName = cursor.getString(column);
        }
        column = cursor.getColumnIndex("media_count");
        if (column > -1) {
            mMediaCount = cursor.getInt(column);
        }
        column = cursor.getColumnIndex("created_time");
        if (column > -1) {
            mCreatedTime = cursor.getLong(column);
        }
        column = cursor.getColumnIndex("modified_time");
        if (column > -1) {
            mModifiedTime = cursor.getLong(column);
        }
        column = cursor.getColumnIndex("link");
        if (column > -1) {
            mLink = cursor.getString(column);
        }
        column = cursor.getColumnIndex("description");
        if (column > -1) {
            mDescription = cursor.getString(column);
        }
        column = cursor.getColumnIndex("location");
        if (column > -1) {
            mLocation = cursor.getString(column);
        }
        // A cover is built only when the cover id is non-null. Its URL and MIME type then come
        // from cover_url and cover_mimetype if those columns exist, so a row with cover but no
        // cover_url gives a cover with no thumbnail URL.
        column = cursor.getColumnIndex("cover");
        if (column > -1 && cursor.getString(column) != null) {
            SocialNetworkPhoto cover = new SocialNetworkPhoto(cursor.getString(column));
            int urlColumn = cursor.getColumnIndex("cover_url");
            if (urlColumn > -1) {
                cover.setThumbnailUrl(cursor.getString(urlColumn));
            }
            int mimeColumn = cursor.getColumnIndex("cover_mimetype");
            if (mimeColumn > -1) {
                cover.setMimetype(cursor.getString(mimeColumn));
            }
            mCover = cover;
        }
        // With a user_id column, SocialNetworkUser reads the whole author from this same row.
        // Otherwise an author_id column gives an author holding only its id, and the condition
        // reuses the column variable for that index. With neither column, mAuthor stays null.
        if (cursor.getColumnIndex("user_id") > -1) {
            mAuthor = new SocialNetworkUser(cursor);
        } else if ((column = cursor.getColumnIndex("author_id")) > -1) {
            mAuthor = new SocialNetworkUser();
            mAuthor.setId(cursor.getString(column));
        }
    }

    public SocialNetworkAlbum(final Parcel parcel) {
        super(parcel);
        mId = parcel.readString();
        mName = parcel.readString();
        mMediaCount = parcel.readInt();
        mCreatedTime = parcel.readLong();
        mModifiedTime = parcel.readLong();
        mLink = parcel.readString();
        mDescription = parcel.readString();
        mLocation = parcel.readString();
        mAuthor = parcel.readParcelable(getClass().getClassLoader());
        mCover = parcel.readParcelable(getClass().getClassLoader());
        // readList appends to mPhotos, which the field initializer has already made empty, so the
        // list ends up holding exactly the photos that writeList wrote.
        parcel.readList(mPhotos, getClass().getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The inherited fields go first, and every later write matches a read in the parcel
        // constructor at the same position. Inserting a write after mName without the matching
        // read would shift every later read by one field.
        super.writeToParcel(dest, flags);
        dest.writeString(mId);
        dest.writeString(mName);
        dest.writeInt(mMediaCount);
        dest.writeLong(mCreatedTime);
        dest.writeLong(mModifiedTime);
        dest.writeString(mLink);
        dest.writeString(mDescription);
        dest.writeString(mLocation);
        dest.writeParcelable(mAuthor, 0);
        dest.writeParcelable(mCover, 0);
        dest.writeList(mPhotos);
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

    /**
     * Reports the stored count, which is set apart from mPhotos, so it need not equal
     * getPhotos().size().
     */
    public int getMediaCount() {
        return mMediaCount;
    }

    public void setMediaCount(int count) {
        mMediaCount = count;
    }

    public long getCreatedTime() {
        return mCreatedTime;
    }

    public void setCreatedTime(long time) {
        mCreatedTime = time;
    }

    public long getModifiedTime() {
        return mModifiedTime;
    }

    public void setModifiedTime(long time) {
        mModifiedTime = time;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public SocialNetworkUser getAuthor() {
        return mAuthor;
    }

    public void setAuthor(SocialNetworkUser author) {
        mAuthor = author;
    }

    public SocialNetworkMedia getCover() {
        return mCover;
    }

    public void setCover(SocialNetworkMedia cover) {
        mCover = cover;
    }

    /**
     * Returns the live list, so anything a caller adds changes this album and what writeToParcel
     * later writes.
     */
    public List<SocialNetworkPhoto> getPhotos() {
        return mPhotos;
    }

    /**
     * Replaces the list reference itself; passing null makes getPhotos return null.
     */
    public void setPhotos(List<SocialNetworkPhoto> photos) {
        mPhotos = photos;
    }

    public void setSource(int source) {
        mSource = source;
    }
}
