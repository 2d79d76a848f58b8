/*
 * Records the Facebook account type as already present, then broadcasts LOGIN_ACCOUNTS_CHANGED and
 * idles the main looper so that the receiver runs. The receiver must then start
 * SocialNetworkManagerService with the account-operation action and a single FB_LOGOUT operation.
 */
package com.teltario.server.snm.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.util.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Job 4: account changes reach SNMReceiver through the manifest, and a vanished Facebook account
 * starts the service with its logout.
 */
@RunWith(RobolectricTestRunner.class)
public class SNMReceiverTest {

    @Test
    public void vanishedFacebookAccountStartsTheLogout() {
        Application app = RuntimeEnvironment.getApplication();
        // The fresh application's AccountManager holds no account of this type, so the recorded
        // type is now missing.
        SharedPrefUtils.ACCOUNT_LIST.recordTypeList(app, Collections.singleton("com.facebook.auth.login"));

        app.sendBroadcast(new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        // The broadcast is delivered only when the main looper runs.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(SocialNetworkManagerService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.teltario.server.snm.ACTION_ACCOUNT_OPERATION", started.getAction());
        ArrayList<AccountOperation> operations = started.getParcelableArrayListExtra("com.teltario.server.snm.KEY_OPERATIONS");
        assertEquals(Collections.singletonList(AccountOperation.FB_LOGOUT), operations);
    }
}
