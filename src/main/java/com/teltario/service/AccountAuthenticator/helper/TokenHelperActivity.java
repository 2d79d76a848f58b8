/*
 * Runs one token command taken from its launch extras while showing a spinner, and delegates the
 * work to the shared TokenUtils instance. Before dispatching, it registers a
 * HelperActivityCallbackItem with TokenUtils. Login commands go straight to TokenUtils.
 * "token_action_get" launches the intent passed in the extras for a result, and onActivityResult
 * looks the item up by request code and asks TokenUtils for the token. Back cancels the pending
 * token and finishes the activity, and onDestroy dismisses the spinner.
 */
package com.teltario.service.AccountAuthenticator.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AccountAuthenticator.helper.TokenUtils.HelperActivityCallbackItem;

import java.util.List;

public class TokenHelperActivity extends Activity {

	private HelperProgressDialog mSpinner;
	private TokenUtils mTokenUtils ;
	/**
	 * Back closes the whole activity, not just the dialog, after cancelling the token in progress.
	 */
	private class HelperProgressDialog extends ProgressDialog {
		public HelperProgressDialog(Context context) {
			super(context);
		}

		@Override
		public void onBackPressed() {
			super.onBackPressed();

			if(mTokenUtils != null){
				mTokenUtils.cancelPreviousToken();	
			}
			TokenHelperActivity.this.finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mTokenUtils = TokenUtils.getInstance(getApplicationContext());

		// init spinner bar
		mSpinner = new HelperProgressDialog(this);
		// Must be called before show; window features cannot be requested after the dialog is
		// displayed.
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(getResources().getString(R.string.loading));
		// make spinner not cancelable
		mSpinner.setCanceledOnTouchOutside(false);
		mSpinner.show();

		// finish if no arguments were passed.
		Bundle extras = getIntent().getExtras();
		if(extras == null) this.finish();
		else{
			String command 			= extras.getString("TOKEN_ACTION_COMMAND");
			String accountType 		= extras.getString("accountType");
			String authTokenType 	= extras.getString("authenticator_types");
			// Defaults to 0 when the extra is absent.
			int callbackId 			= extras.getInt("key_callback_id");
			
			// Cancels any earlier request before the new item is registered, so only one is
			// pending.
			mTokenUtils.cancelPreviousToken();
			//collect helper's callback item.
			HelperActivityCallbackItem item = new HelperActivityCallbackItem(this,accountType,authTokenType,callbackId,command);
			// The item is registered even when the command turns out to be empty and the activity
			// finishes right after.
			mTokenUtils.addHelperActivityRefCount(item);

			Log.d("TokenHelperActivity.java","onCreate command:"+command+", authTokenType:"+authTokenType
					+", accountType:"+accountType);
			// for login error handle.
			if(command==null || command.length()==0){
				this.finish();
				return;
			}
			
			if("token_action_login".equals(command)){
				Log.e("TAG", "!!!test!!!, mTokenUtils.addNewAccountByFakeActivity");
				//for application add account
				mTokenUtils.addNewAccountByFakeActivity(item);
			}else if("token_action_login_mutil".equals(command)){
				mTokenUtils.addMutilAccountByFakeActivity(item);
			}else if("token_action_get".equals(command)){
				item.accountName = extras.getString("authAccount");
				item.isRefresh = extras.getBoolean("REFRESH");
				
				Intent intent = extras.getParcelable("intent");
				
				// intents outside Google Play services get a unique action
				if(intent.getPackage()==null || !intent.getPackage().startsWith("com.google.android.gms")){
					// A millisecond timestamp gives each launch a distinct action.
					intent.setAction(""+System.currentTimeMillis());
				}
	           
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            
				// requestId is pre-incremented at launch, so the request code is callbackId + 1;
				// for example, callbackId 5 yields 6, and that is the value onActivityResult
				// passes to findHelperCallbackItemById.
				item.requestId = item.callbackId;
				
				boolean isExist = isIntentExisting(intent);

				Log.d("TokenHelperActivity.java","isIntentExisting:"+isExist);
				
				if(isExist){
					try {
						// The whole extras bundle is passed as the start options.
						startActivityForResult(intent, ++(item.requestId), extras);
					} catch (ActivityNotFoundException anfe) {
						anfe.printStackTrace();
			            finish();
			        }catch (Exception e) {
			        	e.printStackTrace();
			        	finish();
			        }
				}else{
		            finish();
				}

			}

		}
	}
	
	/**
	 * True only when at least one activity resolves the intent; any exception during the lookup
	 * counts as false.
	 */
	private boolean isIntentExisting(Intent intent){
		boolean ret = true;
		try{
			List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
		    if(resolveInfo.size()<=0) {
				ret = false;
		    }
		}catch(Exception e){
			
			e.printStackTrace();
			ret = false;
		}
	    
	    return ret;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// dismiss dialog
		mSpinner.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		Bundle extras = null;

		if (intent != null) {
			extras = intent.getExtras();
		}

		// resultCode is not checked, so a cancelled result also leads to
		// getAuthTokenByFakeActivity when the item is found.
		HelperActivityCallbackItem item = mTokenUtils.findHelperCallbackItemById(requestCode);
		if(item!=null){
			mTokenUtils.getAuthTokenByFakeActivity(item);
		}

	}

}
