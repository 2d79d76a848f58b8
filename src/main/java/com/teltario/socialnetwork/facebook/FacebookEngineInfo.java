/*
 * Holds a Facebook application ID and several permission-name lists as static array constants.
 */
package com.teltario.socialnetwork.facebook;

public class FacebookEngineInfo {

    /* FB - application IDs */
    public static final String APP_IDs[] = new String[] { "YOUR_FACEBOOK_APP_ID" };

    /* FB - permission read */
    public static final String PERMISSIONS_READ[] = {
            "email",
            "public_profile",
            "user_birthday",
            "user_events",
            "user_photos",
            "user_videos",
            "user_friends"
    };

    /* FB - permission write */
    public static final String PERMISSIONS_PUBLISH[] = {
            "publish_actions"
    };

    /**
     * Lists the same seven names as PERMISSIONS_READ, but as a separate array object.
     */
    public static final String PERMISSIONS_BASE[] = {
            "email",
            "public_profile",
            "user_birthday",
            "user_events",
            "user_photos",
            "user_videos",
            "user_friends"
    };

    /**
     * Refers to the same array object as PERMISSIONS_BASE, so it holds only those seven names, and
     * changing an element through either name shows in both.
     */
    public static final String PERMISSIONS_ALL[] = PERMISSIONS_BASE;
}
