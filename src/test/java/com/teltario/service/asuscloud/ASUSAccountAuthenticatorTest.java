/*
 * Reaches the account authenticator the way AccountManager does, through the binder its service
 * returns for the authenticator bind action. A response stub keeps the last result bundle, which
 * the test reads after each call. The test checks that adding and confirming an account return
 * screens to open, and that getAuthToken asks for sign-in when no token is stored. It also checks
 * that a stored token is returned as it is, and that a refresh request stores and returns the new
 * token.
 */
package com.teltario.service.asuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The authenticator as AccountManager reaches it: through the binder of its host service. */
@RunWith(RobolectricTestRunner.class)
public class ASUSAccountAuthenticatorTest {
    /**
     * The account type and AWS token type have to match the strings the authenticator uses.
     */
    private static final String TYPE = "com.teltario.account.asusservice";
    private static final String AWS = "com.teltario.asusservice.aws";
    private IAccountAuthenticator authenticator;
    /**
     * Written by the response callbacks and read after each call; the calls in this test deliver
     * their result before they return.
     */
    private Bundle answer;
    /**
     * onError sets the answer to null, so a test that expected a result fails on the next read
     * instead of seeing an older bundle.
     */
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override
        public void onResult(Bundle value) {
            answer = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            answer = null;
        }
    };

    @Before
    public void setUp() {
        // AccountManager calls in the test need this permission granted to the application.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binding with the authenticator action returns the authenticator's binder; asInterface
        // wraps it so calls go through the AIDL interface.
        Intent bind = new Intent("android.accounts.AccountAuthenticator");
        authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric
                .buildService(ASUSAccountAuthenticatorService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void screensAreOpenedAndTokensPeekedOrRefreshed() throws Exception {
        // addAccount answers with an intent to open, not with an account, and passes the requested
        // token type on as the auth-token label.
        authenticator.addAccount(response, TYPE, AWS, null, new Bundle());
        Intent add = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals("com.teltario.accounts.addasus", add.getAction());
        assertEquals(AWS, add.getStringExtra(AccountManager.KEY_AUTH_TOKEN_LABEL));

        Account account = new Account("ann@example.com", TYPE);
        // confirmCredentials also answers with an intent, which carries the account's name.
        authenticator.confirmCredentials(response, account, null);
        assertEquals("ann@example.com", ((Intent) answer.getParcelable(AccountManager.KEY_INTENT))
                .getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // No token yet: sign-in is asked for, on the account's name (the name the sign-in page reads).
        authenticator.getAuthToken(response, account, AWS, new Bundle());
        Intent signIn = answer.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(ASUSAccountLoginActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("ann@example.com", signIn.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // Once AccountManager holds the account and a token, the same getAuthToken call returns
        // that token instead of asking for sign-in.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        am.addAccountExplicitly(account, "x", null);
        am.setAuthToken(account, AWS, "old");
        authenticator.getAuthToken(response, account, AWS, new Bundle());
        assertEquals("old", answer.getString(AccountManager.KEY_AUTHTOKEN));

        // The REFRESH flag, with the new token stored under the token-type key, makes the
        // authenticator return that token and flag it as fresh.
        Bundle refresh = new Bundle();
        refresh.putBoolean("REFRESH", true);
        refresh.putString(AWS, "new");
        authenticator.getAuthToken(response, account, AWS, refresh);
        assertEquals("new", answer.getString(AccountManager.KEY_AUTHTOKEN));
        assertTrue(answer.getBoolean("key_fresh_token"));
        // The refreshed token must also be written to AccountManager, where later peeks read it.
        assertEquals("new", am.peekAuthToken(account, AWS));
    }
}
