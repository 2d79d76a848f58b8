/*
 * Runs OAuthAPI.getTokenAndVerifier on a background thread and reports the outcome to
 * OAuthListener on the main thread. Any exception becomes the same LOGIN_FAIL bundle the API
 * itself returns.
 */
package com.teltario.socialnetwork.oauth.task;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.teltario.socialnetwork.oauth.OAuthAPI;
import com.teltario.socialnetwork.oauth.OAuthListener;

/**
 * Turns the callback URL into the user's id, name, token and secret off the main thread.
 */
public class GetAccessTokenTask extends AsyncTask<Uri, Void, Bundle> {
    private final OAuthListener mListener;
    private final OAuthAPI mOAuthAPI;

    public GetAccessTokenTask(OAuthListener listener, OAuthAPI api) {
        mListener = listener;
        mOAuthAPI = api;
    }

    @Override
    protected Bundle doInBackground(Uri... uris) {
        try {
            // Only the first URI is used. Executing with none throws
            // ArrayIndexOutOfBoundsException, which the catch turns into a failure.
            return mOAuthAPI.getTokenAndVerifier(uris[0]);
        } catch (Exception e) {
            e.printStackTrace();
            Bundle bundle = new Bundle();
            bundle.putString("LOGIN_FAIL", String.valueOf(e.getMessage()));
            return bundle;
        }
    }

    @Override
    protected void onPostExecute(Bundle result) {
        // Success needs only the absence of LOGIN_FAIL, so a bundle without the user keys still
        // reaches onSuccessGetAccessToken.
        if (result != null && !result.containsKey("LOGIN_FAIL")) {
            mListener.onSuccessGetAccessToken(result);
        } else {
            mListener.onFail(result == null ? "" : result.getString("LOGIN_FAIL"));
        }
    }
}
