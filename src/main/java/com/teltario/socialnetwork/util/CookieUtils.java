/*
 * Static cookie helper for the web sign-in screens.
 */
package com.teltario.socialnetwork.util;

import android.content.Context;
import android.webkit.CookieManager;

public class CookieUtils {
    /**
     * Drops the cookies of the sign-in web views, so the next sign-in starts anew.
     */
    public static void clearAllCookies(Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        // With a null callback the removal runs without notice; flush then writes the cookie store
        // to disk.
        cookieManager.removeAllCookies(null);
        cookieManager.flush();
    }
}
