/*
 * Adapts a generic social-network engine interface onto a Graph API helper held in fbapi,
 * converting its Facebook-specific results into the shared SNS data types. Most data calls read
 * fields from a parameter object, make one fbapi call, log and swallow the checked exceptions, and
 * return an empty collection, an empty map, an empty string, false or null instead. Login goes
 * through the official Facebook app. login() either starts FBSSOActivity with the internal
 * mEngineLoginListener, which relays the result to the caller's listener, or sends the user to
 * settings, the store or a dialog. logout() removes the system account; the next isLogin() sees
 * the account missing and clears local data. The open*Activity methods hand deep links to the
 * official app.
 */
package com.teltario.socialnetwork.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.teltario.socialnetwork.FacebookEngineInterface;
import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSCheckinPage;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSEvent;
import com.teltario.socialnetwork.data.SNSFriendGroup;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSNotification;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.facebook.data.Album;
import com.teltario.socialnetwork.facebook.data.Comment;
import com.teltario.socialnetwork.facebook.data.FbNotification;
import com.teltario.socialnetwork.facebook.data.Photo;
import com.teltario.socialnetwork.facebook.data.PhotoTag;
import com.teltario.socialnetwork.facebook.data.Post;
import com.teltario.socialnetwork.facebook.data.User;
import com.teltario.socialnetwork.facebook.data.Video;
import com.teltario.socialnetwork.facebook.ui.DialogActivity;
import com.teltario.socialnetwork.facebook.ui.FBSSOActivity;
import com.teltario.socialnetwork.facebook.ui.GreetingActivity;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.MsgUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.Session;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Only one instance exists per process, reached through getInstance, so the login state fields
 * below are shared by every caller.
 */
public class FacebookDispatcher implements FacebookEngineInterface {

	/**
	 * Created lazily by getInstance and never replaced or cleared afterwards.
	 */
	private static volatile FacebookDispatcher instance = null;
	/**
	 * Caller's listener saved by login() when single sign-on starts; mEngineLoginListener forwards
	 * the eventual outcome to it. Each new SSO login overwrites it, so only the most recent caller
	 * hears the result.
	 */
	private LoginListener mServiceLoginListener;
	/**
	 * True from the moment SSO is launched until mEngineLoginListener receives either outcome;
	 * loginFollowOfficial reads it to avoid starting a second login meanwhile.
	 */
	private boolean mIsLoginProcessing = false;

	/**
	 * Helper that performs every network request in this class; taken from its own singleton using
	 * the same context.
	 */
	FacebookApiWithGraphApi fbapi;
	/**
	 * Used to start activities, send broadcasts and query accounts; it is the context passed to
	 * the first getInstance call.
	 */
	Context context;

	private FacebookDispatcher(Context context){
		this.context = context;
		fbapi = FacebookApiWithGraphApi.getInstance(this.context);
	}

	/**
	 * Synchronized so two threads racing on first use cannot build two instances. The context
	 * argument only matters on the first call; later calls return the existing instance and ignore
	 * it.
	 */
	public static synchronized FacebookDispatcher getInstance(Context act){
		if(instance == null){
			instance = new FacebookDispatcher(act);
		}
		return instance;
	}

	/**
	 * The listener is stored statically on FBSSOActivity before the activity starts so the
	 * activity can report back. NEW_TASK is required when starting an activity from a non-activity
	 * context, and CLEAR_TASK empties any existing task for it.
	 */
	public void singleSignOn(final LoginListener listener ){
		LogUtils.i("Facebook", "<API> singleSignOn(LoginListener listener)");
		FBSSOActivity.setLoginListener(listener);
		Intent i = new Intent(context, FBSSOActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(i);
	}

	@Override
	public void login(String accountName,LoginListener loginListener) {
		LogUtils.i("Facebook", "<API> login(String accountName, LoginListener loginListener)");
		// Already logged in: the request fails at once with code 57604 and an empty message, and
		// nothing is launched. The account name argument is not used anywhere in this method.
		if (isLogin("")){
			LogUtils.d("Facebook", "FB is already login!");
			if (loginListener != null){
				loginListener.onLoginFail(0, 57604, "");
			}
		}else{
			// Checks run in order: installed, then available, then enabled. Only when all three
			// pass does the result arrive later through the listener. Every other branch shows
			// some UI and then reports failure immediately through callbakcFail.
			if (FacebookUtils.isFBOfficialInstalled(context)) {
				if (FacebookUtils.isFBOfficialAvailable(context)) {
					if (FacebookUtils.isFBOfficialEnable(context)) {
						// Flag and listener are set before singleSignOn so the relay listener
						// finds them even if the SSO activity reports back quickly.
						mIsLoginProcessing = true;
						mServiceLoginListener = loginListener;
						singleSignOn(mEngineLoginListener);
					} else {
						// App installed and available but not enabled: the app's settings page is
						// opened so the user can turn it on.
						showInstalledFBAppDetails();
						callbakcFail(loginListener);
					}
				} else {
					// App present but not available: the dialog action key depends on whether a
					// Google account exists, asking either to update Facebook or to sign in to
					// Google first and then update.
					if (FacebookUtils.isExistGoogleAccount(context)) {
						Intent i = new Intent(context, DialogActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("DIALOG_ACTION_KEY", "UPDATE_FB");
						context.startActivity(i);
					} else {
						Intent i = new Intent(context, DialogActivity.class);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.putExtra("DIALOG_ACTION_KEY", "Login_Google_AND_UPDATE_FB");
						context.startActivity(i);
					}
					callbakcFail(loginListener);
				}
			} else {
				// App not installed at all: with a Google account the store is opened directly;
				// otherwise a dialog asks the user to add a Google account and install the app.
				if (FacebookUtils.isExistGoogleAccount(context)) {
					FacebookUtils.triggerGooglePlay(context);
				} else {
					Intent i = new Intent(context, DialogActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("DIALOG_ACTION_KEY", "Login_Google_AND_INSTALL_FB");
					context.startActivity(i);
				}
				callbakcFail(loginListener);
			}
		}


	}

	/**
	 * Null-safe failure report with code 57603, used by every login branch that cannot proceed to
	 * SSO.
	 */
	private void callbakcFail(LoginListener loginListener) {
		if (loginListener != null){
			loginListener.onLoginFail(0, 57603, "Officail facebook error");
		}
	}

	/**Show FBnative app's Installed application details*/
	public void showInstalledFBAppDetails() {
		LogUtils.i("Facebook", "<API> showInstalledFBAppDetails()");
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= 9) { // above 2.3.x
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			final Uri uri = Uri.fromParts("package", "com.facebook.katana", null);
			intent.setData(uri);
		} else { // 2.2.x
			final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, "com.facebook.katana");
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void logout(String accountName) {
		LogUtils.i("Facebook", "<API> logout(String accountName)");
		// Only the system account is removed here; local API data stays until a later isLogin()
		// call finds the account gone and runs localLogout().
		logoutFBOfficial();
	}

	private void logoutFBOfficial() {
		AccountManager am = AccountManager.get(context);
		// When several accounts of this type exist, only the first is removed. The null callback
		// and handler mean the removal result is never observed here.
		Account[] accounts = am.getAccountsByType("com.facebook.auth.login");
		if(accounts != null && accounts.length > 0) {
			am.removeAccount(accounts[0], null, null);
		} else {
			LogUtils.d("Facebook", "No find FB account.");
		}
	}

	/**Local logout, only clear the local data*/
	public void localLogout() {
		// Clears fbapi's local login data, then broadcasts FB_LOGOUT restricted to receivers that
		// hold the matching permission.
		LogUtils.i("Facebook", "<API> localLogout()");
		fbapi.Logout();
		Intent i = new Intent();
		i.setAction("com.teltario.socialnetwork.action.FB_LOGOUT");
		context.sendBroadcast(i,"com.teltario.socialnetwork.permission.FB_LOGOUT");
	}
	
	@Override
	public boolean isLogin(String accountName) {
		LogUtils.i("Facebook", "<API> isLogin(String accountName)");
		isSessionExpired();
		// fbapi's own login state is only provisional: it must agree with the system account,
		// checked next.
		boolean isLogin = fbapi.isLogin();

		Account fbAccount  = AccountUtils.getAccount(context, "com.facebook.auth.login");
		// Example: fbapi still holds a login but the account was removed by logout() or from
		// system settings. The method then reports false and clears local data so the two states
		// match again.
		if (isLogin && fbAccount == null) {
			isLogin = false;
			localLogout();
		}
		// Runs on every call with the final login state, so each isLogin() check also syncs the
		// gallery database.
		FacebookUtils.syncGalleryDB(context, isLogin, fbAccount);
		return isLogin;
	}
	
	@Override
	public SNSUser getMyProfile(String uid) throws SNSException {
		LogUtils.i("Facebook", "<API> getMyProfile(String uid)");
		SNSUser user = null;
		try {
			// An empty uid or "ACCOUNT_SINGLE" maps to "me()", meaning the logged-in user. Any
			// other value is passed through as a user id.
			String s =  ((TextUtils.isEmpty(uid)) || uid.equals("ACCOUNT_SINGLE")) ? "me()":uid;
			user = fbapi.getUser(s);
			// Relation value 2 is stamped on every profile fetched here. On a caught exception the
			// method returns null.
			user.setMyRelation(2);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> getStream(StreamParameters param)");
		// Starts empty, so unknown types, type 39 and any caught exception all produce an empty
		// map after translation.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		List<Post> mPost = new ArrayList<Post>();
		try{
			int type = param.getStreamType();
			// Begin time, end time and quantity bound the query; case 42 uses only the quantity.
			ArticleQueryLimit limi = new ArticleQueryLimit(param.getBeginTime(),param.getEndTime(),param.getQuantity());
			String id = param.getId();
			// The log tag in each case names the stream-type constant. Group (35) and page (36)
			// both read through getGroupPagePost.
			switch(type){
			case 33:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_NEWS_FEED");
				hm = fbapi.getMyStream(limi);
				break;
			case 34:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_WALL");
				hm = fbapi.getUserWall(id, limi);
				break;
			case 35:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_GROUP");
				hm = fbapi.getGroupPagePost(id, limi);
				break;
			case 36:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_PAGE");
				hm = fbapi.getGroupPagePost(id, limi);
				break;
			case 40:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_POST_ID");
				// A single post fetched by id is wrapped in a one-element list under "post" so it
				// has the same shape as the list results.
				mPost.add(fbapi.getPostById(id));
				hm.put("post", mPost);
				break;
			case 41:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_PUBLISHED");
				hm = fbapi.getUserPublishedPosts(id, limi);
				break;
			case 42:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_FRIENDS_LATEST_PUBLISHED");
				hm = fbapi.getFriendsAndMyLatestPublishedPosts(limi.quantity);
				// Guarantees the "post" key is present for this type even when fbapi found no
				// posts, so callers get an empty list instead of a missing key.
				if (!hm.containsKey("post")) {
					mPost = new ArrayList<Post>();
					hm.put("post", mPost);
				}
				break;
			case 39:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Stream.TYPE_LIKE");
				break;
			}			
			
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Only the recognised keys survive translation; see commonObjectTranslate.
		return commonObjectTranslate(hm);
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> post(PostParameters param)");
		String message = param.getMessage();
		// Assigned before branching, but only the own-wall branch uses it: a message containing a
		// link is posted with wallPostWithLinks.
		String link = MsgUtils.extractHyperLink(message);
		String to = param.getUserId();
		String pid = "";
		// A non-empty target that differs from the stored own user id is treated as a friend. The
		// friend share happens in GreetingActivity, so pid stays "" and the method returns "".
		// Example: to="" or to equal to the own id posts on the user's own wall.
		if (!TextUtils.isEmpty(to)
				&& !SharedPrefUtils.AUTH_DATA.getUserID(context,
						"com.facebook.auth.login").equals(to)) {
			// do Friend share

			Intent i = new Intent(context, GreetingActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Bundle params = new Bundle();
			params.putString("to", to);
			i.putExtra("params", params);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			// do my stream
			if (link != null) {
				pid = fbapi.wallPostWithLinks(link, message);
			} else {
				pid = fbapi.wallPost(message);
			}
		}

		// A null or empty id from fbapi is normalised to "", so callers never receive null.
		if (TextUtils.isEmpty(pid))
			pid = "";
		return pid;
	}

	@Override
	public String postPicture(PostParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> postPicture(PostParameters param)");
		String message = param.getMessage();
		String uid  = param.getUserId();
		String imgUrl = param.getLocalPictureUrl();
		// Sends the message, the local picture path and the target user id; a null or empty id is
		// returned as "".
		String pid = fbapi.postPicture(message,imgUrl,uid);
		if (TextUtils.isEmpty(pid))
			pid = "";
		return pid;
	}

	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		LogUtils.i("Facebook", "<API> getNotifications()");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		List<SNSNotification> sn = new ArrayList<SNSNotification>();
		try {
			// Stored under "notification" only on success; on failure the key is missing and the
			// translated map is empty.
			List<FbNotification> fn = fbapi.getNotification();
			sn.addAll(fn);
			hm.put("notification", sn);
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return commonObjectTranslate(hm);
	}

	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		LogUtils.i("Facebook", "<API> getFriendList()");
		List<SNSUser> ret  = new ArrayList<SNSUser>();
		try {
			// On any caught exception ret stays empty, so an empty list can mean either failure or
			// no friends.
			List<User> us = fbapi.getFriendList(); 
			ret.addAll(us);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> likeStream(LikeParameters param)");
		String post_id  = param.getId();
		// Chooses between the like and unlike request; every caught exception in either branch
		// yields false.
		boolean isTure = param.getIsLike();
		if (isTure) {
			try {
				return fbapi.setPostLike(post_id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			try {
				return fbapi.setPostUnLike(post_id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public List<SNSUser> getUserList(UserParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> getUserList(UserParameters param)");
		// Source types 49 to 52 are named in the log lines. Limit and offset apply to 49, 50 and
		// 51. Type 52 uses neither them nor the id. Any other type returns an empty list.
		int type = param.getUserListSource();
		int limit = param.getLimit();
		int offset = param.getOffset();
		String id = param.getId();
		
		
		List<SNSUser> su =  new ArrayList<SNSUser>();
		
		switch(type){
		case 50:
			try {
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_COMMENT");
				su.addAll(fbapi.getCommentLikeList(id, limit, offset));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case 52:
			try {
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_GROUP_AND_PAGE");
				su.addAll(fbapi.getGroupsAndPages());
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case 51:
			try {
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_PHOTO");
				su.addAll(fbapi.getPhotoLikeUser(id, limit, offset));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		case 49:
			try {
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_POST");
				su.addAll(fbapi.getPostLikeList(id, limit, offset));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			break;
		}
		
		return su;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> getAlbums(PhotoParameters param)");
		String id = param.getId();
		// Type 1 fetches a single album by id. Type 8 lists a user's albums. Any other type
		// returns null.
		int type = param.getIdType();
		List<Album> photoAlbum;
		Album videoAlbum;
		List<Album> ret;
		switch(type){
			case 1:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Id.TYPE_ALBUM");
				try {
					ret = fbapi.getAlbum(id);
					return ret;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// on failure, fall back to the user's albums
			case 8:
				LogUtils.i("Facebook", "<API-TYPE> ParameterConstants.Id.TYPE_USER");
				ret = new ArrayList<Album>();
				photoAlbum = fbapi.getUserAlbums(id);
				videoAlbum = fbapi.getVideoAlbum(id);
				if(photoAlbum.size() > 0){
					ret.addAll(photoAlbum);
				}
				// The video album, when fbapi returns one, is appended after all photo albums.
				if(videoAlbum != null){
					ret.add(videoAlbum);
				}
				return ret;
			}
		return null;
	}

	@Override
	public List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> getPhotos(PhotoParameters param)");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		String id = param.getId();
		List ps;
		if (id.startsWith("myTag_")) {
			id = id.replace("myTag_", "");
			hm = fbapi.getTaggedUserPhotos(id, false);
		} else if (id.startsWith("video_")) {
			id = id.replace("video_", "");
			List<Video> vs = fbapi.getUserVideos(id);
			ps = new ArrayList<SNSMedia>();
			ps.addAll(vs);
			// The video branch returns its list directly without going through
			// commonObjectTranslate.
			return ps;
		} else {
			hm = fbapi.getPhotosFromAid(id, false);
		}
		hm = commonObjectTranslate(hm);
		// Null when the translated map has no "media" entry.
		ps = (List) hm.get("media");
		return ps;
	}

	@Override
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters param)
			throws SNSException {

		LogUtils.i("Facebook", "<API> getPhotoTags(PhotoParameters param)");
		String id = param.getId();
		// fbapi takes a list of photo ids, so the single id is wrapped in a one-element list.
		List<String> pids = new ArrayList<String>();
		pids.add(id);
		List<PhotoTag> pts = fbapi.getPhotoTag(pids);
		List<SNSPhotoTag> ret = new ArrayList<SNSPhotoTag>();
		ret.addAll(pts);
		return ret;
	}

	@Override
	public List<SNSPlace> nearPlace(PlaceParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> nearPlace(PlaceParameters param)");
		String keyword = param.getKeyword();
		double longi =  param.getLongitude();
		double latit = param.getLatitude();
		int range = param.getRange();
		int limit = param.getLimit();
		try {
			// Latitude is passed before longitude, the reverse of the order they are read in
			// above. On failure an empty list is returned.
			return fbapi.searchPlace(keyword, latit, longi, range, limit);
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<SNSPlace>();
	}

	@Override
	public String checkin(CheckinParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> checkin(CheckinParameters param)");
		String message = param.getMessage();
		String place_id = param.getPlaceId();
		String[] user_id = param.getUserIds();
		try {
			// Returns fbapi's check-in id, or "" when a caught exception occurs.
			return fbapi.postCheckin(place_id, message, user_id);
		} catch (ConnectException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public List<SNSComment> getStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> getStreamComments(CommentParameters param)");
		List<SNSComment> ret = new ArrayList<SNSComment>();
		String post_id = param.getId();
		int total_count = param.getTotalCount();
		int offset = param.getOffset();
		try {
			// Total count and offset are passed through unchanged for paging.
			List<Comment> cs = fbapi.getCommentsFromPostId(post_id,total_count,offset);
			ret.addAll(cs);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> getPhotoComments(CommentParameters param)");
		List<SNSComment> ret = new ArrayList<SNSComment>();
		String object_id = param.getObjectId();
		int total_count = param.getTotalCount();
		int offset = param.getOffset();
		try {
			// An empty object id returns an empty list without any request.
			if(!TextUtils.isEmpty(object_id)){
				List<Comment> cs = fbapi.getCommentsOfPhoto(object_id, total_count, offset);
				ret.addAll(cs);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	public boolean addStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> addStreamComments(CommentParameters param)");
		String post_id = param.getId();
		String message = param.getMessage();
		try {
			// Returns false on any caught exception.
			return fbapi.AddPostComment(post_id, message);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;

	}

	@Override
	public boolean addPhotoComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> addPhotoComments(CommentParameters param)");
		String object_id = param.getObjectId();
		String message = param.getMessage();
		try {
			// An empty object id returns false without any request.
			if(!TextUtils.isEmpty(object_id)){
				return fbapi.AddPhotoComment(object_id, message);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean likeComments(LikeParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> likeComments(LikeParameters param)");
		String cid  = param.getId();
		boolean isTure = param.getIsLike();
		if (isTure) {
			try {
				// Same like/unlike split as likeStream, applied to a comment id.
				return fbapi.setCommentLike(cid);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			try {
				return fbapi.setCommentUnLike(cid);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}

	@Override
	public boolean likePhotos(LikeParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> likePhotos(LikeParameters param)");
		String object_id = param.getId();
		boolean isTure = param.getIsLike();
		if (isTure) {
			try {
				// Same like/unlike split, addressed by the photo's object id.
				return fbapi.setPhotoLike(object_id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		} else {
			try {
				return fbapi.setPhotoUnLike(object_id);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	
	public boolean likeMedia(LikeParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> likeMedia(LikeParameters param)");
		String id = param.getId();
		boolean isTure = param.getIsLike();
		int type = param.getIdType();
		// The id type selects photo (6) or video (12) like requests, going by the fbapi calls
		// made. Any other type returns false without a request.
		switch(type){
			case 6:
				try {
					return isTure ?fbapi.setPhotoLike(id) :fbapi.setPhotoUnLike(id);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			
			case 12:
				try {
					return isTure ? fbapi.setVideoLike(id) :fbapi.setVideoUnLike(id);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
		}
		return false;
	}


	@Override
	public boolean readNotification(NotificationParameters param)
			throws SNSException {
		LogUtils.i("Facebook", "<API> readNotification(NotificationParameters param)");
		String notification_id = param.getId();
		try {
			// Returns fbapi's result, or false when a caught exception occurs.
			return fbapi.setNotificationReadMark(notification_id);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public List<SNSEvent> getEvents() throws SNSException {
		LogUtils.i("Facebook","<API> getEvents()");
		List<SNSEvent> live = null;
		try {
			// On a JSON failure an empty list replaces the result, unlike getGroupOfMyFriends,
			// which returns null.
			live = fbapi.getEvents();
		} catch (JSONException e) {
			e.printStackTrace();
			live = new ArrayList<SNSEvent>();
		}

		return live;
	}

	public Object getFunFacts() throws SNSException {
		LogUtils.i("Facebook","<API> getFunFacts()");
		// Always returns a new empty map.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		return hm;
	}

	public List<SNSFriendGroup> getGroupOfMyFriends() throws SNSException {
		LogUtils.i("Facebook","<API> getGroupOfMyFriends()");
		List<SNSFriendGroup> groupOfFriends = null;
		try {
			// Stays null when a JSONException is caught.
			groupOfFriends = fbapi.getGroupOfFriends();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupOfFriends;
	}

	public List<SNSMedia> getUserNewestPhoto(String[] uids) throws SNSException {
		LogUtils.i("Facebook","<API> getUserNewestPhoto(String[] uids)");
		List<SNSMedia> sc = new ArrayList<SNSMedia>();
		try {
			// Returns an empty list when a JSONException is caught.
			sc.addAll(fbapi.getUserNewestPhoto(uids));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  sc;
	}

	public List<SNSMedia> getRecentPhotos() throws SNSException {
		LogUtils.i("Facebook","<API> getRecentPhotos()");
		List<SNSMedia> sc = new ArrayList<SNSMedia>();
		try {
			// Returns an empty list when a JSONException is caught.
			sc.addAll(fbapi.getRecentPhotos());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return  sc;
	}

	public String createAlbum(AlbumParameters ap) throws SNSException {
		LogUtils.i("Facebook","<API> createAlbum(AlbumParameters ap)");

		String aname = ap.getName();
		String msg = ap.getMessage();

		// No local catch: any SNSException from fbapi reaches the caller.
		return fbapi.createAlbum(aname, msg);
	}

	public String uploadVideo(VideoParameters vp) throws SNSException {
		LogUtils.i("Facebook","<API> uploadVideo(VideoParameters vp)");

		String title = vp.getTitle();
		String msg = vp.getMessage();
		String dataPath = vp.getPath();

		// Arguments go to fbapi as path, title, message, a different order from how they are read.
		// Exceptions propagate.
		return fbapi.uploadVideo(dataPath,title,msg);
	}

	@Override
	public void openPostActivity(PostParameters param) {
		LogUtils.i("Facebook","<API> openPostActivity(PostParameters param)");

		try {
			if (FacebookUtils.isFBOfficialEnable(context)) {
				String pid = param.getPostId();
				String uidOfviewer = param.getUserId();

				Uri uri = Uri.parse("fb://post/" + pid + "?owner=" + uidOfviewer);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else{
				showInstalledFBAppDetails();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openEventActivity(EventParameters param) {
		LogUtils.i("Facebook","<API> openEventActivity(EventParameters param)");
		try {
			if (FacebookUtils.isFBOfficialEnable(context)) {
				String eid = param.getId();
				String uidOfviewer = param.getViewerId();

				Uri uri = Uri.parse("fb://event/" + eid + "?owner=" + uidOfviewer);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else{
				showInstalledFBAppDetails();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openAlbumActivity(AlbumParameters param) {
		LogUtils.i("Facebook", "<API> openAlbumActivity(AlbumParameters param)");
		try {
			if (FacebookUtils.isFBOfficialEnable(context)) {
				String aid = param.getAlbumId();
				String uidOfviewer = param.getUserId();

				Uri uri = Uri.parse("fb://album/" + aid + "?owner=" + uidOfviewer);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else{
				showInstalledFBAppDetails();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void openProfileActivity(UserParameters param){
		LogUtils.i("Facebook", "<API> openProfileActivity(UserParameters param)");
		try {
			if (FacebookUtils.isFBOfficialEnable(context)) {
				String uid    = param.getId();

				Uri uri = Uri.parse("fb://profile/" +uid);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}else{
				showInstalledFBAppDetails();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<SNSCheckinPage> getFreindsCheckinPlaceInfo(CheckinParameters params) throws SNSException {
		LogUtils.i("Facebook", "<API> getFreindsCheckinPlaceInfo(CheckinParameters params)");
		List<SNSCheckinPage> friendsCheckinPageInfo = null;
		try {
			// Check-in page info for friends, based on the given timestamp. A JSON failure yields
			// an empty list.
			friendsCheckinPageInfo = fbapi.getFriendsCheckinPageInfo(params.getTimestamp());
		} catch (JSONException e) {
			e.printStackTrace();
			friendsCheckinPageInfo = new ArrayList<SNSCheckinPage>();
		}
		return friendsCheckinPageInfo;
	}

	public SNSMedia getVideo(VideoParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> getVideo(VideoParameters param)");
		String vid = param.getId();
		Video v = null;

		try {
			// Stays null when a JSONException is caught.
			v = fbapi.getVideo(vid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v;
	}

	/**
	 * Copies each recognised key's list into a new list typed as the shared SNS supertype. Null or
	 * missing values and unrecognised keys are left out. Example: {"post":[p1,p2],"paging":x}
	 * becomes {"post":[p1,p2]}. The casts are unchecked, so a value under a known key that is not
	 * a List throws ClassCastException.
	 */
	private HashMap<String, Object> commonObjectTranslate(HashMap<String, Object> hm) {
		HashMap<String, Object> ret = new HashMap<String, Object>();
		List<SNSPost> mSNSPost = new ArrayList<SNSPost>();
		List<SNSAlbum> mSNSAlbum = new ArrayList<SNSAlbum>();
		List<SNSMedia> mSNSMedia = new ArrayList<SNSMedia>();
		List<SNSUser> mSNSUser = new ArrayList<SNSUser>();
		List<SNSPhotoTag> mSNSPhotoTag = new ArrayList<SNSPhotoTag>();
		List<SNSPlace> mSNSPlace = new ArrayList<SNSPlace>();
		List<SNSNotification> mSNSNotification = new ArrayList<SNSNotification>();
		Object opost = hm.get("post");
		if (opost != null) {
			mSNSPost.addAll((List<SNSPost>) opost);
			ret.put("post", mSNSPost);
		}
		Object oalbum = hm.get("album");
		if (oalbum != null) {
			mSNSAlbum.addAll((List<SNSAlbum>) oalbum);
			ret.put("album", mSNSAlbum);
		}
		Object ophoto = hm.get("media");
		if (ophoto != null) {
			mSNSMedia.addAll((List<SNSMedia>) ophoto);
			ret.put("media", mSNSMedia);
		}
		Object ouser = hm.get("user");
		if (ouser != null) {
			mSNSUser.addAll((List<SNSUser>) ouser);
			ret.put("user", mSNSUser);
		}
		Object ophototag = hm.get("photo_tag");
		if (ophototag != null) {
			mSNSPhotoTag.addAll((List<SNSPhotoTag>) ophototag);
			ret.put("photo_tag", mSNSPhotoTag);
		}
		Object oplace = hm.get("place");
		if (oplace != null) {
			mSNSPlace.addAll((List<SNSPlace>) oplace);
			ret.put("place", mSNSPlace);
		}
		Object onotify = hm.get("notification");
		if (onotify != null) {
			mSNSNotification.addAll((List<SNSNotification>) onotify);
			ret.put("notification", mSNSNotification);
		}
		return ret;
	}

	private boolean isSessionExpired() {
		// Returns true when there is no active session or its expiration date is not after now.
		// Example: a session expiring one second ago gives true.
		boolean z = true;
		Session session = Session.getActiveSession();
		if (session == null) {
			LogUtils.d("Facebook",  "Session is null...");
		} else {
			Date expired = session.getExpirationDate();
			LogUtils.d("Facebook", "expired time : " + expired);

			if (expired.getTime() > System.currentTimeMillis()) {
				z = false;
			}
		}

		return z;
	}
	
	@Override
	public SNSMedia getPhoto(PhotoParameters param) throws SNSException {
		LogUtils.i("Facebook", "<API> getPhoto(PhotoParameters param)");
		String pid = param.getId();
		Photo p = null;

		try {
			// Stays null when a JSONException is caught.
			p = fbapi.getPhoto(pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return p;
	}	
	
	/**
	 * Overload that fetches users by an explicit id list; on any caught exception it returns an
	 * empty list.
	 */
	public List<SNSUser> getUserList(List<String>uids) throws SNSException {
		LogUtils.i("Facebook", "<API> getUserList(List<String>uids)");
		List<SNSUser> ret  = new ArrayList<SNSUser>();
		try {
			List<User> us = fbapi.fetchUsers(uids); 
			ret.addAll(us);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

    /**
     * Relay passed to singleSignOn. It clears the in-progress flag before forwarding to
     * mServiceLoginListener, so a caller reacting to the result can start a new login at once.
     */
    LoginListener mEngineLoginListener = new LoginListener() {

		@Override
		public void onLoginSuccess(int source, String currentUserId) {
			LogUtils.d("Facebook", "onLoginSuccess source:%d, currentUserId:%s"
                            , source, currentUserId);
			mIsLoginProcessing = false;
			if (mServiceLoginListener != null) {
				mServiceLoginListener.onLoginSuccess(source, currentUserId);
			}
		}

		@Override
		public void onLoginFail(int source, int errorCode, String msg) {
			LogUtils.d("Facebook", "onLoginFail source:%d, errorCode:%d, msg:%s"
                            , source, errorCode, msg);
			mIsLoginProcessing = false;
			if (mServiceLoginListener != null) {
				mServiceLoginListener.onLoginFail(source, errorCode, msg);
			}
			// After a failed SSO, fbapi's local login data is cleared once the caller has been
			// notified.
			fbapi.Logout();
		}

	};

    public void loginFollowOfficial(String name, LoginListener loginListener) {
        // While an SSO login is running, the request is dropped and the given listener is never
        // called. The name argument is not used; login() always receives "".
        if (mIsLoginProcessing) {
            LogUtils.d("Facebook", "Still process FB login.");
        } else {
            login("", loginListener);
        }

    }


	@Override
	public void release() {
		LogUtils.i("Facebook","<API> release()");
	}

}
