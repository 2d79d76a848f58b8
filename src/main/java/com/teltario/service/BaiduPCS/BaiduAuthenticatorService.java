/*
 * The system binds this service to reach the authenticator. onCreate builds a single
 * BaiduAuthenticator, so every onBind returns the binder of that same instance.
 */
package com.teltario.service.BaiduPCS;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hosts the BaiduAuthenticator for AccountManager. */
public class BaiduAuthenticatorService extends Service {
    private BaiduAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new BaiduAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
