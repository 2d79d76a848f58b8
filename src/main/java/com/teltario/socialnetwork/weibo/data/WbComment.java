package com.teltario.socialnetwork.weibo.data;

import com.teltario.socialnetwork.data.SNSComment;
import com.teltario.socialnetwork.util.TimeDataTransfer;

/**
 * class for single Weibo comment data
 *
 *
 */
public class WbComment extends SNSComment {

	public WbComment() {
		// Author starts as a WbUser so Weibo-specific user fields can be filled later.
		mCommentFrom = new WbUser();
	}

	/**
	 * set created time
	 */
	public void setCommentCreatedTime(String createdtime) {
		mCreatedTime= TimeDataTransfer.parserWeiboTimeStamp(createdtime);
	}
}
