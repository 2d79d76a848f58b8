/*
 * Updates contact avatars for raw contacts of one account type. performSync first requests the
 * platform contacts sync for the account and waits until that sync is neither active nor pending.
 * It then reads the id and source id of each raw contact of that type, downloads each avatar and
 * passes the list to ContactManager to update only the avatars. The waiting pairs a blocking wait
 * on mFBSyncKey with mHandler messages: message 0 polls the sync state and message 1 wakes the
 * waiter.
 */
package com.teltario.server.snm.accountsync.facebook;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.server.snm.accountsync.ContactManager;
import com.teltario.server.snm.accountsync.facebook.model.ContactUser;
import com.teltario.socialnetwork.util.LogUtils;

import java.util.ArrayList;

public class FacebookContactsSyncAdapter extends AbstractThreadedSyncAdapter {
	private static final String TAG = FacebookContactsSyncAdapter.class.getSimpleName();
	private Context mContext;
	/**
	 * The monitor is static, so every instance in the process shares it; the handler's finish
	 * message notifies one waiter on it.
	 */
	private static Object mFBSyncKey = new Object();
	private Account mAccount;
	/**
	 * Polls left before giving up; waitOfficalSync resets it to 3.
	 */
	private int mTryCount = 3;
	protected int INDEX_AVATOR_URL = 0;
	protected int INDEX_AVATOR_PATH = 1;

	/**
	 * Handler() binds to the Looper of the thread that builds the adapter, so handleMessage runs
	 * there and not on the sync thread that blocks.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Message m = new Message();

			switch (msg.what) {
			case 0: //MSG_WAIT_FB_SYNC:
				// Once the tries are used up, the finish message is sent whatever the sync state.
				// Worked timing: the first poll comes at 10s, and busy polls at 10s, 20s and 30s
				// take the count 3→2→1→0, so the 40s poll finishes. The longest wait is about 40
				// seconds.
				if (mTryCount <= 0) {
					m.what = 1;
					mHandler.sendMessage(m);
					return;
				}
				boolean isFBsyncActive = ContentResolver.isSyncActive(mAccount, ContactsContract.AUTHORITY);
				boolean isFBsyncPending = ContentResolver.isSyncPending(mAccount, ContactsContract.AUTHORITY);
				LogUtils.d(TAG, "MSG_WAIT_FB_SYNC isFBsyncActive=" + isFBsyncActive + 
						" | isFBsyncPending=" + isFBsyncPending);

				// While the sync is still running or queued, poll again in ten seconds and use up
				// one try.
				if (isFBsyncActive || isFBsyncPending) {
					m.what = 0;
					mHandler.sendMessageDelayed(m, 10 * 1000); //10 seconds
					mTryCount--;
				} else {
					m.what = 1;
					mHandler.sendMessage(m);
				}
				break;
			case 1: //MSG_FB_SYNC_FINISH:
				LogUtils.d(TAG, "MSG_FB_SYNC_FINISH");
				// Notifying under mFBSyncKey wakes the thread blocked in waitOfficalSync.
				synchronized (mFBSyncKey) {
					LogUtils.d(TAG, "FB sync key notify...");
					mFBSyncKey.notify();
				}
				break;
			}
		}
	};

	public FacebookContactsSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContext = context;
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		// Delegates straight to performSync, which checks only network connectivity before
		// starting.
		performSync(account, extras, authority, provider, syncResult);
	}

	protected String getAccountType() {
		return "com.facebook.auth.login";
	}

	protected void performSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		LogUtils.d(TAG, "onPerformSync");

		if (!isNetworkConnected(mContext)) {
			LogUtils.d(TAG, "Network is not connection.");
			return;
		}

		// Waits for the requested contacts sync to finish before the raw contacts are read.
		waitOfficalSync(account);
		ArrayList<ContactUser> contacts = getContactUsers();
		downloadAvator(contacts);
		ContactManager.justUpdateContactsAvator(mContext, account, contacts);
		LogUtils.d(TAG, "Finish sync.");
	}

	/**
	 * Builds one ContactUser for each raw contact of getAccountType() whose _ID and source id are
	 * both non-empty; rows missing either are skipped. Returns an empty list when the resolver is
	 * null.
	 */
	private ArrayList<ContactUser> getContactUsers() {
		LogUtils.d(TAG, "getFBFriendIDList");
		ArrayList<ContactUser> contacts = new ArrayList<ContactUser>();
		
		String sourceID;
		String rawContactID;
		ContentResolver resolver = mContext.getContentResolver();
		if (resolver == null) {
			LogUtils.d(TAG, "Resolver is null.");
			return contacts;
		}
		
		Cursor c = resolver.query(SourceIDQuery.URI, 
				SourceIDQuery.PROJECTION, RawContacts.ACCOUNT_TYPE + " = ? ", 
	   			 			  new String[]{getAccountType()}, null);
		try{
			while(c.moveToNext()){
				// Column indexes follow SourceIDQuery.PROJECTION: 0 is _ID and 1 is SOURCE_ID.
				sourceID = c.getString(1);
				rawContactID = c.getString(0);
				if (TextUtils.isEmpty(sourceID) || TextUtils.isEmpty(rawContactID))
					continue;
				ContactUser contact = new ContactUser(rawContactID, sourceID);
				contacts.add(contact);
			}
		}finally{
			if (c != null)
				c.close();
		}
		return contacts;
	}
	
    private static class SourceIDQuery {
        /**
         * The raw_contacts path under the contacts authority.
         */
        public static final Uri URI = Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "raw_contacts");;

        public static final String[] PROJECTION = {RawContacts._ID, RawContacts.SOURCE_ID};
    }

	/**
	 * Calls the downloader once for each contact, in list order.
	 */
	private void downloadAvator(ArrayList<ContactUser> contacts) {
		FacebookSyncDownloader downloader = FacebookSyncDownloader.get(mContext);

		for (ContactUser contact : contacts) {
			downloader.downloadAvatorByContactUser(contact);
		}
	}

	private void waitOfficalSync(Account account) {
		mAccount = account;
		mTryCount = 3;
 
		// The sync is requested and the first poll posted while the monitor is held. The handler
		// can only notify after wait has released mFBSyncKey, so the wake-up cannot come before
		// this thread is waiting.
		synchronized (mFBSyncKey) {
			ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());

			try {
				Message m = new Message();
				m.what = 0;
				mHandler.sendMessageDelayed(m, 10 * 1000); //10 seconds

				LogUtils.d(TAG, "FB sync key wait...");
				mFBSyncKey.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Removes leftover poll and finish messages, so none can notify a later wait.
			mHandler.removeMessages(1); //MSG_FB_SYNC_FINISH
			mHandler.removeMessages(0); //MSG_WAIT_FB_SYNC
		}
	}

	/**
	 * Returns true as soon as Wi-Fi, then mobile, then WiMAX is available and connected or
	 * connecting.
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
}
