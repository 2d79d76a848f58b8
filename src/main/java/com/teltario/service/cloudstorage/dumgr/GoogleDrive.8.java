package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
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
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {
    
    private static final boolean DBG = MgrLog.DBG;

    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList   = new ArrayList<GoogleDriveTaskInfoGroup>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList   = new ArrayList<GoogleDriveTaskInfoGroup>();
    private GoogleDriveIOTask                mCurTask;

    /**
     * A single thread runs all move and copy tasks, one at a time and in the order they are
     * submitted.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Group of tasks that carries the token it was created with. The cloud type comes from the
     * enclosing GoogleDrive instance.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public GoogleDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, GoogleDrive.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }
    
    /**
     * Moves oriFile to dstFile, or to the next free name beside it, on mIOTaskExecutor. On success
     * the file is cached, the status is set to 5 and the next task is started. On failure error
     * 206 is recorded and the status is set to 6.
     */
    private void executeMoveTask(final GoogleDriveIOTask task, final File oriFile, final File dstFile) {

        new AsyncTask<File, Void, Boolean>() {

            private File destFile;
            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                int i;
                destFile = params[0];
                // On a name clash, getNextAvailableFileName is called repeatedly until it yields a
                // path that does not exist yet. Each copyfile entry with this task's file ID is
                // renamed so that later reports use the new name.
                if(destFile.exists()) {
                    String destFileName = destFile.getAbsolutePath();
                    destFileName = FileUtility.getNextAvailableFileName(destFileName);
                    destFile = new File(destFileName);
                    while (destFile.exists()) {
                        destFileName = destFile.getAbsolutePath();
                        destFileName = FileUtility.getNextAvailableFileName(destFileName);
                        destFile = new File(destFileName);
                    }
                    Log.d("GoogleDrive.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    int copyfileSize = 0;
                    if(null != copyfile) {
                        copyfileSize = copyfile.length;
                        for (i = 0; i < copyfileSize; i++) {
                            if(copyfile[i].getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("GoogleDrive.java", "executeMoveTask equals");
                                copyfile[i].setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess;
                if(task.getGroup().isExternalSdcard()) {
                    DocumentFile exFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    renameSuccess = exFile.renameTo(destFile.getName());
                } else {
                    renameSuccess = oriFile.renameTo(destFile);
                }
                if(DBG) Log.d("GoogleDrive.java", "executeMoveTask renameSuccess:"+renameSuccess);
                // If the rename fails (for example across storage volumes), the file is copied and
                // the source is then deleted.
                if (!renameSuccess) {
                    boolean success = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                    if(success) {
                        // A delete that fails or throws is ignored and the move still returns
                        // true. The file then remains at both the old and the new path.
                        try {
                            boolean isDelete;
                            if(task.getGroup().isExternalSdcard()) {
                                DocumentFile exFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = exFile.delete();
                            } else {
                                isDelete = oriFile.delete();
                            }
                            if (DBG) Log.d("GoogleDrive.java", "executeMoveTask isDelete:"+isDelete);
                        } catch (Exception e) {

                        }  
                        return true;
                    } else {
                        // The error fields are volatile because doInBackground writes them and
                        // onPostExecute reads them on the main thread.
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if(destFile!=null)
                        Log.d("GoogleDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
                    Log.d("GoogleDrive.java", "  errorString = " + errorString);
                    Log.d("GoogleDrive.java", "  task.isCancel():"+task.isCancel()+" task.isPause():"+task.isPause());
                    Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // When the task is cancelled or paused, no status is set and no next task is
                // started. The task keeps whatever state cancel or pause gave it.
                if(task.isCancel() || task.isPause()) {
                    return;
                }

                if(DBG) Log.d("GoogleDrive.java", "executeMoveTask result:"+result);
                if (result) {
                    // The cache entry receives the file name as it was before the setFileName call
                    // below changes it to destFile's name.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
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
     * Copies the file at cachePath to the task's dstPath on mIOTaskExecutor. The copy is refused
     * up front when the size check against free space fails, and progress is reported as bytes are
     * written.
     */
    private void executeCopyTask(final GoogleDriveIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // The size is shifted right by 10 (divided by 1024) before it is compared with
                // getAvailSpace, so a 5,242,880-byte file is checked as 5120. Shift binds tighter
                // than '>', so no extra parentheses are needed.
                if (task.taskInfo.size >> 10 > (getAvailSpace(task.context, task.taskInfo.dstPath))) {
                    Log.e("GoogleDrive.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                } else {
                    int i ;
                    String dstFileName;
                    File srcFile = new File(cachePath);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    // Same collision handling as in executeMoveTask: step to the next available
                    // name until it is free, then rename the matching copyfile entries.
                    if (dstFile.exists()) {
                        dstFileName = dstFile.getAbsolutePath();
                        dstFileName = FileUtility.getNextAvailableFileName(dstFileName);
                        dstFile = new File(dstFileName);
                        while (dstFile.exists()) {
                            dstFileName = dstFile.getAbsolutePath();
                            dstFileName = FileUtility.getNextAvailableFileName(dstFileName);
                            dstFile = new File(dstFileName);
                        }
                        Log.d("GoogleDrive.java", "executeCopyTask dstFile.getName():"+dstFile.getName());
                        MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                        int copyfileSize = 0;
                        if(null != copyfile) {
                            copyfileSize = copyfile.length;
                            for (i = 0; i < copyfileSize; i++) {
                                if(copyfile[i].getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("GoogleDrive.java", "executeCopyTask equals");
                                    copyfile[i].setFileName(dstFile.getName());
                                }
                            }
                            task.taskInfo.setCopyfile(copyfile);
                        }
                    }
                    task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                    // dstPath and fileName are set before any data is written, so progress and
                    // error reports already use the final name.
                    task.taskInfo.setFileName(dstFile.getName());

                    DocumentFile exFile = null;
                    File parentFile = dstFile.getParentFile();
                    if (task.getGroup().isExternalSdcard()) {
                        try {
                            //parentFile is nonexistent
                            if (!parentFile.exists()) {
                                // Missing parent folders are created first, because a SAF document
                                // can only be created inside an existing folder.
                                createExternalSdcardFolders(parentFile);
                                DocumentFile expFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                String mime = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("GoogleDrive.java", "executeCopyTask mimeType:"+mime);
                                exFile = expFile.createFile(mime, dstFile.getName());
                            } else {
                                if (!dstFile.exists()) {
                                    String mime = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG) Log.d("GoogleDrive.java", "executeCopyTask createFile mimeType:"+mime);
                                    DocumentFile expFile = SAFUtils.getSAFUtilsInstance()
                                            .getDocFileFromPath(parentFile.getAbsolutePath());
                                    exFile = expFile.createFile(mime, dstFile.getName());
                                } else {
                                    exFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                                }
                            }
                            if (DBG) Log.d("GoogleDrive.java", "executeCopyTask docFile.getName():"+exFile.getName()+", dstFile.getName():"+dstFile.getName());

                            // the document provider may have picked another name for the new file
                            if (!exFile.getName().equals(dstFile.getName())) {
                                task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + exFile.getName());
                                Log.d("GoogleDrive.java", "dstPath change to: " + task.taskInfo.dstPath);
                                updateTaskInfo(task);
                            }
                        } catch (Exception e) {
                            Log.e("GoogleDrive.java", "executeCopyTask Exception:"+e.toString());
                        }
                    } else {
                        // A false result from mkdirs, including for an existing folder, is not
                        // checked. Opening the FileOutputStream fails later if the folder is
                        // really missing.
                        parentFile.mkdirs();
                    }

                    BufferedInputStream inBuff = null;
                    BufferedOutputStream outBuff = null;
                    ParcelFileDescriptor pfd = null;
                    boolean success = false;

                    try {
                        inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                        // Files on external SD cards are written through a "rw" descriptor on the
                        // DocumentFile's Uri. Other destinations are written directly through the
                        // File.
                        if (task.getGroup().isExternalSdcard()) {
                            pfd = task.context.getContentResolver().openFileDescriptor(exFile.getUri(), "rw");
                            outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        } else {
                            outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                        }
                        byte[] buffer = new byte[32768];
                        long byteProcess = 0;
                        long length = srcFile.length();
                        int len;
                        // The loop also stops once the AsyncTask is cancelled. A cancelled
                        // AsyncTask gets onCancelled instead of onPostExecute, so the success
                        // value set below is then never reported.
                        while ((len = inBuff.read(buffer)) != -1 && !isCancelled()) {
                            outBuff.write(buffer, 0, len);
                            byteProcess += len;
                            publishProgress(byteProcess, length);
                        }
                        outBuff.flush();
                        success = true;
                    } catch (FileNotFoundException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 104;
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    } finally {
                        if (inBuff != null) {
                            try {
                                inBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        if (outBuff != null) {
                            try {
                                outBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        // The descriptor is closed after outBuff, because the output stream writes
                        // through the descriptor's FileDescriptor.
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    return success;
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if (DBG) Log.d("GoogleDrive.java", "executeCopyTask curProcess:"+curProcess+" values[1]:"+values[1]);
                task.taskInfo.progress = curProcess;
                // Progress is reported only when it has advanced by more than 1% of the total or
                // by more than 512 KiB, whichever comes first. For a 10 MiB file, 1% is about
                // 104,858 bytes, so the 1% rule governs. For a 100 MiB file, 1% is 1,048,576
                // bytes, so a report goes out after each 524,288 bytes.
                if (curProcess - lastProcess > (values[1] * 0.01) ||
                        curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  cachePath = " + cachePath);
                    Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // copyOperation is cleared before the cancel/pause check, so it is released on
                // every completion path.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // A final report with progress equal to size is sent, because the throttled
                    // updates may have skipped the last chunk.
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

    @Override
    void onNetworkConnection() {
        // The state checks and the restart run on the main thread. The current task is restarted
        // only when it is not cancelled, paused, running or waiting for permission, and its retry
        // counter is reset to 0 first.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()
                        && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            AccountManager accMgr = AccountManager.get(context);
            final Account[] googledriveAccount = accMgr.getAccountsByType("com.google");
            int taskInfoGroupsListSize = mTaskInfoGroupsList.size();
            int onlyWifiGroupsListSize = mOnlyWifiGroupsList.size();

            // With no accounts and no groups there is nothing to cancel, so the method returns
            // early.
            if (googledriveAccount.length == 0) {
                if (taskInfoGroupsListSize <= 0 && onlyWifiGroupsListSize <= 0) {
                    return;
                }
                // The running task is cancelled before its group is removed. For task type 0 the
                // file at its tmp path is deleted as well.
                if (mCurTask != null) {
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = tmpFile.delete();
                        if(DBG) Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
                    }
                }
                if (taskInfoGroupsListSize > 0) {
                    for (int i = 0; i < taskInfoGroupsListSize; i++) {
                        TaskInfoGroup currentGroup = mTaskInfoGroupsList.get(i);
                        sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                        removeGroup((GoogleDriveTaskInfoGroup) currentGroup);
                    }
                }
                if (onlyWifiGroupsListSize > 0) {
                    for (int i = 0; i < onlyWifiGroupsListSize; i++) {
                        TaskInfoGroup currentGroup = mOnlyWifiGroupsList.get(i);
                        sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                        removeGroup((GoogleDriveTaskInfoGroup) currentGroup);
                    }
                }
            } else {
                if (taskInfoGroupsListSize > 0) {
                    for (int i = 0; i < taskInfoGroupsListSize; i++) {
                        GoogleDriveTaskInfoGroup currentGroup = mTaskInfoGroupsList.get(i);
                        String accountName = currentGroup.getAccountName();
                        if(isContainsAccountName(googledriveAccount, accountName)) {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
                        } 
                        else {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                            // mCurTask is cancelled only when it belongs to the account being
                            // removed. Tasks of other accounts keep running.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tmpFile.delete();
                                    if(DBG) Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                            removeGroup(currentGroup);
                        }
                    }
                }
                if (onlyWifiGroupsListSize > 0) {
                    for (int i = 0; i < onlyWifiGroupsListSize; i++) {
                        GoogleDriveTaskInfoGroup currentGroup = mOnlyWifiGroupsList.get(i);
                        String accountName = currentGroup.getAccountName();
                        if(isContainsAccountName(googledriveAccount, accountName)) {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
                        }
                        else {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tmpFile.delete();
                                    if(DBG) Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                            removeGroup(currentGroup);
                        }
                    }                
                }
            }   
        } catch (Exception e) {
            Log.e("GoogleDrive.java", "cancelAllTaskByLoginAccount Exception:"+e.toString());
            return;
        }              
    }
}
