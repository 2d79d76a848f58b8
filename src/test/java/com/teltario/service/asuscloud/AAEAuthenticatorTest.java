/*
 * Calls the account-side client classes directly against a local account server. The tests sign
 * up, sign in to get both tokens, and check that a wrong password is refused. One test stores a
 * cached service area the server rejects, to show that the authenticator drops it and looks the
 * area up again. Host properties set by the server point the clients at it, and every test stops
 * the server afterwards.
 */
package com.teltario.service.asuscloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.teltario.service.asuscloud.client.AESEncryptor;
import com.teltario.service.asuscloud.client.AWSJsonToken;
import com.teltario.service.asuscloud.client.AWSLogin;
import com.teltario.service.cloudstorage.homecloud.AppToken;
import com.teltario.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The servers behind sign-in and sign-up: service area, AAE login, web-storage token, web API. */
@RunWith(RobolectricTestRunner.class)
public class AAEAuthenticatorTest {
    /**
     * The server keeps accounts and tickets, and also answers the service-area lookup.
     */
    private AccountServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        // Setting the host properties sends every client request in the test to this server.
        server.setHostProperties();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signUpThenSignInGivesBothTokens() {
        AAEAuthenticator aae = new AAEAuthenticator(context);
        // The first sign-up returns RegistResult 1; the same address again returns 2, with the
        // server's "already exists" text in RegistReturn.
        assertEquals(1, aae.AAERegiste("ann@example.com", "Secret123", "USA").getInt("RegistResult"));
        Bundle again = aae.AAERegiste("ann@example.com", "Secret123", "USA");
        assertEquals(2, again.getInt("RegistResult"));
        assertTrue(again.getString("RegistReturn").contains("already exists"));

        Bundle aaeResult = aae.AAEAuthentication("ann@example.com", "Secret123", 0);
        // AppToken parses the AAE token string; its user ticket has to map back to the signed-in
        // user on the server.
        AppToken token = AppToken.parse(aaeResult.getString("com.teltario.asusservice.aae"));
        assertEquals("ann@example.com", server.userOfTicket(token.getUserTicket()));
        assertEquals("1", aaeResult.getString("ssoflag"));

        // The web-storage login is a separate request that returns its own token.
        Bundle aws = new AWSLogin(context).authenticate("ann@example.com", "Secret123");
        assertEquals(0, aws.getInt("errorCode"));
        // The JSON token stores the password encrypted; decrypting it with AESEncryptor must give
        // back the plain password.
        String encrypted = AWSJsonToken.getToken(aws.getString("com.teltario.asusservice.aws")).get(AWSJsonToken.PASSWORD);
        assertEquals("Secret123", new AESEncryptor(context).decryption(encrypted));
    }

    @Test
    public void wrongPasswordIsRefusedAndStaleAreaIsLookedUpAgain() {
        // Only the right password is stored, so both logins below have to report errorCode 1.
        server.addAccount("bob@example.com", "RightPass1");
        assertEquals(1, new AWSLogin(context).authenticate("bob@example.com", "WrongPass1").getInt("errorCode"));
        assertEquals(1, new AAEAuthenticator(context).AAEAuthentication("bob@example.com", "WrongPass1", 0).getInt("errorCode"));

        // A cached area that answers 2 (wrong area) is dropped and the lookup runs again.
        System.setProperty("host.stale.example", server.base() + "/area/stale.example");
        // Writing the stale area into the authenticator's preferences makes it query that area
        // first, before any new lookup.
        context.getSharedPreferences("pref.asus.account.authenticator", Context.MODE_PRIVATE)
                .edit().putString("ServerArea", "https://stale.example").commit();
        Bundle result = new AAEAuthenticator(context).AAEAuthentication("bob@example.com", "RightPass1", 0);
        // A successful login puts no errorCode in the bundle at all.
        assertNull(result.get("errorCode"));
        // The token begins with the area the server reported after the new lookup, followed by
        // "@@", so the stale area is no longer used.
        assertTrue(result.getString("com.teltario.asusservice.aae").startsWith("https://" + AccountServer.AREA + "@@"));
    }
}
