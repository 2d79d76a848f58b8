/*
 * Small helpers over PackageManager, ActivityManager and ConnectivityManager. They check whether a
 * package is installed, resolve a running process ID to a package name, test for any connected
 * network, and map an account type string or a numeric account ID to its localized display label.
 * Each method is independent and only reads system state.
 */
package com.teltario.socialnetwork.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltario.socialnetwork.R;

import java.util.List;

public class AppUtils {

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * the only path to false; any other outcome counts as installed.
     */
    public static boolean checkAppIsInstalled(Context context, String packageName) {
        boolean result = true;
        try {
            context.getPackageManager().getPackageInfo(
                    packageName, PackageManager.GET_ACTIVITIES);
            LogUtils.d("", packageName + "is already installed.");
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.d("", packageName + "is not installed.");
            result = false;
        }
        return result;
    }

    /**
     * Scans running processes for the given pid and treats the matching process name as a package
     * name, confirming it through getApplicationInfo and then getPackageInfo. It returns the
     * literal "unknow" when no process matches or the name cannot be resolved.
     */
    public static String getPackageNameByPID(Context context, int pid) {
        String packageName = "unknow";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> currentApps = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : currentApps) {
            if (app != null && app.pid == pid) {
                try {
                    PackageManager pm = context.getPackageManager();
                    ApplicationInfo appInfo = pm.getApplicationInfo(app.processName, PackageManager.GET_META_DATA);
                    if (appInfo != null && appInfo.packageName != null) {
                        PackageInfo packageInfo =pm.getPackageInfo(appInfo.packageName, PackageManager.GET_SIGNATURES);
                        if (packageInfo != null) {
                            packageName = packageInfo.packageName;
                            break;
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return packageName;
    }

    /**
     * True if any NetworkInfo reports connected; the loop does not stop early, but once set the
     * flag never goes back to false.
     */
    public static boolean checkNetworkState(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = cm.getAllNetworkInfo();
        boolean result = false;
        if (info != null) {
            for (NetworkInfo infoItem : info) {
                if (infoItem != null) {
                    if (infoItem.isConnected()) {
                        result = true;
                    }
                }
            }
        }
        if (!result) {
            LogUtils.d("", "Network is unavailable");
        }
        return result;
    }

    /**
     * Maps a full account type string to its display label; any type without a branch yields an
     * empty string.
     */
    public static String getAccountLabel(Context c, String name) {
        String label = "";
        if (name.equals("com.teltario.zenui.account.plurk")) {
            label = c.getString(R.string.plurk);
        } else if (name.equals("com.teltario.zenui.account.twitter")) {
            label = c.getString(R.string.twitter);
        } else if (name.equals("com.teltario.zenui.account.flickr")) {
            label = c.getString(R.string.flickr);
        } else if (name.equals("com.teltario.zenui.account.sinaweibo")) {
            label = c.getString(R.string.sinaweibo);
        } else if (name.equals("com.teltario.zenui.account.tencentweibo")) {
            label =  c.getString(R.string.tencentweibo);
        } else if (name.equals("com.teltario.zenui.account.linkedin")) {
            label = c.getString(R.string.linkedin);
        }
        return label;
    }


    /**
     * Gives the same labels keyed by a numeric ID, for example 1 gives the twitter label and 2 the
     * plurk label; IDs without a branch, such as 4 or 7, return an empty string.
     */
    public static String getAccountLabel(Context c, int nameId) {
        String label = "";
        if (nameId == 2) {
            label = c.getString(R.string.plurk);
        } else if (nameId == 1) {
            label = c.getString(R.string.twitter);
        } else if (nameId == 6) {
            label = c.getString(R.string.flickr);
        } else if (nameId == 3) {
            label = c.getString(R.string.sinaweibo);
        } else if (nameId == 8) {
            label =  c.getString(R.string.tencentweibo);
        } else if (nameId == 5) {
            label = c.getString(R.string.linkedin);
        }
        return label;
    }
}
