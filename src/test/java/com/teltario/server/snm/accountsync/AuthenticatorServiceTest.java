/*
 * Calls the Twitter authenticator the way the account manager does, through the
 * IAccountAuthenticator binder that its host service's onBind returns. A Response captures the
 * bundle from addAccount, which must carry the login activity's intent together with the
 * authenticator response. getAccountRemovalAllowed is then judged only by the service start it
 * records on the shadow application.
 */
package com.teltario.server.snm.accountsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.server.snm.receiver.AccountOperation;
import com.teltario.socialnetwork.common.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;

/**
 * Job 3: the account manager reaches the Authenticator through its host service: adding an
 * account opens that network's login screen, removing one starts the service's logout.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {

    /**
     * Keeps only the last result bundle. onError turns any authenticator error into a test
     * failure.
     */
    static class Response extends IAccountAuthenticatorResponse.Stub {
        Bundle result;

        public void onResult(Bundle value) {
            result = value;
        }

        public void onRequestContinued() {
        }

        public void onError(int errorCode, String errorMessage) {
            throw new AssertionError(errorMessage);
        }
    }

    @Test
    public void addOpensTheLoginScreenAndRemoveStartsTheLogout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted on the shadow application before the service is created.
        Shadows.shadowOf(app).grantPermissions(Constants.AZS_PERMISSIONS);
        Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Builds the Twitter subclass, so the account type passed below must be the Twitter one.
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.Twitter.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));

        Response response = new Response();
        authenticator.addAccount(response, "com.teltario.zenui.account.twitter", null, null, new Bundle());
        // result is read at once, so this relies on onResult having been called before addAccount
        // returned.
        Intent login = response.result.getParcelable(AccountManager.KEY_INTENT);
        assertNotNull(login);
        assertEquals("com.teltario.socialnetwork.twitter.ui.TwitterLoginActivity", login.getComponent().getClassName());
        // The login intent must carry the response under KEY_ACCOUNT_AUTHENTICATOR_RESPONSE.
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));

        authenticator.getAccountRemovalAllowed(new Response(),
                new Account("someone", "com.teltario.zenui.account.twitter"));
        // Takes the first startService intent recorded on the shadow application; it is expected
        // to be the logout request to SocialNetworkManagerService.
        Intent logout = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(SocialNetworkManagerService.class.getName(), logout.getComponent().getClassName());
        assertEquals("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION", logout.getAction());
        ArrayList<AccountOperation> operations = logout.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");
        // Only the first operation in the list is checked.
        assertEquals(AccountOperation.TWITTER_LOGOUT, operations.get(0));
    }
}
