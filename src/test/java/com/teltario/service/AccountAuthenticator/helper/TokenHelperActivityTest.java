/*
 * Tests TokenHelperActivity, the screen that TokenHelperService starts to run an AccountManager
 * flow and report its result. Each test binds the service in the same process and calls it with a
 * Results callback. It then builds the activity from the intent the service put on the
 * application's started-activity queue and pushes AccountManager answers and screen results into
 * it by idling the main looper. The class-wide @Config installs an AccountManager shadow that
 * answers getAuthTokenByFeatures from the shadow's in-memory accounts. Tests assert that exactly
 * one result map arrives and that the screen then finishes.
 */
package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity;
import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.asuscloud.ASUSAccountLoginActivity;
import com.teltario.stubs.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J2: the helper screen runs the AccountManager flow of its command and feeds the result back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TokenHelperActivityTest.ShadowAccountManagerWithFeatures.class)
public class TokenHelperActivityTest {
    /**
     * Account types and token types handed to the helper: BAIDU with BAIDU_TOKEN drives the login
     * tests, ASUS with AWS drives the main-account test.
     */
    private static final String BAIDU = "com.teltario.account.baidupcs";
    private static final String BAIDU_TOKEN = "com.teltario.service.authentication.bd";
    private static final String ASUS = "com.teltario.account.asusservice";
    private static final String AWS = "com.teltario.asusservice.aws";

    /**
     * Records every map the helper passes to onTokenResult, in arrival order, so tests can check
     * that a request was answered exactly once and read the keys of that answer.
     */
    private static class Results extends IAsusAccountCallback.Stub {
        final List<Map<?, ?>> got = new ArrayList<Map<?, ?>>();

        @Override
        public void onTokenResult(@SuppressWarnings("rawtypes") Map data) {
            got.add(data);
        }
    }

    /**
     * Robolectric leaves getAuthTokenByFeatures to the framework, which needs the system service;
     * this does what the framework does with the shadow's accounts: add one when there is none,
     * else ask for the token of the first.
     */
    @Implements(AccountManager.class)
    public static class ShadowAccountManagerWithFeatures extends PlatformAccountManager {
        /**
         * Overrides the framework method so the helper's call resolves against the shadow's
         * accounts; when several accounts of the type exist it always takes index 0.
         */
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
                String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
                AccountManagerCallback<Bundle> callback, Handler handler) {
            Account[] accounts = getAccountsByType(accountType);
            if (accounts.length == 0) {
                // The shadow answers at once only without an activity; with no authenticator for the
                // type both fail with AuthenticatorException, as the framework does.
                return addAccount(accountType, authTokenType, features, addAccountOptions, null, callback, handler);
            }
            // An existing account goes straight to getAuthToken with the caller's activity and
            // getAuthTokenOptions; addAccountOptions is used only in the add branch above.
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
    }

    /** A client's login through the bound service; returns the helper screen it opens. */
    private static ActivityController<TokenHelperActivity> login(Results cb) throws Exception {
        // asInterface on a Binder from the same process returns the Stub itself, so calls here run
        // directly without a Parcel, unlike bind in TokenHelperServiceTest.
        IAsusAccountHelper helper = IAsusAccountHelper.Stub.asInterface(
                Robolectric.buildService(TokenHelperService.class).create().get().onBind(new Intent()));
        helper.login(BAIDU, BAIDU_TOKEN, cb);
        // login answers nothing by itself; it starts the helper screen, and Robolectric only
        // records that start, so the intent is taken from the queue and replayed into a
        // controller.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(TokenHelperActivity.class, started).setup();
    }

    @Test
    public void loginWithoutAccountRunsTheSignInScreenAndFeedsItsToken() throws Exception {
        Results cb = new Results();
        ActivityController<TokenHelperActivity> controller = login(cb);
        // Runs the posted AccountManager callback; with no authenticator registered for BAIDU it
        // fails, and the helper reacts by starting the type's sign-in screen.
        shadowOf(Looper.getMainLooper()).idle();

        // No authenticator answers for the type: the type's own sign-in screen opens.
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        // The started-for-result queue can hold the helper's own start first, so entries naming
        // TokenHelperActivity are skipped until another screen comes up.
        while (signIn.intent.getComponent().getClassName().equals(TokenHelperActivity.class.getName())) {
            signIn = shadow.getNextStartedActivityForResult(); // the client's start of this screen
        }
        assertEquals(BaiduAuthenticatorActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // authTokenLabelKey carries the token type that was passed to login.
        assertEquals(BAIDU_TOKEN, signIn.intent.getStringExtra("authTokenLabelKey"));
        // Nothing is reported while the sign-in screen is still open.
        assertTrue(cb.got.isEmpty());

        // The sign-in screen added the account; its result makes the helper fetch the token.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("Baidu", BAIDU);
        // Registering the authenticator, the account and its token here plays the part of the
        // sign-in screen, so the helper's retry finds the token at once.
        shadowOf(am).addAuthenticator(BAIDU);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, BAIDU_TOKEN, "bd-token");
        // receiveResult hands the result to the activity's onActivityResult, matched to the
        // pending request by the same intent that was started.
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cb.got.size());
        // The result map carries the token and also echoes the account type of the request under
        // accountType.
        assertEquals("bd-token", cb.got.get(0).get(AccountManager.KEY_AUTHTOKEN));
        assertEquals(BAIDU, cb.got.get(0).get("accountType"));
        // Once the single result is sent, the helper screen ends itself.
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void getOfAMainAccountWithoutTokenOpensItsSignInScreenThenRetries() throws Exception {
        // AccountServer must be running and its host properties set before anything signs in; the
        // finally block stops it even when an assertion fails.
        AccountServer server = new AccountServer();
        try {
            server.setHostProperties();
            server.addAccount("ann@example.com", "Secret123");
            AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
            Account account = new Account("ann@example.com", ASUS);
            shadowOf(am).addAuthenticator(ASUS);
            // The account gets a password and an AWS token, and then that token is invalidated, so
            // getAuthToken finds no token and the authenticator answers with its sign-in intent.
            am.addAccountExplicitly(account, "x", null);
            am.setAuthToken(account, AWS, "old");
            am.invalidateAuthToken(ASUS, "old");

            // The client asks; the authenticator's sign-in intent reaches the helper screen.
            Results cb = new Results();
            // Unlike login, getAuthToken asks AccountManager first, so the helper screen appears
            // on the started queue only after the looper has been idled.
            IAsusAccountHelper.Stub.asInterface(Robolectric.buildService(TokenHelperService.class).create().get()
                    .onBind(new Intent())).getAuthToken(ASUS, AWS, cb);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ActivityController<TokenHelperActivity> controller = Robolectric.buildActivity(TokenHelperActivity.class, started).setup();
            ShadowActivity shadow = shadowOf(controller.get());
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            assertEquals(ASUSAccountLoginActivity.class.getName(), asked.intent.getComponent().getClassName());

            // The user signs in there; its result makes the helper fetch the token again.
            ASUSAccountLoginActivity login = Robolectric.buildActivity(ASUSAccountLoginActivity.class, asked.intent).setup().get();
            // The sign-in takes two steps: signIn, then, after idling, the password and sign_in;
            // the password matches the one added to AccountServer.
            login.findViewById(R.id.signIn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((TextView) login.findViewById(R.id.login_password_edit)).setText("Secret123");
            login.findViewById(R.id.sign_in).performClick();
            // Sign-in talks to AccountServer off the main thread, so the loop alternates idling
            // with 20 ms sleeps, up to 500 rounds or about 10 s, until the login screen finishes.
            for (int i = 0; i < 500 && !login.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // The login screen's own result code and intent are passed back to the helper as the
            // system would pass them.
            shadow.receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, cb.got.size());
            assertEquals("ann@example.com", cb.got.get(0).get(AccountManager.KEY_ACCOUNT_NAME));
            // The returned token equals the one now stored for AWS and contains "token", which the
            // invalidated "old" value does not, so it must come from the new sign-in.
            assertEquals(am.peekAuthToken(account, AWS), cb.got.get(0).get(AccountManager.KEY_AUTHTOKEN));
            assertTrue(cb.got.get(0).get(AccountManager.KEY_AUTHTOKEN).toString().contains("token"));
            assertTrue(controller.get().isFinishing());
        } finally {
            server.stop();
        }
    }

    @Test
    public void backOnTheSpinnerCancelsThePendingRequest() throws Exception {
        Results cb = new Results();
        ActivityController<TokenHelperActivity> controller = login(cb);
        // login leaves the helper showing its progress dialog; back is pressed on that dialog with
        // no idle, so the cancel is reported synchronously.
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.onBackPressed();

        assertEquals(1, cb.got.size());
        // A cancel map names both the result and the command it cancelled.
        assertEquals("token_action_result_cancel", cb.got.get(0).get("KEY_TOKEN_ACTION_RESULT"));
        assertEquals("token_action_login", cb.got.get(0).get("TOKEN_ACTION_COMMAND"));
        assertTrue(controller.get().isFinishing());
    }
}
