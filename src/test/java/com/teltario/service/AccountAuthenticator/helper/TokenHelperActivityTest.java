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

import com.teltario.service.BaiduPCS.BaiduAuthenticatorActivity;
import com.teltario.service.OneDriveAuthenticator.SDAuthenticatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J2: the helper screen runs the AccountManager flow of its command and feeds the result back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TokenHelperActivityTest.ShadowAccountManagerWithFeatures.class)
public class TokenHelperActivityTest {
    private static final String BAIDU = "com.teltario.account.baidupcs";
    private static final String BAIDU_TOKEN = "com.teltario.service.authentication.bd";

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
    public static class ShadowAccountManagerWithFeatures extends ShadowAccountManager {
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
            return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
    }

    /** A client's login through the bound service; returns the helper screen it opens. */
    private static ActivityController<TokenHelperActivity> login(Results cb) throws Exception {
        IAsusAccountHelper helper = IAsusAccountHelper.Stub.asInterface(
                Robolectric.buildService(TokenHelperService.class).create().get().onBind(new Intent()));
        helper.login(BAIDU, BAIDU_TOKEN, cb);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(TokenHelperActivity.class, started).setup();
    }

    @Test
    public void loginWithoutAccountRunsTheSignInScreenAndFeedsItsToken() throws Exception {
        Results cb = new Results();
        ActivityController<TokenHelperActivity> controller = login(cb);
        shadowOf(Looper.getMainLooper()).idle();

        // No authenticator answers for the type: the type's own sign-in screen opens.
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        while (signIn.intent.getComponent().getClassName().equals(TokenHelperActivity.class.getName())) {
            signIn = shadow.getNextStartedActivityForResult(); // the client's start of this screen
        }
        assertEquals(BaiduAuthenticatorActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(BAIDU_TOKEN, signIn.intent.getStringExtra("authTokenLabelKey"));
        assertTrue(cb.got.isEmpty());

        // The sign-in screen added the account; its result makes the helper fetch the token.
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("Baidu", BAIDU);
        shadowOf(am).addAuthenticator(BAIDU);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, BAIDU_TOKEN, "bd-token");
        shadow.receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cb.got.size());
        assertEquals("bd-token", cb.got.get(0).get(AccountManager.KEY_AUTHTOKEN));
        assertEquals(BAIDU, cb.got.get(0).get("accountType"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void getRunsTheAuthenticatorsIntentThenRetries() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account account = new Account("ann", "com.teltario.account.skydriver");
        shadowOf(am).addAuthenticator("com.teltario.account.skydriver");
        shadowOf(am).addAccount(account);
        Results cb = new Results();
        TokenUtils.getInstance(RuntimeEnvironment.getApplication()).registerCallBack(cb);
        Intent ask = new Intent().setClassName(RuntimeEnvironment.getApplication(), SDAuthenticatorActivity.class.getName());
        Intent start = new Intent().putExtra("TOKEN_ACTION_COMMAND", "token_action_get")
                .putExtra("accountType", "com.teltario.account.skydriver")
                .putExtra("authenticator_types", "com.teltario.service.authentication.sd")
                .putExtra("authAccount", "ann").putExtra("key_callback_id", cb.hashCode())
                .putExtra("intent", ask);
        ActivityController<TokenHelperActivity> controller = Robolectric.buildActivity(TokenHelperActivity.class, start).setup();

        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(SDAuthenticatorActivity.class.getName(), asked.intent.getComponent().getClassName());
        am.setAuthToken(account, "com.teltario.service.authentication.sd", "sd-token");
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, cb.got.size());
        assertEquals("sd-token", cb.got.get(0).get(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ann", cb.got.get(0).get(AccountManager.KEY_ACCOUNT_NAME));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void backOnTheSpinnerCancelsThePendingRequest() throws Exception {
        Results cb = new Results();
        ActivityController<TokenHelperActivity> controller = login(cb);
        Dialog spinner = ShadowDialog.getLatestDialog();
        spinner.onBackPressed();

        assertEquals(1, cb.got.size());
        assertEquals("token_action_result_cancel", cb.got.get(0).get("KEY_TOKEN_ACTION_RESULT"));
        assertEquals("token_action_login", cb.got.get(0).get("TOKEN_ACTION_COMMAND"));
        assertTrue(controller.get().isFinishing());
    }
}
