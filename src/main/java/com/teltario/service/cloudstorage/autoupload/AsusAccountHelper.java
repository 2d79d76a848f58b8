/*
 * Binds to a remote account service and forwards its token results to one overridable hook.
 * onActivityCreated binds through an explicit intent, and on connection the binder proxy is stored
 * in mService and HandleTokenRequest gets a bind-success bundle. login and refreshAuthToken pass a
 * fresh AsusAccountCallback to the service. That callback turns the returned map into a string
 * Bundle and posts it to the handler, which calls HandleTokenRequest again. Binding must finish
 * before login or refresh can reach the service.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.AccountAuthenticator.helper.IAsusAccountCallback;
import com.teltario.service.AccountAuthenticator.helper.IAsusAccountHelper;

import java.util.Iterator;
import java.util.Map;

public class AsusAccountHelper {

    private String TAG = "AsusAccountHelper";

    protected Context mContext;

    IAsusAccountHelper mService;

    /**
     * mService is set here and cleared on disconnect; login and refreshAuthToken read it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
            IBinder service) {

            mService = IAsusAccountHelper.Stub.asInterface(service);

            // Bind success goes through the same hook as token results, with TOKEN_ACTION_COMMAND
            // set to "bind_asus_account_success".
            Bundle b = new Bundle();
            b.putString("TOKEN_ACTION_COMMAND", "bind_asus_account_success");
            HandleTokenRequest(b);
        }

        public void onServiceDisconnected(ComponentName className) {

            mService = null;
        }
    };

    public AsusAccountHelper(Context context) {

        mContext = context;
    }

    public void onActivityCreated() {

        try {
            // The action string is the interface's fully qualified class name, made explicit
            // before binding.
            Intent intent = new Intent(IAsusAccountHelper.class.getName());
            Intent expIntent = ConstantValues.createExplicitFromImplicitIntent(mContext, intent);
            mContext.bindService(expIntent, mConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } catch (Exception e) {
            Log.e(TAG, "onActivityCreated Exception");
        }
    }

    public void onDestroy() {

        try {
            // Android throws IllegalArgumentException when unbinding a connection that was never
            // bound; it is caught and logged here.
            if (mConnection != null)
                mContext.unbindService(mConnection);
        } catch (Exception e) {
            Log.e(TAG, "onDestroy Exception");
        }
    }

    public void login(String accountType, String authTokenType) {

        try {

            // While mService is null the request is only logged, not queued or retried.
            if (mService != null) {
                mService.login(accountType, authTokenType, new AsusAccountCallback());
            } else {
                Log.e(TAG, "login void mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void refreshAuthToken(String accountType, String authTokenType) {

        try {

            if (mService != null) {
                mService.refreshAuthToken(accountType, authTokenType, new AsusAccountCallback());
            } else {
                Log.e(TAG, "refreshAuthToken mService is null");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The no-argument Handler uses the Looper of the thread that builds this helper, so callbacks
     * arriving on a binder thread reach HandleTokenRequest on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            Bundle bnd = msg.getData();
            HandleTokenRequest(bnd);
        }
    };

    /**
     * Does nothing here; subclasses override it to receive the bind notice and every token result.
     */
    protected void HandleTokenRequest(Bundle data) {

    }

    public class AsusAccountCallback extends IAsusAccountCallback.Stub {

        @SuppressWarnings({
            "rawtypes", "unchecked"
        })
        @Override
        public void onTokenResult(Map data) {

            Bundle bnd = new Bundle();
            Iterator keySetIterator = data.keySet().iterator();
            while (keySetIterator.hasNext()) {
                Object key = keySetIterator.next();
                // Keys and values are stored through toString(), so a map entry expires=3600
                // becomes the string "3600".
                bnd.putString(key.toString(), data.get(key).toString());
            }

            Message msg = Message.obtain();
            msg.setData(bnd);
            msg.what = 1;

            handler.sendMessage(msg);
        }
    }
}
