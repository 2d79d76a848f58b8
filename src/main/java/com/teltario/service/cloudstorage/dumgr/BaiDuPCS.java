package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.baidu.pcs.BaiduPCSClient;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base-class flags are fixed at false, false for this cloud.
 */
public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Holds the msgIds whose cancellation has been requested; duplicates are kept.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private BaiduPCSClient mBaiduPCSClient = null;

    /**
     * Groups that may run on any network. They are searched and reported before the Wi-Fi-only
     * groups.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    /**
     * Groups restricted to Wi-Fi (net type 1), kept apart so the two queues can be reported and
     * started separately.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();

    /**
     * Single-threaded, so the database load in initDb runs one at a time, in order with other work
     * submitted here.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Only one IO task is tracked at a time.
     */
    private BaiDuPCSIOTask  mCurTask;
    private DBProvider mDBProvider;
    private List<String> md5 = new ArrayList<String>();

    public BaiDuPCS() {
        super(false, false);
    }

    public int getCloudType() {
        return 7;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("BaiDuPCS.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("BaiDuPCS.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d("BaiDuPCS.java", "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("BaiDuPCS.java", "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("BaiDuPCS.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d("BaiDuPCS.java", "getTaskId fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("BaiDuPCS.java", "msgId:" + mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) {
                    return mCurTaskInfo;
                }
            }
        }
        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("BaiDuPCS.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d("BaiDuPCS.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("BaiDuPCS.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) Log.d("BaiDuPCS.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        // The class loader must be set before getParcelable, or the bundle cannot rebuild a MsgObj
        // from this package.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

        if (msgObj == null) {
            Log.e("BaiDuPCS.java", "onQueryUnfinishTask msgObj == null");
            return;
        }

        // The array is sized once from both lists. Wi-Fi-only entries start after the general
        // ones. For example, 2 general and 3 Wi-Fi-only groups give len 5, with Wi-Fi-only entries
        // at indexes 2 to 4.
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen + onlyWifiLen;
        if (len > 0) {
            if (DBG) Log.d("BaiDuPCS.java", "onQueryUnfinishTask len:" + len);
            MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
            int i = 0;
            for (i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("BaiDuPCS.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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
            for (i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                BaiDuPCSTaskInfo mCurTaskInfo = (BaiDuPCSTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) Log.d("BaiDuPCS.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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
        // A reply is sent even when there are no unfinished tasks. Only a missing msgObj
        // suppresses it.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("BaiDuPCS.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        // The database is read only once per instance. Later calls only re-apply status 3, the
        // value the paused branch below sets, to the current task.
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }

        mDBProvider = new DBProvider(context);

        // Runs on mAddTaskExecutor rather than the default executor, so this load is ordered with
        // other queued work. onPostExecute runs on the main thread.
        new AsyncTask<Void, Void, ArrayList<BaiDuPCSTaskInfoGroup>>() {
            @Override
            protected ArrayList<BaiDuPCSTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<BaiDuPCSTaskInfoGroup> result) {
                // An empty or null result leaves the lists and mCurTask untouched.
                if (result != null && result.size() > 0) {
                    Log.d("BaiDuPCS.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Captured before merging. A new task is started only if that list was empty
                    // beforehand, so a task that is already running is not replaced.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                    addToGroupList(result);
                    // Must follow addToGroupList so that the restored groups are also subject to
                    // the account-based cancel.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("BaiDuPCS.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("BaiDuPCS.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The general queue takes precedence; the Wi-Fi-only queue is started only
                    // when no general task was started.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d("BaiDuPCS.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("BaiDuPCS.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo)curTaskInfoGroup.currentTask());
                        Log.d("BaiDuPCS.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("BaiDuPCS.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        Log.d("BaiDuPCS.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        Log.d("BaiDuPCS.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    // Net type 1 means the group may only run over Wi-Fi
    private void addToGroupList(ArrayList<BaiDuPCSTaskInfoGroup> result) {
        for (int i = 0; i < result.size(); i++) {
            BaiDuPCSTaskInfoGroup curTaskInfoGroup = result.get(i);
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    /**
     * Each group carries its own token. The cloud type passed to the base class comes from the
     * enclosing instance's getCloudType().
     */
    final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public BaiDuPCSTaskInfoGroup(Context context, String groupId, String token) {
            super(context, BaiDuPCS.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

}
