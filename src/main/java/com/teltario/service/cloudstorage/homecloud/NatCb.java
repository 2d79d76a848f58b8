/*
 * Receives tunnel events from the NAT library and forwards them to one registered
 * OnNATCBNativeListener. The library sets inherited fields such as event_code, status_code,
 * call_id and session_id, then calls on_natnl_tnl_event. That method reports a ready call id and
 * then dispatches on event_code. Three static fields carry state from one event to the next: the
 * session id from event 1 and the NAT type from event 60005 are later combined with the tunnel
 * type into the ice info string sent after a successful call. Because these fields are static,
 * every instance shares them.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.util.Log;

import com.teltario.natapi.NatCallback;

public class NatCb extends NatCallback {
	private static final boolean DBG = HcConstants.DBG;
	/**
	 * Set by event 1 when a non-empty session id arrives; read when event 60104 builds the ice
	 * info string.
	 */
	private static String mSessionId = "";
	/**
	 * Set by event 60005; stays 0 until that event arrives.
	 */
	private static int mNATtype = 0;
	/**
	 * Set by event 60104 just before the ice info string is built.
	 */
	private static int mTNLtype = 0;
	public static interface OnNATCBNativeListener
	{
		void onDetectNATtype(String userId, String deviceId, String nat_type);
		void onInitLibCompletion(String userId, boolean isSuccess, boolean status, int status_code, String deviceId, int nat_type, int tnl_type);
		void onDeInitLibCompletion(String userId, boolean isSuccess);
		void onMakeCallCompletion(String userId, String deviceId, boolean isSuccess, String iceinfo, int status_code, int nat_type, int tnl_type);
		void onHangUpCallCompletion(String userId, String deviceId, boolean isSuccess, int callId);		
		void onTunnelTimeOut(String user_id, int call_id, boolean isKeepAlive_timeout);
		void onCallIdReady(String userId, String deviceId, int callId);
		void onIPChanged(String userId, String deviceId);
		void onTransIDReady(String user_id, String device_id, String transId);
		
	}
	/**
	 * Last formatted failure text, overwritten by events 60105 and 6 and shared by all instances.
	 */
	private static String strErrMsg = "";
	/**
	 * Single listener; while it is null, events are only logged.
	 */
	private OnNATCBNativeListener mOnNATCBNativeListener = null;
	NatCb(){
		Log.i("JAVA", "NatCb is inited");
	}
	
	public void on_natnl_tnl_event()
    {
        if (DBG)
        if (DBG) Log.i("NatCb", "CalleeSDKVersion="+CalleeSDKVersion
                +"\nCallerSDKVersion="+CallerSDKVersion
                +"\ncall id =" + Integer.toString(call_id) 
                +"\nevent_code=" + Integer.toString(event_code)
                +"\nevent_text=" + event_text
                +"\nstatus_code=" + Integer.toString(status_code)
                +"\nstatus_text=" + status_text
                +"\nua_type=" + Integer.toString(ua_type)
                +"\nnat_type=" + Integer.toString(nat_type)              
                +"\ntnl_type=" + Integer.toString(tnl_type)
                +"\nsession_id(TransID)=" + session_id
                +"\nuser_id=" + user_id
                +"\ndevice_id=" + device_id);
        		        
        // Runs before the switch for every event whose call_id isn't -1. The else pairs with the
        // inner if, so the warning appears only when a call id is ready and no listener is set.
        if (-1!= call_id) // call_id ready
        	if(mOnNATCBNativeListener != null)
        		mOnNATCBNativeListener.onCallIdReady(user_id,device_id,call_id);
        	else
        		Log.v("NatCb", "Warrning!! mOnNATCBNativeListener is null. ");
        		
        switch (event_code)
        {
        case 60100:{
        	Log.i("NatCb", "success to init lib");
        	if(mOnNATCBNativeListener != null)
        		mOnNATCBNativeListener.onInitLibCompletion(user_id,true,true,status_code,device_id,nat_type,tnl_type);
            break;
        }
        case 60101:{
        	Log.i("NatCb", "failed to init lib, status_code"+status_code);
        	
        	// retry starts true and is cleared only for status codes 320001 and 370004. It is
        	// passed as the listener's status argument, while a successful init always passes
        	// true.
        	boolean retry = true;
        	if(status_code == 320001){
        		retry = false;
        	}else{
        		if(status_code == 370004){
        			retry = false;
        		}
        	}
        	
        	if(mOnNATCBNativeListener != null)
    			mOnNATCBNativeListener.onInitLibCompletion(user_id,false,retry,status_code,device_id,nat_type,tnl_type);
    		
        	break;
        }
        case 60102:{
        	Log.i("NatCb", "success to deinit lib");
        	if(mOnNATCBNativeListener != null)
        		mOnNATCBNativeListener.onDeInitLibCompletion(user_id,true);
            break;
        }
        case 60103:{
        	Log.i("NatCb", "failed to deinit lib");
        	if(mOnNATCBNativeListener !=null)
        		mOnNATCBNativeListener.onDeInitLibCompletion(user_id,false);
        	break;
        }
        case 60104:{
        	mTNLtype = tnl_type;
        	
        	// Joins the stored NAT type, this event's tunnel type and the stored session id with
        	// colons and adds a trailing colon. Example: NAT 3, tunnel 1 and session "abc" give
        	// "3:1:abc:". If events 60005 or 1 never arrived, 0 and "" are used.
        	String iceTemp = ""+mNATtype+":"+mTNLtype+":"+mSessionId+":";
        	
        	if (DBG) Log.i("NatCb", "success to make call. iceinfo: "+iceTemp);
        	if(mOnNATCBNativeListener !=null)
        		mOnNATCBNativeListener.onMakeCallCompletion(user_id,device_id,true,iceTemp,status_code,nat_type,tnl_type);
        	
        	if (DBG) Log.e("NatCb", "TNL type: "+Integer.toString(tnl_type)+" (0 is unknown, 1 is tcp, 2 is turn, 3 is udp)" );
            
        	break;
        }
        case 60105:{
        	Log.i("NatCb", "failed to make call");
        	// On failure, this error text goes to the listener in the iceinfo argument position.
        	strErrMsg = "event code: 60105(" + event_text +") , status_code: " + status_code  + "(" + status_text +")";
            if (DBG) Log.e("NatCb", "Maybe target device is offline or Network is unstable!!\n"+strErrMsg);
            
            if(mOnNATCBNativeListener !=null)
        		mOnNATCBNativeListener.onMakeCallCompletion(user_id,device_id,false,strErrMsg,status_code,nat_type,tnl_type);
            break;
        }
        case 60106:{
        	Log.i("NatCb", "success to hangup call");
        	if(mOnNATCBNativeListener !=null)
        		mOnNATCBNativeListener.onHangUpCallCompletion(user_id,device_id,true,call_id);
            break;
        }
        case 60107:{
        	Log.i("NatCb", "failed to hangup call");
        	if(mOnNATCBNativeListener !=null)
        		mOnNATCBNativeListener.onHangUpCallCompletion(user_id,device_id,false,call_id);
            break;
        }
        case 60002:{ //keep alive timeout, need to hang up call first.
        	if (DBG) Log.e("NatCb", "NATNL_TNL_STUN_EVENT_KA_TIMEOUT!! need to hang up call first. (happen after made call)");
        	if(mOnNATCBNativeListener != null){
        		// The third argument separates a keep-alive timeout (true) from an idle timeout
        		// (false).
        		mOnNATCBNativeListener.onTunnelTimeOut(user_id,call_id,true);
        	}
        	break;
        }
        case 60113:{ //idle timeout, need to hang up call first.
        	if (DBG) Log.e("NatCb", "NATNL_TNL_STUN_EVENT_IDLE_TIMEOUT!! need to hang up call first. (happen after made call)");
        	if(mOnNATCBNativeListener != null){
        		mOnNATCBNativeListener.onTunnelTimeOut(user_id,call_id,false);
        	}
        	break;
        }
        
        case 60005:
        {
            if (DBG) Log.e("NatCb", "NAT type: " + Integer.toString(nat_type));
            // Kept for the ice info string built on a later successful call.
            mNATtype = nat_type;
            if(mOnNATCBNativeListener != null)
        		mOnNATCBNativeListener.onDetectNATtype(user_id,device_id, Integer.toString(nat_type));
            break;
        }
        
        case 1:
        {
            // An empty session id is ignored, so the previous one stays in place.
            if (session_id.length()>0)
            {
            	mSessionId = session_id;
            	if (DBG) Log.e("NatCb", "TransID:  " + session_id);
            	if(mOnNATCBNativeListener != null)     		
                	mOnNATCBNativeListener.onTransIDReady(user_id,device_id, session_id);
            	else
            		Log.v("NatCb", "Warrning!! mOnNATCBNativeListener is null. ");
            }
            break;
        }
        
        case 60108:
        {            
        	Log.i("NatCb", "ip changed ... ");
        	// Only this status code is forwarded as an IP change; any other status under this
        	// event is only logged.
        	if(status_code == 60000007){
        		Log.i("NatCb", "ip changed ... NATNL_SC_IP_CHANGED");
        		
        		if(mOnNATCBNativeListener != null)
        			mOnNATCBNativeListener.onIPChanged(user_id,device_id);
        	}
            break;
        }
        
        case 6:
        {
            // Only records and logs the text; the listener is not called.
            strErrMsg = "nevent code: 6(" + event_text +") , status_code: " + status_code  + "(" + status_text +")";
            if (DBG) Log.i("NatCb", strErrMsg);
            break;
        }
        
        // Other event codes do nothing apart from the call id check above.
        default:
            break;
        }
	}

	public void setOnCompletionListener(OnNATCBNativeListener Listener) {      // The setter           
		// Replaces any earlier listener; passing null turns the callbacks off.
		mOnNATCBNativeListener = Listener;
	}

}
