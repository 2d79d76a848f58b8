/*
 * Builds a new Apache DefaultHttpClient on each call, with both timeouts at 30 seconds.
 */
package com.teltario.service.asuscloud.registerhelper;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/** HTTP client for the registration request (30 s timeouts). */
public class CustomHttpClient {
	public static HttpClient getHttpClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Limits the wait to open the connection.
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		// Limits the wait for data once connected, between packets rather than for the whole
		// reply.
		HttpConnectionParams.setSoTimeout(params, 30000);
		return client;
	}
}
