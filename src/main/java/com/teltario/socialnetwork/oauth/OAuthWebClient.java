/*
 * Turns the OAuth WebView's navigation into calls on OAuthWebClientListener. The listener decides
 * whether to cancel, restart, hide the view or exchange the token. mLoadingFinished and mRedirect
 * make onWebFinishLoading fire only for a page that finished without a redirect starting during
 * its load. The token callback is forwarded only once per client. After removeCallback, page
 * events fall back to default WebViewClient behaviour and SSL errors are refused.
 */
package com.teltario.socialnetwork.oauth;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.teltario.socialnetwork.util.LogUtils;

public class OAuthWebClient extends WebViewClient {
    private static final String TAG = OAuthWebClient.class.getSimpleName();

    private OAuthWebClientListener mWebClientListener;

    private final String TOKEN_URL;
    private final String FILTER_URL;
    private final String HIDE_URL;
    private final String CANCEL_URL;

    /**
     * mLoadingFinished is false from a navigation or page start until a finish that was not part
     * of a redirect. mRedirect marks an override that arrived while a load was still running.
     */
    private boolean mLoadingFinished = true;
    private boolean mRedirect = false;
    /**
     * Cleared on the first URL containing TOKEN_URL, so later matching URLs are loaded like any
     * other page.
     */
    private boolean mNoContainToken = true;
    private boolean mSSLProcced = false;
    

    public OAuthWebClient(OAuthWebClientListener listener, String tokenUrl,
            String filterUrl, String hideUrl, String cancelUrl) {
        if(mWebClientListener==null){
        	
        }
        mWebClientListener = listener;
        TOKEN_URL = tokenUrl;
        FILTER_URL = filterUrl;
        HIDE_URL = hideUrl;
        CANCEL_URL = cancelUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	
    	if(LogUtils.DEBUG) {
    		LogUtils.d(TAG, "== shouldOverrideUrlLoading url:%s /n TOKEN_URL:%s /n HIDE_URL:%s /n CANCEL_URL:%s", url, TOKEN_URL, HIDE_URL, CANCEL_URL);
    	}else{
    		LogUtils.d(TAG, "== shouldOverrideUrlLoading");
    	}
    	// Example: page A starts, and before A finishes an override for B arrives, so mRedirect
    	// becomes true. A's onPageFinished then resets mRedirect and skips notifying the listener.
    	if (!mLoadingFinished) {
            mRedirect = true;
        }
        mLoadingFinished = false;
        if (mWebClientListener != null) {
            // A declined authorization redirects to the cancel URL, possibly with more parameters.
            if (!TextUtils.isEmpty(CANCEL_URL) && url.startsWith(CANCEL_URL)) {
                mWebClientListener.onOAuthCancel();
            // type 6: Flickr
            }else if ((mWebClientListener.getType() == 6) && url.equals("https://m.flickr.com/")) {
				mWebClientListener.onRestartOAuthUrl();
			}else if (mNoContainToken && url.contains(TOKEN_URL)) {
				mNoContainToken = false;
                mWebClientListener.onOAuthCallback(url);
                LogUtils.d(TAG, "if(url.equals(TOKEN_URL))");
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                // Other URLs are loaded explicitly into the same view, so navigation stays inside
                // this WebView.
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }

        }
        // Without a listener the WebView is left to load the URL itself.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap facIcon) {
        if(LogUtils.DEBUG){
			LogUtils.d(TAG, "== onPageStarted : url=%s, HIDE_URL=%s", url, HIDE_URL);
		}else{
			LogUtils.d(TAG, "== onPageStarted");
		}
    	mLoadingFinished = false;
        if (mWebClientListener == null) {
            super.onPageStarted(view, url, facIcon);
        } else {
            // The activity hides the web dialog on every page start, so pages load behind the
            // progress dialog.
            mWebClientListener.onWebStartLoading();
            // type 1: Twitter
            if ((mWebClientListener.getType() == 1)
                    && !TextUtils.isEmpty(HIDE_URL)) {
                if (url.equals(HIDE_URL)) {
                	mWebClientListener.onHideViewURL();
                	LogUtils.d(TAG, "To hide web view.");
                }
            }
            super.onPageStarted(view, url, facIcon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
		if(LogUtils.DEBUG){
			LogUtils.d(TAG, "== onPageFinished url: %s", url);
		}else{
			LogUtils.d(TAG, "== onPageFinished url");
		}
        // Only a finish that arrives after the redirect flag has been reset marks the load as
        // done.
        if (!mRedirect) {
        	mLoadingFinished = true;
        }  
        if (mWebClientListener == null) {
            super.onPageFinished(view, url);
        } else {
            if (mLoadingFinished && !mRedirect && mWebClientListener!= null) {
            	// The HTML is dumped only when a HIDE_URL is configured. javascript: URLs are
            	// skipped so that the injected call does not trigger itself on its own finish.
            	if (!TextUtils.isEmpty(HIDE_URL) && url != null
            			&& !url.startsWith("javascript:")) {
            		view.loadUrl("javascript:window.HTMLOUT.showHTML('<head>'"+
                			"+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            	}
            	mWebClientListener.onWebFinishLoading(url);
            }else {
            	// Resets the redirect flag so that the next finish can be reported.
            	mRedirect = false;
            }
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
            String description, String failingUrl) {
        LogUtils.d(TAG, "== onReceivedError error code:" + errorCode + " | description:" + description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }
    
    public void removeCallback(){
    	// Afterwards every callback takes the branch for a missing listener.
    	mWebClientListener = null;
    }

    public interface OAuthWebClientListener {
        void onWebStartLoading();

        void onWebFinishLoading(String url);

        void onOAuthCallback(String url);

        void onOAuthCancel();
        
        void onRestartOAuthUrl();

        int getType();
        
        void onHideViewURL();
        
        void showWarningDialog(SslErrorHandler sslHandler);
    }

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		LogUtils.d(TAG, "== onReceivedSslError error code:"+error.getPrimaryError());
		
    	if (mWebClientListener != null){
    		// The activity's dialog takes over the handler and must later call proceed or cancel
    		// on it.
    		mWebClientListener.showWarningDialog(handler);			
    	}else{
    		// no one left to ask the user, so refuse the connection
    		handler.cancel();
    	}
	}
	
	public void setSSLProcced(){
		mSSLProcced = true;
	}
}
