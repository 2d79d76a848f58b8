package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home cloud download flow: verify an existing destination or cached copy by hash, download into a
 * temp file otherwise, then move it to the destination. Callers re-check the task's cancel and
 * pause state at each step, because the user can stop the task while background work is still
 * running.
 */
public class HomeCloud extends CloudBase {
    private final static boolean DBG = MgrLog.DBG;

    /**
     * A single thread runs every hashing and move AsyncTask in this class, so they run one at a
     * time in submission order.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private HomeCloudIOTask mCurTask = null;

    /**
     * Hashes the file already at the destination path. If it matches cacheData.md5, the task
     * completes without copying; otherwise the cached file is copied in.
     */
    private void executeCheckDownLoad(final HomeCloudIOTask task,
                                      final CacheData cacheData) {
        task.executeCheckDownloadOperation =
                new AsyncTask<Void, Long, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... none) {
                        File dstFile = new File(task.taskInfo.getDstPath());
                        Log.d("HomeCloud.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                        // Stays false when the destination is missing, so a missing destination
                        // always falls through to the cache copy.
                        boolean checkResult=false;
                        String md5 = null;
                        if (dstFile.exists()) {
                            DigestInputStream dis = null;
                            try {
                                // The digest is SHA-512 even though the variable is named md5.
                                // cacheData.md5 must hold a hex string from the same algorithm and
                                // byteArrayToHex format, or nothing ever matches.
                                MessageDigest md = MessageDigest.getInstance("SHA-512");
                                dis = new DigestInputStream(new FileInputStream(dstFile), md);
                                int size = 256 * 1024;
                                byte[] buff = new byte[size];

                                while (dis.read(buff) > 0) {
                                    // Breaking early leaves a digest of only part of the file.
                                    // AsyncTask does not call onPostExecute after cancel(), so
                                    // that partial result is never acted on.
                                    if (isCancelled()) {
                                        if (DBG) Log.d("HomeCloud.java", "222");
                                        break;
                                    }
                                }

                                byte[] messageDigest = dis.getMessageDigest().digest();
                                md5 = byteArrayToHex(messageDigest);
                                if (DBG) Log.d("HomeCloud.java", "md5:" + md5);
                            } catch (NoSuchAlgorithmException e) {
                                Log.e("HomeCloud.java", "NoSuchAlgorithmException:" + e.toString());
                            } catch (IOException e) {
                                Log.e("HomeCloud.java", "IOException:" + e.toString());
                            } catch (Exception e) {
                                Log.e("HomeCloud.java", "Exception:" + e.toString());
                            } finally {
                                try {
                                    // If the stream was never opened, dis is null here and the
                                    // empty catch absorbs the resulting exception.
                                    dis.close();
                                } catch (Exception e) {
                                }
                            }
                            // An empty or null stored hash never matches, so a missing hash forces
                            // the copy path. A hashing failure leaves md5 null, which also fails
                            // the match.
                            if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                                checkResult = true;
                            }
                        }
                        return checkResult;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (DBG) Log.d("HomeCloud.java", "executeCheckDownLoad result:" + result);
                        task.executeCheckDownloadOperation = null;
                        // The user may have cancelled or paused while hashing ran; the task must
                        // then stay as it is.
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        if (result) {
                            // Reports the full size as done, since the destination already holds
                            // the same content.
                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                            task.setStatus(5, true);
                            startNewTask(task);
                        } else {
                            executeCopyTask(task, cacheData.cachePath);
                        }
                    }
                };
        task.executeCheckDownloadOperation.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Checks that the cached file exists and still matches its stored hash. On a match it is
     * copied to the destination; otherwise the file is fetched from the home cloud.
     */
    private void executeDownLoad(final HomeCloudIOTask task,
                                      final CacheData cacheData) {
        task.executeDownloadOperation =
                new AsyncTask<Void, Long, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... none) {
                        boolean checkResult=false;
                        // A null, empty or missing cache path skips hashing and goes straight to a
                        // network download.
                        if(cacheData.cachePath != null && cacheData.cachePath.length()>0 && new File(cacheData.cachePath).exists())
                        {
                            Log.d("HomeCloud.java","executeDownLoad cacheData.cachePath:"+cacheData.cachePath + " time:"+new Date(System.currentTimeMillis()));
                            String md5 = null;
                            DigestInputStream dis = null;
                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-512");
                                dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                                int size = 256 * 1024;
                                byte[] buff = new byte[size];

                                // As in the destination check, a cancelled read only yields a
                                // partial digest that onPostExecute never receives.
                                while (dis.read(buff) > 0) {
                                    if (isCancelled()) {
                                        break;
                                    }
                                }

                                byte[] messageDigest = dis.getMessageDigest().digest();
                                md5 = byteArrayToHex(messageDigest);
                                if (DBG) Log.d("HomeCloud.java", "md5:" + md5);

                            } catch (NoSuchAlgorithmException e) {
                                Log.e("HomeCloud.java", e.toString());
                            } catch (IOException e) {
                                Log.e("HomeCloud.java", e.toString());
                            } catch (Exception e) {
                                Log.e("HomeCloud.java", e.toString());
                            } finally {
                                try {
                                    dis.close();
                                } catch (Exception e) {
                                }
                            }
                            if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                                checkResult = true;
                            }
                        }
                        return checkResult;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        Log.d("HomeCloud.java", "executeDownLoad result:" + result+ " time:"+new Date(System.currentTimeMillis()));
                        task.executeDownloadOperation = null;
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        if (result) {
                            executeCopyTask(task, cacheData.cachePath);
                        } else {
                            executeDownloadFile(task);
                        }
                    }
            };
        task.executeDownloadOperation.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Downloads into the temp path. The listener callbacks post their state changes to the main
     * thread, so the task is only mutated there.
     */
    private void executeDownloadFile(final HomeCloudIOTask task) {
        if (DBG) Log.d("HomeCloud.java", "executeDownloadFile start time:"+new Date(System.currentTimeMillis()));

        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("HomeCloud.java", "----- [executeDownLoadTask] connectClient.downloadAsync() start ------");
            Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("HomeCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("HomeCloud.java", "----- [executeDownLoadTask] connectClient.downloadAsync() end ------");
        }
        Log.d("HomeCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        String deviceId = task.taskInfo.getDeviceId();
        if (DBG) Log.d("HomeCloud.java", "deviceId=" + task.taskInfo.getDeviceId());
        final long startTime=System.currentTimeMillis();
        task.downloadOperation = HomeCloudManager.getInstance().download(task.context,
                deviceId,
                constTmpFile,
                task.taskInfo.fileId,
                task.taskInfo.size,
                task.getGroup().isExternalSdcard() ,
                task.taskInfo.fileName,
                new HomeCloudManager.HomeCloudDownloadOpertationListener() {
                    long curProcess = 0;
                    long lastProcess = 0;
                    long curTime = 0;
                    long usedTime = 0;
                    long speed = 0;
                    // Starting from the download's start time makes the first speed sample cover
                    // the time since the request began.
                    long lastTime=startTime;

                    @Override
                    public void onDownloadCompleted() {
                        if (DBG) Log.d("HomeCloud.java", "----- [executeDownLoadTask] onDownloadCompleted start ------ time:"+new Date(System.currentTimeMillis()));
                        if (DBG) Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                        if (DBG) Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                        if (DBG) Log.d("HomeCloud.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");

                        // Called on the listener's thread before the main-thread hop, so the
                        // full-size progress goes out even if the task was paused meanwhile.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.downloadOperation = null;
                                // A completed download resets the retry budget for this task.
                                task.taskInfo.setTryCounter(0);
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                File recFile = new File(task.taskInfo.getDstPath());
                                File recFileParent = recFile.getParentFile();
                                // On the external SD card, folders are created through
                                // createExternalSdcardFolders; elsewhere plain mkdirs is used.
                                if (!recFileParent.exists()) {
                                    if (task.getGroup().isExternalSdcard()){
                                        HomeCloud.this.createExternalSdcardFolders(recFileParent);
                                    } else {
                                        recFileParent.mkdirs();
                                    }
                                }

                                // Reads the temp path again rather than using constTmpFile,
                                // because onDownloadTaskInfo may have replaced it.
                                executeMoveTask(task, new File(task.taskInfo.getTmpPath()), recFile);
                            }
                        });

                    }

                    @Override
                    public void onDownloadFailed(final int errCode, final String errors) {
                        Log.e("HomeCloud.java", "onDownloadFailed  fileName = " + task.taskInfo.getFileName());
                        Log.e("HomeCloud.java", "onDownloadFailed  status = " + task.taskInfo.getStatus());
                        Log.e("HomeCloud.java", "onDownloadFailed  fileId = " + task.taskInfo.getFileId());
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.downloadOperation = null;
                                if (task.isCancel() || task.isPause())
                                {
                                    // Pausing or cancelling drops any retries in progress, so a
                                    // resumed task starts again with a fresh count.
                                    task.taskInfo.setTryCounter(0);
                                    return;
                                }

                                if (DBG) Log.d("HomeCloud.java", "onDownloadFailed errCode:" + errCode);
                                if (isNetworkConnected(task.context)) {
                                    // retry up to three times on a general error
                                    if (hcErrorCovert(errCode) == 999 && task.taskInfo.tryCounter < 3) {
                                        if (DBG) Log.d("HomeCloud.java", "onDownloadFailed tryCounter:" + task.taskInfo.tryCounter);
                                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                                        // The retry re-runs mCurTask, not this listener's task.
                                        // When mCurTask is null, the failure is reported instead.
                                        // With the counter starting at 0, retries run at counts 0,
                                        // 1 and 2, and the fourth failure is reported.
                                        if (mCurTask != null) {
                                            if (DBG) Log.d("HomeCloud.java", "onDownloadFailed try again!");
                                            mCurTask.resume();
                                            executeTask(mCurTask, true);
                                            return;
                                        }
                                    }
                                }
                                // From here on the failure is final: the counter is cleared and
                                // the error is recorded on the task.
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errCode);
                                task.taskInfo.setErrorMsg(errors);
                                task.setStatus(6, true);

                                // Only a fatal error discards the partial temp file and removes
                                // the whole group. Other errors keep the temp file and group in
                                // place.
                                if (isFatalError(errCode)) {
                                    File file = new File(task.taskInfo.getTmpPath());
                                    boolean isSuccess = false;
                                    if (task.getGroup().isExternalSdcard()){
                                        DocumentFile fileSdcard = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getAbsolutePath());
                                        isSuccess = fileSdcard.delete();
                                    } else {
                                        isSuccess = file.delete();
                                    }
                                    if (DBG) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });

                    }

                    @Override
                    public void onDownloadProgress(final long progress) {
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }
                                curProcess = progress;
                                curTime = System.currentTimeMillis();

                                task.taskInfo.progress = curProcess;
                                mCurTask.taskInfo.progress = curProcess;
                                // report only after 1% of the size or 512 KB have arrived
                                if ((curProcess - lastProcess) > task.taskInfo.size * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
                                    usedTime = curTime - lastTime;

                                    // When two reports land in the same millisecond, usedTime is 0
                                    // and the previous speed is kept to avoid dividing by zero.
                                    if (usedTime != 0) {
                                        // Integer bytes per millisecond. For example, 614400 bytes
                                        // over 1200 ms gives 512.
                                        speed = (curProcess - lastProcess) / usedTime;
                                    }
                                    task.taskInfo.speed = speed;
                                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);

                                    lastProcess = curProcess;
                                    lastTime = curTime;
                                }
                            }
                        });
                    }

                    @Override
                    public void onDownloadTaskInfo(String downloadTmpPath) {
                        // Stores the temp path the manager actually uses and persists it, so the
                        // later move reads the right file.
                        task.taskInfo.setTmpPath(downloadTmpPath);
                        updateTaskInfo(task);
                    }
                });
    }

    /**
     * Moves the finished temp file to the destination, picking a free name if one is taken. A
     * rename is tried first, with copy and delete as the fallback.
     */
    private void executeMoveTask(final HomeCloudIOTask task, final File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode = 0;
            private String errorString = null;

            @Override
            protected Boolean doInBackground(File... params) {
                boolean result = true;
                destFile = params[0];
                if (destFile.exists()){
                    String newFileName = FileUtility.getNextAvailableFileName(destFile.getAbsolutePath());
                    destFile = new File(newFileName);
                    // Keeps asking for the next name until one does not exist, so an existing file
                    // is never overwritten.
                    while (destFile.exists()) {
                        newFileName = FileUtility.getNextAvailableFileName(destFile.getAbsolutePath());
                        destFile = new File(newFileName);
                    }
                    Log.d("HomeCloud.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    MsgObj.FileObj copyFileObj[] = task.taskInfo.getCopyfile();
                    if(copyFileObj != null) {
                        for (MsgObj.FileObj tmp : copyFileObj) {
                            // Copy entries for this file id take the new name so they match the
                            // file on disk.
                            if (tmp.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("HomeCloud.java", "executeMoveTask equals");
                                tmp.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // Set before the rename so the cache save in onPostExecute records the final path,
                // even when a new name was chosen.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess = false;
                if (task.getGroup().isExternalSdcard()){
                    DocumentFile fileSdcard = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    // On the external SD card the rename goes through the helper's DocumentFile
                    // and is given only the target name.
                    renameSuccess = fileSdcard.renameTo(destFile.getName());
                } else {
                    renameSuccess = oriFile.renameTo(destFile);
                }

                if (DBG) Log.d("HomeCloud.java", "executeMoveTask renameSuccess:" + renameSuccess);
                // fall back to copy and delete when the rename fails
                if (!renameSuccess) {
                    boolean copySuccess = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                    // Only a failed copy is an error. A failed delete of the temp file is logged
                    // and ignored, and the move still succeeds.
                    if (copySuccess) {
                        try{
                            boolean isDelete = false;
                            if (task.getGroup().isExternalSdcard()){
                                DocumentFile deleteFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = deleteFile.delete();
                            } else {
                                isDelete =  oriFile.delete();
                            }
                            if (DBG) Log.d("HomeCloud.java", "executeMoveTask isDelete:" + isDelete);
                        }catch (Exception e){
                        }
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
                if (DBG) Log.d("HomeCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                if (DBG) Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                if (DBG) Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                if (DBG) Log.d("HomeCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                // destFile stays null when doInBackground did not get to run.
                if (destFile != null)
                    if (DBG) Log.d("HomeCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                if (DBG)
                    Log.d("HomeCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                if (DBG) Log.d("HomeCloud.java", "----- [executeMoveTask] onPostExecute end ------");

                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (DBG) Log.d("HomeCloud.java", " result:" + result);

                if (result) {
                    // The cache entry gets the file name held before the update below, while its
                    // path is the final destination path.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(),
                            task.taskInfo.getTaskId(),
                            task.taskInfo.getFileId(),
                            task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(),
                            task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName(),
                            task.getGroup().isExternalSdcard());
                    // From here on the task carries the name actually written, which may differ
                    // from the remote name after a collision.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new File[]{dstFile});
    }
}
