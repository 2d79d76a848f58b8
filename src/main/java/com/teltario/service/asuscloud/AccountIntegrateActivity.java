/*
 * Asks whether to merge accounts and guides the user through it. A first dialog offers skip, which
 * finishes, or yes, which opens IntegrateAccountDialog on the merge page URI. That dialog reports
 * back through dialogListener: on success a second dialog offers to remove every account of the
 * service's type and restart the add-account flow on the sign-in page, while failure or any cancel
 * finishes the activity. Outside touches are disabled on these dialogs, so only the buttons or
 * back close them.
 */
package com.teltario.service.asuscloud;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils;
import com.teltario.service.asuscloud.client.IntegrateAccountDialog;
import com.teltario.service.asuscloud.client.IntegrateDialogListener;

public class AccountIntegrateActivity extends Activity{
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rotation follows the same resource flag that the login activity uses when it gets no
		// extras.
		TokenUtils.setRotatable(this, getResources().getBoolean(R.bool.ratatable));
		mContext = this;
		integrateDialog();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
	}
	
	private void integrateDialog() {
		AlertDialog.Builder  builder = new AlertDialog.Builder(this, R.style.ASUSAccount_AlertDailogStyle);
		builder.setTitle(R.string.asus_account_integrate_dialog_title);
		builder.setMessage(R.string.asus_account_integrate_dialog_content);
        // The positive button carries the skip label and the negative button the yes label; only
        // the yes path starts the merge.
        builder.setPositiveButton(R.string.asus_account_integrate_dialog_skip, new DialogInterface.OnClickListener() {
				@Override	            
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	finish();
	            }
	        });
        
	        builder.setNegativeButton(R.string.asus_account_integrate_dialog_yes, new DialogInterface.OnClickListener() {
				@Override	            
	            public void onClick(DialogInterface dialog, int which) {
	            	dialog.dismiss();
	            	integrateAccount();
	            }
	        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
	}
	
	private void integrateAccount() {
		// The host can be replaced through a system property, and the fixed path is appended to
		// it.
		String host = System.getProperty("host.account.example", "https://account.example");
		String path = "/account_integrate.aspx";
		String uriStr = host+path;
		Uri uri = Uri.parse(uriStr);

		IntegrateAccountDialog oAuthDialog = new IntegrateAccountDialog(this, uri);
		oAuthDialog.setDialogListener(dialogListener);
        oAuthDialog.show();
        oAuthDialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * intergrateResult is the merge dialog's only callback; false closes the activity without
	 * doing anything else.
	 */
	IntegrateDialogListener dialogListener = new IntegrateDialogListener() {
		@Override
		public void intergrateResult(boolean status) {
			if(status){
				// No follow-up dialog is built once the activity is finishing.
				if (AccountIntegrateActivity.this != null && !isFinishing()){
					AlertDialog.Builder  builder = new AlertDialog.Builder(AccountIntegrateActivity.this, R.style.ASUSAccount_AlertDailogStyle);
					builder.setTitle(R.string.asus_account_removeaccount_dialog_title);
					builder.setMessage(R.string.asus_account_removeaccount_dialog_content);
			        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override	            
				            public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finish();
				            }
				        });
				        builder.setNegativeButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
							@Override	            
				            public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// Removes all accounts of the type without waiting for the
								// removals to complete. It then starts the add-account action with
								// KEY_EVENT sign_in, which the login activity maps to its sign-in
								// page on first creation.
								AccountManager mAccountManager = AccountManager.get(mContext);
								Account [] accounts =  mAccountManager.getAccountsByType("com.teltario.account.asusservice");
								if(accounts != null){
									for(Account account: accounts){
										mAccountManager.removeAccount(account, null, null);
									}
								}
								Intent intent = new Intent("com.teltario.accounts.addasus");
								intent.putExtra("KEY_EVENT", "sign_in");
								// The new, cleared task replaces this activity's task so the login
								// screen opens on its own.
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(intent);
								finish();
							}
				        });
				        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog) {
								dialog.dismiss();
								finish();
							}
						});
				        AlertDialog alertDialog = builder.create();
				        alertDialog.show();
				        alertDialog.setCanceledOnTouchOutside(false);
				}
			}else{
				finish();
			}
		}
	};
}
