/*
 * Exposes a bound-service Binder whose calls forward account and token requests to one shared
 * TokenUtils instance. Each call that takes a callback first registers it with TokenUtils and then
 * delegates, and onDestroy clears every registered callback. getAvailableCloud does not use
 * TokenUtils; it reads names straight from a content provider. mTokenUtils is set in onCreate,
 * which the system runs before onBind, so the stub's methods can rely on it.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class TokenHelperService extends Service {
    /**
     * Set from TokenUtils.getInstance in onCreate and null before that; every stub method goes
     * through it.
     */
    TokenUtils mTokenUtils;

    /**
     * One Binder instance, returned from onBind to every client, so all bindings share it and the
     * TokenUtils behind it.
     */
    IAsusAccountHelper.Stub stub = new IAsusAccountHelper.Stub() {

        @Override
        public boolean isLogin(String accountType) throws RemoteException {
            return mTokenUtils.hasAccount(accountType);
        }

        @Override
        public void login(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
            // The callback is registered before the request starts, so TokenUtils holds it for the
            // whole request, and cleanCallbacks in onDestroy can release it.
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.login(accountType, tokenType, callback);
        }

        @Override
        public void getAuthToken(String accountType, String tokenType, IAsusAccountCallback callback) throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.getAuthToken(accountType, tokenType, callback);
        }

        @Override
        public void getAuthTokenByName(String accountName, String accountType, String tokenType,
                IAsusAccountCallback callback) throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.getAuthTokenByName(accountName, accountType, tokenType, callback);
        }

        @Override
        public void removeCallback(IAsusAccountCallback callback) throws RemoteException {
        }

        @Override
        public void invalidateAuthToken(String accountType, String tokenType) throws RemoteException {
            // Takes no callback, so nothing is registered for this call.
            mTokenUtils.invalidateAuthToken(accountType, tokenType);
        }

        @Override
        public void refreshAuthToken(String accountType, String tokenType, IAsusAccountCallback callback)
                throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.refreshAuthToken(accountType, tokenType, callback);
        }

        @Override
        public void refreshAuthTokenByName(String accountName, String accountType, String tokenType,
                IAsusAccountCallback callback) throws RemoteException {
            mTokenUtils.registerCallBack(callback);
            mTokenUtils.refreshAuthTokenByName(accountName, accountType, tokenType, callback);
        }

        @Override
        public List<String> getAvailableCloud() throws RemoteException {
            // Reads column 0 of each row as one cloud name; a null cursor gives an empty list,
            // never null.
            Uri cloudsUri = Uri.parse("content://com.teltario.service.account.clouds/available");
            Cursor cursor = getContentResolver().query(cloudsUri, null, null, null, null);
            List<String> client = new ArrayList<String>();
            if (cursor != null) {
                while(cursor.moveToNext()){
                    String str = cursor.getString(0);
                    client.add(str);
                }
                cursor.close();
            }

            return client;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mTokenUtils = TokenUtils.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Registered client callbacks are dropped before the service goes away.
        mTokenUtils.cleanCallbacks();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return stub;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
