// Stand-in for the Facebook Android SDK 3.x com.facebook.internal.NativeProtocol: the intent that asks
// the official Facebook app to sign in (its ProxyAuth screen) and the extras of its answers.
package com.facebook.internal;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.SessionDefaultAudience;

import java.util.List;

public final class NativeProtocol {
    public static final String STATUS_ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";
    public static final String STATUS_ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";
    public static final String EXTRA_ACCESS_TOKEN = "com.facebook.platform.extra.ACCESS_TOKEN";
    public static final String EXTRA_EXPIRES_SECONDS_SINCE_EPOCH = "com.facebook.platform.extra.EXPIRES_SECONDS_SINCE_EPOCH";
    public static final String EXTRA_PERMISSIONS = "com.facebook.platform.extra.PERMISSIONS";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private NativeProtocol() {}

    public static Intent createProxyAuthIntent(Context context, String applicationId, List<String> permissions,
            String e2e, boolean isRerequest, SessionDefaultAudience defaultAudience) {
        // An intent always comes back here. The Facebook SDK returns null when the signed Facebook
        // app is not installed or does not resolve it.
        Intent intent = new Intent().setClassName(FACEBOOK_PACKAGE, FACEBOOK_PACKAGE + ".ProxyAuth")
                .putExtra("client_id", applicationId)
                .putExtra("default_audience", defaultAudience.name().toLowerCase());
        if (permissions != null && !permissions.isEmpty()) {
            intent.putExtra("scope", TextUtils.join(",", permissions));
        }
        if (e2e != null) intent.putExtra("e2e", e2e);
        if (isRerequest) intent.putExtra("auth_type", "rerequest");
        return intent;
    }
}
