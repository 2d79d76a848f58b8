/*
 * Adapts SinaWeiboEngineInterface to SinaWeiboApi. Each supported operation reads the fields it
 * needs from the parameter object and makes one API call, or two for the friend list. Login is the
 * one operation that starts UI: it hands the listener to WeiboLoginActivity and opens that screen.
 * The dispatcher and the API object are process-wide singletons that share one session, so the
 * account names passed in do not select among sessions.
 */
package com.teltario.socialnetwork.weibo;

import android.content.Context;
import android.content.Intent;

import com.teltario.socialnetwork.SinaWeiboEngineInterface;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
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
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.weibo.api.SinaWeiboApi;
import com.teltario.socialnetwork.weibo.ui.WeiboLoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The service's Sina Weibo engine (source 32, social network type 3).
 */
public class SinaWeiboDispatcher implements SinaWeiboEngineInterface {
	private static final String TAG = "SinaWeibo";
	private static volatile SinaWeiboDispatcher instance;
	private final Context c;
	private final SinaWeiboApi api;

	/**
	 * Synchronized lazy creation. The context given on the first call is kept for starting the
	 * login screen, and the contexts of later calls are ignored.
	 */
	public synchronized static SinaWeiboDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new SinaWeiboDispatcher(context);
		}
		return instance;
	}

	private SinaWeiboDispatcher(Context context) {
		c = context;
		api = SinaWeiboApi.getInstance(context);
	}

	@Override
	public void login(String accountName, LoginListener loginListener) {
		// An existing session is reported to the listener as a failure, code 57604 for network
		// type 3, instead of opening the screen again; with a null listener nothing is reported.
		if (isLogin(accountName)) {
			if (loginListener != null)
				loginListener.onLoginFail(3, 57604, "");
			return;
		}
		LogUtils.i(TAG, "<API> login()");
		// The listener is handed over through a static setter before the screen starts, because
		// the intent carries no reference to it.
		WeiboLoginActivity.setLoginListener(loginListener);
		Intent i = new Intent(c, WeiboLoginActivity.class);
		// NEW_TASK is required when c is not an activity context, such as a service's; CLEAR_TASK
		// clears any task already holding the login screen before it starts.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		c.startActivity(i);
	}

	@Override
	public void logout(String accountName) {
		// Drops the session token, clears the cookies and removes the Sina Weibo account in one
		// step.
		api.logout();
	}

	@Override
	public boolean isLogin(String accountName) {
		// True only while SinaWeiboApi has a usable token and the Sina Weibo account still exists.
		return api.isLogin();
	}

	@Override
	public SNSUser getMyProfile(String uid) throws SNSException {
		// Fetches the signed-in user's profile, which costs two API calls (get_uid, then
		// users/show).
		return api.me();
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters param) throws SNSException {
		List<SNSPost> posts = new ArrayList<SNSPost>();
		// Stream type 33 reads the home timeline, while 34 and 41 read the timeline of the user in
		// param.getId(); any other type yields an empty list. Begin and end ids become since_id
		// and max_id.
		switch (param.getStreamType()) {
		case 33:
			posts = api.getHomeTimeline(param.getQuantity(), param.getBeginId(), param.getEndId());
			break;
		case 34:
		case 41:
			posts = api.getUserTimeline(param.getId(), param.getQuantity(), param.getBeginId(), param.getEndId());
			break;
		default:
			break;
		}
		HashMap<String, Object> hm = new HashMap<String, Object>();
		// The result always holds the list under "post", even when it is empty.
		hm.put("post", posts);
		return hm;
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		// Returns the new post's id string, or an empty string when the reply lacks one.
		return api.update(param.getMessage());
	}

	@Override
	public String postPicture(PostParameters param) throws SNSException {
		return null;
	}

	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		return null;
	}

	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		// Looks up the signed-in user first, to get the uid whose followed users are listed.
		return api.getFriends(api.me().getUserId());
	}

	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		return false;
	}

	@Override
	public List<SNSUser> getUserList(UserParameters param) throws SNSException {
		return null;
	}

	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters param) throws SNSException {
		return null;
	}

	@Override
	public List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException {
		return null;
	}

	@Override
	public SNSMedia getPhoto(PhotoParameters param) throws SNSException {
		return null;
	}

	@Override
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters param) throws SNSException {
		return null;
	}

	@Override
	public List<SNSPlace> nearPlace(PlaceParameters param) throws SNSException {
		return null;
	}

	@Override
	public String checkin(CheckinParameters param) throws SNSException {
		return null;
	}

	@Override
	public List<SNSComment> getStreamComments(CommentParameters param) throws SNSException {
		// param.getId() is the post whose comments are read; each returned comment records it as
		// its source id.
		return api.getComments(param.getId());
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param) throws SNSException {
		return null;
	}

	@Override
	public boolean addStreamComments(CommentParameters param) throws SNSException {
		// True when the reply carries the new comment's id.
		return api.comment(param.getId(), param.getMessage());
	}

	@Override
	public boolean addPhotoComments(CommentParameters param) throws SNSException {
		return false;
	}

	@Override
	public boolean likeComments(LikeParameters param) throws SNSException {
		return false;
	}

	@Override
	public boolean likePhotos(LikeParameters param) throws SNSException {
		return false;
	}

	@Override
	public boolean readNotification(NotificationParameters param) throws SNSException {
		return false;
	}

	@Override
	public void openPostActivity(PostParameters param) {
	}

	@Override
	public void openEventActivity(EventParameters param) {
	}

	@Override
	public void openAlbumActivity(AlbumParameters param) {
	}

	@Override
	public void openProfileActivity(UserParameters param) {
	}

	@Override
	public void release() {
	}

	@Override
	public boolean reply(CommentParameters param) throws SNSException {
		// Needs both the post id and the comment id. For source 32, ParameterWrapper fills a
		// missing post id from the stored comment row's parent_object_id.
		return api.reply(param.getId(), param.getCommentId(), param.getMessage());
	}
}
