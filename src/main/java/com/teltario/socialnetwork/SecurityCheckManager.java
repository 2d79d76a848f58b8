/*
 * Gives provider and service entry points one static check to run on each incoming call. It reads
 * the caller's identity from Binder, and outside a binder transaction that identity is this
 * process's own uid, so the check then passes.
 */
package com.teltario.socialnetwork;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

/**
 * Decides whether the caller of the current binder call may use the social-network provider or
 * service. Calls from this app (its own uid) are always allowed; another app must hold the
 * permission of the PermissionType, which the manifest declares with signature protection.
 */
public class SecurityCheckManager {

    public enum PermissionType {
        READ_PROVIDER("com.teltario.socialnetwork.permission.READ_PROVIDER"),
        WRITE_PROVIDER("com.teltario.socialnetwork.permission.WRITE_PROVIDER"),
        ACCESS_SERVICE("com.teltario.socialnetwork.permission.ACCESS_SERVICE");

        /**
         * Permission string the constant carries; only checkPermission reads it.
         */
        private final String mPermission;

        PermissionType(String permission) {
            mPermission = permission;
        }
    }

    public static boolean checkPermission(Context context, PermissionType type) {
        final int uid = Binder.getCallingUid();
        if (uid == Process.myUid()) {
            return true;
        }
        // The check is made against the calling pid and uid, so only the other app's own grants
        // count.
        return context.checkPermission(type.mPermission, Binder.getCallingPid(), uid)
                == PackageManager.PERMISSION_GRANTED;
    }
}
