package com.teltario.socialnetwork.data;

import com.teltario.socialnetwork.common.MEDIA_TYPE;

public class SNSMedia {

	protected String mMediaId;
	protected String mAlbumId;
	protected String mPostFromId;
	protected String mName;
	protected String mDescription;
	protected String mThumbnailUrl;
	protected String mSourceUrl;
	/**
	 * Primitive times default to 0, not null, so 0 cannot be told apart from an unset time.
	 */
	protected long mCreatedTime;
	protected long mModifiedTime;
	/**
	 * -1 marks a position that has not been set. setPosition does not check the range.
	 */
	protected int mPosition = -1;

	// Source
	protected int mSource;
	protected int mCommentNum = 0;
	protected int mVoteCount = 0;
	/**
	 * Reads UNKNOW until setType is called. mMimeType stays null until set.
	 */
	protected MEDIA_TYPE mType = MEDIA_TYPE.UNKNOW;
	protected String mMimeType = null;
	/**
	 * Width and height read -1 until set from the platform's data.
	 */
	protected int mWidth = -1;
	protected int mHeight = -1;
	
	/** Set the source of this SNSMedia. */
    public void setSource(int source) {
        mSource = source;
    }

    /** Get the source of this SNSMedia. */
    public int getSource() {
        return mSource;
    }
    
	/** get the position of this SNSMedia in its album. */
	public int getPosition() {
		return mPosition;
	}

	/** set the position of this SNSMedia in its album. */
	public void setPosition(int position) {
		this.mPosition = position;
	}

	public String getMediaId() {
		return mMediaId;
	}
	
	public void setMediaId(String id) {
		mMediaId = id;
	}
	
	public String getAlbumId() {
		return mAlbumId;
	}
	
	public void setAlbumId(String albumId) {
		this.mAlbumId = albumId;
	}
	
	/** Get the id of the user who posted this SNSMedia. */
	public String getPhotoFromId() {
		return mPostFromId;
	}

	/** Set the id of the user who posted this SNSMedia. */
	public void setPhotoFromId(String uid) {
		mPostFromId = uid;
	}
	
	/** get the name of this SNSMedia. */
	public String getName() {
		return mName;
	}
	
	/** Set the name of this SNSMedia. */
	public void setName(String name) {
		this.mName = name;
	}

	
	public void setThumbnailUrl(String thumbnailUrl) {
		this.mThumbnailUrl = thumbnailUrl;
	}

	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}
	
	public String getSourceUrl() {
		return mSourceUrl;
	}

	public void setSourceUrl(String srcUrl) {
		this.mSourceUrl = srcUrl;
	}
	
	public long getCreatedTime() {
		return mCreatedTime;
	}
	
	public void setCreatedTime(long millisecond) {
		mCreatedTime = millisecond;
	}

	public long getModifiedTime() {
		return mModifiedTime;
	}
	
	public void setModifiedTime(long millisecond) {
		mModifiedTime = millisecond;
	}
	
	public int getCommentsCount() {
		return mCommentNum;
	}

	public void setCommentsCount(int commentNum) {
		mCommentNum = commentNum;
	}

	public void setType(MEDIA_TYPE type) {
		mType = type;
	}

	/** get the mime type of this SNSMedia. */
	public String getMimeType() {
		return mMimeType;
	}

	/** Set the mime type of this SNSMedia. */
	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}
	
	public void setDescription(String desc) {
		mDescription = desc;
	}
	
	public int getWidth() {
		return this.mWidth;
	}

	public void setWidth(int width) {
		this.mWidth = width;
	}

	public int getHeight() {
		return this.mHeight;
	}

	public void setHeight(int height) {
		this.mHeight = height;
	}
}
