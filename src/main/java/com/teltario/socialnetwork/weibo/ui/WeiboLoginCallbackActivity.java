/*
 * Holds the login outcome set by a subclass and turns it into a callback when the activity is
 * destroyed. Subclasses call setLoginState, and setLoginResult on success, before finishing;
 * onDestroy then runs handleState, which passes the result to processUserInfo on SUCCESS or
 * otherwise reports a failure code through getLoginListener.
 */
package com.teltario.socialnetwork.weibo.ui;

import android.accounts.AccountAuthenticatorActivity;
import android.os.Bundle;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.util.LogUtils;

public abstract class WeiboLoginCallbackActivity extends AccountAuthenticatorActivity {
	private static final String TAG = WeiboLoginCallbackActivity.class.getSimpleName();

	public enum LOGIN_STATE {
		NONE, SUCCESS, FAIL, PERMISSION_DENY, ACCOUNT_ERROR, CANCEL
	}

	/**
	 * Starts as NONE, so an activity destroyed without any state set reports the same code as
	 * CANCEL.
	 */
	private LOGIN_STATE mState = LOGIN_STATE.NONE;
	private String mErrorMSG = "";
	private Bundle mResult = null;

	public void setLoginState(LOGIN_STATE state, String errorMSG) {
		mState = state;
		mErrorMSG = errorMSG;
	}

	public void setLoginResult(Bundle result) {
		mResult = result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		handleState();
		super.onDestroy();
	}

	private void handleState() {
		switch (mState) {
		case SUCCESS:
			LogUtils.d(TAG, "MSG_SUCCESS");
			processUserInfo(mResult);
			break;
		case PERMISSION_DENY:
			LogUtils.d(TAG, "MSG_PERMISSION_DENY");
			callBackLoginFail(57601);
			break;
		case FAIL:
			LogUtils.d(TAG, "MSG_LOGIN_FAIL");
			callBackLoginFail(57603);
			break;
		case ACCOUNT_ERROR:
			LogUtils.d(TAG, "MSG_LOGIN_ACCOUNT_ERROR");
			callBackLoginFail(57605);
			break;
		case CANCEL:
			LogUtils.d(TAG, "MSG_LOGIN_CANCEL");
			callBackLoginFail(57602);
			break;
		case NONE:
			LogUtils.d(TAG, "MSG_LOGIN_NONE");
			callBackLoginFail(57602);
			break;
		default:
			break;
		}
	}

	/**
	 * With a null listener the failure is only logged and goes nowhere else.
	 */
	private void callBackLoginFail(int error) {
		// 3 is the Weibo social network type
		if (getLoginListener() != null)
			getLoginListener().onLoginFail(3, error, mErrorMSG);
		else
			LogUtils.d(TAG, "Login listener is null.");
	}

	abstract protected LoginListener getLoginListener();

	abstract protected void processUserInfo(Bundle result);
}
