package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.exceptions.WebdavException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Transfer backend built on the Yandex Disk client. Every step of a task (checksum check,
 * download, then copy or move) is an AsyncTask queued on one executor, so the steps run one after
 * another.
 */
public class Yandex extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private Context mContext = null;

    private YandexIOTask mCurTask;

    /**
     * A single thread means queued AsyncTasks run strictly in submission order and never overlap,
     * so a task's next step only runs after the previous one has been submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Checks whether the file already at the destination matches the cached checksum;
     * if so the task is completed, otherwise the cached file is copied.
     */
    private void executeCheckDownLoad(YandexIOTask task, CacheData cacheData) {
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voidX) {
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("Yandex.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                if (dstFile.exists()) {
                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(dstFile), md);
                        byte[] bytes = new byte[256 * 1024];
                        // On cancel the loop stops early, so the digest covers only the bytes read
                        // so far and is compared as is.
                        while (dis.read(bytes) > 0) {
                            if(this.isCancelled()) {
                                if(DBG) Log.d("Yandex.java", "222");
                                break;
                            }
                        }
                        md = dis.getMessageDigest();
                        byte[] mds = md.digest();
                        md5 = byteArrayToHex(mds);
                        if(DBG) Log.d("Yandex.java", "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("Yandex.java", "NoSuchAlgorithmException:" + e.toString());
                    } catch (IOException e) {
                        Log.e("Yandex.java", "IOException:" + e.toString());
                    } catch(Exception e) {
                        Log.e("Yandex.java", "Exception:" + e.toString());
                    } finally {
                        try {
                            // dis is still null if getInstance or opening the file threw; the
                            // exception from close is swallowed here.
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    // A null or empty cached checksum never matches, so the cached file is copied
                    // instead of trusting the destination.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("Yandex.java", "executeCheckDownLoad result:" + result);
                // The reference is cleared first, so a pause or cancel arriving now finds no
                // running check; a paused or cancelled task starts no next step.
                task.executeCheckDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        // Reports full size as processed before starting the next task, so
                        // listeners see 100% even though nothing was transferred.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        executeCopyTask(task, cacheData.cachePath);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Uses the cached file when its checksum matches, otherwise downloads the file.
     */
    private void executeDownLoad(YandexIOTask task, CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voidX) {
                // Without a cache path or cached file, the result is false and the file is
                // downloaded.
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && new File(cacheData.cachePath).exists()) {
                    Log.d("Yandex.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] bytes = new byte[256 * 1024];
                        while (dis.read(bytes) > 0) {
                            if (isCancelled()) {
                                break;
                            }
                        }
                        md = dis.getMessageDigest();
                        byte[] mds = md.digest();
                        md5 = byteArrayToHex(mds);
                        if(DBG) Log.d("Yandex.java", "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("Yandex.java", e.toString());
                    } catch (IOException e) {
                        Log.e("Yandex.java", e.toString());
                    } catch(Exception e) {
                        Log.e("Yandex.java", e.toString());
                    } finally {
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    // Same rule as the destination check: an empty cached checksum always forces a
                    // fresh download.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("Yandex.java", "executeDownLoad result:" + result);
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

    private void executeDownloadFile(YandexIOTask task) {
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if(DBG) {
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("Yandex.java", "  size = " + task.taskInfo.getSize());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("Yandex.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("Yandex.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;

            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(Void... voidX) {
                boolean result = false;
                YandexTransportClient connectClient = null;
                try {
                    DocumentFile docFile = null;
                    File parentFile = constTmpFile.getParentFile();
                    // external storage file, create directory first
                    if(task.getGroup().isExternalSdcard()) {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            // create file for downloaded data
                            DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("Yandex.java", "executeDownloadFile mimeType:" + mimeType);
                            docFile = parentDocFile.createFile(mimeType, constTmpFile.getName());
                        } else {
                            if (!constTmpFile.exists()) {
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if(DBG) Log.d("Yandex.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                docFile = parentDocFile.createFile(mimeType, constTmpFile.getName());
                            } else {
                                docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                            }
                        }
                        if(DBG) Log.d("Yandex.java", "executeDownloadFile docFile.getName():" + docFile.getName()
                            + ", constTmpFile.getName():" + constTmpFile.getName());
                        // The DocumentFile returned by createFile can carry a different name than
                        // requested; the tmp path is rewritten and saved so the later move and
                        // delete use the file that really exists.
                        if(!docFile.getName().equals(constTmpFile.getName())){
                            task.taskInfo.setTmpPath(
                                    constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("Yandex.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                    } else {
                        // A mkdirs failure is not checked here; it surfaces later as an exception
                        // from downloadFile.
                        if (!parentFile.exists())
                            parentFile.mkdirs();
                    }

                    Credentials credentials = new Credentials(task.getGroup().getAccountName(), task.getGroupToken());
                    // create client
                    connectClient = YandexTransportClient.getInstance(mContext, credentials);
                    if(task.getGroup().isExternalSdcard()) {
                        connectClient.downloadFile(task.taskInfo.getSrcPath(), docFile, new ProgressListener() {
                            public boolean hasCancelled() {
                                // Pause counts as cancel, so the client stops the transfer for
                                // both.
                                boolean isCanceled = task.isCancel() || task.isPause();
                                if(isCanceled) Log.d("Yandex.java", "executeDownloadFile hasCancelled");
                                return isCanceled;
                            }

                            public void updateProgress(long processed, long total) {
                                task.taskInfo.progress = processed;
                                // Progress is sent only after it advances by more than 1% of total
                                // or more than 512 KiB. For a 10 MB file 1% is 100 KB, so that
                                // limit fires first; for 100 MB, 1% is 1 MB, so the 512 KiB limit
                                // governs.
                                if (processed - lastProcess > total * 0.01 || processed - lastProcess > 512 * 1024) {
                                    sendOnTaskProcess(task.taskInfo, total, processed);
                                    lastProcess = processed;
                                }
                            }
                        });
                    } else {
                        // download
                        connectClient.downloadFile(task.taskInfo.getSrcPath(), constTmpFile, new ProgressListener() {
                            // is canceled
                            public boolean hasCancelled() {
                                boolean isCanceled = task.isCancel() || task.isPause();
                                if(isCanceled) Log.d("Yandex.java", "executeDownloadFile hasCancelled");
                                return isCanceled;
                            }

                            public void updateProgress(long processed, long total) {
                                task.taskInfo.progress = processed;
                                if (processed - lastProcess > total * 0.01 || processed - lastProcess > 512 * 1024) {
                                    sendOnTaskProcess(task.taskInfo, total, processed);
                                    lastProcess = processed;
                                }
                            }
                        });
                    }
                    result = true;
                } catch (IOException e) {
                    Log.e("Yandex.java", "IOException e.toString():" + e.toString());
                    errorCode = 206;
                } catch (WebdavException e) {
                    Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
                    errorCode = transformErrorCode(e);
                } catch (Exception e) {
                    Log.e("Yandex.java", "Exception e.toString():" + e.toString());
                    errorCode = 999;
                } finally {
                    // The client is shut down on every path, including failures.
                    if (connectClient != null) {
                        connectClient.shutdown();
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;
                    // Uses the same throttle as the listeners and shares lastProcess with them.
                    if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("Yandex.java","downloadOperation onCancelled");
                // A cancelled download starts its retry count from zero next time.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("Yandex.java","downloadOperation onPostExecute result:" + result);
                if(DBG) {
                    Log.d("Yandex.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("Yandex.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;
                // When the task was paused or cancelled meanwhile, nothing else is done and the
                // tmp file stays as it is.
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        task.taskInfo.setTryCounter(0);
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        File dstFile = new File(task.taskInfo.getDstPath());
                        // The destination folder must exist before the move; on SD card it is
                        // created through SAF, like the tmp folder.
                        File parentDstFile = dstFile.getParentFile();
                        if (!parentDstFile.exists()) {
                            if(task.getGroup().isExternalSdcard()) {
                                createExternalSdcardFolders(parentDstFile);
                            } else {
                                parentDstFile.mkdirs();
                            }
                        }
                        executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                    } else {
                        // isRemovedByErrorCode decides the outcome. 0 records the error, deletes
                        // the partial tmp file and drops the group. 2 records the error but keeps
                        // the tmp file. Any other value is treated as retryable.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
            				task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            File file = new File(task.taskInfo.getTmpPath());
                            boolean isSuccess = false;
                            if(task.getGroup().isExternalSdcard()){
                                DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getAbsolutePath());
                                isSuccess = docFile.delete();
                            } else {
                                isSuccess = file.delete();
                            }
                            if(DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if(isRemovedByErrorCode(errorCode) == 2){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
			                task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6,true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {
                            // Each retryable failure raises the counter. The task gives up once
                            // the network is down or after the 101st failure.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) Log.d("Yandex.java","downloadOperation tryCounter:" + task.taskInfo.tryCounter
                                + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                                task.taskInfo.setErrorCode(errorCode);
			                    task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            }else{
                                task.setStatus(6, false);
                                // The retry resumes the task held in mCurTask, not necessarily
                                // this task.
                                resume(mCurTask.taskInfo.taskId);
                            }
                        }
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

}
