/*
 * Holds the outcome of a token request and turns a successful one into the ApiConfig that the
 * device calls use.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import net.yostore.aws.api.ApiConfig;

/** The device's answer to ObtainToken: a result code, and on success its token and expiry. */
public class ObtainTokenResult {
    private final int mResultCode;
    private final String mToken;
    private final String mExpireDate;

    ObtainTokenResult(int resultCode, String token, String expireDate) {
        mResultCode = resultCode;
        mToken = token;
        mExpireDate = expireDate;
    }

    public boolean isResultSuccess() {
        // Zero means success. In the failure results that ObtainToken builds, the code is the
        // device's error or the connection-failure code, and the token and expiry are null.
        return mResultCode == 0;
    }

    public int getResultCode() {
        return mResultCode;
    }

    /** The device's API is reached through the tunnel's local HTTPS port. */
    public ApiConfig getApiConfig(String httpsPort) {
        ApiConfig config = new ApiConfig();
        config.token = mToken;
        config.expireDate = mExpireDate;
        config.webRelay = "127.0.0.1:" + httpsPort;
        config.infoRelay = config.webRelay;
        config.searchServer = config.webRelay;
        return config;
    }
}
