/*
 * Abstract receiver for HTML pushed from the login page's script; subclasses decide what to do
 * with it.
 */
package com.teltario.socialnetwork.oauth;

/**
 * Object the web login hands to the page as "HTMLOUT"; the page's HTML arrives in showHTML.
 */
public abstract class JavaScriptInterface {
    public abstract void showHTML(String html);
}
