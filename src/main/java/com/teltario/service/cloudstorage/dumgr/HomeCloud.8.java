package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tracks HomeCloud transfers as task groups in two lists: a general list and a list of groups
 * limited to Wi-Fi. Every query and lookup in this class walks the general list first and the
 * Wi-Fi list second.
 */
public class HomeCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private HomeCloudIOTask mCurTask;
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
    /**
     * A single thread runs status writes one at a time, in the order setStatus queued them, and
     * off the caller's thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    @Override
    void onQueryUnfinishTask(final Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
        // With no MsgObj in the bundle, the method only logs and no response is sent.
        if (msgObj == null) {
            Log.e("HomeCloud.java", "onQueryUnfinishTask msgObj == null");
        } else {
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            // The array is sized from these two counts, but the loops below re-read size(), so
            // neither list may change while this runs. Wi-Fi entries start after the general ones.
            // For example, 2 general groups and 3 Wi-Fi groups give 5 slots, with the Wi-Fi groups
            // in slots 2 to 4.
            int len = taskInfoLen + onlyWifiLen;

            // When both lists are empty, the unfinished-task array is never set, but the response
            // below is still sent.
            if (len > 0) {
                if (DBG) Log.d("HomeCloud.java", "onQueryUnfinishTask len:"+ len);
                MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];

                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mTaskInfoGroupsList.get(i);
                    // Each group must have a current task of type HomeCloudTaskInfo. A null
                    // current task fails on the field reads that follow.
                    HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) Log.d("HomeCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                    unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unFinishTasks[i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[i].setSize(mCurTaskInfo.size);
                    unFinishTasks[i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[i].setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }

                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mOnlyWifiGroupsList.get(i);
                    HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) Log.d("HomeCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                    unFinishTasks[taskInfoLen+i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[taskInfoLen+i].setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[taskInfoLen+i].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unFinishTasks[taskInfoLen+i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[taskInfoLen+i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[taskInfoLen+i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[taskInfoLen+i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[taskInfoLen+i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[taskInfoLen+i].setSize(mCurTaskInfo.size);
                    unFinishTasks[taskInfoLen+i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[taskInfoLen+i].setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[taskInfoLen+i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[taskInfoLen+i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[taskInfoLen+i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[taskInfoLen+i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }

                msgObj.setUnFinishTasks(unFinishTasks);
            }
            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    @Override
    void onUpdateNotificationBar(final Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("HomeCloud.java", "onUpdateNotificationBar");
            // Reports the current task's own progress value. When no task is current, nothing is
            // sent.
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("HomeCloud.java", "addCancelList msgId:" + msgId);
        // Duplicates are not checked, so the same msgId can be added more than once.
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        HomeCloudTaskInfo mCurTaskInfo;
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("HomeCloud.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mTaskInfoGroupsList.get(i);
                 mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();

                 if (DBG) Log.d("HomeCloud.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                 if (DBG) Log.d("HomeCloud.java", "msgId:"+ mCurTaskInfo.msgId + " taskId:"+ mCurTaskInfo.taskId);
                 if (msgId.equals(mCurTaskInfo.msgId)) {
                     return mCurTaskInfo;
                 }
            }
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("HomeCloud.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) Log.d("HomeCloud.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                if (DBG) Log.d("HomeCloud.java", "msgId:"+ mCurTaskInfo.msgId + " taskId:"+ mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) {
                     return mCurTaskInfo;
                }
            }
        }
        return null;
    }

    /**
     * Holds the handles of a task's in-flight operations so that cancel and pause can stop
     * whichever ones were started.
     */
    class HomeCloudIOTask {
        Context context;
        HomeCloudTaskInfo taskInfo;
        HomeCloudManager.HomeCloudOperation getModifiedTimeOperation;
        HomeCloudManager.HomeCloudOperation downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        HomeCloudManager.HomeCloudOperation uploadOperation;

        HomeCloudIOTask(final Context context, final HomeCloudTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public HomeCloudTaskInfoGroup getGroup() {
            // Assumes the task's group was created as a HomeCloudTaskInfoGroup.
            return (HomeCloudTaskInfoGroup)taskInfo.getGroup();
        }

        void setStatus(final int newState, final boolean sendCallback) {
            if (DBG) {
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] setStatus start ------");
                Log.d("HomeCloud.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  last status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  new  status = " + newState);
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] setStatus end ------");
            }

            // Once a task is cancelled (status 2), every later status change is ignored, so cancel
            // is final.
            if (!isCancel()) {

                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    // The stored status is queued before the callback fires, so listeners may see
                    // the new state before the write finishes.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateTaskStatus(HomeCloudIOTask.this, newState);
                        }
                    });

                    // The speed is reset to 0 on every reported change, so a stopped task never
                    // keeps showing its last rate.
                    if (sendCallback) {
                        taskInfo.setSpeed(0L);
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else {
                    // status 3 is pause
                    if ((taskInfo.getStatus() == 3) && (sendCallback)) {
                        taskInfo.setSpeed(0L);
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                }
            }
        }

        /**
         * Status 2 is cancel, 3 is pause and 8 is permission, as these checks define them.
         */
        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }

        boolean isGetPermission() {
            return taskInfo.getStatus() == 8;
        }

        boolean isRunning() {
            return taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return taskInfo.isUpLoadingType();
        }

        void cancel() {
            if (DBG) {
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] cancel start ------");
                Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
                Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation );
                Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation );
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] cancel end ------");
            }

            // Operations are stopped only while the task is running, but the status becomes
            // cancelled in every case. Each handle is nulled after cancel(true), so repeated calls
            // do not cancel it twice.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        void pause() {
            if (DBG) {
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] pause start ------");
                Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
                Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation );
                Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation );
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] pause end ------");
            }

            // Status 0 is also accepted, so a task that has not started can be paused. In any
            // other state pause does nothing, including the status change.
            if ((isRunning()) || (taskInfo.getStatus() == 0)) {
                if (isDownLoadTask()) {
                    if (getModifiedTimeOperation != null) {
                        getModifiedTimeOperation.cancel(true);
                        getModifiedTimeOperation = null;
                    }
                    if (downloadOperation != null) {
                        downloadOperation.cancel(true);
                        downloadOperation = null;
                    }
                    if (copyOperation != null) {
                        copyOperation.cancel(true);
                        copyOperation = null;
                    }
                    if (executeDownloadOperation != null) {
                        executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }
                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        uploadOperation.cancel(true);
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] resume start ------");
                Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  translationId = " + taskInfo.getTranslationId());
                Log.d("HomeCloud.java", "  fileCheckSum = " + taskInfo.getFileCheckSum());
                Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
                Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation );
                Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation );
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] resume end ------");
            }

            // This only moves the status to 4 and restarts no operation here. A cancelled task
            // stays cancelled.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    final class HomeCloudTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        // homecloud specific attributes
        private String attribute;
        private String deviceId = null;
        private String translationId;
        private String fileCheckSum;

        public HomeCloudTaskInfo(final int taskType, TaskInfoGroup group) {
            // Being an inner class, a task info needs a HomeCloud instance, from which it takes
            // its cloud type.
            super(taskType, HomeCloud.this.getCloudType(), group);
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getTranslationId() {
            return translationId;
        }

        public void setTranslationId(String translationId) {
            this.translationId = translationId;
        }

        public String getFileCheckSum() {
            return fileCheckSum;
        }

        public void setFileCheckSum(String fileCheckSum) {
            this.fileCheckSum = fileCheckSum;
        }

        public void setAttribute(String attribute) {
            this.attribute = attribute;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        @Override
        protected Object clone() {
            // The copy shares the group, msgObj and replyto references with the source. Only the
            // fields listed here are carried over, so fields such as errorCode keep whatever the
            // constructor gives them.
            HomeCloudTaskInfo newTaskInfo = new HomeCloudTaskInfo(getTaskType(), this.getGroup());
            newTaskInfo.taskId = this.taskId;
            newTaskInfo.deviceId = this.deviceId;
            newTaskInfo.fileName = this.fileName;
            newTaskInfo.srcPath = this.srcPath;
            newTaskInfo.tmpPath = this.tmpPath;
            newTaskInfo.dstPath = this.dstPath;
            newTaskInfo.progress = this.progress;
            newTaskInfo.size = this.size;
            newTaskInfo.isDirectory = this.isDirectory;
            newTaskInfo.lastModifidTime = this.lastModifidTime;
            newTaskInfo.status = this.status;
            newTaskInfo.errorMsg = this.errorMsg;
            newTaskInfo.parentPath = this.parentPath;
            newTaskInfo.fileId = this.fileId;
            newTaskInfo.msgObj = this.msgObj;
            newTaskInfo.replyto = this.replyto;
            newTaskInfo.copyDir = this.copyDir;
            newTaskInfo.copyfile = this.copyfile;
            newTaskInfo.msgId = this.msgId;

            newTaskInfo.attribute = this.attribute;
            newTaskInfo.translationId = this.translationId;
            newTaskInfo.fileCheckSum = this.fileCheckSum;

            return newTaskInfo;
        }

    }

    // Maps a HomeCloud server error code to the service's own error code.
    private int hcErrorCovert(int errcode) {
        // Codes not listed map to 999. Codes 0 and 2 pass through unchanged. For example, 417
        // gives 5, 5 gives 209, and 7 gives 999.
        int errorCode = 999;
        Log.d("HomeCloud.java", "in hcErrorCovert,errcode=" + errcode);
        switch (errcode) {
            case 0:
                errorCode = 0;
                break;
            case 2:
                errorCode = 2;
                break;
            case 5:
                errorCode = 209;
                break;
            case 404:
            case 417:
            case 12:
            case 1:
            case 3:
                errorCode = 5;
                break;
            case 30:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
                errorCode = 6009;
                break;
            case 200:
                errorCode = 6011;
                break;
            case 216:
            case 218:
            case 223:
                errorCode = 103;
                break;
            case 219:
                errorCode = 104;
                break;
            case 221:
                errorCode = 6013;
                break;
            case 224:
            case 242:
                errorCode = 3;
                break;
            case 225:
            case 227:
            case 233:
            case 234:
            case 235:
            case 236:
            case 243:
            case 249:
            case 251:
            case 252:
            case 259:
            case 260:
            case 416:
                errorCode = 6007;
                break;
            case 226:
            case 245:
                errorCode = 6010;
                break;
            case 229:
                errorCode = 6012;
                break;
            case 250:
                errorCode = 6006;
                break;
            case 403:
                errorCode = 4;
                break;
        }
        return errorCode;
    }

    /**
     * Takes a code already converted by hcErrorCovert, not a raw server code. For example, server
     * code 224 converts to 3, which is fatal, while 229 converts to 6012, which is not.
     */
    private boolean isFatalError(int errorCode) {
        return errorCode == 2
                || errorCode == 3
                || errorCode == 6010
                || errorCode == 4
                || errorCode == 5
                || errorCode == 6007;
    }


    final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
        /**
         * Set once in the constructor. No setter exists, so a new token needs a new group.
         */
        private String token = null;
        public HomeCloudTaskInfoGroup(final Context context, String groupId, String token) {
            super(context, HomeCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

}
