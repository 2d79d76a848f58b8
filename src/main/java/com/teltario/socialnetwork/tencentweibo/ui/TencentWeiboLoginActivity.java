/*
 * Supplies the Tencent Weibo settings to the shared web-view login screen: the network type, the
 * redirect URLs to watch, and the API that builds the authorize page and reads the token.
 */
package com.teltario.socialnetwork.tencentweibo.ui;

import android.content.Intent;
import android.os.Bundle;

import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.tencentweibo.api.TencentWeiboApi;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;

/**
 * Login screen for Tencent Weibo: the authorize page in the web view, the token caught at the
 * redirect, then TencentWeiboSyncSetActivity.
 */
public class TencentWeiboLoginActivity extends LoginCallbackActivity {

	@Override
	public int getSocialNetworkType() {
		return 8;
	}

	@Override
	public JavaScriptInterface getJavaScriptInterface() {
		return null;
	}

	@Override
	public String getHideUrl() {
		return null;
	}

	@Override
	public String getCancelUrl() {
		// Where the authorize page sends a refusal.
		return TencentWeiboApi.REDIRECT_URL + "?error=access_denied";
	}

	@Override
	public String getTokenUrl() {
		return TencentWeiboApi.REDIRECT_URL;
	}

	@Override
	public String getFilterUrl() {
		return null;
	}

	@Override
	public OAuthAPI getOAuthAPI() {
		// This is the same singleton the dispatcher uses, so the token set at login is the one
		// later calls use.
		return TencentWeiboApi.getInstance(this);
	}

	@Override
	public void processUserInfo(Bundle bundle) {
		// The listener is passed on before the next screen starts, and the login answer travels
		// with it as the USER_INFO extra.
		TencentWeiboSyncSetActivity.setLoginListener(getLoginListener());
		Intent intent = new Intent(this, TencentWeiboSyncSetActivity.class);
		intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", bundle);
		startActivity(intent);
	}
}
