/*
 * Lets the user pick an account of type "com.teltario.account.asusservice", fetches an auth token
 * for it, and shows an AutoUploadSetting fragment that carries the user id and token. onCreate
 * first builds the lists and AccountManager in init. getAccoutList then either uses a single
 * account directly or shows a chooser dialog, and both paths lead into getAccountByUserId. The
 * token arrives asynchronously in an AccountManagerCallback that puts the fragment into
 * R.id.content. When mAUserviceConn connects, initConfig copies AutoUploadService's homecloud
 * state into the "setting_autoupload_homebox" system setting, and content returned to
 * onActivityResult is sent to that service as a homecloud upload task.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("CommitPrefEdits")
public class AutoUpdateSetting extends Activity{
	
	private final static boolean DBG = ConstantValues.DBG;
	/**
	 * Points to the most recently created or resumed instance; it is set in onCreate and onResume
	 * and is not reset in onDestroy.
	 */
	public static AutoUpdateSetting instance = null;
	private String mUserId;
	private String mPassWord;
	/**
	 * Holds the token from the last successful token callback and stays empty until one succeeds.
	 */
	private String tokenString = "";
	List<String> deviceNameList;
	List<String> deviceIdList;
	List<String> folderIdList;
	List<String> folderNameList;
	/**
	 * Filled only by getAccoutList; getAccountByUserId searches it by name, so it must be filled
	 * first.
	 */
	List<Account> accountList;
	boolean needToUpdate = false;
	private AccountManager mAccountManager;
	/**
	 * One fragment instance, created in init, that each successful token callback gives arguments
	 * and commits into R.id.content.
	 */
	AutoUploadSetting settingFragment;
	/**
	 * Null until mAUserviceConn connects; initConfig and onDestroy both branch on it.
	 */
	private AutoUploadService mAutoUploadService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_main);
		instance=this;
		// init must run before getAccoutList, which uses mAccountManager and accountList.
		init();
		getAccoutList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Only resultCode is checked, so any RESULT_OK result that carries a data URI becomes an
		 // upload task, whatever the requestCode.
		 switch (resultCode) {
		    case RESULT_OK: {
		    	if(data != null && data.getData() != null){
		    		if (DBG) Log.d("AutoUpdateSetting.java","uri = " + data.getData());
			    	Intent startService = new Intent();
					// The service is addressed by package and class name; the URI goes as intent
					// data, and the extras pick the add-task command for homecloud.
					startService.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
					startService.setData(data.getData());
					startService.putExtra("data_key_command", "command_add_task");
					startService.putExtra("cloudtype", "homecloud");
					startService(startService);
		    	}
		    	break;
		    	}
		    default:
		    }
		 super.onActivityResult(requestCode, resultCode, data);	
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));
        getActionBar().setDisplayShowHomeEnabled(false); //hide the original
        getActionBar().setDisplayHomeAsUpEnabled (true);
        getActionBar().setHomeButtonEnabled(true);
        // Gives the two colour strip views the status bar and action bar heights; this runs when
        // the menu is created, after the layout has been set.
        updateColorfulTextView();
		getActionBar().setTitle(R.string.setting);	
		getMenuInflater().inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bret = false;
		switch (item.getItemId()) {
		// The action-bar home/up button behaves exactly like Back.
		case android.R.id.home:			
			bret = true;
			this.onBackPressed();
			break;
		default:
			bret = super.onOptionsItemSelected(item);
			break;
		}
		return bret;
	}
		
	public void init(){
		deviceNameList = new ArrayList<String>();
		deviceIdList = new ArrayList<String>();
		folderIdList = new ArrayList<String>();
		folderNameList = new ArrayList<String>();
		accountList = new ArrayList<Account>();
		mAccountManager = AccountManager.get(this);
		settingFragment = new AutoUploadSetting();
	}
	
	/**
	 * With no service connected this writes off; otherwise it writes on only when the service
	 * reports homecloud enabled.
	 */
	public void initConfig(){
		if (mAutoUploadService == null){
			setMode(false);
		}
		else{
			if (mAutoUploadService.getEnable("homecloud")) {
				setMode(true);
			}
			else{
				setMode(false);
			}}
	}

	public void setMode(Boolean ischecked){
		// Stores the string "1" or "0" in Settings.System, and AutoUploadReceiver treats only "1"
		// as enabled; since ischecked is a boxed Boolean, a null would throw when unboxed here.
		if(ischecked == true)
			Settings.System.putString(this.getContentResolver(),"setting_autoupload_homebox", "1");
		else Settings.System.putString(this.getContentResolver(),"setting_autoupload_homebox", "0");
	}

	public void getAccountByUserId(String userid) {
		// With an empty accountList the method only logs and requests no token.
		if (accountList.size() == 0 || userid == ""){
			if (DBG) Log.d("AutoUpdateSetting.java","In AutoUpdateSetting getAccountByUserId,no user!");
		}
		else{
			for (int i=0; i<accountList.size(); i++){
				Account account = accountList.get(i);
				// Each matching name starts its own asynchronous token request, so duplicate names
				// in the list would start several requests.
				if (account.name.equals(userid)){				
					mUserId = account.name;
					mPassWord = "PASSWORD_PLACEHOLDER";
					// getAuthTokenByFeatures chooses the account by type and feature, not by the
					// matched Account, and may show its own UI through this activity; the result
					// goes to the callback.
					mAccountManager.getAuthTokenByFeatures("com.teltario.account.asusservice", "com.teltario.asusservice.aae", null, this, null, null,new AccountManagerCallback<Bundle>(){
							@Override
							public void run(AccountManagerFuture<Bundle> result) {
								try {
									// With a null handler the callback runs on the main thread, so
									// the fragment transaction and toasts below run there.
									Bundle bundle = result.getResult();
									if (bundle.containsKey("authtoken")) {
										tokenString = bundle.getString("authtoken");
										Bundle args = new Bundle();
										args.putString("userid", mUserId);
										args.putString("token", tokenString);
										settingFragment.setArguments(args);
										getFragmentManager().beginTransaction().replace(R.id.content,settingFragment).commit();
									} else if (DBG) {
										Log.d("AutoUpdateSetting.java","in run tokenString don't get.");
									}
								} catch (OperationCanceledException e) {
									Toast.makeText(AutoUpdateSetting.this, getResources().getText(R.string.Notice_account_error), Toast.LENGTH_LONG).show();
									e.printStackTrace();
								} catch (AuthenticatorException e) {
									Toast.makeText(AutoUpdateSetting.this, getResources().getText(R.string.Notice_account_error), Toast.LENGTH_LONG).show();
									e.printStackTrace();
								} catch (IOException e) {
									Toast.makeText(AutoUpdateSetting.this, getResources().getText(R.string.Notice_account_error), Toast.LENGTH_LONG).show();
									e.printStackTrace();
								}
							}}, null);
				}
			}	
		}
	}
	
	private void updateColorfulTextView() {
    	TextView tvStatusBarColorful = (TextView) findViewById(R.id.tvStatusBarColorful);
    	TextView tvActionBarColorful = (TextView) findViewById(R.id.tvActionBarColorful);
    	int statusH = getStatusBarHeight();
    	int actionbarH = getActionBarHeight();
    	tvStatusBarColorful.setHeight(statusH);
    	tvStatusBarColorful.setBackgroundColor(getResources().getColor(R.color.statusbar_color));
    	tvActionBarColorful.setHeight(actionbarH);
    	tvActionBarColorful.setBackgroundColor(getResources().getColor(R.color.actionbar_color));
    }
	
    private int getStatusBarHeight(){
    	int result = 0;
    	Display mDisplay = this.getWindowManager().getDefaultDisplay();
    	// Returns 0 for a secondary display or when the platform has no status_bar_height dimen; a
    	// null display counts as the default one.
    	if(mDisplay == null || mDisplay.getDisplayId() == Display.DEFAULT_DISPLAY) {//Only Internal Display has StatusBar.    		
    		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");    		
    		if (resourceId > 0) {
        		result = getResources().getDimensionPixelSize(resourceId);
        	}    		
    	}    	 
    	 return result;
    }
    
    private  int getActionBarHeight(){ 
       int actionBarHeight = 0;    	
       TypedValue tv = new TypedValue();    
       // resolveAttribute sets tv.resourceId to the theme's actionBarSize dimension, which the
       // next line turns into pixels.
       getBaseContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
       actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);
       return actionBarHeight;
    }
	
    public void getAccoutList() {
    	Account accounts[] = mAccountManager.getAccountsByType("com.teltario.account.asusservice");
    	// With no accounts the user gets a "no account" toast and no settings fragment is ever
    	// shown.
    	if (accounts == null ||accounts.length == 0){
    		Toast.makeText(this, "no account", Toast.LENGTH_SHORT).show();
    	}
    	else{
    		for (Account a : accounts){
        		accountList.add(a);
        	}   		
    		if (accountList.size() == 0){
    			if (DBG) Log.d("AutoUpdateSetting.java","In AutoUpdateSetting getAccoutList,No user login!");
    		}
    		else if (accountList.size() == 1){
    			getAccountByUserId(accountList.get(0).name);
    		}
    		else{  			
    			Bundle data = new Bundle();
    			// Names are copied in accountList order, so the dialog's row index maps straight
    			// back to an account name.
    			String [] accoutListArray = new String[accountList.size()];
    			for (int i=0; i<accountList.size(); i++){
    				accoutListArray[i] = accountList.get(i).name;
    			}
    			// The key "accoutlist" and the dialog id must match what onCreateDialog reads.
    			data.putStringArray("accoutlist", accoutListArray);
    			// account chooser dialog
    			showDialog(24578, data);
    		}
    	}
    }
    
    @Override
    protected Dialog onCreateDialog(int id,final Bundle args) {
    	// Managed dialogs are created once and then cached by the activity, so the array captured
    	// here is the one from the first showDialog call.
    	switch(id){
    	case 24578:
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.accoutdialogtitle);
			final String [] array  = args.getStringArray("accoutlist");
			// Row 0 is preselected; tapping any row, including that one, requests the token for
			// that name and closes the dialog.
			builder.setSingleChoiceItems(array, 0, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getAccountByUserId(array[which]);
					dialog.dismiss();
				}});
			return builder.create();
    	default:
    		return super.onCreateDialog(id, args);
    	}
    }

    
    @Override
	protected void onResume() {
    	instance=this;
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Unbinds only while a service reference is held; onServiceDisconnected sets it back to
		// null.
		if (mAutoUploadService != null){
			unbindService(mAUserviceConn);
		}
		super.onDestroy();
	}
	
	private ServiceConnection mAUserviceConn = new ServiceConnection() {
        @Override
            public void onServiceDisconnected(ComponentName name) {
        	mAutoUploadService = null;
        }        
        @Override
           public void onServiceConnected(ComponentName name, IBinder service) {        	
        	// The cast works only for a binder from AutoUploadService.LocalBinder; initConfig then
        	// syncs the system setting with the service state.
        	mAutoUploadService = ((AutoUploadService.LocalBinder) service).getService();
        	initConfig();        	
        }
    };
}
