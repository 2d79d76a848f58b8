/*
 * Sign-in stand-in for the Baidu OAuth SDK copy: no Baidu service is reached; a sign-in grants
 * a token for the account given (system property "baidu.user").
 */
package com.teltario.service.BaiduPCS.client;

public class AccessTokenManager {
    String mAccessToken;
    String mUser;

    public String getAccessToken() {
        return mAccessToken;
    }
}
