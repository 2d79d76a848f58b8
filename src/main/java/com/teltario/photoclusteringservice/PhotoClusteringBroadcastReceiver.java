/*
 * Routes broadcasts to the data sync service or the clustering service. On Android M and later, a
 * permission-query action may open a permission activity for missing permissions and then stops,
 * and any other action is dropped unless five location, storage and calendar permissions are all
 * granted. New picture, new video and sync-complete actions schedule clustering ten seconds later
 * through one shared PendingIntent, or start sync when it has not run and ignore_preference is
 * false; any other action starts clustering directly once synced, otherwise sync.
 */
package com.teltario.photoclusteringservice;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

public class PhotoClusteringBroadcastReceiver extends BroadcastReceiver {
    /**
     * Created once per process and reused, so each alarm set below replaces the previous one
     * rather than adding another.
     */
    private static PendingIntent mPendingIntent = null;
    private final String TAG = "PhotoClusteringBroadcastReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (null != intent) {
            Log.d(TAG, ">>>>>" + intent.getAction());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if("com.teltario.photoclusteringservice.azs.query.permission".equals(intent.getAction())) {
                    // Skipped when Utils.getPermissionPref returns true; only permissions in
                    // PCS_PERMISSIONS that are not granted go to the activity, and when none are
                    // missing no activity starts.
                    if(!Utils.getPermissionPref(ctx)) {
                    ArrayList<String> needPermissions = new ArrayList<String>();
                    for(String per: PCSPermissionActivity.PCS_PERMISSIONS) {
                        if(ContextCompat.checkSelfPermission(ctx,per) != PackageManager.PERMISSION_GRANTED) {
                            Log.d(TAG, "Need permission:"+per);
                            needPermissions.add(per);
                        }
                    }
                    if(!needPermissions.isEmpty()) {
                        Intent i = new Intent(ctx, PCSPermissionActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("azs_request_permissions_key",needPermissions);
                        ctx.startActivity(i);
                    }
                  }
                  // This action never goes on to start sync or clustering.
                  return;
                }
                if (ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED ||
                        ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                                PackageManager.PERMISSION_GRANTED ||
                        ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED ||
                        ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED ||
                        ctx.checkSelfPermission(Manifest.permission.READ_CALENDAR) !=
                                PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, ">> permission not granted, return");
                    return;
                }
            }
            Intent imageClusteringService = new Intent(ctx, ImageClusteringService.class);
            if ("android.hardware.action.NEW_PICTURE".equals(intent.getAction())
                    || "android.hardware.action.NEW_VIDEO".equals(intent.getAction())
                    || "com.teltario.photoclusteringservice.azs.synccomplete".equals(intent.getAction())) {
                boolean ignorePreference = intent.getBooleanExtra("ignore_preference", false);
                Log.d(TAG, "ignore preference: " + ignorePreference);
                // The ignore_preference extra lets a sender bypass the sync check and go straight
                // to scheduling.
                if (!ignorePreference && !isWhatsNextDBSynced(ctx)) {
                    Log.d(TAG, "start sync service 01");
                    Intent syncService = new Intent(ctx, SyncDataService.class);
                    ctx.startService(syncService);
                } else {
                    if (null == mPendingIntent) {
                        mPendingIntent = PendingIntent.getService(ctx, 0x1, imageClusteringService, PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    AlarmManager arMgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

                    // Example: pictures at 0, 4 and 8 seconds each reset the alarm, so clustering
                    // runs once, no earlier than 18 seconds after the first; RTC does not wake a
                    // sleeping device.
                    arMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10 * 1000,
                            mPendingIntent);

                    Log.i(PhotoClusteringBroadcastReceiver.class.getName(), "Reset photoclustering service alarm");
                }


            } else {
                // Any other action starts clustering immediately, with no delay and no
                // ignore_preference check, once sync has run.
                if (isWhatsNextDBSynced(ctx)) {
                    ctx.startService(imageClusteringService);
                } else {
                    Log.d(TAG, "start sync service 02");
                    Intent syncService = new Intent(ctx, SyncDataService.class);
                    ctx.startService(syncService);
                }
            }

        }
    }

    private boolean isWhatsNextDBSynced(Context ctx) {
        // Reads hasBeenSynced from the private "sync_preference" file, false until something
        // stores true.
        boolean isDBSynced =  ctx.getSharedPreferences("sync_preference", Context.MODE_PRIVATE).getBoolean("hasBeenSynced", false);
        Log.d(TAG, "has been synced: " + isDBSynced);
        return isDBSynced;
    }
}
