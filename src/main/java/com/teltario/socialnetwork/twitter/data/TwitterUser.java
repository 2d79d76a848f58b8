/*
 * Holds a Twitter profile on top of the shared SNSUser fields, adding bio, following and follower
 * counts and a banner URL. It is filled either from a twitter4j User in one pass or field by field
 * through the setters, as TwitterTweet does.
 */
package com.teltario.socialnetwork.twitter.data;

import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSUser;

import twitter4j.User;

public class TwitterUser extends SNSUser {

    private String bio;
    private int following;
    private int follower;
    private String coverUrl;
    public TwitterUser() {
    }
    /**
     * The name falls back from screen name to display name to an empty string, so mName is never
     * null after this constructor.
     */
    public TwitterUser(User u) {
        mUserId = Long.toString(u.getId());
        String tempname = u.getScreenName();
        String tempname1 = u.getName();
        if (TextUtils.isEmpty(tempname)) {
            if (TextUtils.isEmpty(tempname1)) {
                tempname = "";
            } else {
                tempname = tempname1;
            }
        }
        mName = tempname;
        if (!TextUtils.isEmpty(u.getLocation())) {
            mCurrentLocation = new SNSPlace();
            mCurrentLocation.setPlaceId("twitterloc-" + u.getLocation());
            mCurrentLocation.setName(u.getLocation());
        }
        bio = u.getDescription();
        following = u.getFriendsCount();
        follower = u.getFollowersCount();
        mUserImageUrl = u.getProfileImageURL();
        coverUrl = u.getProfileBannerMobileRetinaURL();
    }

    public void setDescription(String aBio) {
        bio = aBio;
    }

    public String getDescription() {
        return bio;
    }

    public void setFollowersCount(int aFollower) {
        follower = aFollower;
    }
    public int getFollowersCount() {
        return follower;
    }
    public void setFriendsCount(int aFollowing) {
        following = aFollowing;
    }
    public int getFriendsCount() {
        return following;
    }

    /**
     * Parses the string user id; any failure, such as a null or non-numeric id, gives 0 instead of
     * throwing.
     */
    public long getId() {
        long c = 0;
        try {
            c = Long.valueOf(getUserId());
        } catch (Exception e) {
            c = 0;
        }
        return c;
    }
}
