/*
 * Adapts the generic social-network engine interface to LinkedIn by forwarding each supported
 * request to the shared LinkedinApi object and returning its result. Stream, user-list, like and
 * comment calls choose between group posts and network updates by a numeric type code or by a "g-"
 * id prefix. Login and profile viewing launch activities instead: the login screen, the official
 * LinkedIn app, its settings page or its store listing. Photo, album, place, check-in and
 * notification methods return null or false without contacting the API.
 */
package com.teltario.socialnetwork.linkedin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.teltario.socialnetwork.LinkedinEngineInterface;
import com.teltario.socialnetwork.common.ArticleQueryLimit;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSAlbum;
import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.data.SNSJob;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.data.SNSPhotoTag;
import com.teltario.socialnetwork.data.SNSPlace;
import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.linkedin.api.LinkedinApi;
import com.teltario.socialnetwork.linkedin.ui.LinkedinLoginActivity;
import com.teltario.socialnetwork.linkedin.utils.LinkedinUtils;
import com.teltario.socialnetwork.parameters.AlbumParameters;
import com.teltario.socialnetwork.parameters.CheckinParameters;
import com.teltario.socialnetwork.parameters.CommentParameters;
import com.teltario.socialnetwork.parameters.EventParameters;
import com.teltario.socialnetwork.parameters.FlagParameters;
import com.teltario.socialnetwork.parameters.JobParameters;
import com.teltario.socialnetwork.parameters.LikeParameters;
import com.teltario.socialnetwork.parameters.NotificationParameters;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.PlaceParameters;
import com.teltario.socialnetwork.parameters.PostCategoryFlag;
import com.teltario.socialnetwork.parameters.PostParameters;
import com.teltario.socialnetwork.parameters.StreamParameters;
import com.teltario.socialnetwork.parameters.UserParameters;
import com.teltario.socialnetwork.parameters.VisibilityFlag;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.MsgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LinkedinDispatcher implements LinkedinEngineInterface {
	/**
	 * Holds the single dispatcher; it is set only inside the synchronized getInstance, and
	 * volatile makes the written reference visible to other threads.
	 */
	private static volatile LinkedinDispatcher instance;
	Context c;
	LinkedinApi lapi;

	/**
	 * Only the first caller's Context is kept, and later calls get the same object even when they
	 * pass another Context. Every startActivity below runs on that first Context, so it must stay
	 * usable for as long as the dispatcher is used.
	 */
	public synchronized static LinkedinDispatcher getInstance(Context activity) {
		if (instance == null) {
			instance = new LinkedinDispatcher(activity);
		}
		return instance;
	}

	private LinkedinDispatcher(Context context) {
		c = context;
		// The API object is fetched with the same Context, so both singletons are bound to the
		// first caller's Context.
		lapi = LinkedinApi.getInstance(context);
	}

	@Override
	public void login(String accountName, LoginListener loginListener) {

		// When a session already exists, the listener receives a failure with codes 5 and 57604
		// and an empty message, and no login screen opens; a null listener is simply skipped.
		if (isLogin(accountName)) {
			LogUtils.d("Linkedin", "Linkedin is already login!");
			if (loginListener != null) {
				loginListener.onLoginFail(5, 57604, "");
			}
		} else {
			LogUtils.i("Linkedin", "<API> login()");
			Intent i = new Intent(c, LinkedinLoginActivity.class);
			// NEW_TASK is required because c need not be an Activity, and CLEAR_TASK gives the
			// login screen a fresh task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			c.startActivity(i);
			// The listener reaches the login activity through a static setter rather than through
			// the Intent's extras.
			LinkedinLoginActivity.setLoginListener(loginListener);
		}
	}

	@Override
	public void logout(String accountName) {
		LogUtils.i("Linkedin", "<API> logout()");
		// accountName is ignored here and in isLogin and getMyProfile, so every account name maps
		// to the one session held by the API object.
		lapi.logout();
	}

	@Override
	public boolean isLogin(String accountName) {
		LogUtils.i("Linkedin", "<API> isLogin()");
		return lapi.isLogin();
	}

	@Override
	public SNSUser getMyProfile(String accountName) throws SNSException {
		LogUtils.i("Linkedin", "<API> getMyProfile()");
		return lapi.getMyProfile();
	}

	@Override
	public HashMap<String, Object> getStream(StreamParameters param)
			throws SNSException {
		LogUtils.i("Linkedin", "<API> getStream()");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		List<SNSPost> mPost = new ArrayList<SNSPost>();
		// Type codes match the log labels: 33 news feed, 34 user wall, 35 group, 41 user
		// published, 42 friends' latest. Any other code leaves the list empty.
		int type = param.getStreamType();
		// Ids are parsed as longs, so a non-numeric id throws NumberFormatException. For example,
		// beginId "1200" sets since to 1200, while an empty or null id leaves that bound unset.
		ArticleQueryLimit limi = new ArticleQueryLimit(param.getQuantity());
		if (!TextUtils.isEmpty(param.getBeginId()))
			limi.since = Long.valueOf(param.getBeginId());
		if (!TextUtils.isEmpty(param.getEndId()))
			limi.until = Long.valueOf(param.getEndId());
		String id = param.getId();

		switch (type) {
		case 33:
			LogUtils.i("Linkedin",
					"<API-TYPE> ParameterConstants.Stream.TYPE_NEWS_FEED");
			mPost = lapi.getHomeTimeline(limi);
			break;
		case 34:
			LogUtils.i("Linkedin",
					"<API-TYPE> ParameterConstants.Stream.TYPE_USER_WALL");
			mPost = lapi.getUserPublishUpdates(id, limi);
			break;
		case 35:
			LogUtils.i("Linkedin",
					"<API-TYPE> ParameterConstants.Stream.TYPE_GROUP");
			// Group posts use only the quantity and ignore since and until.
			mPost = lapi.getGroupPosts(id, limi.quantity);
			break;
		case 41:
			LogUtils.i("Linkedin",
					"<API-TYPE> ParameterConstants.Stream.TYPE_USER_PUBLISHED");
			mPost = lapi.getUserPublishUpdates(id, limi);
			break;
		case 42:
			LogUtils.i("Linkedin",
					"<API-TYPE> ParameterConstants.Stream.TYPE_FRIENDS_LATEST_PUBLISHED");
			// This type ignores both the id and the query limits.
			mPost = lapi.getFriendsAndMyLatestUpdates();
			break;
		default:
			break;

		}
		// The map always has exactly one key, "post".
		hm.put("post", mPost);
		return hm;
	}

	@Override
	public String post(PostParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> post()");
		String message = param.getMessage();
		// A message that contains a hyperlink is shared as a link with the requested visibility.
		// Without a link it is posted as a plain status, and the visibility is not passed on.
		String link = MsgUtils.extractHyperLink(message);
		VisibilityFlag visiType = param.getVisibility();
		String newId;
		if (TextUtils.isEmpty(link))
			newId = lapi.postStatus(message);
		else
			newId = lapi.postWithLink(link, message, visiType);
		return newId;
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
		LogUtils.i("Linkedin", "<API> getFriendList()");
		return lapi.getFriendsList();
	}

	@Override
	public boolean likeStream(LikeParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> likeStream()");
		// The id must be non-null because startsWith is called on it. The same rule applies in
		// getStreamComments and addStreamComments.
		String post_id = param.getId();
		boolean isTure = param.getIsLike();
		// Ids with the "g-" prefix are group posts, others are updates
		if (post_id.startsWith("g-")) {
			if (isTure) {
				return lapi.addLikePost(post_id);
			} else {
				return lapi.removeLikePost(post_id);
			}
		} else {
			if (isTure) {
				return lapi.addLikeUpdate(post_id);
			} else {
				return lapi.removeLikeUpdate(post_id);
			}
		}

	}

	@Override
	public List<SNSUser> getUserList(UserParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> getUserList()");
		int type = param.getUserListSource();
		String id = param.getId();
		List<SNSUser> lu = null;
		// Code 49 lists the users who liked the update with this id. Code 52 returns groups and
		// code 53 returns companies, both ignoring the id. Any other code returns null.
		switch (type) {
		case 49:
			LogUtils.i("Linkedin",
					"<API-TYPE> ParameterConstants.UserListSource.SOURCE_POST");
			lu = lapi.getLikeUpdateUserList(id);
			break;
		case 52:
			LogUtils.i(
					"Linkedin",
					"<API-TYPE> ParameterConstants.UserListSource.SOURCE_GROUP_AND_PAGE");
			return lapi.getGroups();
		case 53:
			LogUtils.i(
					"Linkedin",
					"<API-TYPE> ParameterConstants.UserListSource.SOURCE_FOLLOWING_AND_FOLLOWER");
			return lapi.getCompanies();
		default:
			return null;
		}
		return lu;

	}

	@Override
	public List<? extends SNSAlbum> getAlbums(PhotoParameters param)
			throws SNSException {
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
		LogUtils.i("Linkedin", "<API> getStreamComments()");
		String id = param.getId();
		// This uses the same "g-" rule as likeStream: group-post comments for prefixed ids and
		// update comments for all others.
		if (id.startsWith("g-")) {
			return lapi.getGroupPostComments(id);
		} else {
			return lapi.getUpdateComments(id);
		}
	}

	@Override
	public List<SNSComment> getPhotoComments(CommentParameters param)
			throws SNSException {
		return null;
	}

	@Override
	public boolean addStreamComments(CommentParameters param)
			throws SNSException {
		LogUtils.i("Linkedin", "<API> addStreamComments()");
		String post_id = param.getId();
		String message = param.getMessage();
		// The comment text is passed unchanged to whichever endpoint the id prefix selects.
		if (post_id.startsWith("g-")) {
			return lapi.postGroupPostComment(post_id, message);
		} else {
			return lapi.postUpdateComment(post_id, message);
		}
	}

	@Override
	public boolean addPhotoComments(CommentParameters param)
			throws SNSException {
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

	public String reShare(PostParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> reShare()");
		// The id to reshare comes from getPostId, not getId as in the other methods.
		String shareId = param.getPostId();
		String message = param.getMessage();
		VisibilityFlag visiType = param.getVisibility();

		return lapi.reShare(shareId, message, visiType);
	}

	public List<SNSJob> getJobs() throws SNSException {
		LogUtils.i("Linkedin", "<API> getJobs()");
		return lapi.getMemberSuggestedJobs();
	}

	public List<SNSJob> getJobBookmarks() throws SNSException {
		LogUtils.i("Linkedin", "<API> getJobBookmarks()");
		return lapi.getJobBookmarks();
	}

	public boolean bookmarkJob(JobParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> bookmarkJob()");
		String jobId = param.getId();
		// A true flag adds the bookmark and a false flag removes it; each result is the API's
		// boolean.
		boolean isBookmark = param.getIsBookmark();
		if (isBookmark) {
			return lapi.addJobBookmark(jobId);
		} else {
			return lapi.removeJobBookmark(jobId);
		}
	}

	public boolean followPostOfGroup(LikeParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> followPostOfGroup()");
		String postId = param.getId();

		// The like flag on LikeParameters serves as the follow switch: true follows the group post
		// and false unfollows it.
		boolean isLike = param.getIsLike();
		if (isLike) {
			return lapi.followPostOfGroup(postId);
		} else {
			return lapi.unfollowPostOfGroup(postId);
		}
	}

	public boolean flagPostOfGroup(FlagParameters param) throws SNSException {
		LogUtils.i("Linkedin", "<API> flagPostOfGroup()");
		String postId = param.getId();
		PostCategoryFlag p = param.getPostCategoryFlag();
		// The category flag is passed through unchanged.
		return lapi.flagPostOfGroup(postId, p);
	}

	@Override
	public void openProfileActivity(UserParameters param) {

		LogUtils.i("Linkedin", "<API> openProfileActivity(UserParameters param)");

		// There are three outcomes. If the app is installed and enabled, its profile deep link
		// opens. If it is installed but disabled, its settings page opens. If it is not installed,
		// its store page opens.
		if (LinkedinUtils.isLinkedinOfficialInstalled(c)) {
			if (LinkedinUtils.isLinkedinOfficialEnable(c)) {
				// Linkedin official app is installed
				String profileUrl = param.getId();

				// The profile URL carries the member id in its "id" query parameter
				String uid = Uri.parse(profileUrl).getQueryParameter("id");

				{
					Uri uri = Uri.parse("linkedin://profile/" + uid);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					c.startActivity(intent);
				}
			} else {
				showInstalledLinkedinAppDetails();
			}
		} else {
			// Linkedin official app is not installed: open its store page
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The market: scheme is handled by an installed app-store app. If none is installed,
			// startActivity throws ActivityNotFoundException.
			intent.setData(Uri.parse("market://details?id="
					+ "com.linkedin.android"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			c.startActivity(intent);
		}
	}

	@Override
	public void openPostActivity(PostParameters param) {
		// Like openEventActivity and openAlbumActivity, this only logs.
		LogUtils.i("Linkedin", "<API> openPostActivity()");
	}

	@Override
	public void openEventActivity(EventParameters param) {
		LogUtils.i("Linkedin", "<API> openEventActivity()");
	}

	@Override
	public void openAlbumActivity(AlbumParameters param) {
		LogUtils.i("Linkedin", "<API> openAlbumActivity()");
	}

	public void showInstalledLinkedinAppDetails() {
		LogUtils.i("Linkedin",
				"<API> showInstalledLinkedinAppDetails()");
		Intent intent = new Intent();
		// API 9 and later use the standard application-details action with a package: URI. Older
		// releases target the settings InstalledAppDetails activity directly, with the package
		// passed under the extra key "pkg" on API 8 and "com.android.settings.ApplicationPkgName"
		// below it.
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= 9) { // 2.3 and above
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			final Uri uri = Uri.fromParts("package",
					"com.linkedin.android", null);
			intent.setData(uri);
		} else { // 2.2 and below
			final String appPkgName = (apiLevel == 8 ? "pkg"
					: "com.android.settings.ApplicationPkgName");

			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
					"com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName,
					"com.linkedin.android");
		}
		// NEW_TASK is needed on both paths because c may be a non-Activity Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(intent);
	}

	@Override
	public void release() {
		// Only logs; the singleton and its API object stay in place, so later getInstance calls
		// return this same dispatcher.
		LogUtils.i("Linkedin", "<API> release()");
	}
	
}
