/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

import org.json.JSONObject;

public class LiveOperation {
    private final JSONObject mResult;

    LiveOperation(String path, JSONObject result) {
        mResult = result;
    }

    public JSONObject getResult() {
        return mResult;
    }
}
