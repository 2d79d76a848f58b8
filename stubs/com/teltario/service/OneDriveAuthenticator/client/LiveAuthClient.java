/*
 * Sign-in stand-in for the Live SDK copy: no Microsoft account service is reached; a sign-in
 * grants a token for the account given (system property "live.user").
 */
package com.teltario.service.OneDriveAuthenticator.client;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.UUID;

public class LiveAuthClient {
    private LiveConnectSession mSession;

    public LiveAuthClient(Context context, String clientId) {
    }

    /** Grants a new session for the account given; the token lasts one hour. */
    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        String user = System.getProperty("live.user", "OneDrive user");
        mSession = new LiveConnectSession(user, UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + 3600 * 1000L));
        listener.onAuthComplete(LiveStatus.CONNECTED, mSession, null);
    }

    public void logout(LiveAuthListener listener) {
        mSession = null;
        listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
    }
}
