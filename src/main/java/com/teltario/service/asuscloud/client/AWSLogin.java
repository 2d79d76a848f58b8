/*
 * Performs one blocking sign-in to the web-storage service and reports the outcome in a Bundle:
 * errorCode always, and on success also the ssoflag and the token JSON. The Context serves only to
 * reach AESEncryptor's stored key for the password.
 */
package com.teltario.service.asuscloud.client;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Signs in to the web-storage service. The reply JSON becomes the token
 * (com.teltario.asusservice.aws), with the encrypted password added under AWSJsonToken.PASSWORD.
 * errorCode 0 is success; a refused sign-in gives the server's status, no answer gives 6.
 */
public class AWSLogin {
    private static final String HOST = "https://portal.storage.example";
    private final Context mContext;

    public AWSLogin(Context context) {
        mContext = context;
    }

    public Bundle authenticate(String user, String password) {
        Bundle result = new Bundle();
        try {
            JSONObject request = new JSONObject();
            request.put("userid", user);
            request.put("passwd", password);
            String base = System.getProperty("host.portal.storage.example", HOST);
            // The setting host.portal.storage.example, when present, replaces the built-in base
            // address; a 4xx or 5xx answer makes getInputStream throw, which gives errorCode 6.
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/member/acquiretoken/").openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            conn.disconnect();
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            // A reply with no status counts as 6, the same as no answer; {"status":2} gives
            // errorCode 2 and no token.
            int status = reply.optInt("status", 6);
            result.putInt("errorCode", status);
            if (status == 0) {
                // Dropping status leaves the reply's other fields plus the password:
                // {"status":0,"token":"t"} becomes {"token":"t","password":"<encrypted>"}. If
                // encryption returns null, put with null leaves no password field.
                reply.remove("status");
                reply.put(AWSJsonToken.PASSWORD, new AESEncryptor(mContext).encryption(password));
                result.putString("ssoflag", reply.optString("ssoflag", null));
                result.putString("com.teltario.asusservice.aws", reply.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also overwrites any errorCode stored before the failure.
            result.putInt("errorCode", 6);
        }
        return result;
    }
}
