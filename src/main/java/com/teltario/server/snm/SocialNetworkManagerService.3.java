package com.teltario.server.snm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;

import com.teltario.server.snm.assistants.AccountWrapException;
import com.teltario.server.snm.assistants.AccountWrapper;
import com.teltario.server.snm.assistants.ParameterWrapper;
import com.teltario.server.snm.assistants.converter.ConvertDataException;
import com.teltario.server.snm.assistants.converter.Converter;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.ResponseBoolean;
import com.teltario.socialnetwork.callback.ResponsePostId;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSMedia;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.SocialNetworkMessage;
import com.teltario.socialnetwork.model.comment.DetailFacebookComment;
import com.teltario.socialnetwork.model.comment.DetailLinkedinComment;
import com.teltario.socialnetwork.model.comment.DetailPlurkComment;
import com.teltario.socialnetwork.model.comment.DetailRenrenComment;
import com.teltario.socialnetwork.model.comment.DetailSinaComment;
import com.teltario.socialnetwork.model.comment.DetailTencentComment;
import com.teltario.socialnetwork.model.comment.SocialNetworkComment;
import com.teltario.socialnetwork.model.media.SocialNetworkMedia;
import com.teltario.socialnetwork.model.parcelable.ParcelableSocialNetworkMessage;
import com.teltario.socialnetwork.model.streamitem.SocialNetworkStreamItem;
import com.teltario.socialnetwork.parameter.limitation.CommentTimeLimitation;
import com.teltario.socialnetwork.parameters.PhotoParameters;
import com.teltario.socialnetwork.parameters.VideoParameters;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service that fetches social network data through per-source engines and reports results to
 * registered clients through a RemoteCallbackList. It fully initialises only when every permission
 * in Constants.AZS_PERMISSIONS is granted.
 */
public class SocialNetworkManagerService extends Service {

	/**
	 * Worker threads are named "SocialNetworkManagerService #1", "#2" and so on. The counter
	 * starts at 1 and is shared by every thread this factory creates.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "SocialNetworkManagerService #"
					+ mCount.getAndIncrement());
		}
	};

	private FacebookDispatcher mFacebookDispatcher;
	private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
	private ExecutorService mThreadPoolExecutor;
	/**
	 * This holds the service itself. It only works as a Context once the system has attached the
	 * base context, so it is used from onCreate onward.
	 */
	private Context mContext = this;
	private RemoteCallbackList<ISocialNetworkManagerCallback> mRemoteCallback = new RemoteCallbackList<ISocialNetworkManagerCallback>();

	//***************update photo***************
	private int triggerPhotoUpdate(int source, String accountName, String photoId) {
		// Returns 1 only when the fetch, conversion, account wrapping and transit all succeed.
		// Each failure stage has its own code: 60929 for conversion, 60930 for transit and 60932
		// for account wrapping.
		int stateCode = 0;
		if (checkNetworkState()) {
			if (mSocialNetworkEngines != null) {
				// Engines are keyed by the decimal string of the source. For example, source 32 is
				// looked up as "32".
				SocialNetworkOperation engine = mSocialNetworkEngines
						.get(String.valueOf(source));
				if (engine != null) {
					PhotoParameters pp = new PhotoParameters();
					pp.setId(photoId);
					pp.setIdType(6);
					pp.setAccountId(accountName);
					ParameterWrapper.wrap(mContext, source, pp);
					SNSMedia media = null;
					try {
						media = engine.getPhoto(pp);
					} catch (SNSException e) {
						// The result of getErrorStateCode is not kept. After an SNSException,
						// media stays null and the method returns 60931.
						getErrorStateCode(e.getCode());
						e.printStackTrace();
					}
					if (media != null) {
						try {
							SocialNetworkMedia snp = Converter
									.convertMedia(media);
							AccountWrapper.wrap(mContext, source, snp,
									accountName);
							TransitDataManager.transitMedia(mContext, snp);
							stateCode = 1;
						} catch (ConvertDataException e) {
							stateCode = 60929;
							e.printStackTrace();
						} catch (TransitDataException e) {
							stateCode = 60930;
							e.printStackTrace();
						}catch (AccountWrapException e) {
							stateCode = 60932;
							e.printStackTrace();
						}
					} else {
						stateCode = 60931;
					}

				} else {
					// A missing engine gives the same 60931 as an empty fetch. This includes the
					// case where onCreate stopped early for missing permissions, which leaves the
					// map empty.
					stateCode = 60931;
				}
			} else {
				stateCode = 60931;
			}
		} else {
			// 57346 is returned before any engine or dispatcher is touched whenever no network
			// reports itself connected.
			stateCode = 57346;
		}
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerPhotoUpdate");
		return stateCode;
	}

	private int triggerFacebookVideoUpdate(int source, String accountName,
			String videoId) {
		int stateCode = 0;
		if (checkNetworkState()) {
			// The Facebook dispatcher is used whatever the source. Source only decides how
			// parameters and the result are wrapped. The dispatcher stays null when onCreate
			// stopped for missing permissions, which leads to 60931.
			if (mFacebookDispatcher != null) {
				VideoParameters vp = new VideoParameters();
				vp.setId(videoId);
				ParameterWrapper.wrap(mContext, source, vp);
				SNSMedia media = null;
				try {
					media = mFacebookDispatcher.getVideo(vp);
				} catch (SNSException e) {
					getErrorStateCode(e.getCode());
					e.printStackTrace();
				}
				if (media != null) {
					try {
						SocialNetworkMedia snm = Converter.convertMedia(media);
						AccountWrapper.wrap(mContext, source, snm, accountName);
						TransitDataManager.transitMedia(mContext, snm);
						stateCode = 1;
					} catch (ConvertDataException e) {
						stateCode = 60929;
						e.printStackTrace();
					} catch (TransitDataException e) {
						stateCode = 60930;
						e.printStackTrace();
					}catch (AccountWrapException e) {
						stateCode = 60932;
						e.printStackTrace();
					}
				} else {
					stateCode = 60931;
				}
			} else {
				stateCode = 60931;
			}
		} else {
			stateCode = 57346;
		}
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "triggerFacebookVideoUpdate");
		return stateCode;
	}

	//***************update comment parent***************
	private void triggerCommentParentUpdate(int source, String commentId) {
		// Precondition: a comment with this id must already be stored for this source, and its
		// class must match the source's case below. A null comment or a different class throws
		// from the casts, and only RemoteException is caught here.
		SocialNetworkComment snc = TransitDataManager.getComment(
				mContext, source, commentId);
		try {
			SocialNetworkStreamItem item = null;
			SocialNetworkMedia media = null;
			switch (source) {
			
			// Sources 1 and 8 can have a stream item or a photo as parent. Any other parent type
			// leaves both null, and nothing is requested.
			case 1:
				DetailFacebookComment dfc = (DetailFacebookComment) snc;
				if (SocialNetworkComment.CommentParentType.STREAMITEM == dfc.getParentType()) {
					item = TransitDataManager.getStreamItem(mContext, source,
							dfc.getParentId());
				} else if (SocialNetworkComment.CommentParentType.PHOTO == dfc.getParentType()) {
					// The photo is looked up with the same id type, 6, that triggerPhotoUpdate
					// uses when it stores photos.
					PhotoParameters photoParameters = new PhotoParameters(
							dfc.getParentId(), 6,
							-1, -1);
					media = TransitDataManager.getMedia(mContext, source,
							photoParameters);
				}
				break;
			// These sources only record a stream item id, so their parent is always looked up as a
			// stream item.
			case 32:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailSinaComment) snc).getStreamItemId());
				break;
			case 4:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailPlurkComment) snc).getStreamItemId());
				break;
			case 8:
				DetailRenrenComment drc = (DetailRenrenComment) snc;
				if (SocialNetworkComment.CommentParentType.STREAMITEM == drc.getParentType()) {
					item = TransitDataManager.getStreamItem(mContext, source,
							drc.getParentId());
				} else if (SocialNetworkComment.CommentParentType.PHOTO == drc.getParentType()) {
					PhotoParameters photoParameters = new PhotoParameters(
							drc.getParentId(), 6,
							-1, -1);
					media = TransitDataManager.getMedia(mContext,
							source, photoParameters);
				}
				break;
			case 64:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailTencentComment) snc).getStreamItemId());
				break;
			case 256:
				item = TransitDataManager.getStreamItem(mContext, source,
						((DetailLinkedinComment) snc).getStreamItemId());
				break;
			// An unknown source leaves both item and media null, so no request is made.
			default:
				break;
			}
			// A stream item parent takes priority over a photo parent. Only one request is ever
			// made per call.
			if (item != null) {
				iBinder.social00000030(source,item.getId(),new CommentTimeLimitation(-1, -1));
			} else if (media != null) {
				if (media != null) {
					iBinder.social00000031(source,"ACCOUNT_SINGLE",media.getId(),new CommentTimeLimitation(-1, -1));
				}
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	//***************broadcast callback***************
	private synchronized void broadcastLoginCallback(int source,
			String accountNmae, int stateCode) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000001(source, accountNmae, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastUpdateCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastLogoutCallback(int source,
			String accountName, int stateCode) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000002(source, accountName, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastLogoutCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	/**
	 * Reports one error to every source bit set in the mask. The same lock is re-entered by the
	 * nested broadcast calls, and each of those finishes its own pass before the next one begins.
	 */
	private synchronized void broadcastUpdateCallbackWithError(
			int source,
			int updateListenerType,
			int stateCode) {
		
		ArrayList<ResponseBoolean> responseBooleanList = new ArrayList<ResponseBoolean>();
		UpdateResponse ur = new UpdateResponse();

		for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
			// source is a bit mask. An entry matches only when all of its bits are set. For
			// example, with mask 33, entries 1 and 32 match and entry 4 does not.
			if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
				responseBooleanList.add(new ResponseBoolean (SocialNetworkSource.SOURCE_ARRAY[i], stateCode));
				// One broadcast goes out per matching bit, and each carries the whole mask. The
				// response object is shared by all of them.
				broadcastUpdateCallback(source, updateListenerType, stateCode, ur);
			}
		}
		ur.setAllToList(responseBooleanList);
		// The last broadcast is sent under 503 and carries the per-source list collected above.
		broadcastUpdateCallback(503, updateListenerType, stateCode, ur);
	}

	private synchronized void broadcastUpdateCallback(
			int source,
			int updateListenerType,
			int stateCode,
			UpdateResponse updateResponse) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000003(source, updateListenerType, stateCode, updateResponse);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastUpdateCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastPostCallbackWithError(int source,
			int postListenerType, int stateCode) {
		ArrayList<ResponsePostId> responsePostIdList = new ArrayList<ResponsePostId>();
		PostResponse pr = new PostResponse();

		for (int i = 0; i < SocialNetworkSource.COUNT; i++) {
			if ((SocialNetworkSource.SOURCE_ARRAY[i] & source) == SocialNetworkSource.SOURCE_ARRAY[i]) {
				// Failed posts carry "NONE" in place of a post id, both per source and in the
				// final 503 broadcast.
				responsePostIdList.add(new ResponsePostId(SocialNetworkSource.SOURCE_ARRAY[i] ,"NONE", stateCode));
				broadcastPostCallback(source, postListenerType, "NONE", stateCode , pr);
			}
		}
		pr.setAllToList(responsePostIdList);
		broadcastPostCallback(503, postListenerType, "NONE", stateCode, pr);
	}

	private synchronized void broadcastPostCallback(int source, int postListenerType, String postId, int stateCode , PostResponse postResponse) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000004(source, postListenerType, postId, stateCode, postResponse);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastPostCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}
	//***************others callback***************
	private synchronized void broadcastBooleanCallback(int source,
			int idType, String id, int likeListenerType,
			int stateCode, boolean tfValue) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000005(source, idType, id, likeListenerType, stateCode, tfValue);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastLikeCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastNearPlaceCallback(int source, int stateCode, double sourceLatitude,
			double sourceLongitude, List<SocialNetworkLocation> locationList) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000006(source, stateCode, sourceLatitude, sourceLongitude, (locationList));
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastNearPlaceCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastJobsCallback(int source, int stateCode, List<SocialNetworkJob> jobList){
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000007(source, stateCode, (jobList));
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastJobsCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastCheckinCallback(int source, int stateCode, String id){
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000008(source, stateCode, id);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastCheckinCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastCommentAddCallback(int source,
			int commitAddListenerType, int stateCode) {

		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000009(source, commitAddListenerType, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastCommentAddCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastTimeLineCallback(int source,
			int updateListenerType, List<SocialNetworkMessage> messageList, int stateCode) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		// Messages are converted once and the same list is sent to every client. A null or empty
		// input gives an empty list, never null, and null entries are dropped.
		List<ParcelableSocialNetworkMessage>	psnm = new ArrayList<ParcelableSocialNetworkMessage>();
		if ((messageList != null) && (!messageList.isEmpty())) {
			for (SocialNetworkMessage snm: messageList) {
				if (snm != null)
					psnm.add(new ParcelableSocialNetworkMessage(snm));
			}
		}
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000010(source, updateListenerType, psnm, stateCode);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastTimeLineCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	private synchronized void broadcastImageDownloadedCallback(
			boolean isSuccess, int imageType, String url) {
		int registerClientCount = mRemoteCallback.beginBroadcast();
		for (int i = 0; i < registerClientCount; i++) {
			try {
				mRemoteCallback.getBroadcastItem(i).onSocialCB00000011(isSuccess, imageType, url);
			} catch (RemoteException e) {
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
						"RemoteException in broadcastImageDownloadedCallback");
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		mRemoteCallback.finishBroadcast();
	}

	@Override
	public void onCreate() {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onCreate");
		
		// The map is created before the permission check, so it is non-null even when
		// initialisation stops early. In that case it stays empty.
		mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();
		
		ArrayList<String> needPermissions = new ArrayList<String>();
		for (String permission : Constants.AZS_PERMISSIONS) {
			if(ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED){
				com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Need permission:" + permission);
				needPermissions.add(permission);
			}
		}

		// if some permission is still not granted, start PermissionActivity to request it again
		if(!needPermissions.isEmpty()){
			// prevent PermissionActivity from being opened twice
			boolean isChecked = SharedPrefUtils.PERMISSION_CHECK.isChecked(mContext);
			if(!isChecked){
				Intent i = new Intent(mContext, PermissionActivity.class);
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
				// context such as a service.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("azs_request_permissions_key", needPermissions);
				mContext.startActivity(i);
				SharedPrefUtils.PERMISSION_CHECK.recordChecked(mContext, true);
			}
			// On this path no engines, dispatcher or executor are set up. Calls then fail with
			// 60931, or with false from executeRunnable.
			super.onCreate();
		}else{
			checkObjectDownloader();

			checkHighPiorityDownloader();
			initEngines();
			getExecutor();
			super.onCreate();
			checkAllSourceProfile();
			setStrictMode();
		}
	}

	private void setStrictMode() {
	}

	/**
	 * Created lazily with a fixed three threads, so at most three jobs run at once. Further jobs
	 * wait in the queue.
	 */
	private ExecutorService getExecutor() {
		if (mThreadPoolExecutor == null) {
			mThreadPoolExecutor = Executors.newFixedThreadPool(
					3, sThreadFactory);
		}
		return mThreadPoolExecutor;
	}

	private boolean executeRunnable(Runnable r) {
		ExecutorService executor = getExecutor();
		boolean executed = false;
		// A shut-down executor rejects work, so false means the runnable was never queued and will
		// not run.
		if ((executor != null) && (!executor.isShutdown())) {
			executor.execute(r);
			executed = true;
		}
		return executed;
	}

	private ConnectivityManager getConnectivityManager() {
		return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private boolean checkNetworkState() {
		ConnectivityManager cm = getConnectivityManager();
		// Any single connected network counts as online. Null entries and a null array are treated
		// as no connection.
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
		if (networkInfos != null) {
			for (NetworkInfo ni : networkInfos) {
				if (ni != null && ni.isConnected()) {
					return true;
				}
			}
		}
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService", "Network is unavailable");
		return false;
	}

}
