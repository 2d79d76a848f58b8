package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.services.drive.Drive;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Drive back end of CloudBase. Downloads run as AsyncTasks on a single-thread executor, so
 * downloads queued through this instance run one at a time.
 */
public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * The task whose progress onProgressUpdate mirrors and whose id onPostExecute passes to resume
     * for a retry.
     */
    private GoogleDriveIOTask mCurTask;

    /**
     * IO task worker.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();


    /**
     * Downloads srcPath into the tmp file, resuming after any bytes already there, then moves the
     * tmp file to dstPath. Runs on mIOTaskExecutor rather than the default AsyncTask executor.
     */
    private void executeDownloadFile(GoogleDriveIOTask task, Drive drive) {
        final File tmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  constTmpFile = " + tmpFile.getAbsolutePath());
            Log.d("GoogleDrive.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("GoogleDrive.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            // Byte counts behind progress throttling: the latest count and the count at the last
            // report sent.
            long curProcess = 0, lastProcess = 0;
            // Written on the worker thread in doInBackground and read on the main thread in
            // onPostExecute.
            private volatile String errorString;
            private volatile int errorCode;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isDownloadSuccess = false;
                try {
                    long progress = 0;
                    long total = 0;
                    if (DBG) Log.d("GoogleDrive.java", "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" + task.taskInfo.srcPath);
                    // A null or empty srcPath downloads nothing and returns false with errorCode
                    // still at its initial 0.
                    if (task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0) {
                        RandomAccessFile raf = null;
                        InputStream inputStream = null;
                        BufferedOutputStream bufferedOutputStream = null;
                        ParcelFileDescriptor pfd = null;
                        DocumentFile tmpSafHelperFile = null;
                        File parentFile = tmpFile.getParentFile();
                        // On the external SD card the tmp file is created and written through a
                        // SAF DocumentFile, not through File or RandomAccessFile.
                        if (task.getGroup().isExternalSdcard()) {
                            if (!parentFile.exists()) {
                                createExternalSdcardFolders(parentFile);
                                DocumentFile externalFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile mimeType:" + mimeType);
                                tmpSafHelperFile = externalFile.createFile(mimeType, tmpFile.getName());
                            } else {
                                if (!tmpFile.exists()) {
                                    String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                    DocumentFile externalFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                    tmpSafHelperFile = externalFile.createFile(mimeType, tmpFile.getName());
                                } else
                                    tmpSafHelperFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                            }
                            if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile docFile.getName():" + tmpSafHelperFile.getName() + ", constTmpFile.getName():" + tmpFile.getName());
                            // The created document's name can differ from the requested one. The
                            // tmp path is rewritten to the real name and saved so later resumes,
                            // the move and the delete all use that file.
                            if (!tmpSafHelperFile.getName().equals(tmpFile.getName())) {
                                task.taskInfo.setTmpPath(tmpFile.getParentFile().getAbsolutePath() + File.separator + tmpSafHelperFile.getName());
                                Log.d("GoogleDrive.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                                updateTaskInfo(task);
                            }

                            // The resume offset is the number of bytes already in the tmp file.
                            progress = tmpSafHelperFile.length();
                            if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                        } else {
                            if (!parentFile.exists()) parentFile.mkdirs();
                            // "rw" mode does not truncate, so seeking to the current length makes
                            // new writes append to a partial download.
                            raf = new RandomAccessFile(tmpFile, "rw");
                            progress = raf.length();
                            raf.seek(progress);
                        }
                        if (DBG) Log.d("GoogleDrive.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                        // Remaining bytes in KB, checked against free space on the destination
                        // volume. Example: size 10,485,760 and progress 4,194,304 leave 6,291,456
                        // bytes, which is 6144 KB.
                        long fileSize = (task.taskInfo.size - progress) >> 10; // KB
                        if (fileSize > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                            errorCode = 3;
                            errorString = "insufficient storage";
                            Log.e("GoogleDrive.java", "executeDownloadFile insufficient storage");
                            if (raf != null) {
                                try {
                                    raf.close();
                                } catch (Exception e) { }
                            }
                            return false;
                        }
                        HttpHeaders newHeader = new HttpHeaders();
                        // Requests only the bytes from the resume offset onward. With progress
                        // 4096 the header is "bytes=4096-". With 0 it asks for the whole file.
                        newHeader.setRange("bytes=" + progress + "-");
                        GenericUrl downloadUrl = new GenericUrl(task.taskInfo.srcPath);
                        // Building the request from the Drive request factory makes it carry the
                        // Drive client's credentials.
                        HttpRequest request = drive.getRequestFactory().buildGetRequest(downloadUrl);
                        request.setHeaders(newHeader);
                        inputStream = request.execute().getContent();
                        if (inputStream != null) {
                            try {
                                // resume counting from the bytes already on disk
                                if (progress != 0) total = progress;
                                byte[] buf = new byte[1024*10];
                                int len;
                                if (task.getGroup().isExternalSdcard()) {
                                    // Opens the SAF document as a read-write descriptor and seeks
                                    // to the offset so writes append, as the RandomAccessFile
                                    // branch does.
                                    pfd = task.context.getContentResolver().openFileDescriptor((tmpSafHelperFile.getUri()), "rw");
                                    pfd.seekTo(progress);
                                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                                    bufferedOutputStream = new BufferedOutputStream(fos);
                                    while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                                        bufferedOutputStream.write(buf, 0, len);
                                        total += len;
                                        // The values arrive in onProgressUpdate as [0] bytes so
                                        // far and [1] expected total size.
                                        publishProgress(total, task.taskInfo.size);
                                        // Cancellation is checked after each 10 KB chunk, so a
                                        // cancel stops the download within one chunk.
                                        if (isCancelled()) {
                                            inputStream.close();
                                            raf.close();
                                            return false;
                                        }
                                    }
                                } else {
                                    while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                                        raf.write(buf, 0, len);
                                        total += len;
                                        publishProgress(total, task.taskInfo.size);
                                        if (isCancelled()) {
                                            inputStream.close();
                                            raf.close();
                                            return false;
                                        }
                                    }
                                }
                                if (DBG) Log.d("GoogleDrive.java", "nRead:" + len + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);
                                // The stream ended before the expected size was reached. Returning
                                // false counts it as a failure. The finally block still closes
                                // every stream.
                                if (len == -1 && total < task.taskInfo.size) {
                                    inputStream.close();
                                    raf.close();
                                    return false;
                                }
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) { }
                                }
                                if (raf != null){
                                    try {
                                        raf.close();
                                    } catch (Exception e) { }
                                }
                                // Closing the buffered stream flushes its last bytes, so this must
                                // run before the descriptor is closed.
                                if (bufferedOutputStream != null) {
                                    try {
                                        bufferedOutputStream.close();
                                    } catch (IOException e) { }
                                }
                                if (pfd != null) {
                                    try {
                                        pfd.close();
                                    } catch (Exception e) { }
                                }
                            }
                            isDownloadSuccess = true;
                        } else {
                            if (DBG) Log.d("GoogleDrive.java", "downloadOperation - inputStream is null");
                        }
                    }
                } catch (UserRecoverableAuthIOException ex) {
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 2;
                    errorString = ex.getMessage();
                } catch (GoogleJsonResponseException ex) {
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = getErrMsg(ex);
                    errorString = ex.getMessage();
                } catch (FileNotFoundException ex) {
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 104;
                    errorString = ex.getMessage();
                } catch (IOException ex) {
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 206;
                    errorString = ex.getMessage();
                } catch (Exception ex) {   // unknown exception
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 999;
                    errorString = ex.getMessage();
                }
                return isDownloadSuccess;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                // Once the task is paused or cancelled, late updates are ignored.
                if (task.isCancel() || task.isPause()) return;
                curProcess = progress[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // A report is sent only after progress moves more than 1% of the size or more than
                // 512 KB. For a 100 MB file 1% is 1,048,576 bytes, so 512 KB is reached first. For
                // a 10 MB file 1% is 104,857 bytes.
                if ((curProcess - lastProcess) > (progress[1] * 0.01) || curProcess - lastProcess > 512*1024) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("GoogleDrive.java", "downloadOperation onCancelled");
                // A cancelled task keeps no retry count for a later run.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("GoogleDrive.java", "  result = " + result);
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  isfirst = " +  (task.taskInfo == task.getGroup().getChildAt(0) ));
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // Cleared before the pause and cancel check, so a finished operation is never left
                // attached to the task.
                task.downloadOperation = null;
                // A paused or cancelled task is neither moved nor marked failed. Its tmp file
                // stays for a later resume.
                if (task.isCancel() || task.isPause()) return;

                if (result) { // succeed
                    task.taskInfo.setTryCounter(0);
                    // Forces a final full-size report because throttling may have skipped the last
                    // update.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    File parentFolder = dstFile.getParentFile();
                    // The destination folder must exist before the tmp file is moved into it.
                    if (!parentFolder.exists()) {
                        if (task.getGroup().isExternalSdcard()) {
                            createExternalSdcardFolders(parentFolder);
                        } else
                            parentFolder.mkdirs();
                    }
                    executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                } else { // error
                    // In this branch the error is recorded, the partial tmp file is deleted and
                    // the whole group is removed.
                    if (isRemovedByErrorCode(errorCode) == 0) { // failed without retry
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        File tmpFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = true;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile deleteFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                            isSuccess = deleteFile.delete();
                        } else
                            isSuccess = tmpFile.delete();
                        if (DBG) Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) { // failed without retry
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else { // failed with retry
                        // The counter is raised before the check, so retries continue while the
                        // network is up and the count is at most 100. After that, or when offline,
                        // the error is recorded.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG) Log.d("GoogleDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
}
