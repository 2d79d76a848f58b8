/*
 * Facebook comment model that adds like data to the shared comment type; the constructor puts a
 * Facebook User in the inherited mCommentFrom field, so the author starts non-null. mCanLike has
 * no setter here, so getCanLike returns true.
 */
package com.teltario.socialnetwork.facebook.data;

import com.teltario.socialnetwork.data.SNSComment;

public class Comment extends SNSComment {    
		
	private int mLikeCount;
	private boolean mIsMyLike = false;
	private boolean mCanLike = true;
	
	public Comment() {
		mCommentFrom = new User();
	}

	public int getCommentLikeCount() {
		return mLikeCount;
	}
	public void setCommentLikeCount(int count) {
		mLikeCount = count;
	}
	public boolean getCommentIsMyLike() {
		return mIsMyLike;
	}
	public void setCommentIsMyLike(boolean isMyLike) {
		mIsMyLike = isMyLike;
	}
	public boolean getCanLike(){
		return mCanLike;
	}

}
