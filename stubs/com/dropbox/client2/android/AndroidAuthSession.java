// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.android.AndroidAuthSession): a plain
// sign-in stand-in; a session is linked when it holds an access token pair, and it signs requests
// with that token for the local executor in RESTUtility.
package com.dropbox.client2.android;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.util.Locale;
import org.apache.http.HttpRequest;

public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private final AccessType accessType;
    private final AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
        this.appKeyPair = appKeyPair;
        this.accessType = type;
        this.accessTokenPair = accessTokenPair;
    }

    public AccessType getAccessType() {
        return accessType;
    }

    public Locale getLocale() {
        return Locale.ENGLISH;
    }

    public String getContentServer() {
        return "api-content.dropbox.com";
    }

    public boolean isLinked() {
        return accessTokenPair != null && accessTokenPair.key != null && accessTokenPair.key.length() > 0;
    }

    public void sign(HttpRequest request) {
        request.setHeader("Authorization", "OAuth oauth_consumer_key=\"" + appKeyPair.key
                + "\", oauth_token=\"" + (isLinked() ? accessTokenPair.key : "") + "\"");
    }

    public void shutdownHttpClient() {
    }
}
