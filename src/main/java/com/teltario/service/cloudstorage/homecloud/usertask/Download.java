/*
 * Downloads one remote file into a local target, resuming from however many bytes the target
 * already holds. doInBackground measures the existing length and checks free space with
 * getAvailSpace. It then builds a client through getHttpClient and MySSLSocketFactory and asks
 * getAwsDownload for the data from that offset. The data is streamed in 1 MiB chunks either into a
 * RandomAccessFile or, for the external SD card, through a Storage Access Framework document
 * descriptor. Progress, a changed target path, completion and failure are sent to the listener,
 * and after each run the client is shut down and all streams are closed.
 */
package com.teltario.service.cloudstorage.homecloud.usertask;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.homecloud.HcAwsErrorCoverter;
import com.teltario.service.cloudstorage.homecloud.HcConnection;
import com.teltario.service.cloudstorage.homecloud.HcOperationException;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import com.teltario.service.cloudstorage.homecloud.UserContext;
import com.teltario.service.cloudstorage.homecloud.request.getAwsDownload;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.Stack;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Download extends UserConnectionTask{

	private static final String TAG = "Download.java";

	/**
	 * Gates the debug-level logs; error logs and several status logs are written regardless.
	 */
	private boolean DBG = true;

    private String srcFile;
    /**
     * Target file: its current length is the resume offset, and its parent folder is created when
     * missing.
     */
    private File constTmpFile=null;
    private Context context = null;
	/**
	 * Expected total size in bytes; the bytes already held are subtracted from it before the
	 * free-space check.
	 */
	private long size = 0;
	private String fileName;
	/**
	 * Chooses the write path: a SAF document when true, a RandomAccessFile otherwise.
	 */
	private boolean isExternalSdcard;
	/**
	 * Filled only by failure branches and passed to onDownloadFailed; errorCode is also the task's
	 * return value.
	 */
	private int errorCode;
	private String errorString;
	private HttpClient mHttpClient = null;
	private HomeCloudManager.HomeCloudDownloadOpertationListener downloadListener;

	/**
	 * The connect and read timeouts are both 30 seconds and are applied in getHttpClient.
	 */
	private static int CONNECT_TIMEOUT_IN_MS = 30*1000;
    private static int SOCKET_TIMEOUT_IN_MS = 30*1000;

    public Download(UserContext usercontext, Context context,File file, String srcFile,
		long size, boolean isExternalSdcard, String fileName,
		HomeCloudManager.HomeCloudDownloadOpertationListener listener, HcConnection hcConnection) {
		super(usercontext, null, null, hcConnection);
		this.srcFile = srcFile;
		this.downloadListener = listener;
		this.constTmpFile = file;
		this.context = context;
		this.size = size;
		this.isExternalSdcard = isExternalSdcard;
		this.fileName = fileName;

	}
	@Override
	int getResponseType() {
		return 109;
	}

	/**
	 * Reports a failure code to the listener with an empty message, and does nothing when there is
	 * no listener.
	 */
	public void onError(int errorCode) {
		if (downloadListener != null) {
			downloadListener.onDownloadFailed(errorCode,"");
		}
	}


	@Override
	protected Integer doInBackground(Object... params) {
		if(DBG) Log.d(TAG, "Download Task start time:" + new Date(System.currentTimeMillis()));

		boolean result = false;
		getAwsDownload request = null;

		InputStream input = null;
		RandomAccessFile rf = null;
		BufferedOutputStream bos = null;
		ParcelFileDescriptor pfd = null;
		long offset = 0;

		try {
			if(DBG) Log.d(TAG, "FilePath=" + constTmpFile.getAbsolutePath());
			DocumentFile docFile = null;
			File folder = constTmpFile.getParentFile();
			// On the SD card the file is reached through SAF. Missing folders are created first
			// and then the file; a missing file is created in the existing folder; an existing
			// file is opened so that its length can be used.
			if (isExternalSdcard) {
				if(!folder.exists()) {
					createExternalSdcardFolders(folder);
					String formatFileName = FileUtility.getMimeType(fileName);
					if(DBG) Log.d(TAG, "executeDownloadFile mimeType:" + formatFileName);
					docFile =  SAFUtils.getSAFUtilsInstance()
							.getDocFileFromPath(folder.getAbsolutePath()).createFile(formatFileName, constTmpFile.getName());
				} else if(!constTmpFile.exists()) {
					String formatFileName = FileUtility.getMimeType(fileName);
					if(DBG) Log.d(TAG, "executeDownloadFile createFile mimeType:" + formatFileName);
					docFile =  SAFUtils.getSAFUtilsInstance()
							.getDocFileFromPath(folder.getAbsolutePath()).createFile(formatFileName, constTmpFile.getName());
				} else {
					docFile =  SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
				}
				if(DBG) Log.d(TAG, "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
				// The provider may store the new document under another name than the one
				// requested; the listener then gets the path with the name actually used.
				if(!docFile.getName().equals(constTmpFile.getName())){
					String tmpaPath = constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName();
					Log.d(TAG, "tmpPath change to: "+ tmpaPath);
					downloadListener.onDownloadTaskInfo(tmpaPath);
				}

				offset = docFile.length();
				if(DBG) Log.d(TAG, "executeDownloadFile isExternalSdcard progress:" + offset);
			} else {
				if (!folder.exists()) {
					folder.mkdirs();
				}
				// Mode "rw" creates the file if it is absent, and seeking to the end makes later
				// writes append after the bytes already present.
				rf = new RandomAccessFile(constTmpFile, "rw");
				offset = rf.length();
				rf.seek(offset);
			}
			if(DBG) Log.d(TAG, "RandomAccessFile offset=" + offset + " time:" + new Date(System.currentTimeMillis()));

			// Progress counts from the bytes already on disk, so the reported values are totals
			// for the whole file, not for this request alone.
			long numReadTotal = 0;
			if (offset != 0) {
				numReadTotal = offset;
			}

			// Converts the remaining bytes to KB to match getAvailSpace; for example, size
			// 5,000,000 and offset 1,000,000 give 4,000,000 >> 10 = 3906 KB needed.
			long fileSize = (this.size - offset) >>10;
			long availSize = getAvailSpace(context, constTmpFile.getAbsolutePath()) ;

			if (fileSize > availSize) {
				Log.e(TAG, "executeDownloadFile insufficient storage");
				errorCode = 3;
				errorString = "insufficient storage";
			} else {
				String urlString = getHcConnection().getDownloadUrl(srcFile);
				mHttpClient = getHttpClient();
				// The offset travels with the request so that the server can send only the missing
				// tail.
				request = new getAwsDownload(getUserContext(),mHttpClient,urlString, offset);
			
				
				HttpResponse response = request.execute();
				Log.d(TAG, "toDownload.getStatusCode():"+request.getStatusCode() + " time:" + new Date(System.currentTimeMillis()));
				
				// Only 200 (whole body) and 206 (partial content) are accepted; any other status
				// is translated by HcAwsErrorCoverter and the body is never read.
				if(request.getStatusCode() != 200 && request.getStatusCode() != 206){
					errorCode = HcAwsErrorCoverter.converter(request.getStatusCode());
					Log.d(TAG, "else errorCode:"+errorCode );
				}else{
					if (request.getStatusCode() == 200 && offset != 0) {
						// The server sent the whole file, so the earlier bytes are replaced.
						offset = 0;
						numReadTotal = 0;
						if (rf != null) {
							rf.setLength(0);
							rf.seek(0);
						}
					}
					HttpEntity resEntity = response.getEntity();
					input = resEntity.getContent();
					// A single 1 MiB buffer is reused for every read, and reading stops when read
					// returns 0 or -1.
					byte[] data = new byte[1048576];
					int numRead = 0;

					if(!isExternalSdcard) {
						while ((numRead = input.read(data, 0, 1048576)) > 0 ){
							rf.write(data, 0, numRead);
							numReadTotal += numRead;
							downloadListener.onDownloadProgress(numReadTotal);
							// Cancellation is checked only after a chunk has been written and
							// reported, so the chunk in progress still lands on disk.
							if(isCancelled()){
								Log.d(TAG, "download cancel");
								break;
							}
						}
					} else {
						// Mode "rwt" truncates the document when the server resent the whole file;
						// "rw" keeps the existing bytes, so the seek to offset appends the partial
						// content.
						pfd = context.getContentResolver().openFileDescriptor(docFile.getUri(),
								request.getStatusCode() == 200 ? "rwt" : "rw");
						pfd.seekTo(offset);
						bos = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
						while ((numRead = input.read(data, 0, 1048576)) > 0 ) {
							bos.write(data, 0, numRead);
							numReadTotal += numRead;
							downloadListener.onDownloadProgress(numReadTotal);
							if(isCancelled()){
								Log.d(TAG, "download cancel");
								break;
							}
						}
						// Pushes the buffered bytes to the descriptor before the finally block
						// closes it.
						bos.flush();
					}
					// A cancelled loop leaves result false even though data was written.
					if(!isCancelled()){
						result = true;
					}
				}
			}
		} catch (IOException e) {
			 Log.e(TAG, e.toString());
			 // Both I/O and illegal-state failures report code 206.
			 errorCode = 206;
			 errorString = e.getMessage();
		} catch (IllegalStateException e) {
			 Log.e(TAG, e.toString());
			 errorCode = 206;
			 errorString = e.getMessage();
		} catch (HcOperationException e){
			// Operation errors keep their own code except 206, which becomes 6005 and so stays
			// apart from the local I/O code; a client-setup failure arrives here as 6003.
			errorCode = e.getErrCode() == 206 ? 6005: e.getErrCode();
			errorString = e.getMessage();
		}catch (Exception e) {
			 Log.e(TAG, e.toString());
			 errorCode = 999;
			 errorString = e.getMessage();
		}finally {
			// Shutting down the connection manager releases this request's connection, and
			// clearing the field makes a later run build a fresh client.
			if(mHttpClient != null && mHttpClient.getConnectionManager() != null){
				Log.d(TAG, "shut down mHttpClient");
				mHttpClient.getConnectionManager().shutdown();
				mHttpClient = null;
			}
			if (input != null) {
				try {
					 input.close();
				} catch (Exception e) {
					 e.printStackTrace();
				}
			}
			if (rf != null) {
				try {
					rf.close();
				} catch (IOException e) {
					 e.printStackTrace();
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					// ignore
				}
			}
			if (pfd != null) {
				try {
					pfd.close();
				} catch (Exception e) {

				}
			}
		}
		Log.d(TAG, "result:"+ result +" errorCode:"+errorCode+ " time:" + new Date(System.currentTimeMillis()));
		// Cancellation overrides every other outcome: the listener gets 6004 and that code is
		// returned even when an error was recorded.
		if(isCancelled()){
			Log.d(TAG, "isCancelled()");
			downloadListener.onDownloadFailed(6004,"the connection has been canceled." );
			return 6004;
		}
		if(result)
			downloadListener.onDownloadCompleted();
		else
			downloadListener.onDownloadFailed(errorCode, errorString);
		// On success errorCode is returned as it stands, because this run sets it only on failure.
		return errorCode;
	}

	/**
	 * Creates each missing directory of the path through SAF, starting at the topmost one. For
	 * /storage/X/a/b where only /storage/X exists, b and then a are pushed; popping creates a
	 * inside X and then b inside a, so every parent exists before SAF resolves it. Errors are
	 * logged and swallowed.
	 */
	private void createExternalSdcardFolders(File file) {
		try {
			if(DBG) Log.d(TAG, "createFolders file.getAbsolutePath():" + file.getAbsolutePath());
			Stack<File> FoldersStack = new Stack<File>();
			while(!file.exists()) {
				FoldersStack.push(file);
				if(DBG) Log.d(TAG, "createFolders path:" + file.getAbsolutePath());
				file = file.getParentFile();
			}
			DocumentFile docFolder = null;
			while(!FoldersStack.isEmpty()) {
				File folderFile = FoldersStack.pop();
				if(!folderFile.exists()){
					docFolder =  SAFUtils.getSAFUtilsInstance()
							.getDocFileFromPath(folderFile.getParent());
					if(DBG) Log.d(TAG, "createFolders folderFile.getParent():" + folderFile.getParent());
					// A parent that SAF cannot resolve is skipped without error.
					if(docFolder != null)
						docFolder.createDirectory(folderFile.getName());
				}
			}
			if(!FoldersStack.isEmpty())
				FoldersStack.clear();
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
		}
	}

	/**
	 * Returns free space in KB for the volume holding path, or 0 for a null or empty path. Volumes
	 * are tested in list order and the first match wins: an emulated volume whose path, or
	 * /sdcard, prefixes path; a removable volume at one of three fixed MicroSD paths; or a volume
	 * whose path contains USB and prefixes path.
	 */
	public long getAvailSpace(Context context, String path) {
		Log.d(TAG, "getAvailSpace path:" + path);
        long availSpace = 0;
        try {
            if (path == null || path.length() == 0) return 0;
            StorageManager mStorageManager = null;
            if (context != null) {
                mStorageManager = (StorageManager) context.getSystemService(context.STORAGE_SERVICE);
            }

            StorageVolume[] storageVolume = mStorageManager.getVolumeList();
            if (storageVolume != null) {
                for (int i = 0; i < storageVolume.length; i++) {
                    if(DBG)
                        Log.d(TAG, "storageVolume[i]:" + storageVolume[i]);
                    if (storageVolume[i].isEmulated()  && (path.startsWith("/sdcard")
                        || path.startsWith(storageVolume[i].getPath()))) {

                        StatFs stat = new StatFs(storageVolume[i].getPath());
                        // Shifting the block count before multiplying yields KB: 2,097,152 free
                        // blocks >> 10 = 2048, and 2048 times 4096-byte blocks gives 8,388,608 KB.
                        availSpace = (stat.getAvailableBlocks()>>10) * stat.getBlockSize();
                        if(DBG)
                            Log.d(TAG, "isEmulated getAvailSpace MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        break;
                    } else if (storageVolume[i].isRemovable() && (path.startsWith("/Removable/MicroSD") || path.startsWith("/storage/MicroSD") || path.startsWith("/storage/sdcard1"))
                            && (storageVolume[i].getPath().equals("/Removable/MicroSD") || storageVolume[i].getPath().equals("/storage/MicroSD") || storageVolume[i].getPath().equals("/storage/sdcard1"))) {
                        StatFs stat = new StatFs(storageVolume[i].getPath());
                        availSpace = (stat.getAvailableBlocks() >>10) * stat.getBlockSize();
                        if(DBG)
                            Log.d(TAG, "isRemovable getAvailSpace MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        break;
                    } else if (storageVolume[i].getPath().contains("USB") && path.startsWith(storageVolume[i].getPath())) {
                        File file = new File(storageVolume[i].getPath());
                        // getUsableSpace returns bytes, so >> 10 gives KB.
                        availSpace = file.getUsableSpace()>>10;
                        if(DBG)
                            Log.d(TAG, "getAvailSpace usb MEDIA_MOUNTED availSpace: " + availSpace + "KB");
                        break;
                    }
                }
            } else {
                Log.e(TAG, "getAvailSpace storageVolume is null when calling initEnvironment()");
            }
        } catch (Exception e) {
            Log.e(TAG, "getAvailSpace exception:" + e.toString());
        }

        // When no volume matched, or the lookup threw (a null context, for instance, fails at
        // getVolumeList), the parent directory of path is measured instead; 0 remains if that also
        // fails.
        if (availSpace == 0) {

            try {
                File file = new File(path);
                file = file.getParentFile();
                availSpace = file.getUsableSpace()>>10;

            } catch (Exception e) {
                Log.e(TAG, "getAvailSpace 11 exception:" + e.toString());
            }
        }
        Log.d(TAG, "getAvailSpace availSpace: " + availSpace + "KB");
        return availSpace;
    }

    /**
     * Builds a new client for each download, with HTTP on port 80 and HTTPS on port 443 through
     * MySSLSocketFactory, pooled by a thread-safe manager of up to 100 connections. Any setup
     * failure is rethrown as HcOperationException 6003.
     */
    private HttpClient getHttpClient() throws HcOperationException{
		// Set up and create our http client
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT_IN_MS);
		HttpConnectionParams.setSoTimeout(httpParams, SOCKET_TIMEOUT_IN_MS);
		ConnManagerParams.setMaxTotalConnections(httpParams, 100);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null parameters creates an empty key store, which is only handed to the
			// Apache factory's constructor.
			trustStore.load(null, null);
			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

			return new DefaultHttpClient(ccm, httpParams);
		} catch (Exception e) {
			Log.e("Download.java", "getHttpClient() Exception:"+ e.toString());
		    throw new HcOperationException(6003, e.getLocalizedMessage());
		}
	}

	/**
	 * An Apache SSLSocketFactory whose socket creation is handed to a separate TLS SSLContext;
	 * both createSocket overrides return sockets from that context's factory instead of the
	 * parent's.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
	        private SSLContext sslContext = SSLContext.getInstance("TLS");

	        public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
	            super(truststore);

	            // Use the platform's default trust managers
	            sslContext.init(null, null, null);
	        }

	        @Override
	        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
	            // The layered form wraps an existing connected socket in TLS for the given host
	            // and port, and autoClose decides whether closing the TLS socket also closes the
	            // underlying one.
	            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	        }

	        @Override
	        public Socket createSocket() throws IOException {
	            return sslContext.getSocketFactory().createSocket();
	        }
	    }

}
