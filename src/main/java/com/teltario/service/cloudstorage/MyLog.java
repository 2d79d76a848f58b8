/*
 * Wraps android.util.Log so that d, w and e all write at verbose level. A message is written only
 * when needToBePrivate is true and DEBUG is set. The two-argument forms pass true, so they always
 * log.
 */
package com.teltario.service.cloudstorage;

import android.util.Log;

/**
 * Helper for logging
 */
public class MyLog {
	public static final boolean DEBUG;

	static {
		// ro.debuggable is read, but logging stays enabled on every build type
		System.getProperty("ro.debuggable", "0").equals("1");
		DEBUG = true;
	}

	public static void d(String TAG2, String string) {
		d(TAG2, string, true);
	}

	public static void d(String TAG2, String string, boolean needToBePrivate) {
		// Passing false suppresses the message even though DEBUG is always true.
		if (needToBePrivate && DEBUG) {
			Log.v(TAG2, string);
		}
	}

	public static void w(String TAG2, String string) {
		w(TAG2, string, true);
	}

	public static void w(String TAG2, String string, boolean needToBePrivate) {
		if (needToBePrivate && DEBUG) {
			Log.v(TAG2, string);
		}
	}

	public static void e(String TAG2, String string) {
		e(TAG2, string, true);
	}

	public static void e(String TAG2, String string, boolean needToBePrivate) {
		if (needToBePrivate && DEBUG) {
			Log.v(TAG2, string);
		}
	}
}
