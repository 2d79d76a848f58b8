/*
 * Static helpers for the Plurk login: app credentials, a device-id query fragment, checks on
 * whether the official Plurk app and a Google account are present, and a way to open the app's
 * store page.
 */
package com.teltario.socialnetwork.plurk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;

public class PlurkUtils {
    private static final String TAG = PlurkUtils.class.getSimpleName();
    /**
     * This returns a query fragment, not a bare id: serial ABC and model X1 give &deviceid=ABC-X1,
     * ready to append to a URL.
     */
    public static String getUniqueDeviceId() {
		String buildSERIAL = Build.SERIAL;
		String model = Build.MODEL;
		String ret = String.format("&deviceid=%s-%s", buildSERIAL, model);
		return ret;
	}
	
	public static String getAppKey() {
		return "YOUR_PLURK_APP_KEY";
	}
	
	public static String getAppSecret() {
		return "YOUR_PLURK_APP_SECRET";
	}

	/**
	 * The result is false only when the package manager reports the package as unknown; a disabled
	 * install still counts as installed.
	 */
	public static boolean isPlurkOfficialInstalled(Context context) {
	    PackageManager pm = context.getPackageManager();
	    boolean installed;
	    try {
	    	pm.getPackageInfo("com.plurk.android", PackageManager.GET_ACTIVITIES);
	        installed = true;
	    } catch (PackageManager.NameNotFoundException e) {
	        installed = false;
	        LogUtils.d(TAG, "Plurk package not found...");
	    }
	    return installed;
	}
	
	/**
	 * Unlike isPlurkOfficialInstalled, this also requires the app to be enabled; a missing package
	 * gives false.
	 */
	public static boolean isPlurkOfficialEnable(Context context){
		PackageManager packageManager=context.getPackageManager();
        ApplicationInfo ai;
		boolean isEnable = false;
		try {
			ai = packageManager.getApplicationInfo("com.plurk.android", 0);
			isEnable = ai.enabled;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		LogUtils.d(TAG, "isPlurkOfficialEnable="+isEnable);
		return isEnable;
	}
	
	public static boolean isExistGoogleAccount(Context context) {
		// The result is true when AccountUtils finds an account of type com.google.
		return AccountUtils.getAccount(context, "com.google") != null;
	}
	
	public static void triggerGooglePlay(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.plurk.android"));
	    // NEW_TASK is needed because the caller may pass a context that is not an activity.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(intent);
	}
}
