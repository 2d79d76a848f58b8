package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.Build;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.ApiConfig;
import net.yostore.aws.api.BaseApi;
import net.yostore.aws.api.entity.ApiCookies;

public class AsusWebStorage extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * A single thread means downloads run one at a time in submission order.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private AsusWebStorageIOTask mCurTask = null;

    /**
     * Downloads into the task's temporary file, resuming from its current length, then moves it to
     * the destination. A null apiCfg fails the task with error 4 and status 6 before anything
     * starts.
     */
    private void executeDownloadFile(final AsusWebStorageIOTask task, final ApiConfig apiCfg) {
        if (apiCfg == null) {
            Log.e("AsusWebStorage.java", "apiCfg == null");
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        final File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AsusWebStorage.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AsusWebStorage.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("AsusWebStorage.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        // doInBackground runs on mIOTaskExecutor; progress and completion callbacks run on the
        // main thread.
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                final String srcPath = task.taskInfo.srcPath;
                final String fileName = task.taskInfo.fileName;

                if (DBG) Log.d("AsusWebStorage.java","fileName:" + fileName);
                if (DBG) Log.d("AsusWebStorage.java","srcPath:" + srcPath);

                HttpURLConnection conn = null;
                InputStream in = null;
                RandomAccessFile outRandomFile = null;
                BufferedOutputStream bufOut = null;
                ParcelFileDescriptor pfd = null;
                try {
                    conn = (HttpURLConnection)(new URL(srcPath)).openConnection();
                    conn.setConnectTimeout(60000);
                    conn.setReadTimeout(60000);
                    conn.setRequestMethod("GET");
                    // Bytes already in the temporary file; the download resumes from there.
                    long progress;
                    DocumentFile docFile = null;
                    File parentFile = constTmpFile.getParentFile();
                    // External sdcard targets are written through DocumentFile and a
                    // content-resolver descriptor. All other targets are written directly with
                    // RandomAccessFile.
                    if (task.getGroup().isExternalSdcard()) {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            DocumentFile parentDocFile =
                                    SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("AsusWebStorage.java","executeDownloadFile mimeType:" + mimeType);
                                docFile =
                                    parentDocFile.createFile(mimeType, constTmpFile.getName());
                        } else if (!constTmpFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) Log.d("AsusWebStorage.java",
                                    "executeDownloadFile createFile mimeType:" + mimeType);
                            DocumentFile parentDocFile =
                                    SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            docFile =
                            parentDocFile.createFile(mimeType, constTmpFile.getName());
                        } else {
                            docFile =
                            SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                        }
                        if (DBG) Log.d("AsusWebStorage.java",
                                "executeDownloadFile docFile.getName():" + docFile.getName()
                                + ", constTmpFile.getName():" + constTmpFile.getName());
                        // The created document can end up with a different name than requested.
                        // tmpPath is rewritten to the real name and saved, so the next resume and
                        // the move in onPostExecute find the actual file.
                        if (!docFile.getName().equals(constTmpFile.getName())) {
                            task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath()
                                    + File.separator + docFile.getName());
                            Log.d("AsusWebStorage.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                         // The document's current length is the resume offset; a newly created
                         // document gives 0.
                         progress =  docFile.length();
                        if (DBG) Log.d("AsusWebStorage.java","executeDownloadFile isExternalSdcard progress:" + progress);
                    } else {
                        if (!parentFile.exists())
                            parentFile.mkdirs();
                        outRandomFile = new RandomAccessFile(constTmpFile, "rw");
                        progress = outRandomFile.length();
                        // Mode "rw" creates the file if it is absent. Seeking to its length makes
                        // writes append to a partial download.
                        outRandomFile.seek(progress);
                    }

                    // Remaining bytes are shifted right by 10 to get KiB, which is the unit
                    // compared with getAvailSpace. For example, a size of 10,485,760 with
                    // 2,097,152 bytes already saved needs 8192 KiB. If progress exceeds size, the
                    // difference is negative and the check passes.
                    if (((task.taskInfo.size - progress) >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("AsusWebStorage.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return false;
                    }

                    ApiCookies apicookies = new ApiCookies();
                    String cookieStr = new StringBuilder("sid=").append(apicookies.getSid()).toString() + ";"
                            + new StringBuilder("c=").append(apicookies.getC_ClientType()).toString() + ";"
                            + new StringBuilder("v=").append(apicookies.getV_ClientVersion()).toString() + ";"
                            + new StringBuilder("x-v=").append(BaseApi.clientversion).toString() + ";"
                            + new StringBuilder("EEE_MANU_Maunfactory=").append(apicookies.getEEE_MANU_Maunfactory()).toString() + ";"
                            + new StringBuilder("EEE_PROD_ProductModal=").append(apicookies.getEEE_PROD_ProductModal()).toString() + ";"
                            + new StringBuilder("OS_VER=").append(android.os.Build.VERSION.SDK).toString() + ";";
                    conn.setRequestProperty("extension-pragma", cookieStr);
                    conn.setRequestProperty("Cookie", cookieStr);

                    if (DBG) Log.d("AsusWebStorage.java","bytes=" + progress + "-");
                    // The open-ended range starts at the saved length, so the server sends only
                    // the missing tail.
                    conn.setRequestProperty("Range", "bytes=" + progress + "-");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.connect();

                    int status = conn.getResponseCode();
                    if (DBG) Log.d("AsusWebStorage.java","conn status=" + status);

                    // Only a 206 Partial Content reply is accepted. A plain 200 carries the whole
                    // body, and appending it after the bytes already saved would corrupt the file.
                    // The one exception is a size of 0 with 200: nothing is written and the
                    // download counts as a success.
                    if (task.taskInfo.size != 0 || status != HttpURLConnection.HTTP_OK) {
                        if (status != HttpURLConnection.HTTP_PARTIAL) {
                            errorCode = awsErrorConvert(status);
                            errorString = new StringBuilder("status :").append(status).toString();
                            return false;
                        }

                        in = conn.getInputStream();

                        final byte[] b = new byte[8192];
                        if (!task.getGroup().isExternalSdcard()) {
                        int nRead;
                        // Each chunk is written and counted before the cancel check, so the saved
                        // length always matches the bytes written.
                        while ((nRead = in.read(b, 0, 8192)) > 0) {
                            outRandomFile.write(b, 0, nRead);
                            progress += nRead;
                            publishProgress(progress, task.taskInfo.size);
                                if (isCancelled()) {
                                break;
                            }
                        }
                        } else {
                            // The descriptor is opened for read-write and moved to the saved
                            // length so new bytes are appended after the existing ones.
                            pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                            pfd.seekTo(progress);
                            int nRead;
                            bufOut = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                            while ((nRead = in.read(b, 0, 8192)) > 0) {
                                bufOut.write(b, 0, nRead);
                                progress += nRead;
                                publishProgress(progress, task.taskInfo.size);
                                if (isCancelled()) {
                                    break;
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Log.e("AsusWebStorage.java", "IOException:" + e.toString());
                    // Every IOException, including timeouts and connection failures, is reported
                    // as 206.
                    errorCode = 206;
                    errorString = e.getMessage();
                    return false;
                } catch (Exception e) {
                    Log.e("AsusWebStorage.java", "Exception:" + e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return false;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (outRandomFile != null) {
                        try {
                            outRandomFile.close();
                        } catch (IOException e) {
                        }
                    }
                    // bufOut must be closed before pfd so its buffered bytes are flushed while the
                    // descriptor is still open.
                    if(bufOut != null) {
                        try {
                            bufOut.close();
                        } catch (IOException e) {
                        }
                    }
                    if(pfd != null){
                        try {
                            pfd.close();
                        } catch (Exception e) {
                        }
                    }
                    if (conn != null)
                        conn.disconnect();
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                // After cancel or pause, late progress updates are dropped so they don't overwrite
                // the stored progress.
                if (task.isCancel() || task.isPause())
                    return;
                curProcess = progress[0];

                task.taskInfo.progress = curProcess;

                mCurTask.taskInfo.progress = curProcess;

                // Listeners are notified only after an advance of more than 1% of the total or
                // more than 512 KiB. For a 100 MiB file the 512 KiB rule fires first. With a size
                // of 0, every chunk notifies.
                if (((this.curProcess - this.lastProcess) > progress[1] * 0.01)
                        || ((this.curProcess - this.lastProcess) > 512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("AsusWebStorage.java", "executeDownLoadFile result:" + result);
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted start ------");
                if (DBG) Log.d("AsusWebStorage.java", "  fileName = " + task.taskInfo.getFileName());
                if (DBG) Log.d("AsusWebStorage.java", "  status = " + task.taskInfo.getStatus());
                if (DBG) Log.d("AsusWebStorage.java", "----- [executeDownLoadFile] onDownloadCompleted end ------");
                // Cleared before the cancel/pause check so a finished operation is never left
                // attached to the task.
                task.downloadOperation = null;

                if (task.isCancel() || task.isPause())
                    return;

                // On success the retry counter is reset, full progress is reported, the
                // destination folder is created if missing, and the temporary file is moved into
                // place.
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo,task.taskInfo.size ,task.taskInfo.size);

                    File dstFile = new File(task.taskInfo.getDstPath());
                    File parent = dstFile.getParentFile();
                    if (!parent.exists()) {
                        if (task.getGroup().isExternalSdcard()) {
                            createExternalSdcardFolders(parent);
                        } else {
                            parent.mkdirs();
                        }
                    }
                    File oriFile = new File(task.taskInfo.getTmpPath());
                    executeMoveTask(task, oriFile, dstFile);
                } else {
                    if(DBG) Log.d("ganxintest","executeDownloadFile errorCode:"+errorCode);
                    // Retry a limited number of times while the network is connected.
                    if (isNetworkConnected(task.context) && (awsErrorConvert(errorCode) == 999)
                            && task.taskInfo.tryCounter < 6) {
                        if(DBG) Log.d("ganxintest","executeDownloadFile tryCounter:"+task.taskInfo.tryCounter);
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (mCurTask != null) {
                            if(DBG) Log.d("ganxintest","executeDownloadFile try again!");
                            mCurTask.resume();
                            executeTask(mCurTask, true);
                            return;
                        }
                    }
                    task.taskInfo.setTryCounter(0);
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                    // Only fatal errors delete the temporary file and drop the group. After other
                    // errors the file is kept so a later run can resume from its length.
                    if (isFatalError(errorCode)) {
                        File dstFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = false;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                            isSuccess = docFile.delete();
                        } else {
                            isSuccess = dstFile.delete();
                        }
                        if(DBG)Log.d("AsusWebStorage.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    }
                }
            }

            // A cancelled AsyncTask gets this call instead of onPostExecute, so downloadOperation
            // is not cleared and no error status is set on cancel.
            @Override
            protected void onCancelled(Boolean result) {
                super.onCancelled(result);
                Log.d("AsusWebStorage.java", "task.downloadOperation Cancelled...");
            }
        }.executeOnExecutor(mIOTaskExecutor, new Void[0]);
    }
}
