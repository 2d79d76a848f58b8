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

/**
 * Queues Microsoft SkyDrive (now OneDrive) transfers in two lists: groups whose net type is 1
 * (Wi-Fi only) and all others. Both executors are single-threaded, so work submitted to each runs
 * one item at a time, in submission order.
 */
public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private SkyDriveIOTask mCurTask;

    private volatile ArrayList<String> canceList = new ArrayList<String>();

    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();

    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Group that also carries the token of the account it was created with. Its cloud type comes
     * from the enclosing SkyDrive instance, so every group made here reports 4.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String user, String token) {
            super(context, SkyDrive.this.getCloudType(),  user);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    public SkyDrive() {
        super(false, false);
    }

    public int getCloudType() {
        return 4;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("SkyDrive.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        SkyDriveTaskInfo curTaskInfo;
        if(mTaskInfoGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for(int i=0; i<mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                curTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if(DBG) Log.d("SkyDrive.java", "msgId:" + curTaskInfo.msgId + " taskId:" + curTaskInfo.taskId);
                if (msgId.equals(curTaskInfo.msgId)) {
                    return curTaskInfo;
                }
            }
        }
        if(mOnlyWifiGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for(int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                curTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "getTaskId fileName:" + curTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if(DBG) Log.d("SkyDrive.java", "msgId:" + curTaskInfo.msgId + " taskId:" + curTaskInfo.taskId);
                if (msgId.equals(curTaskInfo.msgId)) {
                    return curTaskInfo;
                }
            }
        }
        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        SkyDriveTaskInfo mCurTaskInfo;
        if(mTaskInfoGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for(int i=0; i<mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName +  " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        if(mOnlyWifiGroupsList != null) {
            if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for(int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName +  " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        SkyDriveTaskInfo mCurTaskInfo;
        Bundle bundle = msg.getData();
        // The bundle needs the class loader that knows MsgObj, or the parcelable cannot be
        // unmarshalled.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        // Without a MsgObj no reply is sent at all.
        if(msgObj == null) {
            Log.e("SkyDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        int iGroup1Len = mTaskInfoGroupsList.size();
        int iGroup2Len = mOnlyWifiGroupsList.size();
        // General groups fill the front of the array and Wi-Fi-only groups follow at offset
        // iGroup1Len. For example, 2 general and 3 Wi-Fi-only groups give len 5, with the
        // Wi-Fi-only tasks at indexes 2, 3 and 4.
        int len = iGroup1Len + iGroup2Len;
        // With both lists empty, the reply is still sent, but no unfinished tasks are set on it.
        if(len > 0) {
            if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask len:" + len);
            MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
            for(int i=0; i<mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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

            for(int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                unFinishTasks[iGroup1Len + i] = new MsgObj.UnFinishTaskObj();
                unFinishTasks[iGroup1Len + i].setStorageType(mCurTaskInfo.storageType);
                unFinishTasks[iGroup1Len + i].setNetType(mCurTaskInfo.getGroup().getNetType());
                unFinishTasks[iGroup1Len + i].setTaskId(mCurTaskInfo.taskId);
                unFinishTasks[iGroup1Len + i].setFileName(mCurTaskInfo.fileName);
                unFinishTasks[iGroup1Len + i].setSrcPath(mCurTaskInfo.srcPath);
                unFinishTasks[iGroup1Len + i].setDestPath(mCurTaskInfo.dstPath);
                unFinishTasks[iGroup1Len + i].setProgress(mCurTaskInfo.progress);
                unFinishTasks[iGroup1Len + i].setSize(mCurTaskInfo.size);
                unFinishTasks[iGroup1Len + i].setStatus(mCurTaskInfo.status);
                unFinishTasks[iGroup1Len + i].setErrCode(mCurTaskInfo.errorCode);
                unFinishTasks[iGroup1Len + i].setErrMsg(mCurTaskInfo.errorMsg);
                unFinishTasks[iGroup1Len + i].setTaskType(mCurTaskInfo.taskType);
                unFinishTasks[iGroup1Len + i].setMsgId(mCurTaskInfo.msgId);
                unFinishTasks[iGroup1Len + i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

            msgObj.setUnFinishTasks(unFinishTasks);
        }
        sendOnResponseQueryUnFinishTask(msgObj,msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        // Does nothing while no task is current.
        if (mCurTask != null) {
            if (DBG) Log.d("SkyDrive.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    private DBProvider mDBProvider;
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        // The database is read only once per instance. Later calls only set status 3 again, with
        // the second argument true, on a current task that is already in status 3.
        if(mDBProvider != null) {
            if(mCurTask != null) {
                if(mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }
        mDBProvider = new DBProvider(context);
        // The read runs on mAddTaskExecutor, and onPostExecute merges the result back on the
        // thread AsyncTask delivers it to.
        new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
            @Override
            protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {
                // A null or empty result leaves both lists unchanged and starts nothing.
                if (result != null && result.size() > 0) {
                    SkyDriveTaskInfoGroup curTaskInfoGroup;
                    Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Both flags are taken before the merge. A list that already held groups is
                    // assumed to have its task under way, so only a list that was empty gets a new
                    // task started.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0? true : false;
                    addToGroupList(result);
                    cancelAllTaskByLoginAccount(context);
                    Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The general list takes priority. A Wi-Fi-only task is started only when no
                    // general task was started here, and in each case only the first group of the
                    // list is used.
                    if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) { //start a new task
                        curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        // A paused task is not executed. It only gets status 3 set, with the
                        // second argument true.
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("SkyDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi == true && mOnlyWifiGroupsList.size() > 0){
                        curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) curTaskInfoGroup.currentTask());

                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                        if (!mCurTask.isPause()) {
                            executeTask(mCurTask, false);
                        } else {
                            if (DBG) Log.d("SkyDrive.java", "initDb 1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        if (DBG) Log.d("SkyDrive.java", "initDb 22222");
                        executeTask(mCurTask, false);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        if (DBG) Log.d("SkyDrive.java", "initDb 33333");
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Keeps the database order within each list, so the first group read of each kind is the one
     * initDb starts.
     */
    private void addToGroupList(ArrayList<SkyDriveTaskInfoGroup> result) {
        SkyDriveTaskInfoGroup curTaskInfoGroup;
        for(int i=0; i<result.size(); i++) {
            curTaskInfoGroup = result.get(i);
            // net type 1: Wi-Fi only
            if(curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }

        }
    }
}
