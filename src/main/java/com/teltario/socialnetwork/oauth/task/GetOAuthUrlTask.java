/*
 * Fetches the authorize URL on a background thread through OAuthAPI.getAuthUrl and delivers it, or
 * a failure message, to OAuthListener on the main thread.
 */
package com.teltario.socialnetwork.oauth.task;

import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.oauth.OAuthListener;

/**
 * Asks the network for the authorize URL off the main thread.
 */
public class GetOAuthUrlTask extends AsyncTask<Void, Void, Bundle> {
    private final OAuthListener mListener;
    private final OAuthAPI mOAuthAPI;

    public GetOAuthUrlTask(OAuthListener listener, OAuthAPI api) {
        mListener = listener;
        mOAuthAPI = api;
    }

    @Override
    protected Bundle doInBackground(Void... params) {
        try {
            return mOAuthAPI.getAuthUrl();
        } catch (Exception e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            // String.valueOf turns a null exception message into the text "null".
            bundle.putString("LOGIN_FAIL", String.valueOf(e.getMessage()));
            return bundle;
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // Unlike the token task, success requires AUTH_URL to be present. A bundle with neither
        // key reaches onFail with a null message.
        if (result != null && result.containsKey("AUTH_URL")) {
            mListener.onSuccessRequestUrl(result);
        } else {
            mListener.onFail(result == null ? "" : result.getString("LOGIN_FAIL"));
        }
    }
}
