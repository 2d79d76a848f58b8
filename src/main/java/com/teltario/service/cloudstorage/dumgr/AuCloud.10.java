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

public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private AuCloudIOTask mCurTask;
    private ExecutorService mIOTaskExecutor;

    /**
     * A task group that also carries a token, returned unchanged by getToken.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        
        public AuCloudTaskInfoGroup(Context context, String groupID, String token) {
            super(context, AuCloud.this.getCloudType(), groupID);
            this.token = token;
        }
        
        public String getToken() {
            return token;
        }
    }

    /**
     * Runs on mIOTaskExecutor. It copies the cached file at cachePath to the task's destination,
     * reports progress, and then either starts the next task or records the error on the task.
     */
    private void executeCopyTask(final AuCloudIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile String errorString;
            private volatile int errorCode;
            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected Boolean doInBackground(Void... args) {
                boolean result = false;
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                // The source length is shifted to KiB before the space check. For example,
                // 5,000,000 bytes >> 10 gives 4882.
                long fileSize = (srcFile != null ? (srcFile.length() >> 10) : 0);
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);
                if(fileSize > availSize) {
                    Log.e("AuCloud.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }else {
                // An existing destination is never overwritten. The name is advanced with
                // getNextAvailableFileName until no file has it.
                if(dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeCopyTask dstFile.getName():"+dstFile.getName());
                    // Copy entries with this task's file id take the new name, so callers see the
                    // name that was actually used.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null) {
                        for (MsgObj.FileObj copyfile : copyFileObj) {
                            if (copyfile.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) Log.d("AuCloud.java", "executeCopyTask equals");
                                copyfile.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                
                // The task records the final path and name before writing, so progress and error
                // reports refer to the renamed file.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                DocumentFile targetDoc = null;
                File dstParentFile = dstFile.getParentFile();
                // Destinations on the external sdcard are written through a DocumentFile and a
                // content-resolver descriptor. All other destinations use plain File streams.
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if(!dstParentFile.exists()) {
                            createExternalSdcardFolders(dstParentFile);
                            DocumentFile parentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstParentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("AuCloud.java", "executeCopyTask mimeType:"+mimeType);
                            targetDoc = parentDoc.createFile(mimeType, dstFile.getName());
                        }else if(!dstFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("AuCloud.java", "executeCopyTask createFile mimeType:"+mimeType);
                            DocumentFile parentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstParentFile.getAbsolutePath());
                            targetDoc = parentDoc.createFile(mimeType, dstFile.getName());
                        }else {
                            targetDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }
                        if(DBG) Log.d("AuCloud.java", "executeCopyTask docFile.getName():"+targetDoc.getName()+", dstFile.getName():"+dstFile.getName());
                        
                        // The provider may give the created document a different name from the one
                        // requested. dstPath is rewritten to the real name so later lookups find
                        // the file that was written.
                        if(!targetDoc.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + targetDoc.getName());
                            Log.d("AuCloud.java", "dstPath change to: "+task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("AuCloud.java", "executeCopyTask Exception:"+e.toString());
                    }
                } else {
                    dstParentFile.mkdirs();
                }
                
                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                ParcelFileDescriptor pfd = null;
                try {
                    inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                    
                    if(task.getGroup().isExternalSdcard()) {
                        pfd = task.context.getContentResolver().openFileDescriptor(targetDoc.getUri(), "rw");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    }else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }
                    // The copy uses a 32 KiB buffer, and progress is published once per chunk
                    // read.
                    byte[] b = new byte[1024*32];
                    int len;
                    long process = 0;
                    long totalSize = srcFile.length();
                    while((len = inBuff.read(b)) != -1) {
                        // Breaking out still leads to result = true. A cancelled AsyncTask
                        // delivers to onCancelled instead of onPostExecute, so this result is not
                        // reported.
                        if(isCancelled()) break;
                        outBuff.write(b, 0, len);
                        process += len;
                        publishProgress(process, totalSize);
                    }
                    outBuff.flush();
                    result = true;
                }catch(FileNotFoundException e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                }catch(IOException e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                }catch(Exception e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }finally {
                    // Each close is attempted on its own and its errors are swallowed, so one
                    // failing close does not skip the rest. The descriptor is closed after the
                    // stream built on it.
                    if(inBuff != null) {
                        try {
                            inBuff.close();
                        }catch(Exception e) {}
                    }
                    if(outBuff != null) {
                        try {
                            outBuff.close();
                        }catch(Exception e) {}
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch(Exception e) {}
                    }
                }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress is ignored while the task is paused or cancelled, and lastProcess does
                // not advance then.
                if(!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    if(DBG) Log.d("AuCloud.java", "executeCopyTask curProcess:"+curProcess+" values[1]:"+values[1]);
                    task.taskInfo.progress = curProcess;
                    // The update is throttled: it is sent when progress has grown by more than 1%
                    // of the total or by more than 512 KiB. For a 10 MiB file, 1% is about 104,858
                    // bytes, so with 32 KiB chunks it fires every fourth chunk. For 200 MiB, 1% is
                    // 2 MiB, so the 512 KiB limit fires first.
                    if(((curProcess - lastProcess) > values[1]*0.01) || ((curProcess - lastProcess) > 1024*512) ) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }
            
            @Override
            protected void onPostExecute(Boolean isCopied) {
                if(DBG) {
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cachePath);
                    Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // This is cleared on every completion, including paused or cancelled tasks, before
                // the status branch.
                task.copyOperation = null;
                // Paused or cancelled tasks get no final status or next task from this path.
                if(!task.isCancel() && !task.isPause()) {
                    if(isCopied) {
                        // Full size is reported at the end, so listeners reach the total even when
                        // the throttle skipped the last chunks.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    }else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
            
        }.executeOnExecutor(mIOTaskExecutor);
    }

    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the current task is resumed, and only when it is idle and not waiting for
                // permission. Its retry counter is reset, so the resumed run starts from zero
                // tries.
                if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }
    
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            // If no account of this type remains, every group in both lists is dropped. Otherwise
            // only groups whose account name is missing from the list are dropped.
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.teltario.account.aucloud");
            int groupSize = mTaskInfoGroupsList.size();
            int onlyWifiGroupSize = mOnlyWifiGroupsList.size();
            if (accounts.length == 0) {
                if ( groupSize > 0 || onlyWifiGroupSize > 0) {
                    if(mCurTask != null) {
                        mCurTask.cancel();
                        // For task type 0, the temp file at getTmpPath is deleted. A failed delete
                        // is only logged.
                        if(mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isDelete = file.delete();
                            if(DBG) Log.d("AuCloud.java", "isSuccess:"+isDelete);
                        }
                    }
                    if (groupSize > 0) {
                        TaskInfoGroup group = null;
                        for (int i = 0; i < groupSize; i++) {
                            group = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                    if (onlyWifiGroupSize > 0) {
                        TaskInfoGroup group = null;
                        for (int i = 0; i < onlyWifiGroupSize; i++) {
                            group = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                }
            } else {
                if (groupSize > 0) {
                    AuCloudTaskInfoGroup group = null;
                    for (int i = 0; i < groupSize; i++) {
                        group = mTaskInfoGroupsList.get(i);
                        String groupAN = group.getAccountName();
                        if (isContainsAccountName(accounts, groupAN)) {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount contains accountName:"+groupAN);
                        }else {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+groupAN);
                            // The running task is cancelled only when it belongs to the account
                            // being removed.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAN)) {
                                if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isDelete = file.delete();
                                    if(DBG) Log.d("AuCloud.java", "isSuccess:"+isDelete);
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                }
                
                if (onlyWifiGroupSize > 0) {
                    AuCloudTaskInfoGroup group = null;
                    for (int i = 0; i < onlyWifiGroupSize; i++) {
                        group = mOnlyWifiGroupsList.get(i);
                        String groupAN = group.getAccountName();
                        if (isContainsAccountName(accounts, groupAN)) {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount contains accountName:"+groupAN);
                        }else {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+groupAN);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAN)) {
                                if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isDelete = file.delete();
                                    if(DBG) Log.d("AuCloud.java", "isSuccess:"+isDelete);
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                }
            }
        }catch(Exception e) {
            Log.e("AuCloud.java", "cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }
    
    /**
     * This is a linear, exact, case-sensitive match on Account.name. A null groupAN throws here.
     */
    private boolean isContainsAccountName(Account[] accounts, String groupAN) {
        int accountsLength = accounts.length;
        boolean isContains = false;
        for (int  i = 0; i < accountsLength; i++ ) {
            if (groupAN.equals(accounts[i].name)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }
}
