/*
 * Shows and edits the auto-upload settings for the homecloud target: the account title, the on/off
 * switch, the network mode, the sync folder and the upload size limit. onCreate inflates the
 * preference screen, wires up click handling, opens the AutoUploadPreferences store and binds
 * AutoUploadService. The connection callback and onResume then copy the service's state into the
 * preferences. Clicks write changes back to the bound service, or start the permission or
 * sync-folder activities. Service calls are skipped while mAutoUploadService is null, which holds
 * before the connection arrives and after onDestroy.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStoragePermissionActivity;
import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

import java.util.ArrayList;

public class AutoUploadSetting extends PreferenceFragment implements Preference.OnPreferenceChangeListener,Preference.OnPreferenceClickListener{
	private static String tag="AutoUploadSetting.java";
	private static final boolean DBG = ConstantValues.DBG;
	/**
	 * Static, so a value from setToken or from one fragment's arguments is shared by every
	 * instance and passed on to the sync-folder activity.
	 */
	private static String token = null;
	/**
	 * Set only by the service connection; it is null until onServiceConnected runs, and null again
	 * after a disconnect or onDestroy.
	 */
	private AutoUploadService mAutoUploadService;
	/**
	 * Holds the result of bindService, so onDestroy unbinds only when a binding was made.
	 */
	private boolean mBound = false;
	String accountName = null;
	Preference accountNamePreference = null;
	CheckBoxPreference enablePreference = null;
	Preference wifionlyPreference = null;
	Preference setSyncFolderPreference = null;
	Preference uploadSizeLimitedPreference = null;
	SharedPreferences mSharedPreferences;
	@Override
	public void onResume() {
		// On the first resume the service is usually not connected yet; onServiceConnected then
		// does the same refresh.
		if(mAutoUploadService != null){
			// The switch shows on only when the service has homecloud enabled and a sync folder
			// has been chosen (hc_sync_folder).
			if(mAutoUploadService.getEnable("homecloud")){				
				if (mSharedPreferences.getBoolean("hc_sync_folder", false)){
					setEnable(true);
				} else {
					setEnable(false);
				}
			}else{
				setEnable(false);
			}
			setWifiOnly(mAutoUploadService.getWifiOnly());
			// The folder summary falls back to the autoupsetsummary text when no
			// hc_sync_folder_name has been saved.
			setSyncFolderPreference.setSummary(mSharedPreferences.getString("hc_sync_folder_name", this.getResources().getString(R.string.autoupsetsummary)));
		} else {
			if(DBG)Log.e(tag, "in onResume,mAutoUploadService is dead.");
		}		
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each key looked up below must exist in this resource, or findPreference returns null and
		// the listener call that follows throws.
		addPreferencesFromResource(R.xml.autopuloadsetting);		
		accountNamePreference = findPreference("autoup_userid");
		enablePreference = (CheckBoxPreference)findPreference("autoup_enable");
		wifionlyPreference = findPreference("autoup_network_mode");
		setSyncFolderPreference = findPreference("autoup_set_folder");
		uploadSizeLimitedPreference = findPreference("autoup_limit");
		accountNamePreference.setOnPreferenceClickListener(this);	
		enablePreference.setOnPreferenceClickListener(this);	
		wifionlyPreference.setOnPreferenceClickListener(this);	
		setSyncFolderPreference.setOnPreferenceClickListener(this);
		uploadSizeLimitedPreference.setOnPreferenceClickListener(this);	
		Intent intent = new Intent();
        intent.setClassName( CloudStorageService.PACKAGE_NAME,
                "com.teltario.service.cloudstorage.autoupload.AutoUploadService");	
        // Assigned before binding because the connection callback reads hc_sync_folder from it.
        mSharedPreferences = getActivity().getSharedPreferences("AutoUploadPreferences", Context
				.MODE_PRIVATE);
		mBound = getActivity().bindService(intent, mAUserviceConn, Context.BIND_AUTO_CREATE);
		// Arguments are optional; without them accountName stays null and the account preference
		// keeps the title the resource gives it.
		if (getArguments() != null){
			accountName = getArguments().getString("userid");
			token = getArguments().getString("token");
			setAccountName(accountName);
		}		
	}
	public static void setToken(String strToken){
		token = strToken;
	}
	/**
	 * Accepts every change as it is.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue){
		return true;
	}
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// A tap on the switch turns homecloud upload off when it is on; otherwise it tries to turn
		// it on.
		if (key.equals("autoup_enable")){
			if(mAutoUploadService != null && mAutoUploadService.getEnable("homecloud")){
				if(mAutoUploadService != null)mAutoUploadService.setEnable(false,"homecloud");
			}else{
				// From API 23, reading storage is a runtime permission. If it is missing,
				// CloudStoragePermissionActivity is started in a new task with the list of needed
				// permissions, and the click ends without enabling upload.
				if(Build.VERSION.SDK_INT >= 23){
					ArrayList<String> needPermissions = new ArrayList<String>();
					if(ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) !=
							PackageManager.PERMISSION_GRANTED){
						Log.i(tag,"Need permission:"+Manifest.permission.READ_EXTERNAL_STORAGE);
						needPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
						Intent intent = new Intent(getActivity().getApplicationContext(),CloudStoragePermissionActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("azs_request_permissions_key",needPermissions);
						getActivity().getApplicationContext().startActivity(intent);
						return true;
					}

				}
				// Enabling needs a chosen sync folder. Without one, the user gets a toast and is
				// sent to AutoUploadSetSyncFolder with setenable=true in the extras.
				if (mSharedPreferences.getBoolean("hc_sync_folder", false)){
					if(mAutoUploadService != null)
					mAutoUploadService.setEnable(true,"homecloud");
				} else {
					Toast.makeText(getActivity(), R.string.autoupsetsyncfoldertoast, Toast.LENGTH_LONG).show();
					Bundle extra = new Bundle();
					extra.putString("userid", accountName);
					extra.putString("token", token);
					extra.putBoolean("setenable", true);
					Intent intent = new Intent(getActivity(),AutoUploadSetSyncFolder.class);
					// A fresh action string for each launch makes each Intent distinct.
					intent.setAction(String.valueOf(System.currentTimeMillis()));
					// CLEAR_TASK with NEW_TASK starts the picker in a cleared task, and
					// EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtras(extra);	
					startActivity(intent);
				}
			}
		}
		if(key.equals("autoup_network_mode")){			
			final Preference tmp = preference;
			// The current choice is read back from the summary text: a summary equal to the wifi3g
			// string preselects item 1, and anything else preselects item 0 (Wi-Fi only).
			int position = 0;
			if(preference.getSummary().equals(getResources().getString(R.string.wifi3g)))
				position = 1;
			AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
            .setTitle(getResources().getString(R.string.autoupnetworkmode))
            .setSingleChoiceItems(
                            new String[] { 
                            		getResources().getString(R.string.wifionly),
                            		getResources().getString(R.string.wifi3g),
                             },position, 
                                    new DialogInterface.OnClickListener() {
                                        // Item 0 maps to setWifiOnly(true) and item 1 to
                                        // setWifiOnly(false). The summary changes first, and the
                                        // service call is skipped when the service is not bound.
                                        public void onClick(DialogInterface dialog, int which) {
                                        	if(which == 0){
                                        		tmp.setSummary(getResources().getString(R.string.wifionly));
                                        		if(mAutoUploadService != null)mAutoUploadService.setWifiOnly(true);
                                        	}else{
                                        		tmp.setSummary(getResources().getString(R.string.wifi3g));
                                        		if(mAutoUploadService != null)mAutoUploadService.setWifiOnly(false);
                                        	}
                                        	dialog.dismiss();												
                                            }
                                    }
                                    )   
            .setNegativeButton(getResources().getString(R.string.cancle), null)
            .create();
            alertDialog.show();    
		}
		// Opens the sync-folder picker with the account and token, but without the setenable extra
		// that the enable path adds.
		if(key.equals("autoup_set_folder")){
			Bundle extra = new Bundle();
			extra.putString("userid", accountName);
			extra.putString("token", token);
			Intent intent = new Intent(getActivity(),AutoUploadSetSyncFolder.class);				
			intent.setAction(String.valueOf(System.currentTimeMillis()));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtras(extra);	
			startActivity(intent);
		}
		if(key.equals("autoup_limit")){
			final Preference tmp = preference;
			// Item 1 is preselected only when the summary equals the autoupnolimit text; any other
			// summary selects the limited option.
			int position = 0;
			if(preference.getSummary().equals(getResources().getString(R.string.autoupnolimit)))
				position = 1;
			AlertDialog alertDialog = new android.app.AlertDialog.Builder(getActivity())
            .setTitle(getResources().getString(R.string.autoupsyncdata))
            .setSingleChoiceItems(
                            new String[] { 
                            		getResources().getString(R.string.autouplimit)+" "+ConstantValues.AUTOUPLOAD_LIMITED+"MB",
                            		getResources().getString(R.string.autoupnolimit),
                             },position, 
                                    new DialogInterface.OnClickListener() {
                                        // Item 0 saves the limited status as true and item 1 as
                                        // false, through the service when it is bound.
                                        public void onClick(DialogInterface dialog, int which) {
                                        	if(which == 0){
                                        		tmp.setSummary(getResources().getString(R.string.autouplimit)+" "+ConstantValues.AUTOUPLOAD_LIMITED+"MB");
                                        		if(mAutoUploadService != null)mAutoUploadService.saveUploadLimitedStatus(true);
                                        	}else{
                                        		tmp.setSummary(getResources().getString(R.string.autoupnolimit));
                                        		if(mAutoUploadService != null)mAutoUploadService.saveUploadLimitedStatus(false);
                                        	}
                                        	dialog.dismiss();												
                                            }
                                    }
                                    )   
            .setNegativeButton(getResources().getString(R.string.cancle), null)
            .create();

            alertDialog.show();
		}
		return true;
	}
	/**
	 * The title comes from the accountName field rather than the userid parameter; onCreate sets
	 * both to the same value.
	 */
	private void setAccountName(String userid) {
		if(accountNamePreference == null){
			if(DBG)Log.d(tag, "in setAccountName,accountNamePreference is null.");
		}else{
			accountNamePreference.setTitle(accountName);
		}
	}
	public void setEnable(boolean ischecked){
		enablePreference.setChecked(ischecked);
	}
	public void setWifiOnly(boolean iswifionly){
		if(iswifionly){
			wifionlyPreference.setTitle(R.string.autoupnetworkmode);
			wifionlyPreference.setSummary(R.string.wifionly);
		}else{
			wifionlyPreference.setTitle(R.string.autoupnetworkmode);
			wifionlyPreference.setSummary(R.string.wifi3g);
		}
	}
	/**
	 * The connection callbacks run on the main thread, so they can update the preferences
	 * directly.
	 */
	private ServiceConnection mAUserviceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAutoUploadService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be an AutoUploadService.LocalBinder; through it the service object
            // is reached directly.
            mAutoUploadService = ((AutoUploadService.LocalBinder) service).getService();
            if(mAutoUploadService != null){
            	// If no sync folder is recorded, homecloud upload is forced off in the service as
            	// well as on screen, so it cannot stay enabled without a folder.
            	if (mSharedPreferences.getBoolean("hc_sync_folder", false)){
            		setEnable(mAutoUploadService.getEnable("homecloud"));
            	} else {
            		setEnable(false);
            		mAutoUploadService.setEnable(false, "homecloud");
            	}
            	setWifiOnly(mAutoUploadService.getWifiOnly());
            	// The limit summary is set only here, not in onResume.
            	if(mAutoUploadService.getUploadLimitedStatus()){
            		uploadSizeLimitedPreference.setSummary(getResources().getString(R.string.autouplimit)+" "+ConstantValues.AUTOUPLOAD_LIMITED+"MB");
            	}else{
            		uploadSizeLimitedPreference.setSummary(R.string.autoupnolimit);
            	}
            	if(DBG)Log.d(tag,"in onServiceConnected,bind mAutoUploadService sucess!");
            }else{
            	if(DBG)Log.e(tag,"in onServiceConnected,bind mAutoUploadService fail!");
            }
			// Runs even when getService returned null, since it needs only the shared preferences.
			setSyncFolderPreference.setSummary(mSharedPreferences.getString("hc_sync_folder_name", getResources().getString(R.string.autoupsetsummary)));
            
        }
    };
	@Override
	public void onDestroy() {	
		// Unbinding happens whenever bindService succeeded, whether or not the service is
		// currently connected.
		if(mBound){
			getActivity().unbindService(mAUserviceConn);
			mBound = false;
			// Clearing the field stops later clicks and dialog callbacks from reaching the unbound
			// service.
			mAutoUploadService = null;
		}
		super.onDestroy();
	}	
}
