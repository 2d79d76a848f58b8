/*
 * Flattens a token JSON string into a map of its top-level fields.
 */
package com.teltario.service.asuscloud.client;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The web-storage token is a JSON object: token, webRelay, infoRelay, serviceGateway,
 * awssearchserver, ssoflag and the encrypted password under PASSWORD.
 */
public class AWSJsonToken {
    public static final String PASSWORD = "password";

    /** Every field of the JSON token as a string; empty for null or invalid JSON. */
    public static HashMap<String, String> getToken(String json) {
        HashMap<String, String> tokens = new HashMap<String, String>();
        if (json == null)
            return tokens;
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns numbers and booleans into text, and nested objects or arrays
                // into their JSON text, so every value is a string.
                tokens.put(key, object.optString(key));
            }
        } catch (Exception e) {
            // Invalid JSON fails in the constructor before any put, so the map comes back empty,
            // never partly filled.
            e.printStackTrace();
        }
        return tokens;
    }
}
