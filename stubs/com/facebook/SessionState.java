// Stand-in for the Facebook Android SDK 3.x com.facebook.SessionState: the states a Session goes through.
package com.facebook;

public enum SessionState {
    CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED;

    public boolean isOpened() {
        return this == OPENED || this == OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        // Only CLOSED counts here, because this enum has no CLOSED_LOGIN_FAILED. The Facebook SDK
        // has that state, and its isClosed treats it as closed too.
        return this == CLOSED;
    }
}
