// Stand-in for the Facebook Android SDK 3.x com.facebook.Session: the signed-in state and its token.
// Plain sign-in stand-in: opening a session grants a token for the asked permissions at once (no login
// screen), and the token is kept in a SharedPreferences cache, so that a session built later starts
// in CREATED_TOKEN_LOADED. State callbacks are posted to the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {
    private static final String CACHE = "com.facebook.stub.SessionTokenCache";
    private static final long LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static Session activeSession;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        final Activity activity;
        StatusCallback callback;
        List<String> permissions = Collections.emptyList();

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }
    }

    public static class Builder {
        private final Context context;
        private String applicationId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Session build() {
            Session s = new Session(context, applicationId);
            s.token = s.loadCache();
            s.state = s.token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
            return s;
        }
    }

    private final Context context;
    private final String applicationId;
    private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();
    private volatile SessionState state = SessionState.CREATED;
    private volatile AccessToken token;

    private Session(Context context, String applicationId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.applicationId = applicationId;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback, String applicationId) {
        Session s = new Session(context, applicationId);
        setActiveSession(s);
        s.addCallback(callback);
        s.opened(accessToken, SessionState.OPENED);
        return s;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        AccessToken t = token;
        return t == null ? null : t.getToken();
    }

    /** Without a token the session counts as expired long ago (the epoch), as the SDK's empty token does. */
    public Date getExpirationDate() {
        AccessToken t = token;
        return t == null ? new Date(0) : t.getExpires();
    }

    public List<String> getPermissions() {
        AccessToken t = token;
        return t == null ? null : t.getPermissions();
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /** A null request opens only a cached token; otherwise a token for the asked permissions is granted. */
    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(OpenRequest request) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session in state " + state);
        }
        if (request != null) addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            opened(token, SessionState.OPENED);
        } else if (request != null) {
            state = SessionState.OPENING;
            post(SessionState.OPENING);
            opened(grant(request.permissions, AccessTokenSource.FACEBOOK_APPLICATION_WEB), SessionState.OPENED);
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened()) throw new UnsupportedOperationException("Session: the session is not open");
        Set<String> all = new LinkedHashSet<String>(token.getPermissions());
        all.addAll(request.permissions);
        opened(grant(new ArrayList<String>(all), token.getSource()), SessionState.OPENED_TOKEN_UPDATED);
    }

    /** No login screen is started by this stand-in, so no activity result belongs to it. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        token = null;
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit().clear().commit();
        state = SessionState.CLOSED;
        post(SessionState.CLOSED);
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session == null || bundle == null) return;
        bundle.putString(CACHE + ".appId", session.applicationId);
        bundle.putString(CACHE + ".state", session.state.name());
        AccessToken t = session.token;
        if (t != null) {
            bundle.putString(CACHE + ".token", t.getToken());
            bundle.putLong(CACHE + ".expires", t.getExpires().getTime());
            bundle.putStringArrayList(CACHE + ".permissions", new ArrayList<String>(t.getPermissions()));
        }
    }

    /** cachingStrategy: this stand-in keeps one cache of its own, so the argument is unused (callers pass null). */
    public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
        if (bundle == null || !bundle.containsKey(CACHE + ".state")) return null;
        Session s = new Session(context, bundle.getString(CACHE + ".appId"));
        s.state = SessionState.valueOf(bundle.getString(CACHE + ".state"));
        if (bundle.containsKey(CACHE + ".token")) {
            s.token = new AccessToken(bundle.getString(CACHE + ".token"), new Date(bundle.getLong(CACHE + ".expires")),
                    bundle.getStringArrayList(CACHE + ".permissions"), AccessTokenSource.FACEBOOK_APPLICATION_WEB);
        }
        s.addCallback(callback);
        return s;
    }

    /** A fresh token for these permissions (the sign-in stand-in's grant). */
    static AccessToken grant(List<String> permissions, AccessTokenSource source) {
        return new AccessToken(UUID.randomUUID().toString().replace("-", ""),
                new Date(System.currentTimeMillis() + LIFETIME_MS), permissions, source);
    }

    /** The permissions of the cached token, empty when there is none. */
    static List<String> cachedPermissions(Context context) {
        String p = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).getString("permissions", "");
        return TextUtils.isEmpty(p) ? Collections.<String>emptyList() : Arrays.asList(p.split(","));
    }

    private AccessToken loadCache() {
        SharedPreferences p = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        String t = p.getString("token", null);
        if (t == null) return null;
        return new AccessToken(t, new Date(p.getLong("expires", 0)), cachedPermissions(context),
                AccessTokenSource.FACEBOOK_APPLICATION_WEB);
    }

    private void opened(AccessToken t, SessionState newState) {
        token = t;
        context.getSharedPreferences(CACHE, Context.MODE_PRIVATE).edit()
                .putString("token", t.getToken()).putLong("expires", t.getExpires().getTime())
                .putString("permissions", TextUtils.join(",", t.getPermissions())).commit();
        state = newState;
        post(newState);
    }

    private void post(final SessionState s) {
        for (final StatusCallback c : callbacks) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only callbacks still registered when the post runs hear it.
                    if (callbacks.contains(c)) c.call(Session.this, s, null);
                }
            });
        }
    }
}
