// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.session.AccessTokenPair).
package com.dropbox.client2.session;

public final class AccessTokenPair extends TokenPair {
    public AccessTokenPair(String key, String secret) {
        super(key, secret);
    }
}
