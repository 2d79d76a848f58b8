/*
 * Web-view login screen for Plurk that plugs Plurk values into LoginCallbackActivity, which runs
 * the login itself. Once the login yields user data, it hands the result bundle and the login
 * listener on to PlurkSyncSetActivity. The lifecycle overrides only log before they delegate.
 */
package com.teltario.socialnetwork.plurk.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.plurk.api.PlurkApi;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;
import com.teltario.socialnetwork.util.LogUtils;

/**
 * Login page for Plurk
 */
@SuppressLint("SetJavaScriptEnabled")
public class PlurkLoginActivity extends LoginCallbackActivity{

	@Override
	public int getSocialNetworkType() {
		// This is the same 2 that PlurkSyncSetActivity.getSourceType returns and that
		// PlurkSSOActivity passes as the first argument of onLoginFail.
		return 2;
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
		return null;
	}
	@Override
	public String getTokenUrl() {
        return "myplurk:///";
	}
	@Override
	public String getFilterUrl() {
		return null;
	}
	
	@Override
	public OAuthAPI getOAuthAPI() {
		// The API object comes from a shared instance, not a new one for each screen.
		return PlurkApi.getInstance(this);
	}

	@Override
	public void processUserInfo(Bundle result) {
		LogUtils.d("Plurk", "Login/processUserInfo");
		// The listener is a static field on the sync screen, so it must be set before that screen
		// starts, or the screen would still hold whatever listener an earlier login left there.
		PlurkSyncSetActivity.setLoginListener(getLoginListener());
		Intent i=new Intent(this, PlurkSyncSetActivity.class);
		// This is the same extra key PlurkSSOActivity uses, so the sync screen reads user data the
		// same way after either login path.
		i.putExtra("com.teltario.socialnetwork.data.USER_INFO", result);
		startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.d("Plurk", "Login/onCreate");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		LogUtils.d("Plurk", "Login/onResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtils.d("Plurk", "Login/onPause()");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtils.d("Plurk", "Login/onDestroy()");
		super.onDestroy();
	}
}
