/*
 * Two callbacks for a login outcome: success carries an id, failure an error code and a message.
 */
package com.teltario.socialnetwork.common;

/**
 * Result of a login; source is the engine code (0 Facebook, 1 Twitter, 2 Plurk, 3 Sina, 5 LinkedIn,
 * 6 Flickr, 7 Google, 8 Tencent).
 */
public interface LoginListener {
    void onLoginSuccess(int source, String id);

    void onLoginFail(int source, int errorCode, String msg);
}
