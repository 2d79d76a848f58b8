/*
 * Base of the HomeCloud HTTP calls: a subclass builds the request in createHttpRequest and turns
 * the response into its result in onReceiveResponse, and execute runs the two in that order over
 * one HTTP client. The URL and user context are fixed at construction, and subclasses read them
 * back.
 */
package com.teltario.service.cloudstorage.homecloud.request;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.UserContext;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/** One request to a home device: built by the subclass, sent with the given or the user's client. */
public abstract class HcRequest<T> {
    /**
     * Null when the two-argument constructor is used; execute then falls back to the user
     * context's client each time it runs.
     */
    private final HttpClient mClient;
    private final UserContext mUserContext;
    private final String mUrl;

    public HcRequest(HttpClient client, UserContext userContext, String url) {
        mClient = client;
        mUserContext = userContext;
        mUrl = url;
    }

    public HcRequest(UserContext userContext, String url) {
        this(null, userContext, url);
    }

    protected abstract HttpUriRequest createHttpRequest() throws HcOperationException;

    public abstract T onReceiveResponse(HttpResponse response) throws HcOperationException;

    public String getURL() {
        return mUrl;
    }

    protected UserContext getUserContext() {
        return mUserContext;
    }

    public T execute() throws HcOperationException, IOException {
        HttpClient client = mClient != null ? mClient : mUserContext.getHttpClient();
        return onReceiveResponse(client.execute(createHttpRequest()));
    }
}
