/*
 * Declares callback interfaces that report the results of social-network operations, nested in a
 * holder class with no state or methods of its own. Most interfaces pair a success callback with a
 * failure callback that carries an int error code. Every declared callback outside
 * OnServiceBoundListener passes the int snsSource first. Callers implement only the interfaces for
 * the operations they start, and nothing in these types fixes the order or thread in which
 * callbacks arrive.
 */
package com.teltario.socialnetwork.model;

import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;

import java.util.List;

public class SocialNetworkListener {
	
	/**
	 * The only interface whose callbacks take no snsSource, and its failure callback reports no
	 * error code.
	 */
	public interface OnServiceBoundListener {
		public void onServiceBoundSuccess();
		
		public void onServiceBoundFailed();
	}
	
	public interface OnLoginListener {
		public void onLoginSuccess(int snsSource, String accountName);
		
		public void onLoginFailure(int snsSource, String accountName, int errorCode);
	}
	
	public interface OnLogoutListener {
		public void onLogoutSuccess(int snsSource, String accountName);
		
		public void onLogoutFailure(int snsSource, String accountName, int errorCode);
	}

	/**
	 * Besides the per-item success and failure callbacks keyed by an int index, onFinishPost hands
	 * over the whole PostResponse; OnUpdateListener below has the same shape with UpdateResponse.
	 */
	public interface OnPostListener {
		public void onPostSuccess(int snsSource, int index, String statusId);
		
		public void onPostFailure(int snsSource, int index, int errorCode);
		
		public void onFinishPost(int snsSource, PostResponse response);
	}
	
	public interface OnUpdateListener {
		public void onUpdateSuccess(int snsSource, int index);
		
		public void onUpdateFailure(int snsSource, int index, int errorCode);
		
		public void onFinishUpdate(int snsSource, UpdateResponse response);
	}
	
	/**
	 * Success callbacks here and in the next four interfaces carry the affected status, user or
	 * group id and a boolean result alongside the index.
	 */
	public interface OnLikeListener {
		public void onLikeSuccess(int snsSource, int index, String statusId, int increment, boolean result);
		
		public void onLikeFailure(int snsSource, int index, int errorCode);
	}
	
	public interface OnMuteListener {
		public void onMuteSuccess(int snsSource, int index, String userId, boolean result);
		
		public void onMuteFailure(int snsSource, int index, int errorCode);
	}

	public interface OnRePlurkListener {
		public void onRePlurkSuccess(int snsSource, int index, String statusId, boolean result);
		
		public void onRePlurkFailure(int snsSource, int indx,  int errorCode);
	}
	
	public interface OnBookmarkJobListener {
		public void onBookmarkSuccess(int snsSource, int index, String userId, boolean result);
		
		public void onBookmarkFailure(int snsSource, int index, int errorCode);
	}
	
	public interface OnFollowGroupPostListener {
		public void onFollowGroupPostSuccess(int snsSource, int index, String groupId, boolean result);
		
		public void onFollowGroupPostFailure(int snsSource, int index, int errorCode);
	}
	
	/**
	 * Both callbacks echo the queried x and y, so a receiver can match a result or an error to the
	 * request that produced it.
	 */
	public interface OnNearPlaceUpdateListener {
		public void onNearPlaceGetSuccess(int snsSource, double x, double y, List<SocialNetworkLocation> list);
		
		public void onNearPlaceGetFailure(int snsSource, double x, double y, int errorCode);
	}
	
	public interface OnJobsUpdateListener {
		public void onJobsGetSuccess(int snsSource, List<SocialNetworkJob> list);
		
		public void onJobsGetFailure(int snsSource, int errorCode);
	}
	
	public interface OnTimeLineUpdateListener {
		public void onTimeLineUpdateSuccess(int snsSource, List<SocialNetworkMessage> list);
		
		public void onTimeLineUpdateFailure(int snsSource, int errorCode);
	}
	
	public interface OnCheckinListener {
		public void onCheckinSuccess(int snsSource, String statusId);
		
		public void onCheckinFailure(int snsSource, int errorCode);
	}
	
	public interface OnCommentAddListener {
		public void onCommentAddSuccess(int snsSource, int index);
		
		public void onCommentAddFalure(int snsSource, int index, int errorCode);
	}
	
	/**
	 * Declares no methods, so implementing it adds no obligations.
	 */
	public interface OnCommentReplyAddListener {
		
	}

}
