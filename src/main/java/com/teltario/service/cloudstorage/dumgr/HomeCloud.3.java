package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download side of the HomeCloud backend. Groups of download tasks are queued per network policy,
 * and one HomeCloudIOTask at a time is held in mCurTask.
 */
public class HomeCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Groups that may run on any network. Only touched from onPostExecute, so it is changed on the
     * main thread.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * Groups whose net type is 1 (Wi-Fi only), kept apart so they wait for Wi-Fi without blocking
     * the other list.
     */
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();

    private HomeCloudIOTask mCurTask;

    private HomeCloudManager mHomeCloudManager = HomeCloudManager.getInstance();

    /**
     * A single thread, so add requests and their database cleanups run strictly in submission
     * order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Message ids of add requests that were cancelled while being built. An id is removed once
     * onPostExecute has handled it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();


    /**
     * Task group that also carries the token it was created with.
     */
    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public HomeCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, getCloudType(), groupId);

            this.token = token;
        }

        public String getToken() {
            return token;
        }

    }

    /**
     * Expands fsInfos into one task per entry and persists the group off the main thread. It then
     * queues the group on the main thread and starts it if nothing else is queued.
     */
    private void addDownloadTask(final Context context, final MsgObj msgObj, final Messenger replyto, final HomeCloudTaskInfoGroup newGroup,
            final ArrayList<FsInfo> fsInfos) {
        AsyncTask<Void, Void, HomeCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
            private volatile String msgId = null;
            private int errorCode;
            private String errorString;

            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
                HomeCloudTaskInfoGroup group = newGroup;
                String storageObjDeviceId = msgObj.getStorageObj().getDeviceId();
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                long totalFileSize = 0l;
                try {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download expandFiles end time:" + new Date(System.currentTimeMillis()));
                    }

                    if (fsInfos != null && fsInfos.size() > 0) {
                        for (FsInfo file : fsInfos) {
                            // An entryType of 1 marks a folder; every other value is handled as a
                            // file.
                            boolean isDirectory = (file.entryType == 1);
                            if (DBG) {
                                Log.d("HomeCloud.java", "expandFiles path: " + file.parent);
                            }
                            if (DBG) {
                                Log.d("HomeCloud.java", "expandFiles isDirectory: " + isDirectory);
                            }

                            // The entry's parent is appended to the target folder, so entries must
                            // resolve back inside it. For example, "/sdcard/Download" plus "/../x"
                            // canonicalises to "/sdcard/x" and the entry is skipped.
                            String dstPath = copyDir.getFullPath() + file.parent;
                            if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
                                Log.e("HomeCloud.java", "expandFiles path is outside the target folder: " + file.parent);
                                continue;
                            }

                            HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(0, newGroup);
                            taskInfo.setLastModifidTime(file.attribute.getLastwritetime());
                            taskInfo.setFileName(file.display);
                            taskInfo.setFileId(file.entryId);
                            taskInfo.setDirectory(isDirectory);
                            // Size and attribute are set only for files, so folders add only the
                            // default task size to totalFileSize.
                            if (!isDirectory) {
                                taskInfo.setAttribute(file.attribute.toXml());
                                taskInfo.setSize(file.size);
                            }
                            taskInfo.setDstPath(dstPath);
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // The temp name is the destination plus the wall-clock time without
                            // colons. For example, a.txt at 14:05:09 becomes "a.txt_140509.tmp".
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgObj.getMsgId());
                            taskInfo.setMsgObj(msgObj);
                            taskInfo.setDeviceId(storageObjDeviceId);
                            newGroup.addTask(taskInfo);
                            totalFileSize += taskInfo.getSize();
                        }
                    }
                } catch (Exception e) {
                    Log.e("HomeCloud.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }

                Log.d("HomeCloud.java", "download(), newGroup.getCount() = " + newGroup.getCount() + " time:"
                        + new Date(System.currentTimeMillis()));

                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("HomeCloud.java", "11 cancel task!!");
                    group = null;
                } else if (newGroup.getCount() > 0) {
                    // Only the first task's destination is checked, since all tasks share the same
                    // copy folder.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("HomeCloud.java", "download, external sdcard is Removed!");
                        group = null;
                    } else {
                        // The cursor is rewound before persisting, so currentTask() later returns
                        // the first entry.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(totalFileSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                    }
                } else {
                    // An empty group, for example when every entry was skipped as outside the
                    // folder, is reported as an add error.
                    group = null;
                }

                return group;
            }

            @Override
            protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
                if (DBG) {
                    Log.d("HomeCloud.java", "download onPostExecute time:" + new Date(System.currentTimeMillis()));
                }

                if (result == null) {
                    Log.e("HomeCloud.java", "download, result is null");
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("HomeCloud.java", "onPostExecute cancel msgId:" + msgId);
                        }
                        canceList.remove(msgId);
                    }

                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // The group was already written to the database in doInBackground. It is
                    // removed on the same executor so the cleanup runs off the main thread and
                    // after that write.
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }

                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                } else if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    if (DBG) {
                        Log.d("HomeCloud.java", "onPostExecute cancel task!!");
                    }

                    canceList.remove(msgId);

                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }

                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else {
                    // Both flags are taken before the new group is added. They are true only if
                    // the matching list was empty, meaning nothing was queued to run.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;
                    Log.d("HomeCloud.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // net type 1: Wi-Fi only
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    // The any-network list is checked first. A Wi-Fi-only group only starts here
                    // if no new any-network group was started.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) result.currentTask());
                        Log.d("HomeCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) result.currentTask());
                        Log.d("HomeCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            // Without Wi-Fi the task is not started; the user is only shown a
                            // toast, and the group stays queued.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        // Another group is already queued, so the new group only reports state 7.
                        // The current task is restarted if it is in error, or its paused status 3
                        // is sent again.
                        Log.d("HomeCloud.java", "download add new task");
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(), 7);

                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }

        };

        // Runs doInBackground on the single-thread executor instead of the shared AsyncTask pool,
        // keeping adds ordered with the cleanup Runnables.
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Compares canonical paths, so ".." and symlinks are resolved first. The separator is appended
     * so "/a/bc" does not count as inside "/a/b". An IOException counts as outside.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns true for a null or empty name, when no account of this type exists, or when none
     * matches by name. It returns false only on an exact name match.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean isRemoved = true;

        if ((accountName != null) && (accountName.length() != 0)) {
            AccountManager am = AccountManager.get(context);
            Account[] asusAccount = am.getAccountsByType("com.teltario.account.asusservice");
            if (asusAccount.length != 0) {
                if (DBG) {
                    Log.d("HomeCloud.java", "isLoginAccountRemoved asusAccount");
                }

                for (int i = 0; i < asusAccount.length; ++i) {
                    if (accountName.equals(asusAccount[i].name)) {
                        isRemoved = false;
                        break;
                    }
                }
            } else {
                Log.d("HomeCloud.java", "isLoginAccountRemoved asusAccount.length == 0 remove homecloud data!");
            }
        }

        return isRemoved;
    }

    /**
     * External sdcard targets need SAF access first. The permission screen is launched at most 3
     * times per task (counter 0, 1, 2). After that the task fails with status 6 and its group is
     * dropped.
     */
    private void executeDownLoadTask(HomeCloudIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("HomeCloud.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:"
                        + task.taskInfo.counterForShowPermissionDialog);
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent intent = new Intent();
                    String mclassname = task.context.getPackageName();
                    intent.setClassName(mclassname, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // NEW_TASK is needed because the activity is started from a non-activity
                    // context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(bundle);
                    task.context.startActivity(intent);
                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("HomeCloud.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    /**
     * Resumes the current task only if it exists, is not cancelled and is not already running. It
     * goes straight to downLoadTask, without the SAF step in executeDownLoadTask.
     */
    @Override
    public void runDownload() {
        Log.d("HomeCloud.java", "runDownload");
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    /**
     * An empty destination fails with error 104. A removed sdcard reports state 2. In both cases
     * the whole group is dropped and the next one starts.
     */
    private void downLoadTask(final HomeCloudIOTask task) {
        final String path = task.taskInfo.getDstPath();
        Log.d("HomeCloud.java", "executeDownLoadTask DstPath : " + path + ", filename:" + task.taskInfo.getFileName()
                    + ", time:"
                    + new Date(System.currentTimeMillis()));

        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("HomeCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            File file = new File(path);
            final String parentPath = file.getParent();
            final File parentFile = new File(parentPath);
            // Parent folders are created before both branches. On the external sdcard they go
            // through the SAF helper instead of File.mkdirs.
            if (!parentFile.exists()) {
                if (task.getGroup().isExternalSdcard()) {
                    Log.d("HomeCloud.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                    createExternalSdcardFolders(parentFile);
                } else {
                    parentFile.mkdirs();
                }
            }

            if (task.taskInfo.isDirectory) {
                if (DBG) {
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("HomeCloud.java", "  file.exists() = " + file.exists());
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }

                // The result of creating the folder is only logged. The task is marked done
                // (status 5) and the next task starts even if creation failed.
                if (!file.exists()) {
                    if (task.getGroup().isExternalSdcard()) {
                        DocumentFile suitDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                        if (suitDocFile != null) {
                            DocumentFile resultDocFile = suitDocFile.createDirectory(task.taskInfo.getFileName());
                            boolean isSuccess = true;
                            if (resultDocFile == null) {
                                isSuccess = false;
                            }
                            if (DBG) {
                                Log.d("HomeCloud.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                            }
                        }
                    } else {
                        boolean isSuccess = file.mkdirs();
                        if (DBG) {
                            Log.d("HomeCloud.java", "executeDownLoadTask isSuccess:" + isSuccess);
                        }
                    }

                } else {
                    if (DBG) {
                        Log.d("HomeCloud.java", "executeDownLoadTask file.exists()");
                    }
                }
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if (DBG) {
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                // Files first fetch the remote modified time, because that time, together with the
                // file id and storage type, is the cache key below.
                task.setStatus(1, true);
                task.getModifiedTimeOperation = mHomeCloudManager.getModifiedTime(
                        task.taskInfo.getDeviceId(), task.taskInfo.getFileId(), task.taskInfo.isDirectory(), task.taskInfo.getTryCounter(),
                        new HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener() {
                    @Override
                    public void onFailed(final int errorCode, final String errorString) {
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("HomeCloud.java", "task.getModifiedTimeOperation onFailed errorCode=" + errorCode);
                                task.getModifiedTimeOperation = null;

                                // A cancelled or paused task resets its retry counter, so a later
                                // resume gets all 3 retries again.
                                if (task.isCancel() || task.isPause()) {
                                    task.taskInfo.setTryCounter(0);
                                } else {
                                    if (DBG) {
                                        Log.d("HomeCloud.java", "getModifiedTimeOperation errorCode:" + errorCode);
                                    }

                                    // Only a generic error (converted to 999) while the network is
                                    // up is retried, at most 3 times. The retry runs through
                                    // mCurTask rather than task.
                                    if (isNetworkConnected(task.context)
                                            && (hcErrorCovert(errorCode) == 999) && task.taskInfo.tryCounter < 3) {
                                        if (DBG) {
                                            Log.d("HomeCloud.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
                                        }

                                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                        if (mCurTask != null) {
                                            if (DBG) {
                                                Log.d("HomeCloud.java", "getModifiedTimeOperation try again!");
                                            }
                                            mCurTask.resume();
                                            executeTask(mCurTask, true);
                                            return;
                                        }
                                    }

                                    // Non-fatal errors leave the group queued with this task at
                                    // status 6; only fatal ones drop the group.
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    if (isFatalError(errorCode)) {
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onCompleted(final String modifiedTime) {
                        Log.d("HomeCloud.java", "task.getModifiedTimeOperation onCompleted modifiedTime=" + modifiedTime + " time:"
                                    + new Date(System.currentTimeMillis()));
                        // The time is stored before posting to the main thread, so the cache
                        // lookup uses the fresh value.
                        task.taskInfo.setLastModifidTime(modifiedTime);
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.getModifiedTimeOperation = null;

                                if (task.isCancel() || task.isPause()) {// pause and cancel
                                    // Do nothing
                                } else {
                                    CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                                            task.taskInfo.getFileId(),
                                            task.taskInfo.getLastModifidTime(),
                                            task.taskInfo.getStorageType());
                                    if (cacheData == null) {
                                        Log.d("HomeCloud.java", "cacheData == null, begin to download");
                                        executeDownloadFile(task);
                                    } else {
                                        if (DBG) {
                                            Log.d("HomeCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                            Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                                            Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                                            Log.d("HomeCloud.java", "  cachePath = " + cacheData.cachePath);
                                            Log.d("HomeCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                                            Log.d("HomeCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                        }

                                        // 20971520 is 20 × 1024 × 1024, i.e. 20 MB.
                                        if (task.taskInfo.size > 20971520L) {
                                            // files over 20 MB are not checked against the cache file
                                            executeDownLoad(task, cacheData);
                                        } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                                                   || !new File(cacheData.cachePath).exists()) {
                                            executeDownloadFile(task);
                                        } else {
                                            executeCheckDownLoad(task, cacheData);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

}
