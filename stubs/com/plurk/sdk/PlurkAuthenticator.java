// Stand-in for the official Plurk app's sign-in SDK (com.plurk.sdk.PlurkAuthenticator), a sign-in
// service: it only asks the official app, by intent, to authorize the given app key. The app
// answers the caller's onActivityResult with result code 0 and the extras "PLURK_TOKEN_KEY" and
// "PLURK_TOKEN_SECRET", 1 when it failed, or 2 when the user canceled. It talks to no server.
package com.plurk.sdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

public class PlurkAuthenticator {
    public static final String ACTION_AUTHORIZE = "com.plurk.sdk.AUTHORIZE";
    public static final int REQUEST_CODE = 0x504c;

    /** Starts the official app's authorize screen; false when no app takes the request. */
    public static boolean authorize(Activity activity, String key, String secret) {
        Intent intent = new Intent(ACTION_AUTHORIZE);
        intent.setPackage("com.plurk.android");
        intent.putExtra("consumer_key", key);
        intent.putExtra("consumer_secret", secret);
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
