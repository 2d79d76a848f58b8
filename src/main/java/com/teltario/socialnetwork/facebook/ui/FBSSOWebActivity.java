/*
 * Logs in by launching the external ProxyAuth activity of the com.facebook.katana package for a
 * result, then checks permissions and user info on a background thread. The outcome is kept in
 * mState and reported only in onDestroy through handleState, so each destroy handles exactly one
 * outcome. Success hands the listener to FBSyncSetActivity and starts it. The other states report
 * a failure code and clear the session token.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.facebook.Session;

public class FBSSOWebActivity extends AccountAuthenticatorActivity {
    private static final String TAG = FBSSOWebActivity.class.getSimpleName();
    
    /**
     * Static and shared by every instance; set it before starting the activity. On success it is
     * forwarded to FBSyncSetActivity.
     */
    private static LoginListener mLoginListener = null;
    
    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }
    
    private FacebookApiWithGraphApi mFBapi;
    private ProgressDialog mProgressDailog;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate(Bundle savedInstanceState)");
        super.onCreate(savedInstanceState);
        
        mFBapi = FacebookApiWithGraphApi.getInstance(this);
       
        initDialog();
        
        startSingleSignOn();
    }
    
    private void initDialog(){
        mProgressDailog = new ProgressDialog(this,R.style.Theme_Dialog_TransparentNoAnimation);
        mProgressDailog.setCancelable(false);
        mProgressDailog.setMessage(getString(R.string.action_loading));
    }
    
    private void startSingleSignOn() {
        Intent localIntent = new Intent();
        LogUtils.d("FacebookSSO", "call Proxy login");
        localIntent.setClassName("com.facebook.katana",
                "com.facebook.katana.ProxyAuth");
        // The app id and the full permission list, joined with commas, are the request extras.
        // 64206 is the request code that onActivityResult checks.
        localIntent.putExtra("client_id", FacebookUtils.getAppID());
        localIntent.putExtra("scope", TextUtils.join(",", FacebookEngineInfo.PERMISSIONS_ALL));
        startActivityForResult(localIntent, 64206);
    }

    @Override
    public void onResume() {
        LogUtils.d(TAG, "onResume()");
        
        super.onResume();
    }
    
    @Override
    public void onPause() {
        LogUtils.d(TAG, "onPause()");
        super.onPause();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.d(TAG, "onActivityResult: requestCode = "+requestCode+" resultCode = "+resultCode);
        
        String msg = "";       

        // A result with any other request code just finishes the activity, which then reports the
        // current mState from onDestroy.
        if (requestCode == 64206) {
            if (resultCode == RESULT_OK) {
            
                String expireTime = data.getStringExtra("expires_in");
                
                msg = "ExpireTime:" + expireTime;
                
                LogUtils.d(TAG, msg);
                                
                // Builds the session token from the returned extras, then shows the progress
                // dialog and runs the user-info check off the UI thread.
                FacebookApiWithGraphApi.createSessionTokenFromDialog(this, data.getExtras());
                mProgressDailog.show();
                new Thread(mRunCheckPermissionAndGetUserInfo).start();
            
            } else {
                
                String error_type = "";
                String error = "";
                // With data, the error and error_type extras are joined with no separator as the
                // message, and the state becomes FAIL. Without data, the result is treated as a
                // user cancel. Either way the dialog is shown, and finishing is left to its
                // cancellation.
                if (data != null) {
                    
                    error = data.getStringExtra("error");
                    error_type = data.getStringExtra("error_type");
                    
                    msg = error + error_type;
                    LogUtils.d(TAG, "error_type:" + error_type + " | error:" + error);
                    mState = LOGIN_STATE.FAIL;
                    
                } else {
                    msg = "User canceled operation";
                    mState = LOGIN_STATE.CANCEL;
                }
                showErrorDialog(msg);
            }
        }else{
            finish();
        }
    }

    /**
     * The dialog has no buttons; it finishes the activity only when it is cancelled.
     */
    private void showErrorDialog(String message){
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setMessage(message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).create().show();
    }
    
    @Override
    public void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        // Dismissed here so the dialog's window does not outlive the activity.
        if(mProgressDailog != null && mProgressDailog.isShowing()){
            mProgressDailog.dismiss();
        }
        
        if(mHandler != null)
            mHandler.removeCallbacks(mRunCheckPermissionAndGetUserInfo);
        
        // The outcome is handled here, on the way out, so the listener learns the result however
        // the activity was finished.
        handleState();
        
        super.onDestroy();
    }
    
    /**
     * Success does not call the listener directly: FBSyncSetActivity is started with the user id
     * and reports success when it is destroyed. The failure states map to codes: PERMISSION_DENY
     * 57601, FAIL 57603, CANCEL 57602.
     */
    private void handleState(){
        switch(mState){
         // LOGIN SUCCESS
            case SUCCESS:
                LogUtils.d(TAG, "LOGIN_SUCCESS");
                Bundle b = new Bundle();
                b.putString("com.teltario.socialnetwork.data.USER_ID", mFBapi.getUserId());
                
                FBSyncSetActivity.setLoginListener(mLoginListener);
                Intent i = new Intent(FBSSOWebActivity.this,FBSyncSetActivity.class);
                i.putExtra("com.teltario.socialnetwork.data.USER_INFO", b);
                startActivity(i);
                break;
            
            // PERMISSION DENY
            case PERMISSION_DENY:
                LogUtils.d(TAG, "MSG_PERMISSION_DENY");
                
                callBackFail(57601);
                
                break;
               
                // LOGIN FAIL
            case FAIL:
                LogUtils.d(TAG, "MSG_LOGIN_FAIL");
                
                callBackFail(57603);
                
                break;
                
            // LOGIN Cancel
            case CANCEL:
                LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
                
                callBackFail(57602);
                
                break;
        }
    }
    
    /**
     * Reports the code with an empty message, then closes the active session, if there is one, and
     * clears its token.
     */
    private void callBackFail(int error){
        if (mLoginListener != null) {
            mLoginListener.onLoginFail(
                    0, error, "");
        } else {
            LogUtils.d(TAG, "Login listener is null.");
        }
        
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
    }
    
    private enum LOGIN_STATE {
        SUCCESS, FAIL, PERMISSION_DENY, CANCEL
    };
    
    /**
     * Starts as FAIL, so an activity that ends before any result arrives reports failure code
     * 57603.
     */
    private LOGIN_STATE mState = LOGIN_STATE.FAIL;
    
    private Handler mHandler = new Handler();
    
    /**
     * Runs on its own thread. "LOGIN_FAIL" and "PERMISSION_DENY" map to their states, and any
     * other string maps to SUCCESS. finish() then leads to onDestroy, where the state is reported.
     */
    private Runnable mRunCheckPermissionAndGetUserInfo = new Runnable() {
        @Override
        public void run() {
            //RUN ON NON_UI THREAD
            
            String result = mFBapi.checkPermissionAndGetUserInfo();
            
            // the result is handled in onDestroy()
            if(result.equals("LOGIN_FAIL")){
                mState = LOGIN_STATE.FAIL;
                
            }else if(result.equals("PERMISSION_DENY")){
                mState = LOGIN_STATE.PERMISSION_DENY;
                
            }else{
                mState = LOGIN_STATE.SUCCESS;
            }
            
            finish();
        }
    };
      
}
