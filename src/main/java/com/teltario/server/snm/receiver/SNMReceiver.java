/*
 * Turns account broadcasts into AccountOperation requests for SocialNetworkManagerService. On an
 * account-change broadcast, syncAccounts compares device accounts with stored state: Google
 * accounts by name against an authenticated-name set, and Facebook and Twitter by account type
 * against the type list recorded last time. Each check appends to mOperations, and startSNService
 * sends that list together with the Google account name to remove. The two Plurk events skip the
 * comparison and start the service at once.
 */
package com.teltario.server.snm.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.constants.SocialNetworkSource;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SNMReceiver extends BroadcastReceiver {

	private static final String TAG = SNMReceiver.class.getSimpleName();
	/**
	 * Set at the start of each onReceive; every helper below reads it, so none may run before that
	 * assignment.
	 */
	private Context mContext;
	/**
	 * Shared queue: the check methods and Plurk handlers append to it, and startSNService sends
	 * its whole contents.
	 */
	private ArrayList<AccountOperation> mOperations = new ArrayList<AccountOperation>();
	/**
	 * Empty unless checkGoogleOperation found a stored Google account missing from the device;
	 * startSNService sends it on every start, Plurk ones included.
	 */
	private String mToRemoveGoogleAccount = "";

	@Override
	public void onReceive(Context context, Intent intent) {

		if (intent == null) {
			LogUtils.d(TAG, "Intent is null.");
			return;
		}

		mContext = context;

		final String action = intent.getAction();

		if (action.equals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION)) {
			syncAccounts();
		} else if (action.equalsIgnoreCase("com.plurk.android.event.login")) {
			loginPlurkOperation();
		} else if (action.equalsIgnoreCase("com.plurk.android.event.logout")) {
			logoutPlurkOperation();
		}
	}

	/**
	 * Synchronized on this receiver. The recorded type list is read before recordTypeList
	 * overwrites it, and the service starts only if some operation was queued.
	 */
	private synchronized void syncAccounts() {
		AccountManager am = AccountManager.get(mContext);

		Account[] accounts = am.getAccounts();
		
		if (SocialNetworkSource.isSourceSupport(128)) {
			//check Google operation
			checkGoogleOperation(accounts);
		} else {
			LogUtils.d(TAG, "Google network service unsupport.");
		}

		Set<String> currentTypes = getCurrentAccountTypes(accounts);
		Set<String> recordTypes = SharedPrefUtils.ACCOUNT_LIST.getTypeList(mContext);

		LogUtils.d(TAG, "current type count : %d, record type count : %d", currentTypes.size(), recordTypes.size());

		if (SocialNetworkSource.isSourceSupport(1)) {
			//check Facebook operation
			checkFBOperation(currentTypes, recordTypes);
		} else {
			LogUtils.d(TAG, "Facebook network service unsupport.");
		}

		if (SocialNetworkSource.isSourceSupport(16)) {
			//check Twitter operation
			checkTwitterOperation(currentTypes, recordTypes);
		} else {
			LogUtils.d(TAG, "Twitter network service unsupport.");
		}

		// Saving the current types after the checks means a removed type is reported once: on the
		// next broadcast it is missing from both sets.
		SharedPrefUtils.ACCOUNT_LIST.recordTypeList(mContext, currentTypes);

		if (mOperations.size() > 0) {
			startSNService();
		}
	}

	private Set<String> getCurrentAccountTypes(Account[] accounts) {
		Set<String> currentTypes = new HashSet<>();
		for (Account account : accounts) {
			if (!currentTypes.contains(account.type)) {
				currentTypes.add(account.type);
			}
		}
		return currentTypes;
	}

	private void checkFBOperation(Set<String> currentTypes, Set<String> recordTypes) {

		AccountOperation operation = AccountOperation.NONE;

		// Only a change from recorded to absent queues an operation; a newly added Facebook type
		// leaves the operation as NONE.
		if (!currentTypes.contains("com.facebook.auth.login") && recordTypes.contains("com.facebook.auth.login")) {
			operation = AccountOperation.FB_LOGOUT;
		}

		if (operation != AccountOperation.NONE) {
			LogUtils.d(TAG, "Add operation :" + operation.name());
			mOperations.add(operation);
		}
	}

	private void checkTwitterOperation(Set<String> currentTypes, Set<String> recordTypes) {
		AccountOperation operation = AccountOperation.NONE;

		// Same rule as checkFBOperation: TWITTER_LOGOUT is queued only when the type was recorded
		// last time and is now gone.
		if (!currentTypes.contains("com.twitter.android.auth.login")
				&& recordTypes.contains("com.twitter.android.auth.login")) {
			operation = AccountOperation.TWITTER_LOGOUT;
		}

		if (operation != AccountOperation.NONE) {
			LogUtils.d(TAG, "Add operation :" + operation.name());
			mOperations.add(operation);
		}

	}

	/**
	 * Asks the Plurk API (PlurkApi.getInstance(context).isLogin(), found by class name) for the
	 * login state; without the Plurk code in the build, Plurk counts as logged out.
	 */
	private boolean isPlurkLogin() {
		try {
			Class<?> api = Class.forName("com.teltario.socialnetwork.plurk.api.PlurkApi");
			Object papi = api.getMethod("getInstance", Context.class).invoke(null, mContext);
			return (Boolean) api.getMethod("isLogin").invoke(papi);
		} catch (Exception e) {
			LogUtils.d(TAG, "no Plurk api: " + e);
			return false;
		}
	}

	private void loginPlurkOperation() {
		// PLURK_LOGIN is queued and the service started only when isPlurkLogin reports no login;
		// otherwise nothing happens.
		if (!isPlurkLogin()) {
			mOperations.add(AccountOperation.PLURK_LOGIN);

			startSNService();
		}
	}

	private void logoutPlurkOperation() {
		// Mirrors the login case: PLURK_LOGOUT is queued only while isPlurkLogin still reports a
		// login.
		if (isPlurkLogin()) {
			mOperations.add(AccountOperation.PLURK_LOGOUT);

			startSNService();
		}
	}

	private void checkGoogleOperation(Account[] accounts) {

		ArrayList<String> currentGoogleAccounts = new ArrayList<String>();

		// Collect the Google accounts currently on the device
		for (Account account : accounts) {
			if (account.type.equals("com.google")) {
				currentGoogleAccounts.add(account.name);
			}
		}

		// Mode 0 is private mode; when no set is stored, the empty default means no account is
		// found for removal.
		SharedPreferences spf = mContext.getSharedPreferences("com.teltario.socialnetwork.pref.AUTH_DATA", 0);
		Set<String> authGoogleAccounts = spf.getStringSet("com.google@account_name_list",
				new HashSet<String>());

		LogUtils.d(TAG,
				"Current Google accounts size: " + currentGoogleAccounts.size()
						+ " | authenticate Google accounts size: " + authGoogleAccounts.size());

		// An authenticated account that is no longer on the device needs its data removed
		mToRemoveGoogleAccount = findNeedRemoveAccount(currentGoogleAccounts, authGoogleAccounts);

		// Only one missing account is handled per broadcast, because findNeedRemoveAccount returns
		// the first one it meets.
		if (!TextUtils.isEmpty(mToRemoveGoogleAccount)) {
			mOperations.add(AccountOperation.GOOGLE_LOGOUT);
			if (LogUtils.DEBUG) {
				LogUtils.d(TAG, "Neet to remove account:" + mToRemoveGoogleAccount);
			} else {
				LogUtils.d(TAG, "Neet to remove account");
			}
		} else {
			LogUtils.d(TAG, "No google account need to remove");
		}
	}

	/**
	 * Returns the first name in excessAccounts, in the set's iteration order, that matches no
	 * entry of currentAccounts, or an empty string if every name is present. Example: stored
	 * {acct1, acct2} and current [acct1] give acct2.
	 */
	private String findNeedRemoveAccount(ArrayList<String> currentAccounts, Set<String> excessAccounts) {

		for (String s : excessAccounts) {
			boolean contain = false;

			for (String google : currentAccounts) {
				if (s.equals(google)) {
					contain = true;
					break;
				}
			}
			if (!contain) {
				return s;
			}
		}
		return "";
	}

	private void startSNService() {
		Intent intent = new Intent();
		// Explicit component in this app's package; the operation list goes as a Parcelable list
		// through AccountOperation's name-based parceling.
		intent.setClassName(mContext.getPackageName(), SocialNetworkManagerService.class.getName());
		intent.putParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS", mOperations);
		intent.putExtra("com.teltario.server.snm.KEY_REMOVE_ACCOUNT", mToRemoveGoogleAccount);
		intent.setAction("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION");
		mContext.startService(intent);
	}
}
