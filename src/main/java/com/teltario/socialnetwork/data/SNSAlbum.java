package com.teltario.socialnetwork.data;

import java.util.Date;

/**
 * Plain album holder. Fields are protected, so subclasses may fill them directly. Every unset
 * reference field reads as null, except mLink.
 */
public class SNSAlbum {

	protected String mAlbumId;
	protected String mPostFromId;
    protected String mAlbumName;
    protected String mDescription;
    protected String mLocation;
    /**
     * Defaults to "" rather than null, so getAlbumLink returns "" until a link is set. Setting
     * null overrides this.
     */
    protected String mLink = "";
    protected String mPrivacy;
    protected Date mCreatedTime;
    protected Date mUpdatedTime;
    protected int mPhotoCount;
    /**
     * Stored by reference, not copied.
     */
    protected SNSPhoto mCover;
    protected int mSource;
    
    /** Set the source of this SNSAlbum. */
    public void setSource(int source) {
        mSource = source;
    }

    /** Get the source of this SNSAlbum. */
    public int getSource() {
        return mSource;
    }
	
    /** Set the cover photo of this SNSAlbum. */
    public void setCover(SNSPhoto img) {
        mCover = img;
    }
    
    /** Get the cover photo of this SNSAlbum. */
    public SNSPhoto getCover() {
    	return mCover;
    }
	
	/** Get SNSAlbum id */
	public String getAlbumId() {
		return mAlbumId;
	}
	
	public void setAlbumId(String albumId) {
		this.mAlbumId = albumId;
	}
	
	/** Get the id of the user who created this SNSAlbum. */
	public String getAlbumFromId() {
		return mPostFromId;
	}

	/** Set the id of the user who created this SNSAlbum. */
	public void setAlbumFromId(String uid) {
		mPostFromId = uid;
	}

    /** Get the name of this SNSAlbum. */
	public String getAlbumName() {
		return mAlbumName;
	}
	
	/** Set the name of this SNSAlbum. */
	public void setAlbumName(String albumName) {
		this.mAlbumName = albumName;
	}
	
	/** Get the description of this SNSAlbum. */
	public String getAlbumDescription() {
		return mDescription;
	}
	
	/** Set the description of this SNSAlbum. */
	public void setAlbumDescription(String description) {
		this.mDescription = description;
	}
	
	/** Gets the location of this SNSAlbum. */
	public String getAlbumLocation() {
		return mLocation;
	}
    	
	/** Gets the link of this SNSAlbum. */
	public String getAlbumLink() {
		return mLink;
	}
	
	/** Sets the link of this SNSAlbum. */
	public void setAlbumLink(String link) {
		this.mLink = link;
	}
	
	/** Sets the privacy of this SNSAlbum. */
	public void setAlbumPrivacy(String privacy) {
		this.mPrivacy = privacy;
	}

    /** Gets the created time of this SNSAlbum. */
	public Date getAlbumCreatedTime() {
		// Returns the stored Date itself, so a caller that changes it changes this album.
		return mCreatedTime;
	}

	/** Sets the created time of this SNSAlbum. */
	public void setAlbumCreatedTime(long millisecond) {
		mCreatedTime = new Date(millisecond);
	}
	
	/** Get the SNSAlbum updated time **/
	public Date getAlbumUpdatedTime() {
		return mUpdatedTime;
	}
	
	/** Set the SNSAlbum updated time **/
	public void setAlbumUpdatedTime(long millisecond) {
		mUpdatedTime = new Date(millisecond);
	}
	
	/** Get the number of photos in this SNSAlbum */
	public int getAlbumPhotoCount() {
		return mPhotoCount;
	}

	/** Set the number of photos in this SNSAlbum */
	public void setAlbumPhotoCount(int album_photocount) {
		mPhotoCount = album_photocount;
	}

}
