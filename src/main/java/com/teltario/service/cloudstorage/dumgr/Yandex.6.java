package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the local move and copy steps for Yandex tasks. Both kinds are queued on one executor, so
 * they never overlap.
 */
public class Yandex extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;
    private YandexIOTask mCurTask;
    /**
     * A single worker thread runs every queued move and copy one at a time, in the order they were
     * submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private void executeMoveTask(final YandexIOTask task, final File oriFile, File dstFile) {
        AsyncTask<File, Void, Boolean> archDirTask = new AsyncTask<File, Void, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                if(destFile.exists()){
                    // Runs only when the target already exists. The loop keeps asking for the next
                    // candidate until it gets a name that is not on disk.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));

                    }
                    Log.d("Yandex.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // Renames the matching entry in the copy list so it reports the name that was
                    // actually used.
                    MsgObj.FileObj[] fileObjs =  task.taskInfo.getCopyfile();
                    if(fileObjs != null){
                        for(MsgObj.FileObj fileObj:fileObjs){
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG)Log.d("Yandex.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(fileObjs);
                    }

                }
                // Written even when there was no collision, so dstPath always holds the final
                // target.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean result = false;
                if (task.getGroup().isExternalSdcard()) {
                    com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile src = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    // The SAF rename receives only the file name.
                    result = src.renameTo(destFile.getName());
                } else {
                    result = oriFile.renameTo(destFile);
                }
                if(DBG)Log.d("Yandex.java", "executeMoveTask renameSuccess:" + result);
                // java.io.File.renameTo returns false across mount points, so a failed rename
                // falls back to copy followed by delete.
                if (!result) {
                    boolean res = copyFile(oriFile, destFile, task.context,  task.getGroup().isExternalSdcard());
                    if (res) {
                        boolean isDelete = false;
                        try {
                            if (task.getGroup().isExternalSdcard()) {
                                com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile src = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = src.delete();
                            } else {
                                isDelete = oriFile.delete();
                            }
                            if(DBG)Log.d("Yandex.java", "executeMoveTask isDelete:" + isDelete);
                        } catch (Exception e) {
                        }
                        // The move counts as done once the copy succeeds, whatever the delete
                        // returned; the original may remain.
                        result = true;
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
                    Log.d("Yandex.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null){
                        Log.d("Yandex.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("Yandex.java", "  errorCode   = " + errorCode);
                    Log.d("Yandex.java", "  errorString = " + errorString);
                    Log.d("Yandex.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("Yandex.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A cancelled or paused task keeps its state, and this result is dropped.
                if(!task.isCancel() && !task.isPause()) {
                    if(DBG)Log.d("Yandex.java", "executeMoveTask result:" + result);
                    if (result) {
                        // This cache entry is written with the file name as it stood before the
                        // assignment below. Moving that assignment above this call changes what
                        // the cache stores.
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getSrcPath()
                                , task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                        task.taskInfo.setFileName(destFile.getName());
                        // Status 5 is set on success and 6 on failure; startNewTask follows only a
                        // success.
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        };

        archDirTask.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    private void executeCopyTask(final YandexIOTask task, final String cachePath){
        // Kept on the task so it can be reached from outside; it is cleared again in
        // onPostExecute.
        task.copyOperation = new AsyncTask<Void, Long, Boolean>(){
            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                long needSapce = 0;
                if(srcFile != null){
                    // Shifting by 10 divides by 1024 and rounds down. For example, 5,000,000 bytes
                    // gives 4882.
                    needSapce = (srcFile.length()) >> 10;
                }

                boolean rtCode = false;
                // The space check fails with code 3 before any destination file or folder is
                // touched.
                if( needSapce> getAvailSpace(task.context, task.taskInfo.dstPath)){
                    Log.e("Yandex.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString ="insufficient storage";
                    return false;
                }
                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()){
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("Yandex.java", "executeCopyTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] fileObjs =  task.taskInfo.getCopyfile();
                    if(fileObjs != null){
                        for(MsgObj.FileObj fileObj:fileObjs){
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG)Log.d("Yandex.java", "executeCopyTask equals");
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(fileObjs);
                    }
                }
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                // Unlike the move, the copy records the new name before the data is written.
                task.taskInfo.setFileName(dstFile.getName());
                DocumentFile dstDocFile = null;
                File dstFolder = dstFile.getParentFile();
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!dstFolder.exists()) {
                            createExternalSdcardFolders(dstFolder);
                            com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile dstDF = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFolder.getAbsolutePath());
                            String currentMimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG)Log.d("Yandex.java", "executeCopyTask mimeType:" + currentMimeType);
                            dstDocFile = dstDF.createFile(currentMimeType, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            String currentMimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG)Log.d("Yandex.java", "executeCopyTask createFile mimeType:" + currentMimeType);
                            com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile dstDF = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFolder.getAbsolutePath());
                            dstDocFile = dstDF.createFile(currentMimeType, dstFile.getName());
                        } else {
                           dstDocFile= SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }
                        if(DBG)Log.d("Yandex.java", "executeCopyTask docFile.getName():" + dstDocFile.getName() +
                                ", dstFile.getName():" + dstFile.getName());
                        // When the document's name differs from the requested one, the stored path
                        // follows the document's name.
                        if (!dstDocFile.getName().equals(dstFile.getName())) {//modify name
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator+dstDocFile.getName());
                            Log.d("Yandex.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("Yandex.java", "executeCopyTask Exception:"+ e.toString());
                    }

                } else {
                    // The mkdirs result is not checked. A missing folder surfaces as
                    // FileNotFoundException (code 104) when the stream is opened.
                    dstFolder.mkdirs();
                }
                BufferedInputStream srcBuff = null;
                BufferedOutputStream dstBuff = null;
                ParcelFileDescriptor pFD = null;
                try {
                    srcBuff = new BufferedInputStream(new FileInputStream(srcFile));
                    if (task.getGroup().isExternalSdcard()) {//external sdcard
                        pFD = task.context.getContentResolver().openFileDescriptor(dstDocFile.getUri(), "rw");
                        dstBuff = new BufferedOutputStream(new FileOutputStream(pFD.getFileDescriptor()));
                    } else {
                        dstBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }
                    byte[] buff = new byte[32 * 1024];
                    long total = 0;
                    long max = srcFile.length();
                    int len = 0;
                    while ((len = srcBuff.read(buff)) != -1) {
                        // Cancellation is checked after each read. Breaking out still flushes and
                        // sets true, but AsyncTask delivers onCancelled instead of onPostExecute
                        // after cancel.
                        if (isCancelled()) {
                            break;
                        }

                        dstBuff.write(buff, 0, len);
                        total += len;

                        // Published for every 32 KiB chunk; onProgressUpdate throttles what is
                        // forwarded.
                        publishProgress(total, max);
                    }
                    // Flushing before setting true makes a failed final write land in the
                    // IOException handler.
                    dstBuff.flush();
                    rtCode = true;
                } catch (FileNotFoundException e) {
                    Log.e("Yandex.java", e.toString());
                    rtCode = false;
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("Yandex.java", e.toString());
                    rtCode = false;
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e2) {
                    Log.e("Yandex.java", e2.toString());
                    rtCode = false;
                    errorCode = 999;
                    errorString = e2.getMessage();
                } finally {
                    // Each close has its own try, so one failure cannot skip the rest. The
                    // buffered output is closed before the descriptor it writes into.
                    try {
                        if (srcBuff != null) {
                            srcBuff.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (dstBuff != null) {
                            dstBuff.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (pFD != null) {
                            pFD.close();
                        }
                    } catch (Exception e) {
                    }
                }
                return rtCode;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    // Progress is stored on every update, even when no report is sent.
                    task.taskInfo.progress = curProcess;
                    // A report is sent after more than 1% of the total or more than 512 KiB since
                    // the last one. For 10,485,760 bytes, 1% is about 104,858, so one goes out
                    // every 4 chunks (131,072). For 100 MiB the 512 KiB rule fires first, every
                    // 17th chunk.
                    if ((curProcess - lastProcess) > (values[1] * 0.01) || (curProcess - lastProcess) > (512 * 1024)) {
                        sendOnTaskProcess(task.taskInfo, values[1],curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG)Log.d("Yandex.java", "----- [executeCopyTask] onPostExecute start ------");
                if(DBG)Log.d("Yandex.java", "  fileName = "   + task.taskInfo.getFileName());
                if(DBG)Log.d("Yandex.java", "  status = "     + task.taskInfo.getStatus());
                if(DBG)Log.d("Yandex.java", "  cachePath = "  + cachePath);
                if(DBG)Log.d("Yandex.java", "  dstFilePath = "+ task.taskInfo.getDstPath());
                if(DBG)Log.d("Yandex.java", "----- [executeCopyTask] onPostExecute end ------");

                // Cleared before the status checks, so a finished task never keeps a completed
                // AsyncTask.
                task.copyOperation = null;

                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        // A final size/size report, because the last throttled update may have
                        // been skipped.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size,task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }

            }
        };

        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    @Override
    void onNetworkConnection() {//try to execute current task when network is restored
        // The state checks and the restart run on the main thread.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() &&
                        !mCurTask.isRunning() &&  !mCurTask.isGetPermission()) {
                    // The try counter is reset, so a task resumed after reconnection starts with a
                    // full retry budget.
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }


}
