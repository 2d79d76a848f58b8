/*
 * Wraps the Weibo account endpoint that returns the user id for the access token given to the
 * constructor.
 */
package com.teltario.socialnetwork.weibo.sdk.params;

import com.teltario.socialnetwork.weibo.sdk.android.Oauth2AccessToken;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;

/**
 * @Description: Account API
 */
public class AccountAPI extends WeiboAPI {

	/**
	 * Constructor for Account API
	 * @param accessToken Oauth2AccessToken
	 */
    public AccountAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /**
     * 获取用户UID
     */
    public String getUid() {
        WeiboParameters params = new WeiboParameters();

        String url = "https://api.weibo.com/2/account/get_uid.json";
        // With a null listener, request adds access_token and returns the response body
        // synchronously.
        return this.request(url, params, "GET", null);

    }
}
