// Stand-in for flickrj-android's com.googlecode.flickrjandroid.RequestContext: the OAuth credentials
// the current thread's calls are signed with.
package com.googlecode.flickrjandroid;

import com.googlecode.flickrjandroid.oauth.OAuth;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CONTEXT = new ThreadLocal<RequestContext>() {
        @Override
        protected RequestContext initialValue() {
            return new RequestContext();
        }
    };

    private OAuth oauth;

    public static RequestContext getRequestContext() {
        return CONTEXT.get();
    }

    public OAuth getOAuth() {
        return oauth;
    }

    public void setOAuth(OAuth oauth) {
        this.oauth = oauth;
    }
}
