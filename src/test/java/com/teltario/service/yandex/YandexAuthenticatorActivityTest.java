/*
 * Drives YandexAuthenticatorActivity under Robolectric. The activity shows a dialog whose WebView
 * opens the token authorize URL. The test then calls the page-finished callback with a redirect
 * that carries the token in its fragment, waits for the activity to finish, and checks the new
 * account, its stored JSON token and the result intent. A second case backs out of the dialog and
 * expects a cancel with no account added.
 */
package com.teltario.service.yandex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J11: the token in the fragment of the Yandex page becomes the ydcloud account's token. */
@RunWith(RobolectricTestRunner.class)
public class YandexAuthenticatorActivityTest {

    /**
     * Depth-first search of the view tree that returns the first WebView in child order, or null
     * if there is none. It is needed because the WebView sits inside the dialog's decor view, not
     * in the activity's content.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Polls at most 500 rounds of 10 ms, about five seconds, and idles the main looper each round
     * so work posted back to the main thread can run. On timeout it returns quietly, so callers
     * must assert the outcome themselves.
     */
    private static void waitFinishing(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tokenPageGivesTheAccountAndToken() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(YandexAuthenticatorActivity.class).setup().get();
        // The sign-in page is in the latest dialog that setup() showed, so the search starts from
        // that dialog's window.
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://oauth.yandex.ru/authorize?response_type=token"));

        // Calls the WebViewClient directly instead of loading a page; everything after # is the
        // fragment the activity must parse.
        shadowOf(web).getWebViewClient().onPageFinished(web,
                "https://oauth.yandex.com/verification_code#access_token=abc&token_type=bearer&expires_in=31536000");
        waitFinishing(activity);

        Account[] accounts = am.getAccountsByType("com.teltario.account.ydcloud");
        assertEquals(1, accounts.length);
        assertEquals("Yandex", accounts[0].name);
        // The auth token is stored as a JSON string, and expireDate is expected to equal the raw
        // expires_in value 31536000, not a computed time.
        JSONObject token = new JSONObject(am.peekAuthToken(accounts[0], "com.teltario.service.authentication.yd"));
        assertEquals("abc", token.getString("token"));
        assertEquals("31536000", token.getString("expireDate"));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.teltario.accounts.addyd", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void backOnTheSignInPageCancels() throws Exception {
        Activity activity = Robolectric.buildActivity(YandexAuthenticatorActivity.class).setup().get();
        // Back is pressed before any redirect reaches the client, so no token exists yet.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFinishing(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.teltario.account.ydcloud").length);
    }
}
