package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.yandex.disk.client.Credentials;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues Yandex download groups in two lists, one for any network and one for Wi-Fi only, and
 * drives a single current transfer through mCurTask.
 */
public class Yandex extends CloudBase{
    private Context mContext = null;
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Single thread, so add-task jobs and the database cleanups queued from onPostExecute run one
     * at a time, in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
    private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
    private YandexIOTask mCurTask;
    // Message ids whose add-task request has been cancelled
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    /**
     * Each group keeps the token it was built with, so its tasks keep that token even if the
     * account's token is created again later.
     */
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        public YandexTaskInfoGroup(final Context context,
                final String uuid, final String token) {
            super(context, getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void download(final Context context,final Message msg) {

        Log.d("Yandex.java", "download");
        mContext = context;
        
        
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // These checks run before any background work. Each one reports an add-task error (code
        // 999 or 5) and queues nothing.
        if (msgObj == null) {
            Log.e("Yandex.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999,
                    "Invalid MsgObj");
            return;
        }

        final String token = createYandexTokens(msgObj.getStorageObj()
                .getAccount());

        if (token == null) {
            Log.e("Yandex.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999,
                    "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("Yandex.java", "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 999,
                    "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        // The file listing and database writes run on mAddTaskExecutor. onPostExecute then runs on
        // the main thread and decides whether to start the group or only queue it. The error
        // fields are volatile because they are written in the background and read in
        // onPostExecute.
        AsyncTask<Void, Void, YandexTaskInfoGroup> addTask = new AsyncTask<Void, Void, YandexTaskInfoGroup>() {
            // Stays 0 when the background returns null without an exception (cancelled, folder not
            // writable, no tasks, sdcard removed). The error sent to the caller then carries code
            // 0 and a null message.
            private volatile int errorCode;
            private volatile String errorString;
            private volatile String msgId;
            @Override
            protected YandexTaskInfoGroup doInBackground(Void... params) {

                // Checked before listing remote files, so a request that is already cancelled
                // costs no network calls.
                msgId = msgObj.getMsgId();
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e("Yandex.java", "cancel task!!");
                    return null;
                }

                if(DBG){
                    Log.d("Yandex.java", "download(), start at = "
                            + System.currentTimeMillis());
                }

                YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), token);
                newGroup.setAppName(msgObj.getAppName());

                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());

                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG) {
                    Log.d("Yandex.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
                }

                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                long totalFileSize = 0;

                //[SAF]Check canWriteFolder
                String targetFolder = copyDir.getFullPath();
                // If the folder cannot be written directly, the storage access framework is tried.
                // Only when that also refuses is the request dropped. The group is then flagged so
                // later folder and file creation goes through SAF.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                        Log.e("Yandex.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                    } else {
                        Log.d("Yandex.java", "download setExternalSdcard=true");
                        newGroup.setExternalSdcard(true);
                    }
                }

                try {
                    Credentials credentials = new Credentials(msgObj
                            .getStorageObj().getStorageName(),
                            token);
                    // Paths come back relative to an empty prefix and are made absolute below.
                    ArrayList<YandexTaskInfo> taskInfoList = expandFiles(
                            credentials, copyFileObj, "", newGroup);
                    
                    if(taskInfoList != null) {
                        for (YandexTaskInfo taskInfo : taskInfoList) {
                            String dstPath = taskInfo.getDstPath();
                            // Plain concatenation with no separator added, so the separator must
                            // already be at the end of targetFolder or the start of dstPath.
                            taskInfo.setDstPath(targetFolder+dstPath);
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // Time of day only, with colons removed. For example, "/x/a.jpg" at
                            // 14:05:09 becomes "/x/a.jpg_140509.tmp".
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            newGroup.addTask(taskInfo);
                            // The group total is the sum of every task size, folders included.
                            totalFileSize = totalFileSize + taskInfo.getSize();
                        }
                    }


                } catch (IOException e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                    return null;
                } catch (Exception e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return null;
                }
                          
                Log.d("Yandex.java", "download(), newGroup.getCount() = "
                        + newGroup.getCount());

                // Checked again because a cancel can arrive while expandFiles is running.
                // Returning here writes nothing to the database.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e("Yandex.java", "11 cancel task!!");
                    return null;
                }

                // An empty selection returns null and is reported as an error. Only groups with at
                // least one task are persisted.
                if (newGroup.getCount() > 0) {
                    //[SAF]
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("Yandex.java", "download, external sdcard is Removed!");
                        return null;
                    }
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);
                    // Tasks are written before their group row.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                } else {
                    return null;
                }

                return newGroup;
            }

            @Override
            protected void onPostExecute(final YandexTaskInfoGroup result) {

                // A null result always sends an error, even for a cancel. Removing msgId keeps
                // canceList from growing with ids that are already handled.
                if (result == null) {
                    Log.e("Yandex.java", "download, result is null");
                    if (msgId != null && msgId.length() > 0
                            && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("Yandex.java", "onPostExecute cancel msgId:"
                                    + msgId);
                        }
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode,
                            errorString);
                } else {
                    // The group is already in the database at this point, so a removed account
                    // needs its rows deleted. The delete runs on the executor, off the main
                    // thread.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                        return;
                    }

                    //Cancel
                    if (msgId != null && msgId.length() > 0
                            && canceList.contains(msgId)) {
                        if(DBG){
                            Log.d("Yandex.java", "onPostExecute cancel task!!");
                        }
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode,
                                errorString);
                        return;
                    }
                    // Both flags must be read before result is added to either list. They are true
                    // only when that list was empty, meaning nothing from it is being served yet.
                    int mListSize = mTaskInfoGroupsList.size();
                    boolean bShouldRun = false;
                    if (mListSize == 0) {
                        bShouldRun = true;
                    }

                    int mListSize_onlyWifi = mOnlyWifiGroupsList.size();
                    boolean bShouldRun_onlyWifi = false;
                    if (mListSize_onlyWifi == 0) {
                        bShouldRun_onlyWifi = true;
                    }
                    Log.d("Yandex.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // net type 1: Wi-Fi only
                    if (result.getNetType() == 1 ){
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    // The any-network queue is checked first. A Wi-Fi-only group is started only
                    // when that branch does not apply.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new YandexIOTask(context,
                                (YandexTaskInfo) result.currentTask());
                        Log.d("Yandex.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            // A paused task is not run, only its paused state (3) is reported
                            // again.
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new YandexIOTask(context,
                                (YandexTaskInfo) result.currentTask());
                        Log.d("Yandex.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // Without Wi-Fi the task becomes mCurTask but is not started; the user
                            // only gets a toast.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("Yandex.java", "download add new task");
                        // State 7 tells the caller the group is queued behind existing work.
                        sendOnTaskStateChanged(
                                (YandexTaskInfo) result.currentTask(),
                                7);

                        // Adding work retries a current task that has failed, or reports again a
                        // current task that is paused.
                        if(mCurTask != null && mCurTask.taskInfo.isError()){
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3){
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * A null or empty name counts as removed. Otherwise only the existence of any account of this
     * type is checked, not this particular name.
     */
    private boolean isLoginAccountRemoved(Context context, String strAccount) {
        if (strAccount == null || strAccount.length() == 0) {
            return true;
        }
        
        AccountManager aMgr  = AccountManager.get(context);
        Account[] yandexAlist = aMgr.getAccountsByType("com.teltario.account.ydcloud");
        if (yandexAlist.length == 0) {
            if (DBG) {
                Log.d("Yandex.java", "isLoginAccountRemoved yandexAccountList.length == 0 remove Yandex data!");
            }
            return true;
        } else {
            if (DBG) {
                Log.d("Yandex.java", "isLoginAccountRemoved YandexAccountList");
            }
            return false;
        }

    }


    /**
     * Tasks whose group writes to the external sdcard may first need folder permission through
     * SAFActivity.
     */
    private void executeDownLoadTask(final YandexIOTask task) {
        //[SAF]Check Folder authorization when task is started
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("Yandex.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // The permission activity is launched at most three times for a task (counter 0,
                // 1, 2). After that the task fails with status 6 and the next group is started.
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(
                            (task.taskInfo.counterForShowPermissionDialog + 1));
                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent actIntent = new Intent();
                    String packageName = task.context.getPackageName();
                    actIntent.setClassName (packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // NEW_TASK is required because this context may not be an Activity.
                    actIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    actIntent.putExtras(bundle);
                    task.context.startActivity(actIntent);
                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("Yandex.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    @Override
    public void runDownload(){
        Log.d("Yandex.java", "runDownload");
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    private void downLoadTask(final YandexIOTask task) {
        //Check dstPath
        String path = task.taskInfo.getDstPath();

        if (DBG) {
            Log.d("Yandex.java", "executeDownLoadTask DstPath : " + path);
        }
        if(DBG){
            Log.d("Yandex.java", "executeDownLoadTask srcpath : "
                    + task.taskInfo.srcPath);
        }

        //DstPath
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        //[SAF]Check if external sdcard is removed
        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("Yandex.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        File file = new File (path);
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        // Parent folders on the external sdcard cannot be created with File.mkdirs, so they go
        // through SAF.
        if(!parentFile.exists()){
            //[SAF]Folder is on external sdcard
            if (task.getGroup().isExternalSdcard()) {
                Log.d("Yandex.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                createExternalSdcardFolders(parentFile);
            } else {
                parentFile.mkdirs();
            }
        }
        
        //if file is Dictionarys
        if(task.taskInfo.isDirectory){
            if (DBG) {
                Log.d("Yandex.java",
                        "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("Yandex.java",
                        "  fileName = " + task.taskInfo.getFileName());
                Log.d("Yandex.java",
                        "  status = " + task.taskInfo.getStatus());
                Log.d("Yandex.java", "  file.exists() = " + file.exists());
                Log.d("Yandex.java",
                        "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            
            if(!file.exists()){
                if (task.getGroup().isExternalSdcard()) {
                    DocumentFile file2 = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                    if (file2 != null) {
                        // A null result from createDirectory means failure. It is only logged, and
                        // the task is still marked done.
                        boolean isSuccess = file2.createDirectory(task.taskInfo.getFileName()) == null ? false : true;
                        if (DBG) {
                            Log.d("Yandex.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                        }
                    }
                } else {
                    boolean flag = false;
                    flag = file.mkdirs();

                    if (DBG) {
                        Log.d("Yandex.java", "executeDownLoadTask isSuccess:" + flag);
                    }
                }
            }
            task.setStatus(5, true);
           
            startNewTask(task);
            return;
        }
        
        //-----------the lower part is a file.--------------//

        if(DBG){
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
            Log.d("Yandex.java", "  srcPath = " + task.taskInfo.getSrcPath());
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
        }

        // Status 1 is set before the cancel and pause check, so a cancelled or paused task still
        // passes through state 1.
        task.setStatus(1, true);

        if (task.isCancel()||task.isPause()) {
            return;
        }
                
        // The cache is keyed by source path, last-modified time and storage type, so a changed
        // remote file misses the cache. A miss starts a full download.
        final CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                .getCacheFilePath(task.taskInfo.getSrcPath(),
                        task.taskInfo.getLastModifidTime(),
                       task.taskInfo.getStorageType());
        
        if(cacheData == null){
            Log.d("Yandex.java", "cacheData == null, begin to download");
            executeDownloadFile(task);            
            return;
        }
        
        if(DBG){
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask]  getCacheFilePath start ------");
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  cachePath = " + cacheData.cachePath);
            Log.d("Yandex.java",
                    "  time = " + task.taskInfo.getLastModifidTime());
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask]  getCacheFilePath end ------");
        }
                
        // Files larger than 20 MB
        if (task.taskInfo.size > 20971520L) {
            executeDownLoad(task, cacheData);
        } else {
            if(cacheData.cachePath != null && cacheData.cachePath.length() > 0){               
                if (new File(cacheData.cachePath).exists()) {
                    executeCheckDownLoad(task, cacheData);
                } else {
                    executeDownloadFile(task);
                }
            }else{
                executeDownloadFile(task);
            }
        }
    }

}
