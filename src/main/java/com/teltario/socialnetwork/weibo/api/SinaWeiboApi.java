/*
 * Wraps Sina Weibo REST endpoints as synchronous methods that return the app's SNS data types.
 * Every request goes through call, which adds the session token, and then check, which parses the
 * reply and turns Weibo errors into SNSException. The to* helpers then map JSON fields onto WbUser
 * and WbPost objects. The token lives in mWeibo and is rebuilt from the account's stored user data
 * whenever the in-memory one is missing or invalid.
 */
package com.teltario.socialnetwork.weibo.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.TimeDataTransfer;
import com.teltario.socialnetwork.weibo.data.WbComment;
import com.teltario.socialnetwork.weibo.data.WbPost;
import com.teltario.socialnetwork.weibo.data.WbUser;
import com.teltario.socialnetwork.weibo.sdk.android.Oauth2AccessToken;
import com.teltario.socialnetwork.weibo.sdk.android.Weibo;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;
import com.teltario.socialnetwork.weibo.sdk.android.net.AsyncWeiboRunner;
import com.teltario.socialnetwork.weibo.sdk.params.AccountAPI;
import com.teltario.socialnetwork.weibo.sdk.params.UsersAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sina Weibo API 2 calls of the dispatcher and the login. The session's token comes from the login
 * (mWeibo) or from the account the sync screen added (user data "access_token").
 */
public class SinaWeiboApi {
	private static final String TAG = SinaWeiboApi.class.getSimpleName();
	public static final String ACCOUNT_TYPE = "com.teltario.zenui.account.sinaweibo";
	private static final String API = "https://api.weibo.com/2/";
	private static volatile SinaWeiboApi instance;
	public Weibo mWeibo = new Weibo();
	private final Context mContext;

	public synchronized static SinaWeiboApi getInstance(Context context) {
		if (instance == null) {
			// The application context is kept instead of the caller's, since the instance lives as
			// long as the process.
			instance = new SinaWeiboApi(context.getApplicationContext());
		}
		return instance;
	}

	private SinaWeiboApi(Context context) {
		mContext = context;
	}

	/** The valid token of this session, restored from the account if needed, or null. */
	private Oauth2AccessToken token() {
		Oauth2AccessToken token = mWeibo.getAccessToken();
		// A restored token gets only the token string set here, with no expiry data.
		if (token == null || !token.isSessionValid()) {
			Account account = AccountUtils.getAccount(mContext, ACCOUNT_TYPE);
			// No account, or no stored token, means not signed in: the method returns null, which
			// call turns into an UNAUTHORIZATION error.
			String saved = account == null ? null : AccountManager.get(mContext).getUserData(account, "access_token");
			if (TextUtils.isEmpty(saved))
				return null;
			token = new Oauth2AccessToken();
			token.setToken(saved);
			// Cached so that later calls reuse it without reading the account again, as long as it
			// stays valid.
			mWeibo.setAccessToken(token);
		}
		return token;
	}

	public boolean isLogin() {
		// Both a token and the account are needed; an in-memory token alone, once the account is
		// removed, reads as signed out.
		return token() != null && AccountUtils.getAccount(mContext, ACCOUNT_TYPE) != null;
	}

	public void logout() {
		// The in-memory token is dropped and the account removed, so token() has nothing left to
		// restore from.
		mWeibo.setAccessToken(null);
		clearWeiboCookies();
		AccountUtils.removeAccount(mContext, ACCOUNT_TYPE);
	}

	public void clearWeiboCookies() {
		CookieUtils.clearAllCookies(mContext);
	}

	/** The signed-in user: get_uid, then users/show. */
	public WbUser me() throws SNSException {
		Oauth2AccessToken token = token();
		// A reply without uid gives -1, and the call fails with "no uid" instead of querying user
		// -1.
		long uid = check(new AccountAPI(token).getUid()).optLong("uid", -1);
		if (uid < 0)
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, "no uid");
		WbUser me = toUser(check(new UsersAPI(token).show(uid)));
		// Relation 2 is set on the signed-in user's own profile, while getFriends sets 1 on each
		// followed user.
		me.setMyRelation(2);
		return me;
	}

	public List<SNSPost> getHomeTimeline(int count, String sinceId, String maxId) throws SNSException {
		WeiboParameters p = page(count, sinceId, maxId);
		return toPosts(call("statuses/home_timeline.json", p, "GET").optJSONArray("statuses"));
	}

	public List<SNSPost> getUserTimeline(String uid, int count, String sinceId, String maxId) throws SNSException {
		WeiboParameters p = page(count, sinceId, maxId);
		// An empty or null uid is left out of the request entirely.
		if (!TextUtils.isEmpty(uid))
			p.add("uid", uid);
		return toPosts(call("statuses/user_timeline.json", p, "GET").optJSONArray("statuses"));
	}

	public String update(String status) throws SNSException {
		WeiboParameters p = new WeiboParameters();
		p.add("status", status);
		// optString gives "" when idstr is missing, so callers get an empty id rather than null.
		return call("statuses/update.json", p, "POST").optString("idstr");
	}

	public List<SNSUser> getFriends(String uid) throws SNSException {
		WeiboParameters p = new WeiboParameters();
		p.add("uid", uid);
		JSONArray users = call("friendships/friends.json", p, "GET").optJSONArray("users");
		List<SNSUser> list = new ArrayList<SNSUser>();
		// A reply without a users array gives an empty list.
		for (int i = 0; users != null && i < users.length(); i++) {
			WbUser u = toUser(users.optJSONObject(i));
			u.setMyRelation(1);
			list.add(u);
		}
		return list;
	}

	public List<SNSComment> getComments(String id) throws SNSException {
		WeiboParameters p = new WeiboParameters();
		p.add("id", id);
		JSONArray comments = call("comments/show.json", p, "GET").optJSONArray("comments");
		List<SNSComment> list = new ArrayList<SNSComment>();
		for (int i = 0; comments != null && i < comments.length(); i++) {
			JSONObject o = comments.optJSONObject(i);
			WbComment c = new WbComment();
			c.setSource(3);
			c.setCommentId(o.optString("idstr"));
			c.setCommentMessage(o.optString("text"));
			c.setCommentCreatedTime(o.optString("created_at"));
			c.setCommentFrom(toUser(o.optJSONObject("user")));
			// Each comment records the post id it was requested for.
			c.setSourceId(id);
			list.add(c);
		}
		return list;
	}

	public boolean comment(String id, String text) throws SNSException {
		WeiboParameters p = new WeiboParameters();
		p.add("id", id);
		p.add("comment", text);
		// Success is judged by whether the reply holds the new comment's idstr.
		return call("comments/create.json", p, "POST").has("idstr");
	}

	/** Replies to the comment cid on the post id it belongs to. */
	public boolean reply(String id, String cid, String text) throws SNSException {
		WeiboParameters p = new WeiboParameters();
		p.add("id", id);
		p.add("cid", cid);
		p.add("comment", text);
		return call("comments/reply.json", p, "POST").has("idstr");
	}

	/**
	 * Only meaningful values are sent. For example, page(20, null, "5") adds count=20 and max_id=5
	 * and no since_id, and a count of 0 or less leaves count out.
	 */
	private WeiboParameters page(int count, String sinceId, String maxId) {
		WeiboParameters p = new WeiboParameters();
		if (count > 0)
			p.add("count", count);
		if (!TextUtils.isEmpty(sinceId))
			p.add("since_id", sinceId);
		if (!TextUtils.isEmpty(maxId))
			p.add("max_id", maxId);
		return p;
	}

	private JSONObject call(String path, WeiboParameters params, String method) throws SNSException {
		Oauth2AccessToken token = token();
		if (token == null)
			throw new SNSException(ERROR_CODE.UNAUTHORIZATION, "not signed in");
		// The token is appended to the given parameter set, which each public method builds fresh
		// for its one request.
		params.add("access_token", token.getToken());
		return check(AsyncWeiboRunner.request(API + path, params, method));
	}

	/** The response as JSON; an error answer or none gives SNSException. */
	private JSONObject check(String response) throws SNSException {
		// A null reply from the runner is an error, not an empty result.
		if (response == null)
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, "no response");
		try {
			JSONObject o = new JSONObject(response);
			// Any reply that has error_code fails, even though it parsed. For example, 21315 maps
			// to TOKEN_EXPIRED and 20003 maps to UNKNOW_ERROR.
			if (o.has("error_code")) {
				LogUtils.d(TAG, "Weibo error: " + response);
				int code = o.optInt("error_code");
				// 21314-21317, 21327, 21332: the token is expired, revoked or unknown.
				throw new SNSException(code == 21327 || code == 21332 || (code >= 21314 && code <= 21317)
						? ERROR_CODE.TOKEN_EXPIRED : ERROR_CODE.UNKNOW_ERROR, o.optString("error"));
			}
			return o;
		} catch (JSONException e) {
			// Unparseable text also becomes UNKNOW_ERROR, carrying the parser's message.
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}

	private static WbUser toUser(JSONObject o) {
		WbUser u = new WbUser();
		// Sina Weibo's engine code.
		u.setUserSource(3);
		// A null JSON object, as when the user field is absent, still gives a user with only the
		// source set.
		if (o == null)
			return u;
		u.setUserId(o.optString("idstr"));
		u.setUserName(o.optString("screen_name"));
		u.setUserImageUrl(o.optString("profile_image_url"));
		u.setGender(o.optString("gender"));
		u.setIntroduction(o.optString("description"));
		u.setFollowersCount(o.optInt("followers_count"));
		u.setFollowingCount(o.optInt("friends_count"));
		if (!TextUtils.isEmpty(o.optString("location"))) {
			SNSPlace place = new SNSPlace();
			// The place id is built from the location text, so users with the same text share an
			// id: "Beijing" becomes "sinaloc-Beijing".
			place.setPlaceId("sinaloc-" + o.optString("location"));
			place.setName(o.optString("location"));
			u.setUserCurrentLocation(place);
		}
		return u;
	}

	private static List<SNSPost> toPosts(JSONArray statuses) {
		List<SNSPost> list = new ArrayList<SNSPost>();
		for (int i = 0; statuses != null && i < statuses.length(); i++) {
			JSONObject o = statuses.optJSONObject(i);
			WbPost p = new WbPost();
			p.setSource(3);
			p.setPostId(o.optString("idstr"));
			p.setPostFrom(toUser(o.optJSONObject("user")));
			p.setMessage(o.optString("text"));
			// created_at is Weibo's text timestamp; the parser's result is stored through its
			// getTime() value in milliseconds.
			p.setCreatedTime(TimeDataTransfer.parserWeiboTimeStamp(o.optString("created_at")).getTime());
			p.setPostPictureURL(o.optString("original_pic"));
			p.setPostCommentsCount(o.optInt("comments_count"));
			p.setPostRepostCount(o.optInt("reposts_count"));
			p.setPostLikeCount(o.optInt("attitudes_count"));
			p.setFavorited(o.optBoolean("favorited"));
			// Only reposts carry retweeted_status; its idstr becomes the repost id, otherwise the
			// repost id stays unset.
			JSONObject repost = o.optJSONObject("retweeted_status");
			if (repost != null)
				p.setRepostId(repost.optString("idstr"));
			list.add(p);
		}
		return list;
	}
}
