/*
 * Runs the Twitter web OAuth login on top of LoginCallbackActivity, which this class configures
 * through its overrides: the URLs, a social network type of 1, the OAuth API and a JavaScript
 * bridge. The bridge scans the loaded page's HTML for the verifier code and either goes on to the
 * access token or shows the web view. Once user info arrives, control passes to
 * TwitterSyncSetActivity, with the login listener handed over first.
 */
package com.teltario.socialnetwork.twitter.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.ui.LoginCallbackActivity;
import com.teltario.socialnetwork.util.LogUtils;

public class TwitterLoginActivity extends LoginCallbackActivity {

    /*
    **  Class implements:
    */
    public class TwitterJSInterface extends JavaScriptInterface {
        /**
         * Takes the text between the kbd and code markers of the page as the verifier; when
         * nothing is found, the web view is shown instead of requesting a token.
         */
        @Override
        @JavascriptInterface
        public void showHTML(String html) {
            String oauth_verifier = TwitterApi.catchPattern(html,
                    "<kbd aria-labelledby=\"code-desc\"><code>", "</code></kbd>");
            if (!TextUtils.isEmpty(oauth_verifier)) {
                getAccessToken(oauth_verifier);
            } else
                onShowWebView();
        }
    }

    /*
    ** Compulsive functions:
    */
    @Override
    public int getSocialNetworkType() {
        // Same type value 1 as TwitterSyncSetActivity.getSourceType and the failure reports in
        // TwitterSSOActivity.
        return 1;
    }
    @Override
    public String getTokenUrl() {
        return "x-oauthflow-twitter://callback";
    }
    @Override
    public String getHideUrl() {
        return "https://api.twitter.com/oauth/authenticate";
    }
    @Override
    public String getCancelUrl() {
        return  null;
    }
    @Override
    public void onHideViewURL() {
        super.onHideViewURL();
    }
    @Override
    public String getFilterUrl() {
        return null;
    }
    @Override
    public JavaScriptInterface getJavaScriptInterface(){
        return new TwitterJSInterface();
    }
    @Override
    public OAuthAPI getOAuthAPI() {
        return TwitterApi.getInstance(this);
    }
    @Override
    public void processUserInfo(Bundle bundle) {
        LogUtils.d("Twitter", "Login/processUserInfo");
        // The listener goes through a static setter before startActivity, so it is in place when
        // the sync screen starts; the user info bundle travels as an extra.
        TwitterSyncSetActivity.setLoginListener(getLoginListener());
        Intent intent = new Intent(this, TwitterSyncSetActivity.class);
        intent.putExtra("com.teltario.socialnetwork.data.USER_INFO", bundle);
        startActivity(intent);
    }

    /*
    **  Basic activity event:
    */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d("Twitter", "Login/onCreate");
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onResume() {
        LogUtils.d("Twitter", "Login/onResume()");
        super.onResume();
    }
    @Override
    protected void onPause() {
        LogUtils.d("Twitter", "Login/onPause()");
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        LogUtils.d("Twitter", "Login/onDestroy()");
        super.onDestroy();
    }
}
