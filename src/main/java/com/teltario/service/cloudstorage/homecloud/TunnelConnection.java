/*
 * Tracks one tunnel from this device to a remote device: its index-paired local and remote ports,
 * a numeric connection state, a call id, cancel and started flags, and a cached API configuration
 * fetched through the tunnel. Public getters only read this state, and every private setter is
 * reached only through the nested Friend class, which only TunnelConnectionManager can
 * instantiate. getApiConfig requests a token over the tunnel's second local port and caches it
 * until it is within an hour of expiry, giving callers field-by-field copies.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.natapi.SrvPort;
import com.teltario.service.cloudstorage.homecloud.request.ObtainToken;
import com.teltario.service.cloudstorage.homecloud.request.ObtainTokenResult;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.google.api.client.util.DateTime;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import net.yostore.aws.api.ApiConfig;

public class TunnelConnection {

    private static final boolean DBG = HcConstants.DBG;

    private UserContext mUserContext =null;
    private String mUserId =null;

    private String mDeviceId =null;
    private String mToDeviceId=null;
    private String[] mLocalPort=null;
    private String[] mRemotePort=null;
    private long mCreatedTime =0;
    private ApiConfig mApiConfig=null;

    // 0 none, 1 waking up, 2 calling, 3 connected, -1 error
    private AtomicInteger mState = null;

    /**
     * Starts at -1 and keeps that value until the manager calls setConnectionCallId.
     */
    private AtomicInteger mCallId = null;

    private AsyncTask<Void, Void, Boolean> mWakingUpTask=null;

    /**
     * Volatile so flag changes made by the manager are seen by threads polling isCancel and
     * isStartedToConnection without locking.
     */
    private volatile boolean mIsCancel = false;
    private volatile boolean mIsStartedToConnect = false;


    /**
     * The local device id comes from the user context, and the two port arrays are kept as given
     * and read as index-aligned pairs.
     */
    public TunnelConnection(UserContext usercontext,String userid,String toDeviceId,String[] localPort,String[] remotePote){
        super();

        mUserContext =usercontext;
        mUserId=userid;

        mDeviceId = usercontext.getDeviceId();

        mToDeviceId = toDeviceId;
        mLocalPort = localPort;
        mRemotePort = remotePote;

        mCreatedTime= System.currentTimeMillis();

        mState = new AtomicInteger(0);

        mCallId= new AtomicInteger(-1);

        mWakingUpTask = null;

        mIsCancel = false;
        mIsStartedToConnect = false;
    }
    /**
     * The pair count comes from the local array only, and a null local array gives 0.
     */
    public int getSrvPortCnt(){
        return getLocalPort() == null ? 0 : getLocalPort().length;
    }

    /**
     * Pairs local[i] with remote[i], so the remote array needs at least as many entries as the
     * local one; local {"8080","8443"} with remote {"80","443"} yields two entries, 8080 to 80 and
     * 8443 to 443.
     */
    public SrvPort[] getSrvPort(){
        SrvPort[] srvport = new SrvPort[getSrvPortCnt()];
        for ( int i = 0; i < getSrvPortCnt(); i++ ) {
            srvport[i] = new SrvPort();
            srvport[i].lport = getLocalPort()[i];
            srvport[i].rport = getRemotePort()[i];
        }
        return srvport;
    }

    public boolean isConnected(){
        return ((mState.get()==3));
    }

    public String getLocalDeviceId(){
        return mDeviceId;
    }

    public String getRemoteDeviceId(){
        return mToDeviceId;
    }

    public String[] getLocalPort(){
        return mLocalPort;
    }
    /**
     * Index 0 is read as the HTTP port and index 1 as the HTTPS port; both getters return an empty
     * string unless at least two local ports exist.
     */
    public String getLocalHttpPort(){
        return ( mLocalPort==null||mLocalPort.length<2) ? "" :mLocalPort[0];
    }
    public String getLocalHttpsPort(){
        return ( mLocalPort==null||mLocalPort.length<2) ? "" :mLocalPort[1];
    }

    public String[] getRemotePort(){
        return mRemotePort;
    }

    public int getState(){
        return mState.get();
    }

    public int getCallId(){
        return mCallId.get();
    }

    public boolean isCancel(){
        return mIsCancel;
    }

    public boolean isStartedToConnection(){
        return mIsStartedToConnect;
    }

    /**
     * Once cancelled, the started flag is forced to false whatever is passed, so a cancelled
     * connection never reads as started again.
     */
    private void setStartToConnection(boolean isStart){
        if(mIsCancel == true) {
            mIsStartedToConnect = false;
        }else {
            mIsStartedToConnect = isStart;
        }
    }

    /**
     * Cancellation is one-way: nothing sets the flag back to false, and repeated calls change
     * nothing.
     */
    private void setCancel(){
        if(mIsCancel == false) {
            mIsCancel = true;
            mIsStartedToConnect = false;
        }
    }

    private void setState(int state){
        mState.set(state);
    }

    private void setCallId(int callId){
        mCallId.set(callId);
    }



    public boolean isWakingUp(){
        return (mState.get()== 1);
    }

    public boolean isMakeingCall(){
        return (mState.get()==2);
    }

    public boolean isError(){
        return (mState.get()==-1);
    }

    public boolean isStateNone(){
        return (mState.get()==0);
    }

    /**
     * Counts the token as expired when one hour or less remains. An expiry 30 minutes ahead leaves
     * 1,800,000 ms, which is not above 3,600,000, so this returns true; an expiry two hours ahead
     * returns false.
     */
    private boolean isApiConfigExpire(String expireTime){
        Log.d("TunnelConnection","expireTime="+expireTime);
        DateTime expiredData = new DateTime(expireTime);
        if(DBG) Log.d("TunnelConnection","expireTime value="+expiredData.getValue());
        if(DBG) Log.d("TunnelConnection","System.currentTimeMillis()="+System.currentTimeMillis());
        boolean ret=!((expiredData.getValue()-System.currentTimeMillis())>(60 * 60 * 1000L));
        Log.d("TunnelConnection","isApiConfigExpire "+ret);
        return ret;
    }

    /**
     * Synchronized so that concurrent callers do not refresh at the same time. A new token is
     * requested for every upload, when nothing is cached, or when the cached token is near expiry.
     * The cache is cleared first, so if the device lookup or the request fails it stays null and
     * the next call tries again. Returns null on those failures, otherwise a new ApiConfig with
     * the cached fields copied.
     */
    public synchronized ApiConfig getApiConfig(boolean isUpload) throws HcOperationException{
        ApiConfig apiconfig = null;
        if((isUpload==true)||(mApiConfig==null)||(isApiConfigExpire(mApiConfig.expireDate)) ) {

            mApiConfig = null;
            HcDevice hcDevice = mUserContext.getDeviceMananger().getHcDevice(getRemoteDeviceId(),true);
            if (hcDevice == null) {
                return null;
            }
            // The token request goes to the loopback address on the second local port, the same
            // port that getLocalHttpsPort reports.
            String host = "127.0.0.1:"+getLocalPort()[1];

            ObtainToken request = new ObtainToken(mUserContext,mUserId,getRemoteDeviceId(),host,hcDevice.getAccessCode());

           long startTime=0;
           String startDate = "";

            if(!isUpload){
                startTime = System.currentTimeMillis();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
                Date curDate = new Date();
                startDate = formatter.format(curDate);
             }

            ObtainTokenResult result = request.execute(isUpload);
            if(result.isResultSuccess()) {

                if(!isUpload) {
                    long usedForObtainToken = System.currentTimeMillis() - startTime;
                    // Each non-upload request logs two entries: the obtain-token result code, then
                    // a login-finish entry with code 0 here and 9 on the failure branch below.
                    SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", getRemoteDeviceId(), result.getResultCode(), "", startDate, usedForObtainToken,"","");
                    SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish",getRemoteDeviceId(), 0,"",startDate,usedForObtainToken,"","");
                }

                mApiConfig = result.getApiConfig(getLocalHttpsPort());

                apiconfig = new ApiConfig();
                apiconfig.token = mApiConfig.token;
                apiconfig.webRelay= mApiConfig.webRelay;
                apiconfig.infoRelay= mApiConfig.infoRelay;
                apiconfig.searchServer= mApiConfig.searchServer;
                apiconfig.packageDisplay= mApiConfig.packageDisplay;
                apiconfig.capacity  = mApiConfig.capacity;
                apiconfig.expireDate = mApiConfig.expireDate;
                apiconfig.teamFolderId = mApiConfig.teamFolderId;
                apiconfig.teamAdmin =  mApiConfig.teamAdmin;
                apiconfig.diskFreeSpace = mApiConfig.diskFreeSpace;
            }
            else {
                if(!isUpload)
                {
                    long usedForObtainToken = System.currentTimeMillis() - startTime;
                    SendLogHelper.getSendLogHelperInstance().sendLog("obtaintoken", getRemoteDeviceId(), result.getResultCode(), "",
                                                                     startDate, usedForObtainToken, "", "");
                    SendLogHelper.getSendLogHelperInstance().sendLog("loginfinish",getRemoteDeviceId(), 9,"",startDate,usedForObtainToken,"","");
                }
            }
        }
        else {

            // On a cache hit a copy is returned, so callers cannot change the cached config's
            // fields.
            apiconfig = new ApiConfig();
            apiconfig.token = mApiConfig.token;
            apiconfig.webRelay= mApiConfig.webRelay;
            apiconfig.infoRelay= mApiConfig.infoRelay;
            apiconfig.searchServer= mApiConfig.searchServer;
            apiconfig.packageDisplay= mApiConfig.packageDisplay;
            apiconfig.capacity  = mApiConfig.capacity;
            apiconfig.expireDate = mApiConfig.expireDate;
            apiconfig.teamFolderId=mApiConfig.teamFolderId;
            apiconfig.teamAdmin=mApiConfig.teamAdmin;
            apiconfig.diskFreeSpace = mApiConfig.diskFreeSpace;
        }
        return apiconfig;
    }


    private void wakeUp(final long secTimeOut, final onConnectionWakeUpListener listener){

        Log.d("TunnelConnection", "wakeUp mWakingUpTask="+mWakingUpTask);

        if(listener!=null) {

            listener.onConnectionWakeUp(TunnelConnection.this, true);
        }
    }

    interface onConnectionWakeUpListener {
        void onConnectionWakeUp(TunnelConnection connection, boolean success);
    }

    /**
     * The exact-class check rejects every subclass except TunnelConnectionManager itself,
     * including anonymous subclasses declared inside it. This keeps the manager as the only caller
     * of the private setters.
     */
    public static abstract class Friend {
        private static final Class<? extends Friend> friend = TunnelConnectionManager.class;


        /**
         * Constructs a new friend instance.
         *
         * @throws UnsupportedOperationException if the instantiating class is not
         *     TunnelConnectionManager
         */
        public Friend() {
            if (getClass() != friend) throw new UnsupportedOperationException();
        }

        protected final void setConnectionState(TunnelConnection connection, int state){
            connection.setState(state);
        }
        protected final void wakingUpConnection(TunnelConnection connection,final long secTimeOut,final onConnectionWakeUpListener listener){
            connection.wakeUp(secTimeOut, listener);
        }
        protected final void setConnectionCallId(TunnelConnection connection, int CallId){
            Log.d("TunnelConnection","setConnectionCallId to "+CallId);
            connection.setCallId(CallId);
        }
        protected final void setConnectionIsCancel(TunnelConnection connection){
            connection.setCancel();
        }
        protected final void setConnectionIsStarted(TunnelConnection connection, boolean isStarted){
            connection.setStartToConnection(isStarted);
        }

    }

}
