/*
 * Base for API modules: it holds an OAuth client set from outside and builds each request URL from
 * the overridable Plurk host, the subclass's module path and a file name.
 */
package com.teltario.socialnetwork.plurk.sdk.skeleton;

public abstract class AbstractModule {
    private PlurkOAuth plurkOAuth;

    public void setPlurkOAuth(PlurkOAuth plurkOAuth) {
        this.plurkOAuth = plurkOAuth;
    }

    protected RequestBuilder requestBy(String fileName) {
        return new RequestBuilder(
                plurkOAuth,
                System.getProperty("host.www.plurk.com", "http://www.plurk.com")
                        + getModulePath() + "/" + fileName
        );
    }

    protected abstract String getModulePath();
}
