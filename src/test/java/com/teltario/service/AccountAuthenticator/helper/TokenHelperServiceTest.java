/*
 * Tests TokenHelperService the way a client in another process would use it. The service is
 * resolved by its intent action, bound, and wrapped so that every call is marshalled through the
 * AIDL Proxy and Stub. Each test prepares accounts and tokens in the shadow AccountManager, calls
 * one helper method with a Results callback, and idles or polls the main looper. It then checks
 * that the callback got a single map with the expected keys. The refresh test also runs
 * AccountServer and uses the PlatformAccountManager shadow for that test only.
 */
package com.teltario.service.AccountAuthenticator.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.client.AWSLogin;
import com.teltario.stubs.AccountServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J1: a client binds the token helper by its action and gets one onTokenResult per request. */
@RunWith(RobolectricTestRunner.class)
public class TokenHelperServiceTest {
    /**
     * The intent action under which the service is declared; bind asserts that it resolves to
     * TokenHelperService.
     */
    private static final String ACTION = "com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper";

    /**
     * Collects each onTokenResult map in order, so a test can check both the count of answers and
     * their contents.
     */
    private static class Results extends IAsusAccountCallback.Stub {
        final List<Map<?, ?>> got = new ArrayList<Map<?, ?>>();

        @Override
        public void onTokenResult(@SuppressWarnings("rawtypes") Map data) {
            got.add(data);
        }
    }

    /** Binds the declared service; the client sees it as another process would, through the Proxy. */
    private static IAsusAccountHelper bind() {
        Application app = RuntimeEnvironment.getApplication();
        // resolveService reads the declared services, so this fails the test if no service is
        // registered under ACTION.
        ResolveInfo found = app.getPackageManager().resolveService(new Intent(ACTION), 0);
        assertEquals(TokenHelperService.class.getName(), found.serviceInfo.name);
        final IBinder service = Robolectric.buildService(TokenHelperService.class, new Intent(ACTION))
                .create().get().onBind(new Intent(ACTION));
        // Wrapping the service binder in a plain Binder hides its local interface, so asInterface
        // returns a Proxy and every argument, the callback included, passes through a Parcel.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.transact(code, data, reply, flags);
            }
        };
        return IAsusAccountHelper.Stub.asInterface(remote);
    }

    @Test
    public void tokenOfAnExistingAccountAndCancelOnError() throws Exception {
        IAsusAccountHelper helper = bind();
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        Account sd = new Account("ann", "com.teltario.account.skydriver");
        shadowOf(am).addAuthenticator("com.teltario.account.skydriver");
        shadowOf(am).addAccount(sd);
        am.setAuthToken(sd, "com.teltario.service.authentication.sd", "tok-1");
        // isLogin is true for a type that has an account and false for a type that has none.
        assertTrue(helper.isLogin("com.teltario.account.skydriver"));
        assertFalse(helper.isLogin("com.teltario.account.baidupcs"));

        Results cb = new Results();
        helper.getAuthToken("com.teltario.account.skydriver", "com.teltario.service.authentication.sd", cb);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cb.got.size());
        Map<?, ?> r = cb.got.get(0);
        assertEquals("tok-1", r.get(AccountManager.KEY_AUTHTOKEN));
        assertEquals("ann", r.get(AccountManager.KEY_ACCOUNT_NAME));
        // Besides the token, the map echoes the command, the token type under authenticator_types,
        // and the callback's hashCode as a string under key_callback_id.
        assertEquals("token_action_get", r.get("TOKEN_ACTION_COMMAND"));
        assertEquals("com.teltario.service.authentication.sd", r.get("authenticator_types"));
        assertEquals(String.valueOf(cb.hashCode()), r.get("key_callback_id"));

        // An account whose authenticator is gone: AccountManager fails, the client gets a cancel.
        shadowOf(am).addAccount(new Account("bob", "com.teltario.account.baidupcs"));
        Results none = new Results();
        helper.getAuthTokenByName("bob", "com.teltario.account.baidupcs", "com.teltario.service.authentication.bd", none);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, none.got.size());
        assertEquals("token_action_result_cancel", none.got.get(0).get("KEY_TOKEN_ACTION_RESULT"));
        // The first callback still holds one entry, so an answer goes only to the callback of its
        // own request.
        assertEquals(1, cb.got.size());
    }

    @Test
    public void loginWithoutAccountOpensTheHelperScreenAndListsClouds() throws Exception {
        IAsusAccountHelper helper = bind();
        Results cb = new Results();
        helper.login("com.teltario.account.baidupcs", "com.teltario.service.authentication.bd", cb);
        // login starts the helper screen instead of answering; the intent carries the command, the
        // account type and the callback's hashCode as an int, not the string used in result maps.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TokenHelperActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("token_action_login", started.getStringExtra("TOKEN_ACTION_COMMAND"));
        assertEquals("com.teltario.account.baidupcs", started.getStringExtra("accountType"));
        assertEquals(cb.hashCode(), started.getIntExtra("key_callback_id", 0));
        assertTrue(cb.got.isEmpty());

        List<String> clouds = helper.getAvailableCloud();
        assertNotNull(clouds);
        // The available clouds are compared as one string, so their order matters too.
        assertEquals("[webstorage, homecloud, onedrive, dropbox, yandex]", clouds.toString());
    }

    @Test
    @Config(shadows = PlatformAccountManager.class)
    public void refreshSignsInAgainWithTheStoredPassword() throws Exception {
        AccountServer server = new AccountServer();
        try {
            server.setHostProperties();
            server.addAccount("ann@example.com", "Secret123");
            Application app = RuntimeEnvironment.getApplication();
            AccountManager am = AccountManager.get(app);
            Account account = new Account("ann@example.com", "com.teltario.account.asusservice");
            shadowOf(am).addAuthenticator("com.teltario.account.asusservice");
            shadowOf(am).addAccount(account);
            // A first token is obtained from AccountServer through AWSLogin and stored, which
            // gives the refreshed token something to differ from.
            String aws = new AWSLogin(app).authenticate("ann@example.com", "Secret123")
                    .getString("com.teltario.asusservice.aws");
            am.setAuthToken(account, "com.teltario.asusservice.aws", aws);

            Results cb = new Results();
            bind().refreshAuthToken("com.teltario.account.asusservice", "com.teltario.asusservice.aws", cb);
            // refreshAuthToken answers from a worker, so the loop idles and sleeps 20 ms, up to
            // 500 rounds, until the callback has a result.
            for (int i = 0; i < 500 && cb.got.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(1, cb.got.size());
            assertEquals("ann@example.com", cb.got.get(0).get(AccountManager.KEY_ACCOUNT_NAME));
            String fresh = (String) cb.got.get(0).get(AccountManager.KEY_AUTHTOKEN);
            // a new web-storage token from the stand-in, stored and marked fresh
            assertEquals(32, AWSJsonToken.getToken(fresh).get("token").length());
            assertNotEquals(AWSJsonToken.getToken(aws).get("token"), AWSJsonToken.getToken(fresh).get("token"));
            // The fresh flag arrives as the string "true", not a boolean.
            assertEquals("true", cb.got.get(0).get("key_fresh_token"));
            assertEquals(fresh, am.peekAuthToken(account, "com.teltario.asusservice.aws"));
        } finally {
            server.stop();
        }
    }
}
