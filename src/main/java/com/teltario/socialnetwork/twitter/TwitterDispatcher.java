/*
 * Implements the Twitter engine of the social network interface by forwarding each call to a
 * single TwitterApi instance. Login chooses among three paths depending on the device: single
 * sign-on through the official Twitter app, a Google Play redirect, or a dialog activity. Stream,
 * like, reply and user-list requests turn string IDs from parameter objects into longs and choose
 * a TwitterApi call by a numeric type code. Album, photo, place, check-in and most comment
 * features return null or false without contacting TwitterApi. The open-activity and release
 * methods only log.
 */
package com.teltario.socialnetwork.twitter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.socialnetwork.TwitterEngineInterface;
import com.teltario.socialnetwork.common.ArticleQueryLimit;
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
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.twitter.ui.DialogActivity;
import com.teltario.socialnetwork.twitter.ui.TwitterSSOActivity;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TwitterDispatcher implements TwitterEngineInterface {
	private static volatile TwitterDispatcher instance;
	/**
	 * The first caller's context is kept and also passed to TwitterApi; contexts from later calls
	 * are ignored.
	 */
	public static synchronized TwitterDispatcher getInstance(Context activity) {

		if (instance == null){
			instance = new TwitterDispatcher(activity);
		}
		return instance;
	}

	Context context;
	TwitterApi tapi;

	private TwitterDispatcher(Context context) {
		this.context = context;
		tapi = TwitterApi.getInstance(this.context);
	}

	// //////////////////////////////////////////////////
	// TwitterEngineInterface
	// //////////////////////////////////////////////////
	@Override
	public void login(String accountName, LoginListener loginListener) {
		// DEBUG
		LogUtils.i("Twitter", "<API> login()");

		// The accountName is forwarded but isLogin ignores it. An existing session reports failure
		// with codes 1 and 57604 and an empty message instead of logging in again.
		if (isLogin(accountName)) {
			// This account is login.
			if (loginListener != null)
				loginListener.onLoginFail(1, 57604, "");
		} else {
			// If the official app is installed but disabled, nothing happens and the listener is
			// never called. The Play and dialog branches also leave the listener uncalled.
			if (TwitterUtils.isTwitterOfficialInstalled(context)) {
				if (TwitterUtils.isTwitterOfficialEnable(context)) {
					// DEBUG
					LogUtils.i("Twitter", "<API> start single sign on");

					TwitterApi.startSSO();
					singleSignOn(loginListener);
				}
			} else if (TwitterUtils.isExistGoogleAccount(context)) {
				// DEBUG
				LogUtils.i("Twitter", "<API> Go to play store.");

				TwitterUtils.triggerGooglePlay(context);
			} else {
				Intent intent = new Intent(context, DialogActivity.class);
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity,
				// such as an application or service context.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		}
	}

	private void singleSignOn(LoginListener listener) {
		// DEBUG
		LogUtils.i("Twitter", "<API> singleSignOn(LoginListener listener)");

		// An Intent cannot carry the listener object, so it is handed to the activity through a
		// static setter. It must be set before startActivity so the activity finds it when it
		// starts.
		TwitterSSOActivity.setLoginListener(listener);

		Intent intent = new Intent(context, TwitterSSOActivity.class);
		// setFlags replaces any existing flags. CLEAR_TASK together with NEW_TASK clears whatever
		// task already hosts the activity before it starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	public void restoreSignIn(){
		tapi.restoreSignin();
	}

	@Override
	public void logout(String accountName) {
		// DEBUG
		LogUtils.i("Twitter", "<API> logout()");

		// accountName is unused; TwitterApi holds a single session.
		tapi.Logout();
	}

	@Override
	public boolean isLogin(String accountName) {
		// DEBUG
		LogUtils.i("Twitter", "<API> isLogin()");

		return tapi.isLogin();
	}

	@Override
	public SNSUser getMyProfile(String accountName) throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> getMyProfile()");

		return tapi.getMyProfile();
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters param)
			throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> getStream()");

		HashMap<String, Object> result = new HashMap<String, Object>();
		List<SNSPost> mPost = new ArrayList<SNSPost>();

		// Any exception, including NumberFormatException from a non-numeric or null ID, makes the
		// whole call return null. A successful call always returns a map with a "post" entry
		// instead.
		try {
			int type = param.getStreamType();
			// since and until are set only when the parameter string is non-empty; otherwise they
			// keep whatever ArticleQueryLimit sets from the quantity.
			ArticleQueryLimit limit = new ArticleQueryLimit(param.getQuantity());
			if (!TextUtils.isEmpty(param.getBeginId())) {
				limit.since = Long.valueOf(param.getBeginId());
			}
			if (!TextUtils.isEmpty(param.getEndId())) {
				limit.until = Long.valueOf(param.getEndId());

			}
			// user id
			String id = param.getId();

			// Types 34, 36 and 41 all fetch one user's tweets; for example type 34 with id "12345"
			// calls getUserTweet(12345L, limit). Types 42 and 39 ignore the limit. Any other type
			// leaves the list empty.
			switch (type) {
			case 33: // news feed
				// DEBUG
				LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.Stream.TYPE_NEWS_FEED");

				mPost = tapi.getHomeTimeline(limit);
				break;
			case 34: // user wall
				// DEBUG
				LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_WALL");

				mPost = tapi.getUserTweet(Long.valueOf(id), limit);
				break;
			case 36: // page
				// DEBUG
				LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.Stream.TYPE_PAGE");

				mPost = tapi.getUserTweet(Long.valueOf(id), limit); 
				break;
			case 42: // friends' latest published
				// DEBUG
				LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.Stream.TYPE_FRIENDS_LATEST_PUBLISHED");

				mPost = tapi.getFriendsAndMyLatestTweet();
				break;
			case 41: // user published
				// DEBUG
				LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_PUBLISHED");

				mPost = tapi.getUserTweet(Long.valueOf(id), limit);
				break;
			case 39: // like
				// DEBUG
				LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.Stream.TYPE_LIKE");

				mPost = tapi.getFavoriteTweet();
				break;
			default:
				break;
			}

			result.put("post", mPost);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return result;
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> post()");

		String message = param.getMessage();
		// Only the message text is used; other PostParameters fields are ignored.
		return tapi.Tweet(message);
	}

	@Override
	public String postPicture(PostParameters param) throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> postPicture()");

		String message = param.getMessage();
		String imgUrl = param.getLocalPictureUrl();
		// Takes the local picture path, not a remote URL, together with the caption.
		return tapi.UploadPicture(imgUrl, message);
	}

	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> getNotifications()");

		return tapi.getUserMentions();
	}

	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> getFriendList()");

		return tapi.getFriendsList();
	}

	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		// isLike true adds a favorite and false removes it. Exceptions, such as a non-numeric post
		// ID, are swallowed and the method returns false.
		boolean result = false;
		try {
			// DEBUG
			LogUtils.i("Twitter", "<API> likeStream()");

			String post_id = param.getId();
			boolean isTure = param.getIsLike();
			if (isTure)
				result = tapi.addFavorite(Long.valueOf(post_id));
			else
				result = tapi.removeFavorite(Long.valueOf(post_id));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public List<SNSUser> getUserList(UserParameters param) throws SNSException {
		// DEBUG
		LogUtils.i("Twitter", "<API> getUserList()");

		int type = param.getUserListSource();
		List<SNSUser> result = null;
		// Only source 53 is handled, and it returns the followers list; any other source returns
		// null.
		switch (type) {
		case 53: // following and follower
			// DEBUG
			LogUtils.i("Twitter", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_FOLLOWING_AND_FOLLOWER");

			return tapi.getFollowersList();
		default:
			break;
		}
		return result;
	}

	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters param)
			throws SNSException {
		// This method and the other unsupported query methods below (photos, tags, places,
		// check-in, comment lists, single photo) return null without calling tapi.
		return null;
	}

	@Override
	public List<SNSMedia> getPhotos(PhotoParameters param) throws SNSException {
		return null;
	}

	@Override
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters param)
			throws SNSException {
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
	public List<SNSComment> getStreamComments(CommentParameters param)
			throws SNSException {
		return null;
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param)
			throws SNSException {
		return null;
	}

	@Override
	public boolean addStreamComments(CommentParameters param)
			throws SNSException {
		boolean result = false;
		try {
			// DEBUG
			LogUtils.i("Twitter", "<API> addStreamComments()");
			String post_id = param.getId();
			String message = param.getMessage();
			// The comment is sent as a reply to the post ID. Any exception, including a
			// non-numeric ID, is caught and the method returns false.
			result = tapi.reply(message, Long.valueOf(post_id));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public boolean addPhotoComments(CommentParameters param)
			throws SNSException {
		// Photo comments, comment likes, photo likes and notification reads are unsupported and
		// return false.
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
	public SNSMedia getPhoto(PhotoParameters param) throws SNSException {
		return null;
	}

	@Override
	public boolean readNotification(NotificationParameters param)
			throws SNSException {
		return false;
	}

	/**
	 * Only logs: the singleton and its TwitterApi stay in place, so a later getInstance returns
	 * the same object.
	 */
	@Override
	public void release() {
		// DEBUG
		LogUtils.i("Twitter", "<API> release()");
	}

	/**
	 * This and the following open*Activity methods only log and start no activity.
	 */
	@Override
	public void openPostActivity(PostParameters param) {
		// DEBUG
		LogUtils.i("Twitter", "<API> openPostActivity()");
	}

	@Override
	public void openEventActivity(EventParameters param) {
		// DEBUG
		LogUtils.i("Twitter", "<API> openEventActivity()");
	}

	@Override
	public void openAlbumActivity(AlbumParameters param) {
		// DEBUG
		LogUtils.i("Twitter", "<API> openAlbumActivity()");
	}

	@Override
	public void openProfileActivity(UserParameters param) {
		// DEBUG
		LogUtils.i("Twitter", "<API> openProfileActivity()");
	}
}
