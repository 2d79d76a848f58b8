/*
 * Runs a Weibo OAuth2 login inside a WebView dialog and reports the outcome through the base
 * class's login state. onCreate builds a web dialog and a progress dialog, and startAuthDialog
 * then loads the authorize URL. The WeiboWebViewClient hides the web dialog while pages load and
 * shows it again once a load settles. When a page starts at Weibo.redirecturl, handleRedirectUrl
 * parses it and passes the result to mListener, whose success path fetches the user on a
 * background thread and stores the result. Every exit goes through finishLogin or onPause, which
 * set the state before finish(); the base class's onDestroy then turns that state into a callback
 * or a processUserInfo call.
 */
package com.teltario.socialnetwork.weibo.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.teltario.socialnetwork.common.LoginListener;
import com.teltario.socialnetwork.exception.SNSException;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.weibo.R;
import com.teltario.socialnetwork.weibo.api.SinaWeiboApi;
import com.teltario.socialnetwork.weibo.data.WbUser;
import com.teltario.socialnetwork.weibo.sdk.android.Oauth2AccessToken;
import com.teltario.socialnetwork.weibo.sdk.android.Weibo;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboAuthListener;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboDialogError;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboException;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;
import com.teltario.socialnetwork.weibo.sdk.android.util.Utility;

public class WeiboLoginActivity extends WeiboLoginCallbackActivity {
	private static final String TAG = WeiboLoginActivity.class.getSimpleName();
	private ProgressDialog mProgress;
	private Dialog mWebViewDialog;
	private WebView mWebView;
	private WeiboWebViewClient mWebClient;
	/**
	 * mLoadingFinished and mRedirect together track whether the current chain of navigations has
	 * settled: a URL override that arrives before the previous page finished marks a redirect, and
	 * onPageFinished counts the load as finished only when no redirect was flagged.
	 */
	private boolean mLoadingFinished = true;
	private boolean mRedirect = false;
	/**
	 * Stays true until finishLogin clears it; while it is true, any pause of the activity ends the
	 * login as CANCEL.
	 */
	private boolean mIsPauseFinish = true;
	private Handler mHandler = new Handler();
	private SinaWeiboApi mSWAPI;
	private Oauth2AccessToken mAccessToken;
	/**
	 * Static, so it is shared across instances; onPageFinished reads it so the web dialog is not
	 * shown while the activity is out of the foreground.
	 */
	private static boolean mIsResume = false;
	/**
	 * Static holder set before launch; processUserInfo hands it on to WeiboSyncSetActivity, and
	 * the base class reads it when reporting failures.
	 */
	private static LoginListener mLoginListener = null;

	public static void setLoginListener(LoginListener listener) {
		mLoginListener = listener;
	}

	@Override
	protected LoginListener getLoginListener() {
		if (mLoginListener == null)
			LogUtils.d(TAG, "Login listener is null of social type : %d.", 3);
		return mLoginListener;
	}

	@Override
	protected void processUserInfo(Bundle result) {
		// Runs from the base class's onDestroy on SUCCESS, so the listener is forwarded and the
		// next screen started while this one is already being torn down; result is the bundle from
		// setLoginResult, holding the redirect fields plus the user name and id.
		WeiboSyncSetActivity.setLoginListener(mLoginListener);
		Intent i = new Intent(this, WeiboSyncSetActivity.class);
		i.putExtra("com.teltario.socialnetwork.data.USER_INFO", result);
		startActivity(i);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_background);
		// The web dialog must exist before startAuthDialog, which shows it and loads into its
		// WebView; the progress dialog is shown here too and stays beneath it as the loading
		// indicator.
		initWebViewDialog();
		initProgressDialog();
		CookieSyncManager.createInstance(this);
		mSWAPI = SinaWeiboApi.getInstance(this);
		startAuthDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mIsResume = false;
		// Launching another activity, such as the SMS app from shouldOverrideUrlLoading, also
		// pauses this one, so with the flag still set that ends the login as CANCEL too.
		if (mIsPauseFinish) {
			setLoginState(LOGIN_STATE.CANCEL, "");
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Runs before super.onDestroy, which is where the base class reports the stored login
		// state; the dialogs are dismissed first so none outlives the activity window.
		mSWAPI.clearWeiboCookies();
		if (mWebViewDialog != null && mWebViewDialog.isShowing())
			mWebViewDialog.dismiss();
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		super.onDestroy();
	}

	public void startAuthDialog() {
		WeiboParameters parameters = new WeiboParameters();
		CookieSyncManager.createInstance(this);
		parameters.add("client_id", "YOUR_WEIBO_APP_KEY");
		parameters.add("response_type", "token");
		parameters.add("redirect_uri", "http://www.vendor.example");
		parameters.add("display", "mobile");
		// mAccessToken is only set by mListener.onComplete, so on the call from onCreate it is
		// null and no token is sent.
		if (null != mAccessToken && mAccessToken.isSessionValid())
			parameters.add("access_token", mAccessToken.getToken());
		// Utility.encodeUrl URL-encodes the parameters, which are appended as the query string of
		// the authorize endpoint.
		String url = Weibo.URL_OAUTH2_ACCESS_AUTHORIZE + "?" + Utility.encodeUrl(parameters);
		mWebViewDialog.show();
		mWebView.loadUrl(url);
	}

	private class WeiboWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (LogUtils.DEBUG)
				LogUtils.d(TAG, "Redirect URL: " + url);
			else
				LogUtils.d(TAG, "Redirect URL");
			// A new navigation before the previous one finished means the page is redirecting;
			// onPageFinished uses this to keep the web dialog hidden for intermediate pages.
			if (!mLoadingFinished) {
				mRedirect = true;
			}
			mLoadingFinished = false;
			// sms: links go to the messaging app with the rest of the URL as the address extra,
			// and returning true keeps the WebView from loading them; if no app handles the
			// intent, a toast is shown instead.
			if (url.startsWith("sms:")) {
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.putExtra("address", url.replace("sms:", ""));
				sendIntent.setType("vnd.android-dir/mms-sms");
				try {
					startActivity(sendIntent);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(WeiboLoginActivity.this, R.string.sms_not_support, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Load errors go to the same listener as redirect results and end in the login-failed
			// dialog.
			mListener.onError(new WeiboDialogError(description, errorCode, failingUrl));
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (LogUtils.DEBUG)
				LogUtils.d(TAG, "onPageStarted URL: " + url);
			else
				LogUtils.d(TAG, "onPageStarted URL");
			mRedirect = false;
			mLoadingFinished = false;

			// The web dialog is hidden for every page start and shown again only by
			// onPageFinished, so while a page loads the user sees the progress dialog underneath.
			mWebViewDialog.dismiss();
			// A page starting at the redirect URL carries the auth result in its URL; it is parsed
			// and loading is stopped, so the redirect target itself is never rendered.
			if (url.startsWith(Weibo.redirecturl)) {
				handleRedirectUrl(view, url);
				view.stopLoading();
				return;
			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (LogUtils.DEBUG)
				LogUtils.d(TAG, "onPageFinished URL: " + url);
			else
				LogUtils.d(TAG, "onPageFinished URL");
			super.onPageFinished(view, url);
			if (!mRedirect) {
				mLoadingFinished = true;
			}
			// The web dialog is shown only when the activity is resumed, the load has settled
			// without a redirect and the progress dialog is still up; if the progress dialog was
			// cancelled, the login is already finishing.
			if (mIsResume && mLoadingFinished && !mRedirect && mProgress.isShowing()) {
				mWebViewDialog.show();
				mWebView.setVisibility(View.VISIBLE);
			} else {
				// Pages under the registration path are shown even when the other conditions fail;
				// showing a dialog after the activity window is gone throws BadTokenException,
				// which is caught and logged.
				if (url.startsWith("http://m.weibo.cn/reg/")) {
					try {
						mWebViewDialog.show();
						mWebView.setVisibility(View.VISIBLE);
					} catch (WindowManager.BadTokenException e) {
						LogUtils.d(TAG, "WebViewDialog or WebView catch exception");
					}
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// The choice is deferred to a dialog posted on mHandler, and the WebView waits until
			// the handler is told to proceed or cancel.
			showWarningDialog(handler);
		}
	}

	private void initProgressDialog() {
		mProgress = new ProgressDialog(WeiboLoginActivity.this, R.style.Theme_Dialog_TransparentNoAnimation);
		mProgress.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Back cancels this dialog and ends the login as CANCEL; touching outside it does not.
		mProgress.setCanceledOnTouchOutside(false);
		mProgress.setCancelable(true);
		mProgress.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LogUtils.d(TAG, "ProgressDialog cancel.");
				finishLogin(LOGIN_STATE.CANCEL, "Progress cancel.");
			}
		});
		mProgress.setMessage(getString(R.string.action_loading));
		mProgress.show();
	}

	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void initWebViewDialog() {
		mWebViewDialog = new Dialog(WeiboLoginActivity.this, R.style.Theme_Dialog_TransparentNoAnimation);
		mWebViewDialog.setContentView(R.layout.auth_webview);
		mWebViewDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mWebViewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		mWebViewDialog.setCancelable(true);
		mWebViewDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				LogUtils.d(TAG, "WebViewDialog cancel.");
				finishLogin(LOGIN_STATE.CANCEL, "Web view cancel.");
			}
		});

		mWebClient = new WeiboWebViewClient();
		mWebView = (WebView) mWebViewDialog.findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setWebViewClient(mWebClient);
		mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		LogUtils.d(TAG, "UserAgent:" + mWebView.getSettings().getUserAgentString());
		String defaultUA = mWebView.getSettings().getUserAgentString();
		// Appends Mobile to the default user agent only when it is missing, so the pages always
		// receive an agent string containing it.
		if (!defaultUA.contains("Mobile")) {
			mWebView.getSettings().setUserAgentString(defaultUA + " Mobile");
		}
	}

	private void handleRedirectUrl(WebView view, String url) {
		// Example: with error and error_code both null the values go to onComplete; error
		// access_denied goes to onCancel; an error with error_code 21330 builds a WeiboException
		// with code 21330, and with no error_code the code is 0. A non-numeric error_code makes
		// Integer.parseInt throw NumberFormatException.
		Bundle values = Utility.parseUrl(url);

		String error = values.getString("error");
		String error_code = values.getString("error_code");

		if (error == null && error_code == null) {
			mListener.onComplete(values);
		} else if ("access_denied".equals(error)) {
			// 用户或授权服务器拒绝授予数据访问权限
			LogUtils.d(TAG, "access_denied");
			mListener.onCancel();
		} else {
			if (error_code == null) {
				mListener.onWeiboException(new WeiboException(error, 0));
			} else {
				mListener.onWeiboException(new WeiboException(error, Integer.parseInt(error_code)));
			}
		}
	}

	// 新浪 SDK
	private WeiboAuthListener mListener = new WeiboAuthListener() {
		@Override
		public void onComplete(Bundle values) {
			CookieSyncManager.getInstance().sync();
			// Builds the token from the redirect fields, and getString returns null for any
			// missing key; isSessionValid then decides whether to look up the user or fail.
			mAccessToken = new Oauth2AccessToken();
			mAccessToken.setToken(values.getString("access_token"));
			mAccessToken.setExpiresIn(values.getString("expires_in"));
			mAccessToken.setRefreshToken(values.getString("refresh_token"));
			if (mAccessToken.isSessionValid()) {
				LogUtils.d(TAG, "Token is valid.");
				mSWAPI.mWeibo.setAccessToken(mAccessToken);
				// The user lookup runs off the UI thread. On success the redirect values are
				// copied into a new Bundle with the user name and id added, stored with
				// setLoginResult, and finishLogin(SUCCESS) leads to processUserInfo from
				// onDestroy. A null user or an SNSException goes to onWeiboException, which posts
				// the failure dialog back to the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						WbUser me;
						try {
							me = mSWAPI.me();
							if (me == null) {
								WeiboException e = new WeiboException("Failed to get user info");
								onWeiboException(e);
							} else {
								Bundle result = new Bundle(values);
								result.putString("com.teltario.socialnetwork.data.USER_NAME", me.getUserName());
								result.putString("com.teltario.socialnetwork.data.USER_ID", me.getUserId());
								setLoginResult(result);
								finishLogin(LOGIN_STATE.SUCCESS, "");
							}
						} catch (SNSException e) {
							e.printStackTrace();
							WeiboException e1 = new WeiboException("Failed to receive access token.");
							onWeiboException(e1);
						}
					}
				}).start();
			} else {
				onWeiboException(new WeiboException("Failed to receive access token."));
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			LogUtils.d(TAG, "onError()");
			mSWAPI.mWeibo.setAccessToken(null);
			// All three failure paths clear the token and post the same dialog through mHandler,
			// which is why they also work when called from the background thread; the dialog
			// always shows login_fail, and its msg only becomes the reported error text.
			mHandler.post(new showMSGDialog(getString(R.string.login_fail)));
		}

		@Override
		public void onCancel() {
			LogUtils.d(TAG, "onCancel()");
			mSWAPI.mWeibo.setAccessToken(null);
			mHandler.post(new showMSGDialog(getString(R.string.login_fail)));
		}

		@Override
		public void onWeiboException(WeiboException e) {
			LogUtils.d(TAG, "Auth exception : " + e.getMessage());
			mSWAPI.mWeibo.setAccessToken(null);
			mHandler.post(new showMSGDialog(getString(R.string.login_fail)));
		}
	};

	private void finishLogin(LOGIN_STATE state, String msg) {
		// Clearing mIsPauseFinish first stops the pause that follows finish() from overwriting
		// this state with CANCEL.
		mIsPauseFinish = false;
		setLoginState(state, msg);
		finish();
	}

	public void showWarningDialog(SslErrorHandler sslHandler) {
		mHandler.post(new WarringMSGDialog(getResources().getString(R.string.dialog_title_ssl_error), getResources().getString(R.string.dialog_msg_ssl_error), sslHandler));
	}

	private boolean mSSLProcced = false;

	/**
	 * OK calls proceed on the handler and leaves the login running; Cancel or Back cancels the
	 * handler and ends the login as FAIL, with the warning message as the error text.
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

		public void run() {
			AlertDialog ad = new AlertDialog.Builder(WeiboLoginActivity.this, 5).setTitle(warningTitle).setMessage(warningMSG).setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							sslHandler.cancel();
							finishLogin(LOGIN_STATE.FAIL, warningMSG);
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mSSLProcced = true;
							sslHandler.proceed();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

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

	private class showMSGDialog implements Runnable {
		String msg;

		public showMSGDialog(String showMsg) {
			msg = showMsg;
		}

		public void run() {
			// Skipped when the activity is already finishing, for example after a cancel, so no
			// dialog appears over a closing screen and finishLogin is not run a second time.
			if (!isFinishing()) {
				AlertDialog ad = new AlertDialog.Builder(WeiboLoginActivity.this, 5).setTitle(R.string.sinaweibo).setMessage(R.string.login_fail).setCancelable(true)
						.setOnCancelListener(new OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								finishLogin(LOGIN_STATE.FAIL, msg);
							}
						}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finishLogin(LOGIN_STATE.FAIL, msg);
							}
						}).create();
				ad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				ad.show();
			}
		}
	}
}
