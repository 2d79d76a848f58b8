/*
 * Base class for sync adapters that pull data from the social network service. onPerformSync
 * checks syncability, connectivity and runtime permissions. Only when the authority and account
 * type match the subclass does it bind the service, run the subclass's performSync and release the
 * connector. bindSNS blocks the sync thread on mServiceBoundKey until a bind callback fires or the
 * connector reports connected. Login and update callbacks record their outcome under
 * mNetworkSyncKey and notify it, so a subclass can wait on that monitor and drain the results
 * queued in mDataUpdateListener.
 */
package com.teltario.server.snm.accountsync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.teltario.server.snm.R;
import com.teltario.socialnetwork.SocialNetworkManager;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.model.SocialNetworkEvent;
import com.teltario.socialnetwork.model.SocialNetworkException;
import com.teltario.socialnetwork.model.SocialNetworkListener;
import com.teltario.socialnetwork.model.user.SocialNetworkUser;
import com.teltario.socialnetwork.ui.PermissionActivity;
import com.teltario.socialnetwork.util.LogUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class SyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = SyncAdapter.class.getSimpleName();
	public static int POSTS_LIMIT_OF_CONTACT = 5;
	public static int POSTS_LIMIT_OF_PROFILE = 1;
	protected SNServiceConnector mSNServiceConnector;
	protected SocialNetworkManager mSocialNetworkManager;
	protected Context mContext;
	/**
	 * Monitor that bindSNS waits on and that both bind callbacks notify.
	 */
	protected Object mServiceBoundKey = new Object();
	/**
	 * Monitor that guards isLogin, the login flag and the update-result queue; subclasses wait on
	 * it for update callbacks.
	 */
	protected Object mNetworkSyncKey = new Object();
	protected SyncAdapterLoginListener mLoginListener = new SyncAdapterLoginListener();
	protected SyncDataUpdateListener mDataUpdateListener = new SyncDataUpdateListener();

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	private void bindSNS() {
		LogUtils.d(TAG, "To bind social network service...");
		mSNServiceConnector = SNServiceConnector.getInstance();
		// A one-element array lets the anonymous callbacks set a flag this method can read; a
		// success and a failure both count as done.
		final boolean[] boundDone = new boolean[1];
		mSNServiceConnector.addSNSconnection(mContext,
				new SocialNetworkListener.OnServiceBoundListener() {
					@Override
					public void onServiceBoundSuccess() {
						synchronized (mServiceBoundKey) {
							LogUtils.d(TAG, "onServiceBoundSuccess()");
							boundDone[0] = true;
							mServiceBoundKey.notify();
						}
					}

					@Override
					public void onServiceBoundFailed() {
						synchronized (mServiceBoundKey) {
							LogUtils.d(TAG, "onServiceBoundFailed()");
							boundDone[0] = true;
							mServiceBoundKey.notify();
						}
					}
				}, false);

		// The flag is set under the same monitor, so a callback that fires before this block is
		// entered is still seen by the loop condition, and then no wait happens.
		if (!mSNServiceConnector.isConnected()) {
			synchronized (mServiceBoundKey) {
				try {
					LogUtils.d(TAG, "wait service bound.");
					while (!boundDone[0] && !mSNServiceConnector.isConnected()) {
						mServiceBoundKey.wait();
					}

				} catch (InterruptedException e) {
					// An interrupt ends the wait, and execution goes on to fetch the manager.
					e.printStackTrace();
				}
			}
		}
		// Fetched only once binding has succeeded, has failed or was already in place.
		mSocialNetworkManager = mSNServiceConnector.getSocialNetworkManager();
	}

	/**
	 * Hook that runs between bindSNS and the connector release, with mSocialNetworkManager already
	 * set.
	 */
	protected abstract void performSync(Account account, Bundle extras,
			String authority, ContentProviderClient provider,
			SyncResult syncResult);

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// getIsSyncable gives a positive value for syncable, 0 for not syncable and a negative
		// value for unknown; 0 and negative values both skip the sync.
		if (ContentResolver.getIsSyncable(account, authority) <= 0) {
			LogUtils.d(TAG, "Short of condition to sync calendar.");
			return;
		} else if (!isNetworkConnected(mContext)) {
			LogUtils.d(TAG, "Network is not available.");
			return;
		} else {
			// Collects each permission in Constants.AZS_PERMISSIONS that is not granted. If any is
			// missing, the sync is abandoned and PermissionActivity is launched with the list
			// under "azs_request_permissions_key".
			ArrayList<String> needPermissions = new ArrayList<String>();
			for (String permission : Constants.AZS_PERMISSIONS) {
				if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
					LogUtils.i(TAG, "Need permission:" + permission);
					needPermissions.add(permission);
				}
			}
			if (!needPermissions.isEmpty()) {
				Intent i = new Intent(mContext, PermissionActivity.class);
				// Needed because the context is not an Activity; starting an activity from such a
				// context without NEW_TASK fails.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("azs_request_permissions_key",
						needPermissions);
				mContext.startActivity(i);
				return;
			} else if (authority.equals(getAuthority())
					&& account.type.equals(getAccountType())) {
				bindSNS();
				performSync(account, extras, authority, provider, syncResult);
				// Called once performSync returns, pairing with the bindSNS call above.
				mSNServiceConnector.release();
			}

		}
	}
        protected abstract String getAccountType();
        protected abstract String getAuthority();

	/**
	 * Returns true as soon as Wi-Fi, then mobile, then WiMAX network info is available and
	 * connected or connecting; a null NetworkInfo for one type moves on to the next type.
	 */
	protected boolean isNetworkConnected(Context c) {
		ConnectivityManager cm = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo network = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (network != null && network.isAvailable()
				&& network.isConnectedOrConnecting()) {
			return true;
		}
		network = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (network != null) {
			int SubType = network.getSubtype();
			if (SubType != TelephonyManager.NETWORK_TYPE_GPRS && SubType == TelephonyManager.NETWORK_TYPE_EDGE) {
			}
		}
		if (network != null && network.isAvailable()
				&& network.isConnectedOrConnecting()) {
			return true;
		}
		network = cm
				.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
		if (network != null && network.isAvailable()
				&& network.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	/**
	 * Checks login state while holding mNetworkSyncKey; returns false when there is no network or
	 * when the manager throws SocialNetworkException.
	 */
	protected boolean isLogin(int source) {
		synchronized (mNetworkSyncKey) {
			if (isNetworkConnected(mContext)) {
				try {
					return mSocialNetworkManager.isLogin(source);
				} catch (SocialNetworkException e) {
					e.printStackTrace();
				}
			}

		}
		return false;
	}

	/**
	 * Starts a login without waiting for it; the outcome reaches mLoginListener, which notifies
	 * mNetworkSyncKey. When there is no network, no login is started.
	 */
	protected void loginAsynchronous(int source) {
		if (isNetworkConnected(mContext)) {
			try {
				mSocialNetworkManager.login(source, mLoginListener);
			} catch (SocialNetworkException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * The friend's birthday as a yearly all-day event, from the date the network's format method
	 * gives (yyyy-MM-dd, or --MM-dd without a year, which then starts this year); null when there
	 * is none or it can't be read.
	 */
	protected SocialNetworkEvent birthdayEvent(SocialNetworkUser friend, String date) {
		if (date == null) {
			return null;
		}
		// For a value in the form --MM-dd, substring(1) leaves -MM-dd, so putting the current year
		// in front gives yyyy-MM-dd.
		if (date.startsWith("--")) {
			date = Calendar.getInstance().get(Calendar.YEAR) + date.substring(1);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// Parsing in UTC makes the timestamp midnight UTC of that day, whatever the device's time
		// zone is.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// The id is the friend id plus "@birthday", so one friend id gives the same event id
			// on every sync; "FREQ=YEARLY" makes the event repeat each year.
			return new SocialNetworkEvent(friend.getId() + "@birthday",
					mContext.getString(R.string.snm_birthday_event_title, friend.getName()),
					format.parse(date).getTime(), "FREQ=YEARLY");
		} catch (ParseException e) {
			LogUtils.d(TAG, "birthday not readable: " + date);
			return null;
		}
	}

	/**
	 * Holds the outcome of one update callback: the listener type the manager reported and whether
	 * the update succeeded.
	 */
	public class DataUpdateResult {
		public int updateListenerType = 0;
		public boolean success = false;

		public DataUpdateResult(int type, boolean isSuccess) {
			success = isSuccess;
			updateListenerType = type;
		}
	}
	/**
	 * On either outcome it records the result under mNetworkSyncKey and wakes one thread waiting
	 * on that monitor.
	 */
	protected class SyncAdapterLoginListener implements SocialNetworkListener.OnLoginListener {
		private boolean success = false;

		@Override
		public void onLoginSuccess(int source, String accountId) {
			LogUtils.d(TAG, "Login success.");
			synchronized (mNetworkSyncKey) {
				success = true;
				mNetworkSyncKey.notify();
			}
		}

		@Override
		public void onLoginFailure(int source, String accountId, int errCode) {
			LogUtils.d(TAG, "Login fail");
			synchronized (mNetworkSyncKey) {
				success = false;
				mNetworkSyncKey.notify();
			}

		}

	}
	/**
	 * Each success or failure callback appends one DataUpdateResult under mNetworkSyncKey and
	 * wakes a waiter. onFinishUpdate adds nothing, so it does not count toward the results a
	 * waiter expects.
	 */
	public class SyncDataUpdateListener implements SocialNetworkListener.OnUpdateListener {
		/**
		 * The list itself is not synchronized; every access must hold mNetworkSyncKey, as the
		 * callbacks do.
		 */
		public ArrayList<DataUpdateResult> queue = new ArrayList<DataUpdateResult>();

		protected SyncDataUpdateListener() {
		}

		@Override
		public void onUpdateSuccess(int source, int updateListenerType) {
			synchronized (mNetworkSyncKey) {
				queue.add(new DataUpdateResult(updateListenerType, true));
				mNetworkSyncKey.notify();
			}
		}

		@Override
		public void onUpdateFailure(int source, int updateListenerType,
				int errCode) {
			synchronized (mNetworkSyncKey) {
				queue.add(new DataUpdateResult(updateListenerType, false));
				mNetworkSyncKey.notify();
			}
		}

		@Override
		public void onFinishUpdate(int updateListenerType,
				UpdateResponse updateResponse) {
		}
	}

}
