/*
 * Holds stateless static helpers. openUrl form-encodes a Bundle with encodeUrl, sends it by
 * HttpURLConnection and returns the whole reply body as UTF-8 text. decodeUrl does the reverse for
 * query-style strings. Each openUrl call uses its own connection and closes it in a finally block.
 */
package com.teltario.service.BaiduPCS.client;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/** HTTP and URL helpers of the OAuth SDK copy, also used by the AuCloud and Yandex sign-ins. */
public class Util {

    public static void clearCookies(Context context) {
        // Clears the WebView cookie store. Passing null for the callback means the caller is not
        // told when the removal is done.
        CookieManager.getInstance().removeAllCookies(null);
    }

    /** Sends params form-encoded (in the query for GET, in the body otherwise); returns the reply body. */
    public static String openUrl(String url, String method, Bundle params) throws IOException {
        String form = encodeUrl(params);
        if ("GET".equals(method) && form.length() > 0) {
            url = url + (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            // Any method other than GET sends the same form as the request body, encoded as UTF-8
            // bytes.
            if (!"GET".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // For an HTTP error status, getInputStream throws IOException, so error replies reach
            // the caller as an exception and not as a body.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream, which ends the loop. The buffer is never empty, so
            // a return of 0 does not happen.
            for (int n; (n = in.read(buf)) > 0;) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and on every exception alike, so the connection is always released.
            conn.disconnect();
        }
    }

    private static String encodeUrl(Bundle params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            // Each key and value is URL-encoded in UTF-8. Values pass through String.valueOf, so a
            // null value is sent as the text "null". Pairs come out in the Bundle's key order.
            for (String key : params.keySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
            }
        }
        return sb.toString();
    }

    /** Decodes "a=1&b=2" into a Bundle of strings. */
    public static Bundle decodeUrl(String query) {
        Bundle params = new Bundle();
        if (query != null) {
            for (String pair : query.split("&")) {
                // The limit 2 keeps any further = in the value, so a=b=c gives a → "b=c", and a=
                // gives a → "".
                String[] kv = pair.split("=", 2);
                try {
                    // A piece with no = is skipped. A repeated key keeps its last value, because
                    // putString overwrites.
                    if (kv.length == 2) {
                        params.putString(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }
}
