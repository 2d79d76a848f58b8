/*
 * Wraps the twitter4j client for signing in and for reading and posting on Twitter, and converts
 * the results to the app's post, user and notification types. Web sign-in is two steps on the same
 * instance. getAuthUrl makes a token-less client and a request token; getTokenAndVerifier trades
 * them for an access token, stores it and rebuilds the signed client through restoreSignin. Every
 * data method uses that signed client, mTwitter, and passes its exceptions to handleError. With no
 * stored session mTwitter is null, and the NullPointerException that follows is not a 401, so such
 * calls give null or false.
 */
package com.teltario.socialnetwork.twitter.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.twitter.data.TwitterTweet;
import com.teltario.socialnetwork.twitter.data.TwitterUser;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import twitter4j.PagableResponseList;
import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Single wrapper around twitter4j for the whole process. The session is the token and secret
 * stored in SharedPrefUtils.AUTH_DATA under com.teltario.zenui.account.twitter, by the official
 * app's sign-in (TwitterSSOActivity) or by the web login (getTokenAndVerifier). A request that the
 * server refuses as unauthorized throws SNSException(UNAUTHORIZATION); other failures give null or
 * false.
 */
public class TwitterApi implements OAuthAPI {
    private static final String TYPE = "com.teltario.zenui.account.twitter";
    /**
     * volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile TwitterApi instance = null;
    /** Whether the official app's sign-in is under way. */
    private static boolean sSSO = false;

    Context mContext;
    Twitter mTwitter;
    /**
     * The token-less client of the last getAuthUrl, used only to finish that sign-in.
     */
    Twitter mOAuthTwitter;
    /**
     * Pairs with mOAuthTwitter; getTokenAndVerifier needs both from the same getAuthUrl.
     */
    RequestToken mRequestToken;

    /**
     * The Context passed on the first call is kept for the life of the instance.
     */
    public static TwitterApi getInstance(Context context) {
        // The unlocked check skips synchronization once the instance exists.
        if (instance == null) {
            synchronized (TwitterApi.class) {
                // Checked again under the lock so two threads racing past the first check build
                // only one instance.
                if (instance == null) {
                    instance = new TwitterApi(context);
                }
            }
        }
        return instance;
    }

    private TwitterApi(Context context) {
        mContext = context;
        // A session stored earlier is picked up as soon as the instance is made.
        restoreSignin();
    }

    public static void startSSO() {
        sSSO = true;
    }

    public void finishSSO() {
        sSSO = false;
    }

    /**
     * A client for the app, signed with the given access token when there is one. The hosts are
     * the settings host.api.twitter.com and host.upload.twitter.com, the real hosts by default.
     */
    private static Twitter newTwitter(String token, String secret) {
        // Read on every client build, so a property set later applies to the next sign-in or
        // restoreSignin.
        String api = System.getProperty("host.api.twitter.com", "https://api.twitter.com");
        String upload = System.getProperty("host.upload.twitter.com", "https://upload.twitter.com");
        ConfigurationBuilder cb = new ConfigurationBuilder()
                .setOAuthConsumerKey(TwitterUtils.getAppKey())
                .setOAuthConsumerSecret(TwitterUtils.getAppSecret())
                .setOAuthAccessToken(token)
                .setOAuthAccessTokenSecret(secret)
                .setRestBaseURL(api + "/1.1/")
                .setUploadBaseURL(upload + "/1.1/")
                .setOAuthRequestTokenURL(api + "/oauth/request_token")
                .setOAuthAuthorizationURL(api + "/oauth/authorize")
                .setOAuthAuthenticationURL(api + "/oauth/authenticate")
                .setOAuthAccessTokenURL(api + "/oauth/access_token");
        return new TwitterFactory(cb.build()).getInstance();
    }

    /** Takes up the stored session, or drops the client when none is stored. */
    public void restoreSignin() {
        String[] authData = SharedPrefUtils.AUTH_DATA.getAuthData(mContext, TYPE);
        // Both token and secret must be non-empty; half a pair counts as no session.
        if (!TextUtils.isEmpty(authData[0]) && !TextUtils.isEmpty(authData[1])) {
            mTwitter = newTwitter(authData[0], authData[1]);
        } else {
            mTwitter = null;
        }
    }

    /**
     * Asks for a request token; the page to load is the configured authenticate URL for it (not
     * twitter4j's, which always names api.twitter.com).
     */
    @Override
    public Bundle getAuthUrl() {
        String authUrl = "";
        try {
            // Each call starts a fresh request token, replacing any left by an earlier, unfinished
            // attempt.
            mOAuthTwitter = newTwitter(null, null);
            mRequestToken = mOAuthTwitter.getOAuthRequestToken();
            authUrl = mOAuthTwitter.getConfiguration().getOAuthAuthenticationURL()
                    + "?oauth_token=" + mRequestToken.getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        if (TextUtils.isEmpty(authUrl)) {
            bundle.putString("LOGIN_FAIL", "Url is null.");
        } else {
            bundle.putString("AUTH_URL", authUrl);
        }
        return bundle;
    }

    /**
     * The Uri is either the callback URL with oauth_verifier or the bare PIN from the page. The
     * access token is stored as the session before the answer is given.
     */
    @Override
    public Bundle getTokenAndVerifier(Uri uri) {
        // getQueryParameter throws on an opaque URI, so only hierarchical ones are searched; a
        // bare PIN such as 1234567 parses as a relative URI with no query and falls back to its
        // full text.
        String verifier = uri.isHierarchical() ? uri.getQueryParameter("oauth_verifier") : null;
        if (TextUtils.isEmpty(verifier)) {
            verifier = uri.toString();
        }
        Bundle bundle = new Bundle();
        try {
            // Needs getAuthUrl to have run on this instance, since mRequestToken and mOAuthTwitter
            // come from it.
            AccessToken token = mOAuthTwitter.getOAuthAccessToken(mRequestToken, verifier);
            String userId = String.valueOf(token.getUserId());
            // Stored first and then read back by restoreSignin, so mTwitter is signed with the new
            // token before the bundle is returned.
            SharedPrefUtils.AUTH_DATA.storeAuthData(mContext, TYPE, token.getToken(),
                    token.getTokenSecret(), token.getScreenName(), userId, null);
            restoreSignin();
            bundle.putString("com.teltario.socialnetwork.data.USER_ID", userId);
            bundle.putString("com.teltario.socialnetwork.data.USER_NAME", token.getScreenName());
            bundle.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", token.getTokenSecret());
            bundle.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", token.getToken());
        } catch (TwitterException e) {
            e.printStackTrace();
            bundle.putString("LOGIN_FAIL", "token is null...");
        }
        return bundle;
    }

    @Override
    public void clearCookies() {
        CookieUtils.clearAllCookies(mContext);
    }

    /**
     * Drops both clients and the pending request token as well as the stored pair, so isLogin
     * turns false at once.
     */
    public void Logout() {
        mTwitter = null;
        mOAuthTwitter = null;
        mRequestToken = null;
        SharedPrefUtils.AUTH_DATA.clearAuthData(mContext, TYPE);
        clearCookies();
    }

    /** Reflects the stored session. */
    public boolean isLogin() {
        // Reads storage on each call, so it agrees with what restoreSignin would load.
        String[] authData = SharedPrefUtils.AUTH_DATA.getAuthData(mContext, TYPE);
        return !TextUtils.isEmpty(authData[0]) && !TextUtils.isEmpty(authData[1]);
    }

    /** Relation 2: the account owner. */
    public SNSUser getMyProfile() throws SNSException {
        try {
            SNSUser me = user(mTwitter.verifyCredentials());
            me.setMyRelation(2);
            return me;
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    public List<SNSPost> getHomeTimeline(ArticleQueryLimit limit) throws SNSException {
        try {
            return posts(mTwitter.getHomeTimeline(paging(limit)));
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    public List<SNSPost> getUserTweet(long userId, ArticleQueryLimit limit) throws SNSException {
        try {
            return posts(mTwitter.getUserTimeline(userId, paging(limit)));
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /** Each friend's latest tweet, then the owner's own. */
    public List<SNSPost> getFriendsAndMyLatestTweet() throws SNSException {
        try {
            List<SNSPost> result = new ArrayList<SNSPost>();
            // Needed for both the owner's id and the owner's latest status.
            User me = mTwitter.verifyCredentials();
            // Every page of friends is fetched before any tweet is added; friends without a status
            // are skipped.
            for (User friend : friends(me.getId(), true)) {
                if (friend.getStatus() != null) {
                    result.add(new TwitterTweet(friend.getStatus(), friend));
                }
            }
            if (me.getStatus() != null) {
                result.add(new TwitterTweet(me.getStatus(), me));
            }
            return result;
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    public List<SNSPost> getFavoriteTweet() throws SNSException {
        try {
            return posts(mTwitter.getFavorites());
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /** The tweets that mention the owner, as notifications under the key "notification". */
    public HashMap<String, Object> getUserMentions() throws SNSException {
        try {
            List<SNSNotification> notifications = new ArrayList<SNSNotification>();
            for (Status status : mTwitter.getMentionsTimeline()) {
                SNSNotification n = new SNSNotification();
                // Source 1 matches the value that user sets on every converted user.
                n.setSource(1);
                // The tweet id serves as both the notification id and the object id.
                n.setNotificationId(String.valueOf(status.getId()));
                n.setObjectId(String.valueOf(status.getId()));
                n.setBodyText(status.getText());
                // Creation time in epoch milliseconds.
                n.setUpdatedTime(status.getCreatedAt().getTime());
                n.setSender(user(status.getUser()));
                notifications.add(n);
            }
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("notification", notifications);
            return result;
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /** The users the owner follows, relation 1. */
    public List<SNSUser> getFriendsList() throws SNSException {
        try {
            List<SNSUser> result = new ArrayList<SNSUser>();
            for (User u : friends(mTwitter.getId(), true)) {
                SNSUser friend = user(u);
                // Relation 1 marks a followed user; followers in getFollowersList get no relation
                // set.
                friend.setMyRelation(1);
                result.add(friend);
            }
            return result;
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    public List<SNSUser> getFollowersList() throws SNSException {
        try {
            List<SNSUser> result = new ArrayList<SNSUser>();
            for (User u : friends(mTwitter.getId(), false)) {
                result.add(user(u));
            }
            return result;
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /** The new tweet's id. */
    public String Tweet(String message) throws SNSException {
        try {
            return String.valueOf(mTwitter.updateStatus(message).getId());
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    /** Uploads the picture, then tweets it with the message; the new tweet's id. */
    public String UploadPicture(String path, String message) throws SNSException {
        try {
            StatusUpdate update = new StatusUpdate(message);
            // The picture is uploaded first and only its media id goes into the tweet; if the
            // upload throws, nothing is tweeted.
            update.setMediaIds(mTwitter.uploadMedia(new File(path)).getMediaId());
            return String.valueOf(mTwitter.updateStatus(update).getId());
        } catch (Exception e) {
            handleError(e);
            return null;
        }
    }

    public boolean addFavorite(long id) throws SNSException {
        try {
            mTwitter.createFavorite(id);
            return true;
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    public boolean removeFavorite(long id) throws SNSException {
        try {
            mTwitter.destroyFavorite(id);
            return true;
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    public boolean reply(String message, long id) throws SNSException {
        try {
            // The reply is linked to tweet id only through the in-reply-to id; the message is sent
            // as given.
            mTwitter.updateStatus(new StatusUpdate(message).inReplyToStatusId(id));
            return true;
        } catch (Exception e) {
            handleError(e);
            return false;
        }
    }

    /** The text between the first start and the following end, or "". */
    public static String catchPattern(String html, String start, String end) {
        String ret = "";
        try {
            // For html "<b>x</b>", start "<b>" and end "</b>": index 0, stop 4, and the text from
            // 3 to 4 is "x". A null html throws inside the try and gives "".
            int index = html.indexOf(start);
            if (index != -1) {
                int stop = html.indexOf(end, index);
                if (stop != -1) {
                    ret = html.substring(index + start.length(), stop);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /** The quantity and the since/until ids of the limit, where they are set. */
    private static Paging paging(ArticleQueryLimit limit) {
        Paging paging = new Paging();
        // A quantity of 0 or less leaves twitter4j's default count.
        if (limit.quantity > 0) {
            paging.setCount(limit.quantity);
        }
        if (limit.since > 0) {
            paging.setSinceId(limit.since);
        }
        // Long.MAX_VALUE is treated as no upper bound, so no max id is sent.
        if (limit.until > 0 && limit.until < Long.MAX_VALUE) {
            paging.setMaxId(limit.until);
        }
        return paging;
    }

    private static List<SNSPost> posts(List<Status> statuses) {
        List<SNSPost> result = new ArrayList<SNSPost>();
        for (Status status : statuses) {
            result.add(new TwitterTweet(status));
        }
        return result;
    }

    private static SNSUser user(User u) {
        TwitterUser user = new TwitterUser(u);
        user.setUserSource(1);
        return user;
    }

    /** All pages of the friends (or the followers) of a user. */
    private List<User> friends(long userId, boolean friends) throws TwitterException {
        List<User> result = new ArrayList<User>();
        // -1 asks for the first page; a next cursor of 0 means there are no more pages.
        long cursor = -1;
        do {
            PagableResponseList<User> page = friends ? mTwitter.getFriendsList(userId, cursor)
                    : mTwitter.getFollowersList(userId, cursor);
            result.addAll(page);
            cursor = page.getNextCursor();
        } while (cursor != 0);
        return result;
    }

    private static void handleError(Exception e) throws SNSException {
        e.printStackTrace();
        // Only an HTTP 401 from twitter4j is rethrown; every other failure is printed and
        // swallowed, so the caller's null or false follows.
        if (e instanceof TwitterException && ((TwitterException) e).getStatusCode() == 401) {
            throw new SNSException(ERROR_CODE.UNAUTHORIZATION, e.getMessage());
        }
    }
}
