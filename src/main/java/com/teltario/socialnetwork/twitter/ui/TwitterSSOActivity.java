/*
 * Performs login through the Twitter SDK's single sign-on: onCreate starts the SDK's auth activity
 * with request code 1, and onActivityResult handles its answer. On success it stores the token,
 * secret, screen name and user id, restores the dispatcher's sign-in and opens
 * TwitterSyncSetActivity with the same data. On any other result the static LoginListener, if one
 * was set, is told the login failed. Either way the API's SSO state is finished and the activity
 * closes.
 */
package com.teltario.socialnetwork.twitter.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.twitter.TwitterDispatcher;
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.twitter.android.sdk.Twitter;

public class TwitterSSOActivity extends Activity {
    private static final String TAG = TwitterSSOActivity.class.getSimpleName();
    private Twitter mTwitter;
    /**
     * Static so it can be set through setLoginListener before this activity is launched; while it
     * is null, failures are not reported to anyone.
     */
    private static LoginListener mLoginListener = null;

    public static void setLoginListener(LoginListener aLoginListener) {
        mLoginListener = aLoginListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTwitter = new Twitter(TwitterUtils.getAppKey(),
                TwitterUtils.getAppSecret());
        mTwitter.startAuthActivityForResult(this, 1);
    }

    @Override
    protected void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String user_token = intent.getStringExtra("tk");
                // A missing user_id extra gives the default 0, so the id becomes "0".
                String user_id = String.valueOf(intent.getLongExtra("user_id", 0));
                String user_secret = intent.getStringExtra("ts");
                String user_name = intent.getStringExtra("screen_name");
                SharedPrefUtils.AUTH_DATA.storeAuthData(this,
                        "com.teltario.zenui.account.twitter",
                        user_token,
                        user_secret,
                        user_name,
                        user_id,
                        null);
                TwitterDispatcher.getInstance(this).restoreSignIn();
                Bundle userInfo = new Bundle();
                userInfo.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", user_token);
                userInfo.putString("com.teltario.socialnetwork.data.USER_ID", user_id);
                userInfo.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", user_secret);
                userInfo.putString("com.teltario.socialnetwork.data.USER_NAME", user_name);
                // The listener is passed on before the sync screen starts, the same hand-off
                // TwitterLoginActivity makes.
                TwitterSyncSetActivity.setLoginListener(mLoginListener);

                Intent syncSetIntent = new Intent(this, TwitterSyncSetActivity.class);
                syncSetIntent.putExtra("com.teltario.socialnetwork.data.USER_INFO", userInfo);
                startActivity(syncSetIntent);
            } else {
                if (mLoginListener != null) {
                    mLoginListener.onLoginFail(1,
                            57603, "");
                }
            }
        } else {
            if (mLoginListener != null) {
                mLoginListener.onLoginFail(1,
                        57603, "");
            }
        }
        // Runs after success, cancel and an unknown request code alike, so the activity closes
        // after any single result.
        TwitterApi.getInstance(this).finishSSO();
        finish();
    }

}
