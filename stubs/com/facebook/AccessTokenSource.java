// Stand-in for the Facebook Android SDK 3.x com.facebook.AccessTokenSource: where a token came from.
package com.facebook;

public enum AccessTokenSource {
    FACEBOOK_APPLICATION_WEB, FACEBOOK_APPLICATION_SERVICE
}
