package com.teltario.socialnetwork.weibo.data;

import com.teltario.socialnetwork.data.SNSUser;

/**
 * class for single Weibo user data
 *
 *
 */
public class WbUser extends SNSUser {
	private int mFollower; // follower count
	private int mFollowing; // following count
	private String mIntroduction; // self introduction
	/**
	 * Values: 0 unknown, 1 female, 2 male.
	 */
	private int mGender = 0; // 1:female; 2:male; 0:unknown

	/**
	 * Only exact lowercase "f" or "m" change the gender. Any other value leaves the previous one
	 * in place, and null throws NullPointerException.
	 */
	public void setGender(String gender) {
		if (gender.equals("f")) {
			mGender = 1;
		} else if (gender.equals("m")) {
			mGender = 2;
		}
	}

	public int getGender() {
		return mGender;
	}

	public void setIntroduction(String intro) {
		this.mIntroduction = intro;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	/**
	 * set count of user's followers
	 */
	public void setFollowersCount(int follower) {
		this.mFollower = follower;
	}

	/**
	 * get user's followers count
	 */
	public int getFollowersCount() {
		return mFollower;
	}

	/**
	 * set count of followings of this user
	 */
	public void setFollowingCount(int following) {
		this.mFollowing = following;
	}

	public int getFollowingCount() {
		return mFollowing;
	}

}
