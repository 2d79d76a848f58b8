/*
 * A comment model whose author field starts as an empty TWUser.
 */
package com.teltario.socialnetwork.tencentweibo.data;

import com.teltario.socialnetwork.data.SNSComment;

public class TWComment extends SNSComment {

	public TWComment(){
		super();
		mCommentFrom=new TWUser();
	}
}
