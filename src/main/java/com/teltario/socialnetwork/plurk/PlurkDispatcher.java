/*
 * Connects the Plurk network to the shared engine interface by passing each call to the PlurkApi
 * singleton and returning its result to the caller. getInstance builds one dispatcher, and later
 * calls to it only refresh the stored sign-in through PlurkApi. login picks one of four paths: it
 * reports that the user is already signed in, starts single sign on, opens the store, or shows a
 * dialog. mIsLoginProcessing blocks loginFollowOfficial from starting a second sign on until
 * restoreSignin clears it. Callers pass parameter objects whose ids and flags select which
 * PlurkApi method runs.
 */
package com.teltario.socialnetwork.plurk;

import android.content.Context;
import android.content.Intent;

import com.teltario.socialnetwork.PlurkEngineInterface;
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
import com.teltario.socialnetwork.plurk.api.PlurkApi;
import com.teltario.socialnetwork.plurk.ui.DialogActivity;
import com.teltario.socialnetwork.plurk.ui.PlurkSSOActivity;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PlurkDispatcher implements PlurkEngineInterface {
	/**
	 * Holds the one dispatcher; volatile so a value written inside the synchronized getInstance is
	 * seen by other threads.
	 */
	private static volatile PlurkDispatcher instance = null;
	Context mContext;
	PlurkApi mPlurkApi;
	/**
	 * Set when single sign on starts and cleared only by restoreSignin on this object; while it is
	 * true, loginFollowOfficial drops requests.
	 */
	private boolean mIsLoginProcessing = false; // for single sign on

	/**
	 * Synchronized so only one instance is built; later calls do not use the passed context for
	 * the dispatcher and only reload sign-in through PlurkApi directly, which leaves
	 * mIsLoginProcessing unchanged.
	 */
	public static synchronized PlurkDispatcher getInstance(Context activity) {
		if (instance == null) {
			instance = new PlurkDispatcher(activity);
		}
		else	{
			PlurkApi.getInstance(activity).restoreSignin();
		}

		return instance;
	}

	private PlurkDispatcher(Context context) {
		this.mContext = context;
		mPlurkApi = PlurkApi.getInstance(mContext);
	}

	/**
	 * The checks run in order: an existing login is reported to the listener as a failure, an
	 * installed and enabled official app starts single sign on, a Google account on the device
	 * opens the store, and otherwise a dialog activity is shown. If the official app is installed
	 * but disabled, nothing happens and the listener is never called.
	 */
	@Override
	public void login(String nothing, LoginListener loginListener) {
		LogUtils.i("Plurk", "<API> login()");
		if (isLogin(nothing)) {
			LogUtils.d("Plurk", "Plurk is already login!");
			if (loginListener != null) {
				loginListener.onLoginFail(2, 57604, "");
			}
		}
		else if (PlurkUtils.isPlurkOfficialInstalled(mContext)) {
			if (PlurkUtils.isPlurkOfficialEnable(mContext)) {
				LogUtils.i("Plurk", "<API> start single sign on");
				mIsLoginProcessing = true;
				singleSignOn(loginListener);
			}
		}
		else if (PlurkUtils.isExistGoogleAccount(mContext)) {
			LogUtils.i("Plurk", "<API> Go to play store.");
			PlurkUtils.triggerGooglePlay(mContext);
		}
		else {
			Intent i = new Intent(mContext, DialogActivity.class);
			// NEW_TASK lets the start succeed when mContext is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(i);
		}
	}

	/**
	 * A repeated request during a running sign on returns without calling the listener; otherwise
	 * this behaves like login with an empty account argument.
	 */
	public void loginFollowOfficial(String nothing, LoginListener loginListener) {
		if (mIsLoginProcessing) {
			// a single sign on is still running, ignore the repeated request
			LogUtils.d("Plurk", "Still process Plurk login.");
			return;
		}
		this.login("", loginListener);
	}

	private void singleSignOn(LoginListener listener) {
		LogUtils.i("Plurk", "<API> singleSignOn(LoginListener listener)");
		// The listener is given to the activity class before launch, because the system creates
		// the activity and this method never holds it.
		PlurkSSOActivity.setLoginListener(listener);
		Intent intent = new Intent(mContext, PlurkSSOActivity.class);
		// CLEAR_TASK together with NEW_TASK clears any existing task for the sign on activity, so
		// a fresh one starts.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		mContext.startActivity(intent);

	}

	public void restoreSignin() {
		mPlurkApi.restoreSignin();
		// Clearing the flag here is what lets loginFollowOfficial start a sign on again.
		mIsLoginProcessing = false;
	}

	@Override
	public void logout(String nothing) {
		LogUtils.i("Plurk", "<API> logout()");
		mPlurkApi.Logout();
	}

	/**
	 * The account argument is ignored; the answer comes only from PlurkApi state.
	 */
	@Override
	public boolean isLogin(String nothing) {
		LogUtils.i("Plurk", "<API> isLogin()");
		return mPlurkApi.isLogin();
	}

	@Override
	public SNSUser getMyProfile(String nothing) throws SNSException {
		LogUtils.i("Plurk", "<API> getMyProfile()");
		// Sign-in is refreshed first so the profile request runs with the current sign-in state.
		mPlurkApi.restoreSignin();
		return mPlurkApi.getMyProfile();
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters param)
			throws SNSException {
		LogUtils.i("Plurk", "<API> getStream()");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		// Starts empty, so a stream type that matches no case still returns a map holding an empty
		// list.
		List<SNSPost> mPost = new ArrayList<SNSPost>();

		int type = param.getStreamType();
		// Only the until and quantity fields are read below, and only some cases use them.
		ArticleQueryLimit limi = new ArticleQueryLimit(param.getBeginTime(),
				param.getEndTime(), param.getQuantity());
		String id = param.getId();

		// The user published, follower, following and user wall types all load the same per-user
		// plurks for id, capped at quantity; the friends latest and like types ignore both id and
		// limits.
		switch (type) {
		case 33:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_NEWS_FEED");
			mPost = mPlurkApi.getPlurks(limi.until, limi.quantity);
			break;

		case 42:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_FRIENDS_LATEST_PUBLISHED");
			mPost = mPlurkApi.getFriendsPublishedPlurk();
			break;

		case 41:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_PUBLISHED");
			mPost = mPlurkApi.getUserProfileAndPlurk(id, limi.quantity);
			break;

		case 39:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_LIKE");
			mPost = mPlurkApi.getFavoritePlurks();
			break;

		case 38:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_FOLLOWER");
			mPost = mPlurkApi.getUserProfileAndPlurk(id, limi.quantity);
			break;

		case 37:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_FOLLOWING");
			mPost = mPlurkApi.getUserProfileAndPlurk(id, limi.quantity);
			break;

		case 34:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.Stream.TYPE_USER_WALL");
			mPost = mPlurkApi.getUserProfileAndPlurk(id, limi.quantity);
			break;
		}

		// Callers find the list under the key post.
		hm.put("post", mPost);

		return hm;
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		LogUtils.i("Plurk", "<API> post()");
		String message = param.getMessage();
		return mPlurkApi.plurkAdd(message);
	}

	@Override
	public String postPicture(PostParameters param) throws SNSException {
		LogUtils.i("Plurk", "<API> postPicture()");
		String message = param.getMessage();
		// The local picture path and the message go to uploadPicture together.
		String imgUrl = param.getLocalPictureUrl();
		return mPlurkApi.uploadPicture(message, imgUrl);
	}

	@Override
	public HashMap<String, Object> getNotifications() throws SNSException {
		LogUtils.i("Plurk", "<API> getNotifications()");

		return mPlurkApi.getNotifications();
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
	public List<SNSComment> getStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Plurk", "<API> getStreamComments()");
		String post_id = param.getId();
		int totalCount = param.getTotalCount();
		int offset = param.getOffset();
		// Stays null if the fetch throws, because the exception is printed and not rethrown, so
		// callers must handle a null list.
		List<SNSComment> mComments = null;

		try {
			mComments = mPlurkApi.getResponsesByOffset(post_id, totalCount,
					offset);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return mComments;
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param)
			throws SNSException {
		return null;
	}

	@Override
	public boolean addStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Plurk", "<API> addStreamComments()");
		String pid = param.getId();
		String content = param.getMessage();
		// Only a reply result of 0 counts as success; any other code or an exception yields false.
		int success = -1;
		try {
			success = mPlurkApi.addReply(pid, content);
			if (success == 0)
				return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean addPhotoComments(CommentParameters param)
			throws SNSException {
		return false;
	}

	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		LogUtils.i("Plurk", "<API> likeStream()");
		String post_id = param.getId();
		boolean isTure = param.getIsLike();
		// A true like flag adds the plurk to favorites and false removes it; an exception is
		// printed and becomes false.
		try {
			return (isTure) ? mPlurkApi.addFavoritePlurks(post_id) : mPlurkApi
					.removeFavoritePlurks(post_id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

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
		LogUtils.i("Plurk", "<API> readNotification()");
		String pid = param.getId();
		return mPlurkApi.markAsRead(pid);
	}

	@Override
	public void release() {
		LogUtils.i("Plurk", "<API> release()");
	}

	@Override
	public List<SNSUser> getFriendList() throws SNSException {
		LogUtils.i("Plurk", "<API> getFriendList()");
		return mPlurkApi.getFriendsList();
	}

	@Override
	public List<SNSUser> getUserList(UserParameters param) throws SNSException {
		LogUtils.i("Plurk", "<API> getUserList()");
		int type = param.getUserListSource();
		List<SNSUser> userList = null;

		// Only the following and follower source is handled; any other source returns null.
		switch (type) {
		case 53:
			LogUtils.i("Plurk", "<API-TYPE> ParameterConstants.UserListSource.SOURCE_FOLLOWING_AND_FOLLOWER");
			userList = mPlurkApi.getFollowingAndFansList();
			break;
		}
		return userList;
	}

	public boolean muteStream(StreamParameters params) throws SNSException{
		LogUtils.i("Plurk", "<API> muteStream()");
		String post_id = params.getId();
		boolean isTure = params.isMute();
		// The mute flag chooses mute or unmute for the post id; an exception is printed and
		// becomes false.
		try {
			return (isTure) ? mPlurkApi.mute(post_id) : mPlurkApi.unmute(post_id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean replurk(StreamParameters params) throws SNSException{
		LogUtils.i("Plurk", "<API> replurk()");
		String post_id = params.getId();
		boolean isTure = params.isReplurk();
		// The replurk flag chooses replurk or unreplurk, and a failure also returns false.
		try {
			return (isTure) ? mPlurkApi.replurk(post_id) : mPlurkApi.unreplurk(post_id);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public void openPostActivity(PostParameters param) {
		LogUtils.i("Plurk", "<API> openPostActivity()");

	}

	@Override
	public void openEventActivity(EventParameters param) {
		LogUtils.i("Plurk", "<API> openEventActivity()");

	}

	@Override
	public void openAlbumActivity(AlbumParameters param) {
		LogUtils.i("Plurk", "<API> openAlbumActivity()");

	}

	@Override
	public void openProfileActivity(UserParameters param) {
		LogUtils.i("Plurk", "<API> openProfileActivity()");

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
	public List<SNSPhotoTag> getPhotoTags(PhotoParameters param)
			throws SNSException {
		return null;
	}
}
