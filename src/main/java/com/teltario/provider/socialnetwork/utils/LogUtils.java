/*
 * Wraps android.util.Log so that every debug, warning and error message carries a fixed provider
 * prefix before the caller's sub-tag.
 */
package com.teltario.provider.socialnetwork.utils;

import android.util.Log;

public class LogUtils {
    public static void d(String subTag, String msg) {
        // The tag is rebuilt on each call, so the sub-tag "Auth" logs under "SocialNetworkProvider
        // - Auth".
        Log.d("SocialNetworkProvider - " + subTag, msg);
    }

    public static void w(String subTag, String msg) {
        Log.w("SocialNetworkProvider - " + subTag, msg);
    }

    public static void e(String subTag, String msg) {
        Log.e("SocialNetworkProvider - " + subTag, msg);
    }
}
