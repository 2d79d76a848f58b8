/*
 * Wraps a PlurkOAuth client and converts its JSON answers into the app's users, posts, comments
 * and notifications. One instance per process keeps the current client in mPlurkOAuth.
 * restoreSignin rebuilds that client from stored credentials, while getAuthUrl swaps in a client
 * with no token, which getTokenAndVerifier must then use to finish the web login. The public
 * methods each call one module obtained through using, and pass the answer to the helpers posts,
 * users, user and people.
 */
package com.teltario.socialnetwork.plurk.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.plurk.sdk.module.FriendsFans;
import com.teltario.socialnetwork.plurk.sdk.module.Profile;
import com.teltario.socialnetwork.plurk.sdk.module.Responses;
import com.teltario.socialnetwork.plurk.sdk.module.Timeline;
import com.teltario.socialnetwork.plurk.sdk.module.Users;
import com.teltario.socialnetwork.plurk.sdk.skeleton.PlurkOAuth;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.teltario.socialnetwork.util.TimeDataTransfer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.scribe.model.Token;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The Plurk API 2.0 calls of the Plurk engine, signed with the token stored under the account type
 * com.teltario.zenui.account.plurk (by the official app's sign-in or the web login). Users and
 * posts carry the engine code 2. A failed call throws an SNSException with the server's text.
 */
public class PlurkApi implements OAuthAPI {
    private static final String TYPE = "com.teltario.zenui.account.plurk";
    /**
     * Redirect URI given to every PlurkOAuth. The web login returns to it carrying the
     * oauth_verifier that getTokenAndVerifier reads.
     */
    private static final String CALLBACK = "myplurk:///";
    private static final int SOURCE = 2;
    /**
     * Page size for people, which keeps requesting while a page comes back full. For example, 250
     * users take three requests at offsets 0, 100 and 200, and exactly 200 users take a third
     * request that returns nothing.
     */
    private static final int PAGE = 100;
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PlurkApi instance = null;

    private final Context mContext;
    private PlurkOAuth mPlurkOAuth;

    /**
     * Only the first caller's context is used; later contexts are ignored because the instance is
     * created once.
     */
    public static PlurkApi getInstance(Context context) {
        if (instance == null) {
            synchronized (PlurkApi.class) {
                if (instance == null) {
                    instance = new PlurkApi(context);
                }
            }
        }
        return instance;
    }

    private PlurkApi(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        restoreSignin();
    }

    /** Signs the following calls with the stored token. */
    public void restoreSignin() {
        // A fresh client replaces whatever getAuthUrl left behind, so calling this after an
        // abandoned web login returns to the stored token.
        PlurkOAuth oauth = new PlurkOAuth(PlurkUtils.getAppKey(), PlurkUtils.getAppSecret(), CALLBACK);
        String[] auth = SharedPrefUtils.AUTH_DATA.getAuthData(mContext, TYPE);
        // auth[0] and auth[1] are read as token and secret, the order in which getTokenAndVerifier
        // passes them to storeAuthData.
        oauth.setAccessToken(auth[0], auth[1]);
        mPlurkOAuth = oauth;
    }

    public boolean isLogin() {
        String[] auth = SharedPrefUtils.AUTH_DATA.getAuthData(mContext, TYPE);
        // Checks storage, not mPlurkOAuth, so the client from getAuthUrl does not count as logged
        // in. Both parts must be non-empty.
        return !TextUtils.isEmpty(auth[0]) && !TextUtils.isEmpty(auth[1]);
    }

    public void Logout() {
        // Storage is cleared before restoreSignin, so the rebuilt client reads the cleared data
        // instead of keeping the old token.
        SharedPrefUtils.AUTH_DATA.clearAuthData(mContext, TYPE);
        clearCookies();
        restoreSignin();
    }

    @Override
    public Bundle getAuthUrl() {
        Bundle bundle = new Bundle();
        try {
            // The new client is made without an access token, and getTokenAndVerifier relies on
            // this same instance. Keep the two login steps paired, or call restoreSignin to go
            // back to the stored token.
            mPlurkOAuth = new PlurkOAuth(PlurkUtils.getAppKey(), PlurkUtils.getAppSecret(), CALLBACK);
            bundle.putString("AUTH_URL", mPlurkOAuth.getAuthorizationUrl());
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putString("LOGIN_FAIL", String.valueOf(e.getMessage()));
        }
        return bundle;
    }

    /** Trades the callback's oauth_verifier for the access token, stores it and reads the user. */
    @Override
    public Bundle getTokenAndVerifier(Uri uri) {
        Bundle bundle = new Bundle();
        try {
            // A URI without oauth_verifier passes null to getAccessToken. Any error here or later
            // lands in LOGIN_FAIL.
            Token token = mPlurkOAuth.getAccessToken(uri.getQueryParameter("oauth_verifier"));
            SNSUser me = user(mPlurkOAuth.using(Users.class).me());
            SharedPrefUtils.AUTH_DATA.storeAuthData(mContext, TYPE, token.getToken(), token.getSecret(),
                    me.getUserName(), me.getUserId(), "");
            bundle.putString("com.teltario.socialnetwork.data.USER_ID", me.getUserId());
            bundle.putString("com.teltario.socialnetwork.data.USER_NAME", me.getUserName());
            bundle.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", token.getToken());
            bundle.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", token.getSecret());
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putString("LOGIN_FAIL", String.valueOf(e.getMessage()));
        }
        return bundle;
    }

    @Override
    public void clearCookies() {
        CookieUtils.clearAllCookies(mContext);
    }

    public SNSUser getMyProfile() throws SNSException {
        SNSUser me = user(mPlurkOAuth.using(Users.class).me());
        // Marked with relation 2, whereas people marks friends with 1 and followed users and fans
        // with 3.
        me.setMyRelation(2);
        return me;
    }

    /** The timeline, newest first, of plurks posted at or before until (ms; none when not above 0). */
    public List<SNSPost> getPlurks(long until, int quantity) throws SNSException {
        // Long.MAX_VALUE is treated like 0, so both ask for the newest plurks. For example, until
        // 0 and quantity 0 send a null offset and a null limit.
        String offset = until > 0 && until != Long.MAX_VALUE ? TimeDataTransfer.LongToPlurkTime(until) : null;
        return posts(timeline().getPlurks(offset, quantity > 0 ? quantity : null, null), "plurk_users", null);
    }

    /** Each friend's latest plurk. */
    public List<SNSPost> getFriendsPublishedPlurk() throws SNSException {
        List<SNSPost> list = new ArrayList<SNSPost>();
        // Makes one timeline request per friend after the paged friend list. Results follow friend
        // order, not time.
        for (SNSUser friend : getFriendsList()) {
            list.addAll(posts(timeline().getPublicPlurks(friend.getUserId(), 1), "plurk_users", null));
        }
        return list;
    }

    public List<SNSPost> getUserProfileAndPlurk(String id, int quantity) throws SNSException {
        JSONObject profile = mPlurkOAuth.using(Profile.class).getPublicProfile(id);
        // The profile's user_info is added as an owner, so its plurks get a poster name and avatar
        // even when the users map lacks that id.
        List<SNSPost> list = posts(profile, "plurks_users", user(profile.optJSONObject("user_info")));
        // For example, quantity 5 with 20 plurks returns a view of the first 5, and quantity 0 or
        // less returns all.
        return quantity > 0 && list.size() > quantity ? list.subList(0, quantity) : list;
    }

    public List<SNSPost> getFavoritePlurks() throws SNSException {
        return posts(timeline().getPlurks(null, null, "only_favorite"), "plurk_users", null);
    }

    /** Posts the text; the new plurk's id. */
    public String plurkAdd(String message) throws SNSException {
        // optString gives an empty id when the answer has no plurk_id.
        return timeline().plurkAdd(message, ":").optString("plurk_id");
    }

    /** Uploads the picture and posts the text with its address; the new plurk's id. */
    public String uploadPicture(String message, String path) throws SNSException {
        // The picture's full address goes first and the message follows after one space; an empty
        // message posts only the address.
        String full = timeline().uploadPicture(new File(path)).optString("full");
        return plurkAdd(TextUtils.isEmpty(message) ? full : full + " " + message);
    }

    /** The unread plurks as notifications, under "notification". */
    public HashMap<String, Object> getNotifications() throws SNSException {
        JSONObject answer = timeline().getUnreadPlurks();
        HashMap<String, SNSUser> users = users(answer.optJSONObject("plurk_users"));
        List<SNSNotification> list = new ArrayList<SNSNotification>();
        JSONArray plurks = answer.optJSONArray("plurks");
        // The null check lets an answer without a plurks array yield an empty list.
        for (int i = 0; plurks != null && i < plurks.length(); i++) {
            JSONObject p = plurks.optJSONObject(i);
            SNSNotification n = new SNSNotification();
            n.setSource(SOURCE);
            n.setNotificationId(p.optString("plurk_id"));
            // The plurk id serves as both notification id and object id, so markAsRead can be
            // given either.
            n.setObjectId(p.optString("plurk_id"));
            SNSUser owner = users.get(p.optString("owner_id"));
            if (owner != null) {
                n.setSender(owner);
            }
            n.setUpdatedTime(TimeDataTransfer.parserPlurkTimeStampForAndroid8(p.optString("posted")).getTime());
            n.setTitleHtml(p.optString("content"));
            n.setBodyText(p.optString("content_raw"));
            n.setIsUnread(true);
            list.add(n);
        }
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("notification", list);
        return hm;
    }

    public boolean markAsRead(String id) throws SNSException {
        // The answer is not read, so true only means no exception was thrown. The favourite and
        // mute calls below work the same way.
        timeline().onPlurks("markAsRead", id);
        return true;
    }

    /** At most total responses, from the offset-th on. */
    public List<SNSComment> getResponsesByOffset(String id, int total, int offset) throws SNSException {
        // A negative offset is clamped to 0 before the request.
        JSONObject answer = mPlurkOAuth.using(Responses.class).get(id, Math.max(0, offset));
        HashMap<String, SNSUser> users = users(answer.optJSONObject("friends"));
        List<SNSComment> list = new ArrayList<SNSComment>();
        JSONArray responses = answer.optJSONArray("responses");
        // A negative total means no limit, and 0 yields an empty list. For example, total 10 with
        // 25 responses keeps the first 10.
        for (int i = 0; responses != null && i < responses.length() && (total < 0 || i < total); i++) {
            JSONObject r = responses.optJSONObject(i);
            SNSComment c = new SNSComment();
            c.setSource(SOURCE);
            c.setCommentId(r.optString("id"));
            c.setSourceId(id);
            c.setCommentMessage(r.optString("content_raw"));
            c.setCommentCreatedTime(TimeDataTransfer.parserPlurkTimeStampForAndroid8(r.optString("posted")));
            c.setCommentFrom(users.get(r.optString("user_id")));
            list.add(c);
        }
        return list;
    }

    /** 0 when the response was added. */
    public int addReply(String id, String text) throws SNSException {
        // Only an id in the answer counts as success; anything else gives -1.
        return mPlurkOAuth.using(Responses.class).responseAdd(id, text, ":").has("id") ? 0 : -1;
    }

    public boolean addFavoritePlurks(String id) throws SNSException {
        timeline().onPlurks("favoritePlurks", id);
        return true;
    }

    public boolean removeFavoritePlurks(String id) throws SNSException {
        timeline().onPlurks("unfavoritePlurks", id);
        return true;
    }

    public boolean mute(String id) throws SNSException {
        timeline().onPlurks("mutePlurks", id);
        return true;
    }

    public boolean unmute(String id) throws SNSException {
        timeline().onPlurks("unmutePlurks", id);
        return true;
    }

    public boolean replurk(String id) throws SNSException {
        return timeline().onPlurks("replurk", id).optBoolean("success");
    }

    public boolean unreplurk(String id) throws SNSException {
        return timeline().onPlurks("unreplurk", id).optBoolean("success");
    }

    public List<SNSUser> getFriendsList() throws SNSException {
        // Needs the user's own id, so each call first makes a profile request.
        return people("getFriendsByOffset", getMyProfile().getUserId(), 1);
    }

    /** The users followed, then the fans. */
    public List<SNSUser> getFollowingAndFansList() throws SNSException {
        // Following is requested with a null user id and fans with the user's own id. Both lists
        // get relation 3, and a user in both appears twice.
        List<SNSUser> list = people("getFollowingByOffset", null, 3);
        list.addAll(people("getFansByOffset", getMyProfile().getUserId(), 3));
        return list;
    }

    private Timeline timeline() {
        // A new module is taken from mPlurkOAuth on every call, so it uses whichever client is
        // current at that moment.
        return mPlurkOAuth.using(Timeline.class);
    }

    /** All pages of one friends/fans list. */
    private List<SNSUser> people(String file, String userId, int relation) throws SNSException {
        List<SNSUser> list = new ArrayList<SNSUser>();
        JSONArray page;
        do {
            // The offset is the number of users already collected, so each page continues where
            // the last one ended.
            page = mPlurkOAuth.using(FriendsFans.class).byOffset(file, userId, list.size(), PAGE);
            for (int i = 0; i < page.length(); i++) {
                SNSUser u = user(page.optJSONObject(i));
                u.setMyRelation(relation);
                list.add(u);
            }
        } while (page.length() == PAGE);
        return list;
    }

    /** The answer's plurks, their owners taken from the users under usersKey or the given owner. */
    private List<SNSPost> posts(JSONObject answer, String usersKey, SNSUser owner) {
        HashMap<String, SNSUser> users = users(answer.optJSONObject(usersKey));
        if (owner != null) {
            users.put(owner.getUserId(), owner);
        }
        List<SNSPost> list = new ArrayList<SNSPost>();
        JSONArray plurks = answer.optJSONArray("plurks");
        for (int i = 0; plurks != null && i < plurks.length(); i++) {
            JSONObject p = plurks.optJSONObject(i);
            SNSPost post = new SNSPost();
            post.setSource(SOURCE);
            post.setPostId(p.optString("plurk_id"));
            post.setType("status");
            post.setMessage(p.optString("content_raw"));
            post.setCreatedTime(TimeDataTransfer.parserPlurkTimeStampForAndroid8(p.optString("posted")).getTime());
            post.setPosterId(p.optString("owner_id"));
            SNSUser u = users.get(p.optString("owner_id"));
            if (u != null) {
                post.setPosterName(u.getUserName());
                post.setProfileImageUrl(u.getUserImageUrl());
            }
            list.add(post);
        }
        return list;
    }

    private static HashMap<String, SNSUser> users(JSONObject byId) {
        HashMap<String, SNSUser> users = new HashMap<String, SNSUser>();
        // A null byId yields an empty map instead of failing; the keys are the user ids as the
        // answer gives them.
        for (Iterator<String> it = byId == null ? null : byId.keys(); it != null && it.hasNext();) {
            String id = it.next();
            users.put(id, user(byId.optJSONObject(id)));
        }
        return users;
    }

    /** A Plurk user: display name (else nick name), big avatar, birthday in Plurk's own date form, location. */
    private static SNSUser user(JSONObject json) {
        SNSUser u = new SNSUser();
        u.setUserSource(SOURCE);
        u.setUserId(json.optString("id"));
        String name = json.optString("display_name");
        // Falls back to the nick name when the display name is empty or is the literal text null.
        u.setUserName(TextUtils.isEmpty(name) || "null".equals(name) ? json.optString("nick_name") : name);
        u.setUserImageUrl(json.optString("avatar_big", null));
        // isNull is true both for a missing key and for JSON null, so the birthday and location
        // stay unset in either case.
        if (!json.isNull("date_of_birth")) {
            u.setUserBirthday(json.optString("date_of_birth"));
        }
        if (!json.isNull("location")) {
            SNSPlace place = new SNSPlace();
            // The place id is plurkloc- followed by the raw location text, so equal location
            // strings give equal place ids.
            place.setPlaceId("plurkloc-" + json.optString("location"));
            place.setName(json.optString("location"));
            u.setUserCurrentLocation(place);
        }
        return u;
    }
}
