/*
 * Thin static wrappers over android.os.SystemProperties for reading values. isUserDebug compares
 * ro.build.type with "userdebug", so any other build type, or an unset one, gives false.
 */
package com.teltario.photoclusteringservice;

import android.os.SystemProperties;

/** Reads the device's system properties. */
public class AsusSystemProperties {

    public static String get(String key) {
        return SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return SystemProperties.get(key, def);
    }

    public static boolean isUserDebug() {
        return "userdebug".equals(SystemProperties.get("ro.build.type"));
    }
}
