// Stand-in for the Live SDK's LiveAuthClient (sign-in). It signs in nobody: it holds one session
// that the caller fills with the tokens it already has, and the stand-in LiveConnectClient accepts
// any non-empty access token.
package com.microsoft.live;

import android.content.Context;

public class LiveAuthClient {
    private final LiveConnectSession session = new LiveConnectSession();

    /**
     * Both arguments are ignored, unlike in the Live SDK's sign-in.
     */
    public LiveAuthClient(Context context, String clientId) {
    }

    public LiveConnectSession getSession() {
        return session;
    }
}
