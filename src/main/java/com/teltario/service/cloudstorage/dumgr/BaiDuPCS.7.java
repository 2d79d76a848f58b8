package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;

public class BaiDuPCS extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private BaiduPCSClient mBaiduPCSClient = null;

    private BaiDuPCSIOTask mCurTask;
    /**
     * A single thread means queued downloads run one after another, never at the same time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Downloads one file to its temp path, resuming from whatever is already there, and on success
     * moves it to dstPath. Files on an external SD card are written through DocumentFile and a
     * content descriptor; other files use RandomAccessFile.
     */
    private void executeDownloadFile(final BaiDuPCSIOTask task) {
        File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.d("BaiDuPCS.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("BaiDuPCS.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("BaiDuPCS.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            // Stays false unless a success path sets it. It is what doInBackground returns when it
            // does not return early.
            private boolean result = false;
            private long curProcess = 0;
            // Progress value at the last report sent upward; used to throttle reports in
            // onProgressUpdate.
            private long lastProcess = 0;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... v) {
                HttpHelper httpHelper = new HttpHelper();
                try {
                    RandomAccessFile rf = null;
                    InputStream in = null;
                    BufferedOutputStream bos = null;
                    ParcelFileDescriptor pfd = null;
                    DocumentFile docFile = null;
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" + task.taskInfo.srcPath);
                    }
                    // With a null or empty srcPath nothing is fetched and the task ends with
                    // result false.
                    if (task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0) {
                        String source = task.taskInfo.srcPath;
                        String target = task.taskInfo.tmpPath;
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "source="+source);
                            Log.d("BaiDuPCS.java", "target="+target);
                            Log.d("BaiDuPCS.java", "task.taskInfo.tmpPath="+task.taskInfo.tmpPath);
                        }

                        long total = 0;
                        String token;
                        // Without a client, the token comes from the group's token; otherwise the
                        // client's current token is reused.
                        if (mBaiduPCSClient == null) {
                            if (DBG) Log.d("BaiDuPCS.java", "downloadOperation mBaiduPCSClient == null");
                            token = createBaiduPcsTokens(task.getGroupToken());
                        } else {
                            if (DBG) Log.d("BaiDuPCS.java", "downloadOperation mBaiduPCSClient != null");
                            token  = mBaiduPCSClient.accessToken();
                        }
                        // A missing token fails at once with code 4, before any file is touched.
                        if (token == null) {
                            Log.e("BaiDuPCS.java", "downloadOperation 111 mBaiduPCSClient == null");
                            errorCode = 4;
                            errorString = "TOKEN_IS_INVALIDATE";
                            return false;
                        }
                        String baseURL = null;
                        baseURL = "https://d.pcs.baidu.com/rest/2.0/pcs/file?"
                                + "method="
                                + "download"
                                + "&access_token="
                                + token
                                + "&path="
                                + URLEncoder.encode(source,
                                "utf-8");
                        // The token is masked so it never reaches the log.
                        if (DBG) { Log.d("BaiDuPCS.java", "before encode baseURL="+baseURL.replace(token, "***")); }

                        long progress = 0;
                        File tmpDirFile = constTmpFile.getParentFile();
                        // Paths on an external SD card are handled through DocumentFile, so
                        // folders and the temp file are created through SAF helpers.
                        if (task.getGroup().isExternalSdcard()) {
                            if (!tmpDirFile.exists()) {
                                // The folders must exist before the parent DocumentFile can be
                                // looked up and the temp file created in it.
                                createExternalSdcardFolders(tmpDirFile);
                                DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance()
                                        .getDocFileFromPath(tmpDirFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile mimeType:" + mimeType);
                                docFile = parentDocFile
                                        .createFile(mimeType, constTmpFile.getName());
                            } else {
                                if (constTmpFile.exists()) {
                                    docFile = SAFUtils.getSAFUtilsInstance()
                                            .getDocFileFromPath(constTmpFile.getAbsolutePath());
                                } else {
                                    String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                    DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance()
                                            .getDocFileFromPath(tmpDirFile.getAbsolutePath());
                                    docFile = parentDocFile
                                            .createFile(mimeType, constTmpFile.getName());
                                }
                            }
                            if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
                            // The document provider may give the created file a different name
                            // than the one asked for. tmpPath is rewritten and saved so that later
                            // resumes and the final move use the real file.
                            if (!docFile.getName().equals(constTmpFile.getName())) {
                                task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                                Log.d("BaiDuPCS.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                                updateTaskInfo(task);
                            }
                            // On external storage, the existing document length is the resume
                            // offset.
                            progress = docFile.length();
                            if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                        } else {
                            if (!tmpDirFile.exists()) {
                                tmpDirFile.mkdirs();
                            }
                            // "rw" creates the temp file if it is missing; seeking to its length
                            // makes every write append.
                            rf = new RandomAccessFile(target, "rw");
                            progress = rf.length();
                            rf.seek(progress);
                        }
                        if (DBG) Log.d("BaiDuPCS.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size);
                        // Counts the bytes still missing in units of 1024. For example, size
                        // 5,242,880 with progress 1,048,576 gives 4,194,304 >> 10 = 4096, which is
                        // then compared with the available space for dstPath.
                        long taskSize = (task.taskInfo.size - progress) >> 10;
                        if (taskSize > getAvailSpace(task.context, task.taskInfo.dstPath)){
                            Log.e("BaiDuPCS.java", "executeDownloadFile insufficient storage");
                            errorCode = 3;
                            errorString = "insufficient storage";
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e) {
                                }
                            }
                            return false;
                        }

                        // set Range for continue download
                        Map<String, String> map = new HashMap<String, String>();
                        // The Range starts at the bytes already on disk, so a resumed download
                        // asks only for the rest. For example, progress 1,048,576 gives
                        // "bytes=1048576-".
                        map.put("Range","bytes="+progress+"-");
                        try {
                            SSLContext sc = SSLContext.getInstance("SSL");
                            sc.init(null, null, new SecureRandom());
                        } catch (Exception e) {
                            Log.e("BaiDuPCS.java", "download SSLContext Exception");
                            e.printStackTrace();
                            errorCode = 999;
                            errorString = "Initial SSL error:" + e.getMessage();
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e1) {
                                }
                            }
                            return false;
                        }
                        int status;
                        // A zero-size file is only requested without a Range and the reply body is
                        // not read. The empty temp file created or opened above is what gets moved
                        // into place.
                        if (task.taskInfo.size == 0) {
                            if (DBG) Log.d("BaiDuPCS.java", "task.taskInfo.size == 0 begin to download");
                            HttpResponse httpResponse = httpHelper.doGet(baseURL);
                            status = httpResponse.getStatusLine().getStatusCode();
                            if (DBG) { Log.d("BaiDuPCS.java", "task.taskInfo.size == 0 status="+status); }
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e) {
                                }
                            }
                            return true;
                        }

                        HttpResponse httpResponse = httpHelper.doGet(baseURL, map);
                        status = httpResponse.getStatusLine().getStatusCode();
                        if (DBG) { Log.d("BaiDuPCS.java", "status="+status); }
                        // A 206 reply means the range was honoured and the body is appended below.
                        // Any other 2xx or 5xx reply falls back to the client's downloadFile into
                        // the same target. All other statuses only record an error and leave
                        // result false.
                        if (status != 206) {
                            switch (status/100) {
                                case 2:
                                case 5: {
                                    BaiduPCSStatusListener listener = new BaiduPCSStatusListener() {

                                        @Override
                                        public void onProgress(long bytes, long total) {
                                            publishProgress(bytes, total);
                                        }

                                        @Override
                                        public long progressInterval() {
                                            return 1000L;
                                        }

                                        @Override
                                        public boolean toContinue() {
                                            // Returning false asks the client to stop once this
                                            // AsyncTask is cancelled; result is forced false so a
                                            // cancelled fallback never reports success.
                                            if (isCancelled()) {
                                                result = false;
                                                return false;
                                            }
                                            return true;
                                        }

                                    };
                                    BaiduPCSActionInfo.PCSSimplefiedResponse responseCode = mBaiduPCSClient.downloadFile(source,
                                            target, listener);
                                    Log.d("BaiDuPCS.java", "responseCode.errorCode=" + responseCode.errorCode);
                                    Log.d("BaiDuPCS.java", "responseCode.message=" + responseCode.message);
                                    if (responseCode.errorCode != 0) {
                                        Log.e("BaiDuPCS.java", "task.taskInfo.size == 0 upload fail!");
                                        errorCode = BaiDuPCS.parseErrMsg(responseCode.errorCode);
                                        errorString = responseCode.message;
                                        if (rf != null) {
                                            try {
                                                rf.close();
                                            } catch (Exception e) {
                                            }
                                        }
                                        return false;
                                    }
                                    result = true;
                                    break;
                                }
                                default:
                                    errorCode = parseErrMsg(status);
                                    errorString = "status:" + status;
                                    break;
                            }
                        } else {
                            in = httpResponse.getEntity().getContent();
                            if (in != null) {
                                try {
                                    // Starting total at the resumed offset makes the published
                                    // progress count the whole file, not just this response.
                                    if (progress != 0) {
                                        total = progress;
                                    }
                                    int nRead = 0;
                                    // Data is copied in chunks of 1 MiB (1,048,576 bytes).
                                    byte[] buffer = new byte[1024 * 1024];
                                    if (task.getGroup().isExternalSdcard()) {
                                        // The descriptor is opened "rw" and positioned at
                                        // progress, so writes through the stream append after the
                                        // bytes already stored instead of overwriting from the
                                        // start.
                                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                                        pfd.seekTo(progress);
                                        bos = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                                        while ((nRead = in.read(buffer, 0, buffer.length)) > 0) {
                                            bos.write(buffer, 0, nRead);
                                            total += nRead;
                                            publishProgress(total, task.taskInfo.size);
                                            if (isCancelled()) {
                                                in.close();
                                                rf.close();
                                                return false;
                                            }
                                        }
                                    } else {
                                        while ((nRead = in.read(buffer, 0, buffer.length)) > 0) {
                                            rf.write(buffer, 0, nRead);
                                            total += nRead;
                                            publishProgress(total, task.taskInfo.size);
                                            if (isCancelled()) {
                                                in.close();
                                                rf.close();
                                                return false;
                                            }
                                        }
                                    }

                                    if (DBG) { Log.d("BaiDuPCS.java", "nRead:"+ nRead +" total:"+ total +" task.taskInfo.size:" + task.taskInfo.size); }
                                    // A read of -1 before size bytes have arrived means the stream
                                    // ended early. Returning false leaves the partial temp file,
                                    // and the next attempt resumes from its length.
                                    if((nRead == -1 && total < task.taskInfo.size)){
                                        in.close();
                                        rf.close();
                                        return false;
                                    } else {
                                        result = true;
                                    }
                                } catch (Exception e) {
                                    Log.e("BaiDuPCS.java", "download exception");
                                    e.printStackTrace();
                                    errorCode = 999;
                                    errorString = "status:" + status;
                                } finally {
                                    if(in != null) {
                                        try {
                                            in.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                    if(rf != null) {
                                        try {
                                            rf.close();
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
                                }
                            } else {
                                if (DBG) Log.d("BaiDuPCS.java", "downloadOperation - inputStream is null");
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    // A missing file gets its own code, 104; any other exception maps to 999.
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    // The HTTP helper is shut down on every exit path, including the early
                    // returns.
                    httpHelper.shutDown();
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                // Updates that arrive after a pause or cancel are dropped so they cannot overwrite
                // the stored progress.
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = progress[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;
                    // Progress is sent upward only after it advances by more than 1% of the total
                    // or by more than 512 KiB, whichever comes first. For a 100 MiB file, 1% is
                    // 1,048,576 bytes, so the 524,288-byte rule fires first; for a 10,000,000-byte
                    // file, 1% is 100,000 bytes and fires first.
                    if ((double)(curProcess - lastProcess) > (double)progress[1] * 0.01 || (curProcess - lastProcess) > 512*1024) {
                        sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("BaiDuPCS.java", "downloadOperation onCancelled");
                // Clearing the counter on cancel gives a later resume a fresh set of retries.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  result = " + result);
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute end ------");
                }
                // The operation is detached from the task before the outcome is handled, whatever
                // the result.
                task.downloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        task.taskInfo.setTryCounter(0);
                        // Reports the file as complete before the temp file is moved to its
                        // destination.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        if (DBG) Log.d("BaiDuPCS.java", "task.taskInfo.getDstPath()="+task.taskInfo.getDstPath());
                        File dstFile = new File(task.taskInfo.getDstPath());
                        File tmpDirFile = dstFile.getParentFile();
                        // The destination folder may not exist yet. External storage needs its own
                        // folder creation rather than mkdirs.
                        if (!tmpDirFile.exists()) {
                            if (task.getGroup().isExternalSdcard()) {
                                createExternalSdcardFolders(tmpDirFile);
                            } else {
                                tmpDirFile.mkdirs();
                            }
                        }
                        executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                    } else {
                        // isRemovedByErrorCode decides the outcome. For 0, the error is recorded,
                        // the temp file is deleted and the group is removed. For 2, the same
                        // happens but the temp file is kept. Any other value goes into the retry
                        // path.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            File fileTemp = new File(task.taskInfo.getTmpPath());
                            boolean isSuccess = false;
                            if (task.getGroup().isExternalSdcard()) {
                                DocumentFile docFile = SAFUtils.getSAFUtilsInstance()
                                        .getDocFileFromPath(fileTemp.getAbsolutePath());
                                isSuccess = docFile.delete();
                            } else {
                                isSuccess = fileTemp.delete();
                            }
                            if (DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {
                            // The counter is raised before the check. After the first failure it
                            // is 1, so up to 100 resumes happen; the failure that brings it to
                            // 101, or a lost network, ends the task with the error kept.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) Log.d("BaiDuPCS.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            // Retrying only makes sense with a network. Otherwise the error is
                            // stored and the task is ended as in the other failure branches.
                            if (isNetworkConnected(task.context)
                                    && task.taskInfo.tryCounter <= 100) {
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
            }

        };
        // Runs on the single-thread executor rather than the default AsyncTask pool, so this
        // download waits for any earlier one.
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

}
