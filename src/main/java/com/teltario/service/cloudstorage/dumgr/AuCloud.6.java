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
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;

// Covers the download entry point, the account check, and the logic that runs a download
// task and prepares its file or folder.
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private AuCloudIOTask mCurTask;
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;
    private ExecutorService mAddTaskExecutor;
    private volatile ArrayList<String> canceList;

    /**
     * Returns true, meaning removed, for a null or empty name, when no account of this type
     * exists, or when no account name matches exactly.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean isRemoved = true;
        if(accountName == null || accountName.length()==0){
            return isRemoved;
        }

        final String AUCLOUD_ACCOUNT_TYPE = "com.teltario.account.aucloud";
        AccountManager am = AccountManager.get(context);
        Account[] aucloudAccountList = am.getAccountsByType(AUCLOUD_ACCOUNT_TYPE);
        if(aucloudAccountList.length == 0){
            if(DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
            return  isRemoved;
        }else if(DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList");

        for(int i=0; i<aucloudAccountList.length; i++){
            if(accountName.equals(aucloudAccountList[i].name)){
                isRemoved = false;
                break;
            }
        }
        return isRemoved;
    }

    /**
     * Both paths are made canonical first, so ".." segments and symbolic links are resolved before
     * comparing. The folder itself counts as inside. A separator is appended to the base so that
     * "/sdcard/Down" does not accept "/sdcard/Download/a". Throws IOException when a path cannot
     * be resolved.
     */
    private static boolean isPathInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    private void executeDownLoadTask(AuCloudIOTask task){
        if(task.getGroup().isExternalSdcard()){
            if(SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()){
                Log.d("AuCloud.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // The permission activity is launched at most three times per task, for counter
                // values 0, 1 and 2. On the next attempt the task gets status 6 and its group is
                // dropped so the queue moves on.
                if(task.taskInfo.getCounterForShowPermissionDialog() < 3){
                    mCurTask.setStatus(8,false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle args = new Bundle();
                    args.putInt("storagetype", task.taskInfo.storageType);

                    Intent intent = new Intent();
                    String packageName = task.context.getPackageName();
                    intent.setClassName(packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // NEW_TASK is needed because the context used here need not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(args);
                    task.context.startActivity(intent);
                }else{
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            }else{
                Log.d("AuCloud.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        }else{
            downLoadTask(task);
        }
    }

    @Override
    public void runDownload() {
        Log.d("AuCloud.java", "runDownload");
        // Only a current task that is neither cancelled nor already running is resumed, so a
        // repeated call does not start the same download twice.
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    private void downLoadTask(AuCloudIOTask task){
        String path = task.taskInfo.getDstPath();

        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + path);
        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        // An empty destination fails with error 104, and a removed sdcard reports state 2. Both
        // drop the whole group and start the next one.
        if(path == null || path.length() == 0){
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }else if(isExternalSdcardRemoved(task.context, path)){
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
        }else{
            File file = new File(path);

            // The parent folder is created first because both the directory creation and the file
            // download write into it. External sdcard folders go through the SAF helper rather
            // than mkdirs.
            String parentPath = file.getParent();
            File parentFile = new File(parentPath);
            if(!parentFile.exists()){
                if(task.getGroup().isExternalSdcard()){
                    Log.d("AuCloud.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                    createExternalSdcardFolders(parentFile);
                }else{
                    parentFile.mkdirs();
                }
            }

            /** Directory entries are created locally instead of being downloaded */
            if (task.taskInfo.isDirectory)
            {
                if (DBG){
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  file.exists() = " + file.exists());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }

                // A failed creation is only logged. The directory task is still given status 5 and
                // the next task starts. When no DocumentFile exists for the parent, nothing is
                // created.
                if (!file.exists())
                {
                    if (task.getGroup().isExternalSdcard()){
                        DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                        if (docFile != null){
                            boolean isSuccess = docFile.createDirectory(task.taskInfo.getFileName())!=null ?true:false;

                            if (DBG) Log.d("AuCloud.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                        }
                    }else{
                        boolean isSuccess = file.mkdirs();
                        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                }

                task.setStatus(5, true);

                startNewTask(task);
            } else {
                if (DBG){
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                // Status 1 is set before the cancel and pause check, so a task cancelled or paused
                // in between keeps that status and returns without downloading.
                task.setStatus(1, true);

                if(task.isCancel() || task.isPause())
                    return;

                CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                if (cacheData == null) {
                    Log.d("AuCloud.java", "cacheData == null, begin to download");
                    executeDownloadFile(task);
                } else {
                    if (DBG){
                        Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                        Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                        Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                        Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                        Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                        Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                    }
                    // 20971520 bytes is 20 × 1024 × 1024, i.e. 20 MiB. Larger files with a cache
                    // entry always go to executeDownLoad with that entry. Smaller ones reuse the
                    // cache only if the cached file still exists; otherwise they are downloaded
                    // again.
                    if(task.taskInfo.size > 20971520L){
                        executeDownLoad(task, cacheData);
                    } else {
                        if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || (!new File(cacheData.cachePath).exists())) {
                            executeDownloadFile(task);
                        } else {
                            executeCheckDownLoad(task, cacheData);
                        }
                    }
                }
            }//end if (task.taskInfo.isDirectory)
        }// path != null ...
    }

    @Override
    void download(final Context context, Message msg){
        final String TAG="AuCloud.java";
        Log.d(TAG, "download");

        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj)bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if(msgObj==null){
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        // The token is created before the file checks. A null token rejects the request with error
        // 999.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token==null) {
            Log.e(TAG, "token == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if(msgObj.getStorageObj().getStorageName()==null || msgObj.getStorageObj().getStorageName().length()==0){
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask =
                new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
                    private volatile int errorCode;
                    private volatile String errorString;
                    private volatile String msgId;

                    @Override
                    protected AuCloudTaskInfoGroup doInBackground(Void... params) {
                        AuCloudTaskInfoGroup aucloudTaskInfoGroup = null;
                        msgId = msgObj.getMsgId();
                        // The cancel list is checked both before and after expanding the files,
                        // because a cancel for this msgId can arrive while the expansion runs.
                        if(msgId!=null && msgId.length()>0 && canceList.contains(msgId)){
                            Log.e(TAG, "cancel task!!");
                            return aucloudTaskInfoGroup;
                        }

                        if(DBG) Log.d(TAG, "download(), start at = " + System.currentTimeMillis());

                        aucloudTaskInfoGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                        aucloudTaskInfoGroup.setAppName(msgObj.getAppName());
                        aucloudTaskInfoGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                        aucloudTaskInfoGroup.setNetType(msgObj.getNetType());
                        aucloudTaskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                        aucloudTaskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                        aucloudTaskInfoGroup.setThumbnailType(msgObj.getThumbnailType());
                        if(DBG) Log.d(TAG, "download appName:" + msgObj.getAppName() + ", appType:" + aucloudTaskInfoGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar()
                                        + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());

                        final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                        final MsgObj.FileObj copyFileObj[] = msgObj.getFileObjFiles();
                        String targetFolder = copyDir.getFullPath();

                        long taskSize = 0;
                        // A folder that is not writable directly is accepted only when SAF allows
                        // writing to it on the external sdcard. The group is then flagged, so
                        // later steps create folders and directories through SAF.
                        if(!isFolderWritable(copyDir.getFullPath())){
                            if (SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                                Log.d(TAG, "download setExternalSdcard=true");
                                aucloudTaskInfoGroup.setExternalSdcard(true);
                            } else {
                                Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
                                return null;
                            }
                        }

	                    try {
	                        ArrayList<AuCloudTaskInfo> taskInfos = expandFiles(token, copyFileObj, "", aucloudTaskInfoGroup);
	                        if(taskInfos != null) {
	                            for(AuCloudTaskInfo cloudTaskInfo : taskInfos) {
	                                String dstPath = cloudTaskInfo.getDstPath();
	                                // Each relative destination from expandFiles is joined to the
	                                // target folder and must stay inside it. With
	                                // "/sdcard/Download" as the target, a dstPath of "/../x"
	                                // resolves to "/sdcard/x" and is rejected. The exception is
	                                // caught below as error 206, so no task of the request is
	                                // queued.
	                                if(!isPathInsideFolder(targetFolder, targetFolder + dstPath)) {
	                                    throw new IOException("Invalid file path: " + dstPath);
	                                }
	                                cloudTaskInfo.setDstPath(targetFolder + dstPath);

	                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	                                // The temporary name is the destination plus the local time
	                                // with the colons removed. For example, "a.jpg" at 14:23:05
	                                // becomes "a.jpg_142305.tmp".
	                                cloudTaskInfo.setTmpPath(cloudTaskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

	                                cloudTaskInfo.setReplyto(replyto);
	                                cloudTaskInfo.setCopyDir(copyDir);
	                                cloudTaskInfo.setCopyfile(copyFileObj);
	                                cloudTaskInfo.setMsgId(msgId);
	                                cloudTaskInfo.setMsgObj(msgObj);
	                                aucloudTaskInfoGroup.addTask(cloudTaskInfo);
	                                taskSize += cloudTaskInfo.getSize();
	                            }
	                        }
	                    } catch (final IOException e) {
	                        Log.e(TAG, e.toString());
	                        errorCode = 206;
	                        errorString = e.getMessage();
	                        return null;
	                    } catch (final Exception e) {
	                        Log.e(TAG, e.toString());
	                        errorCode = 999;
	                        errorString = e.getMessage();
	                        return null;
	                    }

                        Log.d(TAG, "download(), newGroup.getCount() = " + aucloudTaskInfoGroup.getCount());
                        if(msgId!=null && msgId.length()>0 && canceList.contains(msgId)){
                            Log.e(TAG, "11 cancel task!!");
                            return null;
                        }

                        if (aucloudTaskInfoGroup.getCount() > 0) {
                            // All destinations lie inside the same target folder, so checking the
                            // first child covers the whole group.
                            if (isExternalSdcardRemoved(context, aucloudTaskInfoGroup.getChildAt(0).dstPath)) {
                                Log.e(TAG, "download, external sdcard is Removed!");
                                aucloudTaskInfoGroup = null;
                            } else {
                                // The group is rewound to its first task and given its total size
                                // before tasks and group are written to the database.
                                aucloudTaskInfoGroup.moveToFrist();
                                aucloudTaskInfoGroup.setTotalFileSize(taskSize);
                                writeTaskToDB(aucloudTaskInfoGroup);
                                writeGroupToDB(aucloudTaskInfoGroup);
                            }
                        } else {
                            aucloudTaskInfoGroup = null;
                        }
                        return aucloudTaskInfoGroup;
                    }

                    @Override
                    protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                        // Runs on the main thread. A consumed msgId is removed from the cancel
                        // list so a later request with the same id is not blocked.
                        if(result == null){
                            Log.e(TAG, "download, result is null");
                            if(msgId != null &&  msgId.length()>0 && canceList.contains(msgId)) {
                                if(DBG) Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                                canceList.remove(msgId);
                            }
                            sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        }else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())){
                            mAddTaskExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                        }else if(msgId!=null && msgId.length()>0 && canceList.contains(msgId)){
                            if(DBG) Log.d(TAG, "onPostExecute cancel task!!");
                            canceList.remove(msgId);
                            mAddTaskExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        }else{
                            // Both flags are taken before the new group is added, so each is true
                            // only if its queue was empty. Net type 1 puts the group in the
                            // Wi-Fi-only queue.
                            boolean bShouldRun = false;
                            if(mTaskInfoGroupsList.size() == 0)
                                bShouldRun = true;
                            boolean bShouldRun_onlyWifi = false;
                            if(mOnlyWifiGroupsList.size() == 0)
                                bShouldRun_onlyWifi = true;
                            Log.d(TAG, "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                            if(result.getNetType() == 1){
                                mOnlyWifiGroupsList.add(result);
                            }else{
                                mTaskInfoGroupsList.add(result);
                            }
                            // The size check stops a Wi-Fi-only group from starting through this
                            // branch when the general queue is empty.
                            if(bShouldRun && mTaskInfoGroupsList.size() > 0) {

                                mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                                Log.d(TAG, "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if(!mCurTask.isPause()) {
                                    executeDownLoadTask(mCurTask);
                                }else{
                                    // A paused task is not started and is only given status 3.
                                    mCurTask.setStatus(3, true);
                                }
                            } else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                                mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                                Log.d(TAG, "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if(!mCurTask.isPause()) {
                                    // A Wi-Fi-only task starts only while Wi-Fi is connected.
                                    // Otherwise a toast is shown and the task stays queued.
                                    if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                        executeDownLoadTask(mCurTask);
                                    }else{
                                        DownloadAndUploadManager.getInstance().showToast();
                                    }
                                }else{
                                    mCurTask.setStatus(3, true);
                                }
                            } else {
                                // Notify the upper layer of the new task, then resume the
                                // current task if it failed or refresh its paused state
                                Log.d(TAG, "download add new task");
                                sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
                                if(mCurTask != null && mCurTask.taskInfo.isError()) {
                                    executeTask(mCurTask, true);
                                }else if((mCurTask != null) && (mCurTask.taskInfo.status == 3)){
                                    mCurTask.setStatus(3, true);
                                }
                            }
                        }
                    }
                };

        // Groups are built on mAddTaskExecutor, the same executor that later deletes the rows of
        // rejected groups.
        addTask.executeOnExecutor(mAddTaskExecutor);
    }


    /**
     * Task group for one download request, carrying the token created for that request.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String uuid, String token){
            super(context, getCloudType(), uuid);
            this.token = token;
        }

        public String getToken(){
            return token;
        }
    }
}
