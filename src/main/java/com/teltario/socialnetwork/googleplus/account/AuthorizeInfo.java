/*
 * Holds one account's user ID and its PlusClient, and turns the client's asynchronous connect into
 * a blocking call. getPlusClient registers a PlusClientCallback, starts connecting if needed and
 * waits on mConnectMutex. The callback's onConnected notifies the waiting thread, while
 * onConnectionFailed reconnects until the retry budget runs out and only then notifies. AccountSet
 * creates these objects through the Builder and clears the user ID when an account is removed.
 */
package com.teltario.socialnetwork.googleplus.account;

import android.content.Context;
import android.os.Bundle;

import com.teltario.socialnetwork.googleplus.MomentUtil;
import com.teltario.socialnetwork.util.LogUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

public class AuthorizeInfo {
	private static final String TAG = AuthorizeInfo.class.getSimpleName();
	private PlusClient mPlusClient; /**< Plus client */
	private Object mConnectMutex = new Object(); /**< lock when connecting PlusClient */
	/**
	 * Shared by every getPlusClient call on this object and only ever decremented. Starting at 5,
	 * a failing client gets the initial connect plus up to 5 reconnects; once the count reaches 0,
	 * each further failure releases the waiting thread at once.
	 */
	private int mClientConnectRetryCount = 5; /**< number of client connect retry */
	private String mUserID; /**< User id */
	
	/**
	 * Builder definition
	 *
	 */
	public static final class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public AuthorizeInfo build(String name, String id) {
			AuthorizeInfo successful = new AuthorizeInfo(context,name, id);

			return successful; 
		}
		public AuthorizeInfo build(String name, String id, PlusClient plusClient) {
			AuthorizeInfo successful = new AuthorizeInfo(context,name, id, plusClient);

			return successful; 
		}
	}
	
	/**
	 * Constructor
	 */
	AuthorizeInfo(Context context, String accountName,
			String userId,
			PlusClient plusClient){
		mUserID = userId;
		// With no client supplied, builds an unconnected one for the account name whose callbacks
		// only log; connecting is left to getPlusClient.
		if (plusClient == null) {
			LogUtils.d(TAG, "Init AuthorizeInfor plusClient == null");
			plusClient = new PlusClient.Builder(context,
					new GooglePlayServicesClient.ConnectionCallbacks() {
						@Override
						public void onDisconnected() {
							LogUtils.d(TAG, "Plusclient onDisconnected.");
						}

						@Override
						public void onConnected(Bundle bundle) {
							LogUtils.d(TAG, "Plusclient connect.");
						}
			}, new GooglePlayServicesClient.OnConnectionFailedListener() {
				@Override
				public void onConnectionFailed(ConnectionResult result) {
					LogUtils.d(TAG, "Plusclient onConnectionFailed.");
				}
			}).setActions(MomentUtil.ACTIONS).setAccountName(accountName)
					.build();
		}
		mPlusClient = plusClient;
	}
	
	AuthorizeInfo(Context context, String accountName,
			String userId){
		this(context, accountName, userId, null);
	}
	
	/**
	 * Retrieve the PlusClient object, connecting it first if needed.
	 * @return 
	 * 	<br/> If the client still can't connect, return null.
	 * 	<br/> else return PlusClient object
	 */
	protected PlusClient getPlusClient() {
		PlusClient plusClient = null;
		if (mPlusClient.isConnected()) {
			plusClient = mPlusClient;
		}else{
			// Callbacks are registered before the lock is taken and before connect(), so a result
			// cannot arrive while there is no listener to notify.
			PlusClientCallback callback = new PlusClientCallback();
			mPlusClient.registerConnectionCallbacks(callback);
			mPlusClient.registerConnectionFailedListener(callback);
			synchronized (mConnectMutex) {
				try {
					// Checking again while holding the lock closes the gap with onConnected: the
					// callback needs the same lock to notify, and wait() releases it, so the
					// notify cannot fire before the wait starts.
					if (!mPlusClient.isConnected()) {
						if (!mPlusClient.isConnecting()) {
							mPlusClient.connect();
						}
						LogUtils.d(TAG, "mConnectMutex.wait()");
						mConnectMutex.wait();
						if (mPlusClient == null) {
							return plusClient;
						}
					}
					LogUtils.d(TAG, "mConnectMutex release()");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// The thread may wake from success, from exhausted retries or from an interrupt, so
			// the outcome is read from isConnected; a client that is still not connected gives
			// null.
			if (mPlusClient != null) {
				mPlusClient.unregisterConnectionCallbacks(callback);
				mPlusClient.unregisterConnectionFailedListener(callback);
				if (mPlusClient.isConnected()) {
					if (mPlusClient.getCurrentPerson() != null) {
						LogUtils.d(TAG, "me : "
								+ mPlusClient.getCurrentPerson().getAboutMe());
					}
					plusClient = mPlusClient;
				} else {
					LogUtils.d(TAG, "Plus client connection failed.");
				}
			}
		}
		return plusClient;
	}
	/**
	 * Get socialnetwork userID
	 */
	public String getUserId(){
		return mUserID;
	}
	
	/**
	 * An empty user ID makes AccountSet's isAccountAuthorize checks report false for this object.
	 */
	public void clear() { 
		mUserID = "";
	}
	
	/**
	 * Callback for PlusClient connect process
	 * @see GooglePlayServicesClient.ConnectionCallbacks
	 * @see GooglePlayServicesClient.OnConnectionFailedListener
	 */
	private class PlusClientCallback implements
			GooglePlayServicesClient.ConnectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener {

		/**
		 * For GooglePlayServicesClient.ConnectionCallbacks
		 */
		@Override
		public void onConnected(Bundle bundle) {
			LogUtils.d(TAG, "PlusClientCallback onConnected(bundle)");
			synchronized (mConnectMutex) {
				mConnectMutex.notify();
			}
		}

		@Override
		public void onDisconnected() {
			LogUtils.d(TAG, "PlusClientCallback onDisconnected()");
		}

		/**
		 * For GooglePlayServicesClient.OnConnectionFailedListener
		 */
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			LogUtils.d(TAG,
					"PlusClientCallback onConnectionFailed(ConnectionResult result)");
			// Retrying keeps the waiting thread blocked; the notify below runs only once the retry
			// budget is spent.
			if (mClientConnectRetryCount > 0) {
				mClientConnectRetryCount--;
				LogUtils.d(TAG, "PlusClient is connecting...");
				mPlusClient.connect();
				return;
			}
			LogUtils.d(TAG, "PlusClient connection failed");
			synchronized (mConnectMutex) {
				mConnectMutex.notify();
			}
		}
	}
}
