/*
 * Static helpers for the Facebook integration: picking an app ID from the device serial, checking
 * the granted session permissions, probing the official Facebook app package, opening its store
 * page, and keeping a gallery provider row in step with the login state. getAppID builds on
 * getHwGroup. The two package checks share the same signature comparison but differ in whether
 * they also demand a minimum version. No method keeps state between calls.
 */
package com.teltario.socialnetwork.facebook.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.facebook.Session;

import java.util.List;

public class FacebookUtils {
    private static final String TAG = FacebookUtils.class.getSimpleName();

    /** Index number map for generate group */
    final static String[] mapIndex = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c",
            "d", "e", "f", "g", "h", "i", "j", "k", "l", "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z" };

    /**
     * Get the group number of hardware
     *
     * @return group number of hardware
     */
    public static int getHwGroup() {
        // The position of the matching character is the group, so digits map to 0–9 and letters to
        // 10–35; for example, a serial ending in "C" is lowercased to "c" and gives 12. A serial
        // ending in any other character keeps the default 0, the same group as one ending in "0".
        int group = 0;
        String serial = Build.SERIAL;
        for (int i = 0; i < mapIndex.length; i++) {
            // Each entry is one character long, so endsWith only tests the serial's last character
            // and at most one entry can match.
            if (serial.toLowerCase().endsWith(mapIndex[i])) {
                group = i;
                break;
            }
        }
        return group;
    }

    /**
     * Get the Facebook App ID allocated by group
     *
     * @return App ID
     */
    public static String getAppID() {
        // The modulo spreads the 36 groups over however many IDs exist; with four IDs, for
        // instance, group 12 gives index 0 and group 35 gives index 3.
        int appIDindex = getHwGroup() % FacebookEngineInfo.APP_IDs.length;
        return FacebookEngineInfo.APP_IDs[appIDindex];
    }

    public static boolean AreAllPermissionsAgreed() {
        // An active session must be set before calling; the method does not check for one.
        List<String> permissions = Session.getActiveSession().getPermissions();
        // One flag per required permission, set when the granted list holds that exact string.
        // Extra granted permissions are ignored, and a duplicate grant just sets the same flag
        // again.
        boolean[] checkPermissions = new boolean[FacebookEngineInfo.PERMISSIONS_ALL.length];
        boolean result = false;
        int queryPermissionNums = permissions.size();
        // mark each required permission that the session has granted
        for (int i = 0; i < FacebookEngineInfo.PERMISSIONS_ALL.length; i++) {
            checkPermissions[i] = false;
            for (int j = 0; j < queryPermissionNums; j++) {
                if (permissions.get(j).equals(FacebookEngineInfo.PERMISSIONS_ALL[i])) {
                    checkPermissions[i] = true;
                }
            }
        }

        // True only when every flag is set. With required {"a","b"} and granted {"b","c"}, the
        // flag for "a" stays false and the result is false. An empty required list yields true.
        result = true;
        for (int i = 0; i < FacebookEngineInfo.PERMISSIONS_ALL.length; i++) {
            if (!checkPermissions[i]) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Check the official Facebook app is installed with a supported version.
     *
     * @param mContext
     * @return true if available, false if not.
     */
    public static boolean isFBOfficialAvailable(final Context mContext) {
        // Same package lookup as isFBOfficialInstalled, but a matching signature only counts when
        // the installed version code is at least the fixed minimum. An older signed build is
        // logged and reported as unavailable.
        boolean isInstalled = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.facebook.katana",
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            // The loop stops at the first signature equal to the fixed certificate string, so a
            // package signed only by other certificates leaves the result false.
            for (Signature signature : signatures) {
                if (signature.toCharsString().equals("30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2")) {
                    if (pi.versionCode >= 5467762) {
                        isInstalled = true;
                    } else {
                        LogUtils.d(TAG, "Unavailable version Code = " + pi.versionCode);
                    }
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            // Reached both when the package is absent and on a NullPointerException, such as a
            // null signatures array; either way the result stays false.
            LogUtils.d(TAG, "FB packag not found...");
        }
        return isInstalled;
    }

    /**
     * Check this SNS app is installed or not.
     *
     * @param mContext
     * @return true is installed, false is not.
     */
    public static boolean isFBOfficialInstalled(final Context mContext) {
        // Accepts any version of the package as long as one of its signatures matches the fixed
        // certificate string; the version check made in isFBOfficialAvailable is not applied here.
        boolean isInstalled = false;
        PackageManager pm = mContext.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo("com.facebook.katana",
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = pi.signatures;
            for (Signature signature : signatures) {
                if (signature.toCharsString().equals("30820268308201d102044a9c4610300d06092a864886f70d0101040500307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e3020170d3039303833313231353231365a180f32303530303932353231353231365a307a310b3009060355040613025553310b3009060355040813024341311230100603550407130950616c6f20416c746f31183016060355040a130f46616365626f6f6b204d6f62696c653111300f060355040b130846616365626f6f6b311d301b0603550403131446616365626f6f6b20436f72706f726174696f6e30819f300d06092a864886f70d010101050003818d0030818902818100c207d51df8eb8c97d93ba0c8c1002c928fab00dc1b42fca5e66e99cc3023ed2d214d822bc59e8e35ddcf5f44c7ae8ade50d7e0c434f500e6c131f4a2834f987fc46406115de2018ebbb0d5a3c261bd97581ccfef76afc7135a6d59e8855ecd7eacc8f8737e794c60a761c536b72b11fac8e603f5da1a2d54aa103b8a13c0dbc10203010001300d06092a864886f70d0101040500038181005ee9be8bcbb250648d3b741290a82a1c9dc2e76a0af2f2228f1d9f9c4007529c446a70175c5a900d5141812866db46be6559e2141616483998211f4a673149fb2232a10d247663b26a9031e15f84bc1c74d141ff98a02d76f85b2c8ab2571b6469b232d8e768a7f7ca04f7abe4a775615916c07940656b58717457b42bd928a2")) {
                    isInstalled = true;
                    break;
                }
            }
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            LogUtils.d(TAG, "FB packag not found...");
        }
        return isInstalled;
    }

    /**
     * Check this SNS app is enabled or not.
     *
     * @param context
     * @return true is enabled, false is not.
     */
    public static boolean isFBOfficialEnable(final Context context) {
        boolean isEnable = false;
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 is enough because only the enabled field is read; a missing package is
            // printed and treated as disabled.
            ApplicationInfo appInfo = pm.getApplicationInfo("com.facebook.katana", 0);
            isEnable = appInfo.enabled;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
            isEnable = false;
        }
        LogUtils.d(TAG, "isFBOfficialEnable=" + isEnable);
        return isEnable;
    }

    /**
     * Check if there is any google account in this phone.
     *
     * @param mContext
     * @return Exist is true, not exist is fasle.
     */
    public static boolean isExistGoogleAccount(final Context mContext) {
        // Any account of type "com.google" is enough; only whether the lookup returns null
        // matters.
        Account account = AccountUtils.getAccount(mContext, "com.google");
        if (account != null) {
            return true;
        }
        return false;
    }

    /**
     * Trigger Google play and then show the current SNS app download page.
     *
     * @param mContext
     */
    public static void triggerGooglePlay(final Context mContext) {
        try {
            // NEW_TASK is set because the caller may pass a non-Activity context. Any failure to
            // start the activity, such as no app handling market URIs, is printed and swallowed.
            final Intent googlePlayIntent = new Intent("android.intent.action.VIEW");
            googlePlayIntent.setData(Uri.parse("market://details?id=com.facebook.katana"));
            googlePlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(googlePlayIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconciles the gallery provider's cloud state table with isLogin. A matching row is deleted
     * when logged out, and a new row is inserted from the account when logged in. Nothing is
     * written when the two already agree.
     */
    public static void syncGalleryDB(final Context context, boolean isLogin, final Account account) {

        Uri databaseUri = Uri.parse("content://com.teltario.gallery.cloud.provider/cloud_state_table");
        // Keep the gallery's cloud state row for Facebook in step with the login state
        String selection = "cloud_type" + " = ?";
        String[] selectionArgs = new String[] { "com.facebook.auth.login" };

        boolean isGalleryExist = false;
        Cursor c = null;
        ContentResolver cr = context.getContentResolver();
        try {
            // The cursor is only used for its row count and is closed in finally, so a query that
            // throws still releases it; a null cursor counts as no row.
            c = cr.query(databaseUri, null, selection, selectionArgs, null);
            isGalleryExist = (c != null && c.getCount() > 0);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        LogUtils.d(TAG, "is Login ? " + isLogin + " | is Gallery Exist ? " + isGalleryExist);
        // Of the four cases, logged in with a row and logged out without one need no change. For
        // example, isLogin true with no row takes the insert branch.
        if (isLogin != isGalleryExist) {
            try {
                if (isGalleryExist) {
                    cr.delete(databaseUri, selection, selectionArgs);
                } else {
                    if (account != null) {
                        ContentValues cv = new ContentValues();
                        // The inserted row takes its type and name from the account passed in.
                        // With a null account nothing is inserted, and the mismatch remains for
                        // the next call to find.
                        cv.put("cloud_type", account.type);
                        cv.put("account_name", account.name);
                        cr.insert(databaseUri, cv);
                    } else {
                        LogUtils.d(TAG, "FB account is null but SNS is login state...");
                    }
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException from the delete or insert is printed and ignored,
                // leaving the table as it was.
                e.printStackTrace();
            }
        }
    }
}
