/*
 * Tests the sign-in that engine 16 routes through the official Twitter app. signIn() installs a
 * package and an account for that app so that login starts TwitterSSOActivity. It then checks the
 * AUTHORIZE request the activity sends for a result, feeds back the given result code and intent,
 * and requires the activity to finish. With RESULT_OK and a granted token the sync screen is
 * completed and the session checked; with RESULT_CANCELED a fail is expected. Without the app,
 * login opens DialogActivity, or opens the store page directly when a Google account exists, and
 * never calls the listener.
 */
package com.teltario.socialnetwork.twitter.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.twitter.TwitterTestSupport;
import com.teltario.stubs.TwitterStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Sign-in through the official app, as the service's engine 16 starts it, and the paths without the app. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSSOActivityTest {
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
    }

    @After
    public void tearDown() {
        TwitterTestSupport.stopServer(mServer);
    }

    @Test
    public void grantedSignInStoresTheSessionAndReportsSuccess() throws Exception {
        // Grants a token to user 1. The answer carries token and secret as "tk" and "ts", user_id
        // as a long, and the screen name.
        String[] token = mServer.grant(1);
        Intent answer = new Intent().putExtra("tk", token[0]).putExtra("ts", token[1])
                .putExtra("user_id", 1L).putExtra("screen_name", "ann");
        // signIn returns the SSO controller still open. The sync screen is built from the next
        // started intent, and then both screens are destroyed.
        ActivityController<TwitterSSOActivity> sso = signIn(Activity.RESULT_OK, answer);

        ActivityController<TwitterSyncSetActivity> sync = Robolectric.buildActivity(
                TwitterSyncSetActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        shadowOf(sync.get()).clickMenuItem(R.id.action_done);
        sync.pause().stop().destroy();
        sso.pause().stop().destroy();

        assertEquals("[success 1 1]", mResults.toString());
        assertTrue(mEngine.isLogin("ACCOUNT_SINGLE"));
        assertEquals("ann", mEngine.getMyProfile("ACCOUNT_SINGLE").getUserName());
    }

    @Test
    public void refusedSignInReportsFailure() throws Exception {
        // A cancelled result with no data must give one fail with source 1 and code 57603, and
        // leave the engine signed out.
        signIn(Activity.RESULT_CANCELED, null);

        assertEquals("[fail 1 57603]", mResults.toString());
        assertFalse(mEngine.isLogin("ACCOUNT_SINGLE"));
    }

    @Test
    public void withoutTheAppTheDialogOrTheStoreLeadsToIt() throws Exception {
        // No package is installed here, so login must start DialogActivity.
        mEngine.login("", TwitterTestSupport.listener(mResults));
        Intent dialogIntent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        assertEquals("market://details?id=com.twitter.android",
                shadowOf(mApp).getNextStartedActivity().getData().toString());

        // With a Google account the store page opens at once.
        AccountManager.get(mApp).addAccountExplicitly(new Account("a@example.com", "com.google"), null, null);
        mEngine.login("", TwitterTestSupport.listener(mResults));
        assertEquals("market://details?id=com.twitter.android",
                shadowOf(mApp).getNextStartedActivity().getData().toString());
        // Neither path reports to the listener.
        assertEquals("[]", mResults.toString());
    }

    /** The official app and its account are there; the app answers the sign-in with the result given. */
    private ActivityController<TwitterSSOActivity> signIn(int result, Intent answer) {
        // The package is registered with an enabled ApplicationInfo through the shadow
        // PackageManager, so the engine sees the app as installed.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.twitter.android";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.enabled = true;
        shadowOf(mApp.getPackageManager()).installPackage(app);
        AccountManager.get(mApp).addAccountExplicitly(new Account("ann", "com.twitter.android.auth.login"), null, null);

        mEngine.login("", TwitterTestSupport.listener(mResults));
        ActivityController<TwitterSSOActivity> sso = Robolectric.buildActivity(TwitterSSOActivity.class,
                shadowOf(mApp).getNextStartedActivity()).setup();
        // Captures the request the activity sent for a result. receiveResult then delivers the
        // given code and data back to the activity as its activity result.
        Intent asked = shadowOf(sso.get()).getNextStartedActivityForResult().intent;
        assertEquals("com.twitter.android.sdk.AUTHORIZE", asked.getAction());
        assertEquals("com.twitter.android", asked.getPackage());
        shadowOf(sso.get()).receiveResult(asked, result, answer);
        assertTrue(sso.get().isFinishing());
        return sso;
    }
}
