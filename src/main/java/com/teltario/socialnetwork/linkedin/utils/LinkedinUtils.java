/*
 * Asks PackageManager about the official LinkedIn app package and reports a missing package as
 * false instead of letting NameNotFoundException escape.
 */
package com.teltario.socialnetwork.linkedin.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.teltario.socialnetwork.util.LogUtils;

public class LinkedinUtils {

    private static final String LINKEDIN_PACKAGE_NAME = "com.linkedin.android";


    public static boolean isLinkedinOfficialInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled;
        try {
            // Only whether the lookup succeeds matters; the returned PackageInfo is discarded.
            pm.getPackageInfo(LINKEDIN_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }

    public static boolean isLinkedinOfficialEnable(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean isEnable;
        try {
            ApplicationInfo info = pm.getApplicationInfo(LINKEDIN_PACKAGE_NAME, 0);
            // An installed but disabled app gives false here. A missing package also gives false
            // and prints its stack trace. Either result is logged.
            isEnable = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            isEnable = false;
        }
        LogUtils.d("Linkedin", "isLinkedinOfficialEnable=" + isEnable);
        return isEnable;
    }
}
