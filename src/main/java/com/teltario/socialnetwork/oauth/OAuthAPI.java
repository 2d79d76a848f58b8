/*
 * Contract the login tasks call in turn: first getAuthUrl, then getTokenAndVerifier with the
 * redirect URI. Each reports through a Bundle.
 */
package com.teltario.socialnetwork.oauth;

import android.net.Uri;
import android.os.Bundle;

/**
 * One network's OAuth 1.0a calls for the web login. getAuthUrl answers "AUTH_URL" or "LOGIN_FAIL";
 * getTokenAndVerifier answers the com.teltario.socialnetwork.data.USER_ID, USER_NAME, ACCESS_TOKEN
 * and TOKEN_SECRET keys, or "LOGIN_FAIL".
 */
public interface OAuthAPI {
    Bundle getAuthUrl();

    Bundle getTokenAndVerifier(Uri uri);

    void clearCookies();
}
