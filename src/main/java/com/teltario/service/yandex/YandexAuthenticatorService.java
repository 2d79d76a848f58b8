/*
 * Bound service that hands the Yandex authenticator's binder to whoever binds, creating the
 * authenticator once in onCreate.
 */
package com.teltario.service.yandex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class YandexAuthenticatorService extends Service
{

    private YandexAuthenticator mAuthenticator;

    @Override
    public void onCreate()
    {
        mAuthenticator = new YandexAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mAuthenticator.getIBinder();
    }
}
