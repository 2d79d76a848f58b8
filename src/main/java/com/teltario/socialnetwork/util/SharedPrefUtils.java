/*
 * Persists per-account-type settings in four private SharedPreferences files: authorization data,
 * sync settings, the set of recorded account types and a single permission-check flag. Each nested
 * class owns one file. The first two build keys by appending a fixed suffix to the account type
 * string, so one file holds entries for many types side by side. Writers in the first three
 * classes commit synchronously, while the permission flag is saved with apply. Readers return a
 * default (empty string, false, -1 or an empty set) when nothing is stored.
 */
package com.teltario.socialnetwork.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SharedPrefUtils {
    public static final String TAG = SharedPrefUtils.class.getSimpleName();

    /**
     * Store/Get authorize data.
     */
    public static class AUTH_DATA {
        private static final String AUTHORIZE_DATA = "com.teltario.socialnetwork.pref.AUTH_DATA";

        private static final String SUFFIX_TOKEN = "@TOKEN";
        private static final String SUFFIX_SECRET = "@SECRET";
        private static final String SUFFIX_NAME = "@NAME";
        private static final String SUFFIX_ID = "@ID";
        private static final String SUFFIX_EXPIRE = "@EXPIRE";

        /**
         * Writes all five fields in one editor and commits them in a single step. The method is
         * synchronized on AUTH_DATA.class, which also serializes it with storeExpire and
         * storeUserID.
         */
        synchronized public static void storeAuthData(
                Context context, String type, String token, String secret, String userName, String id, String expire) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", type);

            SharedPreferences.Editor editor = settings.edit();
            // For example, type "com.teltario.zenui.account.twitter" stores its token under
            // "com.teltario.zenui.account.twitter@TOKEN".
            editor.putString(type + SUFFIX_TOKEN, token);
            editor.putString(type + SUFFIX_SECRET, secret);
            editor.putString(type + SUFFIX_NAME, userName);
            editor.putString(type + SUFFIX_ID, id);
            editor.putString(type + SUFFIX_EXPIRE, expire);
            editor.commit();
        }

        /**
         * Overwrites every field with an empty string instead of removing the keys; since the
         * getters also default to "", a cleared type reads the same as one never stored.
         */
        public static void clearAuthData(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Clear authorize data of %s.", type);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(type + SUFFIX_TOKEN, "");
            editor.putString(type + SUFFIX_SECRET, "");
            editor.putString(type + SUFFIX_NAME, "");
            editor.putString(type + SUFFIX_ID, "");
            editor.putString(type + SUFFIX_EXPIRE, "");
            editor.commit();
        }

        /**
         * Updates only the expiry key, leaving token, secret, name and ID as they were.
         */
        synchronized public static void storeExpire(Context context, String type, String expire) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", type);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(type + SUFFIX_EXPIRE, expire);
            editor.commit();
        }

        /**
         * Updates only the ID key; the other fields for the type are untouched.
         */
        synchronized public static void storeUserID(Context context, String type, String userID) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store authorize data of %s.", type);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString(type + SUFFIX_ID, userID);
            editor.commit();
        }

        /**
         * Returns [token, secret], with "" for any key that is missing.
         */
        public static String[] getAuthData(Context context, String type) {
            String[] authData = new String[2];
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            authData[0] = settings.getString(type + SUFFIX_TOKEN, "");
            authData[1] = settings.getString(type + SUFFIX_SECRET, "");
            return authData;
        }

        public static String getSecret(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            String secret = settings.getString(type + SUFFIX_SECRET, "");
            return secret;
        }

        public static String getToken(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            String token = settings.getString(type + SUFFIX_TOKEN, "");
            return token;
        }

        /**
         * Returns the stored ID unchanged; the masking below only affects the debug log line.
         */
        public static String getUserID(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            String id = settings.getString(type + SUFFIX_ID, "");
            if (LogUtils.DEBUG) { // Just for hide user ID.
                String oriUserID = id;
                if (TextUtils.isEmpty(id)) {
                    oriUserID = "not find";
                } else {
                    StringBuilder sb = new StringBuilder(oriUserID);
                    // Keeps the last five characters visible and stars the rest. A 9-character ID
                    // such as "123456789" gives hideLength 4 and logs "****56789". IDs of five
                    // characters or fewer are logged in full, since hideLength is 0.
                    int hideLength = Math.max(0, id.length() - 5);
                    char[] replaceChar = new char[hideLength];
                    Arrays.fill(replaceChar, '*');
                    sb.replace(0, hideLength, new String(replaceChar));
                    oriUserID = sb.toString();
                }
                LogUtils.d(TAG, "User ID is %s.", oriUserID);
            }

            return id;
        }

        /**
         * Logs "not find" in place of an empty name; when DEBUG is on, a non-empty name is logged
         * as stored.
         */
        public static String getName(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(AUTHORIZE_DATA, Context.MODE_PRIVATE);
            String name = settings.getString(type + SUFFIX_NAME, "");
            LogUtils.d(TAG, "User name is %s.", TextUtils.isEmpty(name) ? "not find" : name);
            return name;
        }
    }

    /**
     * Store the sync-settings.
     */
    public static class SYNC_SET {
        private static final String SYNC_SETTING = "com.teltario.socialnetwork.pref.SYNC_SET";
        private static final String SUFFIX_VALID = "@VALID";
        private static final String SUFFIX_CONTACTS = "@CONTACTS";
        private static final String SUFFIX_CANLENDER = "@CANLENDER";
        private static final String SUFFIX_REMINDER_TIME = "@REMINDER_TIME";

        /**
         * Sets the VALID flag to true along with the values, which is what checkSyncSettings later
         * reports.
         */
        synchronized public static void storeSyncSettings(Context context, String type, boolean contacts, boolean calender, long reminderTime) {
            SharedPreferences settings = context.getSharedPreferences(SYNC_SETTING, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Store sync-settings of %s.", type);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(type + SUFFIX_VALID, true);
            editor.putBoolean(type + SUFFIX_CONTACTS, contacts);
            editor.putBoolean(type + SUFFIX_CANLENDER, calender);
            editor.putLong(type + SUFFIX_REMINDER_TIME, reminderTime);
            editor.commit();
        }

        /**
         * Resets the flags to false and the reminder to -1, the same default
         * getSyncSettingReminder uses, so -1 marks both cleared and never-stored types.
         */
        public static void clearSyncSettings(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(SYNC_SETTING, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "Clear sync-settings of %s.", type);

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(type + SUFFIX_VALID, false);
            editor.putBoolean(type + SUFFIX_CONTACTS, false);
            editor.putBoolean(type + SUFFIX_CANLENDER, false);
            editor.putLong(type + SUFFIX_REMINDER_TIME, -1);
            editor.commit();
        }

        /**
         * Returns the VALID flag: true after storeSyncSettings, false after clearSyncSettings or
         * when the type was never stored.
         */
        public static boolean checkSyncSettings(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(SYNC_SETTING, Context.MODE_PRIVATE);
            boolean closed = settings.getBoolean(type + SUFFIX_VALID, false);
            LogUtils.d(TAG, "Sync-settings of %s was %smodified", type, closed ? "" : "not ");
            return closed;
        }

        public static long getSyncSettingReminder(Context context, String type) {
            SharedPreferences settings = context.getSharedPreferences(SYNC_SETTING, Context.MODE_PRIVATE);
            long reminder = settings.getLong(type + SUFFIX_REMINDER_TIME, -1);
            LogUtils.d(TAG, "Sync-settings reminder : " + reminder);
            return reminder;
        }
    }

    /**
     * Store/Get the list of account types.
     */

    public static class ACCOUNT_LIST {
        private static final String ALIVE_ACCOUNTS = "com.teltario.socialnetwork.pref.ACCOUNT_LIST";
        private static final String SUFFIX_ACCOUNTS = "@account_types";

        /**
         * Stores the whole set under one fixed key, replacing any set recorded before.
         */
        synchronized public static void recordTypeList(Context context, Set<String> list) {
            SharedPreferences settings = context.getSharedPreferences(ALIVE_ACCOUNTS, Context.MODE_PRIVATE);
            LogUtils.d(TAG, "restoreSet mAccounts size=" + list.size());

            SharedPreferences.Editor editor = settings.edit();
            editor.putStringSet(SUFFIX_ACCOUNTS, list);
            editor.commit();
        }

        /**
         * Returns a new empty set when nothing was recorded. A stored set comes straight from
         * SharedPreferences and should be copied before being changed, then written back through
         * recordTypeList.
         */
        public static Set<String> getTypeList(Context context) {
            SharedPreferences settings = context.getSharedPreferences(ALIVE_ACCOUNTS, Context.MODE_PRIVATE);
            return settings.getStringSet(SUFFIX_ACCOUNTS, new HashSet<String>());
        }
    }

    public static class PERMISSION_CHECK {
        private static final String PERMISSION_CHECK = "com.teltario.socialnetwork.pref.PERMISSION_CHECK";
        private static final String SUFFIX_CHECK_RESULT = "@Checked";

        /**
         * Uses apply, so the call returns at once and the write reaches disk in the background,
         * unlike the commit calls in the other classes.
         */
        synchronized public static void recordChecked(Context context, boolean isChecked) {
            SharedPreferences settings = context.getSharedPreferences(PERMISSION_CHECK, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(SUFFIX_CHECK_RESULT, isChecked);
            editor.apply();
        }

        /**
         * Defaults to false until recordChecked has stored a value.
         */
        public static boolean isChecked(Context context) {
            SharedPreferences settings = context.getSharedPreferences(PERMISSION_CHECK, Context.MODE_PRIVATE);
            return settings.getBoolean(SUFFIX_CHECK_RESULT, false);
        }
    }
}
