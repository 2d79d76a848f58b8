/*
 * Talks to the Tencent Weibo open API over plain HttpURLConnection GETs and turns the answers into
 * the app's post, user and message types. Login runs in the web view: getAuthUrl gives the
 * authorize page, and getTokenAndVerifier reads the token from the redirect and checks it with
 * user/info. All data calls go through the two-argument call, which loads the token and openid
 * from the stored account the first time. After that it keeps them in fields shared by every
 * caller of the singleton.
 */
package com.teltario.socialnetwork.tencentweibo.api;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSPrivateMessage;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.tencentweibo.data.TWPost;
import com.teltario.socialnetwork.tencentweibo.data.TWUser;
import com.teltario.socialnetwork.tencentweibo.paser.JsonParser;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.CookieUtils;
import com.teltario.socialnetwork.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Tencent Weibo open API (OAuth 2 implicit grant, JSON answers {"ret", "msg", "data"}) for the web
 * login and the dispatcher. The session is the account's access token and openid (kept as
 * ACCESS_TOKEN and TOKEN_SECRET).
 */
public class TencentWeiboApi implements OAuthAPI {
	private static final String TAG = TencentWeiboApi.class.getSimpleName();
	public static final String ACCOUNT_TYPE = "com.teltario.zenui.account.tencentweibo";
	public static final String REDIRECT_URL = "http://www.vendor.example/tencentweibo";
	private static final String APP_KEY = "YOUR_TENCENT_WEIBO_APP_KEY";
	/** Tencent Weibo's engine code, set on what the parser builds. */
	private static final int SOURCE = 8;
	private static volatile TencentWeiboApi instance;
	private final Context mContext;
	private final JsonParser mParser = new JsonParser();
	/**
	 * Null until a login or the first call; while it is null, call reloads both values from the
	 * account.
	 */
	private String mToken;
	private String mOpenId;

	public synchronized static TencentWeiboApi getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton holds on to no activity.
			instance = new TencentWeiboApi(context.getApplicationContext());
		}
		return instance;
	}

	private TencentWeiboApi(Context context) {
		mContext = context;
	}

	/** The host's base; a system property host.open.t.qq.com points it elsewhere. */
	private static String base() {
		return System.getProperty("host.open.t.qq.com", "https://open.t.qq.com");
	}

	@Override
	public Bundle getAuthUrl() {
		Bundle bundle = new Bundle();
		// response_type=token asks for the implicit grant, so the token comes back in the
		// redirect's fragment rather than through a code exchange.
		bundle.putString("AUTH_URL", Uri.parse(base() + "/cgi-bin/oauth2/authorize").buildUpon()
				.appendQueryParameter("client_id", APP_KEY).appendQueryParameter("response_type", "token")
				.appendQueryParameter("redirect_uri", REDIRECT_URL).build().toString());
		return bundle;
	}

	/** Reads the token and openid from the redirect's fragment, then the user's name. */
	@Override
	public Bundle getTokenAndVerifier(Uri uri) {
		Uri values = Uri.parse("x://y/?" + (uri.getEncodedFragment() == null ? "" : uri.getEncodedFragment()));
		String token = values.getQueryParameter("access_token");
		String openId = values.getQueryParameter("openid");
		Bundle bundle = new Bundle();
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(openId)) {
			// A refusal carries error in the query, not the fragment; when neither is present the
			// message ends in null.
			bundle.putString("LOGIN_FAIL", "no token: " + uri.getQueryParameter("error"));
			return bundle;
		}
		try {
			// The four-argument call is used because the new token is not yet in the fields; they
			// are set only after user/info succeeds, so a failed check leaves the old session in
			// place.
			TWUser me = mParser.getUser(call("user/info", "", token, openId));
			bundle.putString("com.teltario.socialnetwork.data.USER_ID", openId);
			bundle.putString("com.teltario.socialnetwork.data.USER_NAME", me.getUserName());
			bundle.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", token);
			// The openid goes in the token-secret slot, which call reads back as the second value.
			bundle.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", openId);
			mToken = token;
			mOpenId = openId;
		} catch (Exception e) {
			bundle.putString("LOGIN_FAIL", "no user info: " + e.getMessage());
		}
		return bundle;
	}

	@Override
	public void clearCookies() {
		CookieUtils.clearAllCookies(mContext);
	}

	public boolean isLogin() {
		return AccountUtils.isAccountDataVaild(mContext, ACCOUNT_TYPE);
	}

	public void logout() {
		// Clearing the fields makes the next call read the account again instead of reusing this
		// token.
		mToken = null;
		mOpenId = null;
		clearCookies();
		AccountUtils.removeAccount(mContext, ACCOUNT_TYPE);
	}

	public TWUser getMyProfile() throws SNSException {
		try {
			TWUser me = mParser.getUser(call("user/info", ""));
			me.setUserSource(SOURCE);
			// Relation 2 is used for the signed-in user's own record, and 1 for the users in
			// getFriends.
			me.setMyRelation(2);
			return me;
		} catch (JSONException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}

	/**
	 * The users the account listens to (friends/idollist, 30 a page); each is then read whole
	 * (user/other_info), as only that answer has the birthday.
	 */
	public List<SNSUser> getFriends() throws SNSException {
		try {
			List<SNSUser> list = new ArrayList<SNSUser>();
			JSONObject page;
			List<TWUser> idols;
			do {
				// startindex is the number of users already collected, so after a full first page
				// of 30 the next request starts at 30.
				page = call("friends/idollist", "&reqnum=30&startindex=" + list.size());
				idols = mParser.getUsers(page);
				for (TWUser idol : idols) {
					// One user/other_info request per listed user: a 45-user list costs 2 page
					// requests plus 45 detail requests.
					TWUser u = mParser.getUser(call("user/other_info", "&fopenid=" + Uri.encode(idol.getUserId())));
					u.setUserSource(SOURCE);
					u.setMyRelation(1);
					list.add(u);
				}
			} while (page.optInt("hasnext", 1) == 0 && !idols.isEmpty());
			return list;
		} catch (JSONException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}

	/** The home timeline; pagetime 0 with pageflag 0 is the first page, else older than pagetime (s). */
	public List<SNSPost> getHomeTimeline(int reqnum, long pagetime) throws SNSException {
		return posts(call("statuses/home_timeline", "&pageflag=" + (pagetime > 0 ? 1 : 0) + "&pagetime=" + pagetime
				+ "&reqnum=" + reqnum));
	}

	public List<SNSPost> getUserTimeline(String openId, int reqnum, long pagetime) throws SNSException {
		return posts(call("statuses/user_timeline", "&fopenid=" + Uri.encode(openId) + "&pageflag="
				+ (pagetime > 0 ? 1 : 0) + "&pagetime=" + pagetime + "&reqnum=" + reqnum));
	}

	public List<SNSPrivateMessage> getPrivateHomeTimeline() throws SNSException {
		try {
			return messages(mParser.getPrivateMessagesHomeTimeline(call("private/home_timeline", "&reqnum=20")));
		} catch (JSONException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}

	/** The conversation with one user; its data carries both users beside the messages. */
	public List<SNSPrivateMessage> getPrivateUserTimeline(String openId) throws SNSException {
		try {
			JSONObject data = call("private/user_timeline", "&fopenid=" + Uri.encode(openId) + "&reqnum=20");
			return messages(mParser.getPrivateMessagesUserTimeline(data, data));
		} catch (JSONException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}

	private static List<SNSPrivateMessage> messages(List<SNSPrivateMessage> list) {
		for (SNSPrivateMessage m : list) {
			for (SNSUser u : new SNSUser[] {m.getSender(), m.getReceiver()}) {
				if (u != null)
					u.setUserSource(SOURCE);
			}
		}
		return list;
	}

	private List<SNSPost> posts(JSONObject data) throws SNSException {
		try {
			List<SNSPost> list = new ArrayList<SNSPost>();
			for (TWPost p : mParser.getPosts(data)) {
				p.setSource(SOURCE);
				// Both the post and its author are tagged, so code reading either one sees the
				// same source.
				p.getPostFrom().setUserSource(SOURCE);
				list.add(p);
			}
			return list;
		} catch (JSONException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}

	private JSONObject call(String path, String query) throws SNSException {
		// The stored pair is read only while mToken is null, so one login or first call primes
		// every later call.
		if (mToken == null) {
			String[] tokenAndOpenId = AccountUtils.getTokenAndSecret(mContext, ACCOUNT_TYPE);
			mToken = tokenAndOpenId[0];
			mOpenId = tokenAndOpenId[1];
		}
		// An empty token or openid fails before any network request, as UNAUTHORIZATION.
		if (TextUtils.isEmpty(mToken) || TextUtils.isEmpty(mOpenId))
			throw new SNSException(ERROR_CODE.UNAUTHORIZATION, "not signed in");
		return call(path, query, mToken, mOpenId);
	}

	/** GET base/api/path with the OAuth 2 parameters; the answer's "data", or SNSException when ret is not 0. */
	private JSONObject call(String path, String query, String token, String openId) throws SNSException {
		// query is appended as is, so callers pass it already encoded and with a leading &, such
		// as &reqnum=20.
		String url = base() + "/api/" + path + "?format=json&oauth_version=2.a&scope=all&oauth_consumer_key=" + APP_KEY
				+ "&access_token=" + Uri.encode(token) + "&openid=" + Uri.encode(openId) + query;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			// Status 400 and above read the error stream, so an error answer's ret and msg still
			// reach the check below; a null stream leaves the body empty, which then fails as
			// JSON.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			JSONObject o = new JSONObject(body.toString("UTF-8"));
			// A missing ret counts as -1, so an answer without one is treated as an error.
			if (o.optInt("ret", -1) != 0) {
				LogUtils.d(TAG, "Tencent Weibo error: " + o);
				// ret 3: the access token is invalid or expired.
				throw new SNSException(o.optInt("ret") == 3 ? ERROR_CODE.TOKEN_EXPIRED : ERROR_CODE.UNKNOW_ERROR,
						o.optString("msg"));
			}
			// A missing or JSON-null data gives an empty object, so callers never get null here.
			return o.isNull("data") ? new JSONObject() : o.getJSONObject("data");
		} catch (IOException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.toString());
		} catch (JSONException e) {
			throw new SNSException(ERROR_CODE.UNKNOW_ERROR, e.getMessage());
		}
	}
}
