/*
 * Plugs LinkedIn into the shared OAuth login screen by answering LoginCallbackActivity's
 * questions: network type 5, null for the JavaScript interface, hide URL and filter URL, the token
 * and refusal URLs, and the LinkedinApi singleton for OAuth. Once the superclass has user info,
 * processUserInfo forwards it to LinkedinSyncSetActivity. The lifecycle overrides only log and
 * delegate.
 */
package com.teltario.socialnetwork.linkedin.ui;

import android.content.Intent;
import android.os.Bundle;

import com.teltario.socialnetwork.linkedin.api.LinkedinApi;
import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;
import com.teltario.socialnetwork.util.LogUtils;

public class LinkedinLoginActivity extends LoginCallbackActivity {

    @Override
    public int getSocialNetworkType() {
        return 5;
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
        // This is the token URL plus an oauth_problem=user_refused query, which marks the user
        // declining access.
        return "http://mylinkedin/?oauth_problem=user_refused";
    }

    @Override
    public String getTokenUrl() {
        return "http://mylinkedin";
    }

    @Override
    public String getFilterUrl() {
        return null;
    }

    @Override
    public OAuthAPI getOAuthAPI() {
        return LinkedinApi.getInstance(this);
    }

    @Override
    public void processUserInfo(Bundle bundle) {
        LogUtils.d("Linkedin", "Login/processUserInfo");
        // The listener is handed over through a static setter before the activity starts, because
        // the intent carries only the user info bundle.
        LinkedinSyncSetActivity.setLoginListener(getLoginListener());
        Intent intent = new Intent(this, LinkedinSyncSetActivity.class);
        intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", bundle);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("Linkedin", "Login/onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        LogUtils.d("Linkedin", "Login/onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        LogUtils.d("Linkedin", "Login/onPause()");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtils.d("Linkedin", "Login/onDestroy()");
        super.onDestroy();
    }

}
