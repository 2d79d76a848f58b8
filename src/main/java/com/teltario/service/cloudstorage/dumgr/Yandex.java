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

public class Yandex extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Message ids queued for cancellation. Duplicates are not filtered, and entries are only ever
     * added here.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private Context mContext = null;

    public Yandex() {
        super(false, false);
    }

    public int getCloudType() {
        return 9;
    }

    // Task group that also carries the account token used for its transfers.
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        private String token = null;
        
        public YandexTaskInfoGroup(Context context, String groupId, String token) {
            super(context, Yandex.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private YandexIOTask mCurTask;
    private DBProvider mDBProvider;
    /**
     * Every loaded group goes into exactly one of these two lists, chosen by its net type in
     * addToGroupList.
     */
    private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
    private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
    
    /**
     * Task additions and IO transfers each run on their own single thread, so work within each
     * executor runs in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    @Override
    void cancelTaskByMsgId(String msgId)
    {
        Log.d("Yandex.java", "addCancelList msgId:" + msgId);

        canceList.add(msgId);
    }

    /**
     * Looks up a task by message id, checking the regular groups before the Wi-Fi-only ones. Only
     * each group's current task is compared, so a later queued task in a group is never matched.
     * Returns null when nothing matches. msgId must not be null, and every group must have a
     * current task.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        YandexTaskInfoGroup curTaskInfoGroup = null;
        YandexTaskInfo taskInfo = null;
        
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("Yandex.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }

            for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                taskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();

                if (DBG) {
                    Log.d("Yandex.java", "getTaskId fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("Yandex.java", "msgId:" + taskInfo.msgId + " taskId:" + taskInfo.taskId);
                }
                if (msgId.equals(taskInfo.msgId)) {
                    return taskInfo;
                }
            }
        }
        
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d("Yandex.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            
            for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                taskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
                
                if (DBG) {
                    Log.d("Yandex.java", "getTaskId fileName:" + taskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("Yandex.java", "msgId:" + taskInfo.msgId + " taskId:" + taskInfo.taskId);
                }
                if (msgId.equals(taskInfo.msgId)) {
                    return taskInfo;
                }
            }
        }

        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        YandexTaskInfoGroup curTaskInfoGroup = null;

        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("Yandex.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }
            
            for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                // Progress is taken from the stored task info, not from a running transfer.
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d("Yandex.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            }
            
            for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("Yandex.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle btMsg = msg.getData();
        btMsg.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) btMsg.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("Yandex.java", "onQueryUnfinishTask msgObj == null");
        } else {
            // The array is sized from both lists. For example, 2 regular and 3 Wi-Fi-only groups
            // give len 5, and the Wi-Fi-only entries fill indexes 2 to 4.
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;
            if (len > 0) {
                YandexTaskInfoGroup curTaskInfoGroup = null;
                if (DBG) {
                    Log.d("Yandex.java", "onQueryUnfinishTask len:" + len);
                }
                MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];

                for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                    curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                    YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
                    
                    if (DBG) {
                        Log.d("Yandex.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    }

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
                
                // Wi-Fi-only tasks follow the regular ones in the result array
                for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                    curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                    YandexTaskInfo mCurTaskInfo = (YandexTaskInfo)curTaskInfoGroup.currentTask();
                    
                    if (DBG) {
                        Log.d("Yandex.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    }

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
            // The reply is sent even when both lists are empty, with no unfinished tasks set. When
            // msgObj is null, nothing is sent back.
            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        // Nothing is sent when no task is current.
        if (mCurTask != null){
            if (DBG) {
                Log.d("Yandex.java", "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        mContext = context;
        if (mDBProvider == null) {
            mDBProvider = new DBProvider(context);

            // Reload queued task groups from the database and resume the first one if nothing is running
            new AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup>>() {

                @Override
                protected ArrayList<YandexTaskInfoGroup> doInBackground(Void... params) {
                    return readTaskGroupFromDB(context);
                }

                @Override
                protected void onPostExecute(ArrayList<YandexTaskInfoGroup> result) {
                    if (result != null && result.size() > 0) {
                        Log.d("Yandex.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());

                        // Both flags are taken before the merge, so a loaded group is started only
                        // when its list was empty beforehand. Otherwise the task already at the
                        // head is left alone.
                        boolean bShouldRun = false;
                        if (mTaskInfoGroupsList.size() == 0) {
                            bShouldRun = true;
                        }
                        
                        boolean bShouldRun_onlyWifi = false;
                        if (mOnlyWifiGroupsList.size() == 0) {
                            bShouldRun_onlyWifi = true;
                        }

                        addToGroupList(result);
                        // This runs after the merge, so groups just read from the database are
                        // also checked against the logged-in account.
                        cancelAllTaskByLoginAccount(context);

                        Log.d("Yandex.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                        Log.d("Yandex.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        
                        // Regular groups take priority. A Wi-Fi-only group is started only when no
                        // regular group was started here.
                        if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                            TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                            mCurTask = new YandexIOTask(context, (YandexTaskInfo) curTaskInfoGroup.currentTask());

                            Log.d("Yandex.java",
                                    "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                                            + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());

                            if (!mCurTask.isPause()) {
                                executeTask(mCurTask, false);
                            } else{
                                Log.d("Yandex.java", "initDb 1111111");
                                mCurTask.setStatus(3, true);
                            }
                        }
                        
                        else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                            TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                            mCurTask = new YandexIOTask(context, (YandexTaskInfo) curTaskInfoGroup.currentTask());
                            
                            Log.d("Yandex.java",
                                    "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:"
                                            + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
                            
                            if (!mCurTask.isPause()) {
                                executeTask(mCurTask, false);
                            } else{
                                Log.d("Yandex.java", "initDb 1111111");
                                mCurTask.setStatus(3, true);
                            }
                        }
                        
                        else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            Log.d("Yandex.java", "initDb 22222");
                            executeTask(mCurTask, false);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            Log.d("Yandex.java", "initDb 33333");
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }.executeOnExecutor(mAddTaskExecutor);
        } else {
            // On later calls the database is not read again. Only an existing current task in
            // status 3 has that status re-applied.
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
        }
    }

    /**
     * Keeps the order of the loaded list within each target list, so index 0 stays the first group
     * read from the database.
     */
    private void addToGroupList(ArrayList<YandexTaskInfoGroup> result) {
        for (int i=0; i<result.size(); i++) {
            YandexTaskInfoGroup curTaskInfoGroup = result.get(i);
            // net type 1 marks groups that may only run over Wi-Fi
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            }
            else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }
}
