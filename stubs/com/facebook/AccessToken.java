// Stand-in for the Facebook Android SDK 3.x com.facebook.AccessToken: a Graph token with its expiry and
// granted permissions, read from a sign-in result (web dialog or the official app's service).
package com.facebook;

import android.os.Bundle;

import com.facebook.internal.NativeProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class AccessToken {
    private final String token;
    private final Date expires;
    private final List<String> permissions;
    private final AccessTokenSource source;

    AccessToken(String token, Date expires, List<String> permissions, AccessTokenSource source) {
        this.token = token;
        this.expires = expires;
        this.permissions = Collections.unmodifiableList(new ArrayList<String>(
                permissions == null ? Collections.<String>emptyList() : permissions));
        this.source = source;
    }

    /** A web dialog's result: "access_token" and "expires_in" (seconds from now, 0 = never). */
    public static AccessToken createFromWebBundle(List<String> requestedPermissions, Bundle bundle,
            AccessTokenSource source) {
        Object in = bundle.get("expires_in");
        long seconds = in == null ? 0 : Long.parseLong(String.valueOf(in));
        Date expires = seconds == 0 ? new Date(Long.MAX_VALUE) : new Date(System.currentTimeMillis() + seconds * 1000L);
        return new AccessToken(bundle.getString("access_token"), expires, requestedPermissions, source);
    }

    /** The official app's service result (NativeProtocol extras). */
    public static AccessToken createFromNativeLogin(Bundle bundle, AccessTokenSource source) {
        long seconds = bundle.getLong(NativeProtocol.EXTRA_EXPIRES_SECONDS_SINCE_EPOCH, 0);
        return new AccessToken(bundle.getString(NativeProtocol.EXTRA_ACCESS_TOKEN), new Date(seconds * 1000L),
                bundle.getStringArrayList(NativeProtocol.EXTRA_PERMISSIONS), source);
    }

    public String getToken() {
        return token;
    }

    public Date getExpires() {
        return expires;
    }

    List<String> getPermissions() {
        return permissions;
    }

    AccessTokenSource getSource() {
        return source;
    }
}
