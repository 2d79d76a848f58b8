/*
 * Shows one of three prompts, chosen by the DIALOG_ACTION_KEY extra, and closes itself afterwards.
 * onCreate picks the dialog. The update and add-account prompts end in
 * FacebookUtils.triggerGooglePlay followed by finish, and the combined action shows the update
 * prompt first and then the add-account prompt. mIsDialogFinish records that a dialog handler has
 * already finished the activity, so onPause finishes it only when the user leaves without
 * answering.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.LogUtils;

public class DialogActivity extends Activity {

	private final static String TAG = DialogActivity.class.getSimpleName();
	private boolean mIsDialogFinish = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG, "onCreate");

		super.onCreate(savedInstanceState);
        // The try also covers a missing extras Bundle: getExtras() returns null when the Intent
        // carries no extras, the call on it throws, and the catch finishes the activity instead of
        // crashing.
        try {            
            String action = getIntent().getExtras().getString(
                    "DIALOG_ACTION_KEY", "");

            // An empty, absent or unknown action finishes at once with no dialog.
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("UPDATE_FB")) {
                    showDialogForUpdate();
                } else if (action.equals("Login_Google_AND_UPDATE_FB")) {
                	showDialogForAddAccountAndUpdate();                    
                } else if (action.equals("Login_Google_AND_INSTALL_FB")) {
                    showDialogForAddAccount();
                } else {
                    finish();
                }
            } else {
                LogUtils.d(TAG, "Dialog action is null");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
	}
	
	@Override
	protected void onResume() {
		LogUtils.d(TAG, "onResume");

		super.onResume();
	}
	
	@Override
	protected void onPause() {
		LogUtils.d(TAG, "onPause()");
		
		super.onPause();
		
		// Leaving while a dialog is still open, e.g. by pressing Home, finishes the activity so it
		// does not linger behind. When a dialog handler has already called finish, the flag skips
		// a second call.
		if (!mIsDialogFinish) {
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		LogUtils.d(TAG, "onDestroy()");
		
		super.onDestroy();
	}
	
	/**
	 * OK and cancel (Back) do the same thing, so this prompt cannot be dismissed without
	 * FacebookUtils.triggerGooglePlay being called and the activity finishing.
	 */
	private void showDialogForAddAccount() {
		
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).
		setTitle(R.string.dialog_title_market_login_account).
		setMessage(R.string.dialog_msg_market_login_account).
		setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface d, int which) {
						FacebookUtils.triggerGooglePlay(DialogActivity.this);
						// Set before finish so the onPause that follows does not call finish
						// again.
						mIsDialogFinish = true;
						finish();
				    }
				}
		).
		setOnCancelListener(
				new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						FacebookUtils.triggerGooglePlay(DialogActivity.this);
						mIsDialogFinish = true;
						finish();
					}
				}
		).
		create().
		show();
	}
		
	private void showDialogForUpdate() {

		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).
			setTitle(R.string.facebook).
			setMessage(R.string.update_fb_app).
			setPositiveButton(android.R.string.ok, 
					new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface d, int which) {
							FacebookUtils.triggerGooglePlay(DialogActivity.this);
							mIsDialogFinish = true;
							finish();
					    }
					}
			).
			setOnCancelListener(
					new DialogInterface.OnCancelListener() {					
						@Override
						public void onCancel(DialogInterface dialog) {
							FacebookUtils.triggerGooglePlay(DialogActivity.this);
							mIsDialogFinish = true;
							finish();
						}
					}
			).
			create().
			show();
	}
	
	/**
	 * Neither handler sets mIsDialogFinish or finishes. Both open the add-account prompt, whose
	 * handlers end the activity.
	 */
	private void showDialogForAddAccountAndUpdate() {
		
		new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).
		setTitle(R.string.facebook).
		setMessage(R.string.update_fb_app).
		setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {		
					@Override
					public void onClick(DialogInterface d, int which) {
						showDialogForAddAccount();
				    }
				}
		).
		setOnCancelListener(
				new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						showDialogForAddAccount();
					}
				}
		).
		create().
		show();
	}

}
