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
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private volatile ArrayList<String> canceList = new ArrayList<>();

    /* group info */
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();

    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private GoogleDriveIOTask mCurTask = null;

    /**
     * The token holds the storage name, which is the Google account name used to open Drive for
     * this group.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public GoogleDriveTaskInfoGroup(Context context, String uuid, String storageName) {
            super(context, GoogleDrive.this.getCloudType(), uuid);
            this.token = storageName;
        }

        public String getToken() {
            return token;
        }
    }

    @Override
    void download(Context context, Message msg){
        Log.d("GoogleDrive.java", "download");
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj)bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if(msgObj == null){
            Log.e("GoogleDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        final String storageName = msgObj.getStorageObj().getStorageName();
        if(storageName == null){
            Log.e("GoogleDrive.java", "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }

        if(msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0){
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // An empty storage name is rejected here; null was already returned above.
        if(msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0){
            Log.e("GoogleDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>(){
            private volatile int errorCode;
            private volatile String msgId;
            private volatile String errorString;

            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
                msgId = msgObj.getMsgId();
                if(msgId != null && msgId.length() > 0){
                    // A request cancelled before this runs builds nothing; onPostExecute then
                    // removes its id from canceList and reports the error.
                    if(canceList.contains(msgId)){
                        Log.e("GoogleDrive.java", "cancel task!!");
                        return null;
                    }
                }
                if (DBG) {
                    Log.d("GoogleDrive.java",
                            "download(), start at = " + System.currentTimeMillis());
                }

                GoogleDriveTaskInfoGroup taskInfoGroup = new GoogleDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), storageName);
                taskInfoGroup.setAppName(msgObj.getAppName());
                taskInfoGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                taskInfoGroup.setNetType(msgObj.getNetType());
                taskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                taskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                taskInfoGroup.setThumbnailType(msgObj.getThumbnailType());

                if (MgrLog.DBG) {
                    Log.d("GoogleDrive.java", "download appName:" + msgObj.getAppName() + ", appType:"
                            + taskInfoGroup.getAppType() + ", isShowNotification:"
                            + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType()
                            + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                // The account type "com.google" matches the lookup in isLoginAccountRemoved.
                Account account = new Account(msgObj.getStorageObj().getStorageName(), "com.google");
                Drive drive = createGoogleDriveDevice(context, account.name);
                if (drive != null) {
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                    final String targetFolder = copyDir.getFullPath();
                    long totalFileSize = 0;
                    // A folder that cannot be written directly is still accepted when SAF grants
                    // write access to the external card; the group flag then routes folder
                    // creation through DocumentFile.
                    if (!isFolderWritable(copyDir.getFullPath())) {
                        if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                            Log.e("GoogleDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                            return null;
                        } else {
                            Log.d("GoogleDrive.java", "download setExternalSdcard=true");
                            taskInfoGroup.setExternalSdcard(true);
                        }
                    }

                    try {
                        ArrayList<GoogleDriveTaskInfo> files = expandFiles(drive,copyFileObj, "", taskInfoGroup);

                        for (GoogleDriveTaskInfo taskInfo : files) {
                            String tmpPath = taskInfo.getDstPath();
                            StringBuilder sb = new StringBuilder();
                            sb.append(targetFolder);
                            sb.append(tmpPath);
                            // The relative path from expandFiles is appended to the target folder;
                            // any entry that resolves outside that folder, for example through a
                            // ".." segment, is dropped and never gets a local destination.
                            if (!isPathInsideFolder(targetFolder, sb.toString())) {
                                Log.e("GoogleDrive.java", "download, skip entry outside target folder: " + tmpPath);
                                continue;
                            }
                            taskInfo.setDstPath(sb.toString());

                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // The temporary file is named after the destination plus the current
                            // time without colons, e.g. "/sdcard/a.jpg" at 14:05:09 becomes
                            // "/sdcard/a.jpg_140509.tmp".
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            taskInfoGroup.addTask(taskInfo);

                            totalFileSize += taskInfo.getSize();
                        }

                    } catch (UserRecoverableAuthIOException e) {
                        // These three handlers record the error and fall through to the count
                        // check below; a group with no tasks still returns null and reports this
                        // error code.
                        Log.e("GoogleDrive.java", e.toString());
                        // Authorization errors that need the user to act are reported as code 2.
                        errorCode = 2;
                        errorString = e.getMessage();
                    } catch (GoogleAuthException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 2;
                        errorString = e.getMessage();
                    } catch (GoogleJsonResponseException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = getErrMsg(e);
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch(Exception e){
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }

                    Log.d("GoogleDrive.java",
                            "download(), newGroup.getCount() = " + taskInfoGroup.getCount());

                    // Expanding folders needs network calls, so cancellation is checked again
                    // before anything is written to the database.
                    if(msgId != null && msgId.length() > 0){
                        if(canceList.contains(msgId)){
                            Log.e("GoogleDrive.java", "11 cancel task!!");
                            return null;
                        }
                    }
                    if (taskInfoGroup.getCount() > 0) {
                        // Only the first task's destination is checked, since every task in the
                        // group lives under the same target folder.
                        if (isExternalSdcardRemoved(context, taskInfoGroup.getChildAt(0).dstPath)) {
                            Log.e("GoogleDrive.java", "download, external sdcard is Removed!");
                            return null;
                        }
                        // The group cursor must point at the first task because onPostExecute
                        // starts from currentTask().
                        taskInfoGroup.moveToFrist();
                        taskInfoGroup.setTotalFileSize(totalFileSize);

                        if (DBG) {
                            Log.d("GoogleDrive.java",
                                    "download(), start write db = " + System.currentTimeMillis());
                        }
                        // Tasks and group are stored on the background thread so the main thread
                        // never blocks on the database.
                        writeTaskToDB(taskInfoGroup);
                        writeGroupToDB(taskInfoGroup);
                        if (DBG) {
                            Log.d("GoogleDrive.java",
                                    "download(), end write db = " + System.currentTimeMillis());
                        }
                        return taskInfoGroup;
                    }
                } else {
                    Log.e("GoogleDrive.java", "drive == null");
                }

                return null;
            }

            @Override
            protected void onPostExecute(GoogleDriveTaskInfoGroup result) {
                if (result == null) {
                    Log.e("GoogleDrive.java", "download, result is null");
                    if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)){
                        if (MgrLog.DBG) Log.d("GoogleDrive.java", "onPostExecute cancel msgId:" + msgId);
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // Database cleanup goes through the same single-thread executor, so it runs in
                    // order with other add requests instead of on the main thread.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                }else
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    if (MgrLog.DBG) Log.d("GoogleDrive.java", "onPostExecute cancel task!!");
                    canceList.remove(msgId);
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else{
                    // Queue emptiness is read before the new group is added, so a group starts at
                    // once only when its own queue was empty; otherwise it waits behind the groups
                    // already queued.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false;
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0) ? true : false;
                    Log.d("GoogleDrive.java", "download bShouldRun:" + bShouldRun
                            + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // Net type 1 puts the group on the Wi-Fi-only queue; every other value goes on
                    // the general queue.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo)result.currentTask());
                        Log.d("GoogleDrive.java", "download !mCurTask.isPause():"
                                + (!mCurTask.isPause()) +
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo)result.currentTask());
                        Log.d("GoogleDrive.java", "download !mCurTask.isPause():"
                                + (!mCurTask.isPause()) +
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // A Wi-Fi-only group starts only while Wi-Fi is connected; otherwise a
                            // toast is shown and the task stays as mCurTask without running.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        // The new group is only queued here; state 7 is sent for its first task,
                        // and the current task is restarted if it has failed or kept stopped if
                        // its status is 3.
                        Log.d("GoogleDrive.java", "download add new task");
                        sendOnTaskStateChanged((GoogleDriveTaskInfo)result.currentTask(), 7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) { //stop
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        // The single-thread executor expands add requests one at a time in arrival order;
        // onPostExecute still runs on the main thread.
        addTask.executeOnExecutor(mAddTaskExecutor);

    }


    /**
     * Returns true, if the path resolves to the folder itself or to a location below it.
     */
    private static boolean isPathInsideFolder(String folder, String path) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before comparing, so a path
        // that only looks inside the folder in text is still judged by where it really points.
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The trailing separator keeps sibling folders apart: with base "/sdcard/a", the path
        // "/sdcard/ab/x" fails the prefix "/sdcard/a/", while "/sdcard/a/x" passes.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Returns true, if the account has removed or not login.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        AccountManager accountManagement = AccountManager.get(context);
        Account[] googledriveAccountList = accountManagement
                .getAccountsByType("com.google");
        if (googledriveAccountList.length == 0){
            if (MgrLog.DBG) Log.d("GoogleDrive.java", "isLoginAccountRemoved googledriveAccountList.length == 0 remove googledrive data!");
            return true;
        }
        if (MgrLog.DBG) Log.d("GoogleDrive.java", "isLoginAccountRemoved googledriveAccountList");
        int size = googledriveAccountList.length;
        for (int i = 0; i < size; i++) {
            if (accountName.equals(googledriveAccountList[i].name)) {
                if (MgrLog.DBG) Log.d("GoogleDrive.java", "accountName.equals(googledriveAccountList[i].name)");
                return false;
            }
        }
        return true;
    }

    private void executeDownLoadTask(GoogleDriveIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("GoogleDrive.java", "executeDownLoadTask, need to get right to visit the external sdcard!" + " counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // The SAF permission screen is offered at most three times per task (counter 0, 1
                // and 2); after that the task fails with status 6 and the next group starts.
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent intent = new Intent();
                    String packageName = task.context.getPackageName();
                    intent.setClassName(packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // NEW_TASK is needed because the task's context may not be an Activity;
                    // CLEAR_TASK keeps only one permission screen on that task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(bundle);
                    task.context.startActivity(intent);

                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("GoogleDrive.java", "executeDownLoadTask, don't need to get right, and download directly!");

                downLoadTask(task);
            }

        } else {
            downLoadTask(task);
        }
    }

    @Override
    public void runDownload() {
        Log.d("GoogleDrive.java", "runDownload");
        // Only a paused task that is neither cancelled nor already running is resumed, so a second
        // call does not start a second download.
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    private void downLoadTask(GoogleDriveIOTask task) {
        String path = task.taskInfo.getDstPath();
        if (DBG)
            Log.d("GoogleDrive.java", "executeDownLoadTask DstPath : " + path);
        if (DBG)
            Log.d("GoogleDrive.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);

        // An empty destination fails the task with error 104 and moves on to the next group.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("GoogleDrive.java", "executeDownLoadTask, external sdcard is Removed!");
            // State 2 reports the removed card, and the whole group is dropped.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File file = new File(path);
        String parent_file = file.getParent();
        File parentFile = new File(parent_file);
        if (!parentFile.exists()) {
            // Parent folders on the external card go through SAF, because plain File.mkdirs is not
            // used there.
            if (task.getGroup().isExternalSdcard()) {
                Log.d("GoogleDrive.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                createExternalSdcardFolders(parentFile);

            } else {
                parentFile.mkdirs();
            }
        }
        // A folder task only creates the local folder, marks itself done with status 5 and moves
        // on to the next task.
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  file.exists() = " + file.exists());
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            // Create the folder locally
            if (!file.exists()) {
                if (task.getGroup().isExternalSdcard()) {
                    DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                    if (docFile != null) {
                        boolean isSuccess = docFile.createDirectory(task.taskInfo.getFileName()) != null;
                        if (DBG)
                            Log.d("GoogleDrive.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                    }

                } else {
                    boolean isSuccess = file.mkdirs();
                    if (DBG)
                        Log.d("GoogleDrive.java", "executeDownLoadTask isSuccess:" + isSuccess);
                }
            } else {
                if (DBG)
                    Log.d("GoogleDrive.java", "executeDownLoadTask file.exists()");
            }
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            // Status 1 is set before the cancel and pause check, so a task stopped at this point
            // keeps its status but no transfer starts.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (DBG)
                Log.d("GoogleDrive.java", "executeDownLoadTask getCacheFilePath end");

            Account account = new Account(task.getGroupToken(), "com.google");
            Drive drive = createGoogleDriveDevice(task.context, account.name);
            if (cacheData == null) {
                Log.d("GoogleDrive.java", "cacheData == null, begin to download");
                executeDownloadFile(task, drive);
            } else {
                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("GoogleDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("GoogleDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // Files larger than 20 MB
                if (task.taskInfo.size > 20971520L) {
                    executeDownLoad(task, drive, cacheData);
                } else {
                    // Smaller files reuse the cached copy only when its path is set and the file
                    // still exists; otherwise the file is downloaded again.
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                        executeCheckDownLoad(task, cacheData);

                    } else {
                        executeDownloadFile(task, drive);
                    }
                }

            }

        }
    }

}
