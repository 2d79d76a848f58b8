// Stand-in for the Facebook Android SDK 3.x com.facebook.FacebookRequestError: the error a Graph request
// answered ({"error": {"type": ..., "message": ...}}), or a transport failure (no result body).
package com.facebook;

import org.json.JSONObject;

public class FacebookRequestError {
    public enum Category {
        AUTHENTICATION_REOPEN_SESSION
    }

    private final String errorType;
    private final String errorMessage;
    private final JSONObject requestResultBody;

    FacebookRequestError(String errorType, String errorMessage, JSONObject requestResultBody) {
        this.errorType = errorType;
        this.errorMessage = errorMessage;
        this.requestResultBody = requestResultBody;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public JSONObject getRequestResultBody() {
        return requestResultBody;
    }
}
