/*
 * Wraps android.util.Log so that every call does nothing unless the build type is userdebug, and
 * prefixes each tag with "SNEngine-" plus the caller. Printf-style messages are formatted with one
 * reused Formatter per thread.
 */
package com.teltario.socialnetwork.util;

import android.os.Build;
import android.util.Log;

import java.util.Formatter;

public class LogUtils {
    public static final boolean DEBUG = Build.TYPE.equals("userdebug");
    private static String TAG = "SNEngine-";
    /**
     * Holds one formatter per thread, created on first use, so a StringBuilder is never written by
     * two threads at once.
     */
    private static final ThreadLocal<ReusableFormatter> mThreadLocalFormatter = new ThreadLocal<ReusableFormatter>() {
        protected ReusableFormatter initialValue() {
            return new ReusableFormatter();
        }
    };

    private static class ReusableFormatter {
        private Formatter mFormatter;
        private StringBuilder mBuilder;

        public ReusableFormatter() {
            mBuilder = new StringBuilder();
            mFormatter = new Formatter(mBuilder);
        }

        /**
         * Appends the formatted text to the builder, copies it out, then resets the length to zero
         * so the next call starts empty; without the reset, messages would pile up. For example
         * format("Account[%s] is exist.", "x") returns "Account[x] is exist.".
         */
        public String format(String msg, Object... args) {
            mFormatter.format(msg, args);
            String s = mBuilder.toString();
            mBuilder.setLength(0);
            return s;
        }
    }

    public static String format(String msg, Object... args) {
        ReusableFormatter formatter = mThreadLocalFormatter.get();
        return formatter.format(msg, args);
    }

    public static void debug(String caller, String msg) {
        if (DEBUG) Log.d(TAG + caller, msg);
    }

    /**
     * The format call sits inside the DEBUG check, so formatting is skipped entirely when logging
     * is off.
     */
    public static void debug(String caller, String msg, Object... args) {
        if (DEBUG) Log.d(TAG + caller, format(msg, args));
    }

    public static void d(String caller, String msg) {
        if (DEBUG) Log.d(TAG + caller, msg);
    }

    public static void d(String caller, String msg, Object... args) {
        if (DEBUG) Log.d(TAG + caller, format(msg, args));
    }

    public static void i(String caller, String msg) {
        if (DEBUG) Log.i(TAG + caller, msg);
    }

    public static void w(String caller, String msg) {
        if (DEBUG) Log.w(TAG + caller, msg);
    }

    public static void e(String caller, String msg) {
        if (DEBUG) Log.e(TAG + caller, msg);
    }
}
