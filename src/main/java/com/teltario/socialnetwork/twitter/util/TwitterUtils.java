/*
 * Static helpers for the Twitter login path: fixed app credentials, checks on whether the official
 * Twitter package is installed and enabled, a check for a Google account, and a jump to that
 * package's store page.
 */
package com.teltario.socialnetwork.twitter.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;

public class TwitterUtils {
    private static final String TAG = TwitterUtils.class.getSimpleName();

    /**
     * Returns the same fixed string on every call; it is compiled into the class.
     */
    public static String getAppKey() {
        return "YOUR_TWITTER_APP_KEY";
    }

    public static String getAppSecret() {
        return "YOUR_TWITTER_APP_SECRET";
    }

    public static boolean isTwitterOfficialInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed;
        try {
            // Only whether the lookup succeeds matters: the returned info is discarded, and a
            // missing package lands in the catch.
            pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
            LogUtils.d(TAG, "Twitter package not found...");
        }
        return installed;
    }

    public static boolean isTwitterOfficialEnable(Context context) {
        PackageManager packageManager = context.getPackageManager();
        boolean isEnable = false;
        try {
            // A package that is installed but disabled gives false here while
            // isTwitterOfficialInstalled still gives true; a missing package also gives false.
            ApplicationInfo ai = packageManager.getApplicationInfo("com.twitter.android", 0);
            isEnable = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LogUtils.d(TAG, "isTwitterOfficialEnable=" + isEnable);
        return isEnable;
    }

    public static boolean isExistGoogleAccount(Context context) {
        return AccountUtils.getAccount(context, "com.google") != null;
    }

    public static void triggerGooglePlay(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.twitter.android"));
        // Needed because the context may not be an activity, and such a context cannot start an
        // activity without a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
