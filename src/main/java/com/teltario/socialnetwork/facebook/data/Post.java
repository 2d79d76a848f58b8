/*
 * Facebook post model that holds the message, the author and target users, media links, counts and
 * a check-in on top of the shared post type. Poster id and name are read through the author User.
 * Most members are plain storage; setType maps one raw type code to "status".
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSCheckin;
import com.teltario.socialnetwork.data.SNSPost;

import java.util.ArrayList;
import java.util.List;

public class Post extends SNSPost {
	private String Message;
	/**
	 * From and To start as empty Users, so getPostFrom, getPostTo, getPosterId and getPosterName do
	 * not hit null unless setPostFrom is given null.
	 */
	private User From = new User();
	private User To = new User();
	private String PictureURL = "";
	private String Tilte;
	private String Caption;
	private String Description;
	private String SourceURL;
	/**
	 * NumOfComments, Photos and user_likes are public and are read or written directly as well as
	 * through accessors; Photos starts as an empty list.
	 */
	public int NumOfComments;
	private SNSCheckin _Checkin = new SNSCheckin();
	private String Object_Id;
	private String album_id;
	private int LikeNum = 0;
	public List<Photo> Photos = new ArrayList<Photo>();
	public boolean user_likes = false;

	public User getPostFrom() {
		return From;
	}

	public void setPostFrom(User post_from) {
		From = post_from;
	}

	public User getPostTo() {
		return To;
	}

	public String getPostMessage() {
		return Message;
	}

	public void setPostMessage(String post_message) {
		Message = post_message;
	}

	public String getPostPictureURL() {
		return PictureURL;
	}

	public String getPostTitle() {
		return Tilte;
	}

	public void setPostTitle(String post_title) {
		Tilte = post_title;
	}

	public void setPostCaption(String post_caption) {
		Caption = post_caption;
	}

	public String getPostDescription() {
		return Description;
	}

	public void setPostDescription(String post_description) {
		Description = post_description;
	}

	public String getPostSourceURL() {
		return SourceURL;
	}

	public void setPostSourceURL(String post_source_url) {
		SourceURL = post_source_url;
	}

	public int getPostCommentsCount() {
		return NumOfComments;
	}

	@Override
	public void setType(String type) {
		// type must not be null, because equals is called on it. The code "46" is stored as
		// "status"; any other value, e.g. "photo", is stored unchanged.
		if (type.equals("46")) {
			mType = "status";
		} else {
			mType = type;
		}
	}

	public void setObjectId(String id) {
		Object_Id = id;
	}

	public int getLikeNum() {
		return LikeNum;
	}

	public String getAlbumId() {
		return album_id;
	}

	public SNSCheckin get_Checkin() {
		return _Checkin;
	}

	/**
	 * Both overrides read through From, so replacing the author with setPostFrom changes what they
	 * return.
	 */
	@Override
	public String getPosterId() {
		return From.getUserId();
	}

	@Override
	public String getPosterName() {
		return From.getUserName();
	}
}
