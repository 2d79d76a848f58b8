package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.dropbox.client2.session.Session;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DropBox extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY"; // Change this
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET"; // Change this
    public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    private DropBoxIOTask mCurTask = null;
    private DBProvider mDBProvider = null;
    private volatile long mHistorySpeed  = 0 ;

    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    /**
     * Both executors are single-threaded, so work submitted to either one runs in submission
     * order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * A task group that also carries the token it was created with. The cloud type comes from the
     * enclosing DropBox.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public DropboxTaskInfoGroup(Context context, String groupId, String token) {
            super(context, DropBox.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    };

    public DropBox() {
        super(false, false);
    }

    public int getCloudType() {
        return 3;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("DropBox.java","addCancelList msgId:"+msgId);
        canceList.add(msgId);
    }

    /**
     * Only the current task of each group is compared, with the regular list searched before the
     * Wi-Fi-only list. Returns null when nothing matches. msgId must not be null.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        DropBoxTaskInfo info;

        if(mTaskInfoGroupsList != null) {
            if(DBG) Log.d("DropBox.java","getTaskId mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" msgId:"+msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                info = (DropBoxTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("DropBox.java","getTaskId fileName:"+info.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                if(DBG) Log.d("DropBox.java","msgId:"+info.msgId+" taskId:"+info.taskId);
                if(msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }

        if(mOnlyWifiGroupsList != null) {
            if(DBG) Log.d("DropBox.java","getTaskId mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" msgId:"+msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                info = (DropBoxTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("DropBox.java","getTaskId fileName:"+info.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                if(DBG) Log.d("DropBox.java","msgId:"+info.msgId+" taskId:"+info.taskId);
                if(msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }

        return null;
    }

    @Override
    void onGetUnfinishTask(Context context) {
        if(mTaskInfoGroupsList != null) {
            if(DBG) Log.d("DropBox.java","onGetUnfinishTask mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                DropBoxTaskInfo mCurTaskInfo = (DropBoxTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("DropBox.java","onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }

        if(mOnlyWifiGroupsList != null) {
            if(DBG) Log.d("DropBox.java","onGetUnfinishTask mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                DropBoxTaskInfo mCurTaskInfo = (DropBoxTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("DropBox.java","onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        // The bundle needs this class loader before getParcelable can rebuild the MsgObj.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj.UnFinishTaskObj[] mUnFinishTasks = null;
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");

        // Without a MsgObj, no reply is sent to msg.replyTo.
        if(msgObj == null) {
            Log.e("DropBox.java","onQueryUnfinishTask msgObj == null");
            return;
        }

        // The array holds both lists. Regular groups fill slots 0 to taskInfoLen-1, and Wi-Fi-only
        // groups follow at offset taskInfoLen. For example, 2 regular and 3 Wi-Fi groups give len
        // 5, with the Wi-Fi groups in slots 2, 3 and 4.
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen +  onlyWifiLen;
        // With both lists empty, no task array is set, but the reply below is still sent.
        if(len > 0) {
            if(DBG) Log.d("DropBox.java","onQueryUnfinishTask len:"+len);
            mUnFinishTasks = new MsgObj.UnFinishTaskObj[len];

            int i = 0;
            for (i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                DropBoxTaskInfo mCurTaskInfo = (DropBoxTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("DropBox.java","onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());

                mUnFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                mUnFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
                mUnFinishTasks[i].setNetType(mCurTaskInfo.getGroup().getNetType());
                mUnFinishTasks[i].setTaskId(mCurTaskInfo.taskId);
                mUnFinishTasks[i].setFileName(mCurTaskInfo.fileName);
                mUnFinishTasks[i].setSrcPath(mCurTaskInfo.srcPath);
                mUnFinishTasks[i].setDestPath(mCurTaskInfo.dstPath);
                mUnFinishTasks[i].setProgress(mCurTaskInfo.progress);
                mUnFinishTasks[i].setSize(mCurTaskInfo.size);
                mUnFinishTasks[i].setStatus(mCurTaskInfo.status);
                mUnFinishTasks[i].setErrCode(mCurTaskInfo.errorCode);
                mUnFinishTasks[i].setErrMsg(mCurTaskInfo.errorMsg);
                mUnFinishTasks[i].setTaskType(mCurTaskInfo.taskType);
                mUnFinishTasks[i].setMsgId(mCurTaskInfo.msgId);
                mUnFinishTasks[i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

            for (i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                DropBoxTaskInfo mCurTaskInfo = (DropBoxTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("DropBox.java","onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName+" curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());

                mUnFinishTasks[taskInfoLen+i] = new MsgObj.UnFinishTaskObj();
                mUnFinishTasks[taskInfoLen+i].setStorageType(mCurTaskInfo.storageType);
                mUnFinishTasks[taskInfoLen+i].setNetType(mCurTaskInfo.getGroup().getNetType());
                mUnFinishTasks[taskInfoLen+i].setTaskId(mCurTaskInfo.taskId);
                mUnFinishTasks[taskInfoLen+i].setFileName(mCurTaskInfo.fileName);
                mUnFinishTasks[taskInfoLen+i].setSrcPath(mCurTaskInfo.srcPath);
                mUnFinishTasks[taskInfoLen+i].setDestPath(mCurTaskInfo.dstPath);
                mUnFinishTasks[taskInfoLen+i].setProgress(mCurTaskInfo.progress);
                mUnFinishTasks[taskInfoLen+i].setSize(mCurTaskInfo.size);
                mUnFinishTasks[taskInfoLen+i].setStatus(mCurTaskInfo.status);
                mUnFinishTasks[taskInfoLen+i].setErrCode(mCurTaskInfo.errorCode);
                mUnFinishTasks[taskInfoLen+i].setErrMsg(mCurTaskInfo.errorMsg);
                mUnFinishTasks[taskInfoLen+i].setTaskType(mCurTaskInfo.taskType);
                mUnFinishTasks[taskInfoLen+i].setMsgId(mCurTaskInfo.msgId);
                mUnFinishTasks[taskInfoLen+i].setAppName(mCurTaskInfo.getGroup().getAppName());
            }

            ((MsgObj) msgObj).setUnFinishTasks(mUnFinishTasks);
        }

        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        // Only sends an update when a task is current.
        if(mCurTask != null) {
            if(DBG) Log.d("DropBox.java","onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context,final Handler replyTo) {
        // On repeated calls the only work is re-applying status 3 to the current task if it
        // already has that status.
        if(mDBProvider != null) {
            if(mCurTask != null) {
                if (mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }

        // The provider is set before the load starts, so any later initDb call takes the early
        // return above and the stored groups are read at most once per instance.
        mDBProvider = new DBProvider(context);

        // The database read runs off the main thread on mAddTaskExecutor, which is
        // single-threaded, so loads run one at a time. onPostExecute runs on the main thread, so
        // the list changes below happen there.
        new AsyncTask<Void, Void, ArrayList<DropboxTaskInfoGroup>>() {
            @Override
            protected ArrayList<DropboxTaskInfoGroup> doInBackground(Void... params) {
                ArrayList<DropboxTaskInfoGroup> result = readTaskGroupFromDB(context);
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<DropboxTaskInfoGroup> result) {
                // A null or empty load leaves both lists untouched and starts nothing.
                if(result == null || result.size() <= 0) {
                    return;
                }

                Log.d("DropBox.java","initDb before mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
                // Emptiness is captured before addToGroupList runs. Checking after the add would
                // always see a non-empty list once result has items. A list that already held
                // groups before the load is treated as having a task in progress, so no second
                // task is started here.
                boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;

                addToGroupList(result);

                // This runs after the loaded groups are added, so it sees them in the lists.
                cancelAllTaskByLoginAccount(context);

                Log.d("DropBox.java","initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
                Log.d("DropBox.java","initDb after mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);

                // The regular list takes precedence. The Wi-Fi-only list is started only when no
                // regular task was started here. Index 0 is the group that runs first.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {

                    TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(context,(DropBoxTaskInfo)curTaskInfoGroup.currentTask());
                    Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName+" mCurTask.taskInfo.status:"+mCurTask.taskInfo.status+" mCurTask.isPause():"+mCurTask.isPause());

                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                    else {
                        Log.d("DropBox.java", "initDb 1111111");
                        mCurTask.setStatus(3, true);
                    }
                }
                else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(context,(DropBoxTaskInfo)curTaskInfoGroup.currentTask());
                    Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName+" mCurTask.taskInfo.status:"+mCurTask.taskInfo.status+" mCurTask.isPause():"+mCurTask.isPause());

                    if (!mCurTask.isPause()) {
                        executeTask(mCurTask, false);
                    }
                    else {
                        Log.d("DropBox.java", "initDb 1111111");
                        mCurTask.setStatus(3, true);
                    }
                }
                else if (mCurTask != null && mCurTask.taskInfo.isError()) {
                    Log.d("DropBox.java", "initDb 22222");
                    executeTask(mCurTask, false);
                }
                else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                    Log.d("DropBox.java", "initDb 33333");
                    mCurTask.setStatus(3, true);
                }
            }
        }.executeOnExecutor(mAddTaskExecutor);
    }

    // Groups with net type 1 only run on Wi-Fi and are kept in their own list
    private void addToGroupList(ArrayList<DropboxTaskInfoGroup> result){
        for (int i = 0; i < result.size(); i++) {
            DropboxTaskInfoGroup curTaskInfoGroup = result.get(i);
            // Any net type other than 1 goes to the regular list.
            if(curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            }
            else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }
}
