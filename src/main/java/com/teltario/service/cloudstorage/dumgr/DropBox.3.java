package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;

public class DropBox extends CloudBase{
	private static final boolean DBG = MgrLog.DBG;
    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";
	public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    /**
     * Read when choosing the upload method and written by the upload thread, hence volatile.
     */
    private volatile long mHistorySpeed = 0;
    private DropBoxIOTask mCurTask;

    /**
     * One thread, so uploads submitted here run strictly one after another.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	private void executeUploadTask(final DropBoxIOTask task) {
		final File file = new File(task.taskInfo.getSrcPath());
		String path;
		// Avoids a double slash at the root: "/" gives "/a.txt", "/docs" gives "/docs/a.txt".
		if ("/".equals(task.taskInfo.getDstPath())) {
			path = task.taskInfo.getDstPath() + task.taskInfo.fileName;
		} else {
			path = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
		}
		final String desPath = path;

		if (DBG) Log.d("DropBox.java", "executeUploadTask desPath:"+desPath+
				", getSrcPath:"+task.taskInfo.getSrcPath()+",filename:"+task.taskInfo.getFileName());
		// A missing source file fails the task with error code 104 and moves on to the next group
		// without creating an AsyncTask.
		if (desPath ==null||desPath.length() == 0 ||	file == null || !file.exists() ){
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("DropBox.java", "  status = " + task.taskInfo.getStatus());
			Log.e("DropBox.java", "  desPath= " + desPath);
			Log.e("DropBox.java", "  file.exists() = " + file.exists());
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror end ------"); 
			task.taskInfo.setErrorCode(104);
			task.setStatus(6,true);
			removeGroupAndStartNewOne(task.getGroup());
		} else {
			//external sdcard removed
			if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
				Log.e("DropBox.java", "executeUploadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
			} else {
				task.setStatus(1,true);
				// startTime seeds lastTime, which onProgressUpdate may move later.
				final long startTime = System.currentTimeMillis();
				task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {

					String destPath = desPath;
					int errorCode;
					String errorString;
					// The session is built for each task from the group token. tokens[0] and
					// tokens[1] form the access token pair.
					String[] tokens = createDropBoxTokenPair(task.getGroupToken());
					AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
					AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
					final AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
					final DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
					// Bytes read into chunk that the server has not yet accepted. The count
					// survives loop passes, so a chunk the server rejected is sent again without
					// rereading the stream.
					private int bytesInChunkToUpload = 0;

					volatile long lastTime = startTime;
					private long curProcess = 0;
					private long lastProcess = 0;

					protected  void assertAuthenticated() throws DropboxUnlinkedException {
						// the session must be linked to an account
						if (!session.isLinked()) {
							throw new DropboxUnlinkedException();
						}
					}

					// Finishes a chunked upload by naming the target path for upload_id. A leading
					// slash is added if it is missing. An empty path throws before any request is
					// made.
					private DropboxAPI.Entry commitChunkedUpload(String path, String upload_id, boolean overwrite, String parent_rev) throws DropboxException {
						if (path == null || path.equals("")) throw new IllegalArgumentException("path is null or empty.");
						assertAuthenticated();
						String fixedPath = path;
						if (!fixedPath.startsWith("/")) fixedPath = "/" + fixedPath;
						String url = "/commit_chunked_upload/" + session.getAccessType() + fixedPath;

						String[] params = {
								"overwrite", String.valueOf(overwrite),
								"parent_rev", parent_rev,
								"locale", session.getLocale().toString(),
								"upload_id", upload_id
						};

						String buf = RESTUtility.buildURL(session.getContentServer(), 1, url, params);
						HttpPost req = new HttpPost(buf);
						session.sign(req);

						HttpResponse resp = RESTUtility.execute(session, req);
						Map<String, Object> entryMap = (Map<String, Object>)RESTUtility.parseAsJSON(resp);
						return new DropboxAPI.Entry(entryMap);
					}

					private void uploadFile(InputStream inputStream, long length, ProgressListener listener) throws DropboxException, IOException {

						if (DBG) {
							Log.d("DropBox.java", "---- upload file start ----");
							Log.d("DropBox.java", "  targetLength =" + length);
							Log.d("DropBox.java", "  inputStream  =" + inputStream);
							Log.d("DropBox.java", "  offset         =" + task.taskInfo.offset);
							Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
							Log.d("DropBox.java", "---- upload file end ----");
						}

						// Without an upload id the server holds no partial data, so a stored
						// offset means nothing and the upload starts again at byte 0.
						if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
							task.taskInfo.offset = 0;
						}

						// The stream is moved to the resume offset. A short skip throws, because
						// sending from the wrong position would misplace every later byte in the
						// remote file.
						if (task.taskInfo.offset > 0) {
							long skipped = inputStream.skip(task.taskInfo.offset);
							if (skipped != task.taskInfo.offset) {
								throw new IllegalStateException("error offset " + skipped + " bytes, expecting "+
										task.taskInfo.offset + " bytes.");
							}
						}

						if (length == 0) {
							if (DBG) Log.d("DropBox.java", "uploadFile targetLength == 0");
							// get the last chunk data
							int lastChunkSize = (int)Math.min(1048576L, length - task.taskInfo.offset);
							ProgressListener pl = listener != null ? new ProgressListener.Adjusted(listener, task.taskInfo.offset, length) : null;
							byte[] chunk = new byte[lastChunkSize];
							int amt = inputStream.read(chunk);
							if (amt < chunk.length) {
								throw new IllegalStateException("InputStream ended after " + (task.taskInfo.offset+amt) + " bytes, expecting "+ length + " bytes.");
							}

							try {
								dropboxApi.chunkedUploadRequest(
										new ByteArrayInputStream(chunk),
										chunk.length,
										pl,
										task.taskInfo.offset,
										task.taskInfo.uploadId);

								// Get the uploadId and the next offset
								DropboxAPI.ChunkedUploadResponse incrementalUploadResponse = chunkedUploadRequest(
										new ByteArrayInputStream(chunk),
										chunk.length,
										pl,
										task.taskInfo.offset,
										task.taskInfo.uploadId).upload();

								task.taskInfo.offset = incrementalUploadResponse.getOffset();
								task.taskInfo.uploadId = incrementalUploadResponse.getUploadId();  

								if (DBG) { 
									Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset ="+ task.taskInfo.offset);
									Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId ="+ task.taskInfo.uploadId);  
								}
							} catch (DropboxServerException e) {
								// recover only if the server reports a larger offset
								if (!e.body.fields.containsKey("offset")) throw e;
								long newOffset = (Long) e.body.fields.get("offset");
								if (newOffset <= task.taskInfo.offset) throw e;

								// server offset is greater, we must be out-of-sync
								task.taskInfo.offset = newOffset;
							}
						}
						else
						{
							boolean lengthUnknown = length == -1;

							// read the stream chunk by chunk and upload each chunk
							byte[] chunk = new byte[1048576];

							// The loop ends when the offset reaches length or the AsyncTask is
							// cancelled. A cancelled run keeps offset and uploadId in taskInfo.
							while(task.taskInfo.offset < length && !isCancelled())
							{
								ProgressListener pl = (listener != null) ? new ProgressListener.Adjusted(listener, task.taskInfo.offset, length) : null;

								if(bytesInChunkToUpload == 0) {
									// The last read is cut to the remainder. For a length of
									// 2,500,000 at offset 2,097,152 it reads 402,848 bytes.
									int amtToRead = lengthUnknown ? chunk.length : (int) Math.min(chunk.length, length - task.taskInfo.offset);
									bytesInChunkToUpload = inputStream.read(chunk, 0, amtToRead);
									if (DBG) Log.d("DropBox.java", "uploadFile bytesToRead:"+amtToRead+" bytesInChunkToUpload:"+bytesInChunkToUpload);
									if (bytesInChunkToUpload == -1) {
										if (!lengthUnknown) {
											throw new IllegalStateException("InputStream ended after " + task.taskInfo.offset + " bytes, expecting " + length + " bytes.");
										} else {
											length = task.taskInfo.offset;
											bytesInChunkToUpload = 0;
											return;
										}
									}
								}

								try {
									dropboxApi.chunkedUploadRequest(
											new ByteArrayInputStream(chunk),
											bytesInChunkToUpload,
											pl,
											task.taskInfo.offset,
											task.taskInfo.uploadId);

									// Get the uploadId and the next offset
									DropboxAPI.ChunkedUploadResponse incrementalUploadResponse = chunkedUploadRequest(
											new ByteArrayInputStream(chunk),
											bytesInChunkToUpload,
											pl,
											task.taskInfo.offset,
											task.taskInfo.uploadId).upload();

									// The next position comes from the server's reply, not from
									// offset plus bytesInChunkToUpload.
									task.taskInfo.offset = incrementalUploadResponse.getOffset();
									task.taskInfo.uploadId = incrementalUploadResponse.getUploadId();

									if (DBG) {
										Log.d("DropBox.java", " uploadFile task.taskInfo.progress ="+ task.taskInfo.offset);
										Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId ="+  task.taskInfo.uploadId); 
									}

									bytesInChunkToUpload = 0;
								} catch (DropboxServerException e) {
									// recover only if the server reports a larger offset
									if (!e.body.fields.containsKey("offset")) throw e;
									long newOffset = (Long) e.body.fields.get("offset");
									if (newOffset <= task.taskInfo.offset) throw e;

									// server offset is greater, we must be out-of-sync
									task.taskInfo.offset = newOffset;
									/* any data in the buffer cannot be rewound, so clear it */
									bytesInChunkToUpload = 0;
								}	
							}	
						}	
					}

					// Builds an unsent PUT to /chunked_upload/. The first chunk (offset 0) carries
					// no parameters. Later chunks pass upload_id and offset.
					public ChunkedUploadRequest chunkedUploadRequest(InputStream inputStream, long length, ProgressListener listener, long offset, String uploadId)
					{
						String partialPath = "/chunked_upload/";
						String[] params;
						if (offset == 0) {
							params = new String[]{};
						} else {
							params = new String[]{"upload_id", uploadId,
									"offset", offset + ""};
						}
						
						String fullURL = RESTUtility.buildURL(session.getContentServer(), 1, partialPath, params);
						HttpPut req = new HttpPut(fullURL);

						session.sign(req);

						// The length is fixed and chunking is off, so the body goes out with a
						// Content-Length rather than chunked transfer encoding.
						InputStreamEntity ise = new InputStreamEntity(inputStream, length);
						ise.setContentEncoding("application/octet-stream");
					    ise.setChunked(false);

						HttpEntity entity = ise;
						if (listener != null) {
							List<ProgressListener> listeners = new ArrayList<ProgressListener>();
							listeners.add(listener);
							entity = new ProgressableEntity(entity, listeners);
						}
						req.setEntity(entity);

						return new ChunkedUploadRequest(req, session);
					} 

					// Counts body bytes as the HTTP client writes them and reports them to the
					// listeners. Every write checks isCancelled() and throws
					// IOException("canceled"), which aborts the request in the middle of a chunk.
					class ProgressableOutputStream extends FilterOutputStream {
						final List<ProgressListener> listeners;

						long numBytesWritten;
						long totalBytes;

						public ProgressableOutputStream(OutputStream out, long length, List<ProgressListener> listeners)
						{
							super(out);
							assert length >= 0;
							assert listeners != null;

							this.listeners = listeners;
							this.numBytesWritten = 0;
							this.totalBytes = length;
						}

						@Override
						public void write(byte[] b) throws IOException {
							if(isCancelled() == false) {
								out.write(b);
								numBytesWritten += b.length;
								notifyListeners();
							} else {
								if (DBG) Log.d("DropBox.java", "cancel write");
								throw new IOException("canceled");
							}
						}

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							if(isCancelled() == false) {
								out.write(b, off, len);
								numBytesWritten += len;
								notifyListeners();
							} else {
								if (DBG) Log.d("DropBox.java", "cancel write");
								throw new IOException("canceled");
							}
						}

						@Override
						public void write(int b) throws IOException {
							if(isCancelled() == false) {
								out.write(b);
								numBytesWritten++;
								notifyListeners();
							} else {
								if (DBG) Log.d("DropBox.java", "cancel write");
								throw new IOException("canceled");
							}
						}

						private void notifyListeners()
						{
							assert numBytesWritten <= totalBytes;

							for (ProgressListener listener : listeners) {
								listener.onProgress(numBytesWritten, totalBytes);
							}
						}
					}


					class ProgressableEntity extends HttpEntityWrapper 
					{
						final List<ProgressListener> listeners;

						ProgressableEntity(HttpEntity entity, List<ProgressListener> listeners) {
							super(entity);

							assert listeners != null;

							this.listeners = listeners;
						}

						@Override
						public void writeTo(OutputStream out) throws IOException {
							// The progress total is the entity length, which is the current chunk
							// only. The ProgressListener.Adjusted built in uploadFile shifts it by
							// the offset onto the whole file.
							wrappedEntity.writeTo(new ProgressableOutputStream(out, getContentLength(), listeners));
							wrappedEntity.consumeContent();
						}
					}	

					@Override
					protected Boolean doInBackground(Void... params) {
						InputStream fis = null;
						boolean result = false;
						FileInputStream fs = null;

						if (DBG) Log.d("devtest", "executeUploadTask task.taskInfo.getTryCounter():"+task.taskInfo.getTryCounter());
						// wait a little before a retry
						if (task.taskInfo.getTryCounter() != 0) {
							try{ Thread.sleep(2000); 
							} catch (InterruptedException ie) {
							    Log.e("DropBox.java", "executeUploadTask error:" + ie.toString());
							    errorCode = 999;
							    return result;
							}catch (Exception e) {
							    Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
							    errorCode = 999;
							    return result;
							}
						}

						try {
							DropboxAPI.Account entry = dropboxApi.accountInfo();
							// Free space is quota minus normal and shared use. If the unsent part
							// (size minus progress) is larger, the task fails with error code 3
							// before any data is sent.
							long free_spece = entry.quota - entry.quotaNormal  - entry.quotaShared;
							Log.d("DropBox.java", "account quota:"+entry.quota
									+ " quotaNormal:"+entry.quotaNormal
									+ " quotaShared:"+entry.quotaShared
									+ " freeSpace:"+(free_spece)
									+ " name:"+entry.displayName);

							long remainToUpload = task.taskInfo.size - task.taskInfo.progress;

							// insufficient storage
							if((remainToUpload) > free_spece) {
								Log.e("DropBox.java", "executeUploadTask resume insufficient storage");
								errorCode = 3;
								errorString = "insufficient storage";
								return false;
							}
							
							// On 403 the folder is created once more with a time suffix: "/photos"
							// at 14:05:09 becomes "/photos_140509". Other server errors from the
							// first attempt are only logged. An error from the second attempt
							// reaches the outer catch.
							if (task.taskInfo.isDirectory){
								if (DBG) Log.d("DropBox.java", "executeUploadTask destPath:"+destPath);
								try {
									dropboxApi.createFolder(destPath);
								}catch(DropboxServerException e) {
									Log.e("DropBox.java", "e.error:" + e.error+ ", " + e.toString());
									if (403 == e.error){
										SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
										String newfoldername = sDateFormat.format(new Date());
										newfoldername = newfoldername.replaceAll(":", "");
										destPath = destPath  + "_" + newfoldername;
										if (DBG) Log.d("DropBox.java", "newfoldername:"+destPath);
										dropboxApi.createFolder(destPath);
									}
								}
							}else{
								// Chooses between the chunked upload and a single putFile, based
								// on the task and the speed measured on the last upload.
								if (isResumeUpload(task, mHistorySpeed)) {
									if (DBG) Log.d("DropBox.java", "resume upload");
									task.taskInfo.isNewTask = false;
									fis = new BufferedInputStream(new FileInputStream(file));
									uploadFile(fis, file.length(), new ProgressListener() {
										@Override
										public void onProgress(long arg0, long arg1) {
											if (DBG) Log.d("DropBox.java", "uploadOperation resume arg0:"+arg0 + " arg1:"+arg1);
											// Progress only moves forward. Values below the stored
											// progress are dropped.
											if (arg0 >=  task.taskInfo.progress){
												task.taskInfo.progress = arg0;
												Long progress[] = { arg0, arg1 };
												publishProgress(progress);
											}
										}
									});
									// The commit runs only when the run was not cancelled, with
									// overwrite false and no parent revision. A cancelled run
									// leaves uploadId and offset in taskInfo.
									if (!isCancelled()) {
										DropboxAPI.Entry entry = commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
										if (DBG) Log.d("DropBox.java", "uploadFile finish!!! bytes= "+ entry.bytes + " size=" + entry.size);
									}
								} else {
									if (DBG) Log.d("DropBox.java", "direct upload");
									task.taskInfo.isNewTask = false;
									fs = new FileInputStream(file);
									dropboxApi.putFile(desPath, fs, file.length(), null, new ProgressListener() {
										
										@Override
										public void onProgress(long arg0, long arg1) {
											// Pause or cancel stops putFile through
											// cancelDirectUpload. This path keeps no offset.
											if (task.isCancel() || task.isPause())
												dropboxApi.cancelDirectUpload();
											Long progress[] = { arg0, arg1 };
											publishProgress(progress);
										}
									});
								}
							}
							result = true;
						} catch (DropboxServerException e) {
							Log.e("DropBox.java", ""+e.toString());
							errorCode = transformErrorCode(e.error);
							Log.e("DropBox.java", "DropboxServerException e.error:"+e.error+" errorCode:"+errorCode);
							errorString = e.getMessage();
						} catch (DropboxUnlinkedException e) {
							Log.e("DropBox.java", ""+e.toString());
							errorCode = 208;
							errorString = e.getMessage();
						} catch (DropboxIOException e) {
							Log.e("DropBox.java", ""+e.toString());
							errorCode = 206;
							errorString = e.getMessage();
						} catch (Exception e) { 
							Log.e("DropBox.java", ""+e.toString());
							errorCode = 999;
							errorString = e.getMessage();
						} finally{
							// The session's HTTP client is shut down on every outcome, and both
							// streams are closed whichever path opened them.
							session.shutdownHttpClient();
							// if stream
							if (fis != null) {
								try{ fis.close();} catch(Exception esx){}
							}

							// if direct upload
							if (fs != null) {
								try{ fs.close();} catch(Exception esx){}
							}

							// Speed in bytes per millisecond, skipped when usedTime is 0. For
							// 10,487,808 bytes in 5,000 ms: (10,487,808 - 2048) / 5000 = 2097,
							// about 2 MB/s. The 2048 bytes are subtracted because lastTime is
							// reset at the 2048-byte progress mark.
							long usedTime = System.currentTimeMillis() - lastTime;
						    if(usedTime != 0) {
						        if(task.taskInfo.size > 2048L) {
									if (DBG) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
							        mHistorySpeed = (task.taskInfo.size-2048L)/usedTime;
							    } else {
									if (DBG) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
							        mHistorySpeed = task.taskInfo.size/usedTime;
							    }
						    }
							if (DBG) Log.d("DropBox.java", "onProgressUpdate size:"+task.taskInfo.size+ "B, usedTime:" 
						    												+ usedTime + "ms, mHistorySpeed:"+mHistorySpeed+"KB/s");
						}
						if (DBG) Log.d("DropBox.java", "executeUploadTask result:"+result+"  isCancelled:"+isCancelled());
						return result;
					}

					@Override
					protected void onProgressUpdate(Long... values) {
						if (!task.isCancel() && !task.isPause()) {
							curProcess = values[0];
							// A progress value of exactly 2048 restarts the timer used for the
							// speed measurement.
							if (curProcess == 2048L) {
								if (DBG) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
								lastTime = System.currentTimeMillis();
							}
							// The clone carries the reported progress without touching
							// task.taskInfo.
							TaskInfo taskInfo = (TaskInfo) task.taskInfo.clone();
							taskInfo.progress = curProcess;
							boolean sendProgress = false;
							// Progress is forwarded when it has moved more than 1% of the total or
							// more than 524288 bytes since the last report, whichever comes first.
							// For a 200 MB file the byte rule fires first. For a 10 MB file the 1%
							// rule fires first.
							if (curProcess - lastProcess > 0.01 * values[1]) {
				        	    sendProgress = true;
				        	} else {
				        	    if (curProcess - lastProcess > 524288L) {
				        	        sendProgress = true;
				        	    }
				        	}
				        	if (sendProgress) {
				        	    sendOnTaskProcess(taskInfo, values[1], curProcess);
				                lastProcess = curProcess;
				        	}
						}
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (DBG) Log.d("DropBox.java", "uploadOperation onPostExecute result:"+result + 
								" task.isCancel():"+task.isCancel() + " task.isPause():"+task.isPause() +" isCancelled():"+isCancelled());
						if (DBG) Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute start ------");
						if (DBG) Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
						if (DBG) Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
						if (DBG) Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
						if (DBG) Log.d("DropBox.java", "  errorCode   = " + errorCode);
						if (DBG) Log.d("DropBox.java", "  errorString = " + errorString);
						if (DBG) Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute end ------");

						task.uploadOperation = null;
						// A cancelled or paused task only resets its try counter here.
						if (!task.isCancel() && !task.isPause()) {
							if (result) {								
								task.taskInfo.setTryCounter(0);
								// destPath may carry the time suffix added to a folder, so the
								// stored file id is the name actually created.
								task.taskInfo.setFileId(destPath);
								sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
								task.setStatus(5,true);
								if (task.taskInfo.isDirectory())
									updateDirectory(task, destPath);
								startNewTask(task);
							} else {
								// Results 0 and 2 both fail the task and move on to the next
								// group. Any other result is retried.
								if (isRemovedByErrorCode(errorCode) == 0){
									task.taskInfo.setErrorCode(errorCode);									
									task.taskInfo.setErrorMsg(errorString);
									task.setStatus(6,true);
									removeGroupAndStartNewOne(task.getGroup());
								}else if (isRemovedByErrorCode(errorCode) == 2){
									task.taskInfo.setErrorCode(errorCode);
									task.taskInfo.setErrorMsg(errorString);
									task.setStatus(6,true);
									removeGroupAndStartNewOne(task.getGroup());
								}else{
									task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
									if (DBG) Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter
											+ " mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
									// Retries while the network is up, at most 6 times. Each retry
									// goes through resume() and waits the 2 seconds in
									// doInBackground.
									if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 6) {
										task.setStatus(6,false);
										resume(mCurTask.taskInfo.taskId);
									}else{
										task.taskInfo.setTryCounter(0);
										task.taskInfo.setErrorCode(errorCode);
										task.taskInfo.setErrorMsg(errorString);
										task.setStatus(6,true);
									}
								}
							}
						} else {
							task.taskInfo.setTryCounter(0);
						}
					}
				}.executeOnExecutor(mIOTaskExecutor, new Void[]{});
			}
		}
	}

	/**
	 * Holds a signed request until upload() runs it with a 180,000 ms (3 minute) timeout and reads
	 * the reply's JSON into offset and upload id.
	 */
	protected static final class ChunkedUploadRequest
	  {
	    private final HttpUriRequest request;
	    private final Session session;

	    protected ChunkedUploadRequest(HttpUriRequest request, Session session)
	    {
	      this.request = request;
	      this.session = session;
	    }

	    public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException
	    {
	      HttpResponse hresp;
	      try
	      {
	        hresp = RESTUtility.execute(this.session, this.request, 180000);
	      }
	      catch (DropboxIOException e)
	      {
	        // An aborted request is raised as DropboxPartialFileException. Other I/O errors pass
	        // through unchanged.
	        if (this.request.isAborted()) {
	          throw new DropboxPartialFileException(-1L);
	        }

	        throw e;
	      }
	      Map<String, Object> fields = (Map<String, Object>)RESTUtility.parseAsJSON(hresp);
	      return new DropboxAPI.ChunkedUploadResponse(fields);
	    }
	  }
}
