/*
 * Callbacks called from the tasks' onPostExecute. The failure message may be empty or null.
 */
package com.teltario.socialnetwork.oauth;

import android.os.Bundle;

/**
 * Results of the two OAuth tasks, delivered on the main thread.
 */
public interface OAuthListener {
    void onSuccessRequestUrl(Bundle result);

    void onSuccessGetAccessToken(Bundle result);

    void onFail(String errMsg);
}
