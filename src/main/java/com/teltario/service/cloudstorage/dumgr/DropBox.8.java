package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.dropbox.client2.session.TokenPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the local move and copy steps of transfer tasks, one at a time on a private single-thread
 * executor, and maps server status codes to task error codes.
 */
public class DropBox extends CloudBase {

    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private static final boolean DBG = MgrLog.DBG;

    /**
     * A single thread means move and copy steps of this instance run strictly in submission order
     * and never overlap one another.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private DropBoxIOTask mCurTask;

    // Maps an HTTP status code to a task error code
    private int transformErrorCode(int orgCode) {
        // 302 and 404 keep this 201, since their case only breaks. Any status not listed becomes
        // 999.
        int newCode  = 201;

        Log.d("DropBox.java", "transformErrorCode errorCode:" + orgCode);

        // Several statuses share a code: 400 and 411 give 5, 406 and 409 give 203, 500 to 503 give
        // 205.
        switch (orgCode) {
            case 206:
                newCode = 0;
                break;
            case 302:
            case 404:
                break;
            case 400:
                newCode = 5;
                break;
            case 401:
                newCode = 2;
                break;
            case 403:
                newCode = 209;
                break;
            case 405:
                newCode = 202;
                break;
            case 406:
                newCode = 203;
                break;
            case 409:
                newCode = 203;
                break;
            case 411:
                newCode = 5;
                break;
            case 500:
                newCode = 205;
                break;
            case 501:
                newCode = 205;
                break;
            case 502:
                newCode = 205;
                break;
            case 503:
                newCode = 205;
                break;
            case 507:
                newCode = 3;
                break;
            default:
                newCode = 999;
                break;
        }

        return newCode;
    }

    /**
     * Input is a task error code; the cases match outputs of transformErrorCode, not HTTP
     * statuses. Returns 2 for code 2, 0 for 3, 5, 201, 202, 203 and 209, and 1 for every other
     * code, including 0, 206 and 999.
     */
    private int isRemovedByErrorCode(int orgCode) {
        int isRemved = 1;

        Log.d("DropBox.java", "isRemovedByErrorCode errorCode:" + orgCode);

        switch (orgCode) {
            case 2:
                isRemved = 2;
                break;
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                isRemved = 0;
                break;
            default:
                break;
        }

        return isRemved;
    }


    /**
     * Moves oriFile onto dstFile on the IO executor. A rename is tried first; if it fails, the
     * file is copied and the source deleted.
     */
    private void executeMoveTask(final DropBoxIOTask task, final File oriFile, final File dstFile) {

        AsyncTask<File, Void, Boolean> moveTask = new AsyncTask<File, Void, Boolean>() {

            private int errorCode;
            private String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                boolean result = true;
                boolean isSuccess = true;
                destFile = params[0];
                // Only when the name is taken: getNextAvailableFileName is applied until a path
                // that does not exist. Copy-file entries for this source then get the new name.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask destFile.getName():" + destFile.getName());

                    if (DBG) {
                        Log.d("DropBox.java", "executeMoveTask task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
                    }
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (DBG) {
                                Log.d("DropBox.java", "executeMoveTask fileObj.getFileId():" + obj.getFileId());
                            }
                            // Entries without a file id are matched by full path, the others by
                            // id, both against the source path.
                            if (obj.getFileId() == null ||
                                    obj.getFileId().length() == 0) {
                                if (obj.getFullPath().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeMoveTask fullPath equals");
                                    }
                                    obj.setFileName(destFile.getName());
                                }
                            } else {
                                if (obj.getFileId().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeMoveTask fileId equals");
                                    }
                                    obj.setFileName(destFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // Set before the rename, so the destination is recorded whether the move succeeds
                // or fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                if (task.getGroup().isExternalSdcard()) {
                    String destNmae = destFile.getName();
                    DocumentFile docUnused = SAFUtils.getSAFUtilsInstance()
                            .getDocFileFromPath(oriFile.getAbsolutePath());

                    // Only the new name is passed here, not a full path.
                    isSuccess = docUnused.renameTo(destNmae);
                } else {
                    isSuccess = oriFile.renameTo(destFile);
                }

                if (DBG){
                    Log.d("DropBox.java", "executeMoveTask renameSuccess:" + isSuccess);
                }

                // java.io rename fails for example across file systems. After a successful copy
                // the result stays true even if deleting the source fails; that is only logged.
                if (!isSuccess) {
                    if (copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard())) {

                        try {
                            boolean isDelete = false;
                            if (task.getGroup().isExternalSdcard()) {
                                DocumentFile docUnused = SAFUtils.getSAFUtilsInstance()
                                        .getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = docUnused.delete();
                            } else {
                                isDelete = oriFile.delete();
                            }
                            if (DBG) {
                                Log.d("DropBox.java", "executeMoveTask isDelete:" + isDelete);
                            }
                        } catch(Exception e) {}
                    } else {
                        result = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG){
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());

                    Log.d("DropBox.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("DropBox.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "  task.isCancel():" + task.isCancel()
                            + " task.isPause():" + task.isPause());


                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A cancelled or paused task gets no status change, even if the file has already
                // moved.
                if (task.isCancel() || task.isPause() ){
                    return;
                }

                if (DBG){
                    Log.d("DropBox.java", " executeMoveTask, result:" + result);
                }

                // The cache entry is saved before the file name is replaced, so it records the
                // name the task held before the move.
                if (result){
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                            task.taskInfo.getSrcPath(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());

                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    // On success the task goes to startNewTask. On failure it ends with status 6
                    // and the code and message set in doInBackground.
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }

        };

        moveTask.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies the cached file at cachePath to the task destination. Checks space first, avoids name
     * clashes, creates the target through the document API on an external SD card, and reports
     * progress.
     */
    private void executeCopyTask(final DropBoxIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                // size>>10 turns bytes into KiB, e.g. 5,242,880 >> 10 = 5120. The check assumes
                // getAvailSpace reports the same unit.
                long fileSize = task.taskInfo.size>>10;
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);

                if (fileSize > availSize) {
                    Log.e("DropBox.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return result;
                }

                File oriFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                if (dstFile.exists()) {

                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }

                    Log.d("DropBox.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (obj.getFileId() != null &&
                                    obj.getFileId().length() != 0) {
                                if (obj.getFileId().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeCopyTask fileId equals");
                                    }
                                    obj.setFileName(dstFile.getName());
                                }
                            } else {
                                if (obj.getFullPath().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeCopyTask fullPath equals");
                                    }
                                    obj.setFileName(dstFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                // The copy sets the new file name before copying; the move sets it only after
                // success.
                task.taskInfo.setFileName(dstFile.getName());

                File parentFile = dstFile.getParentFile();
                DocumentFile docFile = null;

                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            DocumentFile docUnused = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("DropBox.java", "executeCopyTask mimeType:" + mimeType);
                            }
                            docFile = docUnused.createFile(mimeType, dstFile.getName());
                        } else {
                            if (dstFile.exists()) {
                                docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                            } else {
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) {
                                    Log.d("DropBox.java", "executeCopyTask createFile mimeType:" + mimeType);
                                }
                                DocumentFile docUnused = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                docFile = docUnused.createFile(mimeType, dstFile.getName());
                            }
                        }
                        if (DBG) {
                            Log.d("DropBox.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());
                        }
                        // The provider may create the file under another name than requested.
                        // dstPath is then rewritten to the real name and the task info updated.
                        if (!docFile.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator
                                    + docFile.getName());

                            Log.d("DropBox.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("DropBox.java", "executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    // The mkdirs result is not checked. A missing parent shows up as
                    // FileNotFoundException when the output opens, giving 104.
                    parentFile.mkdirs();
                }
                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                ParcelFileDescriptor pfd = null;
                try {
                    inBuff = new BufferedInputStream(new FileInputStream(oriFile));

                    if (task.getGroup().isExternalSdcard()) {
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    byte[] buffer = new byte[32768];
                    int len = 0;
                    long process = 0;
                    long total = oriFile.length();
                    // Stops at end of file or when the AsyncTask is cancelled. A cancelled
                    // AsyncTask calls onCancelled, not onPostExecute.
                    while ((len = inBuff.read(buffer)) != -1 && !isCancelled()) {
                        outBuff.write(buffer, 0, len);
                        process += len;
                        publishProgress(process, total);
                    }
                    outBuff.flush();
                    result = true;
                } catch (FileNotFoundException fe) {
                    result = false;
                    errorCode = 104;
                    errorString = fe.getMessage();
                    Log.e("DropBox.java", fe.toString());
                } catch (IOException io) {
                    result = false;
                    errorCode = 206;
                    errorString = io.getMessage();
                    Log.e("DropBox.java", io.toString());
                } catch (Exception ex) {
                    result = false;
                    errorCode = 999;
                    errorString = ex.getMessage();
                    Log.e("DropBox.java", ex.toString());
                } finally {
                    if (inBuff != null) {
                        try {
                            inBuff.close();
                        } catch(Exception e) {}
                    }
                    if (outBuff != null) {
                        try {
                            outBuff.close();
                        } catch(Exception e) {}
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch(Exception e) {}
                    }
                }

                return result;
            }


            @Override
            protected void onProgressUpdate(Long... values) {
                // A cancelled or paused task neither records nor sends progress.
                if (task.isCancel() || task.isPause() ){
                    return;
                }
                curProcess = values[0];
                if (DBG) {
                    Log.d("DropBox.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }
                task.taskInfo.progress = curProcess;

                // Progress is sent once it advances past 1% of the total or past 512 KiB,
                // whichever comes first. For 10 MiB, 1% is about 104,858 bytes and decides. For
                // 100 MiB, 1% is 1,048,576 and the 512 KiB rule decides.
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    DropBox.this.sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG){
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  cachePath = " + cachePath);
                    Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                // Cleared before the cancel check, so a finished operation never stays attached to
                // the task.
                task.copyOperation = null;

                if (task.isCancel() || task.isPause() ){
                    return;
                }
                if (result) {
                    // The full size is sent once more, since throttled updates may have skipped
                    // the last chunk.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };

        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Returns {key, secret}, or null for null input or when parsing fails. In the JSON form a
     * missing field leaves its element null. Input that is neither a String nor a TokenPair throws
     * ClassCastException, which is not caught here.
     */
    private String[] createDropBoxTokenPair(Object accountMsg) {
        String[] tokenPair = null;
        if (accountMsg != null) {

            if (accountMsg instanceof String) {

                try {
                    JSONObject retJsonObj = new JSONObject((String) accountMsg);
                    String key = null;
                    String secret = null;
                    if (retJsonObj.has("ASUS_DROPBOX_TOKEN_KEY")) {
                        // A non-string value throws ClassCastException here. The outer catch then
                        // leaves the result null.
                        key = (String)retJsonObj.get("ASUS_DROPBOX_TOKEN_KEY");
                    }

                    if (retJsonObj.has("ASUS_DROPBOX_TOKEN_SECRET")) {
                        secret = (String) retJsonObj.get("ASUS_DROPBOX_TOKEN_SECRET");
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "key present: " + (key != null) + "; secret present: " + (secret != null));
                    }

                    // APP_KEY and APP_SECRET are static, so this choice applies to every DropBox
                    // instance. A String message selects this pair; a TokenPair selects the other.
                    APP_KEY = "YOUR_DROPBOX_APP_KEY";
                    APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

                    tokenPair = new String[] {key, secret};
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "JSONException key null");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "Exception key null");
                }
            } else {
                TokenPair obj = (TokenPair) accountMsg;
                APP_KEY = "YOUR_DROPBOX_LEGACY_APP_KEY";
                APP_SECRET = "YOUR_DROPBOX_LEGACY_APP_SECRET";
                tokenPair = new String[] {obj.key, obj.secret};

            }
        }

        return tokenPair;
    }

    @Override
    void onNetworkConnection() {
        // On the main thread, the current task resumes only if it is idle: not cancelled, paused,
        // running or waiting for permission. Its retry counter is reset to 0 first.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null && !mCurTask.isCancel()
                        && !mCurTask.isPause() && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });

    }

}
