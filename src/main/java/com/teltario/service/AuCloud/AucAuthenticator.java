/*
 * Answers AccountManager requests for the au Cloud account type. Adding an account, confirming
 * credentials and updating credentials all return the login-screen intent from loginIntent, and
 * REFRESH is false only when adding. getAuthToken returns the cached token, or that same screen
 * with REFRESH true when no token is cached. Nothing here talks to the network or writes to the
 * account store. The AccountAuthenticatorResponse rides in the intent so the screen can answer the
 * waiting caller.
 */
package com.teltario.service.AuCloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.helper.AsusAccountHelper;

/**
 * Authenticator of the com.teltario.account.aucloud accounts: sign-in goes through the login screen that
 * AsusAccountHelper names for the type; a stored token is handed out as it is.
 */
public class AucAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Key looked up in AsusAccountHelper.sAccountTypeAuthenticator to pick the class of the login
     * screen.
     */
    private static final String ACCOUNT_TYPE = "com.teltario.account.aucloud";
    /**
     * The only token type this authenticator reads. It also goes into the login intent as the
     * token label.
     */
    private static final String TOKEN_TYPE = "com.teltario.service.authentication.auc";
    private final Context mContext;

    public AucAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /** The login screen; REFRESH lets it sign in again although an account exists. */
    private Bundle loginIntent(AccountAuthenticatorResponse response, boolean refresh) {
        Intent intent = new Intent();
        intent.setClassName(mContext, AsusAccountHelper.sAccountTypeAuthenticator.get(ACCOUNT_TYPE));
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra(AccountManager.KEY_AUTH_TOKEN_LABEL, TOKEN_TYPE);
        intent.putExtra("REFRESH", refresh);
        Bundle bundle = new Bundle();
        // A result holding KEY_INTENT tells AccountManager to launch that activity, rather than
        // treating the bundle as a finished answer.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        return loginIntent(response, false);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return loginIntent(response, true);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        // peekAuthToken reads only the cached token and never asks an authenticator for a new one.
        // The requested authTokenType is not consulted, so every request gets the TOKEN_TYPE
        // token.
        String authtoken = AccountManager.get(mContext).peekAuthToken(account, TOKEN_TYPE);
        // An empty string counts as missing, so both cases send the user back to the login screen.
        if (authtoken == null || authtoken.length() == 0) {
            return loginIntent(response, true);
        }
        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, authtoken);
        return bundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // For example, the type com.teltario.service.authentication.auc gives "Access
        // com.teltario.service.authentication.auc".
        return authTokenType != null ? ("Access " + authTokenType) : null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query gets false, whatever features are listed.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
            String authTokenType, Bundle options) {
        return loginIntent(response, true);
    }
}
