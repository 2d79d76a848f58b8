/*
 * Fills the SyncSetActivity hooks for Sina Weibo: source type, account type, icon and display
 * name, with no official account and no calendar sync.
 */
package com.teltario.socialnetwork.weibo.ui;

import com.teltario.socialnetwork.ui.SyncSetActivity;
import com.teltario.socialnetwork.weibo.R;

/**
 * Sync settings screen for Sina Weibo, opened by WeiboLoginActivity after login.
 */
public class WeiboSyncSetActivity extends SyncSetActivity {

	@Override
	public int getSourceType() {
		// Same value as the type WeiboLoginCallbackActivity reports.
		return 3;
	}

	@Override
	public String getOfficialAccount() {
		return null;
	}

	@Override
	public String getSNAccountType() {
		// Must equal SinaWeiboApi.ACCOUNT_TYPE, since that class reads the saved token from the
		// account of this type.
		return "com.teltario.zenui.account.sinaweibo";
	}

	@Override
	public boolean getIsNeedSyncCalendar() {
		return false;
	}

	@Override
	public int getSNIconResourceId() {
		return R.drawable.sync_auth_icon_weibo;
	}

	@Override
	public String getSNName() {
		return getResources().getString(R.string.sinaweibo);
	}
}
