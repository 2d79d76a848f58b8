/*
 * fnStart posts the user id and password to HOST as an XML getservicearea request. It keeps the
 * reply's status and servicearea texts in static fields, which fnIsSuccess and fneGetServerAreaURL
 * then read. If any step fails (no connection, no reply, or XML that won't parse), fnStart returns
 * early and both fields stay null. The fields are shared by all callers.
 */
package com.teltario.service.asuscloud.client;

import org.w3c.dom.Document;

import java.net.HttpURLConnection;

/**
 * Looks up the service area (AAE host, without scheme) of an account. Static state like LoginAAE:
 * read the results before the next fnStart.
 */
public class AAEGetServiceArea extends AAEHttp {
    private static final String HOST = "https://aae.example";
    /**
     * Written only by fnStart. Both fields are read afterwards by the two accessors.
     */
    private static String mStatus = null;
    private static String mServiceArea = null;

    public static void fnStart(String strName, String strPWD) {
        // Clearing both fields first stops a failed lookup from leaving the previous account's
        // results behind.
        mStatus = null;
        mServiceArea = null;
        HttpURLConnection conn = (HttpURLConnection) getHttpClient(HOST, "/aae/getservicearea");
        if (conn == null)
            return;
        // Both values are passed through escape before they go into the XML body.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><getservicearea>\n"
                + "  <userid>" + escape(strName) + "</userid>\n"
                + "  <passwd>" + escape(strPWD) + "</passwd>\n"
                + "</getservicearea>\n";
        String reply = tryConnect(conn, body);
        if (reply == null)
            return;
        Document document = parse(reply);
        if (document == null)
            return;
        mStatus = getFirstText(document, RESPONSE_ATTRIBUTE_TAG_STATUS);
        mServiceArea = getFirstText(document, "servicearea");
    }

    public static int fnIsSuccess() {
        return IsResultSuccess(mStatus);
    }

    public static String fneGetServerAreaURL() {
        // Returns null until a lookup reaches a parsed reply.
        return mServiceArea;
    }
}
