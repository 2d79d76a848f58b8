package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;

/**
 * CloudBase implementation that downloads media by id into a temporary file before moving it to
 * its destination.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private AuCloudIOTask mCurTask;

    private ExecutorService mIOTaskExecutor;

    /**
     * Downloads the task's media into its tmp path on mIOTaskExecutor. On success it moves the
     * file to dstPath; otherwise it records the error and either retries or ends the group.
     */
    private void executeDownloadFile(final AuCloudIOTask task) {
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java","executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;

            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean success = false;
                long total = 0;
                String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + task.taskInfo.fileId;
                if (DBG)
                    Log.d("AuCloud.java", "downloadOperation uri:" + uri);
                HashMap<String,String> headers = new HashMap<>();
                headers.put("Connection", "close");
                headers.put("Content-Type", "text/plain");
                headers.put("Authorization", "Bearer " + task.getGroup().token);
                HttpHelper httpHelper = new HttpHelper();
                HttpResponse response;
                RandomAccessFile rf = null;
                InputStream in = null;
                StringBuffer out = new StringBuffer();
                byte[] buf = new byte[4096];
                int iLen = 0;
                int i2 = 0;
                int index_enter = 0;
                // 0 means there is nothing to write (non-200 or no stream). 1 means write. -1
                // means there is too little space. Only 1 leads to writing.
                int canDownload = 0;
                ParcelFileDescriptor pfd = null;
                BufferedOutputStream bos = null;
                try {
                    response = httpHelper.doGet(uri, headers);
                    if (response.getStatusLine().getStatusCode() == 200 ) {
                        in = response.getEntity().getContent();
                        if (in != null) {
                            // Only this first read of up to 4096 bytes is parsed, so the second
                            // header and its blank line must fall inside it. An empty stream
                            // returns -1, and new String then throws.
                            iLen = in.read(buf, 0, 4096);
                            out.append(new String(buf, 0, iLen));
                            String isString = out.toString();
                            Log.d("AuCloud.java", "isString: " + isString);
                            // the size is taken from the second Content-Length header inside the body
                            int i1 = isString.indexOf("Content-Length");
                            // Searching from i1 + 15 skips the first match, so the second
                            // Content-Length is found. If there is none, i2 is -1 and
                            // substring(-1) below throws, ending with code 999.
                            i2 = isString.indexOf("Content-Length", i1 + 15);
                            Log.d("AuCloud.java", "i1:" + i1 + ", i2:" + i2);
                            isString = isString.substring(i2);
                            index_enter = isString.indexOf("\n");
                            // The size line is expected as "Content-Length:<digits>\r\n", with no
                            // space after the colon. For "Content-Length:1024\r\n" the newline is
                            // at index 20, so substring(15, 19) gives "1024". A space or a missing
                            // "\r" makes parseLong throw, which ends in the generic catch with
                            // code 999.
                            String sizeString = isString.substring(15, index_enter - 1);
                            Log.d("AuCloud.java", "sizeString: " + sizeString);

                            long size = Long.parseLong(sizeString);
                            task.taskInfo.setSize(size);
                            // size >> 10 compares in units of 1024 bytes, so a 1,048,576-byte file
                            // needs 1024. getAvailSpace must report in the same unit.
                            if ((size >> 10) <= getAvailSpace(task.context, task.taskInfo.dstPath)) {
                                canDownload = 1;
                            }
                            else {
                                Log.e("AuCloud.java" , "executeDownloadFile insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                canDownload = -1;
                            }
                        }
                        else {
                            Log.e("AuCloud.java" , "download fail, response is null");
                        }
                    }
                    else {
                        int tistatus = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java" , "download fail, error code:" + tistatus);
                        errorCode = transformDownloadErrorCode(tistatus);
                        errorString = "exception code:" + errorCode;
                    }

                    if (canDownload == 1) {
                        DocumentFile documentFile = null;
                        File targetFile = constTmpFile.getParentFile();
                        if (task.getGroup().isExternalSdcard()) {
                            if (!targetFile.exists()) {
                                createExternalSdcardFolders(targetFile);
                                DocumentFile tmpDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG)
                                    Log.d("AuCloud.java", "executeDownloadFile mimeType:" + mimeType);
                                documentFile = tmpDocumentFile.createFile(mimeType, constTmpFile.getName());
                            } else {
                                if (!constTmpFile.exists()) {
                                    String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG)
                                        Log.d("AuCloud.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                    DocumentFile tmpDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());

                                    documentFile = tmpDocumentFile.createFile(mimeType, constTmpFile.getName());
                                } else {
                                    documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                                }
                            }

                            if (DBG)
                                Log.d("AuCloud.java", "executeDownloadFile docFile.getName():" + documentFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
                            // The document provider may create the file under a different name.
                            // tmpPath is then repointed and saved, so later steps find the real
                            // file.
                            if (!documentFile.getName().equals(constTmpFile.getName())) {
                                task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath() + File.separator + documentFile.getName());
                                Log.d("AuCloud.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                                updateTaskInfo(task);
                            }
                        }
                        else {
                            if (!targetFile.exists())
                                targetFile.mkdirs();
                            // "rw" creates the file if it is absent, and writing starts at offset
                            // 0.
                            rf = new RandomAccessFile(constTmpFile, "rw");
                        }

                        total += i2 + index_enter + 3;
                        if (task.getGroup().isExternalSdcard()) {
                            pfd = task.context.getContentResolver()
                                    .openFileDescriptor(documentFile.getUri(), "rw");
                            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                            bos = new BufferedOutputStream(fileOutputStream);
                            // File data starts 3 chars after the newline: one to step past "\n",
                            // then two for a blank "\r\n". With i2 = 200 and the line above, the
                            // data begins at buf[223]. String indices are used here as byte
                            // offsets, so everything before that point must be single-byte text.
                            bos.write(buf, i2 + index_enter + 3, iLen - (i2 + index_enter + 3));
                            // The first chunk must be written before buf is replaced, because its
                            // data is read from the old buffer.
                            buf = new byte[32768];
                            while ((iLen = in.read(buf, 0, 32768)) > 0) {
                                bos.write(buf, 0, iLen);
                                total += iLen;
                                // Progress is published only while total stays within the expected
                                // size.
                                if (total <= task.taskInfo.size)
                                    publishProgress(total, task.taskInfo.size);
                                // When cancelled, AsyncTask calls onCancelled instead of
                                // onPostExecute, so onPostExecute never sees this result.
                                if (isCancelled()) {
                                    success = true;
                                    break;
                                }
                            }
                        }
                        else {
                            rf.write(buf, i2 + index_enter + 3, iLen - (i2 + index_enter + 3));
                            buf = new byte[32768];
                            while ((iLen = in.read(buf, 0, 32768)) > 0) {
                                rf.write(buf, 0, iLen);
                                total += iLen;
                                if (total <= task.taskInfo.size)
                                    publishProgress(total, task.taskInfo.size);
                                if (isCancelled()) {
                                    success = true;
                                    break;
                                }
                            }
                        }
                        success = true;
                    }
                } catch (IOException e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    // Any IOException, including one raised while writing, is reported as 206.
                    // Other exceptions, such as parse failures, are reported as 999.
                    errorCode = 206;
                    errorString = "IOException";
                } catch (Exception e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 999;
                    errorString = "Exception";
                } finally {
                    // This runs on every path. Each stream and descriptor is closed only if it was
                    // opened, and close failures are ignored.
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {

                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException ex) {

                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException ex2) {

                        }
                    }

                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception ex2) {

                        }
                    }
                }
                return success;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                // Progress from a cancelled or paused task is dropped, and neither progress field
                // is updated.
                if (task.isCancel() || task.isPause())
                    return;
                curProcess = progress[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // Callbacks are throttled to advances of more than 1% of the size or more than 512
                // KiB, whichever comes first. For 10,000,000 bytes the 1% step (100,000) fires
                // first. For 200,000,000 bytes the 512 KiB step (524,288) does.
                if (curProcess - lastProcess > progress[1] * 0.01 || (curProcess - lastProcess > 512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                // A cancelled task starts its retry count from zero.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // This is cleared before the cancel and pause check, so on every path the task
                // stops referring to the finished operation.
                task.downloadOperation = null;
                if (task.isCancel() || task.isPause())
                    return;

                if (result) {
                    task.taskInfo.setTryCounter(0);

                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);

                    File dstFile = new File(task.taskInfo.getDstPath());
                    // The destination folder is created before the move, through SAF on external
                    // SD cards.
                    File tmpPath = dstFile.getParentFile();
                    if (!tmpPath.exists())
                        if (task.getGroup().isExternalSdcard())
                            createExternalSdcardFolders(tmpPath);
                        else
                            tmpPath.mkdirs();
                    executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                } else {
                    // A result of 0 from isRemovedByErrorCode ends the task and deletes the
                    // temporary file. A result of 2 ends the task but keeps the file. Any other
                    // value retries.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);

                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = false;
                        if (task.getGroup().isExternalSdcard()){
                            DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getAbsolutePath());
                            isSuccess = docFile.delete();
                        } else {
                            isSuccess = file.delete();
                        }

                        if (DBG)
                            Log.d("AuCloud.java", "isSuccess:" + isSuccess);

                        removeGroupAndStartNewOne(task.getGroup());//stop auto reDownload
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter +
                                    " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        // Retrying stops when the network is down, or on the 101st consecutive
                        // failure, because the counter is raised before this check.
                        if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        } else {
                            task.setStatus(6, false);
                            // This resumes by the id of mCurTask, not of task.
                            resume(mCurTask.taskInfo.taskId);
                        }
                    }
                }
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }
}
