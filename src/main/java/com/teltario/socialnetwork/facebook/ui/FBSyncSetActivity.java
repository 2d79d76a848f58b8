/*
 * Shows a sync-settings screen after login for the first account of type com.facebook.auth.login.
 * The calendar checkbox sets mSyncCalendar. onPause stores the settings and turns automatic
 * calendar sync on or off for the account. onDestroy reports the login result to the static
 * listener and passes it to syncGalleryDB. Without such an account, a failure is reported and the
 * activity finishes.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.ui.AsusColorfulActivity;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;

public class FBSyncSetActivity extends AsusColorfulActivity {

    private static final String TAG =FBSyncSetActivity.class.getSimpleName();
    /**
     * Static; both login activities set it just before they start this one.
     */
    private static LoginListener mLoginListener = null;
    
    private boolean mSyncCalendar = true;
    private boolean mIsDone = false;
    private boolean mAutoFinish = false;
    /**
     * Stays true unless no account is found; onDestroy uses it to choose between reporting success
     * and only logging.
     */
    private boolean mSuccessLogin = true;
    
    private Account mAccount = null;
    private String mUserId = "";
    
    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate");
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fb_set_sync_activity);
        
        String officialAccountType = "com.facebook.auth.login";
        
        // The lookup also fills mAccount, which initView and setSyncParameter read.
        if (!isAccountExist(officialAccountType)) {
            loginError();
            finish();
            
        } else {
            initView();
            getActionBar().setTitle(R.string.title_set_sync);
            getActionBar().setDisplayShowHomeEnabled(false);
        }
    }
    
    private void loginError() {
        mAutoFinish = false;
        // Clearing mSuccessLogin keeps onDestroy from also reporting success after this failure,
        // which is reported with code 57603.
        mSuccessLogin = false;
        
        if(mLoginListener != null){
            mLoginListener.onLoginFail(0, 57603, "parameter error");    
        }
        
        finish();
    }
    
    private boolean isAccountExist(final String accountType){
        boolean isExist = false;
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType(accountType);
        
        if (accounts != null && accounts.length > 0) {
            // When there are several accounts of the type, only the first is used.
            mAccount = accounts[0];
            isExist = true;
            
        } else {
            LogUtils.d(TAG ,"account is null, we can't set syncAdapter");
        }
        return isExist;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.setsync_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done is the way out of this screen, since back is ignored. Setting mIsDone makes onPause
        // store the checkbox choice rather than true. Every item returns true.
        if (item.getItemId() == R.id.action_done) {
            mIsDone = true;
            mAutoFinish = false;
            finish();
        }
        return true;
    }
    
    private void initView(){
    	TextView tv_account = (TextView) findViewById(R.id.tv_account);
        TextView tv_sns_title = (TextView) findViewById(R.id.tv_sns_title);
        
        tv_account.setText(mAccount != null? mAccount.name : "Can't not find account.");
        String name = getResources().getString(R.string.facebook);
        tv_sns_title.setText(name);
        
        ImageView iv_sns_icon = (ImageView)findViewById(R.id.iv_sns_icon);
        
        iv_sns_icon.setImageResource(R.drawable.sync_auth_icon_fb);
        
        initCalendarSyncView();
    }
    
    private void initCalendarSyncView(){
        TextView sync_calendar_info = (TextView)findViewById(R.id.tv_sync_calendar_info);
        String name = getResources().getString(R.string.facebook);
        sync_calendar_info.setText(String.format(getString(R.string.sync_calendar_event_info), name));
        
        CheckBox cb_sync_calendar = (CheckBox)findViewById(R.id.cb_sync_calendar);
        cb_sync_calendar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mSyncCalendar = isChecked;
            }
        });
    }
    
    /**
     * Left empty so the back key does nothing; the user has to confirm with Done.
     */
    @Override
    public void onBackPressed() {
    }
    
    @SuppressLint("InlinedApi")
	private void setSyncParameter(){
        LogUtils.d(TAG, "setSyncParameter");
        String authority = "com.facebook.auth.login";
        // Stored under the same key string that FBSSONormalActivity checks to decide whether to
        // show this screen.
        SharedPrefUtils.SYNC_SET.storeSyncSettings(this,authority,
                false, mSyncCalendar, -1L);
        if(mAccount != null){
            LogUtils.d(TAG,"CalendarContract setSyncAutomatically : %b", mSyncCalendar);
            ContentResolver.setSyncAutomatically(mAccount, CalendarContract.AUTHORITY, mSyncCalendar);
        }
    }
    
    public boolean getDestoryLoginResult(){
    	return mSuccessLogin;
    }
    
    @Override
    protected void onPause(){
        LogUtils.d(TAG, "onPause()");
        
        // Until Done is pressed, onPause stores calendar sync as true whatever the checkbox says,
        // then restores the user's choice. Example: the user unchecks the box (false) and leaves
        // the app, so true is stored. On returning and pressing Done, mIsDone is true and false is
        // stored.
        boolean chosenSyncCalendar = mSyncCalendar;
        if(!mIsDone){
            mSyncCalendar = true;
        }
        setSyncParameter();
        mSyncCalendar = chosenSyncCalendar;
        
        if(mAutoFinish){
            finish();
        }
        
        super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        LogUtils.d(TAG, "onDestroy()");
        
        // Success is reported with mUserId. The gallery sync below runs whether or not login
        // succeeded and receives that same result.
        if(mSuccessLogin && mLoginListener != null){
            mLoginListener.onLoginSuccess(0, mUserId);
        }else{
            LogUtils.d(TAG, "Login fail or LoginListener is empty.");
        }
        
        FacebookUtils.syncGalleryDB(this, getDestoryLoginResult(),mAccount);
        
        super.onDestroy();
    }
}
