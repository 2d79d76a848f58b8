/*
 * Lets the login pages switch pages and share the user name and password.
 */
package com.teltario.service.asuscloud.client;

/** Implemented by ASUSAccountLoginActivity for its pages. */
public interface AsusLoginProxy {
    void turnToPage(int page);

    void setUserInfo(String userName, String password);

    String getUserName();

    String getPassword();
}
