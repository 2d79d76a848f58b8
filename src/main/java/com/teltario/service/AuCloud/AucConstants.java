/*
 * Holds constant OAuth request values only. The two endpoint URLs are fixed once, when the class
 * loads.
 */
package com.teltario.service.AuCloud;

/**
 * OAuth 2.0 settings of the au Cloud sign-in (authorization code flow). The hosts are
 * placeholders; a system property "host." + host points each at another base URL.
 */
public class AucConstants {
    public static final String authz_req_ep =
            System.getProperty("host.oauth.aucloud.example", "https://oauth.aucloud.example") + "/authorize";
    public static final String tokenReqUrl =
            System.getProperty("host.oauth.aucloud.example", "https://oauth.aucloud.example") + "/token";
    public static final String redirect_uri = "https://aucloud.example/oauth/callback";
    public static final String client_id = "YOUR_AUC_CLIENT_ID";
    public static final String client_secret = "YOUR_AUC_CLIENT_SECRET";
    public static final String scope = "openid storage";
    public static final String state = "aucloud";
    /**
     * The value "code" asks the authorize endpoint for an authorization code, which is then traded
     * at tokenReqUrl.
     */
    public static final String response_type = "code";
}
