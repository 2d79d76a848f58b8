/*
 * Implements the shared social engine interface for Tencent Weibo by handing each call to the
 * TencentWeiboApi singleton and converting parameters where needed. Login opens
 * TencentWeiboLoginActivity, which reports back through the listener set beforehand. The profile,
 * streams, private messages and friend list all come from the API.
 */
package com.teltario.socialnetwork.tencentweibo;

import android.content.Context;
import android.content.Intent;

import com.teltario.socialnetwork.TencentWeiboEngineInterface;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSPrivateMessage;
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
import com.teltario.socialnetwork.tencentweibo.api.TencentWeiboApi;
import com.teltario.socialnetwork.tencentweibo.ui.TencentWeiboLoginActivity;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The service's Tencent Weibo engine (source 64, social network type 8).
 */
public class TencentWeiboDispatcher implements TencentWeiboEngineInterface {
	private static final String TAG = "TencentWeibo";
	/**
	 * Created once, under the class lock, in getInstance and kept for the process.
	 */
	private static volatile TencentWeiboDispatcher instance;
	/**
	 * The context from the first getInstance call; contexts passed on later calls are ignored.
	 */
	private final Context c;
	private final TencentWeiboApi api;

	public synchronized static TencentWeiboDispatcher getInstance(Context context) {
		if (instance == null) {
			instance = new TencentWeiboDispatcher(context);
		}
		return instance;
	}

	private TencentWeiboDispatcher(Context context) {
		c = context;
		// The API singleton is shared with the login activity, so the token it sets at login is
		// the one these calls use.
		api = TencentWeiboApi.getInstance(context);
	}

	@Override
	public void login(String accountName, LoginListener loginListener) {
		// A login for a signed-in account fails at once through the listener instead of opening
		// the login screen; the listener may be null.
		if (isLogin(accountName)) {
			if (loginListener != null)
				loginListener.onLoginFail(8, 57604, "");
			return;
		}
		LogUtils.i(TAG, "<API> login()");
		// The listener is handed over through a static setter before startActivity, so it is
		// already there when the screen starts.
		TencentWeiboLoginActivity.setLoginListener(loginListener);
		Intent i = new Intent(c, TencentWeiboLoginActivity.class);
		// NEW_TASK lets c be a non-activity context; CLEAR_TASK starts the login in a fresh task,
		// dropping any earlier one.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		c.startActivity(i);
	}

	@Override
	public void logout(String accountName) {
		api.logout();
	}

	@Override
	public boolean isLogin(String accountName) {
		return api.isLogin();
	}

	@Override
	public SNSUser getMyProfile(String uid) throws SNSException {
		return api.getMyProfile();
	}

	/** Streams 33 (home) and 34/41 (a user's); the end time (ms) pages back. */
	@Override
	public HashMap<String, Object> getStream(StreamParameters param) throws SNSException {
		List<SNSPost> posts = new ArrayList<SNSPost>();
		// The end time is in milliseconds and the API pages in seconds: 90500 ms gives pagetime
		// 90, and 0 or less gives 0, the first page.
		long pagetime = param.getEndTime() > 0 ? param.getEndTime() / 1000 : 0;
		// A quantity of 0 or less falls back to 20 posts.
		int reqnum = param.getQuantity() > 0 ? param.getQuantity() : 20;
		switch (param.getStreamType()) {
		case 33:
			posts = api.getHomeTimeline(reqnum, pagetime);
			break;
		case 34:
		case 41:
			posts = api.getUserTimeline(param.getId(), reqnum, pagetime);
			break;
		// Any other stream type returns an empty post list, not an error.
		default:
			break;
		}
		HashMap<String, Object> hm = new HashMap<String, Object>();
		// Callers read the posts under the key "post".
		hm.put("post", posts);
		return hm;
	}

	@Override
	public List<SNSPrivateMessage> getPrivateMessagesHomeTimeline() throws SNSException {
		return api.getPrivateHomeTimeline();
	}

	@Override
	public List<SNSPrivateMessage> getPrivateMessagesUserTimeline(String userId) throws SNSException {
		// userId goes to the API as the other user's openid.
		return api.getPrivateUserTimeline(userId);
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		return null;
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
		// The API makes one extra request per friend after the page requests, so a long friend
		// list is slow.
		return api.getFriends();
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
		return null;
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param) throws SNSException {
		return null;
	}

	@Override
	public boolean addStreamComments(CommentParameters param) throws SNSException {
		return false;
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
}
