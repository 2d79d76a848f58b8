package com.teltario.service.cloudstorage.asuswebstorage;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The raw HTTP calls of the cloud services (XML posts, REST gets). One client per instance, released by
 * shutDown(). A connection that cannot be set up throws HcOperationException 6003.
 */
public class HttpOperation {
    private final DefaultHttpClient mClient;

    public HttpOperation() {
        mClient = new DefaultHttpClient();
        HttpParams params = mClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 60000);
    }

    public HttpResponse doGet(String url) throws IOException, HcOperationException {
        return doGet(url, null);
    }

    public HttpResponse doGet(String url, Map<String, String> headers) throws IOException, HcOperationException {
        return execute(new HttpGet(hostUrl(url)), headers);
    }

    public HttpResponse doPost(String url, String body) throws IOException, HcOperationException {
        return doPost(url, body, null);
    }

    public HttpResponse doPost(String url, String body, Map<String, String> headers)
            throws IOException, HcOperationException {
        HttpPost post = new HttpPost(hostUrl(url));
        StringEntity entity = new StringEntity(body == null ? "" : body, "UTF-8");
        entity.setContentType("text/xml; charset=utf-8");
        post.setEntity(entity);
        return execute(post, headers);
    }

    public void shutDown() {
        mClient.getConnectionManager().shutdown();
    }

    private HttpResponse execute(HttpRequestBase request, Map<String, String> headers)
            throws IOException, HcOperationException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        try {
            return mClient.execute(request);
        } catch (HttpHostConnectException e) {
            throw new HcOperationException(6003, e.getMessage());
        } catch (ConnectTimeoutException e) {
            throw new HcOperationException(6003, e.getMessage());
        }
    }

    /** The callers build https://host/... URLs: the system property "host." + host, if set, is the base used instead. */
    private static String hostUrl(String url) {
        if (url == null || !url.startsWith("https://")) {
            return url;
        }
        int end = url.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int i = url.indexOf(c, 8);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        String host = url.substring(8, end);
        return System.getProperty("host." + host, "https://" + host) + url.substring(end);
    }
}
