/*
 * Covers signing in through the official Plurk app. setUp installs an enabled package for that
 * app, so PlurkDispatcher.login starts PlurkSSOActivity. The test answers that screen's authorize
 * request, follows it to the sync screen, and ends with a logout. The failure test answers with
 * codes 1 and 2 and checks the error codes and messages passed to the listener. mResults collects
 * every listener call in order, so each test checks exactly which calls happened.
 */
package com.teltario.socialnetwork.plurk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.plurk.PlurkDispatcher;
import com.teltario.socialnetwork.plurk.api.PlurkApi;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.stubs.PlurkStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in through the official Plurk app as the service starts it (PlurkDispatcher.login): the
 * app's answer, the profile read with the granted token, the sync screen, then the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class PlurkSSOActivityTest {
    private final List<String> mResults = new ArrayList<String>();
    private final LoginListener mListener = new LoginListener() {
        @Override
        public void onLoginSuccess(int source, String id) {
            mResults.add("success " + source + " " + id);
        }

        @Override
        public void onLoginFail(int source, int errorCode, String msg) {
            mResults.add("fail " + source + " " + errorCode + " " + msg);
        }
    };
    private PlurkStubServer mServer;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mServer = new PlurkStubServer(PlurkUtils.getAppKey(), PlurkUtils.getAppSecret());
        System.setProperty("host.www.plurk.com", mServer.base());
        mServer.addUser("ann", "Ann", null, null);
        mApp = RuntimeEnvironment.getApplication();
        // With this package present and enabled, login starts the app sign-in screen that the test
        // builds next.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.plurk.android";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.enabled = true;
        shadowOf(mApp.getPackageManager()).installPackage(app);
        // Reset after the host property is set, so the dispatcher built in each test uses the stub
        // server.
        for (Class<?> c : new Class<?>[] {PlurkApi.class, PlurkDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("host.www.plurk.com");
    }

    @Test
    public void theAppsTokenSignsInUntilLogout() throws Exception {
        PlurkDispatcher dispatcher = PlurkDispatcher.getInstance(mApp);
        assertFalse(dispatcher.isLogin(""));
        dispatcher.login("", mListener);
        ActivityController<PlurkSSOActivity> sso = Robolectric.buildActivity(PlurkSSOActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        String[] token = mServer.grant(1);
        // Code 0 with the token and secret under the keys the screen reads; the profile is then
        // fetched with this token.
        answer(sso, 0, new Intent().putExtra("PLURK_TOKEN_KEY", token[0]).putExtra("PLURK_TOKEN_SECRET", token[1]));

        Intent next;
        // Other activities may be started before the sync screen, so they are skipped until its
        // class turns up.
        do {
            next = shadowOf(mApp).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(PlurkSyncSetActivity.class.getName()));
        ActivityController<PlurkSyncSetActivity> sync = Robolectric.buildActivity(PlurkSyncSetActivity.class, next).setup();
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();

        assertEquals("[success 2 1]", mResults.toString());
        assertEquals("Ann", AccountUtils.getAccount(mApp, "com.teltario.zenui.account.plurk").name);
        // The stored token keeps the dispatcher signed in until logout clears it.
        assertTrue(dispatcher.isLogin(""));
        dispatcher.logout("");
        assertFalse(dispatcher.isLogin(""));
    }

    @Test
    public void failedAndCanceledAnswersAreReported() throws Exception {
        // Code 1 is reported as 57603 with PLURK_AUTH_RESULT_FAILED, and code 2 as 57602 with
        // PLURK_AUTH_RESULT_CANCELED, in that order.
        for (int code : new int[] {1, 2}) {
            // These screens are built without login, so the static listener is set directly before
            // each one.
            PlurkSSOActivity.setLoginListener(mListener);
            answer(Robolectric.buildActivity(PlurkSSOActivity.class).setup(), code, null);
        }
        assertEquals("[fail 2 57603 PLURK_AUTH_RESULT_FAILED, fail 2 57602 PLURK_AUTH_RESULT_CANCELED]",
                mResults.toString());
        // Neither failed answer leaves a session behind.
        assertFalse(PlurkDispatcher.getInstance(mApp).isLogin(""));
    }

    /** Answers the official app's authorize request; waits until the screen finishes. */
    private static void answer(ActivityController<PlurkSSOActivity> sso, int code, Intent data) throws Exception {
        // Takes the request the screen made for a result, checks its action, and feeds the given
        // code and data back to it.
        Intent request = shadowOf(sso.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.plurk.sdk.AUTHORIZE", request.getAction());
        shadowOf(sso.get()).receiveResult(request, code, data);
        // Waits up to ten seconds, idling the main looper, because the screen finishes only after
        // work that runs off the main thread.
        long end = System.currentTimeMillis() + 10000;
        while (!sso.get().isFinishing()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
