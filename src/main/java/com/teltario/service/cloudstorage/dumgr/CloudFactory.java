/*
 * Maps integer cloud types to one lazily built CloudBase manager each, cached in a static
 * SparseArray so that every caller gets the same instance for a type. getCloud is the only path
 * that builds managers; getClouds walks types 2 to 9 through it and so builds any that do not
 * exist yet. getAppType stands apart from the cache and only asks the package manager whether a
 * package is a system app.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

/**
 * One transfer manager per cloud type. A cloud's manager is added to create() when its manager
 * joins the build.
 */
public class CloudFactory {
    /**
     * Read and written only inside the synchronized getCloud, and it holds only non-null managers.
     */
    private static final SparseArray<CloudBase> sClouds = new SparseArray<CloudBase>();

    /** The manager of a cloud type, created on first use; null for a type without a manager. */
    public static synchronized CloudBase getCloud(int type) {
        CloudBase cloud = sClouds.get(type);
        if (cloud == null) {
            cloud = create(type);
            // A null from create is not stored, so an unknown type is looked up again on every
            // call.
            if (cloud != null) {
                sClouds.put(type, cloud);
            }
        }
        return cloud;
    }

    private static CloudBase create(int type) {
        // Types 2 to 9 each have a manager; 0, 1, negative values and anything above 9 give null.
        switch (type) {
        case 2:
            return new GoogleDrive();
        case 3:
            return new DropBox();
        case 4:
            return new SkyDrive();
        case 7:
            return new BaiDuPCS();
        case 8:
            return new AuCloud();
        case 5:
            return new AsusWebStorage();
        case 6:
            return new HomeCloud();
        case 9:
            return new Yandex();
        default:
            return null;
        }
    }

    /** The managers of all cloud types (2 to 9) that have one. */
    static java.util.List<CloudBase> getClouds() {
        java.util.List<CloudBase> clouds = new java.util.ArrayList<CloudBase>();
        // The range must cover every case of create, or that manager never takes part in init,
        // reconnect or media events.
        for (int type = 2; type <= 9; type++) {
            CloudBase cloud = getCloud(type);
            if (cloud != null) {
                clouds.add(cloud);
            }
        }
        return clouds;
    }

    /**
     * The kind of the requesting app, kept with its task group: 1 a system app, 0 another
     * installed app, -1 an unknown one.
     */
    public static int getAppType(Context context, String appName) {
        if (appName == null) {
            return -1;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(appName, 0);
            // FLAG_SYSTEM set gives 1; a package the package manager does not know gives -1
            // through the catch.
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? 1 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
