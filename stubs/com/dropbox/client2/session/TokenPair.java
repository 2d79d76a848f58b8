// Stand-in for the Dropbox v1 Android SDK (com.dropbox.client2.session.TokenPair).
package com.dropbox.client2.session;

public abstract class TokenPair {
    public final String key;
    public final String secret;

    public TokenPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
