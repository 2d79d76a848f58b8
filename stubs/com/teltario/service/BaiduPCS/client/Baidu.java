/*
 * Sign-in stand-in for the Baidu OAuth SDK copy: no Baidu service is reached; a sign-in grants
 * a token for the account given (system property "baidu.user").
 */
package com.teltario.service.BaiduPCS.client;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Baidu {
    private final AccessTokenManager mAccessTokenManager = new AccessTokenManager();

    public Baidu(String apiKey, Context context) {
    }

    /** Grants a new token (30 days) for the account given, as the sign-in page would return it. */
    public void authorize(Activity activity, boolean isForceLogin, boolean isConfirmLogin,
            BaiduDialog.BaiduDialogListener listener) {
        Bundle values = new Bundle();
        values.putString("access_token", UUID.randomUUID().toString());
        values.putString("refresh_token", UUID.randomUUID().toString());
        values.putString("expires_in", "2592000");
        mAccessTokenManager.mAccessToken = values.getString("access_token");
        mAccessTokenManager.mUser = System.getProperty("baidu.user", "Baidu user");
        listener.onComplete(values);
    }

    public void init(Context context) {
    }

    public void onDestroy() {
    }

    public AccessTokenManager getAccessTokenManager() {
        return mAccessTokenManager;
    }
}
