/*
 * Turns broadcasts into commands for AutoUploadService, sent as explicit intents with
 * "data_key_command" and "cloudtype" extras. A settings-changed broadcast carries a homecloud
 * value of 0 or 1, or, when that extra is absent, an aucloud value, and it becomes turn-off or
 * turn-on. New picture and video broadcasts become an add-task command for each cloud whose system
 * setting is "1", with the media URI as intent data. Turning homecloud on first needs a sync
 * folder name in the "AutoUploadPreferences" shared preferences; without one the user is sent to
 * AutoUploadSetSyncFolder.
 */
package com.teltario.service.cloudstorage.autoupload;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.R;

import java.io.File;

public class AutoUploadReceiver extends BroadcastReceiver {
	private static final boolean DBG = ConstantValues.DBG;
	private SharedPreferences mSharedPreferences;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();	
		// Preferences are reopened on each broadcast and read only in the homecloud turn-on path.
		mSharedPreferences = context.getSharedPreferences("AutoUploadPreferences", 0);
		if (DBG) Log.d("AutoUploadReceiver.java","action = " + action);
	    Intent startService = new Intent();
		startService.setClassName(CloudStorageService.PACKAGE_NAME, "com.teltario.service.cloudstorage.autoupload.AutoUploadService");
		
    	if ("com.teltario.autoupload.SETTING_CHANGED".equals(action)){	
    		// -1 means the homecloud extra is absent, which routes to the aucloud branch; for
    		// example, an intent with only setting_autoupload_aucloud=1 gives -1 here, then 1,
    		// then turn_on for aucloud.
    		int value = intent.getIntExtra("setting_autoupload_homebox", -1);
    		if (DBG) Log.d("AutoUploadReceiver.java","ACTION_AUTOUPLOAD_SETTING_CHANGED value " + value  );

    		if(value == 0){
    			startService.putExtra("data_key_command", "command_turn_off");
    			startService.putExtra("cloudtype", "homecloud");
    			context.startService(startService);
    		}
    		else if(value == 1){
    			// The "" default makes a missing folder name count the same as an empty one.
    			String syncFolderName = mSharedPreferences.getString("hc_sync_folder_name", "");
    			boolean syncFolderisnull = syncFolderName.equals("");
        		if (syncFolderisnull){        		
        			// no sync folder yet: ask the user to choose one
        			Toast.makeText(context, R.string.autoupsetsyncfoldertoast, Toast.LENGTH_LONG).show();
        			Intent autoupsetsyncfolderIntent = new Intent(context,AutoUploadSetSyncFolder.class);
        			autoupsetsyncfolderIntent.addFlags(0x10000000);
        			autoupsetsyncfolderIntent.addFlags(0x40000000);
        			context.startActivity(autoupsetsyncfolderIntent);       					
        		}
        		else{
        			startService.putExtra("data_key_command", "command_turn_on");
        			startService.putExtra("cloudtype", "homecloud");
        		}
        		// The service is started in both cases, and in the no-folder case the intent has
        		// no command or cloudtype extras.
        		context.startService(startService);
    		}
    		else if (value == -1){
    			value = intent.getIntExtra("setting_autoupload_aucloud", -1);
    			if(value == 0){
    				startService.putExtra("data_key_command", "command_turn_off");
        			startService.putExtra("cloudtype", "aucloud");
        			context.startService(startService);
    			}else if(value == 1){
    				startService.putExtra("data_key_command", "command_turn_on");
        			startService.putExtra("cloudtype", "aucloud");
        			context.startService(startService);
    			}
    		}
    	}
    	else if ("android.hardware.action.NEW_PICTURE".equals(action)  || "android.hardware.action.NEW_VIDEO".equals(action)){
    		// Settings are read fresh for each event; null, meaning never written, counts as
    		// disabled just like "0".
    		String needAddTask = Settings.System.getString(context.getContentResolver(), "setting_autoupload_homebox");
    		String auneedAddTask = Settings.System.getString(context.getContentResolver(), "setting_autoupload_aucloud");
    		if (needAddTask != null && needAddTask.equals("1")){
    			if (DBG) Log.d("AutoUploadReceiver.java","HC Camera.ACTION_NEW_PICTURE url  = " + intent.getData().toString());	
    			if (DBG) Log.d("AutoUploadReceiver.java","HC Camera.ACTION_NEW_PICTURE path = " +   new File(intent.getData().toString()).getAbsolutePath());
    			startService.putExtra("data_key_command", "command_add_task");
    			startService.putExtra("cloudtype", "homecloud");
    			startService.setData(intent.getData());
    			context.startService(startService);
    		}
    		if (auneedAddTask != null && auneedAddTask.equals("1")){
    			if (DBG) Log.d("AutoUploadReceiver.java","AU Camera.ACTION_NEW_PICTURE url  = " + intent.getData().toString());	
    			if (DBG) Log.d("AutoUploadReceiver.java","AU Camera.ACTION_NEW_PICTURE path = " +   new File(intent.getData().toString()).getAbsolutePath());
    			// The same intent object is reused, so when both settings are "1" the service gets
    			// two start requests, homecloud first and then aucloud, with cloudtype overwritten
    			// between them.
    			startService.putExtra("data_key_command", "command_add_task");
    			startService.putExtra("cloudtype", "aucloud");
    			startService.setData(intent.getData());
    			context.startService(startService);
    		}
    	}
		
	}

}
