/*
 * Drives TwitterLoginActivity, the OAuth 1 web login, against TwitterStubServer. open() builds the
 * activity, waits until its WebView has loaded the authenticate address carrying a request token,
 * and checks that address. The tests then finish the sign-in in one of two ways: they pass the
 * fetched page HTML, which carries the PIN, to the "HTMLOUT" JavaScript interface, or they send a
 * callback address with token and verifier to the web client. finishAndSync waits for the activity
 * to finish, completes the sync screen and checks the stored name and the engine's profile. The
 * static login listener set in setUp collects the results.
 */
package com.teltario.socialnetwork.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.webkit.WebView;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.oauth.JavaScriptInterface;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.twitter.TwitterTestSupport;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.teltario.stubs.TwitterStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/**
 * The web login as the account manager opens it (TwitterLoginActivity), against the Twitter
 * stand-in: request token, sign-in page with its PIN, access token, then the sync screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterLoginActivityTest {
    private final List<String> mResults = new ArrayList<String>();
    private TwitterStubServer mServer;
    private Application mApp;
    private SocialNetworkOperation mEngine;

    @Before
    public void setUp() throws Exception {
        mServer = TwitterTestSupport.startServer();
        mServer.addUser("ann", "Ann Lee", "Taipei");
        mApp = RuntimeEnvironment.getApplication();
        mEngine = TwitterTestSupport.engine();
        // The official app's account exists in every test, and the third test removes it.
        AccountManager.get(mApp).addAccountExplicitly(new Account("ann", "com.twitter.android.auth.login"), null, null);
        // setLoginListener is static, so it is set again before each test. The third test replaces
        // it with the service's own listener.
        TwitterLoginActivity.setLoginListener(TwitterTestSupport.listener(mResults));
    }

    @After
    public void tearDown() {
        TwitterTestSupport.stopServer(mServer);
    }

    @Test
    public void thePinOnThePageSignsIn() throws Exception {
        final ActivityController<TwitterLoginActivity> login = open();
        WebView web = webView(login);
        // Robolectric's WebView loads nothing, so the page is fetched directly from the server.
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        // The page's HTML reaches the screen through the JavaScript hook.
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).showHTML(page);
        finishAndSync(login);
        // Expects one success with source 1 and id 1, the id that this test expects for the only
        // user added.
        assertEquals("[success 1 1]", mResults.toString());
    }

    @Test
    public void theCallbackAddressSignsIn() throws Exception {
        final ActivityController<TwitterLoginActivity> login = open();
        WebView web = webView(login);
        String url = shadowOf(web).getLastLoadedUrl();
        // Keeps only the digits inside a code element as the PIN. Because the leading .* is greedy
        // it takes the last such element, and (?s) lets the match span line breaks.
        String pin = fetch(url).replaceFirst("(?s).*<code>(\\d+)</code>.*", "$1");
        // The query is copied from oauth_token= onward and the PIN is appended. For example,
        // "oauth_token=T" with PIN P becomes "oauth_token=T&oauth_verifier=P" after the callback
        // scheme.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "x-oauthflow-twitter://callback?"
                + url.substring(url.indexOf("oauth_token=")) + "&oauth_verifier=" + pin);
        finishAndSync(login);
        assertEquals("[success 1 1]", mResults.toString());
    }

    @Test
    public void withoutTheOfficialAccountTheSignInAddsItsOwn() throws Exception {
        Account official = new Account("ann", "com.twitter.android.auth.login");
        // With the official account gone, the sign-in must create an account of that type itself.
        AccountManager.get(mApp).removeAccountExplicitly(official);
        // The service's own listener, so the sign-in ends in its login callback.
        TwitterLoginActivity.setLoginListener((LoginListener) ReflectionHelpers.getField(TwitterTestSupport.service, "mLoginListener"));
        SnmTestSupport.Callbacks callbacks = new SnmTestSupport.Callbacks();
        // Registers the callbacks through social00000060 on the bound service, so callbacks.next
        // can later read the login event.
        ISocialNetworkManager.Stub.asInterface(TwitterTestSupport.service.onBind(new Intent())).social00000060(callbacks);
        ActivityController<TwitterLoginActivity> login = open();
        WebView web = webView(login);
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("HTMLOUT")).showHTML(fetch(shadowOf(web).getLastLoadedUrl()));
        finishAndSync(login);

        assertEquals("login 16 1", callbacks.next("login"));
        // Afterwards exactly one account of the official type must exist, equal to the removed
        // one, and contacts sync must be turned on for it.
        assertEquals(Arrays.asList(official), Arrays.asList(AccountManager.get(mApp).getAccountsByType(official.type)));
        assertTrue(ContentResolver.getSyncAutomatically(official, ContactsContract.AUTHORITY));
    }

    private ActivityController<TwitterLoginActivity> open() throws Exception {
        ActivityController<TwitterLoginActivity> login = Robolectric.buildActivity(TwitterLoginActivity.class,
                new Intent(mApp, TwitterLoginActivity.class)).setup();
        final WebView web = webView(login);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(mServer.base() + "/oauth/authenticate?oauth_token="));
        return login;
    }

    /** Waits for the access token, then passes the sync screen and checks the stored session. */
    private void finishAndSync(final ActivityController<TwitterLoginActivity> login) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        // The login screen is closed before the sync screen is built from the intent it started.
        login.pause().stop().destroy();
        ActivityController<TwitterSyncSetActivity> sync = Robolectric.buildActivity(
                TwitterSyncSetActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();

        assertEquals("ann", SharedPrefUtils.AUTH_DATA.getName(mApp, TwitterTestSupport.TYPE));
        assertTrue(mEngine.isLogin("ACCOUNT_SINGLE"));
        assertEquals("ann", mEngine.getMyProfile("ACCOUNT_SINGLE").getUserName());
    }

    private static WebView webView(ActivityController<TwitterLoginActivity> login) throws Exception {
        // mWebView is declared on the superclass OAuth1LoginActivity, so it is looked up there
        // rather than on TwitterLoginActivity.
        Field field = OAuth1LoginActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        return (WebView) field.get(login.get());
    }

    private static String fetch(String url) throws Exception {
        // The "\\A" delimiter makes next() return the whole body in one token. An empty body makes
        // next() throw.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Runs the main looper until the condition holds; the OAuth tasks run on background threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The 10 second deadline fails the test instead of looping forever. Each round sleeps 20
        // ms, then idles the main looper so results posted by the background tasks run.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
