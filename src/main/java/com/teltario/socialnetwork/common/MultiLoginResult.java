/*
 * Adds account-named overloads to LoginListener. A concrete subclass must implement all four
 * methods, since none of them has a body here.
 */
package com.teltario.socialnetwork.common;

/**
 * Login result for networks that hold several accounts: the results also name the account.
 */
public abstract class MultiLoginResult implements LoginListener {
    public abstract void onLoginSuccess(int source, String accountName, String userId);

    public abstract void onLoginFail(int source, String accountName, int errId);
}
