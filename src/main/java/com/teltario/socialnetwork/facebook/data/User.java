/*
 * Facebook user model that adds profile text fields, page counts, gender, a cover URL and a linked
 * significant-other User to the shared user type.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSUser;

public class User extends SNSUser {

	/**
	 * members and fans start at -1 rather than 0 until they are set.
	 */
	public int members = -1;
	public int fans = -1;
	
	public String description,email,interests,activities,about_me,category,
	              relationship_status,privacy;
	public String coverUrl = "";

	private int mGender;

	public void setGender(int gender) {
		mGender =gender;
	}
	
	public int getGender() {
		return mGender;
	}
	
	public User mSignificant = null;
	public void setSignificant(User u) {
		mSignificant  = u;
	}
	public User getSignificant() {
		return mSignificant;
	}

}
