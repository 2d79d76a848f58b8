/*
 * Holds one user as an engine reports it: the source code, id, name, picture URL, birthday,
 * current and hometown places, and how the user relates to the account owner. Plain getters and
 * setters store and return values unchanged.
 */
package com.teltario.socialnetwork.data;

/**
 * A user as a network engine reports it. The relation says how the user stands to the account
 * owner: 1 friend, 2 me, 3 other, 4 group, 5 page.
 */
public class SNSUser {
	/**
	 * This source code is reached through setUserSource and getUserSource, not through setSource
	 * as on posts and comments.
	 */
	protected int mSource;
	protected String mUserId;
	protected String mName;
	protected String mUserImageUrl;
	/**
	 * The birthday is kept as the string the engine gives and is never parsed into a date.
	 */
	protected String mBirthday;
	/**
	 * Both locations share the SNSPlace type and are held by reference.
	 */
	protected SNSPlace mCurrentLocation;
	protected SNSPlace mHometownLocation;
	/**
	 * An unset relation reads 0, which matches none of the codes from 1 to 5.
	 */
	protected int mMyRelation;

	public void setUserSource(int source) {
		mSource = source;
	}

	public int getUserSource() {
		return mSource;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserName() {
		return mName;
	}

	public void setUserName(String name) {
		mName = name;
	}

	public String getUserImageUrl() {
		return mUserImageUrl;
	}

	public void setUserImageUrl(String url) {
		mUserImageUrl = url;
	}

	public String getUserBirthday() {
		return mBirthday;
	}

	public void setUserBirthday(String birthday) {
		mBirthday = birthday;
	}

	public SNSPlace getUserCurrentLocation() {
		return mCurrentLocation;
	}

	public void setUserCurrentLocation(SNSPlace place) {
		mCurrentLocation = place;
	}

	public SNSPlace getUserHometownLocation() {
		return mHometownLocation;
	}

	public void setUserHometownLocation(SNSPlace place) {
		mHometownLocation = place;
	}

	public int getMyRelation() {
		return mMyRelation;
	}

	public void setMyRelation(int relation) {
		mMyRelation = relation;
	}
}
