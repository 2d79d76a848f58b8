/*
 * Holds one static check that reads the device-wide system settings table on every call, so a
 * change takes effect without a restart.
 */
package com.teltario.socialnetwork.tracker;

import android.content.Context;
import android.provider.Settings;

public class SNSTrackerUtils {
    /**
     * The user's choice to send usage data; off unless the system setting "asus_analytics" is 1.
     */
    public static boolean getEnableAsusAnalytics(Context context) {
        return Settings.System.getInt(context.getContentResolver(), "asus_analytics", 0) == 1;
    }
}
