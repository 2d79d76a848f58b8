/*
 * Shared set-up for the Twitter tests. startServer builds a TwitterStubServer with the app's own
 * key and secret and points the api and upload host properties at it; stopServer undoes both.
 * engine() clears the singletons, starts a new SocialNetworkManagerService and returns the engine
 * that service created under "16", keeping the service in the static field. listener() turns login
 * callbacks into strings that can be compared as a list.
 */
package com.teltario.socialnetwork.twitter;

import com.teltario.server.snm.SnmTestSupport;
import com.teltario.server.snm.SocialNetworkManagerService;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.twitter.api.TwitterApi;
import com.teltario.socialnetwork.twitter.util.TwitterUtils;
import com.teltario.stubs.TwitterStubServer;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Shared set-up of the Twitter tests: the stand-in server and the service's engine 16. */
public class TwitterTestSupport {
    /**
     * The account type under which SharedPrefUtils.AUTH_DATA stores and reads the Twitter session.
     */
    public static final String TYPE = "com.teltario.zenui.account.twitter";

    /** The stand-in, signed with the app's key, with the hosts pointed at it. */
    public static TwitterStubServer startServer() throws Exception {
        // The server is built with the same key and secret that TwitterUtils gives the app, so the
        // app's requests match what the server expects.
        TwitterStubServer server = new TwitterStubServer(TwitterUtils.getAppKey(), TwitterUtils.getAppSecret());
        System.setProperty("host.api.twitter.com", server.base());
        System.setProperty("host.upload.twitter.com", server.base());
        return server;
    }

    public static void stopServer(TwitterStubServer server) {
        server.stop();
        // Clearing both properties keeps a later test that starts no server from being pointed at
        // a stopped address.
        System.clearProperty("host.api.twitter.com");
        System.clearProperty("host.upload.twitter.com");
    }

    /** The service that engine() started last. */
    public static SocialNetworkManagerService service;

    /** A fresh service, as the phone starts it, and the engine it made for Twitter (16). */
    @SuppressWarnings("unchecked")
    public static SocialNetworkOperation engine() throws Exception {
        // Nulling the static instance fields makes the new service create a new TwitterApi and
        // TwitterDispatcher, which read the auth data stored at that moment.
        for (Class<?> c : new Class<?>[] {TwitterApi.class, TwitterDispatcher.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        SnmTestSupport.freshApp();
        service = Robolectric.buildService(SocialNetworkManagerService.class).create().get();
        // mSocialNetworkEngines is private, so it is read by reflection. It is keyed by strings,
        // and get returns null if the service made no engine under "16".
        Field engines = SocialNetworkManagerService.class.getDeclaredField("mSocialNetworkEngines");
        engines.setAccessible(true);
        return ((Map<String, SocialNetworkOperation>) engines.get(service)).get("16");
    }

    /** A listener that records "success source id" and "fail source code". */
    public static LoginListener listener(final List<String> results) {
        return new LoginListener() {
            @Override
            public void onLoginSuccess(int source, String id) {
                // For example, source 1 with id "1" is recorded as "success 1 1".
                results.add("success " + source + " " + id);
            }

            @Override
            public void onLoginFail(int source, int errorCode, String msg) {
                results.add("fail " + source + " " + errorCode);
            }
        };
    }
}
