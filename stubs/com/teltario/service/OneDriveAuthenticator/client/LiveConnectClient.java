/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveConnectClient {
    private final LiveConnectSession mSession;

    public LiveConnectClient(LiveConnectSession session) {
        mSession = session;
    }

    /** Answers "me" with the session's user; other paths are not served by the stand-in. */
    public void getAsync(String path, LiveOperationListener listener) {
        // The listener is called before getAsync returns, on the caller's thread; the Live SDK
        // calls it later, once the request has completed.
        JSONObject result = new JSONObject();
        try {
            if ("me".equals(path) && mSession != null) {
                result.put("id", Integer.toHexString(mSession.mUser.hashCode()));
                result.put("name", mSession.mUser);
            } else {
                result.put("error", "request_url_invalid");
            }
        } catch (JSONException e) {
            listener.onError(new LiveOperationException(e.getMessage(), e), null);
            return;
        }
        listener.onComplete(new LiveOperation(path, result));
    }
}
