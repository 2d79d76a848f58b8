/*
 * Wraps the Weibo users/show endpoint, which fetches one user's profile by numeric uid using the
 * token given to the constructor.
 */
package com.teltario.socialnetwork.weibo.sdk.params;

import com.teltario.socialnetwork.weibo.sdk.android.Oauth2AccessToken;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;

/**
 * @Description: Users API
 */
public class UsersAPI extends WeiboAPI {

    /**
     * Constructor for Users API
     * @param accessToken Oauth2AccessToken
     */
    public UsersAPI(Oauth2AccessToken accessToken) {
        super(accessToken);
    }

    /**
     * 根据uid获取用户信息
     * @param uid
     */
    public String show(long uid) {
        WeiboParameters params = new WeiboParameters();
        params.add("uid", uid);

        String url = "https://api.weibo.com/2/users/show.json";
        // A null listener makes request run synchronously and return the response string, after
        // access_token is added to params.
        return this.request(url, params, "GET", null);
    }
}
