/*
 * Drives Facebook login through the SDK Session and reports the outcome to a static LoginListener.
 * onCreate either finishes at once when the user is already logged in or opens a session. The
 * session's state changes arrive in SessionStatusCallback, which is registered only between
 * onStart and onStop. Once the session is open, a background thread runs
 * checkPermissionAndGetUserInfo and turns its string result into a message for mHandler. The
 * handler reports success, failure, cancel or permission denial on the main thread and then
 * finishes. On success with no stored sync settings, control passes to FBSyncSetActivity, which
 * then reports to the same listener.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Arrays;
import java.util.Date;

public class FBSSONormalActivity extends AccountAuthenticatorActivity {
    private static final String TAG = FBSSONormalActivity.class.getSimpleName();
    
    /**
     * Static, so every instance shares it; set it through setLoginListener before the activity
     * starts. On the sync-settings path it is handed on to FBSyncSetActivity.
     */
    private static LoginListener mLoginListener = null;
    
    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }
    
    private FacebookApiWithGraphApi mFBapi;
    /**
     * Added to the active session in onStart and removed in onStop and on success, so session
     * state changes reach this activity only while it is started and until login succeeds.
     */
    private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
    private ProgressDialog mProgressDailog;
    
    /**
     * True between onResume and onPause; controlProgress reads it so the progress dialog is shown
     * or cancelled only while the activity is in the foreground.
     */
    private boolean mIsResume = false;
    /**
     * Refreshed from the session on OPENED when the package check fails, and on
     * OPENED_TOKEN_UPDATED; in this class it is only logged.
     */
    private Date mExpiredDate = new Date();
    /**
     * Used on OPENED when the com.facebook.katana package is installed; in that case the user-info
     * thread is not started from OPENED, only from the OPENED_TOKEN_UPDATED branch.
     */
    private Session.NewPermissionsRequest mPublisPermissionsRequest = 
            new Session.NewPermissionsRequest(this, Arrays.asList(FacebookEngineInfo.PERMISSIONS_PUBLISH));
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        
        // Must be set before startFBLogin, which asks it whether the user is logged in and has it
        // create the session.
        mFBapi = FacebookApiWithGraphApi.getInstance(this);
        
        initDialog();
        
        if (savedInstanceState != null) {
            LogUtils.d(TAG, "savedInstanceState : " + savedInstanceState);
        }
        
        // savedInstanceState is passed on so initSession can receive the session that
        // onSaveInstanceState stored before the activity was recreated.
        startFBLogin(savedInstanceState);
       
    }

    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        super.onDestroy();
    }
   
    @Override
    public void onStart() {
        super.onStart();
        Session.getActiveSession().addCallback(mStatusCallback);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(mStatusCallback);
    }
    
    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume()");
        mIsResume = true;
        
        super.onResume();
    }
    
    @Override
    public void onPause() {
        LogUtils.d(TAG, "onPause()");
        mIsResume = false;
        super.onPause();
        
        // Removes any pending posts of the user-info runnable from the handler when the activity
        // leaves the foreground.
        if( mHandler != null )
            mHandler.removeCallbacks(mRunCheckPermissionAndGetUserInfo);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult: requestCode = "+requestCode+" resultCode = "+resultCode);
        
        // Only OK and CANCELED results are forwarded to the session, which lets it complete its
        // login or permission flow and fire the status callback. Any other result code ends the
        // activity without a listener call.
        if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED){
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }else{
            finish();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Session session = Session.getActiveSession();
        // Pairs with onCreate: the saved session comes back in savedInstanceState and goes to
        // initSession.
        Session.saveSession(session, outState);
    }
    
    private void initDialog(){
        // Not cancelable, so the user cannot dismiss it while the background user-info call runs;
        // controlProgress(false) closes it.
        mProgressDailog = new ProgressDialog(this,R.style.Theme_Dialog_TransparentNoAnimation);
        mProgressDailog.setCancelable(false);
        mProgressDailog.setMessage(getString(R.string.action_loading));
    }
    
    /**
     * Created on the main thread, so messages sent from the background user-info thread are
     * handled here on the UI thread. The what values are 0 permission denied, 1 success, 2 failure
     * and 3 cancel, as each case's log line shows.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
                case 0:
                    LogUtils.d(TAG, "MSG_PERMISSION_DENY");
                    
                    if (mLoginListener != null) {
                        // The permission-deny path reports code 57601 and clears the session
                        // token. The activity stays open until the user presses Ok on the dialog.
                        mLoginListener.onLoginFail(0, 57601, "");
                    } else {
                        LogUtils.d(TAG, "Login listener is null.");
                    }
                    
                    if (Session.getActiveSession() != null) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                    }
                    
                    new AlertDialog.Builder( FBSSONormalActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("PERMISSION_DENY")
                            .setMessage("PERMISSION_DENY")
                            .setPositiveButton("Ok",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog, int id) {
                                            finish();
                                        }
                                    }).create().show();
                    
                    break;
                case 1:
                    LogUtils.d(TAG, "MSG_LOGIN_SUCCESS");
                    
                    // Removing the callback first keeps later session state changes from starting
                    // the user-info thread again while the activity finishes.
                    Session.getActiveSession().removeCallback(mStatusCallback);
                    
                    // When no sync settings are stored yet under this key, FBSyncSetActivity is
                    // shown and reports success itself in its onDestroy. Otherwise success is
                    // reported here directly. Either way this activity finishes.
                    if (!SharedPrefUtils.SYNC_SET.checkSyncSettings(
                            FBSSONormalActivity.this, "com.facebook.auth.login")) {

                        Bundle b = new Bundle();
                        b.putString("com.teltario.socialnetwork.data.USER_ID", mFBapi.getUserId());
                        
                        FBSyncSetActivity.setLoginListener(mLoginListener);
                        Intent i = new Intent(FBSSONormalActivity.this,FBSyncSetActivity.class);
                        i.putExtra("com.teltario.socialnetwork.data.USER_INFO", b);
                        startActivity(i);
                    
                    } else {
                        if (mLoginListener != null) {
                            mLoginListener.onLoginSuccess(0, mFBapi.getUserId());
                        } else {
                            LogUtils.d(TAG, "Login listener is null.");
                        }
                    }
                    
                    finish();
                    break;

                case 2:
                    LogUtils.d(TAG, "MSG_LOGIN_FAIL");
                    
                    if (mLoginListener != null) {
                        // Failure reports 57603, and cancel below reports 57602. Both clear the
                        // token and finish without a dialog.
                        mLoginListener.onLoginFail(0, 57603, "");
                    } else {
                        LogUtils.d(TAG, "Login listener is null.");
                    }
                    
                    if (Session.getActiveSession() != null) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                    }
                    
                    finish();
                    break;
                case 3:
                    LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
                    
                    if (mLoginListener != null) {
                        mLoginListener.onLoginFail(0, 57602, "");
                    } else {
                        LogUtils.d(TAG, "Login listener is null.");
                    }
                    
                    if (Session.getActiveSession() != null) {
                        Session.getActiveSession().closeAndClearTokenInformation();
                    }
                    finish();
                    break;
                
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Maps session state changes to the next step. An exception goes to errorHandle, and OPENED
     * and OPENED_TOKEN_UPDATED lead to the user-info check. OPENING is only logged, and other
     * states are ignored.
     */
    private class SessionStatusCallback implements
            com.facebook.Session.StatusCallback {

        
        public void call(Session session, SessionState state,
                Exception exception) {
            LogUtils.d(TAG, "Get session callback with state:" + state.name());
            
            // 1: if exception != null, report it as cancel or failure
            if (exception != null) {
                errorHandle(exception);
                
            } else if (state.equals(SessionState.OPENED)) {
                // 2. if OPENED, it's OK to get token
                if (AppUtils.checkAppIsInstalled(
                        FBSSONormalActivity.this, "com.facebook.katana")) {
                    // With that package installed, no user-info thread starts here; the flow
                    // continues when the session reports OPENED_TOKEN_UPDATED.
                    session.requestNewPublishPermissions(mPublisPermissionsRequest);
                    
                } else {
                    mExpiredDate = session.getExpirationDate();
                    
                    // 3: create a new thread to get userinfo
                    new Thread(mRunCheckPermissionAndGetUserInfo).start();
                }
                
            } else if (state.equals(SessionState.OPENED_TOKEN_UPDATED)){
                // 4: if now OPENED_TOKEN_UPDATED, please get new expired date.
                mExpiredDate  = session.getExpirationDate();
                LogUtils.d(TAG, "Expired date = " + String.valueOf(mExpiredDate));
                
                // 3: create a new thread to get userinfo
                new Thread(mRunCheckPermissionAndGetUserInfo).start();
                
            } else if ( state.equals(SessionState.OPENING) ){
                LogUtils.d(TAG, " is Opening");
                
            }
            
        }
    }
    

    /**
     * Runs on a plain thread because checkPermissionAndGetUserInfo blocks, and UI work is posted
     * back through mHandler. The progress dialog is shown before the call and cancelled after it.
     * "LOGIN_FAIL" sends 2, "PERMISSION_DENY" sends 0, and any other string counts as success and
     * sends 1.
     */
    private Runnable mRunCheckPermissionAndGetUserInfo = new Runnable() {
        @Override
        public void run() {
            //RUN ON NON_UI THREAD
            mHandler.post(new controlProgress(true));
            //---------------- NON_UI ----------------
            
            String result = mFBapi.checkPermissionAndGetUserInfo();
            
            //---------------- NON_UI ----------------
            mHandler.post(new controlProgress(false));
            //RESULT IS HANDLED ON UI THREAD BY mHandler
            if(result.equals("LOGIN_FAIL")){
                mHandler.sendMessage(Message.obtain(mHandler, 2));
                
            }else if(result.equals("PERMISSION_DENY")){
                mHandler.sendMessage(Message.obtain(mHandler, 0));
                
            }else{
                mHandler.sendMessage(Message.obtain(mHandler, 1));
            }
        }
    };

    /**
     * Clears the session token first, then sorts the exception by its message. The exact text
     * "User canceled operation" is treated as a cancel (message 3). Any other message is shown in
     * a dialog whose cancellation reports a failure (message 2).
     */
    private void errorHandle(Exception exception) {
        LogUtils.d(TAG, "Exception: " + exception.getMessage());

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        if (exception.getMessage().equals("User canceled operation")) {
            mHandler.sendMessage(Message.obtain(mHandler, 3));
            
        } else {
            new AlertDialog.Builder( this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setMessage(exception.getMessage())
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            mHandler.sendMessage(Message.obtain(mHandler, 2));
                        }
                    }).create().show();
        }

    }
    
   
    private void startFBLogin(Bundle savedInstanceState){
        LogUtils.d(TAG, "Start login!");
        // Already logged in: the activity finishes at once without calling the listener.
        if(!mFBapi.isLogin()){
            Session session = mFBapi.initSession(this, null, savedInstanceState, mStatusCallback);
            
            // A session with a null or empty access token is treated as an error: a toast is
            // posted and the activity finishes without notifying the listener. Otherwise
            // startSession opens the session with the shared status callback.
            if (session.getAccessToken() == null || session.getAccessToken().isEmpty()) {
                mHandler.post(new showToast("Error !!"));
                finish();
                
            } else {
                LogUtils.d(TAG, "session.getAccessToken() != null || !session.getAccessToken().isEmpty()");
                mFBapi.startSession(this, mStatusCallback);
            }
            
        } else {
            LogUtils.d(TAG, "FB is aready Login.");
            finish();
        }
    }
    
   /**
    * Posted through mHandler so the toast is made on the main thread.
    */
   class showToast implements Runnable{
       String MSG;
       
       showToast(String msg){
           MSG = msg;
       }
       
       @Override
       public void run() {
           Toast.makeText(
                   FBSSONormalActivity.this, MSG, Toast.LENGTH_LONG).show();
       }
    }
   
   /**
    * Posted to mHandler with true before and false after the user-info call. It does nothing
    * unless mIsResume is true.
    */
   private class controlProgress implements Runnable{
       boolean mEnable = false;
       
       public controlProgress(boolean enable){
           mEnable = enable;
       }
       
       @Override
       public void run() {
           if(mIsResume == true){
               if(mEnable){
                   mProgressDailog.show();
               }else{
                   mProgressDailog.cancel();
               }
           }
       }
   }  
      
}
