/*
 * The system binds this service to reach the authenticator. onCreate builds a single
 * SDAuthenticator, so every onBind returns the binder of that same instance.
 */
package com.teltario.service.OneDriveAuthenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Hosts the SDAuthenticator for AccountManager. */
public class SDAuthenticatorService extends Service {
    private SDAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        mAuthenticator = new SDAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
