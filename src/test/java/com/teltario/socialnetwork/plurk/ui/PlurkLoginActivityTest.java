package com.teltario.socialnetwork.plurk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.plurk.PlurkDispatcher;
import com.teltario.socialnetwork.plurk.api.PlurkApi;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.stubs.PlurkStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plurk's OAuth web login against the Plurk stand-in: request token, authorize page, the myplurk:///
 * callback caught by the web client, access token and profile, then the sync screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlurkLoginActivityTest {
    private PlurkStubServer mServer;

    @After
    public void tearDown() {
        mServer.stop();
        // Removes the host override so it does not outlive this test.
        System.clearProperty("host.www.plurk.com");
    }

    @Test
    public void grantingAccessStoresTheTokenAndAddsTheAccount() throws Exception {
        mServer = new PlurkStubServer(PlurkUtils.getAppKey(), PlurkUtils.getAppSecret());
        System.setProperty("host.www.plurk.com", mServer.base());
        // A single user, whose name Ann is checked on the account and the profile at the end.
        mServer.addUser("ann", "Ann", null, null);
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[] {PlurkApi.class, PlurkDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            // Nulls the static instance fields so neither PlurkApi nor PlurkDispatcher keeps an
            // object from before the host property was set.
            f.set(null, null);
        }
        final List<String> results = new ArrayList<String>();
        PlurkLoginActivity.setLoginListener(new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                results.add("success " + source + " " + id);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                results.add("fail " + source + " " + errorCode);
            }
        });
        final ActivityController<PlurkLoginActivity> login = Robolectric.buildActivity(PlurkLoginActivity.class).setup();
        // turning the phone rebuilds the screen, which goes on with the login and reports nothing yet
        login.recreate();
        assertTrue(results.isEmpty());
        Field field = OAuth1LoginActivity.class.getDeclaredField("mWebView");
        field.setAccessible(true);
        // The web view is private to OAuth1LoginActivity, so it is read by reflection from the
        // rebuilt screen that login.get() now returns.
        final WebView web = (WebView) field.get(login.get());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });

        // The authorize page grants the request token and redirects to the callback.
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        // Robolectric's WebView loads no pages, so the test fetches the page itself and gives the
        // redirect to the web client as if the view had followed it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, c.getHeaderField("Location"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.get().isFinishing();
            }
        });
        login.pause().stop().destroy();

        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<PlurkSyncSetActivity> sync = Robolectric.buildActivity(PlurkSyncSetActivity.class, next).setup();
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();

        // The listener heard nothing else: one success, with source 2 and id 1.
        assertEquals("[success 2 1]", results.toString());
        assertEquals("Ann", AccountUtils.getAccount(app, "com.teltario.zenui.account.plurk").name);
        assertEquals("Ann", PlurkDispatcher.getInstance(app).getMyProfile("").getUserName());
    }

    /** Runs the main looper until the condition holds; the OAuth tasks run on background threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 seconds, after which the assert fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Each 20 ms pause is followed by running the main looper's pending work, so work the
            // background threads posted to the main thread gets run.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
