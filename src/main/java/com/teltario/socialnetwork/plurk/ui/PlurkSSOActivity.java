/*
 * Logs in through the official Plurk app instead of a web view. onCreate first sends the user to
 * install that app if it is missing, then asks PlurkAuthenticator to authorize. The answer arrives
 * in onActivityResult. With result code 0 and both token parts, it stores them, fetches the
 * profile on a worker thread and posts the profile to loginHandler, which opens
 * PlurkSyncSetActivity on the main thread. Every other outcome reports a failure to the static
 * listener and closes the activity.
 */
package com.teltario.socialnetwork.plurk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.data.SNSUser;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.plurk.PlurkDispatcher;
import com.teltario.socialnetwork.plurk.R;
import com.teltario.socialnetwork.plurk.util.PlurkUtils;
import com.teltario.socialnetwork.util.SharedPrefUtils;
import com.plurk.sdk.PlurkAuthenticator;

public class PlurkSSOActivity extends Activity {
	/**
	 * This field is static so a caller can set it before starting the activity; it outlives any
	 * one instance and is passed on to PlurkSyncSetActivity.
	 */
	private static LoginListener mLoginListener = null;
	private ProgressDialog mProgressDailog;
	
	@SuppressLint("HandlerLeak")
	private Handler loginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			PlurkDispatcher dispatcher = PlurkDispatcher.getInstance(PlurkSSOActivity.this);
			dispatcher.restoreSignin();
			
			Bundle result = msg.getData();
			PlurkSyncSetActivity.setLoginListener(mLoginListener);
			Intent i=new Intent(PlurkSSOActivity.this, PlurkSyncSetActivity.class);
			i.putExtra("com.teltario.socialnetwork.data.USER_INFO", result);
			startActivity(i);
			
			// The dialog exists only if initDialog ran, hence the null check.
			if(mProgressDailog!=null && mProgressDailog.isShowing())
			{
				mProgressDailog.dismiss();
			}
			
			finish();
		}
	};
	
	public static void setLoginListener(LoginListener l) {
		mLoginListener = l;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A user with a Google account is sent to the app's store page, and anyone else sees
		// DialogActivity. In both cases authorize is still called below.
		if (!PlurkUtils.isPlurkOfficialInstalled(this)) {
			if (PlurkUtils.isExistGoogleAccount(this)) {
				PlurkUtils.triggerGooglePlay(this);
			} else {
				Intent intent = new Intent(this, DialogActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		if (!PlurkAuthenticator.authorize(PlurkSSOActivity.this,
				PlurkUtils.getAppKey(), PlurkUtils.getAppSecret())) {
			finish();
		}
	}

	private void initDialog() {
		mProgressDailog = new ProgressDialog(this);
		// Dimming is cleared and cancelling is turned off, so the dialog shows progress while the
		// profile loads but cannot be dismissed.
		mProgressDailog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    mProgressDailog.setCancelable(false);
	    mProgressDailog.setMessage(getString(R.string.action_loading));
	    mProgressDailog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Only result codes 0, 1 and 2 are handled; any other code leaves the activity open and
		// sends no callback.
		switch (resultCode) {
		case 0:
			// A result without data carries no token and is handled as a failed login
			final String sTokenKey = data != null ? data
					.getStringExtra("PLURK_TOKEN_KEY") : null;
			final String sTokenSecret = data != null ? data
					.getStringExtra("PLURK_TOKEN_SECRET") : null;
			if (sTokenKey != null && sTokenSecret != null) {
				initDialog();
				// This is the same account type that PlurkSyncSetActivity.getSNAccountType
				// returns.
				final String sAccountType = "com.teltario.zenui.account.plurk";
				// The token and secret are saved before the profile request; the three trailing
				// fields are left empty.
				SharedPrefUtils.AUTH_DATA.storeAuthData(this, sAccountType,
						sTokenKey, sTokenSecret, "", "", "");
				final PlurkDispatcher dispatcher = PlurkDispatcher.getInstance(this);
				// The network call runs off the main thread, and its result goes back through
				// loginHandler instead of touching the UI here.
				new Thread() {
					@Override
					public void run() {
						try {
							SNSUser user = dispatcher.getMyProfile("");
							String userID = user.getUserId();
							String userName = user.getUserName();
							SharedPrefUtils.AUTH_DATA.storeUserID(PlurkSSOActivity.this, sAccountType, userID);
							Message msg = new Message();
							Bundle loginResult = new Bundle();
							loginResult.putString("com.teltario.socialnetwork.data.USER_ID", userID);
							loginResult.putString("com.teltario.socialnetwork.data.USER_NAME", userName);
							loginResult.putString("com.teltario.socialnetwork.data.ACCESS_TOKEN", sTokenKey);
							loginResult.putString("com.teltario.socialnetwork.data.TOKEN_SECRET", sTokenSecret);
							msg.setData(loginResult);
							loginHandler.sendMessage(msg);
						} catch (SNSException e) {
							e.printStackTrace();
							if (mLoginListener != null) {
								// This is the same code 57603 used when the token is missing, so
								// the listener cannot tell a failed profile fetch from an empty
								// result.
								mLoginListener.onLoginFail(2, 57603, "");
							}
							finish();
						}
					}
				}.start();
			} else {
				if (mLoginListener != null) {
					mLoginListener.onLoginFail(2, 57603, "");
				}
				finish();
			}
			break;
		// Code 1 is a failure and code 2 a cancel; they differ only in the error code and the
		// reason string given to the listener.
		case 1:
			if (mLoginListener != null) {
				mLoginListener.onLoginFail(2, 57603,
						"PLURK_AUTH_RESULT_FAILED");
			}
			finish();
			break;
		case 2:
			if (mLoginListener != null) {
				mLoginListener.onLoginFail(2, 57602,
						"PLURK_AUTH_RESULT_CANCELED");
			}
			finish();
			break;
		}
	}
}
