/*
 * Tests BaiduAuthenticatorActivity: building it shows a notice dialog, and pressing the positive
 * button starts the sign-in. The test then polls until the activity finishes and checks the one
 * baidupcs account, its JSON token with token, refresh token and expiry, and the result that names
 * the account.
 */
package com.teltario.service.BaiduPCS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J8: confirming the Baidu notice signs in and adds the baidupcs account with token and refresh token. */
@RunWith(RobolectricTestRunner.class)
public class BaiduAuthenticatorActivityTest {

    @Test
    public void signInAddsTheAccountWithTokenAndRefreshToken() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(BaiduAuthenticatorActivity.class).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button of the notice is what starts the sign-in; nothing happens until it
        // is pressed.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The user request answers on a worker thread; the account is made on the main thread.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Account[] accounts = am.getAccountsByType("com.teltario.account.baidupcs");
        assertEquals(1, accounts.length);
        // The stored token is a JSON object whose ASUS_BAIDUPCS_* keys hold the token, refresh
        // token and expiry.
        JSONObject token = new JSONObject(am.peekAuthToken(accounts[0], "com.teltario.service.authentication.bd"));
        assertFalse(token.getString("ASUS_BAIDUPCS_TOKEN").isEmpty());
        assertFalse(token.getString("ASUS_BAIDUPCS_REFRESH_TOKEN").isEmpty());
        assertEquals("2592000", token.getString("ASUS_BAIDUPCS_EXPIRES_IN"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent names the account that was just added.
        assertEquals(accounts[0].name, shadowOf(activity).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }
}
