package com.teltario.server.snm;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import com.teltario.server.snm.assistants.transitdata.TransitDataException;
import com.teltario.server.snm.assistants.transitdata.TransitDataManager;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.MultiAccountManager;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.CurrentLoginResponse;
import com.teltario.socialnetwork.callback.ResponseLoginState;
import com.teltario.socialnetwork.common.ERROR_CODE;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.facebook.FacebookDispatcher;
import com.teltario.socialnetwork.flickr.FlickrDispatcher;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.linkedin.LinkedinDispatcher;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.plurk.PlurkDispatcher;
import com.teltario.socialnetwork.tencentweibo.TencentWeiboDispatcher;
import com.teltario.socialnetwork.tracker.SNSTracker;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.weibo.SinaWeiboDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

public class SocialNetworkManagerService extends Service {

	/**
	 * The service itself serves as the Context for all engines and downloaders.
	 */
	private Context mContext = this;

	private HashMap<String, SocialNetworkUser> mSocialNetworkCurrentProfiles;
	private ObjectDownloader sObjectDownloader = null;
	private HighPriorityDownloader sHighPiorityDownloader = null;
	/**
	 * The handler is registered only when the instance is first fetched, so repeated calls do not
	 * register it twice.
	 */
	private void checkObjectDownloader() {
		if (sObjectDownloader == null) {
			sObjectDownloader = ObjectDownloader.getInstance(mContext);
			sObjectDownloader.registerDownloadHandler(mObjectDownloadHandler);
		}
	}

	private void checkHighPiorityDownloader() {
		if (sHighPiorityDownloader == null) {
			sHighPiorityDownloader = HighPriorityDownloader
					.getInstance(mContext);
		}
	}

	private void cleanDownloadObjectBySource(int source, String accountName) {
		if (accountName == null) {
			// Downloaders are keyed by account name, so a null name is replaced with a fixed
			// placeholder key.
			accountName = new String("ACCOUNT_NULL");
		}
		checkObjectDownloader();
		sObjectDownloader.deleteAccount(source, accountName);
		sHighPiorityDownloader.deleteAccount(source, accountName);
	}

	// Engines are keyed by the string form of their source id.
	private void initEngines() {
		this.mSocialNetworkEngines = new HashMap<String, SocialNetworkOperation>();

		mFacebookDispatcher = FacebookDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(1), mFacebookDispatcher);
		mFlickDispatcher = FlickrDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(2), mFlickDispatcher);
		mPlurkDispatcher = PlurkDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(4), mPlurkDispatcher);
		mSinaWeiboDispatcher = SinaWeiboDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(32), mSinaWeiboDispatcher);
		mTwitterDispatcher = TwitterDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(16), mTwitterDispatcher);
		mGooglePlusDispatcher = GooglePlusApi.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(128), mGooglePlusDispatcher);
		mLinkedinDispatcher = LinkedinDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(256), mLinkedinDispatcher);
		mTencentWeiboDispatcher = TencentWeiboDispatcher.getInstance(mContext);
		this.mSocialNetworkEngines.put(String.valueOf(64), mTencentWeiboDispatcher);
	}

	private void checkAllSourceProfile() {
		int sourceMask = 0;
		// Every entry in SOURCE_ARRAY is either refreshed per account here or folded into the
		// single-account mask.
		for (int idx = 0; idx < SocialNetworkSource.SOURCE_ARRAY.length; idx++) {
			int currentSource = SocialNetworkSource.SOURCE_ARRAY[idx];
			if (MultiAccountManager.isSourceSupportMultiAccount(currentSource)) {
				// multi accounts source
				ArrayList<String> accountNameList = MultiAccountManager.getMultiAccountName(mContext, currentSource);
				if (accountNameList != null && !accountNameList.isEmpty()) {
					for (String accountName : accountNameList) {
						updateMyProfile(currentSource, accountName, 0);
					}
				}
			} else {
				// Single account source
				sourceMask = sourceMask | currentSource;
			}
		}
		String accountName = "ACCOUNT_SINGLE";
		// All single-account sources share the one cache key "ACCOUNT_SINGLE", so the combined
		// refresh runs only when nothing is stored under it. The mask can be 0 if every source
		// supports multiple accounts.
		checkCurrentProfilesIsExist(sourceMask, accountName, 0);
	}

	private HashMap<String, SocialNetworkUser> getSocialNetworkProfiles() {
		// Created lazily, so callers never get null back.
		if (mSocialNetworkCurrentProfiles == null) {
			mSocialNetworkCurrentProfiles = new HashMap<String, SocialNetworkUser>();
		}
		return mSocialNetworkCurrentProfiles;
	}

	/**
	 * The cache is keyed by account name alone, not by source. Any cached profile under this name
	 * skips the refresh, whatever its source.
	 */
	private void checkCurrentProfilesIsExist(int source, String accountName, int triggerFrom) {
		if (getSocialNetworkProfiles().get(accountName) == null) {
			updateMyProfile(source, accountName, triggerFrom);
		}
	}

	private String getAccountName(int source, String inputAccountName) {
		String accountName = null;
		if (source != 128) {
			accountName = TransitDataManager.wrapAccountName(mContext, source, inputAccountName);
		} else {
			accountName = inputAccountName;
		}
		// A result of "ACCOUNT_SINGLE" after wrapping means the wrap failed. It is only logged and
		// still returned.
		if (accountName.equals("ACCOUNT_SINGLE")) {
			com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err", "accountName wrap fail");
		}
		return accountName;
	}

	private String getCurrentUserId(int source, String accountName, SocialNetworkOperation operation) {
		String usetId = null;
		checkCurrentProfilesIsExist(source, accountName, 0);
		// The refresh started above may not have filled the cache yet, so a miss still falls
		// through to the direct engine query.
		if (getSocialNetworkProfiles().get(accountName) != null) {
			usetId = getSocialNetworkProfiles().get(accountName).getId();
		} else {
			SNSUser myProfile = null;
			try {
				// The fallback always asks the engine for "ACCOUNT_SINGLE", whatever accountName
				// was passed. On SNSException a logout is requested and null is returned.
				myProfile = operation.getMyProfile("ACCOUNT_SINGLE");
			} catch (SNSException e) {
				logout(source, accountName);
			}
			if (myProfile != null) {
				usetId = myProfile.getUserId();
			}
			checkCurrentProfilesIsExist(source, "ACCOUNT_SINGLE", 0);
		}
		return usetId;
	}

	@Deprecated
	private int getErrorStateCode(ERROR_CODE error) {
		// This is the same mapping as convertEngineErrorCodeAndProcess, but it never triggers a
		// logout.
		int stateCode = 0;
		switch (error) {
		case TOKEN_EXPIRED:
			stateCode = 57617;
			break;
		case PASSWORD_CHANGED:
			stateCode = 57618;
			break;
		case UNAUTHORIZATION:
			stateCode = 57619;
			break;
		case UNKNOW_ERROR:
			stateCode = 57631;
			break;
		default:
			break;
		}
		return stateCode;
	}

	private String convertIdtoAccountNameIfNeeded(int source, String id) {
		if (id == null) {
			return "ACCOUNT_SINGLE";
		}
		switch (source) {
		 // Source 128 has no break, so it falls through to default and the id returned is the
		 // converted one; every other source returns the id unchanged.
		 case 128:
			 id = this.mGooglePlusDispatcher.getAccountIDByUnknowID(id);
		default:
			return id;
		}
	}

	// Maps an engine error to a callback state code and forces a logout where needed.
	private int convertEngineErrorCodeAndProcess(int source, ERROR_CODE error, String accountName) {
		// Error codes with no mapping leave the state code at 0.
		int stateCode = 0;
		switch (error) {
		case TOKEN_EXPIRED:
			stateCode = 57617;
			break;
		case PASSWORD_CHANGED:
			stateCode = 57618;
			break;
		case UNAUTHORIZATION:
			stateCode = 57619;
			break;
		case UNKNOW_ERROR:
			stateCode = 57631;
			break;
		default:
			break;
		}
		// Every error except UNKNOW_ERROR forces a logout, including errors with no mapped code
		// that return 0.
		if (error != ERROR_CODE.UNKNOW_ERROR) { // If UNKNOW_ERROR, don't force logout.
			SocialNetworkManagerService.this.logout(source, accountName);
		}
		return stateCode;
	}

	private boolean isObjectNotNull(int source, Object object, String methodName, String nullObjectName) {
		boolean isNotNull = true;
		if (object == null) {
			printNullPointerMsg(source, methodName, nullObjectName);
			isNotNull = false;
		}
		return isNotNull;
	}

	/**
	 * Logs the reason when not logged in, so callers can return quietly.
	 */
	private boolean isEngineLogin(int source, String accountName, String methodName) {
		boolean isLogin = false;
		if (isLogin(source, accountName)) {
			isLogin = true;
		} else {
			printSourceNotLoginMsg(source, accountName, methodName);
		}
		return isLogin;
	}

	private void printNullPointerMsg(int source, String methodName, String nullObjectName) {
		String sourceName = SocialNetworkSource.getSourceString(source);
		// An unknown source is logged as its number. A value that is not a single source bit is
		// logged as "SourceMask".
		if (sourceName == null) {
			sourceName = String.valueOf(source);
		} else if (!SocialNetworkSource.checkInputMaskIsSingle(source)) {
			sourceName = "SourceMask";
		}
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
				methodName + " catch NullPointException in " + nullObjectName + "(" + sourceName + ")");
	}

	private void printSourceNotLoginMsg(int source, String accountName, String methodName) {
		String sourceName = SocialNetworkSource.getSourceString(source);
		// Only source 128 includes the account name, since its names are per account rather than
		// wrapped.
		if (source != 128) {
			com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
					methodName + " catch Error: " + sourceName + " is not login.");
		} else {
			com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
					methodName + " catch Error: " + sourceName + "account " + accountName + " is not login.");
		}
	}

	private void printNullPointerMsg(String methodName, String nullObjectName) {
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
				methodName + " catch NullPointException in " + nullObjectName);
	}

	private void printSourceNotLoginMsg(String methodName, int source) {
		com.teltario.server.snm.utils.LogUtils.e("SocialNetworkManagerService-Err",
				methodName + " catch Error: " + SocialNetworkSource.getSourceString(source) + " is not login.");
	}

	private HashMap<String, SocialNetworkOperation> mSocialNetworkEngines;
	private FacebookDispatcher mFacebookDispatcher;
	private FlickrDispatcher mFlickDispatcher;
	private PlurkDispatcher mPlurkDispatcher;
	private SinaWeiboDispatcher mSinaWeiboDispatcher;
	private TwitterDispatcher mTwitterDispatcher;
	private GooglePlusApi mGooglePlusDispatcher;
	private LinkedinDispatcher mLinkedinDispatcher;
	private TencentWeiboDispatcher mTencentWeiboDispatcher;

	@Override
	public IBinder onBind(Intent arg0) {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "onBind");
		return iBinder;
	}

	private void login(int source, String accountName) {
		MyRunnable<Integer, String> loginRunnable = new MyRunnable<Integer, String>(source, accountName) {
			@Override
			public void run() {
				SNSTracker.getInstance(mContext).sendEvent(Binder.getCallingPid(), this.source,
						SNSTracker.TRACKER.SERVICE_API.name(), "login(int source, String accountName)");
				String accountName = this.params[0];
				if (checkNetworkState()) {
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(this.source));
					if (isObjectNotNull(this.source, operation, "login", "operation") &&
							isObjectNotNull(this.source, accountName, "login", "accountName")) {
						operation.login(accountName, mLoginListener);
					}
				} else {
					// With no network, the engine is never called and the failure code goes
					// straight to the callback.
					broadcastLoginCallback(this.source, accountName, 57346);
				}
			}
		};
		executeRunnable(loginRunnable);
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "login");
	}

	private void logout(int source, String accountName) {
		MyRunnable<Integer, String> logoutRunnable = new MyRunnable<Integer, String>(source, accountName) {
			@Override
			public void run() {
				String accountName = this.params[0];
				if (checkNetworkState()) {
					SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(this.source));
					if (isObjectNotNull(this.source, operation, "logout", "operation")) {
						if (isObjectNotNull(this.source, accountName, "logout", "accountName")) {
							com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "Logout : " + accountName);
							// Google+ account names are used unwrapped.
							if (this.source != 128) {
								// From here on, the wrapped name is the key for the engine logout,
								// the DB delete, the profile cache and the downloaders.
								accountName = TransitDataManager.wrapAccountName(mContext, this.source, accountName);
							}
							operation.logout(accountName);
							try {
								com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService",
										"Delete DB account=" + accountName + " | source=" + this.source);
								TransitDataManager.deleteAccount(mContext, this.source, accountName);
							} catch (TransitDataException e) {
								// A failed DB delete is only printed, and the remaining cleanup
								// still runs.
								e.printStackTrace();
							}
							getSocialNetworkProfiles().remove(accountName);
							cleanDownloadObjectBySource(this.source, accountName);
							syncGalleryDB(this.source, accountName, "ipc logout");
						}
						// Sent whenever an engine exists, even if accountName was null and no
						// cleanup ran.
						broadcastLogoutCallback(this.source, accountName, 1);
					}
				} else {
					if (accountName == null) {
						// Same placeholder as cleanDownloadObjectBySource, so a callback never
						// carries a null account name.
						accountName = "ACCOUNT_NULL";
					}
					broadcastLogoutCallback(this.source, accountName, 57346);
				}
			}
		};
		executeRunnable(logoutRunnable);
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "logout");
	}

	private boolean isLogin(int source, String accountName) {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "isLogin");
		boolean isLogin = false;
		SocialNetworkOperation operation = mSocialNetworkEngines.get(String.valueOf(source));
		if (isObjectNotNull(source, operation, "isLogin", "operation") &&
				isObjectNotNull(source, accountName, "isLogin", "accountName")) {
			isLogin = operation.isLogin(accountName);
		}
		return isLogin;
	}

	private CurrentLoginResponse currentLogin() {
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "currentLogin");
		CurrentLoginResponse clResponse = null;
		// Returns null when offline or when no engines are registered. The source value passed
		// here is used only in the log message.
		if (checkNetworkState() && isObjectNotNull(503, mSocialNetworkEngines, "currentLogin", "mSocialNetworkEngines")) {
			if (!this.mSocialNetworkEngines.isEmpty()) {
				ArrayList<ResponseLoginState> rlsList = new ArrayList<ResponseLoginState>();
				for (int idx = 0; idx < SocialNetworkSource.COUNT; idx++) {
					int source = SocialNetworkSource.SOURCE_ARRAY[idx];
					SocialNetworkOperation operation = this.mSocialNetworkEngines.get(String.valueOf(source));

					if (isObjectNotNull(source, operation, "currentLogin", "operation")) {
						if (MultiAccountManager.isSourceSupportMultiAccount(source)) {
							ArrayList<String> accountNameList = MultiAccountManager.getMultiAccountName(mContext, source);
							if (accountNameList != null && !accountNameList.isEmpty()) {
								for (String accountName : accountNameList) {
									ResponseLoginState rls;
									// A null name in the multi-account list is reported as state
									// 255 without querying the engine.
									if (accountName == null) {
										rls = new ResponseLoginState(source, 255, accountName);
									} else {
										rls = getLoginState(source, operation, accountName);
									}
									if (rls != null) rlsList.add(rls);
								}
							}
						} else {
								// Single-account sources are queried with a null account name.
								ResponseLoginState rls = getLoginState(source, operation, null);
								if (rls != null) rlsList.add(rls);
						}
					} else {
						// A source with no registered engine is also reported as state 255.
						ResponseLoginState rls = new ResponseLoginState(source, 255);
						if (rls != null) rlsList.add(rls);
					}
				}

				clResponse = new CurrentLoginResponse(rlsList);
			}
		}
		return clResponse;
	}

	private ResponseLoginState getLoginState(int source,
			SocialNetworkOperation operation, String accountName) {
		ResponseLoginState loginState;
		boolean isLogin = operation.isLogin(accountName);
		if (isLogin) {
			// State 1 means logged in and 2 means not logged in.
			loginState = new ResponseLoginState(source, 1, accountName);
		} else {
			loginState = new ResponseLoginState(source, 2, accountName);
		}
		return loginState;
	}

	private void updateMyProfile(int source, String accountName, int triggerFrom) {
		MyRunnable<Integer, Object> runnable = getUpdateMyProfileRunnable(source, accountName, triggerFrom, "updateMyProfile");
		executeRunnable(runnable);
		com.teltario.server.snm.utils.LogUtils.d("SocialNetworkManagerService", "updateMyProfile, triggerFrom = " + triggerFrom);
	}

	/**
	 * Holds the source plus the varargs passed to the constructor. login and logout pass one
	 * account name, which they read back as params[0], and that element may be null.
	 */
	public abstract class MyRunnable<K,Params> implements Runnable {

		protected Integer source;
		protected Params[] params;

		public MyRunnable(Integer source, Params... objects) {
			this.source = source;
			this.params = objects;
		}
	}

}
