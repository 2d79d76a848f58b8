/*
 * Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (a sign-in
 * service), the two members google-api-client-android's GoogleAccountCredential calls.
 * getToken grants a token for a "com.google" account on the device (AccountManager) and the
 * same token again until it is invalidated; for another or no account it throws a
 * UserRecoverableAuthException whose intent is the system's account chooser.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final Map<String, String> TOKENS = new HashMap<String, String>();

    private GoogleAuthUtil() {
    }

    /**
     * Play services throws IllegalStateException when this is called on the main thread, but here
     * it runs on any thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (scope == null || scope.length() == 0) {
            throw new GoogleAuthException("BadRequest");
        }
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            known |= account.name.equals(accountName);
        }
        if (!known) {
            throw new UserRecoverableAuthException("NeedPermission", AccountManager.newChooseAccountIntent(
                    null, null, new String[] {GOOGLE_ACCOUNT_TYPE}, null, null, null, null));
        }
        synchronized (TOKENS) {
            String key = accountName + "\n" + scope;
            String token = TOKENS.get(key);
            if (token == null) {
                // The token is made on the device at random. It is never requested from Google's
                // servers the way Play services gets one.
                token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                TOKENS.put(key, token);
            }
            return token;
        }
    }

    public static void invalidateToken(Context context, String token) {
        synchronized (TOKENS) {
            TOKENS.values().remove(token);
        }
    }
}
