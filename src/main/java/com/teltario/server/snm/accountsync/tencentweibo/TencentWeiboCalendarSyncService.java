/*
 * Builds a new TencentWeiboCalendarSyncAdapter with the application context and autoInitialize
 * true on every onBind, and returns its sync binder; nothing is kept between binds.
 */
package com.teltario.server.snm.accountsync.tencentweibo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts TencentWeiboCalendarSyncAdapter for the system's sync manager.
 */
public class TencentWeiboCalendarSyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        TencentWeiboCalendarSyncAdapter syncAdapter = new TencentWeiboCalendarSyncAdapter(getApplicationContext(), true);
        return syncAdapter.getSyncAdapterBinder();
    }
}
