/*
 * Runs an OAuth 1 login inside an account-authenticator activity. onCreate builds a dialog-hosted
 * WebView and a progress dialog, then starts GetOAuthUrlTask; when onSuccessRequestUrl delivers
 * the authorization URL, the WebView loads it. OAuthWebClient reports page events back through the
 * listener methods, which switch between the web dialog and the progress dialog. A callback URL
 * containing the token URL starts GetAccessTokenTask, and its success hands the result to the
 * subclass and finishes with SUCCESS. Every exit goes through finishLogin or onPause, which report
 * a LOGIN_STATE to the subclass before calling finish().
 */
package com.teltario.socialnetwork.oauth;

import android.accounts.AccountAuthenticatorActivity;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.teltario.socialnetwork.R;
import com.teltario.socialnetwork.oauth.task.GetAccessTokenTask;
import com.teltario.socialnetwork.oauth.task.GetOAuthUrlTask;
import com.teltario.socialnetwork.ui.LoginCallbackActivity.LOGIN_STATE;
import com.teltario.socialnetwork.util.AppUtils;
import com.teltario.socialnetwork.util.LogUtils;

/**
 * The getters called in onCreate (getTokenUrl, getFilterUrl, getHideUrl, getCancelUrl,
 * getOAuthAPI, getJavaScriptInterface) are read only once, so their values stay fixed for the life
 * of the activity.
 */
public abstract class OAuth1LoginActivity extends AccountAuthenticatorActivity 
										  implements OAuthInit, OAuthListener, OAuthWebClient.OAuthWebClientListener {

	private static final String TAG = OAuth1LoginActivity.class.getSimpleName();
	
	/**
	 * Created while the activity is constructed on the main thread, so the Runnables posted to it
	 * create and show dialogs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * True only between onResume and onPause. It gates URL loads and dialog changes so that
	 * nothing is shown while the activity is in the background.
	 */
	private boolean mIsOnResume = false;
	private GetOAuthUrlTask mGetRequestTokenTask = null;
	private GetAccessTokenTask mGetAccessTokenTask = null;
	
	private WebView mWebView;
	private OAuthAPI mOAuthAPI;
	private Dialog mWebViewDialog;
	private OAuthWebClient mOAuthWebClient;
	private RelativeLayout mWebViewContainer;
	private JavaScriptInterface mJavaScriptInterface;
	private ProgressDialog mProgress;
	
	/**
	 * Empty until onCreate fills them. The values are handed to OAuthWebClient once, so
	 * reassigning these fields later would not reach the client.
	 */
	private String TOKEN_URL = "", FILTER_URL = "", HIDE_URL = "", CANCEL_URL = "";
	/**
	 * While true, any pause counts as the user leaving: onPause reports CANCEL and finishes.
	 * finishLogin clears it first so the pause caused by its own finish() does not overwrite the
	 * real state with CANCEL.
	 */
	private boolean mIsPauseFinish=true;
	/**
	 * Last authorization URL loaded, kept so onRestartOAuthUrl can load it again.
	 */
	private String mRequestUrl="";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth_background);

        // These must be set before initWebViewDialog, because the web client captures the URL
        // strings there and the JavaScript interface is attached there.
        TOKEN_URL = getTokenUrl();
        FILTER_URL = getFilterUrl();
        HIDE_URL = getHideUrl();
        CANCEL_URL = getCancelUrl();
        mOAuthAPI = getOAuthAPI();
        mJavaScriptInterface = getJavaScriptInterface();

        /*
         * Display WebView
         */
        initWebViewDialog();

        /*
         * Progress Dialog
         */
        initProgressDialog();

        /*
         * Start Get OAuth request Token Task
         */
        getRequestToken();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mIsOnResume = true;
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	mIsOnResume = false;
    	// Detaches this activity from the web client so that late page events cannot touch dialogs
    	// that are being torn down. From then on, SSL errors are refused by the client without
    	// asking the user.
    	mOAuthWebClient.removeCallback();
    	
    	// Pending tasks are cancelled and dropped so that no result arrives after a pause. Nothing
    	// restarts them on resume.
    	if (mGetRequestTokenTask != null && !mGetRequestTokenTask.isCancelled()) {
			mGetRequestTokenTask.cancel(true);
			mGetRequestTokenTask = null;
		}

		if (mGetAccessTokenTask != null && !mGetAccessTokenTask.isCancelled()) {
			mGetAccessTokenTask.cancel(true);
			mGetAccessTokenTask = null;
		}
    	
    	mWebView.stopLoading();
    	// Skipped when finishLogin already set a state, so that state is not replaced by CANCEL.
    	if(mIsPauseFinish){
    		setLoginState(LOGIN_STATE.CANCEL, "");
            finish();
    	}    	
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before the activity is destroyed so that their windows do not
        // outlive it.
        if (mWebViewDialog != null) {
            if (mWebViewDialog.isShowing()) {
                mWebViewDialog.dismiss();
            }
            mWebViewDialog = null;
        }
        if (mProgress != null) {
            if (mProgress.isShowing()) {
        		LogUtils.d(TAG, "onDestroy() ");
                mProgress.dismiss();
                mProgress = null;
            }
        }
        if (mWebViewContainer != null) {
            mWebViewContainer.removeAllViews();
            mWebViewContainer = null;
        }
        if (mWebView != null) {
            mWebView.clearHistory();
            mWebView.clearCache(true);
            // freeMemory runs only below API 19, and destroy runs on every level except exactly
            // 19.
            if (Build.VERSION.SDK_INT < 19) {
                mWebView.freeMemory();
            }
            if (Build.VERSION.SDK_INT != 19) {
                mWebView.destroy();
            }
            mWebView = null;
        }
        if (mOAuthAPI != null) {
        	mOAuthAPI.clearCookies();
			mOAuthAPI = null;
		}
        System.gc();
        super.onDestroy();
    }

	@Override
	public void onWebStartLoading() {
        LogUtils.d(TAG, "onWebStartLoading()");
		// Every new page hides the web dialog, and the dismiss listener then shows the progress
		// dialog, so a spinner covers each load.
		if (mIsOnResume) {
			mWebViewDialog.dismiss();
		}
	}

	@Override
	public void onWebFinishLoading(String url) {
		
		if(LogUtils.DEBUG) {
			LogUtils.d(TAG, "onWebFinishLoading url:%s TOKEN_URL:%s", url, TOKEN_URL);
		}else{
			LogUtils.d(TAG, "onWebFinishLoading url");
		}
            // The dialog comes back only for pages that are neither the token callback nor
            // HIDE_URL. A callback page therefore keeps the spinner up while the access token is
            // fetched.
            if (mIsOnResume && !mWebViewDialog.isShowing() && !url.contains(TOKEN_URL) && !url.equals(HIDE_URL)) {
                mWebView.setVisibility(View.VISIBLE);
                mWebViewDialog.show();
            }
	}

	@Override
	public void onOAuthCallback(String url) {
		
		if(LogUtils.DEBUG) {
			LogUtils.d(TAG, "onOAuthCallback url:%s", url);
		}else{
			LogUtils.d(TAG, "onOAuthCallback");
		}
		
		// Hides the dialog through the handler, then starts the token exchange using the callback
		// URL.
		mHandler.post(new ControlWebDialog(false));
		getAccessToken(url);
	}

	@Override
	public void onOAuthCancel() {
		LogUtils.d(TAG, "onOAuthCancel");
		
		finishLogin(LOGIN_STATE.CANCEL, "");
	}

	@Override
	public void onRestartOAuthUrl() {
		LogUtils.d(TAG, "onRestartOAuthUrl()");
		// Does nothing in the background. Before any URL has arrived, mRequestUrl is still the
		// empty string.
		if (mIsOnResume) {
			LogUtils.d(TAG, "Reload OAuth url:"+mRequestUrl);
			mWebView.loadUrl(mRequestUrl);
		}
	}

	@Override
	public void onHideViewURL() {
		LogUtils.d(TAG, "Hide web view.");
		mHandler.post(new ControlWebDialog(false));
	}
	
	public void onShowWebView() {
	    
	    LogUtils.d(TAG, "onShowWebView() mIsOnResum:%b, mWebViewDialog:%b ",
	                        mIsOnResume, mWebViewDialog.isShowing());
	    // Posted rather than shown directly so that the dialog change runs on the UI thread.
	    mHandler.post(new ControlWebDialog(true));
	}
    
    private void getRequestToken() {
    	LogUtils.d(TAG, "getRequestToken()");
    	// Creates a new task on every call, which is what lets reStartLogin begin the flow again.
    	mGetRequestTokenTask = new GetOAuthUrlTask(this, mOAuthAPI);
        mGetRequestTokenTask.execute();
    }
    
    public void getAccessToken(String url) {
    	if(LogUtils.DEBUG) {
			LogUtils.d(TAG, "getAccessToken by url = " + url );
		}else{
			LogUtils.d(TAG, "getAccessToken by url");
		}
        mGetAccessTokenTask = new GetAccessTokenTask(this, mOAuthAPI);
        mGetAccessTokenTask.execute(Uri.parse(url));
    }
    
    @Override
	public void onSuccessRequestUrl(Bundle result) {
    	LogUtils.d(TAG, "onSuccessRequest(Bundle result)");
    	// A URL that arrives while paused is dropped. The URL is read from the "AUTH_URL" key and
    	// remembered for onRestartOAuthUrl.
    	if (mIsOnResume) {
    	    String url = result.getString("AUTH_URL");
    	    if(LogUtils.DEBUG) {
                LogUtils.d(TAG, "WebView load url:" + url);
    	    }else {
    	        LogUtils.d(TAG, "WebView load url.");
    	    }
    	    
    	    mRequestUrl = url;
    	    mWebView.loadUrl(url);
		}
	}
	
	@Override
	public void onSuccessGetAccessToken(Bundle result) {
	    
	    LogUtils.d(TAG, "onSuccessGetAccessToken(Bundle result)");
        // The result is handed over before finishLogin so that it is set before finish() runs.
        setLoginResult(result);
        finishLogin(LOGIN_STATE.SUCCESS, "");
	}
	
	@Override
	public void onFail(String err_msg) {
        // err_msg is not shown. The dialog is built from the fixed login_fail string.
        mHandler.post(new ErrorMSGDialog(getResources().getString(R.string.login_fail)));
	}

    private void initProgressDialog() {
        // Shown at once and left up until the first page shows the web dialog. Pressing back on it
        // cancels the whole login.
        mProgress = new ProgressDialog(this, R.style.Theme_Dialog_TransparentNoAnimation);
        mProgress.setMessage(getString(R.string.action_loading));
        mProgress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgress.setCanceledOnTouchOutside(false);
        mProgress.setCancelable(true);
        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.d(TAG, "ProgressDialog cancel.");
                finishLogin(LOGIN_STATE.CANCEL, "Progress cancel.");
            }
        });
        mProgress.show();
    }

    @SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
    private void initWebViewDialog() {
        mWebViewDialog = new Dialog(this, R.style.Theme_Dialog_TransparentNoAnimation);
        mWebViewDialog.setContentView(R.layout.auth_webview);
        mWebViewDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mWebViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWebViewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
			public void onDismiss(DialogInterface dialog) {
				LogUtils.d(TAG, "WebViewDialog dismiss.");
				// Prevents the progress dialog from popping up when onDestroy or finish dismisses
				// the web dialog.
				if (!isFinishing()) {
                    mProgress.show();
				}
			}
		});
        mWebViewDialog.setCancelable(true);
        mWebViewDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                LogUtils.d(TAG, "WebViewDialog cancel.");
                finishLogin(LOGIN_STATE.CANCEL, "Web view cancel.");
            }
        });
        /*
         * initial WebView
         */
        mOAuthWebClient = new OAuthWebClient(this, TOKEN_URL, FILTER_URL,
                                                        HIDE_URL, CANCEL_URL);
        // The container reference is kept only so that onDestroy can empty it.
        mWebViewContainer = (RelativeLayout) mWebViewDialog.findViewById(R.id.webview_container);
        mWebView = (WebView) mWebViewDialog.findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        if (mJavaScriptInterface != null) {
            LogUtils.d(TAG, "mJavaScriptInterface != null");
            // "HTMLOUT" is the name that OAuthWebClient's injected script calls, as
            // window.HTMLOUT.showHTML, to pass out the page HTML.
            mWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT");
        }else{
        	LogUtils.d(TAG, "mJavaScriptInterface == null");
        }
        mWebView.setWebViewClient(mOAuthWebClient);

        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        String defaultUA = mWebView.getSettings().getUserAgentString();
    	LogUtils.d(TAG, "Default useer agent : " + defaultUA);
        
        // Appends " Mobile" when the default agent lacks it; an agent already containing "Mobile"
        // is left unchanged. setUserAgent can replace the result later.
        if(! defaultUA.contains("Mobile")){
        	mWebView.getSettings().setUserAgentString(defaultUA+" Mobile");
        }
    }

    /**
     * Only valid after onCreate has built mWebView; calling it earlier throws a
     * NullPointerException.
     */
    protected void setUserAgent(String ua) {
    	LogUtils.d(TAG, "Set UA:"+ua);
    	mWebView.getSettings().setUserAgentString(ua);
	}
    
    protected void reStartLogin() {
    	LogUtils.d(TAG, "Restart login process.");
    	// Dismissing the dialog triggers its dismiss listener, which shows the progress dialog
    	// while a new request-token task runs.
    	mWebViewDialog.dismiss();
        getRequestToken();
    }
    
	private void finishLogin(LOGIN_STATE state, String msg) {
		// Cleared before finish() so that the onPause which follows reports nothing itself.
		mIsPauseFinish = false;
        setLoginState(state, msg);
        finish();
    }
	
	@Override
	public int getType(){
		// OAuthWebClient compares this number with fixed values to apply per-network URL handling.
		return getSocialNetworkType();
	}
	
	@Override
	public void showWarningDialog(SslErrorHandler sslHandler){
		// The SslErrorHandler is kept in the dialog until the user chooses to proceed or cancel.
		mHandler.post(new WarringMSGDialog(getResources().getString(R.string.dialog_title_ssl_error), 
				getResources().getString(R.string.dialog_msg_ssl_error),sslHandler));
	}
	
	/**
	 * OK marks the client and lets the load continue. Cancel, or back, refuses the connection and
	 * ends the login with FAIL and the SSL message.
	 */
	private class WarringMSGDialog implements Runnable {
		String warningTitle;
    	String warningMSG;
    	SslErrorHandler sslHandler;
    	
        public WarringMSGDialog(String title, String msg, SslErrorHandler handler) {
        	warningTitle = title;
        	warningMSG = msg;
        	sslHandler = handler;
        }

        @Override
        public void run() {
        	AlertDialog ad = new AlertDialog.Builder(OAuth1LoginActivity.this,5)
            .setTitle(warningTitle)
            .setMessage(warningMSG)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	sslHandler.cancel();
					finishLogin(LOGIN_STATE.FAIL, warningMSG);
                }
        	})
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	mOAuthWebClient.setSSLProcced();
                	sslHandler.proceed();
                }            	
            })
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	sslHandler.cancel();
					finishLogin(LOGIN_STATE.FAIL, warningMSG);
                }            	
            }).create();
                ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                ad.show();
        }
    }
	private class ErrorMSGDialog implements Runnable {
		String errorMSG;
    	
        public ErrorMSGDialog(String msg) {
        	errorMSG = msg;
        }

        @Override
        public void run() {
        	// The later setMessage(R.string.login_again_later) replaces this message, so errorMSG
        	// reaches only the FAIL state passed to finishLogin.
        	AlertDialog ad = new AlertDialog.Builder(OAuth1LoginActivity.this,5)
        	.setMessage(errorMSG)
            .setTitle(AppUtils.getAccountLabel(OAuth1LoginActivity.this,getSocialNetworkType()))
            .setMessage(R.string.login_again_later)
            .setCancelable(true)
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
					finishLogin(LOGIN_STATE.FAIL, errorMSG);
                }
        	})
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					finishLogin(LOGIN_STATE.FAIL, errorMSG);
                }            	
            }).create();
                ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                ad.show();
        }
    }
	/**
	 * Shows or hides the web view dialog.
	 */
	private class ControlWebDialog implements Runnable {
	    boolean enable = false;
        
        public ControlWebDialog(boolean enable) {
            this.enable = enable;
        }

        @Override
        public void run() {
            // Hiding dismisses the dialog, so its dismiss listener swaps in the progress dialog.
            if (!enable) {
                mWebView.setVisibility(View.INVISIBLE);
                mWebViewDialog.dismiss();
            }else {
                LogUtils.d(TAG, "Turn on web dialog.");
                mWebView.setVisibility(View.VISIBLE);
                mWebViewDialog.show();
            }
        }
	    
	}
	
	public abstract void setLoginResult(Bundle result);
	
	public abstract int getSocialNetworkType();

	/**
	 * Called before every finish with CANCEL, SUCCESS or FAIL and a message, which may be the
	 * empty string.
	 */
	public abstract void setLoginState(LOGIN_STATE state, String msg);

	public abstract void processUserInfo(Bundle userInfoExtras);
}
