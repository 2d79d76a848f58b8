/*
 * Sends one HTTP request per call with HttpURLConnection and returns the body as UTF-8 text.
 * SinaWeiboApi uses the blocking request. The listener form runs the same send on a new thread and
 * reports to the listener from that thread.
 */
package com.teltario.socialnetwork.weibo.sdk.android.net;

import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboException;
import com.teltario.socialnetwork.weibo.sdk.android.WeiboParameters;
import com.teltario.socialnetwork.weibo.sdk.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the Weibo API requests: GET with the parameters in the query, POST as a form. A system
 * property "host." + the URL's host (e.g. host.api.weibo.com) gives another base to send to.
 */
public class AsyncWeiboRunner {
	private static final String TAG = AsyncWeiboRunner.class.getSimpleName();

	/** Runs the request on its own thread and hands the response body to the listener. */
	public static void request(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only IOException goes to onError; the body of an HTTP error still arrives
					// through onComplete.
					listener.onComplete(send(url, params, httpMethod));
				} catch (IOException e) {
					listener.onError(new WeiboException(e));
				}
			}
		}).start();
	}

	/** The response body (an error's too), or null when the server can't be reached. */
	public static String request(String url, WeiboParameters params, String httpMethod) {
		try {
			return send(url, params, httpMethod);
		} catch (IOException e) {
			LogUtils.d(TAG, "Request failed: " + e);
			// Returning null tells an unreachable server apart from an error body, which comes
			// back as text.
			return null;
		}
	}

	private static String send(String url, WeiboParameters params, String httpMethod) throws IOException {
		URL given = new URL(url);
		// Only the scheme, host and port are replaced. The path is kept, and any query already in
		// url is dropped, since only getPath is appended. For example, setting host.api.weibo.com
		// to another base sends the same path to that base.
		String base = System.getProperty("host." + given.getHost(), given.getProtocol() + "://" + given.getAuthority());
		String query = Utility.encodeUrl(params);
		boolean post = "POST".equals(httpMethod);
		HttpURLConnection conn = (HttpURLConnection) new URL(base + given.getPath()
				+ (post || query.isEmpty() ? "" : "?" + query)).openConnection();
		conn.setRequestMethod(post ? "POST" : "GET");
		conn.setConnectTimeout(20000);
		conn.setReadTimeout(20000);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
		}
		// For codes of 400 and above, getInputStream would throw, so the error stream is read
		// instead to hand the API's JSON error to the caller. A null stream yields an empty body.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			in.close();
		}
		return body.toString("UTF-8");
	}
}
