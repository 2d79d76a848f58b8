/*
 * Sends the sign-up fields in one blocking form POST and keeps the reply's status and desc in
 * static fields, which fnIsSuccess and fneGetRegistStatusDesc then return. ASUSAccountLoginService
 * shares post. Calls from several threads overwrite each other's results.
 */
package com.teltario.service.asuscloud.client;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Account sign-up through the JSON web API (form fields AppID, AppKey, ApiID, ParaJson; reply
 * {status, desc}). Status 1 means registered; -1 means no answer. Static state: read the results
 * before the next fnStart.
 */
public class AAERegisteService {
    private static final String HOST = "https://account.example";
    /**
     * -1 before the first fnStart and whenever the reply is missing or has no readable status.
     */
    private static int mStatus = -1;
    private static String mDesc = null;

    public static void fnStart(Map<String, String> params) {
        JSONObject reply = post(params);
        // optInt also accepts a numeric string such as "1"; a status that cannot be read as a
        // number gives -1, the same as no reply.
        mStatus = reply == null ? -1 : reply.optInt("status", -1);
        mDesc = reply == null ? null : reply.optString("desc", null);
    }

    public static int fnIsSuccess() {
        return mStatus;
    }

    public static String fneGetRegistStatusDesc() {
        return mDesc;
    }

    /** Posts the fields form-encoded to the web API; the reply JSON, or null. */
    static JSONObject post(Map<String, String> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0)
                    form.append('&');
                // Key and value are URL-encoded separately: ParaJson={"a":1} is sent as
                // ParaJson=%7B%22a%22%3A1%7D. A null value makes encode throw, and the whole call
                // returns null.
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            // The setting host.account.example, when present, replaces the built-in base address.
            String base = System.getProperty("host.account.example", HOST);
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/webapi/").openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // For a 4xx or 5xx answer getInputStream throws; that, or a reply that is not a JSON
            // object, ends in null.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            conn.disconnect();
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            Log.e("AAERegisteService", "post: " + e);
            return null;
        }
    }
}
