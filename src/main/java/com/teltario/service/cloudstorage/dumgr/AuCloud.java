package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Manages AuCloud storage tasks: queuing, cancelling, reporting unfinished work,
// and restoring tasks from the database at startup.
public class AuCloud extends CloudBase {

    /**
     * A task group for this cloud type that also holds a token.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            // The cloud type comes from the enclosing AuCloud instance, so it is always 8.
            super(context, AuCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private static final boolean DBG = MgrLog.DBG;

    private final int PAGE_SIZE = 100;
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    private DBProvider mDBProvider;

    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AuCloudTaskInfoGroup>();
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();

    /**
     * Each executor has a single thread, so the work submitted to it runs one item at a time, in
     * order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    private AuCloudIOTask mCurTask;

    public AuCloud() {
        super(false, false);
    }

    public int getCloudType() {
        return 8;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("AuCloud.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        AuCloudTaskInfo info;

        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                    + " msgId:" + msgId);

            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                info = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                if (DBG) Log.d("AuCloud.java", "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("AuCloud.java", "msgId:" + info.msgId + " taskId:" + info.taskId);

                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()
                    + " msgId:" + msgId);

            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                info = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                if (DBG) Log.d("AuCloud.java", "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("AuCloud.java", "msgId:" + info.msgId + " taskId:" + info.taskId);

                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }

        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        AuCloudTaskInfo mCurTaskInfo;

        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mTaskInfoGroupsList.size():"
                    + mTaskInfoGroupsList.size());

            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():"
                    + mOnlyWifiGroupsList.size());

            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                if (DBG) Log.d("AuCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                        + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        AuCloudTaskInfo mCurTaskInfo;
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("AuCloud.java", "onQueryUnfinishTask msgObj == null");
        } else {
            MsgObj.UnFinishTaskObj[] unFinishTasks;

            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;

            // With no groups at all the message object is sent back without unfinished tasks being
            // set, so the caller still gets a reply.
            if (len > 0) {
                if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask len:" + len);

                // Normal groups fill the first taskInfoLen slots and Wi-Fi-only groups follow at
                // offset taskInfoLen, so with 3 normal and 2 Wi-Fi-only groups the Wi-Fi entries
                // land at indexes 3 and 4.
                unFinishTasks = new MsgObj.UnFinishTaskObj[len];
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                    mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                    if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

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
                    TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                    mCurTaskInfo = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                    if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

                    unFinishTasks[taskInfoLen + i] = new MsgObj.UnFinishTaskObj();
                    unFinishTasks[taskInfoLen + i].setStorageType(mCurTaskInfo.storageType);
                    unFinishTasks[taskInfoLen + i].setNetType(mCurTaskInfo.getGroup().getNetType());
                    unFinishTasks[taskInfoLen + i].setTaskId(mCurTaskInfo.taskId);
                    unFinishTasks[taskInfoLen + i].setFileName(mCurTaskInfo.fileName);
                    unFinishTasks[taskInfoLen + i].setSrcPath(mCurTaskInfo.srcPath);
                    unFinishTasks[taskInfoLen + i].setDestPath(mCurTaskInfo.dstPath);
                    unFinishTasks[taskInfoLen + i].setProgress(mCurTaskInfo.progress);
                    unFinishTasks[taskInfoLen + i].setSize(mCurTaskInfo.size);
                    unFinishTasks[taskInfoLen + i].setStatus(mCurTaskInfo.status);
                    unFinishTasks[taskInfoLen + i].setErrCode(mCurTaskInfo.errorCode);
                    unFinishTasks[taskInfoLen + i].setErrMsg(mCurTaskInfo.errorMsg);
                    unFinishTasks[taskInfoLen + i].setTaskType(mCurTaskInfo.taskType);
                    unFinishTasks[taskInfoLen + i].setMsgId(mCurTaskInfo.msgId);
                    unFinishTasks[taskInfoLen + i].setAppName(mCurTaskInfo.getGroup().getAppName());
                }
                msgObj.setUnFinishTasks(unFinishTasks);
            }

            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("AuCloud.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        // The database is read once per instance; later calls only reapply status 3 to the current
        // task and return.
        if (mDBProvider != null) {
            if (mCurTask!= null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }

        mDBProvider = new DBProvider(context);

        // The database read runs on mAddTaskExecutor, off the main thread; onPostExecute then
        // merges the result and decides what to start.
        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> result) {
                // A null or empty read leaves the lists and the current task untouched.
                if ( result == null || result.size() <= 0) {
                    return;
                }

                Log.d("AuCloud.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                                + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                boolean bShouldRun;
                boolean bShouldRun_onlyWifi;

                // Both flags are taken before the restored groups are merged in, so a task is
                // started only for a list that held nothing before the restore.
                if (mTaskInfoGroupsList.size() == 0) {
                    bShouldRun = true;
                } else {
                    bShouldRun = false;
                }

                if (mOnlyWifiGroupsList.size() == 0) {
                    bShouldRun_onlyWifi = true;
                } else {
                    bShouldRun_onlyWifi = false;
                }

                addToGroupList(result);

                // This runs after the merge, so restored groups are covered too.
                cancelAllTaskByLoginAccount(context);

                Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                        + " bShouldRun:" + bShouldRun );
                Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()
                        + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi );

                // At most one branch runs: the normal list takes priority, and the Wi-Fi-only list
                // is started only when the normal list started nothing.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(0);
                    mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());

                    Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
                            + " mCurTask.isPause():" + mCurTask.isPause());

                    // A task restored in the paused state is not executed; only its status 3 is
                    // set again.
                    if (mCurTask.isPause() == true) {
                        Log.d("AuCloud.java", "initDb 1111111");
                        mCurTask.setStatus(3, true);
                    } else {
                        executeTask(mCurTask, false);
                    }

                } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup) mOnlyWifiGroupsList.get(0);
                    mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());

                    Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
                            + " mCurTask.isPause():" + mCurTask.isPause());

                    if (mCurTask.isPause() == true) {
                        Log.d("AuCloud.java", "initDb 1111111");
                        mCurTask.setStatus(3, true);
                    } else {
                        executeTask(mCurTask, false);
                    }

                } else  if (mCurTask != null &&  mCurTask.taskInfo.isError()) { // retry the task that ended in error
                    Log.d("AuCloud.java", "initDb 22222");
                    executeTask(mCurTask, false);
                } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                    Log.d("AuCloud.java", "initDb 33333");
                    mCurTask.setStatus(3, true);
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Groups are appended after existing entries, keeping their order within each list.
     */
    private void addToGroupList(ArrayList<AuCloudTaskInfoGroup> result) {
        for (int i = 0; i < result.size(); i++) {
            AuCloudTaskInfoGroup curTaskInfoGroup = result.get(i);

            // net type 1: group runs only on Wi-Fi
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }
}
