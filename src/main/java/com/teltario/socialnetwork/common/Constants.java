/*
 * Shared string keys and values for Intents and extras that pass widget, action-bar and
 * comment-viewer choices between components, plus a privacy setting and a permission list. A
 * sender puts a key such as EXTRA_ACTION_BAR_TYPE into an Intent together with one of the matching
 * value strings, and the receiver compares against the same fields. Because both sides rely on
 * these exact strings, a value here must never change on one side only.
 */
package com.teltario.socialnetwork.common;

public class Constants {

    /**
     * These fields are static but not final, so they are not compile-time constants and cannot
     * serve as switch case labels; receivers must compare them with equals.
     */
    public static String EXTRA_DATA_ID = "com.teltario.davinci.buddybuzz.Widget.DATA_POSTID";
    public static String REFRESH_ACTION = "com.teltario.davinci.buddybuzz.REFRESH_ACTION";

    public static String FROM_WHERE = "com.teltario.davinci.buddybuzz.Widget.FROM_WHERE";
    public static String FROM_ACTION = "com.teltario.davinci.buddybuzz.Widget.FROM_ACTION";
    public static String FROM_COMMENT_VIEW = "com.teltario.davinci.buddybuzz.Widget.FROM_COMMENT_VIEW";
    public static String CLICK_ACTION = "com.teltario.davinci.buddybuzz.CLICK_ACTION";

    //Action bar extra
    public static String EXTRA_ACTION_BAR_TYPE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TYPE";
    /**
     * Grouped under the action-bar extra, one value per network: Facebook, Plurk, Twitter, Weibo
     * and Renren.
     */
    public static String EXTRA_FACEBOOK_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.FACEBOOK_ACTION_BAR";
    public static String EXTRA_PLURK_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.PLURK_ACTION_BAR";
    public static String EXTRA_TWITTER_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.TWITTER_ACTION_BAR";
    public static String EXTRA_WEIBO_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.WEIBO_ACTION_BAR";
    public static String EXTRA_RENREN_ACTION_BAR = "com.teltario.davinci.buddybuzz.Widget.RENREN_ACTION_BAR";
    //Action bar action name
    public static String EXTRA_ACTION_BAR_FACEBOOK_COMMENT = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_FACEBOOK_COMMENT";
    /**
     * Each network has its own set of action names: Plurk, Twitter and Weibo have four each, while
     * Facebook and Renren have three.
     */
    public static String EXTRA_ACTION_BAR_FACEBOOK_LIKE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_FACEBOOK_LIKE";
    public static String EXTRA_ACTION_BAR_FACEBOOK_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_FACEBOOK_SHARE";
    public static String EXTRA_ACTION_BAR_PLURK_REPLY = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_PLURK_REPLY";
    public static String EXTRA_ACTION_BAR_PLURK_LIKE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_PLURK_LIKE";
    public static String EXTRA_ACTION_BAR_PLURK_MUTE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_PLURK_MUTE";
    public static String EXTRA_ACTION_BAR_PLURK_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_PLURK_SHARE";
    public static String EXTRA_ACTION_BAR_TWITTER_REPLY = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_REPLY";
    public static String EXTRA_ACTION_BAR_TWITTER_LIKE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_LIKE";
    public static String EXTRA_ACTION_BAR_TWITTER_RETWEET = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_RETWEET";
    public static String EXTRA_ACTION_BAR_TWITTER_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_TWITTER_SHARE";
    public static String EXTRA_ACTION_BAR_WEIBO_REPLY = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_WEIBO_REPLY";
    public static String EXTRA_ACTION_BAR_WEIBO_FAVORITE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_WEIBO_FAVORITE";
    public static String EXTRA_ACTION_BAR_WEIBO_REPOST = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_WEIBO_REPOST";
    public static String EXTRA_ACTION_BAR_WEIBO_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_WEIBO_SHARE";
    public static String EXTRA_ACTION_BAR_RENREN_COMMENT = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_RENREN_COMMENT";
    public static String EXTRA_ACTION_BAR_RENREN_FAVORITE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_RENREN_FAVORITE";
    public static String EXTRA_ACTION_BAR_RENREN_SHARE = "com.teltario.davinci.buddybuzz.Widget.ACTION_BAR_RENREN_SHARE";


    //Comment extra
    public static String EXTRA_COMMENT_VIEWER_TYPE = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_TYPE";
    /**
     * Values for EXTRA_COMMENT_VIEWER_TYPE, one per network, following the same pattern as the
     * action-bar types.
     */
    public static String EXTRA_COMMENT_VIEWER_FACEBOOK = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_FACEBOOK";
    public static String EXTRA_COMMENT_VIEWER_TWITTER = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_TWITTER";
    public static String EXTRA_COMMENT_VIEWER_PLURK = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_PLURK";
    public static String EXTRA_COMMENT_VIEWER_WEIBO = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_WEIBO";
    public static String EXTRA_COMMENT_VIEWER_RENREN = "com.teltario.davinci.buddybuzz.Widget.COMMENT_VIEWER_RENREN";


    /**
     * Uses a different prefix from the keys above, so a receiver must match this exact string.
     */
    public static String ACTION_FLOATING_SHOW_ABAR = "com.teltario.davicinci.SNS.action.FLOATING_SHOW_ABAR";

    /**
     * Privacy level whose toString gives the lowercase text, e.g. PRIVATE yields "private", while
     * name() still yields "PRIVATE".
     */
    public enum Privacy {
        PRIVATE("private"),
        PUBLIC("public");

        String mName;
        Privacy(String name) {
            mName= name;
        }

        public String toString() {
            return mName;
        }
    }

    /**
     * Four Android permission names. The array reference is final, but its elements can still be
     * reassigned.
     */
    public final static String[] AZS_PERMISSIONS = {
            "android.permission.READ_CALENDAR",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION"
    } ;
}
