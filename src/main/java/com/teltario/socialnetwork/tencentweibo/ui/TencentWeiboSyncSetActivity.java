/*
 * Fills the shared sync-settings screen with Tencent Weibo's type, account type, icon and name.
 */
package com.teltario.socialnetwork.tencentweibo.ui;

import com.teltario.socialnetwork.weibo.R;
import com.teltario.socialnetwork.tencentweibo.api.TencentWeiboApi;
import com.teltario.socialnetwork.ui.SyncSetActivity;

/**
 * Sync settings screen for Tencent Weibo, opened by TencentWeiboLoginActivity after login. Its
 * resources come through the R that aapt makes for the weibo package.
 */
public class TencentWeiboSyncSetActivity extends SyncSetActivity {

	@Override
	public int getSourceType() {
		// Same value as TencentWeiboLoginActivity.getSocialNetworkType.
		return 8;
	}

	@Override
	public String getOfficialAccount() {
		return null;
	}

	@Override
	public String getSNAccountType() {
		// Must match the account type that TencentWeiboApi checks in isLogin and removes on
		// logout.
		return TencentWeiboApi.ACCOUNT_TYPE;
	}

	@Override
	public boolean getIsNeedSyncCalendar() {
		// Calendar sync is turned off for this network.
		return false;
	}

	@Override
	public int getSNIconResourceId() {
		return R.drawable.sync_auth_icon_tencentweibo;
	}

	@Override
	public String getSNName() {
		// Read from resources on each call, so the name follows the device language.
		return getResources().getString(R.string.tencentweibo);
	}
}
