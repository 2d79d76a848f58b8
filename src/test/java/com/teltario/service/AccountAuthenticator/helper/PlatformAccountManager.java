/*
 * Shadows AccountManager.getAuthToken for the account types that the test registered an
 * authenticator for, and hands every other type to ShadowAccountManager. The call returns a
 * hand-made future at once and posts the real work to the main looper. answer finds the
 * authenticator service whose metadata declares the type, returns a stored token unless
 * customTokens is set, and otherwise builds and binds that service and calls its
 * IAccountAuthenticator.getAuthToken. When the main-looper task finishes it fills a one-slot array
 * and releases a latch, which the future's getResult waits on; the optional callback is posted
 * after that.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorDescription;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * getAuthToken as the platform answers it (Robolectric's shadow never asks an authenticator), on the
 * main looper: for a type whose declared authenticator xml lacks android:customTokens="true" a stored
 * token is handed back at once; otherwise the authenticator service is bound and asked, and a token
 * it returns is stored unless the type keeps its own. Types the test registered no authenticator for
 * are left to the shadow.
 */
@Implements(AccountManager.class)
public class PlatformAccountManager extends ShadowAccountManager {
    /**
     * The android XML namespace, used to read the accountType and customTokens attributes from the
     * authenticator metadata.
     */
    private static final String NS = "http://schemas.android.com/apk/res/android";

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthToken(final Account account, final String authTokenType,
            final Bundle options, boolean notifyAuthFailure, final AccountManagerCallback<Bundle> callback,
            final Handler handler) {
        // Any registered authenticator description of the account's type is enough to take the
        // platform path.
        boolean registered = false;
        for (AuthenticatorDescription d : getAuthenticatorTypes())
            registered |= d.type.equals(account.type);
        if (!registered)
            return super.getAuthToken(account, authTokenType, options, notifyAuthFailure, callback, handler);
        // The latch and the one-slot array carry the answer from the main-looper task to whichever
        // thread calls getResult.
        final CountDownLatch done = new CountDownLatch(1);
        final Bundle[] result = {null};
        final AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) {
                // Cancelling is not supported: cancel always returns false and never stops the
                // task.
                return false;
            }

            public boolean isCancelled() {
                return false;
            }

            public boolean isDone() {
                return done.getCount() == 0;
            }

            public Bundle getResult() throws AuthenticatorException {
                // Without an explicit timeout, a caller waits at most 10 seconds.
                return getResult(10, TimeUnit.SECONDS);
            }

            public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
                try {
                    // A null answer, which comes from no matching service or from an authenticator
                    // that never called onResult, ends in the same AuthenticatorException as a
                    // timeout.
                    if (done.await(timeout, unit) && result[0] != null)
                        return result[0];
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new AuthenticatorException("no answer from the authenticator of " + account.type);
            }
        };
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            // Runs only when the main looper runs this task, so a caller that blocks in getResult
            // on the main thread before idling waits out the whole timeout. Null options are
            // replaced with an empty Bundle.
            result[0] = answer(account, authTokenType, options == null ? new Bundle() : options);
            done.countDown();
            // The latch is released first, so the callback's getResult returns at once. It runs on
            // the caller's handler if one was given, otherwise on the main looper.
            if (callback != null)
                (handler == null ? main : handler).post(() -> callback.run(future));
        });
        return future;
    }

    private Bundle answer(Account account, String authTokenType, Bundle options) {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (ResolveInfo ri : pm.queryIntentServices(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT),
                PackageManager.GET_META_DATA)) {
            boolean custom;
            try (XmlResourceParser xml = ri.serviceInfo.loadXmlMetaData(pm, AccountManager.AUTHENTICATOR_META_DATA_NAME)) {
                // Skips to the first start tag, the root element, which carries the account type
                // attributes.
                while (xml.next() != XmlResourceParser.START_TAG) {
                }
                if (!account.type.equals(xml.getAttributeValue(NS, "accountType")))
                    continue;
                // customTokens defaults to false when the attribute is absent.
                custom = xml.getAttributeBooleanValue(NS, "customTokens", false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String stored = peekAuthToken(account, authTokenType);
            // Without custom tokens, a token already stored for this account and type is returned
            // without contacting the authenticator.
            if (!custom && stored != null) {
                Bundle cached = new Bundle();
                cached.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                cached.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                cached.putString(AccountManager.KEY_AUTHTOKEN, stored);
                return cached;
            }
            final Bundle[] answer = {null};
            Shadows.shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(ri.serviceInfo.name);
                IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(type, bind).create().get().onBind(bind))
                        .getAuthToken(new IAccountAuthenticatorResponse.Stub() {
                            @Override
                            public void onResult(Bundle value) {
                                // Only the first result is kept. onError and onRequestContinued
                                // record nothing, so either leaves the answer null.
                                if (answer[0] == null)
                                    answer[0] = value;
                            }

                            @Override
                            public void onRequestContinued() {
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                            }
                        }, account, authTokenType, options);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            String token = answer[0] == null ? null : answer[0].getString(AccountManager.KEY_AUTHTOKEN);
            // A token returned by the authenticator is stored only for types without custom
            // tokens, so the next call with the same token type is answered from the cache.
            if (!custom && token != null)
                setAuthToken(account, authTokenType, token);
            return answer[0];
        }
        // No authenticator service declares this account type, so the future's getResult throws.
        return null;
    }
}
