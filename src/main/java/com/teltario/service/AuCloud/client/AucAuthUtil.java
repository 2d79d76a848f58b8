/*
 * Shows a full-screen dialog with a WebView that runs an OAuth 2.0 authorization-code login. login
 * shows the dialog, whose onCreate builds the views, then loads the URL after clearing cache,
 * history and cookies. When the WebView is sent to AucConstants.redirect_uri, the client pulls out
 * the code parameter and POSTs it with the client credentials to the token URL on a background
 * thread. It then passes the response body to the listener: AucAuthComplete on success (and closes
 * the dialog), or AucAuthError with null. Pressing back reports AucAuthCancel, and any dismiss
 * destroys the WebView.
 */
package com.teltario.service.AuCloud.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;
import com.teltario.service.AuCloud.AucConstants;
import com.teltario.service.BaiduPCS.client.Util;

import java.io.IOException;

public class AucAuthUtil {
    private AucAuthDialog aucAuthDialog;
    private Context mContext;
    private Uri loadUri;
    private boolean bSslErrDialogShowed = false;

    public AucAuthUtil(Context context, Uri uri, AucAuthListener authListener) {
        loadUri = uri;
        mContext = context;
        // Only the dialog object is made here; its views are built in Dialog.onCreate, on the
        // first show.
        aucAuthDialog = new AucAuthDialog(mContext, loadUri, authListener);
        bSslErrDialogShowed = false;
    }

    public void login(String url) {
        // show must run first. It triggers onCreate, which installs the WebViewClient and creates
        // mProgressDialog, and onPageStarted needs both.
        aucAuthDialog.show();
        aucAuthDialog.loadUrl(url);
    }

    public void AucAuthDialogDismiss() {
        // onDismiss destroys the WebView, so login should not be called on this instance
        // afterwards.
        aucAuthDialog.dismiss();
    }

    private class AucAuthDialog extends Dialog implements DialogInterface.OnDismissListener {
        private ProgressDialog mProgressDialog;
        private AucAuthListener mAucAuthListener;
        private WebView mWebView;
        /**
         * Makes sure only the first redirect of a load starts a token exchange; loadUrl resets it.
         */
        private boolean mGotToken = false;

        public AucAuthDialog(Context context, Uri uri, AucAuthListener aucAuthListener) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            mWebView = new WebView(getContext());
            mAucAuthListener = aucAuthListener;
            setOnDismissListener(this);
        }

        public void loadUrl(String url) {
            // Resetting allows one exchange per load; clearing cache, history and cookies keeps
            // any earlier session out of the login page.
            mGotToken = false;
            mWebView.clearCache(true);
            mWebView.clearHistory();
            Util.clearCookies(mContext);
            mWebView.loadUrl(url);
        }

        public void onDismiss(DialogInterface dialog) {
            mProgressDialog.dismiss();
            if (mWebView != null) {
                mWebView.destroy();
            }
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Create a ProgressDialog
            mProgressDialog = new ProgressDialog(getContext());
            // Created once, shown at every page start and hidden when a page finishes or a URL is
            // intercepted.
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(getContext().getResources().getString(R.string.loading));
            mProgressDialog.setCanceledOnTouchOutside(false);

            FrameLayout frameLayout = new FrameLayout(getContext());
            LinearLayout webLayout = new LinearLayout(getContext());
            // This client must be in place before loading, or the redirect carrying the code would
            // not be intercepted.
            mWebView.setWebViewClient(new AuthorizationWebViewClient());
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.setVisibility(View.VISIBLE);
            webLayout.addView(mWebView);
            webLayout.setVisibility(View.VISIBLE);
            frameLayout.addView(webLayout);
            frameLayout.setVisibility(View.VISIBLE);
            frameLayout.forceLayout();
            webLayout.forceLayout();
            addContentView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onBackPressed() {
            // The base class closes the dialog, which runs onDismiss; the cancel reaches the
            // activity, which then finishes with no result.
            super.onBackPressed();
            mAucAuthListener.AucAuthCancel();
        }

        private class AuthorizationWebViewClient extends WebViewClient {
            public AuthorizationWebViewClient() {
            }

            public void onPageFinished(WebView view, final String url) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }

            @SuppressWarnings("deprecation")
            // for API < Build.VERSION_CODES.M
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /**
             * Returning true stops the WebView from loading the URL itself; the first two branches
             * leave result true.
             */
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                boolean result = true;
                // Also hidden here, because an intercepted URL never reaches onPageFinished.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // For example, redirect_uri + "?code=abc&state=s" sets mGotToken and sends code
                // "abc". A second redirect during the same load returns true and does nothing.
                if (url.toString().startsWith(AucConstants.redirect_uri) && !mGotToken) {
                    mGotToken = true;
                    final String tokenCodeUrl = AucConstants.tokenReqUrl;
                    final Bundle heards = new Bundle();
                    heards.putString("grant_type", "authorization_code");
                    // Put even when it is null, that is, when the URL has no code=value pair.
                    heards.putString("code", getTokenReqparams(url));
                    heards.putString("redirect_uri", AucConstants.redirect_uri);
                    heards.putString("client_id", AucConstants.client_id);
                    heards.putString("client_secret", AucConstants.client_secret);

                    AsyncTask<Void, Void, String> TokenTask = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackground(Void... params) {
                            String tokenJason = null;
                            try {
                                // Network work stays off the main thread; an IOException is logged
                                // and leaves the result null.
                                tokenJason = Util.openUrl(tokenCodeUrl, "POST", heards);
                            } catch (IOException e) {
                                Log.e("AuCloud", "onPageFinished IOException\n" + e.toString());
                            }
                            return tokenJason;
                        }

                        @Override
                        protected void onPostExecute(String tokenJason) {
                            // onPostExecute runs on the main thread. On error the dialog stays
                            // open until the activity finishes and its onDestroy dismisses it.
                            if (mAucAuthListener != null) {
                                if (tokenJason == null) {
                                    mAucAuthListener.AucAuthError(tokenJason);
                                } else {
                                    mAucAuthListener.AucAuthComplete(tokenJason);
                                    // Dismissing after success destroys the WebView through
                                    // onDismiss.
                                    dismiss();
                                }
                            }
                        }
                    };
                    TokenTask.execute();
                } else if (url.startsWith("control-auoneidsetting://")) {
                    // A link with this custom scheme is handed to whichever activity handles
                    // ACTION_VIEW for it, and the WebView does not load it.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                } else {
                    // Any other URL gets the default handling, where false lets the WebView load
                    // it.
                    result = super.shouldOverrideUrlLoading(view, url);
                }
                return result;
            }

            @SuppressWarnings("deprecation")
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // mProgressDialog exists because show ran onCreate before any load.
                mProgressDialog.show();
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                if (!bSslErrDialogShowed) {
                    AlertDialog sslErrorHandlerDialog = new AlertDialog.Builder(mContext, R.style.ASUSAccount_AlertDailogStyle)
                            .setCancelable(false).setTitle(R.string.ssl_err_msg_title).setMessage(R.string.ssl_err_msg_info)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.proceed();
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    handler.cancel();
                                    view.clearSslPreferences();
                                    dismiss();
                                }
                            }).create();
                    sslErrorHandlerDialog.show();
                } else {
                    handler.proceed();
                }
            }

            /**
             * The URL is split on ?, & and #, then each piece on =. For example,
             * "cb?state=s&code=abc#f" gives pieces "cb", "state=s", "code=abc" and "f", so the
             * result is "abc". A piece whose value contains = is skipped, the value is not
             * URL-decoded, and the result is null when no code is found.
             */
            private String getTokenReqparams(String url) {
                String tokenReqCode = null;
                String[] urlKeyvalue = url.split("[?&#]");
                for (String s : urlKeyvalue) {
                    String[] x = s.split("=");
                    if (x.length == 2 && x[0].equals("code")) {
                        tokenReqCode = x[1];
                        break;
                    }
                }
                return tokenReqCode;
            }
        }
    }
}
