package com.teltario.server.snm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.teltario.provider.SocialNetworkContract;

import com.teltario.provider.socialnetwork.DatabaseHelper;
import com.teltario.server.snm.download.HighPriorityDownloader;
import com.teltario.server.snm.download.ObjectDownloader;
import com.teltario.socialnetwork.ISocialNetworkManager;
import com.teltario.socialnetwork.SocialNetworkOperation;
import com.teltario.socialnetwork.callback.ISocialNetworkManagerCallback;
import com.teltario.socialnetwork.callback.PostResponse;
import com.teltario.socialnetwork.callback.UpdateResponse;
import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.common.Constants;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.facebook.FacebookPhone;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.googleplus.GooglePlusApi;
import com.teltario.socialnetwork.googleplus.account.AccountSet;
import com.teltario.socialnetwork.model.SocialNetworkJob;
import com.teltario.socialnetwork.model.SocialNetworkLocation;
import com.teltario.socialnetwork.model.parcelable.ParcelableSocialNetworkMessage;
import com.teltario.stubs.GraphServer;
import com.teltario.stubs.PicasaServer;
import com.teltario.socialnetwork.parameter.limitation.StreamTimeLimitation;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Shared set-up of the service tests: a fresh provider, granted permissions, a network engine. */
public class SnmTestSupport {

    public static Application freshApp() throws Exception {
        // Clearing the static DatabaseHelper instance by reflection keeps the next provider access
        // from reusing the helper of an earlier test.
        Field instance = DatabaseHelper.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions("com.teltario.socialnetwork.permission.ACCESS_SERVICE",
                "com.teltario.socialnetwork.permission.READ_PROVIDER",
                "com.teltario.socialnetwork.permission.WRITE_PROVIDER");
        // Also grants every permission listed in Constants.AZS_PERMISSIONS.
        Shadows.shadowOf(app).grantPermissions(Constants.AZS_PERMISSIONS);
        // the image queue lives as long as the process; each test starts from none, as after the service's onDestroy
        ObjectDownloader.getInstance(app).stopAndKillDownloader();
        HighPriorityDownloader.getInstance(app).stopAndKillDownloader();
        return app;
    }

    /**
     * A network engine as a dispatcher would be: logs in at once (reporting its own engine code),
     * serves its profile and friends, and records the calls it gets. Other operations answer nothing.
     */
    static class Engine implements InvocationHandler {
        /**
         * Method names in call order, guarded by synchronizing on the list itself in invoke, since
         * calls may arrive from several threads.
         */
        final List<String> calls = new ArrayList<String>();
        final int engineCode;
        final SNSUser me = new SNSUser();
        final List<SNSUser> friends = new ArrayList<SNSUser>();
        /**
         * volatile, so a login or logout on one thread is seen by isLogin on another.
         */
        volatile boolean loggedIn;

        /**
         * The profile carries the engine code as its source and relation 2, matching what
         * SinaWeiboApi's me() sets on the signed-in user.
         */
        Engine(int engineCode, int source, String userId, String avatarUrl) {
            this.engineCode = engineCode;
            me.setUserSource(engineCode);
            me.setUserId(userId);
            me.setUserName("User " + userId);
            me.setUserImageUrl(avatarUrl);
            me.setMyRelation(2);
        }

        SocialNetworkOperation operation() {
            return (SocialNetworkOperation) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { SocialNetworkOperation.class }, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            synchronized (calls) {
                calls.add(name);
            }
            // The listener is the second argument and hears of success before login returns, so
            // the service sees the login finish at once.
            if (name.equals("login")) {
                loggedIn = true;
                ((LoginListener) args[1]).onLoginSuccess(engineCode, me.getUserId());
            } else if (name.equals("logout")) {
                loggedIn = false;
            } else if (name.equals("isLogin")) {
                return loggedIn;
            } else if (name.equals("getMyProfile")) {
                return me;
            } else if (name.equals("getFriendList")) {
                return friends;
            } else if (method.getReturnType() == boolean.class) {
                return false;
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    static void putEngine(SocialNetworkManagerService service, int source, SocialNetworkOperation engine) throws Exception {
        // The engines map is keyed by the source as a string, so source 32 goes under "32" and
        // replaces any engine already under that key.
        Field engines = SocialNetworkManagerService.class.getDeclaredField("mSocialNetworkEngines");
        engines.setAccessible(true);
        ((Map<String, SocialNetworkOperation>) engines.get(service)).put(String.valueOf(source), engine);
    }

    /** Records every callback as one line, in the order they come. */
    public static class Callbacks extends ISocialNetworkManagerCallback.Stub {
        public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();

        /** The next event that starts with prefix, waiting up to 10 s; null if none came. */
        public String next(String prefix) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            String event;
            // Waits only for the time left until the deadline. Events that do not match the prefix
            // are taken off the queue and discarded, so waiting for a later event drops the
            // earlier ones.
            while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                if (event.startsWith(prefix)) {
                    return event;
                }
            }
            return null;
        }

        public void onSocialCB00000001(int source, String accountName, int stateCode) {
            // Each event line is a word naming the callback followed by its numbers, for example
            // "login 32 1"; next matches on that prefix.
            events.add("login " + source + " " + stateCode);
        }

        public void onSocialCB00000002(int source, String accountName, int stateCode) {
            events.add("logout " + source + " " + stateCode);
        }

        public void onSocialCB00000003(int source, int type, int stateCode, UpdateResponse response) {
            events.add("update " + source + " " + type + " " + stateCode);
        }

        public void onSocialCB00000004(int source, int type, String postId, int stateCode, PostResponse response) {
            events.add("post " + source + " " + type + " " + stateCode);
        }

        public void onSocialCB00000005(int source, int idType, String id, int type, int stateCode, boolean value) {
            events.add("boolean " + source + " " + type + " " + stateCode);
        }

        public void onSocialCB00000006(int source, int stateCode, double lat, double lng, List<SocialNetworkLocation> list) {
            events.add("places " + source + " " + stateCode);
        }

        public void onSocialCB00000007(int source, int stateCode, List<SocialNetworkJob> list) {
            events.add("jobs " + source + " " + stateCode);
        }

        public void onSocialCB00000008(int source, int stateCode, String id) {
            events.add("checkin " + source + " " + stateCode);
        }

        public void onSocialCB00000009(int source, int type, int stateCode) {
            events.add("comment " + source + " " + type + " " + stateCode);
        }

        public void onSocialCB00000010(int source, int type, List<ParcelableSocialNetworkMessage> list, int stateCode) {
            events.add("timeline " + source + " " + type + " " + stateCode);
        }

        public void onSocialCB00000011(boolean isSuccess, int imageType, String url) {
            events.add("image " + isSuccess + " " + imageType + " " + url);
        }
    }

    /**
     * Through the binder: stores the signed-in engine's profile (update 257), then its news feed
     * (update 259); gives the stored posts' texts in their alphabetical order.
     */
    public static List<String> newsFeedTexts(SocialNetworkManagerService service, int source) throws Exception {
        Callbacks callbacks = new Callbacks();
        ISocialNetworkManager manager = profileStored(service, source, callbacks);
        // The stream request answers through the callbacks, so the test waits for its update event
        // before it reads the provider.
        manager.social00000013(source, new StreamTimeLimitation(0, 0, 20));
        assertEquals("update " + source + " 259 1", callbacks.next("update " + source + " 259"));
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                SocialNetworkContract.StreamItems.CONTENT_URI, new String[] { "message" }, "source = ?",
                new String[] { String.valueOf(source) }, "message");
        List<String> texts = new ArrayList<String>();
        while (cursor.moveToNext()) {
            texts.add(cursor.getString(0));
        }
        cursor.close();
        return texts;
    }

    /** Binds the service, gives it an engine for source, and logs in through the binder. */
    public static Callbacks login(SocialNetworkManagerService service, int source, int engineCode, String userId,
            String avatarUrl, SNSUser... friends) throws Exception {
        // The start-up pass must finish first, or it could write rows or call engines after the
        // test's own engine is installed.
        startPassDone(service);
        Engine engine = new Engine(engineCode, source, userId, avatarUrl);
        for (SNSUser friend : friends) {
            engine.friends.add(friend);
        }
        // Installed before binding, so every call made through the manager for this source reaches
        // the proxy.
        putEngine(service, source, engine.operation());
        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        Callbacks callbacks = new Callbacks();
        // Callbacks are registered before the login call, so its result event cannot be missed.
        manager.social00000060(callbacks);
        // ACCOUNT_SINGLE is the account name that ParameterWrapper also uses for single-account
        // sources. The outcome arrives later as a "login <source> <code>" event, which the caller
        // waits for.
        manager.social00000001(source, "ACCOUNT_SINGLE");
        return callbacks;
    }

    /** The phone's Facebook app signed in against the Graph stand-in; call before the service starts. */
    public static GraphServer facebook(Application app) throws Exception {
        GraphServer graph = FacebookPhone.setUp();
        Bundle token = new Bundle();
        token.putString("access_token", "tok-1");
        token.putString("expires_in", "5184000");
        // Stores the token as if the login dialog had returned it.
        FacebookApiWithGraphApi.createSessionTokenFromDialog(app, token);
        return graph;
    }

    /** Binds the service with the callbacks and stores the signed-in engine's profile through it (update 257). */
    public static ISocialNetworkManager profileStored(SocialNetworkManagerService service, int source, Callbacks callbacks)
            throws Exception {
        ISocialNetworkManager manager = bind(service, callbacks);
        // social00000011 stores the signed-in profile, and the assertion requires state 1 for
        // update 257.
        manager.social00000011(source, "ACCOUNT_SINGLE");
        assertEquals("update " + source + " 257 1", callbacks.next("update " + source + " 257"));
        return manager;
    }

    /** The sign-in screen that the service's login starts from its worker thread, waited for up to 10 s. */
    public static Intent startedScreen(Application app, Class<?> screen) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Intent intent;
        // Polls every 20 ms, because the service starts the screen from its worker thread; the
        // loop also stops at the 10 s deadline.
        while ((intent = Shadows.shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Checks only the started component's class, not its extras or flags.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Waits (up to 10 s) for the profile pass that the service's start (onCreate) queued, so that it writes nothing after the test's own calls. */
    static void startPassDone(SocialNetworkManagerService service) throws InterruptedException {
        // The service's executor, read by field name through reflection.
        ThreadPoolExecutor startWork = ReflectionHelpers.getField(service, "mThreadPoolExecutor");
        // idle five times running: a worker between two tasks counts neither as active nor as queued
        for (int i = 0, idle = 0; i < 1000 && idle < 5; i++) {
            Thread.sleep(10);
            idle = startWork.getActiveCount() > 0 || !startWork.getQueue().isEmpty() ? 0 : idle + 1;
        }
    }

    /** Binds the service and registers callbacks on it. */
    public static ISocialNetworkManager bind(SocialNetworkManagerService service, Callbacks callbacks) throws Exception {
        startPassDone(service);
        // onBind is called directly instead of through a service connection, and asInterface wraps
        // the binder it returns.
        ISocialNetworkManager manager = ISocialNetworkManager.Stub.asInterface(service.onBind(new Intent()));
        manager.social00000060(callbacks);
        return manager;
    }

    /** The phone's Google account and Play services, the user known to the Picasa stand-in; returns the user's id. */
    public static String google(Application app, PicasaServer picasa, String name) throws Exception {
        // The id is the lowercased name's hashCode read as an unsigned 32-bit value, so a hashCode
        // of -1 gives 4294967295, and names that differ only in case get the same id.
        String userId = String.valueOf(name.toLowerCase(Locale.US).hashCode() & 0xffffffffL);
        // Clearing these static singletons keeps state from earlier tests out of this one.
        ReflectionHelpers.setStaticField(GooglePlusApi.class, "mGooglePlusApi", null);
        ReflectionHelpers.setStaticField(AccountSet.class, "mAccountSet", null);
        Account account = new Account(name, "com.google");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setAuthToken(account, "oauth2:http://picasaweb.google.com/data/", "tok-" + userId);
        System.setProperty("host.picasaweb.google.com", picasa.base());
        picasa.addUser(userId, name, "tok-" + userId);
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        gms.applicationInfo.enabled = true;
        // Installs an enabled Play services package, so the package manager reports it as present
        // and enabled.
        Shadows.shadowOf(app.getPackageManager()).installPackage(gms);
        return userId;
    }
}
