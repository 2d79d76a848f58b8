/*
 * Stores and reads one boolean, the never-ask-again permission choice, in the private preferences
 * file "pref" under "pref.never.ask.again"; a value never written reads as false.
 */
package com.teltario.photoclusteringservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Utils {
	private static String TAG = Utils.class.getSimpleName();
	
	private static String PREF_NAME = "pref";
	private static String PREF_NEVER_ASK_AGAIN = PREF_NAME + ".never.ask.again";
	
	public static boolean setPermissionPref(Context context, boolean bNeverAskAgain) {
		Log.d(TAG, "setPermissionPref, bNeverAskAgain = " + bNeverAskAgain);
		
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(PREF_NEVER_ASK_AGAIN, bNeverAskAgain);
		// commit writes synchronously and returns whether the write succeeded, and this method
		// passes that result on.
		return editor.commit();
	}
	
	public static boolean getPermissionPref(Context context) {
		boolean bNeverAskAgain = false;
		
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		bNeverAskAgain = settings.getBoolean(PREF_NEVER_ASK_AGAIN, false);

		Log.d(TAG, "setPermissionPref, PREF_NEVER_ASK_AGAIN = " + bNeverAskAgain);
		
		return bNeverAskAgain;
	}
}
