/*
 * Downloads one contact's avatar over HTTP and saves it in the app's external cache under
 * contacts/avator. The file is named by the SHA-1 of the final URL after redirects. One
 * process-wide instance shares a single DefaultHttpClient, which asks for gzip and uses 3 second
 * connect and read timeouts. downloadAvatorByContactUser prepares the directory through
 * getCacheFile and then hands off to urlCheckFileAndDownloader. That method makes up to three
 * attempts and records the resolved URL and the file path on the ContactUser instead of returning
 * them. When the context reports no external cache directory, getCacheFile falls back to hidden
 * Environment methods called by reflection, and then to a path it builds itself.
 */
package com.teltario.server.snm.accountsync.facebook;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.teltario.server.snm.accountsync.facebook.model.ContactUser;
import com.teltario.socialnetwork.util.LogUtils;
import com.teltario.socialnetwork.utils.security.ByteArrayEncryptor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.SocketTimeoutException;
import java.nio.channels.OverlappingFileLockException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FacebookSyncDownloader {
	private static final String TAG = FacebookSyncDownloader.class
			.getSimpleName();
	/**
	 * Log labels indexed by the attempt counter 0 to 2; they match the three passes of the
	 * download loop, so adding attempts would overrun this array.
	 */
	private static final String[] TIMES = { "1st", "2nd", "3rd" };
	private static volatile FacebookSyncDownloader instance = null;
	private DefaultHttpClient mHttpClient;
	private Context mContext;
	private int mMarker = 0;

	private FacebookSyncDownloader(Context context) {
		mContext = context;
		mHttpClient = new DefaultHttpClient();
		mHttpClient.addRequestInterceptor(new HttpRequestInterceptor() {
			@Override
			public void process(final HttpRequest request,
					final HttpContext context) throws HttpException,
					IOException {
				if (!request.containsHeader("Accept-Encoding")) {
					request.addHeader("Accept-Encoding", "gzip");
				}
			}
		});
		// Connect and read timeouts are both 3000 ms; a read stall past that raises
		// SocketTimeoutException, which the download loop logs before moving to its next attempt.
		HttpConnectionParams.setConnectionTimeout(mHttpClient.getParams(),
				3000);
		HttpConnectionParams.setSoTimeout(mHttpClient.getParams(),
				3000);
	}

	/**
	 * The context given on the first call is kept for the life of the instance; the context
	 * argument of every later call is ignored.
	 */
	public static synchronized FacebookSyncDownloader get(Context context) {
		if (instance == null) {
			instance = new FacebookSyncDownloader(context);
		}
		return instance;
	}

	/**
	 * Nothing is returned; callers read the outcome from user.getAvatorPath() and
	 * user.getAvatorSync1().
	 */
	public void downloadAvatorByContactUser(ContactUser user) {
		String savePath = getCacheFile().getPath() + "/" + "contacts/avator";
		File directory = new File(savePath);
		if (!directory.exists()) {
			new File(savePath).mkdirs();
		}
		if (mContext != null) {
			urlCheckFileAndDownloader(user, savePath);
		} else {
			LogUtils.d(TAG, "context is null or url is empty.");
		}
	}

	/**
	 * The loop ends early on a non-200 status, on an already cached file (return) or on a write
	 * whose size is consistent. Timeouts, size mismatches and other exceptions fall through to the
	 * next pass, up to three in total.
	 */
	private void urlCheckFileAndDownloader(ContactUser user, String savePath) {
		for (int i = 0; i < 3; ++i) {
			try {
				if (LogUtils.DEBUG) {
					LogUtils.d(TAG, "Download " + TIMES[i]
							+ " time with url=" + user.getAvatorUrl());
				}
				HttpGet httpGet = new HttpGet(user.getAvatorUrl());
				HttpContext httpContext = new BasicHttpContext();
				HttpResponse httpResponse = mHttpClient
						.execute(httpGet, httpContext);
				// Any non-200 status stops all attempts without a retry; the body is consumed
				// first so the client's connection is released.
				if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					LogUtils.e(TAG, "status:"
							+ httpResponse.getStatusLine().toString());
					if (httpResponse.getEntity() != null) {
						httpResponse.getEntity().consumeContent();
					}
					break;
				}
				// resolve the final url after any redirects
				HttpUriRequest currentReq = (HttpUriRequest) httpContext
						.getAttribute("http.request");
				HttpHost currentHost = (HttpHost) httpContext
						.getAttribute("http.target_host");
				String currentUrl = "";
				if (currentReq.getURI().isAbsolute()) {
					currentUrl = currentReq.getURI().toString();
				} else {
					currentUrl = (currentHost.toURI() + currentReq.getURI());
				}
				// for avator check replacement
				user.setAvatorSync1(currentUrl);
				// Naming the file by the hash of the resolved URL lets the same target reuse a
				// saved file, while a new redirect target gets a new file.
				String fileSHA1 = (ByteArrayEncryptor.encryptToSHA1(currentUrl
						.getBytes()));
				String filePath = savePath + "/" + fileSHA1;
				// The path is set before the existence check, so a cache hit still reports where
				// the file is.
				user.setAvatorPath(filePath);
				if (checkIsFileExist(filePath)) {
					return;
				}
				File saveFile = new File(filePath);
				HttpEntity mHttpEntity = httpResponse.getEntity();
				// getContentLength gives -1 when the server sends no length; the size check
				// further down treats any value of 0 or less as unknown.
				int dataLength = (int) mHttpEntity.getContentLength();
				if (LogUtils.DEBUG)
					LogUtils.d(TAG, "Download size=" + dataLength);
				InputStream is = mHttpEntity.getContent();
				FileOutputStream fos = new FileOutputStream(saveFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				byte buf[] = new byte[8192];
				int readLen = 0, downloadSize = 0;
				try {
					// Reads 8192-byte chunks until read returns -1, flushing after each chunk and
					// counting the bytes in downloadSize.
					while (readLen > -1) {
						readLen = is.read(buf, 0, 8192);
						if (readLen >= 0) {
							bos.write(buf, 0, readLen);
							bos.flush();
							downloadSize += readLen;
						} else {
							if (LogUtils.DEBUG)
								LogUtils.d(TAG, "Download finish ");
							break;
						}
					}
				} catch (IOException e) {
					// the partial file goes, or the next try would take it as done
					try {
						fos.close();
					} finally {
						saveFile.delete();
					}
					throw e;
				}
				is.close();
				bos.close();
				fos.close();
				// consume content
				if (mHttpEntity != null) {
					mHttpEntity.consumeContent();
				}
				// compare the saved size with the reported content length
				if (!saveFile.exists() || saveFile.length() <= 0
						|| dataLength <= 0 || saveFile.length() == dataLength) {
					break;
				} else {
					if (i < 2) {
						LogUtils.e(TAG, "Download size is not match, retry");
					} else {
						LogUtils.e(TAG, "Download size is not match, abort");
					}
					// the short file goes, or the next try would take it as done
					saveFile.delete();
				}
			} catch (NullPointerException e) {
				LogUtils.e(TAG, "Can not get cache dir");
				break;
			} catch (SocketTimeoutException e) {
				// The attempt counter decides only the log text; after pass 2 the for loop simply
				// runs out.
				if (i < 2) {
					LogUtils.e(TAG, "Socket timeout, retry");
				} else {
					LogUtils.e(TAG, "Socket timeout, abort");
				}
			} catch (OverlappingFileLockException e) {
				LogUtils.e(TAG, "The file is downloading!");
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	private boolean checkIsFileExist(String filePath) {
		boolean result = false;
		try {
			File file = new File(filePath);
			result = file.exists();
		} catch (NullPointerException e) {
			LogUtils.e(TAG, "Can not get cache dir");
		}
		return result;
	}

	/**
	 * Returns the context's external cache directory when there is one. Otherwise, on API 19 it
	 * takes the first entry from Environment.buildExternalStorageAppCacheDirs, and below 19 it
	 * calls getExternalStorageAppCacheDirectory, both by reflection. Above 19 no reflective call
	 * is made. Any reflection failure is printed and leaves fileCache null, so the path is then
	 * built from external storage as Android/data/<package>/cache. The chosen directory is created
	 * with mkdirs before it is returned.
	 */
	private File getCacheFile() {
		File cacheFile = mContext.getExternalCacheDir();
		if (cacheFile == null) {
			LogUtils.e(TAG, "Fail to get cache dir");
			File fileCache = null;
			try {
				Class<?> environmentClass = Class
						.forName("android.os.Environment");
				if (environmentClass != null) {
					if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
						Method getExternalFilesDirsMethod = environmentClass
								.getDeclaredMethod(
										"buildExternalStorageAppCacheDirs",
										String.class);
						if (getExternalFilesDirsMethod != null) {
							File[] externalFilesDirs = (File[]) getExternalFilesDirsMethod
									.invoke(environmentClass.newInstance(),
											mContext.getPackageName());
							// Only the first storage volume's cache directory is used.
							fileCache = externalFilesDirs[0];
						}
					} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						Method getExternalFilesDirsMethod = environmentClass
								.getDeclaredMethod(
										"getExternalStorageAppCacheDirectory",
										String.class);
						if (getExternalFilesDirsMethod != null) {
							fileCache = (File) getExternalFilesDirsMethod
									.invoke(environmentClass.newInstance(),
											mContext.getPackageName());
						}
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}

			String fileCachePath = "";
			if (fileCache == null) {
				File sdcard = Environment.getExternalStorageDirectory();
				fileCachePath = sdcard.getPath() + "/" + "Android/data"
						+ "/" + mContext.getPackageName() + "/cache";
			} else {
				fileCachePath = fileCache.getPath();
			}
			if (!TextUtils.isEmpty(fileCachePath)) {
				cacheFile = new File(fileCachePath);
				cacheFile.mkdirs();
			}
		}
		return cacheFile;
	}
}
