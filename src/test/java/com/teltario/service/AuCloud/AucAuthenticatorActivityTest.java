/*
 * Tests AucAuthenticatorActivity, which shows a sign-in page in a WebView inside a dialog and
 * swaps the code from a redirect to AucConstants.redirect_uri for a token. One AucTokenServer
 * serves the whole class, and its base URL is handed to the activity through a system property
 * before any activity is built. Tests feed the redirect straight to the WebViewClient, poll the
 * main looper until the activity finishes, and then check the aucloud account, its token and the
 * activity result.
 */
package com.teltario.service.AuCloud;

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
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.teltario.stubs.AucTokenServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowDialog;

/** J10: the code from the sign-in page is exchanged for the token of the aucloud account. */
@RunWith(RobolectricTestRunner.class)
public class AucAuthenticatorActivityTest {
    /**
     * Shared by all tests, so codes issued in one test come from the same running server.
     */
    private static AucTokenServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AucTokenServer();
        // Set before any activity is built, so the authorize URL and the code exchange both point
        // at this server.
        System.setProperty("host.oauth.aucloud.example", server.base());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null; the
     * WebView sits in the dialog's decor view, not in the activity's content.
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

    /** Opens the screen and follows the sign-in page's redirect with the given code. */
    private static Activity redirectWithCode(String code) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(AucAuthenticatorActivity.class).setup().get();
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The loaded URL must begin with the server's authorize path, which shows the activity
        // built its URL from the property.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.base() + "/authorize?redirect_uri="));
        // Calling shouldOverrideUrlLoading acts as the browser following the redirect; the state
        // value is AucConstants.state, so the redirect matches what the activity expects.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                AucConstants.redirect_uri + "?code=" + code + "&state=" + AucConstants.state);
        // The exchange runs off the main thread, so this polls up to 500 rounds of 10 ms, about 5
        // s, and returns even if the activity never finished so the caller's asserts report it.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void codeFromTheRedirectGivesTheAccountAndToken() throws Exception {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // issueCode yields a code the server will accept in the exchange.
        Activity activity = redirectWithCode(server.issueCode());

        Account[] accounts = am.getAccountsByType("com.teltario.account.aucloud");
        assertEquals(1, accounts.length);
        JSONObject token = new JSONObject(am.peekAuthToken(accounts[0], "com.teltario.service.authentication.auc"));
        assertFalse(token.getString("access_token").isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.teltario.accounts.addau", shadowOf(activity).getResultIntent().getAction());
    }

    @Test
    public void refusedCodeEndsAsCancelWithoutAccount() throws Exception {
        // "unknown" was never issued, so the server refuses the exchange.
        Activity activity = redirectWithCode("unknown");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(0, AccountManager.get(activity).getAccountsByType("com.teltario.account.aucloud").length);
    }

    @Test
    public void signInOpensWhenTheNetworkIsBackFromSettings() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the screen stays open instead of loading
        // the page.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<AucAuthenticatorActivity> controller = Robolectric.buildActivity(AucAuthenticatorActivity.class).setup();
        assertFalse(controller.get().isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Pausing and resuming makes the activity check the network again, and with Wi-Fi
        // connected it now loads the sign-in page.
        controller.pause().resume();
        WebView web = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(server.base() + "/authorize?redirect_uri="));
    }
}
