/*
 * Listens for the system's login-accounts-changed broadcast. It asks CloudStorageService to
 * refresh its accounts, then tells AutoUploadService to remove account data for each cloud type
 * that no longer has any account on the device.
 */
package com.teltario.service.cloudstorage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AccountsChangedReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("AccountsChangedReceiver.java", "action = "+ action);
		
		if("android.accounts.LOGIN_ACCOUNTS_CHANGED".equals(action)){
			Intent i = new Intent("android.intent.action.UPADTE_ACCOUNTS");
			i.setClassName(CloudStorageService.PACKAGE_NAME,
					"com.teltario.service.cloudstorage.CloudStorageService");
			context.startService(i);
			

            // One intent is reused for both types. Each startService call sends the extras as they
            // are at that moment, so when both lists are empty the first call carries "homecloud"
            // and the second "aucloud".
            Intent startServiceIntent = new Intent();		
		    startServiceIntent.setClassName(CloudStorageService.PACKAGE_NAME,
				"com.teltario.service.cloudstorage.autoupload.AutoUploadService");

			Account[] hcaccountList = AccountManager.get(context).getAccountsByType("com.teltario.account.asusservice");
			Account[] auaccountList = AccountManager.get(context).getAccountsByType("com.teltario.account.aucloud");
			// An empty list means no account of that type remains, which is taken as removal.
			if(hcaccountList.length == 0) {
				Log.d("AccountsChangedReceiver.java", "in removeAccoutReceiever,HomeCloud Account has changed!");
				startServiceIntent.putExtra("data_key_command", "command_remove_account");
				startServiceIntent.putExtra("cloudtype", "homecloud");
				context.startService(startServiceIntent);
			}
			if(auaccountList.length == 0) {
				Log.d("AccountsChangedReceiver.java", "in removeAccoutReceiever,AuCloud Account has changed!");
				startServiceIntent.putExtra("data_key_command", "command_remove_account");
				startServiceIntent.putExtra("cloudtype", "aucloud");
				context.startService(startServiceIntent);
			}
		}
	}
}
