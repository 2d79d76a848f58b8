/*
 * Turns WeiboParameters into the form-encoded string AsyncWeiboRunner sends, and reads key-value
 * pairs back out of a redirect URL's query and fragment into a Bundle.
 */
package com.teltario.socialnetwork.weibo.sdk.android.util;

import android.os.Bundle;

import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding of request parameters and decoding of redirect URLs.
 */
public class Utility {

	/** key=value pairs joined by "&"; null values are left out. */
	public static String encodeUrl(WeiboParameters parameters) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < parameters.size(); i++) {
			if (parameters.getValue(i) == null)
				continue;
			if (sb.length() > 0)
				sb.append('&');
			// Both key and value are UTF-8 percent-encoded, with a space written as "+". For
			// example, status "a b" followed by count 20 gives status=a+b&count=20.
			sb.append(encode(parameters.getKey(i))).append('=').append(encode(parameters.getValue(i)));
		}
		return sb.toString();
	}

	/** The values of a URL's query and fragment (the fragment wins). */
	public static Bundle parseUrl(String url) {
		Bundle values = new Bundle();
		int hash = url.indexOf('#');
		String fragment = hash < 0 ? "" : url.substring(hash + 1);
		String rest = hash < 0 ? url : url.substring(0, hash);
		int question = rest.indexOf('?');
		decodeUrl(question < 0 ? "" : rest.substring(question + 1), values);
		// The fragment is decoded after the query, so a key found in both ends up with the
		// fragment's value: "x?a=1#a=2" gives a="2".
		decodeUrl(fragment, values);
		return values;
	}

	private static void decodeUrl(String s, Bundle values) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			// The limit of 2 keeps any "=" inside the value, and a pair with no "=" maps its key
			// to an empty string.
			String[] kv = pair.split("=", 2);
			values.putString(decode(kv[0]), kv.length == 2 ? decode(kv[1]) : "");
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
