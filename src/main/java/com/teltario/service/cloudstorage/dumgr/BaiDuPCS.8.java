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

public class BaiDuPCS extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    /**
     * A single thread runs every move and copy task here, so one task's check for a free
     * destination name and its write never overlap another's.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Codes 3, 5, 108, 201, 202, 203 and 209 give 0, code 2 gives 2, and every other code gives 1.
     */
    private int isRemovedByErrorCode(int code) {
        Log.d("BaiDuPCS.java", "isRemovedByErrorCode errorCode:" + code);
        switch (code) {
            case 2:
                return 2;
            case 3:
                return 0;
            case 5:
                return 0;
            case 108:
                return 0;
            case 201:
                return 0;
            case 202:
                return 0;
            case 203:
                return 0;
            case 209:
                return 0;
            default:
                return 1;
        }
    }

    // Maps a Baidu PCS error code to the service's own error code.
    public static int parseErrMsg(int errCode) {
        switch (errCode) {
            case 3:
                return 202;
            case 4:
            case 5:
            case 6:
            case 403:
            case 31041:
            case 31042:
            case 31043:
            case 31044:
            case 31045:
            case 31046:
            case 31064:
            case 31110:
            case 31113:
            case 31114:
            case 31211:
                return 108;
            case 110:
            case 111:
                // 110 and 111 map to the same value as 401 and 407 below.
                return 2;
            case 400:
            case 406:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
            case 416:
                return 5;
            case 401:
            case 407:
                return 2;
            case 404:
                return 104;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
                return 205;
            case 31001:
            case 31002:
            case 31003:
            case 31021:
            case 31022:
                return 205;
            case 31023:
            case 31024:
                return 5;
            case 31025:
                return 205;
            case 31061:
                return 105;
            case 31062:
                return 6009;
            case 31063:
                return 103;
            case 31065:
                return 5;
            case 31066:
                return 104;
            case 31067:
            case 31068:
            case 31069:
            case 31070:
            case 31071:
            case 31072:
            case 31073:
            case 31081:
            case 31082:
            case 31083:
            case 31101:
            case 31102:
            case 31103:
                return 205;
            case 31079:
            case 31202:
            case 31206:
                return 104;
            case 31111:
            case 31112:
                return 5;
            case 31141:
                return 205;
            case 31201:
            case 31203:
            case 31204:
            case 31205:
                return 5;
            case 31207:
            case 31208:
                return 5;
            case 31209:
            case 31210:
                return 205;
            case 31212:
            case 31213:
            case 31214:
            case 31215:
            case 31216:
            case 31217:
                return 205;
            case 31218:
                return 3;
            case 31219:
                return 301;
            case 31220:
                return 302;
            case 31298:
            case 31299:
                return 205;
        }
        // Any code not listed above, including unknown codes, maps to 999.
        return 999;
    }

    /**
     * Moves oriFile to a free name beside dstFile. Rename is tried first, and copy-then-delete is
     * used when the rename fails.
     */
    private void executeMoveTask(final BaiDuPCSIOTask task, final File oriFile, final File dstFile) {
        new AsyncTask<File, Void, Boolean>() {

            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File[] params) {
                destFile = params[0];

                if (destFile.exists()) {
                    // pick the next free name beside the existing destination
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    // The next available name may itself be taken, so the search repeats until a
                    // name is free.
                    while(destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("BaiDuPCS.java", "executeMoveTask destFile.getName():" + destFile.getName());

                    MsgObj.FileObj[] folderObj = task.taskInfo.getCopyfile();
                    if (folderObj != null) {
                        for (MsgObj.FileObj mFile : folderObj) {
                            // Entries with a non-empty id are matched on their id. Entries without
                            // one are matched on their full path, compared against the task's file
                            // id.
                            if (mFile.getFileId() != null && mFile.getFileId().length() != 0) {
                                if (mFile.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask fileId equals");
                                    mFile.setFileName(destFile.getName());
                                }
                            } else {
                                if (mFile.getFullPath().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask fullPath  equals");
                                    mFile.setFileName(destFile.getName());
                                }
                            }
                        }
                        // The matching entry now carries the renamed file name, so the copy list
                        // agrees with the name written to disk.
                        task.taskInfo.setCopyfile(folderObj);
                    }
                }

                // dstPath is set before the rename is tried, so it holds the chosen name even if
                // the move fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean renameSuccess = false;

                if (task.getGroup().isExternalSdcard()) {
                    DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    // Only the name is passed on the SAF path, while File.renameTo below takes the
                    // full destination File.
                    renameSuccess = docFile.renameTo(destFile.getName());
                } else {
                    renameSuccess = oriFile.renameTo(destFile);
                }

                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask renameSuccess:" + renameSuccess);
                // A failed rename has two fallbacks. An empty file is simply created at the
                // destination, and anything else is copied and then the source is deleted.
                if (!renameSuccess) {
                    if (task.taskInfo.size == 0) {
                        try {
                            destFile.createNewFile();
                            renameSuccess = true;
                        } catch (IOException e) {
                            Log.e("BaiDuPCS.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                            return false;
                        }
                    } else {
                        boolean copySuccess = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                        if (copySuccess) {
                            renameSuccess = true;
                            try {
                                boolean isDelete;
                                if (task.getGroup().isExternalSdcard()) {
                                    DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                    isDelete = docFile.delete();
                                } else {
                                    isDelete = oriFile.delete();
                                }
                                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask isDelete:" + isDelete);
                            } catch (Exception e) {}
                        } else {
                            renameSuccess = false;
                            errorCode = 206;
                            errorString = "copy error!";
                        }
                    }
                }

                return renameSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("BaiDuPCS.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
                    Log.d("BaiDuPCS.java", "  errorString = " + errorString);
                    Log.d("BaiDuPCS.java", "  task.isCancel()=" + task.isCancel() + " task.isPause()=" + task.isPause());
                    Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // When the task was cancelled or paused, no status is set, even though the file
                // may already have been moved.
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask result:" + result);

                if (result) {

                    // The cache entry is saved before the file name is updated below, so it
                    // receives the name held before this move.
                    if (task.taskInfo.size != 0) {
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                                task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                                task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(),
                                task.getGroup().isExternalSdcard());
                    }

                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);

                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }

        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies a file from cachePath to the task's dstPath. It first checks free space, then picks a
     * free destination name, creates the target through SAF on the external card, and streams the
     * data in 32 KiB chunks.
     */
    private void executeCopyTask(final BaiDuPCSIOTask task, final String cachePath) {

        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Shifting right by 10 gives whole KiB, rounded down: 1,500,000 bytes becomes
                // 1464. A file under 1024 bytes becomes 0 and passes whenever the available space
                // is not negative.
                long fileSizeKB = task.taskInfo.size >> 10;
                long storageSpaceKB = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (fileSizeKB > storageSpaceKB) {
                    Log.e("BaiDuPCS.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }

                boolean result = false;
                ParcelFileDescriptor pfd = null;

                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                if (dstFile.exists()) {
                    // pick the next free name beside the existing destination
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    // The next available name may itself be taken, so the search repeats until a
                    // name is free.
                    while(dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("BaiDuPCS.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

                    MsgObj.FileObj[] folderObj = task.taskInfo.getCopyfile();
                    if (folderObj != null) {
                        for (MsgObj.FileObj mFile : folderObj) {
                            if (mFile.getFileId() != null && mFile.getFileId().length() != 0) {
                                if (mFile.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask fileId equals");
                                    mFile.setFileName(dstFile.getName());
                                }
                            } else {
                                if (mFile.getFullPath().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask fullPath equals");
                                    mFile.setFileName(dstFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(folderObj);
                    }
                }
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                // Unlike the move path, the file name is updated here in the background step,
                // before the data is copied.
                task.taskInfo.setFileName(dstFile.getName());

                DocumentFile docFile = null;
                File parentFile = dstFile.getParentFile();
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask mimeType:" + mimeType);
                            docFile = parentDocFile.createFile(mimeType, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask createFile mimeType:" + mimeType);
                            DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            docFile = parentDocFile.createFile(mimeType, dstFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());

                        // The document provider may create the file under a different name than
                        // requested. In that case dstPath is rewritten to the name actually
                        // created, and updateTaskInfo is called with the task.
                        if (!docFile.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath()
                                    + File.separator + docFile.getName());
                            Log.d("BaiDuPCS.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("BaiDuPCS.java", "executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    // The result of mkdirs is ignored. If the folder still does not exist, opening
                    // the output below fails and ends as 104.
                    parentFile.mkdirs();
                }

                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;

                try {
                    inBuff = new BufferedInputStream(new FileInputStream(srcFile));

                    // On the external card, the data is written through the document's descriptor.
                    // dstFile then only supplies names and paths.
                    if (task.getGroup().isExternalSdcard()) {
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    byte[] buffer = new byte[32 * 1024];
                    int len = -1;
                    long process = 0L;
                    // The progress total is the cache file's length, not taskInfo.size.
                    long maxProcess = srcFile.length();

                    // The loop also stops once this AsyncTask is cancelled.
                    while ((len = inBuff.read(buffer)) != -1 && !isCancelled()) {
                        outBuff.write(buffer, 0, len);
                        process += len;
                        publishProgress(process, maxProcess);
                    }

                    outBuff.flush();
                    result = true;

                } catch (FileNotFoundException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    if (inBuff != null) {
                        try {
                            inBuff.close();
                        } catch (Exception e) {}
                    }
                    if (outBuff != null) {
                        try {
                            outBuff.close();
                        } catch (Exception e) {}
                    }
                    // The descriptor is closed after the stream that writes through it.
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {}
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                curProcess = values[0];
                if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);

                task.taskInfo.progress = curProcess;

                // Reports only when progress has moved more than 1% of the total or more than 512
                // KiB since the last report. For 100 MiB, 1% is about 1 MiB, so the 512 KiB limit
                // applies: 17 chunks of 32 KiB (557,056 bytes) are needed to pass it. For a 1 MiB
                // file, 1% is about 10 KiB, so every chunk is reported.
                if ((curProcess - lastProcess) > (values[1] * 0.01) || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  cachePath = " + cachePath);
                    Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                // copyOperation is cleared before the cancel and pause check, so it is released in
                // every case.
                task.copyOperation = null;

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // This sends a final report of size over size, because the throttled updates
                    // above may never have reached the full total.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
}
