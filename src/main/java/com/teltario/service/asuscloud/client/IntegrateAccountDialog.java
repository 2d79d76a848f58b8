/*
 * A full-screen translucent dialog that loads requestUri in a WebView with JavaScript enabled and
 * tells an IntegrateDialogListener how the web flow ended. A finished page whose scheme, authority
 * and path match the end URL reports true. A load error on that URL reports false, and so does a
 * user cancel. The end URL is built from a system property, with a built-in default, plus
 * "/loginform.aspx". JavaScript alerts are shown as native dialogs and confirms are refused. The
 * listener must be set through setDialogListener before the dialog is shown, because every result
 * path calls it directly.
 */
package com.teltario.service.asuscloud.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.teltario.service.AccountAuthenticator.R;

import java.util.Comparator;

public class IntegrateAccountDialog extends Dialog implements DialogInterface.OnCancelListener {
    private final Activity activity;
    /**
     * Selects between prompting the user on an SSL error and proceeding silently; it is set false
     * here and in the constructor.
     */
    private boolean bSslErrDialogShowed = false;
    private final Uri requestUri;
    private Context mContext;
    IntegrateDialogListener resultListener = null;

    public IntegrateAccountDialog(Activity activity, Uri requestUri) {
        // The translucent, title-less theme lets the WebView fill the whole window.
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setOwnerActivity(activity);

        // These asserts only run when assertions are enabled, so they do not stop null arguments
        // in normal builds.
        assert activity != null;
        assert requestUri != null;
        this.activity = activity;
        this.requestUri = requestUri;
        bSslErrDialogShowed = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        resultListener.intergrateResult(false);
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // Registering this dialog as its own cancel listener routes every cancel through onCancel,
        // so the listener always hears about it.
        setOnCancelListener(this);

        final FrameLayout content = new FrameLayout(getContext());
        final LinearLayout webViewContainer = new LinearLayout(getContext());
        final WebView webView = new WebView(getContext());
        webView.setWebViewClient(new AuthorizationWebViewClient());
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Loading begins here, before the view is attached; the page renders once the container is
        // added to the dialog.
        webView.loadUrl(requestUri.toString());
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setVisibility(View.VISIBLE);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final android.webkit.JsResult result) {
                // The page's message is shown in a native AlertDialog, and the JsResult is
                // cancelled at once so the script is not left waiting; returning true tells the
                // WebView the alert was handled.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(message)
                        .setNeutralButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).show();
                result.cancel();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // Cancelling makes every confirm() in the page return false without showing
                // anything.
                result.cancel();
                return true;
            }
        });

        webViewContainer.addView(webView);
        webViewContainer.setVisibility(View.VISIBLE);

        content.addView(webViewContainer);
        content.setVisibility(View.VISIBLE);
        content.forceLayout();
        webViewContainer.forceLayout();
        addContentView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setDialogListener(IntegrateDialogListener listener) {
        resultListener = listener;
    }

    private class AuthorizationWebViewClient extends WebViewClient {
        public AuthorizationWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // A match on the end page counts as success; other pages finishing are ignored so the
            // user can keep navigating.
            boolean isEndUri = false;
            final Uri uri = Uri.parse(url);
            final Uri endUri = Uri.parse(System.getProperty("host.account.vendor.example", "https://account.vendor.example") + "/loginform.aspx");
            // UriComparator ignores query and fragment, so for example ".../loginform.aspx?x=1"
            // still counts as the end page.
            isEndUri = UriComparator.INSTANCE.compare(uri, endUri) == 0;
            if (isEndUri) {
                resultListener.intergrateResult(true);
                IntegrateAccountDialog.this.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            boolean isEndUri = false;
            final Uri uri = Uri.parse(failingUrl);
            final Uri endUri = Uri.parse(System.getProperty("host.account.vendor.example", "https://account.vendor.example") + "/loginform.aspx");
            // Errors on any other URL are ignored, and the dialog stays open.
            isEndUri = UriComparator.INSTANCE.compare(uri, endUri) == 0;
            if (isEndUri) {
                resultListener.intergrateResult(false);
                IntegrateAccountDialog.this.dismiss();
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler,
                SslError error) {
            // With no live activity no prompt can be shown, so the load is cancelled.
            if (activity == null || activity.isFinishing()) {
                handler.cancel();
                return;
            }
            // Every SSL error asks the user. Declining clears the stored SSL choices and closes the
            // dialog without calling resultListener.
            if (!bSslErrDialogShowed) {
                // Not cancelable, so the user must answer Yes, which continues the load, or No.
                AlertDialog sslErrorHandlerDialog = new AlertDialog.Builder(mContext,
                        R.style.ASUSAccount_AlertDailogStyle)
                        .setCancelable(false)
                        .setTitle(R.string.ssl_err_msg_title)
                        .setMessage(R.string.ssl_err_msg_info)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                handler.proceed();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                handler.cancel();
                                // Clearing stored SSL preferences means the WebView does not keep
                                // this choice for later loads.
                                view.clearSslPreferences();
                                IntegrateAccountDialog.this.dismiss();
                            }
                        }).create();
                sslErrorHandlerDialog.show();
            } else {
                handler.proceed();
            }

        }
    }

    /**
     * Stateless single-instance comparator over Uri values.
     */
    private enum UriComparator implements Comparator<Uri> {
        INSTANCE;

        @Override
        public int compare(Uri lhs, Uri rhs) {
            // Compares scheme, then authority, then path, returning the first nonzero
            // String.compareTo result; the comparison is case-sensitive, so "HTTPS" and "https"
            // differ.
            String[] lhsParts = { lhs.getScheme(), lhs.getAuthority(), lhs.getPath() };
            String[] rhsParts = { rhs.getScheme(), rhs.getAuthority(), rhs.getPath() };

            assert lhsParts.length == rhsParts.length;

            for (int i = 0; i < lhsParts.length; i++) {
                int result = lhsParts[i].compareTo(rhsParts[i]);
                if (result != 0) {
                    return result;
                }
            }
            return 0;
        }
    }
}
