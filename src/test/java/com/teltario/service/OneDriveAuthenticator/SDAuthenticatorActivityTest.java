/*
 * Tests SDAuthenticatorActivity, the OneDrive sign-in screen. The live.user system property
 * supplies the account name that sign-in returns, and building the activity completes the sign-in
 * without polling. The tests check the skydriver account, its JSON token and the activity result.
 * Only one account of the type may exist, and without a network the screen waits and signs in once
 * it is resumed with a connection.
 */
package com.teltario.service.OneDriveAuthenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J7: signing in from the OneDrive screen adds the one skydriver account with its token. */
@RunWith(RobolectricTestRunner.class)
public class SDAuthenticatorActivityTest {

    /**
     * Clears the name after each test, so a later test never sees a name left behind.
     */
    @After
    public void tearDown() {
        System.clearProperty("live.user");
    }

    @Test
    public void signInAddsTheAccountWithItsTokenOnce() throws Exception {
        System.setProperty("live.user", "Ann");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // setup alone completes the sign-in, so the account exists as soon as the activity is
        // built.
        Activity activity = Robolectric.buildActivity(SDAuthenticatorActivity.class).setup().get();

        Account[] accounts = am.getAccountsByType("com.teltario.account.skydriver");
        assertEquals(1, accounts.length);
        assertEquals("Ann", accounts[0].name);
        JSONObject token = new JSONObject(am.peekAuthToken(accounts[0], "com.teltario.service.authentication.sd"));
        assertFalse(token.getString("ASUS_SKYDRIVER_TOKEN").isEmpty());
        assertFalse(token.getString("ASUS_SKYDRIVER_REFRESH_TOKEN").isEmpty());
        // EXPIRES_IN must be greater than the current time in milliseconds, so it holds an
        // absolute expiry time, not a duration.
        assertTrue(Long.parseLong(token.getString("ASUS_SKYDRIVER_EXPIRES_IN")) > System.currentTimeMillis());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.teltario.accounts.addsd", shadowOf(activity).getResultIntent().getAction());
        assertEquals("Ann", shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));

        // One account only: a second sign-in without REFRESH ends with no result.
        System.setProperty("live.user", "Bob");
        Activity again = Robolectric.buildActivity(SDAuthenticatorActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        // The count is still 1, so the second name was not added.
        assertEquals(1, am.getAccountsByType("com.teltario.account.skydriver").length);
    }

    @Test
    public void withoutNetworkItWaitsForTheUserToComeBackFromSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network keeps the screen open and waiting rather than signing in.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<SDAuthenticatorActivity> controller = Robolectric.buildActivity(SDAuthenticatorActivity.class).setup();
        assertFalse(controller.get().isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Pausing and resuming rechecks the network; now connected, the screen signs in during
        // resume and sets RESULT_OK.
        controller.pause().resume();
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(1, AccountManager.get(controller.get()).getAccountsByType("com.teltario.account.skydriver").length);
    }
}
