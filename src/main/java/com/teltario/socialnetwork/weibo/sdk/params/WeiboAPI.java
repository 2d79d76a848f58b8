package com.teltario.socialnetwork.weibo.sdk.params;

import com.teltario.socialnetwork.weibo.sdk.android.Oauth2AccessToken;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;
import com.teltario.socialnetwork.weibo.sdk.android.net.AsyncWeiboRunner;
import com.teltario.socialnetwork.weibo.sdk.android.net.RequestListener;

/**
 * @Description: API base class to send requests
 */
public abstract class WeiboAPI
{
	/**
	 * Weibo Filter type, specifies the content of Weibos can be filtered and read
	 */
	public static enum FEATURE {
	    ALL,
	    ORIGINAL,
	    PICTURE,
	    VIDEO,
	    MUSICE
	}
	
	/**
	 * Weibo Filter type，specifies the source of Weibos can be filtered and read
	 */
	public static enum SRC_FILTER {
	    ALL,
	    WEIBO,
	    WEIQUN
	}
	
	/**
	 * Weibo Filter type,  specifies the authors of Weibos can be filtered and read
	 */
	public static enum AUTHOR_FILTER {
		ALL,
		ATTENTIONS,
		STRANGER
	}
	
    private String accessToken;

    private Oauth2AccessToken oAuth2accessToken;

    public WeiboAPI(Oauth2AccessToken oauth2AccessToken) {
        this.oAuth2accessToken = oauth2AccessToken;

        // With a null token, accessToken stays null and is still sent by request.
        if (oauth2AccessToken != null) {
            this.accessToken = oAuth2accessToken.getToken();
        }
    }

    /**
     * Adds access_token to the caller's params object. With a listener, the call returns "" at
     * once and the result arrives through the listener. Without one, it blocks and returns the
     * response.
     */
    protected String request(String url, WeiboParameters params,
            String httpMethod, RequestListener requestListener) {
        String rlt = "";
        params.add("access_token", this.accessToken);

        if (requestListener != null) {
            //异步请求
            AsyncWeiboRunner.request(url, params, httpMethod, requestListener);
        }else {
            //同步请求
            rlt = AsyncWeiboRunner.request(url, params, httpMethod);
        }
        
        return rlt;
    }
}
