/*
 * Sends one GET or POST through HttpURLConnection and turns the reply into an Apache HttpResponse
 * whose entity streams the body straight from the connection. Every connection opened is kept in
 * mConnections under the object's lock, so shutDown can disconnect them all, including ones still
 * in use; a body must be read before that.
 */
package com.teltario.service.cloudstorage.asuswebstorage;

import com.teltario.service.cloudstorage.homecloud.HcOperationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * The services' own REST calls (GET and POST with optional headers). The host of each URL can be
 * pointed elsewhere by the system property "host." + host, whose value replaces the URL's scheme
 * and host (e.g. http://127.0.0.1:8080).
 */
public class HttpOperation {
    private final List<HttpURLConnection> mConnections = new ArrayList<HttpURLConnection>();

    public HttpResponse doGet(String url) throws IOException, HcOperationException {
        return doGet(url, null);
    }

    public HttpResponse doGet(String url, Map<String, String> headers) throws IOException, HcOperationException {
        return execute("GET", url, null, headers);
    }

    public HttpResponse doPost(String url, String body) throws IOException, HcOperationException {
        return doPost(url, body, null);
    }

    public HttpResponse doPost(String url, String body, Map<String, String> headers)
            throws IOException, HcOperationException {
        return execute("POST", url, body, headers);
    }

    /** Closes the connections of this object's responses. */
    public synchronized void shutDown() {
        for (HttpURLConnection connection : mConnections) {
            connection.disconnect();
        }
        mConnections.clear();
    }

    private HttpResponse execute(String method, String url, String body, Map<String, String> headers)
            throws IOException, HcOperationException {
        URI uri = URI.create(url);
        // The part replaced is scheme plus raw authority, so user info and port go with it; the
        // rest of url, path and query, is appended unchanged to the override.
        String given = uri.getScheme() + "://" + uri.getRawAuthority();
        String target = System.getProperty("host." + uri.getHost(), given) + url.substring(given.length());
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        // Registered before any I/O, so a shutDown from another thread during the request can
        // disconnect it.
        synchronized (this) {
            mConnections.add(connection);
        }
        connection.setRequestMethod(method);
        // Method and headers must be set before the connection is opened or written, since
        // HttpURLConnection refuses them afterwards.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Only failures to open or send become HcOperationException with code 6003; an IOException
        // while reading the status or body still escapes as IOException.
        try {
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            } else {
                connection.connect();
            }
        } catch (IOException e) {
            throw new HcOperationException(6003, e.toString());
        }
        int status = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status,
                connection.getResponseMessage());
        // Status 400 and above reads the error stream, which can be null when there is no body; an
        // empty stream then keeps the entity non-null.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (in == null) {
            in = new ByteArrayInputStream(new byte[0]);
        }
        // A length of -1 from the connection means unknown, which InputStreamEntity takes as
        // reading to the end of the stream.
        InputStreamEntity entity = new InputStreamEntity(in, connection.getContentLengthLong());
        entity.setContentType(connection.getContentType());
        response.setEntity(entity);
        return response;
    }
}
