/*
 * Opens the account integration screen with an existing account and goes through its two dialogs.
 * Pressing the negative button on the first dialog opens a web dialog, whose page URL the test
 * checks. The test then reports a finished page and presses the negative button on the next
 * dialog, which removes the account and starts the sign-in screen. Host properties point both
 * account hosts at one local address, so the loaded URL can be predicted.
 */
package com.teltario.service.asuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Account integration: the web page, then removal of the old account and a new sign-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountIntegrateActivityTest {

    /**
     * Searches the view tree depth first and returns the first WebView, or null; the web dialog's
     * layout is only reachable through its decor view.
     */
    private static WebView find(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = find(((ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        }
        return null;
    }

    @Test
    public void finishedIntegrationRemovesTheAccountAndOpensSignIn() {
        // Both hosts share one base address, so the integration page URL asserted below is built
        // from it.
        System.setProperty("host.account.example", "http://127.0.0.1:9");
        System.setProperty("host.account.vendor.example", "http://127.0.0.1:9");
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // The account that the integration flow has to remove.
        am.addAccountExplicitly(new Account("old@example.com", "com.teltario.account.asusservice"), "x", null);
        AccountIntegrateActivity a = Robolectric.buildActivity(AccountIntegrateActivity.class).setup().get();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the web dialog appear after the button press.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog web = ShadowDialog.getLatestDialog();
        WebView view = find(web.getWindow().getDecorView());
        assertEquals("http://127.0.0.1:9/account_integrate.aspx", shadowOf(view).getLastLoadedUrl());
        // Calling the WebView client's onPageFinished with the login form URL moves the flow on to
        // its next dialog.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://127.0.0.1:9/loginform.aspx");

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the removal and the start of the next screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, am.getAccountsByType("com.teltario.account.asusservice").length);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals("com.teltario.accounts.addasus", next.getAction());
        // The next screen opens directly on the sign-in page.
        assertEquals("sign_in", next.getStringExtra("KEY_EVENT"));
        assertTrue(a.isFinishing());
    }
}
