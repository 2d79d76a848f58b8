/*
 * Runs the Yandex OAuth sign-in inside a full-screen translucent dialog holding a WebView. login
 * shows the dialog and loads the URL after wiping cache, history and cookies. When a finished
 * page's URL starts with the redirect host, the fragment parameters are decoded and packed into a
 * JSON string off the UI thread. The listener then gets that string, or a null error when no
 * access token was present. Pressing back reports a cancel, and SSL errors are put to the user in
 * an alert.
 */
package com.teltario.service.yandex.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.teltario.service.BaiduPCS.client.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class YandexAuthUtil {

    private Context mContext;
    private boolean bSslErrDialogShowed =false;
    private YandexAuthDialog mYandexAuthDialog;
    private Uri loadUri;

    public YandexAuthUtil(Context context, Uri uri, YandexAuthListener mYandexAuthListener)
    {
        loadUri = uri;
        mContext = context;
        // The dialog is created once per instance, and every login reuses it.
        mYandexAuthDialog = new YandexAuthDialog(mContext, loadUri, mYandexAuthListener);
        bSslErrDialogShowed = false;
    }

    private class YandexAuthDialog extends Dialog implements DialogInterface.OnDismissListener
    {
        /**
         * Created when the dialog object is built, before onCreate, so the field is never null. It
         * is destroyed when the dialog is dismissed.
         */
        private WebView mWebView = new WebView(getContext());
        private YandexAuthListener mybAuthListener;
        private ProgressDialog mProgressDialog;

        public YandexAuthDialog(Context context, Uri uri, YandexAuthListener YDAuthListener)
        {
            // A translucent theme without a title bar lets the web page fill the dialog.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);
            mybAuthListener = YDAuthListener;
            setOnDismissListener(this);
        }


        /**
         * Wiping cache, history and cookies first means an earlier session cannot sign in
         * automatically.
         */
        public void loadUrl(String url){

            mWebView.clearCache(true);
            mWebView.clearHistory();
            Util.clearCookies(YandexAuthUtil.this.mContext);
            mWebView.loadUrl(url);
        }

        /**
         * Runs on every dismissal: after a completed login, a rejected SSL alert, back press, or
         * the owner's dismiss call.
         */
        public void onDismiss(DialogInterface dialog){
            mProgressDialog.dismiss();
            if(mWebView != null)
            {
                mWebView.destroy();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built in onCreate, which runs on the first show; onPageStarted uses it, so a page
            // may only load after the dialog has been shown.
            mProgressDialog = new ProgressDialog(getContext());
            mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            mProgressDialog.setMessage(getContext().getResources().getString(R.string.loading));
            mProgressDialog.setCanceledOnTouchOutside(false);

            FrameLayout content = new FrameLayout(getContext());

            LinearLayout webViewContainer = new LinearLayout(getContext());

            mWebView.setWebViewClient(new AuthorizationWebViewClient());
            WebSettings webSettings = mWebView.getSettings();
            // The sign-in page is loaded with JavaScript turned on.
            webSettings.setJavaScriptEnabled(true);

            mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mWebView.setVisibility(View.VISIBLE);
            webViewContainer.addView(mWebView);
            webViewContainer.setVisibility(View.VISIBLE);
            content.addView(webViewContainer);
            content.setVisibility(View.VISIBLE);
            content.forceLayout();
            webViewContainer.forceLayout();
            addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        /**
         * super dismisses the dialog, which fires the cleanup, before the listener hears of the
         * cancel.
         */
        public void onBackPressed() {
            super.onBackPressed();
            mybAuthListener.AucAuthCancel();
        }

        private class AuthorizationWebViewClient extends WebViewClient {

            public AuthorizationWebViewClient(){
                super();
            }

            public void onPageFinished(WebView view, String url){
                if(mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();

                // Only a page under this prefix is treated as the redirect; every other page loads
                // normally.
                if (url.startsWith("https://oauth.yandex.com")) {

                    // Token parameters are carried in the URL fragment
                    String tmp = url.toString().substring(url.toString().indexOf(
                            '#') + 1);
                    final Bundle result = Util.decodeUrl(tmp);

                    // The JSON is built in doInBackground, and the listener is called from
                    // onPostExecute on the UI thread.
                    AsyncTask<Void, Void, String> TokenTask = new AsyncTask<Void, Void, String>()
                    {
                        @Override
                        protected String doInBackground(Void... params)
                        {
                            String tokenJason = null;
                            JSONObject tokens = new JSONObject();

                            try
                            {
                                String token = result.getString(
                                        "access_token", null);
                                // With org.json, putting a null value removes the key, so a
                                // missing type or expiry is simply left out of the string.
                                tokens.put("token", token);
                                tokens.put("token_type", result.getString(
                                        "token_type", null));
                                tokens.put("expireDate", result.getString(
                                        "expires_in", null));

                                // Without an access_token the task returns null, which the
                                // listener receives as an error.
                                if (token != null)
                                {
                                    tokenJason = tokens.toString();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                            }
                            return tokenJason;
                        }

                        @Override
                        protected void onPostExecute(String result)
                        {
                            String tokenJason = result;
                            if (mybAuthListener != null)
                            {
                                if (tokenJason == null)
                                {
                                    // On error the dialog stays open; only success closes it here.
                                    mybAuthListener.AucAuthError(tokenJason);
                                }
                                else
                                {
                                    // The listener runs before dismiss, so the token is delivered
                                    // before the WebView is destroyed.
                                    mybAuthListener.AucAuthComplete(tokenJason);
                                    dismiss();
                                }
                            }
                        }
                    };
                    TokenTask.execute();
                }
                else {
                    super.onPageFinished(view, url);
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
                super.onReceivedError(view, errorCode, description, failingUrl);

            }

            public boolean shouldOverrideUrlLoading(WebView view, String url){
                return super.shouldOverrideUrlLoading(view, url);
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Shown at every page start and hidden when a page finishes.
                mProgressDialog.show();
            }

            /**
             * The load waits until the user chooses in a non-cancelable alert. Yes continues the
             * load and sets the flag. No cancels the load, clears the stored SSL choices and
             * closes the auth dialog.
             */
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                AlertDialog sslErrorHandlerDialog = 
                        new AlertDialog.Builder(YandexAuthUtil.this.mContext, R.style.ASUSAccount_AlertDailogStyle)
                .setCancelable(false)
                .setTitle(R.string.ssl_err_msg_title)
                .setMessage(R.string.ssl_err_msg_info)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                            int id)
                    {
                        bSslErrDialogShowed = true;
                        handler.proceed();
                    }
                })
                .setNegativeButton(android.R.string.no,
                        new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,
                            int id)
                    {
                        handler.cancel();
                        view.clearSslPreferences();
                        dismiss();
                    }
                }).create();
                sslErrorHandlerDialog.show();
            }
        }
    }


    /**
     * show must come first because it creates the progress dialog that page loading uses.
     */
    public void login(String url){
        mYandexAuthDialog.show();
        mYandexAuthDialog.loadUrl(url);
    }

    /**
     * Fires onDismiss, which closes the progress dialog and destroys the WebView.
     */
    public void AucAuthDialogDismiss()
    {
        mYandexAuthDialog.dismiss();
    }
}
