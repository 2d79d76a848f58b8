/*
 * Helpers for the XML requests. getHttpClient opens a configured POST connection and tryConnect
 * sends an XML body on it and returns the reply text. parse turns that text into a DOM Document,
 * from which getFirstText or getElementsByTag read values such as the status; IsResultSuccess then
 * turns the status into a result code. Every helper returns null (or a code) instead of throwing,
 * so callers check at each step, and a connection serves one request only because tryConnect
 * always disconnects it.
 */
package com.teltario.service.asuscloud.client;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/** XML-over-HTTP helpers shared by the AAE requests. */
public class AAEHttp {
    /**
     * Names looked up in reply documents; getElementsByTagName matches case-sensitively, so each
     * string must equal the server's name exactly.
     */
    protected static final String RESPONSE_ELEMENT_TAG_LOGIN = "login";
    protected static final String RESPONSE_ATTRIBUTE_TAG_STATUS = "status";
    protected static final String RESPONSE_ATTRIBUTE_TAG_USERSVCLEVEL = "usersvclevel";
    protected static final String RESPONSE_ATTRIBUTE_TAG_UCSID = "cusid";
    protected static final String RESPONSE_ATTRIBUTE_TAG_USERTICKET = "userticket";
    protected static final String RESPONSE_ATTRIBUTE_TAG_DEVICEID = "deviceid";
    protected static final String RESPONSE_ATTRIBUTE_TAG_DEVICETICKET = "deviceticket";
    protected static final String RESPONSE_ATTRIBUTE_TAG_RELAYINFO = "relayinfo";
    protected static final String RESPONSE_ATTRIBUTE_TAG_STUNINFO = "stuninfo";
    protected static final String RESPONSE_ATTRIBUTE_TAG_TURNINFO = "turninfo";
    protected static final String RESPONSE_ATTRIBUTE_TAG_TIME = "time";
    protected static final String RESPONSE_ATTRIBUTE_TAG_SSOFLAG = "ssoflag";

    /**
     * Opens a POST connection to baseUrl + path; null on failure. The setting "host." + the host
     * of baseUrl replaces scheme and host.
     */
    protected static URLConnection getHttpClient(String baseUrl, String path) {
        try {
            String host = baseUrl.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
            // When the setting host.a.example exists, its value replaces the whole baseUrl,
            // including any path in it; otherwise baseUrl is used as given.
            String base = System.getProperty("host." + host, baseUrl);
            // A URL whose scheme does not yield an HttpURLConnection fails the cast and, like a
            // malformed URL, ends in the null return.
            HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            // Output must be enabled here before tryConnect can open the stream for the body.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            return conn;
        } catch (Exception e) {
            Log.e("AAEHttp", "getHttpClient: " + e);
            return null;
        }
    }

    /** Posts the body; the reply body, or null on any failure or non-200 answer. */
    protected static String tryConnect(HttpURLConnection conn, String xmlBody) {
        try {
            OutputStream out = conn.getOutputStream();
            out.write(xmlBody.getBytes("UTF-8"));
            out.close();
            // getResponseCode sends the request and waits; any code but 200, other 2xx codes
            // included, gives null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole reply is held in memory before it is decoded as UTF-8.
            while ((n = in.read(buf)) > 0) {
                body.write(buf, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e("AAEHttp", "tryConnect: " + e);
            return null;
        } finally {
            // Runs on every path, so callers need a fresh connection from getHttpClient for each
            // request.
            conn.disconnect();
        }
    }

    /** 0 for status "0"; the status number for an error; 6 without a status, 7 for a bad one. */
    protected static int IsResultSuccess(String status) {
        if (status == null)
            return 6;
        try {
            // Surrounding whitespace is allowed: " 0 " gives 0 and "12" gives 12; negative numbers
            // pass through unchanged, so callers treat any nonzero value as failure.
            return Integer.parseInt(status.trim());
        } catch (NumberFormatException e) {
            // Text such as "ok" or an empty string lands here.
            return 7;
        }
    }

    protected static NodeList getElementsByTag(Document document, String tag) {
        return document.getElementsByTagName(tag);
    }

    /** Text of the first element named tag, or null. */
    protected static String getFirstText(Document document, String tag) {
        NodeList list = document.getElementsByTagName(tag);
        // Only the first child is read: <status>0</status> gives "0", while an empty element, or
        // one whose first child is another element, gives null.
        if (list.getLength() == 0 || list.item(0).getFirstChild() == null)
            return null;
        return list.item(0).getFirstChild().getNodeValue();
    }

    protected static Document parse(String xml) {
        try {
            javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // References to declared entities stay as reference nodes instead of being replaced by
            // their text.
            f.setExpandEntityReferences(false);
            // A null string or malformed XML ends in the null return.
            return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml.getBytes("UTF-8")));
        } catch (Exception e) {
            Log.e("AAEHttp", "parse: " + e);
            return null;
        }
    }

    protected static String escape(String value) {
        if (value == null)
            return "";
        // The & is replaced first so the entities added after it are not escaped again: a<b&"c"
        // becomes a&lt;b&amp;&quot;c&quot;, which also fits inside attribute values.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
