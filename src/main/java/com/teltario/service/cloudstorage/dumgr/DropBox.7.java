package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    public static String APP_KEY = "YOUR_APP_KEY";
    public static String APP_SECRET = "YOUR_APP_SECRET";
    public static final Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;
    /**
     * A single-thread executor runs downloads one at a time, in submission order.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private DropBoxIOTask mCurTask;

    /**
     * Downloads task's remote file into its temp path, resuming from bytes already stored, then
     * moves it to the destination on success. Failures go through error-code rules and may retry.
     */
    private void executeDownloadFile(final DropBoxIOTask task) {
        final File tmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  progress = " + task.taskInfo.getProgress());
            Log.d("DropBox.java", "  constTmpFile = " + tmpFile.getAbsolutePath());
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("DropBox.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask <Void, Long, Boolean> (){
            private int errorCode;
            private String errorString;
            // Each operation builds its own session from the group token, with tokens[0] and
            // tokens[1] as the access pair.
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress events that arrive after a pause or cancel are dropped, so they cannot
                // overwrite the stored progress.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // The stored progress is mirrored to both the task and mCurTask.
                mCurTask.taskInfo.progress = curProcess;
                // Progress is throttled: a report goes out only after more than 1% of the file
                // size or more than 512 KB has arrived since the last one. For a 10,000,000-byte
                // file the 1% step (100,000 bytes) comes first, while for a 200 MB file the 512 KB
                // step comes first.
                if ((double)(curProcess - lastProcess) > (double)values[1]* 0.01 || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }
    
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean isSuccess = false;
    
                RandomAccessFile raf = null;
                BufferedOutputStream bos = null;
                ParcelFileDescriptor pfd = null;
                DropboxAPI.DropboxInputStream input = null;
                try {
                    DocumentFile docFile = null;
                    File parentDstFolder = tmpFile.getParentFile();
                    long progress = 0;
                    if (task.getGroup().isExternalSdcard()) {
                        if (!parentDstFolder.exists()) {
                            createExternalSdcardFolders(parentDstFolder);
                            DocumentFile parentFile  = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentDstFolder.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("DropBox.java", "executeDownloadFile mimeType:" + mimeType);
                            }
                            docFile = parentFile.createFile(mimeType, tmpFile.getName());
                        } else if (!tmpFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("DropBox.java", "executeDownloadFile createFile mimeType:" + mimeType);
                            }
                            DocumentFile parentFile  = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentDstFolder.getAbsolutePath());
                            docFile = parentFile.createFile(mimeType, tmpFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                        }
                        if (DBG) {
                            Log.d("DropBox.java", "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + tmpFile.getName());
                        }
                        // If the created document's name differs from the one requested, tmpPath
                        // is rewritten to the real name. Without this, the later move and delete
                        // would point at the wrong file.
                        if (!docFile.getName().equals(tmpFile.getName())) {
                            task.taskInfo.setTmpPath(tmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("DropBox.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                        // On the SD card, the resume offset is the length of the document already
                        // present. It is 0 for a file that was just created.
                        progress = docFile.length();
                        if (DBG) {
                            Log.d("DropBox.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                        }
                    } else {
                        if (!parentDstFolder.exists()) {
                            parentDstFolder.mkdirs();
                        }
                        // The local temp file is opened in "rw" mode and the write position is
                        // moved to its current end. Bytes left over from an earlier attempt are
                        // kept, and the download resumes after them instead of starting again.
                        raf = new RandomAccessFile(tmpFile, "rw");
                        progress = raf.length();
                        raf.seek(progress);
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                    }

                    // The remaining size is shifted into KB. For example, 5,000,000 bytes left
                    // gives 4,882 KB to compare against the free space.
                    long downloadSize = task.taskInfo.size - progress;
                    // remaining size in KB compared with the available space
                    if ((downloadSize >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                        // The task stops before opening the stream when the remaining bytes do not
                        // fit. errorCode 3 then reaches isRemovedByErrorCode.
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return isSuccess;
                    }

                    // The already-stored byte count is passed as the start offset, so only the
                    // remaining part of the file is requested.
                    input = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, progress);
                    if (input == null) {
                        if (DBG) {
                            Log.d("DropBox.java", "downloadOperation - inputStream is null");
                        }
                        return isSuccess;
                    }
                    byte[] buffer = new byte[32 * 1024]; //32K
                    int nRead = 0;
                    // The count starts at the resume offset, so reported progress includes bytes
                    // fetched on earlier attempts.
                    long total = progress;

                    if (task.getGroup().isExternalSdcard()) { //SDCard
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                        // The descriptor is moved to the resume offset so new bytes are appended
                        // after the existing ones, not written over them.
                        pfd.seekTo(progress);
                        bos = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        while ((nRead = input.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, nRead);
                            total += nRead;
                            publishProgress(new Long[]{total, task.taskInfo.size});
                            if (isCancelled()) {
                                input.close();
                                raf.close();
                                return false;
                            }
                        }
                    } else { // Local
                        while ((nRead = input.read(buffer, 0, buffer.length)) != -1) {
                            raf.write(buffer, 0, nRead);
                            total += nRead;
                            publishProgress(new Long[]{total, task.taskInfo.size});
                            if (isCancelled()) {
                                input.close();
                                raf.close();
                                return false;
                            }
                        }
                    }

                    if (DBG) {
                        Log.d("DropBox.java", "nRead:" + nRead + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);
                    }
                    // If the stream ends before the expected size is reached, the attempt fails.
                    // onPostExecute then chooses between retrying and giving up.
                    if (nRead == -1 && total < task.taskInfo.size) {
                        input.close();
                        raf.close();
                        return false;
                    }
                    isSuccess = true;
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
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception e) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {
                        }
                    }
                    // That per-operation session's HTTP client is shut down on every exit path.
                    session.shutdownHttpClient();
                }
                return isSuccess;
            }
    
            @Override
            protected void onCancelled() {
                Log.d("DropBox.java", "downloadOperation  onCancelled");
                // A cancelled operation resets its retry count, so a restarted task begins with a
                // full set of retries.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }
    
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("DropBox.java", "  result = " + result);
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  isfirst = "
                            + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // The operation reference is cleared before any early return, so the task never
                // keeps a finished AsyncTask.
                task.downloadOperation = null;
                // A paused or cancelled task keeps its status and its temp file, so a later resume
                // can continue from the stored bytes.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    // A full-size report is sent regardless of throttling, so listeners always see
                    // 100%.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    File parentDstFolder = dstFile.getParentFile();
                    // The destination folder must exist before the move. On the SD card it is
                    // created through the SAF helper, not with mkdirs.
                    if (!parentDstFolder.exists()) {
                        if (task.getGroup().isExternalSdcard()) {
                            createExternalSdcardFolders(parentDstFolder);
                        } else {
                            parentDstFolder.mkdirs();
                        }
                    }
                    executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                } else {
                    // The result of isRemovedByErrorCode decides what happens. A result of 0 fails
                    // the task and deletes the partial temp file. A result of 2 fails it but
                    // leaves the file. Any other result retries.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        File tmpFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = false;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile doc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                            isSuccess = doc.delete();
                        } else {
                            isSuccess = tmpFile.delete();
                        }
                        if (DBG) {
                            Log.d("DropBox.java", "isSuccess:" + isSuccess);
                        }
                        removeGroupAndStartNewOne(task.getGroup());
    
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // The counter is raised before the check, so up to 100 retries are made
                        // while the network is connected. It goes back to 0 on success, on cancel
                        // and on final failure.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        Log.d("DropBox.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        if (isNetworkConnected(task.context)
                                && (task.taskInfo.tryCounter <= 100)) {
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

        }.executeOnExecutor(mIOTaskExecutor);

    }
}
