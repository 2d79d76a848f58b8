/*
 * Holds one signed-in user's identity and tokens, and owns that user's task runner, device cache
 * and per-device connections, all created together with the context. exit tears these down in
 * turn. getHttpClient lazily builds the single HTTPS client that the device requests share, and
 * builds it again after exit.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.Handler;

import com.teltario.service.cloudstorage.homecloud.usertask.Download;

import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/** One signed-in HomeCloud user: the token, the devices, the tunnels to them and the running tasks. */
public class UserContext {
    private final Context mContext;
    private final String mUserId;
    /**
     * GetDeviceList sends this together with the user id.
     */
    private final String mUserTicket;
    /**
     * Replaceable through setAppToken; getDeviceId always reads the current token.
     */
    private AppToken mAppToken;
    private String mToken;
    private Handler mRemoteStorageServiceMessenger;
    /**
     * The managers' constructors only store this reference, so building them before the
     * constructor body sets the other fields does not affect them.
     */
    private final UserTaskManager mTaskManager = new UserTaskManager();
    private final HcDeviceManager mDeviceManager = new HcDeviceManager(this);
    private final HcConnectionManager mConnectionManager = new HcConnectionManager(this);
    /**
     * Built on first use and dropped by exit; guarded by this object's lock.
     */
    private HttpClient mHttpClient;

    public UserContext(Context context, String userId, String userTicket, AppToken appToken) {
        mContext = context;
        mUserId = userId;
        mUserTicket = userTicket;
        mAppToken = appToken;
    }

    public Context getContext() {
        return mContext;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    public void setmRemoteStorageServiceMessenger(Handler handler) {
        mRemoteStorageServiceMessenger = handler;
    }

    public ITaskMananger getTaskMananger() {
        return mTaskManager;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getUserTicket() {
        return mUserTicket;
    }

    /** This phone's own id on the NAT service. */
    public String getDeviceId() {
        return mAppToken.getDeviceId();
    }

    public AppToken getAppToken() {
        return mAppToken;
    }

    public void setAppToken(AppToken appToken) {
        mAppToken = appToken;
    }

    public HcConnectionManager getConnectionManager() {
        return mConnectionManager;
    }

    public HcDeviceManager getDeviceMananger() {
        return mDeviceManager;
    }

    public void exit() {
        // Cancels the tasks first, then drops the connections, then shuts down the client. The
        // shutdown runs under the lock, so getHttpClient never returns a client that is being shut
        // down, and it builds a fresh one afterwards.
        mTaskManager.exit();
        mConnectionManager.exit();
        synchronized (this) {
            if (mHttpClient != null) {
                mHttpClient.getConnectionManager().shutdown();
                mHttpClient = null;
            }
        }
    }

    /** The client of the device requests: HTTPS through the tunnel, as Download builds its own. */
    public synchronized HttpClient getHttpClient() throws HcOperationException {
        if (mHttpClient == null) {
            try {
                KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // A KeyStore must be loaded before use; a null stream and null password give an
                // empty store of the default type.
                trustStore.load(null, null);
                SSLSocketFactory sf = new Download.MySSLSocketFactory(trustStore);
                // Host names are checked with the browser-compatible rules.
                sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                // Plain http goes on port 80, and https goes through the custom factory on port
                // 443.
                schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", sf, 443));
                BasicHttpParams params = new BasicHttpParams();
                // A request fails after 30 s without a connection, or after 30 s of silence while
                // reading.
                HttpConnectionParams.setConnectionTimeout(params, 30000);
                HttpConnectionParams.setSoTimeout(params, 30000);
                // ThreadSafeClientConnManager lets concurrent tasks share this one client.
                mHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemeRegistry), params);
            } catch (Exception e) {
                throw new HcOperationException(6003, e.toString());
            }
        }
        return mHttpClient;
    }
}
