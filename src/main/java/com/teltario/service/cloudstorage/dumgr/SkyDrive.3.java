package com.teltario.service.cloudstorage.dumgr;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
 * SkyDrive task handling. Copies each finished download from its cache file to the task's
 * destination, using the Storage Access Framework when the destination is on the external sdcard.
 */
public class SkyDrive extends CloudBase{
    private static final boolean DBG = MgrLog.DBG;
    // current running task
    private SkyDriveIOTask mCurTask;
    /**
     * A single thread, so copy tasks run one at a time in the order they are submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Copies cachePath to the task's destination in the background. Progress and the result are
     * delivered on the main thread through AsyncTask.
     */
    private void executeCopyTask(final SkyDriveIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;

            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean finished = false;
                // Shifting right by 10 divides the byte size by 1024 and drops the remainder, so
                // 1,049,600 bytes becomes 1025 and up to 1023 bytes go uncounted.
                long classMethodLevelLong = task.taskInfo.size >> 10;
                long availableSpaceLong = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (classMethodLevelLong > availableSpaceLong) {
                    Log.e("SkyDrive.java",
                            "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File cacheFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                // Each candidate name is fed back into getNextAvailableFileName until the path is
                // free, so an existing file is never overwritten.
                if (dstFile.exists()) {
                    String nextAvailableFileName = FileUtility.getNextAvailableFileName(dstFile
                            .getAbsolutePath());
                    dstFile = new File(nextAvailableFileName);
                    while (dstFile.exists()) {
                        nextAvailableFileName = FileUtility.getNextAvailableFileName(dstFile
                                .getAbsolutePath());
                        dstFile = new File(nextAvailableFileName);
                    }
                    Log.d("SkyDrive.java", "executeCopyTask dstFile.getName():"
                            + dstFile.getName());
                    MsgObj.FileObj copyfileObj[] = task.taskInfo.getCopyfile();
                    if (copyfileObj != null) {
                        for (MsgObj.FileObj fileObj : copyfileObj) {
                            // Copy entries with the same file id take the new name, so they follow
                            // the renamed destination.
                            if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "executeCopyTask equals");
                                }
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfileObj);
                    }
                }
                // Stored even when no rename happened, so taskInfo always holds the final path.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                File dstFileParent = null;
                DocumentFile docFile = null;

                dstFileParent = dstFile.getParentFile();
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!dstFileParent.exists()) {
                            // The folders are created first so that the parent's DocumentFile can
                            // be resolved before the file is created under it.
                            SkyDrive.this.createExternalSdcardFolders(dstFileParent);
                            final DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            String mime_type = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("SkyDrive.java", "executeCopyTask mimeType:" + mime_type);
                            }
                            docFile = parent.createFile(mime_type, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            String mime_type = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("SkyDrive.java", "executeCopyTask createFile mimeType:" + mime_type);
                            }

                            final DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            docFile = parent.createFile(mime_type, dstFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if (DBG) {
                            Log.d("SkyDrive.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());
                        }

                        // createFile may return a document whose name differs from the requested
                        // one. The stored path then follows the actual name and is persisted.
                        if (!docFile.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());

                            Log.d("SkyDrive.java", "dstPath change to: " + task.taskInfo.dstPath);
                            SkyDrive.this.updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        // On failure docFile can stay null. Opening the output below then throws,
                        // and the copy ends with error 999.
                        Log.e("SkyDrive.java","executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    dstFileParent.mkdirs();
                }

                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                ParcelFileDescriptor pfd = null;

                try {
                    inBuff = new BufferedInputStream(new FileInputStream(cacheFile));
                    // write to dst path
                    if (task.getGroup().isExternalSdcard()) {
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    byte[] buffer = new byte[32768];
                    int n = 0;
                    long process = 0;
                    // Progress is measured against the cache file length, not taskInfo.size.
                    long total = cacheFile.length();

                    // Cancellation is checked once per 32 KB chunk.
                    while ((n = inBuff.read(buffer)) != -1 && !isCancelled()) {
                        outBuff.write(buffer, 0, n);
                        process += n;

                        publishProgress(process, total);
                    }
                    outBuff.flush();

                    finished = true;
                } catch (FileNotFoundException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally{
                    // Each close has its own try, so one failing close does not skip the others.
                    // The descriptor is closed after the stream that wraps it.
                    try { if (inBuff != null) inBuff.close(); } catch (Exception e) { /* ignore exception */}
                    try { if (outBuff != null) outBuff.close(); } catch (Exception e) { /* ignore exception */}
                    try { if (pfd != null) pfd.close(); } catch (Exception e) { /* ignore exception */}
                }

                return finished;
            }
            @Override
            protected void onProgressUpdate(Long... values) {
                // While the task is cancelled or paused, progress is neither stored nor reported.
                if (task.isCancel() || task.isPause())
                    return;

                curProcess = values[0];
                task.taskInfo.progress = curProcess;

                // report progress after 1% of the total or 512 KB
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 524288L) {
                    // With a 10 MB total, 1% is about 102 KB and is reached first. With 100 MB,
                    // the 512 KB limit is reached first.
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  cachePath = " + cachePath);
                    Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared before the cancel/pause check, so a finished operation is never left
                // attached to the task.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // A final full-size report, because throttling may have skipped the last
                    // chunks.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                    // Update status to done
                    task.setStatus(5, true);
                    // The next task is started only after this one is marked done.
                    SkyDrive.this.startNewTask(task);
                } else {
                    // Error codes come from doInBackground: 3 for insufficient storage, 104 for
                    // file not found, 206 for other I/O errors, 999 for anything else.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }

        };
        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    private void executeDownLoadTask(SkyDriveIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("SkyDrive.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // The permission activity is launched for the first three requests, and the
                // counter is raised each time. On the fourth request the task fails with status 6
                // and its group is removed.
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);

                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent it = new Intent();
                    String packageName = task.context.getPackageName();
                    it.setClassName(packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // NEW_TASK allows the start from a context that is not an Activity. CLEAR_TASK
                    // clears any existing task of that activity first.
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    it.putExtras(bundle);
                    task.context.startActivity(it);
                } else {
                    task.setStatus(6, true);

                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("SkyDrive.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    @Override
    public void runDownload() {
        Log.d("SkyDrive.java", "runDownload");
        // Only a current task that is neither cancelled nor already running is resumed.
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }
}
