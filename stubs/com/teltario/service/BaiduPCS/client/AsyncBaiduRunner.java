/*
 * Sign-in stand-in for the Baidu OAuth SDK copy: no Baidu service is reached; a sign-in grants
 * a token for the account given (system property "baidu.user").
 */
package com.teltario.service.BaiduPCS.client;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class AsyncBaiduRunner {
    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onBaiduException(BaiduException e);
    }

    private final Baidu mBaidu;

    public AsyncBaiduRunner(Baidu baidu) {
        mBaidu = baidu;
    }

    /** Answers on a worker thread, as the SDK does: the signed-in user, or an error without a token. */
    public void request(final String url, Bundle params, String method, final RequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                AccessTokenManager atm = mBaidu.getAccessTokenManager();
                if (atm.getAccessToken() == null) {
                    listener.onBaiduException(new BaiduException("no access token for " + url));
                    return;
                }
                // Every url, params and method get this same user object, while the Baidu SDK
                // sends the request and passes on the server's answer.
                JSONObject user = new JSONObject();
                try {
                    user.put("uid", Integer.toString(atm.mUser.hashCode() & 0x7fffffff));
                    user.put("uname", atm.mUser);
                } catch (JSONException e) {
                    listener.onBaiduException(new BaiduException(e.getMessage()));
                    return;
                }
                listener.onComplete(user.toString());
            }
        }).start();
    }
}
