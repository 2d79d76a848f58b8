/*
 * Wraps android.util.Log with a shared tag prefix: d writes only when Build.TYPE is userdebug, e
 * always writes, and s writes nothing.
 */
package com.teltario.server.snm.utils;

import android.os.Build;
import android.util.Log;

public class LogUtils {

	private static final boolean DEBUG = Build.TYPE.equals("userdebug");

	public static void d(String tag, String msg) {
		if (DEBUG)
			Log.d("SocialNetworkService - " + tag, msg);
	}

	public static void s(String tag, String msg) {
	}

	public static void e(String tag, String msg) {
		Log.e("SocialNetworkService - " + tag, msg);
	}
}
