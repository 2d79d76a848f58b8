package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs Dropbox download steps: fetch metadata, check the cache, then copy or download. Every
 * background step is queued on one serial executor.
 */
public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * These are non-final. Each metadata task reads them when it is constructed, so a change
     * applies only to tasks built afterwards.
     */
    public static  String APP_KEY = "YOUR_APP_KEY";
    public static  String APP_SECRET = "YOUR_APP_SECRET";

    public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    /**
     * With one thread, all of this class's AsyncTasks run one at a time, in the order they were
     * submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private DropBoxIOTask mCurTask;

    private void downLoadTask(final DropBoxIOTask task) {
        String dstPath = task.taskInfo.getDstPath();
        if (DBG)
            Log.d("DropBox.java", "executeDownLoadTask copy path : " + dstPath);
        if(dstPath != null && dstPath.length() != 0){
            // A removed external SD card stops the whole group before any folder is created.
            if(isExternalSdcardRemoved(task.context, dstPath)) {
                Log.e("DropBox.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
            File dstFile = new File(dstPath);
            String parentPath = dstFile.getParent();
            File parentFile = new File(parentPath);
            // Folders on the external SD card go through the SAF helper. Other folders use
            // File.mkdirs.
            if(!parentFile.exists()){
                if(task.getGroup().isExternalSdcard()) {
                    Log.d("DropBox.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                    createExternalSdcardFolders(parentFile);
                } else {
                    parentFile.mkdirs();
                }
            }

            if(task.taskInfo.isDirectory) {
                if(DBG) {
                    Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  file.exists() = " + dstFile.exists());
                    Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }

                if(!dstFile.exists()){
                    boolean isSuccess = false;
                    if(task.getGroup().isExternalSdcard()) {
                        SAFUtils mSafUtils = SAFUtils.getSAFUtilsInstance();
                        // The directory is created by name under its parent's document. A null
                        // document leaves isSuccess false.
                        DocumentFile docFile = mSafUtils.getDocFileFromPath(dstFile.getParentFile().getAbsolutePath());
                        if(docFile != null) {
                            if (docFile.createDirectory(task.taskInfo.getFileName()) != null) {
                                isSuccess = true;
                            }
                            if (DBG) Log.d("DropBox.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                        }
                    } else {
                        isSuccess = dstFile.mkdirs();
                        if(DBG) Log.d("DropBox.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                } else {
                    if(DBG) Log.d("DropBox.java", "executeDownLoadTask file.exists()");
                }
                // A directory needs no transfer, so it is finished here and the next task starts.
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if(DBG) {
                    Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }
                // The status is set before the metadata lookup is queued, so the task shows its
                // new state while it waits behind earlier work.
                task.setStatus(1, true);
                task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>(){
                    private int errorCode;
                    private String errorString;
                    // These fields are set when the AsyncTask is built on the calling thread,
                    // before doInBackground runs. The token pair must have at least two entries.
                    String[] tokens = createDropBoxTokenPair(task.getGroupToken());
                    AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                    AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                    AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
                    DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

                    @Override
                    protected Boolean doInBackground(Void... files) {
                        boolean success = false;
                        if(DBG) Log.d("jdoetest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                        // Only retries wait 2 seconds. The first attempt runs at once because
                        // onCancelled and every final failure reset the counter to 0.
                        if(task.taskInfo.getTryCounter() != 0) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
                                errorCode = 999;
                                return success;
                            } catch (Exception e) {
                                Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
                                errorCode = 999;
                                return success;
                            }
                        }

                        try {
                            String path = task.taskInfo.getSrcPath();
                            if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation srcPath:" + path);
                            // list is false, so only this path's own entry is fetched, not its
                            // children.
                            DropboxAPI.Entry dirent = dropboxApi.metadata(path, 1, null, false, null);
                            if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation 3");
                            if (dirent != null) {
                                // The modified time is stored as epoch milliseconds in a string,
                                // and the cache lookup in onPostExecute is keyed on it. A null
                                // entry leaves the old time in place but still counts as success.
                                task.taskInfo.setLastModifidTime(RESTUtility.parseDate(dirent.modified).getTime() + "");
                            }
                            success = true;
                        } catch (DropboxServerException e) {
                            Log.e("DropBox.java", e.toString());
                            errorCode = transformErrorCode(e.error);
                            Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                            errorString = e.getMessage();
                        } catch (DropboxUnlinkedException e) {
                            Log.e("DropBox.java", e.toString());
                            errorCode = 208;
                            errorString = e.getMessage();
                        } catch (DropboxIOException e) {
                            Log.e("DropBox.java", e.toString());
                            // No network connection
                            errorCode = 206;
                            errorString = e.getMessage();
                        } catch (Exception e) {
                            Log.e("DropBox.java", e.toString());
                            errorCode = 999;
                            errorString = e.getMessage();
                        } finally {
                            // This runs on every path, success included, so each attempt's session
                            // is shut down after its one metadata call.
                            session.shutdownHttpClient();
                        }
                        return success;
                    }

                    @Override
                    protected void onCancelled() {
                        Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
                        // Cancelling resets the counter, so a later resume starts without the
                        // retry delay.
                        task.taskInfo.setTryCounter(0);
                        super.onCancelled();
                    }

                    @Override
                    protected void onPostExecute(final Boolean success) {
                        // The handle is cleared first so the task no longer points at a finished
                        // operation.
                        task.getModifiedTimeOperation = null;
                        // If the task was cancelled or paused meanwhile, the result is dropped and
                        // no state changes.
                        if (!task.isCancel() && !task.isPause()) {
                            if(success) {
                                CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getSrcPath() ,task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                                if (cacheData == null) {
                                    Log.d("DropBox.java", "cacheData == null, begin to download");
                                    executeDownloadFile(task);
                                } else {
                                    if(DBG) {
                                        Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                        Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                                        Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                                        Log.d("DropBox.java", "  cachePath = " + cacheData.cachePath);
                                        Log.d("DropBox.java", "  time = " + task.taskInfo.getLastModifidTime());
                                        if(cacheData.cachePath != null) {
                                            File cacheFile = new File(cacheData.cachePath);
                                            Log.d("DropBox.java", "  File exist =" + cacheFile.exists());
                                        }
                                        Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                    }
                                    // Files above 20 MB are checked against the cache copy itself
                                    if(task.taskInfo.size > 20971520L) {
                                        executeDownLoad(task, cacheData);
                                    } else {
                                        // A cache record without an existing file cannot be
                                        // compared, so a full download is done instead.
                                        if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !(new File(cacheData.cachePath)).exists()) {
                                            executeDownloadFile(task);
                                        } else {
                                            executeCheckDownLoad(task, cacheData);
                                        }
                                    }
                                }
                            } else {
                                // Error state 0 or 2 ends the task for good and drops its group.
                                // Any other state retries while the network is connected. Once
                                // retries run out, the task is marked failed but its group is not
                                // removed.
                                int errorstate = isRemovedByErrorCode(errorCode);
                                if(errorstate == 0) {
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    removeGroupAndStartNewOne(task.getGroup());
                                } else if(errorstate == 2){
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    removeGroupAndStartNewOne(task.getGroup());
                                } else {
                                    // The retry count lives on the task info, so it carries across
                                    // each resume of the same task.
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                                    // The counter is raised before this check, so at most 100
                                    // retries are made. The next failure after those ends the
                                    // task.
                                    if(isNetworkConnected(task.context) && (task.taskInfo.tryCounter <= 100)) {
                                        task.setStatus(6, false);
                                        resume(mCurTask.taskInfo.taskId);
                                    } else {
                                        task.taskInfo.setTryCounter(0);
                                        task.taskInfo.setErrorCode(errorCode);
                                        task.taskInfo.setErrorMsg(errorString);
                                        task.setStatus(6, true);
                                    }
                                }
                            }
                        }
                    }
                }.executeOnExecutor(mIOTaskExecutor);
            }
        } else {
            // A null or empty destination fails with 104 before any disk or network work.
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Opens a content-server stream for path at rev, starting at offset. The returned stream wraps
     * the live HTTP response, so the caller owns closing it.
     */
    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> session, String path, String rev, long offset) throws DropboxException {
        // The path is given a leading slash so the target joins cleanly. For example, "a/b.txt"
        // becomes "/a/b.txt" and the target becomes "/files/<accessType>/a/b.txt".
        if (!path.startsWith("/")) path = "/" + path;
        if(DBG) Log.d("DropBox.java", "getFileStream path:" + path + " offset:" + offset);
        AndroidAuthSession android_auth = session.getSession();
        String target = "/files" + "/" + android_auth.getAccessType() + path;
        String[] params = {
                "rev", rev,
                "locale", android_auth.getLocale().toString(),
        };

        // The target is built against the session's content server with API version 1. Locale and
        // rev are sent as query parameters.
        target = RESTUtility.buildURL(android_auth.getContentServer(), 1, target, params);
        if(DBG) Log.d("DropBox.java", "getFileStream target:" + target);
        HttpGet req = new HttpGet(target);
        // The Range header asks for bytes from offset to the end of the file, so a partial
        // download can resume. For example, offset 1048576 sends "bytes=1048576-", and offset 0
        // asks for the whole file.
        req.setHeader("Range", "bytes=" + offset + "-");
        // Signing must come after the URL and headers are set and before execute, or the request
        // goes out unauthenticated.
        android_auth.sign(req);
        HttpResponse resp = RESTUtility.execute(android_auth, req);
        return new DropboxAPI.DropboxInputStream(req, resp);
    }


    private void executeCheckDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... files) {
                boolean isSameFile = false;
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("DropBox.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                if (dstFile.exists()) {
                    String currentMd5 = null;
                    DigestInputStream digestInputStream = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(dstFile), md);
                        // The buffer is 262144 bytes, which is 256 KiB per read.
                        byte[] buff = new byte[262144];
                        while (digestInputStream.read(buff) > 0) {
                            // If cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                            // so a digest of a partly read file is never acted on.
                            if(isCancelled()) {
                                if (DBG)
                                    Log.d("DropBox.java", "222");
                                break;
                            }
                        }
                        byte[] digest = digestInputStream.getMessageDigest().digest();
                        currentMd5 = byteArrayToHex(digest);
                        if (DBG)
                            Log.d("DropBox.java", "md5:" + currentMd5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("DropBox.java", "NoSuchAlgorithmException:" + e.toString());
                    } catch (IOException e) {
                        Log.e("DropBox.java", "IOException:" + e.toString());
                    } catch (Exception e) {
                        Log.e("DropBox.java", "Exception:" + e.toString());
                    } finally {
                        try {
                            digestInputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    // The check counts as a match only if the destination exists, a digest was
                    // produced, and the cache's stored value is non-empty and equal to it. The
                    // compared value is a SHA-512 hex digest, even though the fields are named
                    // md5.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(currentMd5)) {
                        isSameFile = true;
                    }
                }
                return isSameFile;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if(DBG) Log.d("DropBox.java", "executeCheckDownLoad result:" + result);
                task.executeCheckDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        // A destination that already matches is reported as fully transferred
                        // (size of size) and nothing is copied.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        // On a mismatch, or if the destination is missing, the cache copy
                        // overwrites the transfer target.
                        executeCopyTask(task, cacheData.cachePath);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private void executeDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... files) {
                boolean result = false;
                // This hashes the cache file itself. A match copies it, and anything else,
                // including a missing cache file, falls back to a full download.
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                    Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    String currentMd5 = null;
                    DigestInputStream digestInputStream = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buff = new byte[262144];
                        while (digestInputStream.read(buff) > 0 && !isCancelled()) {
                        }
                        byte[] digest = digestInputStream.getMessageDigest().digest();
                        currentMd5 = byteArrayToHex(digest);
                        if (DBG)
                            Log.d("DropBox.java", "md5:" + currentMd5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("DropBox.java", e.toString());
                    } catch (IOException e) {
                        Log.e("DropBox.java", e.toString());
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                    } finally {
                        try {
                            digestInputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    // The cache entry is used only when its stored digest is non-empty and equals
                    // the fresh one.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(currentMd5)) {
                        result = true;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if(DBG) Log.d("DropBox.java", "executeDownLoad result:" + result);
                task.executeDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

}
