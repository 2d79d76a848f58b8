// Stand-in for the official Twitter app's sign-in SDK (com.twitter.android.sdk.Twitter), a sign-in
// service: it only asks the official app, by intent, to sign in for the given app key. The app
// answers the caller's onActivityResult with RESULT_OK and the extras "tk" (token), "ts" (token
// secret), long "user_id" and "screen_name", or with another result code. It talks to no server.
package com.twitter.android.sdk;

import android.app.Activity;
import android.content.Intent;

public class Twitter {
    public static final String ACTION_AUTHORIZE = "com.twitter.android.sdk.AUTHORIZE";
    private final String key;
    private final String secret;

    public Twitter(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    public void startAuthActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage("com.twitter.android");
        intent.putExtra("consumer_key", key);
        intent.putExtra("consumer_secret", secret);
        activity.startActivityForResult(intent, requestCode);
    }
}
