/*
 * Plurk settings for the shared sync setup screen: SyncSetActivity reads these values, while the
 * login activities set its static listener and pass the user bundle before starting it. The
 * lifecycle overrides only log.
 */
package com.teltario.socialnetwork.plurk.ui;

import android.os.Bundle;

import com.teltario.socialnetwork.plurk.R;
import com.teltario.socialnetwork.ui.SyncSetActivity;
import com.teltario.socialnetwork.util.LogUtils;

public class PlurkSyncSetActivity extends SyncSetActivity {
	public int getSourceType() {
		// This matches PlurkLoginActivity.getSocialNetworkType and the network argument
		// PlurkSSOActivity gives onLoginFail.
		return 2;
	}
	
	public String getOfficialAccount() {
		return null;
	}
	
	public String getSNAccountType() {
		// This must match the account type under which PlurkSSOActivity stores the tokens and user
		// ID.
		return "com.teltario.zenui.account.plurk";
	}
	
	public boolean getIsNeedSyncCalendar() {
		return true;
	}
	
	public int getSNIconResourceId() {
		return R.drawable.sync_auth_icon_plurk;
	}
	
	public String getSNName() {
		return getResources().getString(R.string.plurk);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d("Plurk", "Sync/onCreate");
		super.onCreate(savedInstanceState);
	}
	
	protected void onResume() {
		LogUtils.d("Plurk", "Sync/onResume()");
		super.onResume();
	}
	
	protected void onPause() {
		LogUtils.d("Plurk", "Sync/onPause()");
		super.onPause();
	}
	
	protected void onDestroy() {
		LogUtils.d("Plurk", "Sync/onDestroy()");
		super.onDestroy();
	}
}
