/*
 * Base screen for a network's web login. It records the outcome reported through setLoginState and
 * setLoginResult and acts on it only when the screen is finally destroyed. The listener is static,
 * so one registration serves whichever login screen runs next. On destroy, SUCCESS passes the
 * stored result to processUserInfo, and every other state reaches the listener's onLoginFail with
 * its error code and the stored message.
 */
package com.teltario.socialnetwork.ui;

import android.os.Bundle;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.oauth.OAuth1LoginActivity;
import com.teltario.socialnetwork.util.LogUtils;

/**
 * Web login of one network: keeps the outcome the login sets and, when the screen goes away,
 * hands the user info on (processUserInfo) or reports the failure to the listener.
 */
public abstract class LoginCallbackActivity extends OAuth1LoginActivity {
    private static final String TAG = LoginCallbackActivity.class.getSimpleName();

    public enum LOGIN_STATE {
        NONE, SUCCESS, FAIL, PERMISSION_DENY, ACCOUNT_ERROR, CANCEL
    }

    /**
     * Static, so a caller can set it before the screen starts; it stays set across screen
     * instances until it is replaced.
     */
    private static LoginListener mLoginListener = null;

    private LOGIN_STATE mState = LOGIN_STATE.NONE;
    /**
     * Empty unless setLoginState passes a message; the failure callback sends it as it is.
     */
    private String mErrorMSG = "";
    private Bundle mResult = null;

    public static void setLoginListener(LoginListener listener) {
        mLoginListener = listener;
    }

    public LoginListener getLoginListener() {
        return mLoginListener;
    }

    @Override
    public void setLoginState(LOGIN_STATE state, String errorMSG) {
        mState = state;
        mErrorMSG = errorMSG;
    }

    @Override
    public void setLoginResult(Bundle result) {
        mResult = result;
    }

    @Override
    protected void onDestroy() {
        // A screen rebuilt for a configuration change goes on with the login.
        if (!isChangingConfigurations()) {
            handleState();
        }
        super.onDestroy();
    }

    private void handleState() {
        LogUtils.d(TAG, "Login state: " + mState);
        switch (mState) {
        case SUCCESS:
            processUserInfo(mResult);
            break;
        case PERMISSION_DENY:
            callBackLoginFail(57601);
            break;
        case FAIL:
            callBackLoginFail(57603);
            break;
        case ACCOUNT_ERROR:
            callBackLoginFail(57605);
            break;
        // A screen closed before any state was set is reported the same way as a cancel.
        case CANCEL:
        case NONE:
            callBackLoginFail(57602);
            break;
        default:
            break;
        }
    }

    /**
     * Reports the network type from getSocialNetworkType together with the given code; with no
     * listener registered, the failure is only logged.
     */
    private void callBackLoginFail(int error) {
        if (getLoginListener() != null) {
            getLoginListener().onLoginFail(getSocialNetworkType(), error, mErrorMSG);
        } else {
            LogUtils.d(TAG, "Login listener is null.");
        }
    }
}
