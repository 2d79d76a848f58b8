/*
 * Builds a MediaStore sort clause that orders items by capture time, falling back to modification
 * time, and checks whether an application package is installed by scanning the
 * installed-application list.
 */
package com.teltario.photoclusteringservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public final class DBUtils {

	public static String chronologicalSortOrder(boolean newest) {
		String direction = (newest) ? " DESC" : " ASC";

		// When datetaken is missing, fall back to date_modified (seconds) converted to milliseconds
		String sortByDate = "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end";
		// Example: newest=true gives the date expression plus " DESC, _id DESC"; the _id key
		// orders items that share a timestamp.
		String sort = sortByDate + direction + ", _id" + direction;
		return sort;
	}

    public static boolean isWeatherTimeExisted(Context ctx) {
        return isPackageExisted(ctx, "com.teltario.weathertime");
    }

    public static boolean isPackageExisted(Context ctx, String targetPackage) {
        boolean isExisted = false;
        final PackageManager pm = ctx.getPackageManager();
        // Every installed application is compared by exact package name; false is returned when
        // none matches.
        List<ApplicationInfo> packageInfos = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packageInfos) {
            if(packageInfo.packageName.equals(targetPackage)) {
                isExisted = true;
                break;
            }
        }

        return isExisted;
    }
}
