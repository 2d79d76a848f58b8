/*
 * Holds one Weibo post and extends the shared post model with author, counts, picture, check-in
 * and link data. Setters take raw values from the service. setPostFrom copies the author's id,
 * name and image URL into the inherited poster fields. setMessage pads URLs with spaces and marks
 * posts that contain a URL as links. The created-time setter turns the Weibo time stamp into a
 * Date.
 */
package com.teltario.socialnetwork.weibo.data;

import com.teltario.socialnetwork.data.SNSPost;
import com.teltario.socialnetwork.util.MsgUtils;
import com.teltario.socialnetwork.util.TimeDataTransfer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class for single Weibo post data
 *
 *
 */
public class WbPost extends SNSPost {
	private String mRepostId;
	private WbUser mPostFrom; // author of this post
	private String mMessage; // post content
	private String mPictureURL; // post picture url
	private int mCommentsCount; // post comments count
	private int mRepostCount; // reposted count
	private int mLikeCount; // like count
	private boolean mFavorited; // check if current user favorite this post
	private String mLink;
	private WbCheckin mCheckin; // return checkin in of this post if it is checked in

	/**
	 * The picture URL and check-in start non-null, so their getters return a value even when the
	 * source data has neither.
	 */
	public WbPost() {
		mPostFrom = new WbUser();
		mPictureURL = "";
		mFavorited = false;
		mCheckin = new WbCheckin();
	}

	public String getRepostId() {
		return mRepostId;
	}

	public void setRepostId(String repostId) {
		this.mRepostId = repostId;
	}

	public WbUser getPostFrom() {
		return mPostFrom;
	}

	public void setPostFrom(WbUser post_from) {
		this.mPostFrom = post_from;
		// The inherited fields keep the values current at this call, while getPosterId below reads
		// the user object directly.
		mPosterId = mPostFrom.getUserId();
		mPosterName = mPostFrom.getUserName();
		mProfileImageUrl = mPostFrom.getUserImageUrl();
	}

	public void setMessage(String msg) {
		// A null msg fails here, inside Pattern.matcher, before the link check runs.
		mMessage = findHyperLink(msg);
		// The check uses the raw text, so any http or https URL makes the post a link, not only a
		// t.cn short link.
		if (msg.contains("http://") || msg.contains("https://")) {
			mType = "link";
			mLink = MsgUtils.extractHyperLink(msg);
		}
	}

	private String findHyperLink(String msg) {
		// add support for http://t.cn/xxxxx
		String r = "@[^\\s:：]+[:：\\s]|#([^\\#|.]+)#|"
				+ "http://t\\.cn/[a-zA-Z0-9_]+";
		Pattern p = Pattern.compile(r);
		Matcher m = p.matcher(msg);

		List<String> result = new ArrayList<String>();

		// Collects @mentions ending in a colon, full-width colon or whitespace, #topic# tags and
		// t.cn short links, in the order they appear.
		while (m.find()) {
			String match = m.group();
			result.add(match);
		}

		for (int i = 0; i < result.size(); i++) {
			String item = result.get(i);
			if (item.toLowerCase().startsWith("http")) {
				msg = msg.replaceAll(item, " " + item + " ");
			}
		}

		return msg;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getPostPictureURL() {
		return mPictureURL;
	}

	public void setPostPictureURL(String pictureUrl) {
		this.mPictureURL = pictureUrl;
	}

	public void setPostCommentsCount(int count) {
		mCommentsCount = count;
	}

	public int getCommentsCount() {
		return mCommentsCount;
	}

	public void setPostRepostCount(int count) {
		mRepostCount = count;
	}

	public int getRepostCount() {
		return mRepostCount;
	}

	public void setPostLikeCount(int count) {
		mLikeCount = count;
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	public void setFavorited(boolean favorited) {
		mFavorited = favorited;
	}

	public boolean getFavorited() {
		return mFavorited;
	}

	public Date getPostCreatedTime() {
		return mCreatedTime;
	}

	public void setPostCreatedTime(String postCreatedtime) throws ParseException {
		Date temp= TimeDataTransfer.parserWeiboTimeStamp(postCreatedtime);
		mCreatedTime= temp;
	}

	public String getPostLink() {
		return mLink;
	}

	public void setCheckin(WbCheckin checkin) {
		this.mCheckin = checkin;
	}

	public WbCheckin getCheckin() {
		return mCheckin;
	}

	@Override
	public String getPosterId() {
		// Reads from the current author object, so it follows changes to mPostFrom's user id made
		// after setPostFrom.
		return mPostFrom.getUserId();
	}
}
