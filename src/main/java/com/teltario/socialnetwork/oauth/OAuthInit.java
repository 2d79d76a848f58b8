/*
 * Getters a network's login screen implements, so one shared web login can be set up per network.
 */
package com.teltario.socialnetwork.oauth;

/**
 * What a network's login screen tells the shared web login: the URLs it watches and its API.
 */
public interface OAuthInit {
    String getTokenUrl();

    String getFilterUrl();

    String getHideUrl();

    String getCancelUrl();

    OAuthAPI getOAuthAPI();

    JavaScriptInterface getJavaScriptInterface();
}
