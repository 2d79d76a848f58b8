package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HomeCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Message ids listed here are refused by download() before any group is created or any request
     * is sent.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private HomeCloudIOTask mCurTask;
    private DBProvider mDBProvider;
    /**
     * Single thread, so the database writes queued from updateDirectory run one at a time, in
     * order, and off the main thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private HomeCloudManager mHomeCloudManager = HomeCloudManager.getInstance();

    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public HomeCloudTaskInfoGroup(Context context, String groupid, String token) {
            super(context, HomeCloud.this.getCloudType(), groupid);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private void executeUploadTask(final HomeCloudIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        Log.d("HomeCloud.java", "executeUploadTask desPath:" + desPath
                + ", getSrcPath:" + task.taskInfo.getSrcPath()
                + ",filename:" + task.taskInfo.getFileName() + ", time:" + new Date(System.currentTimeMillis()));

        // Any of these checks failing ends the whole group, not just this task.
        if (desPath == null || desPath.length() == 0 || file == null || !file.exists()) {
            Log.e("HomeCloud.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.e("HomeCloud.java", "  desPath= " + desPath);
            Log.e("HomeCloud.java", "  file.exists() = " + file.exists());
            Log.e("HomeCloud.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            // An unmounted source card reports the task state and drops the group without setting
            // an error code.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e("HomeCloud.java", "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
            } else {
                try {
                    // The destination path must be a numeric folder id
                    Long.parseLong(task.taskInfo.getDstPath());
                } catch (Exception ex) {
                    Log.e("HomeCloud.java", "Long.parseLong(task.taskInfo.getDstPath()) exception");
                    task.taskInfo.setErrorCode(5);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                    return;
                }

                task.setStatus(1, true);

                String deviceId = task.taskInfo.getDeviceId();
                long pid = task.taskInfo.progress;
                boolean isDir = task.taskInfo.isDirectory;
                String optionalIndexID = task.taskInfo.fileName;
                String from = task.taskInfo.attribute;
                long totalSize = task.taskInfo.size;
                String transId = task.taskInfo.translationId;
                String checkSum = task.taskInfo.fileCheckSum;

                Log.d("HomeCloud.java", "in upload task,transId=" + transId);

                final long startTime = System.currentTimeMillis();

                task.uploadOperation = mHomeCloudManager.upload(deviceId, file, optionalIndexID, totalSize, from, pid, desPath, isDir, transId, checkSum,
                        new HomeCloudManager.HomeCloudUploadOperationListener() {
                            // Progress and timing state belongs to this one upload's listener and
                            // is not shared between uploads.
                            long curProcess = 0;
                            long lastProcess = 0;
                            long curTime = 0;
                            long usedTime = 0;
                            long speed = 0; // B/ms
                            // Starting from startTime makes the first speed sample cover the time
                            // since the upload began.
                            long lastTime = startTime;
                            @Override
                            public void onUploadCompleted(String fileId) {
                                if (DBG) {
                                    Log.d("HomeCloud.java", "task.uploadOperation onUploadCompleted time:" + new Date(System.currentTimeMillis()));
                                    Log.d("HomeCloud.java", "----- [executeUploadTask] onUploadCompleted start ------");
                                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                                    Log.d("HomeCloud.java", "----- [executeUploadTask] onUploadCompleted end ------");
                                }

                                // Full size is reported on the callback thread before switching to
                                // the main thread.
                                sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                                task.taskInfo.setFileId(fileId);
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        task.taskInfo.setTryCounter(0);
                                        // A cancel or pause that arrived meanwhile wins: the
                                        // status is not changed and no next task starts.
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.setStatus(5, true);
                                        // Children of an uploaded folder must get its new file id
                                        // as their destination before startNewTask picks the next
                                        // one.
                                        if (task.taskInfo.isDirectory()) {
                                            updateDirectory(task, task.taskInfo.getFileId());
                                        }
                                        startNewTask(task);
                                    }
                                });
                            }

                            @Override
                            public void onUploadFailed(final int errCode, final String errString, final String translationId, final String fileCheckSum) {
                                Log.e("HomeCloud.java", "task.uploadOperation onUploadFailed,translationId=" + translationId + " fileCheckSum:" + fileCheckSum
                                        + " time:" + new Date(System.currentTimeMillis()));
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        // On cancel the translation id and checksum are dropped,
                                        // so a later upload of the file starts from scratch.
                                        if (task.isCancel()) {
                                            // Cancel case, clear translationId.
                                            task.taskInfo.setTryCounter(0);
                                            task.taskInfo.setTranslationId(null);
                                            task.taskInfo.setFileCheckSum(null);
                                        } else if (task.isPause()) {
                                            task.taskInfo.setTryCounter(0);
                                            task.taskInfo.setTranslationId(translationId);
                                            task.taskInfo.setFileCheckSum(fileCheckSum);
                                            // mCurTask gets the same values, so a resume through
                                            // it carries them as well.
                                            if (mCurTask != null) {
                                                if (DBG) Log.d("HomeCloud.java", "mCurTask set translationId");
                                                mCurTask.taskInfo.setTranslationId(translationId);
                                                mCurTask.taskInfo.setFileCheckSum(fileCheckSum);
                                            }
                                        } else {
                                            if (DBG) {
                                                Log.d("HomeCloud.java", "onUploadFailed errCode:" + errCode);
                                            }
                                            // Retries happen only while online and for converted
                                            // code 999, while tryCounter is below 3. With
                                            // tryCounter 0, 1 and 2 the upload is retried; the
                                            // next failure with tryCounter 3 falls through to the
                                            // error path.
                                            if (isNetworkConnected(task.context)
                                                    && hcErrorCovert(errCode) == 999
                                                    && task.taskInfo.tryCounter < 3) {
                                                if (DBG) {
                                                    Log.d("HomeCloud.java", "onUploadFailed tryCounter:" + task.taskInfo.tryCounter);
                                                }
                                                task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                                // Retrying needs mCurTask; when it is null the
                                                // failure is recorded as below.
                                                if (mCurTask != null) {
                                                    if (DBG) {
                                                        Log.d("HomeCloud.java", "onUploadFailed try again!");
                                                    }
                                                    mCurTask.resume();
                                                    executeTask(mCurTask, true);
                                                    return;
                                                }
                                            }
                                            task.taskInfo.setTryCounter(0);
                                            task.taskInfo.setErrorCode(errCode);
                                            task.taskInfo.setErrorMsg(errString);
                                            // The translation id and checksum are stored even on
                                            // failure, so a later retry can resume.
                                            task.taskInfo.setTranslationId(translationId);
                                            task.taskInfo.setFileCheckSum(fileCheckSum);
                                            task.setStatus(6, true);
                                            //if translationId is null and it is fatal error,remove this taskgroup
                                            if (translationId == null) {
                                                if (isFatalError(errCode)) {
                                                    removeGroupAndStartNewOne(task.getGroup());
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onUploadProgress(final long process) {
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (task.isCancel()) {
                                            return;
                                        }

                                        if (task.isPause()) {
                                            return;
                                        }

                                        curProcess = process;
                                        curTime = System.currentTimeMillis();
                                        // The stored progress follows every callback, but
                                        // listeners are told only once the step below is crossed.
                                        task.taskInfo.progress = process;
                                        // Threshold is the smaller of 1% of the size and 512 KiB.
                                        // For a 10,000,000-byte file, 1% is 100,000 bytes, so that
                                        // wins; for a 1,000,000,000-byte file, 1% is 10,000,000
                                        // bytes, so a report goes out every 512 KiB.
                                        if ((curProcess - lastProcess) > (task.taskInfo.size * 0.01) || (curProcess - lastProcess) > (512 * 1024)) { // update task every one percent or 512K Byte.
                                            usedTime = curTime - lastTime;
                                            // A zero interval keeps the previous speed and avoids
                                            // dividing by zero. Example: 600,000 bytes in 300 ms
                                            // gives 2,000 B/ms (integer division).
                                            if (usedTime != 0)
                                                speed = (curProcess - lastProcess) / usedTime; //B/ms
                                            task.taskInfo.speed = speed;
                                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);
                                            lastProcess = curProcess;
                                            lastTime = curTime;
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSaveTaskInfo(final String fileCheckSum, final String translationId) {
                                // Runs on the callback thread and persists the ids right away, so
                                // a transfer cut off mid-way can resume from them.
                                task.taskInfo.setTranslationId(translationId);
                                task.taskInfo.setFileCheckSum(fileCheckSum);
                                updateTaskInfo(task);
                            }
                        });
            }
        }
    }

    /**
     * Runs the next task of the same group; a group with no tasks left is removed, which lets the
     * next group start.
     */
    private void startNewTask(HomeCloud.HomeCloudIOTask task) {
        if (task.getGroup().hasNext()) {
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new HomeCloudIOTask(task.context, (HomeCloudTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    private void updateDirectory(final HomeCloudIOTask task, final String fileId) {
        if (DBG) Log.d("HomeCloud.java", "updateDirectory task.taskInfo.getSrcPath() =" + task.taskInfo.getSrcPath()
                + ", fileId =" + fileId);
        // Only entries after the current progress index are checked, so tasks already run are left
        // as they are.
        int startIndex = task.taskInfo.getGroup().getProgressIndex();
        for (int i = startIndex + 1; i < task.getGroup().getCount(); i++) {
            final HomeCloudTaskInfo item = (HomeCloudTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("HomeCloud.java", "updateDirectory item.getParentPath() =" + item.getParentPath());
            }
            // Children are matched by exact equality of their parent path with this folder's
            // source path, so only direct children are updated.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                // The in-memory value is set at once so the next task sees it; the database copy
                // follows asynchronously.
                item.setDstPath(fileId);
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    private void updateTaskDstPath(HomeCloudTaskInfo taskInfo, String dstPath) {
        // Without a provider the new destination exists only in memory.
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[]{taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_file_dst_path", dstPath);
            int ret = mDBProvider.update("homecloud_task_table", values, selection, selectionArgs);
            // Zero rows updated means no row had this task id; this is only logged.
            if (ret == 0)
                Log.e("HomeCloud.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
        }
    }

    private void executeTask(HomeCloudIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [executeTask] start ------");
            Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("HomeCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("HomeCloud.java", "  translationId = " + task.taskInfo.getTranslationId());
            Log.d("HomeCloud.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
            Log.d("HomeCloud.java", "  netType = " + task.getGroup().getNetType());
            Log.d("HomeCloud.java", "----- [executeTask] end ------");
        }
        try {
            Log.d("HomeCloud.java", "executeTask fileName = " + task.taskInfo.getFileName());
            // Task type 1 goes to upload and 0 to download; any other type does nothing.
            if (task.taskInfo.getTaskType() == 1) {
                // Groups with net type 1 run only on Wi-Fi; otherwise the task is not started and,
                // when isShowToast is set, a toast is shown.
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Checks writability by probing a fixed subfolder under fullPath; any exception counts as not
     * writable.
     */
    private boolean isFolderWritable(String fullPath) {
        try {
            if (DBG) {
                Log.d("HomeCloud.java", "download fullPath:" + fullPath);
            }
            String path = fullPath + File.separator + "ganxin";
            if (DBG) {
                Log.d("HomeCloud.java", "download path:" + path);
            }
            File file = new File(path);
            // An existing probe folder is only checked and left in place.
            if (file.exists()) {
                if (!file.canWrite()) {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download !file.canWrite()");
                    }
                    return false;
                }
            } else {
                // The mkdirs result is not checked; a folder that was not created fails canWrite
                // and returns false.
                file.mkdirs();
                if (!file.canWrite()) {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download file.canWrite():" + file.canWrite());
                    }
                    return false;
                } else {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download file.canWrite()");
                    }
                    // A probe folder created here is removed again once it proves writable.
                    file.delete();
                }
            }
            return true;
        } catch (Exception ex){
            Log.e("HomeCloud.java", "download exception");
            return false;
        }
    }

    @Override
    void download(Context context, Message msg) {
        Log.d("HomeCloud.java", "download start... time:" + new Date(System.currentTimeMillis()));
        Bundle bundle = msg.getData();
        // The class loader must be set before getParcelable, or MsgObj cannot be unparcelled from
        // the bundle.
        bundle.setClassLoader(MsgObj.class.getClassLoader());

        MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
        Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("HomeCloud.java", "msgObj == null");
            // The error is sent with a null msgObj.
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
        } else {
            // Get token
            String token = (String) msgObj.getStorageObj().getAccount();

            if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
                Log.e("HomeCloud.java", "msgObj.getFileObjFiles() == null");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
                Log.e("HomeCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getFileObjPath() == null) {
                Log.e("HomeCloud.java", "msgObj.getFileObjPath() == null");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0) {
                Log.e("HomeCloud.java", "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if ((msgObj.getMsgId() != null && msgObj.getMsgId().length() > 0 &&
                    canceList.contains(msgObj.getMsgId()))){
                    Log.e("HomeCloud.java", "cancel task!!");
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
            }else {
                // Create TaskInfoGroup
                final HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), token);
                // An unwritable folder is still accepted when SAF grants write access to the
                // external card; the group is then marked to write through it.
                if (!isFolderWritable(msgObj.getFileObjPath().getFullPath())) {
                    if (SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(msgObj.getFileObjPath().getFullPath())) {
                        Log.d("HomeCloud.java", "download setExternalSdcard=true");
                        newGroup.setExternalSdcard(true);
                    } else {
                        Log.e("HomeCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
                        sendOnAddTaskError(msgObj, replyto, 0, 5, "folder not writable");
                        return;
                    }
                }
                // The group is fully set up before the async lookup, so the callback only adds
                // tasks to it.
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("HomeCloud.java", "download msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
                newGroup.setThumbnailType(msgObj.getThumbnailType());

                mHomeCloudManager.getDownloadInfo(msgObj.getStorageObj().getDeviceId(), msgObj, new HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener() {
                    @Override
                    public void onFailed(int errorCode, String errorString) {
                        // Failures are reported on the listener thread; success switches to the
                        // main thread before adding tasks.
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }

                    @Override
                    public void onCompleted(final ArrayList<FsInfo> list) {
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                addDownloadTask(context, msgObj, replyto, newGroup, list);
                            }
                        });
                    }
                });
            }
        }
    }

}
