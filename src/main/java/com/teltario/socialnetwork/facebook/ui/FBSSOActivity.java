/*
 * Runs a Facebook single sign-on and reports the outcome. It first asks the Facebook platform
 * service for a token through GetTokenClient. If that gives no result, or a result missing any of
 * PERMISSIONS_ALL, it falls back to the Facebook login activity with PERMISSIONS_BASE. Either path
 * ends in checkFinalResult, which needs a Facebook account on the device, builds the session and
 * sets mState. mState is acted on only in onDestroy: success opens FBSyncSetActivity, and every
 * other state reports a failure code to the static LoginListener and clears the session.
 */
package com.teltario.socialnetwork.facebook.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.facebook.FacebookEngineInfo;
import com.teltario.socialnetwork.facebook.R;
import com.teltario.socialnetwork.facebook.api.FacebookApiWithGraphApi;
import com.teltario.socialnetwork.facebook.util.FacebookUtils;
import com.teltario.socialnetwork.util.AccountUtils;
import com.teltario.socialnetwork.util.LogUtils;
import com.facebook.GetTokenClient;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.PlatformServiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FBSSOActivity extends Activity {
	private final static String TAG = FBSSOActivity.class.getSimpleName();
	/**
	 * Static so it can be set before the activity starts. It is handed on to FBSyncSetActivity on
	 * success and told of failures in callBackFail.
	 */
	private static LoginListener mLoginListener = null;
	private ProgressDialog mProgressDailog;
	/**
	 * Set in signOnService and cleared when the service answers; onDestroy detaches its listener
	 * if it is still set.
	 */
	private GetTokenClient mGetTokenClient;

	private enum LOGIN_STATE {
		NONE, // Initial state
		SUCCESS, // Login success
		FAIL, // Login fail
		PERMISSION_DENY, // Don't get all permissions we need
		ACCOUNT_ERROR,
		CANCEL // Cancel from dialog
	}

	private enum LOGIN_PHASE {
		NONE, // Initial phase
		SERVCIE, // using service to get access token
		DIALOG, // using dialog to get access token
		CHECKING
	}

	// Login state
	private LOGIN_STATE mState = LOGIN_STATE.NONE;

	// Login phase
	private LOGIN_PHASE mPhase = LOGIN_PHASE.NONE;

	public static void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogUtils.d(TAG,"onCreate(Bundle savedInstanceState)");
		super.onCreate(savedInstanceState);
		initDialog();
		signOnService();
	}

	/**
	 * The progress dialog is not cancelable, so Back does not dismiss it; it stays up until
	 * showErrorDialog or onDestroy dismisses it.
	 */
	private void initDialog() {
		mProgressDailog = new ProgressDialog(this);
		mProgressDailog.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mProgressDailog.setCancelable(false);
		mProgressDailog.setMessage(this.getString(R.string.action_loading));
		mProgressDailog.show();
	}

	/**
	 * Sign on through FB offical service
	 */
	private void signOnService() {
		LogUtils.d(TAG, "## Login sign on with service");
		mPhase = LOGIN_PHASE.SERVCIE;
		mGetTokenClient = new GetTokenClient(FBSSOActivity.this,
				FacebookUtils.getAppID());
		// When start() fails, the flow stops with FAIL and an error dialog, without falling back
		// to the login activity.
		if (!mGetTokenClient.start()) {
			mState = LOGIN_STATE.FAIL;
			showError("Fail bind service", R.string.login_again_later);
		} else {
			PlatformServiceClient.CompletedListener callback = new PlatformServiceClient.CompletedListener() {
				@Override
				public void completed(Bundle result) {
					getTokenCompleted(result);
				}
			};
			mGetTokenClient.setCompletedListener(callback);
		}
	}

	/**
	 * After getting result from FB offical service
	 */
	private void getTokenCompleted(Bundle result) {
		LogUtils.d(TAG, "From service get token completed.");
		// Cleared first, so onDestroy does not try to detach a listener from a request that has
		// already answered.
		mGetTokenClient = null;
		// A null result and a permission list missing any entry of PERMISSIONS_ALL both move to
		// the DIALOG phase and the login activity. Only a full list goes straight to
		// checkFinalResult with from 0 (service).
		if (result != null) {
			ArrayList<String> currentPermissions = result
					.getStringArrayList("com.facebook.platform.extra.PERMISSIONS");
			if (checkPermission(currentPermissions)) {
				checkFinalResult(0, result);
			} else {
				LogUtils.d(TAG,
						"The permission of token get from FB official service is scanty!");
				mPhase = LOGIN_PHASE.DIALOG;
				signOnBasePermission();
			}

		} else {
			mPhase = LOGIN_PHASE.DIALOG;
			signOnBasePermission();
		}
	}

	/**
	 * Sign on with base permission
	 */
	private void signOnBasePermission() {
		try {
			LogUtils.d(TAG, "## Login sign on with base permission dialog");
			Intent intent = initSingOnIntent(FacebookEngineInfo.PERMISSIONS_BASE);
			// onActivityResult treats request code 64206 as this login's answer. If no activity
			// handles the intent, the flow fails with an error dialog.
			startActivityForResult(intent, 64206);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			mState = LOGIN_STATE.FAIL;
			showError("start base intent error", R.string.login_again_later);
		}
	}

	private Intent initSingOnIntent(String[] permission) {
		Intent intent = NativeProtocol.createProxyAuthIntent(this,
				FacebookUtils.getAppID(), Arrays.asList(permission), null,
				true, SessionDefaultAudience.FRIENDS);
		return intent;
	}

	@Override
	public void onResume() {
		LogUtils.d(TAG, "onResume() Login Phase = " + mPhase.name());
		super.onResume();
		if (!mPhase.equals(LOGIN_PHASE.SERVCIE)) {
			if (mPhase.equals(LOGIN_PHASE.DIALOG)) {
			}
		}
	}

	@Override
	public void onPause() {
		LogUtils.d(TAG, "onPause() Login Phase = %s | State = %s",
				mPhase.name(), mState.name());
		super.onPause();
		if (!mPhase.equals(LOGIN_PHASE.SERVCIE)) {
			if (mPhase.equals(LOGIN_PHASE.DIALOG)) {
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogUtils.d(TAG, "[onActivityResult] requestCode = " + requestCode
				+ " resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Codes 64206 and 45056 are handled the same way: OK passes the extras to checkFinalResult
		// with from 1, and any other result goes to handleError. Any other request code just
		// finishes, leaving mState as it was.
		if (requestCode == 64206) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				checkFinalResult(1, extra);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				handleError(data, resultCode);
			} else {
				LogUtils.d(TAG, "Unexpected resultCode from authorization.");
				handleError(data, resultCode);
			}

		} else if (requestCode == 45056) {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extra = data.getExtras();
				checkFinalResult(1, extra);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				handleError(data, resultCode);
			} else {
				LogUtils.d(TAG, "Unexpected resultCode from authorization.");
				handleError(data, resultCode);
			}
		} else {
			finish();
			return;
		}
	}

	/**
	 * check result from service or dialog
	 */
	private void checkFinalResult(int from, Bundle result) {

		// A Facebook account in AccountManager is required even when a token was obtained. Without
		// one the state is FAIL and the account-missing message is shown instead of finishing.
		Account[] accounts = AccountManager.get(this).getAccountsByType(
				"com.facebook.auth.login");
		if (accounts != null && accounts.length > 0) {
			// checkSessionPermission runs only when creatSession returned true, since it reads
			// Session.getActiveSession(). Either way the activity finishes and onDestroy reports
			// mState.
			if (creatSession(from, result) && checkSessionPermission()) {
				mState = LOGIN_STATE.SUCCESS;
				finish();
			} else {
				mState = LOGIN_STATE.FAIL;
				finish();
			}
		} else {
			mState = LOGIN_STATE.FAIL;
			showError("account is null, we can't set syncAdapter",
					R.string.login_account_miss);
		}
	}

	/**
	 * from 0 builds the session from the service result; any other value, such as 1 from
	 * onActivityResult, builds it from the login activity's extras.
	 */
	private boolean creatSession(int from, Bundle result) {
		return (from == 0) ? FacebookApiWithGraphApi
				.createSessionTokenFromService(FBSSOActivity.this, result)
				: FacebookApiWithGraphApi.createSessionTokenFromDialog(
						FBSSOActivity.this, result);
	}

	/**
	 * Check session's permission
	 * 
	 * @return is ture if the session permission is enough to login.
	 */
	private boolean checkSessionPermission() {
		// Applies the same PERMISSIONS_ALL test to the permissions on the active session that
		// creatSession just built.
		List<String> currentPermissions = Session.getActiveSession()
				.getPermissions();
		return checkPermission(currentPermissions);
	}

	/**
	 * check the permissions get from service or dialog
	 * 
	 * @return is true if permissions are enough to login
	 */
	private boolean checkPermission(List<String> currentPermissions) {
		// Every entry of PERMISSIONS_ALL must be present, extra granted permissions are allowed,
		// and null gives false. E.g. granted [a, b, c] against required [a, b] passes, while
		// granted [a] fails.
		boolean result = false;
		if (currentPermissions == null) {
			LogUtils.d(TAG, "Get permission is null.");
		} else {
			LogUtils.d(TAG, "Get permission size = " + currentPermissions.size());
			List<String> permissions = Arrays
					.asList(FacebookEngineInfo.PERMISSIONS_ALL);
			result = (currentPermissions != null && permissions != null)
					&& currentPermissions.containsAll(permissions);
		}

		return result;
	}

	/**
	 * Handle Error to show dialog
	 */
	private void handleError(Intent data, int resultCode) {
		String message = "";
		if (resultCode == RESULT_CANCELED) {
			message = "RESULT CANCELED\n";
		} else {
			message = "RESULT OTHER\n";
		}

		// An error description other than the two user-cancel texts counts as a failure (FAIL and
		// an error dialog). No data, no description, or one of those texts counts as a user cancel
		// (CANCEL and finish); e.g. "User canceled login" gives CANCEL.
		if (data != null
				&& data.getStringExtra(NativeProtocol.STATUS_ERROR_DESCRIPTION) != null
				&& !data.getStringExtra(
						NativeProtocol.STATUS_ERROR_DESCRIPTION).equals(
						"The user denied the app")
				&& !data.getStringExtra(
						NativeProtocol.STATUS_ERROR_DESCRIPTION).equals(
						"User canceled login")) {
			String errorType = data
					.getStringExtra(NativeProtocol.STATUS_ERROR_TYPE);
			String errorDescription = data
					.getStringExtra(NativeProtocol.STATUS_ERROR_DESCRIPTION);
			message += "Error type:" + errorType + "\nError description:"
					+ errorDescription;
			LogUtils.d(TAG, message);
			mState = LOGIN_STATE.FAIL;
			showError(message, R.string.login_again_later);
		} else {
			message += "User canceled operation.";
			mState = LOGIN_STATE.CANCEL;
			finish();
		}

		// In both outcomes auto-sync is switched off for the Facebook account, if one exists, on
		// the app's own authority and on the calendar authority.
		Account account = AccountUtils.getAccount(this,
				"com.facebook.auth.login");
		if (account != null) {
			ContentResolver.setSyncAutomatically(account,
					"com.teltario.socialnetwork", false);
			ContentResolver.setSyncAutomatically(account,
					"com.android.calendar", false);
		}
	}

	/**
	 * Message what 0 carries the error text and the message resource under the same keys that
	 * showError writes. A missing resource id falls back to login_again_later.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Bundle b = msg.getData();
				String error = b.getString("error of msg", "");
				int resourceID = b.getInt("reource id of msg",
						R.string.login_again_later);
				FBSSOActivity.this.showErrorDialog(error, resourceID);
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * show error from handle Message
	 */
	private void showError(String error, int resouceID) {
		Bundle b = new Bundle();
		b.putInt("reource id of msg", resouceID);
		b.putString("error of msg", error);
		Message msg = new Message();
		msg.what = 0;
		msg.setData(b);
		// handleMessage is called directly rather than posted, so the dialog is built on the
		// calling thread within the current step of the flow.
		mHandler.handleMessage(msg);
	}

	/**
	 * Show the notification dialog
	 */
	private void showErrorDialog(String error, int resourceID) {
		LogUtils.d(TAG, error);
		// Skipped once the activity is finishing. Otherwise the progress dialog is dismissed and
		// the resource message is shown, while the error text is only logged. OK and Back both
		// finish, so onDestroy reports mState.
		if (!isFinishing()) {
			if (mProgressDailog != null && mProgressDailog.isShowing()) {
				mProgressDailog.dismiss();
			}
			AlertDialog ad = new AlertDialog.Builder(this,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setTitle(R.string.facebook)
					.setMessage(resourceID)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							FBSSOActivity.this.finish();
						}

					})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									FBSSOActivity.this.finish();
								}

							}).create();
			ad.getWindow().clearFlags(2);
			ad.show();
		}

	}

	@Override
	public void onDestroy() {
		LogUtils.d(TAG, "onDestroy() Phase:" + mPhase.name());
		mPhase = LOGIN_PHASE.NONE;
		if (mProgressDailog != null && mProgressDailog.isShowing()) {
			mProgressDailog.dismiss();
		}
		// A token request still pending no longer reaches this screen.
		if (mGetTokenClient != null) {
			mGetTokenClient.setCompletedListener(null);
		}
		// handleState runs here, so the outcome is reported once per activity instance, whichever
		// path ended it.
		handleState();
		super.onDestroy();
	}

	private void handleState() {
		// SUCCESS opens FBSyncSetActivity with the listener and an empty USER_ID inside the
		// USER_INFO bundle. Every other state calls callBackFail with its code. NONE, which is
		// left when the activity closes before any result, shares 57602 with CANCEL.
		switch (mState) {
		case SUCCESS:
			LogUtils.d(TAG, "LOGIN_SUCCESS");
			FBSyncSetActivity.setLoginListener(mLoginListener);
			Intent i = new Intent(this, FBSyncSetActivity.class);
			Bundle b = new Bundle();
			b.putString("com.teltario.socialnetwork.data.USER_ID", "");
			i.putExtra("com.teltario.socialnetwork.data.USER_INFO", b);
			startActivity(i);
			break;
		case PERMISSION_DENY:
			LogUtils.d(TAG, "MSG_PERMISSION_DENY");
			callBackFail(57601);
			break;
		case FAIL:
			LogUtils.d(TAG, "MSG_LOGIN_FAIL");
			callBackFail(57603);
			break;
		case ACCOUNT_ERROR:
			LogUtils.d(TAG, "MSG_LOGIN_ACCOUNT_ERROR");
			callBackFail(57605);
			break;
		case CANCEL:
			LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
			callBackFail(57602);
			break;
		case NONE:
			LogUtils.d(TAG, "MSG_LOGIN_NONE");
			callBackFail(57602);
			break;

		default:
			break;
		}
	}

	/**
	 * The listener receives onLoginFail(0, error, ""), and the active session, if any, is closed
	 * with its token information cleared, so a failed login leaves no stored token.
	 */
	private void callBackFail(int error) {
		if (mLoginListener != null) {
			mLoginListener.onLoginFail(0, error, "");
		}else{
			LogUtils.d(TAG, "Login listener is null.");
		}
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().closeAndClearTokenInformation();
		}
	}

}
