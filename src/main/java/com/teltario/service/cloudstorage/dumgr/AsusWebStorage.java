package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.ApiConfig;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud backend that keeps task groups in two queues, one for any network and one for wifi-only
 * groups, and tracks a single current task in mCurTask.
 */
public class AsusWebStorage extends CloudBase
{
    private final static boolean DBG = MgrLog.DBG;
    private AsusWebStorageIOTask mCurTask;
    private DBProvider mDBProvider;
    private long offset = 0L;
    private InputStream fi = null;
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
    /**
     * Each executor has one thread, so work submitted to it runs one item at a time in submission
     * order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Task group that carries the token string it was created with.
     */
    final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public AsusWebStorageTaskInfoGroup(Context context, String uuid, String token) {
            super(context, AsusWebStorage.this.getCloudType(), uuid);
            this.token = token;
        }

        public String getToken() {
            return this.token;
        }
    }


    public AsusWebStorage() {
        super(false, false);
    }

    public int getCloudType() {
        return 5;
    }

    /**
     * Only records the message id in canceList; nothing else happens in this method.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("AsusWebStorage.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Matches msgId only against the current task of each group, regular groups first, then
     * wifi-only, so later tasks in a group are never found. Returns null when none match; msgId
     * must not be null.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        AsusWebStorageTaskInfo info;
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                info = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("AsusWebStorage.java", "msgId:" + info.msgId + " taskId:" + info.taskId);
                }
                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                info = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "getTaskId mOnlyWifiGroupsList fileName:" + info.fileName + " curTaskInfoGroup.getUuid():"
                            + curTaskInfoGroup.getUuid());
                }
                if (DBG) {
                    Log.d("AsusWebStorage.java", "msgId:" + info.msgId + " taskId:" + info.taskId);
                }
                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Reports the current task of every group with its progress, regular groups first, then
     * wifi-only.
     */
    @Override
    void onGetUnfinishTask(Context context) {
        if (mTaskInfoGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            }
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
        if (mOnlyWifiGroupsList != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java",
                        "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            }
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                if (DBG) {
                    Log.d("AsusWebStorage.java",
                            "onGetUnfinishTask mOnlyWifiGroupsList mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                            + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                }
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    /**
     * Replies with the unfinished-task list inside the request's MsgObj. Without a MsgObj in the
     * bundle nothing is sent back. With both lists empty, the MsgObj is returned without
     * unfinished tasks being set.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        // The class loader is set before getParcelable so the bundle can unparcel MsgObj.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("AsusWebStorage.java", "onQueryUnfinishTask msgObj == null");
        } else {
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;
            if (len > 0) {
                if (DBG) {
                    Log.d("AsusWebStorage.java", "onQueryUnfinishTask len:" + len);
                }
                // Array layout: indexes 0 to taskInfoLen-1 hold regular groups and the rest hold
                // wifi-only groups. For example, 2 regular and 1 wifi-only group put the wifi-only
                // entry at index 2.
                MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
                int i;
                for (i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                    AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) {
                        Log.d("AsusWebStorage.java",
                                "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                                + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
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
                for (i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                    AsusWebStorageTaskInfo mCurTaskInfo = (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) {
                        Log.d("AsusWebStorage.java",
                                "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName
                                + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                    }
                    // wifi-only tasks follow the regular ones in the array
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

    /**
     * Does nothing when there is no current task.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) {
                Log.d("AsusWebStorage.java", "onUpdateNotificationBar");
            }
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the provider and restores the stored queues. Later calls only re-send
     * status 3 for a current task already in that state.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
        } else {
            // Set before the background load starts, so a repeated call takes the first branch
            // instead of reading the database again.
            mDBProvider = new DBProvider(context);
            // load stored task groups off the main thread, then resume the first one
            new AsyncTask<Void, Void, ArrayList<AsusWebStorageTaskInfoGroup>>() {
                @Override
                protected ArrayList<AsusWebStorageTaskInfoGroup> doInBackground(Void... params) {
                    return AsusWebStorage.this.readTaskGroupFromDB(context);
                }

                @Override
                protected void onPostExecute(ArrayList<AsusWebStorageTaskInfoGroup> result) {
                    if (result != null && result.size() > 0) {
                        Log.d("AsusWebStorage.java",
                                "initDb before mTaskInfoGroupsList.size():"
                                + AsusWebStorage.this.mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():"
                                + AsusWebStorage.this.mOnlyWifiGroupsList.size());
                        // Both flags are taken before the stored groups are merged in. After
                        // addToGroupList the lists may no longer be empty, so computing the flags
                        // later would keep a restored queue from being started here.
                        boolean bShouldRun;
                        if (AsusWebStorage.this.mTaskInfoGroupsList.size() == 0) {
                            bShouldRun = true;
                        } else {
                            bShouldRun = false;
                        }
                        boolean bShouldRun_onlyWifi;
                        if (AsusWebStorage.this.mOnlyWifiGroupsList.size() == 0) {
                            bShouldRun_onlyWifi = true;
                        } else {
                            bShouldRun_onlyWifi = false;
                        }
                        AsusWebStorage.this.addToGroupList(result);
                        // Runs after the merge so that restored groups are also covered by the
                        // per-account cancellation.
                        AsusWebStorage.this.cancelAllTaskByLoginAccount(context);
                        Log.d("AsusWebStorage.java",
                                "initDb after mTaskInfoGroupsList.size():"
                                + AsusWebStorage.this.mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                        Log.d("AsusWebStorage.java",
                                "initDb after mOnlyWifiGroupsList.size():"
                                + AsusWebStorage.this.mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:"
                                + bShouldRun_onlyWifi);
                        // A queue's first group is started only when that queue was empty before
                        // the merge. The regular queue wins, and the wifi-only queue is started
                        // only if the regular one was not.
                        if (bShouldRun && AsusWebStorage.this.mTaskInfoGroupsList.size() > 0) {
                            AsusWebStorageTaskInfoGroup curTaskInfoGroup = AsusWebStorage.this.mTaskInfoGroupsList.get(0);
                            AsusWebStorage.this.mCurTask = new AsusWebStorageIOTask(context,
                                    (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask());
                            Log.d("AsusWebStorage.java",
                                    "fileName:" + AsusWebStorage.this.mCurTask.taskInfo.fileName
                                    + " mCurTask.taskInfo.status:" + AsusWebStorage.this.mCurTask.taskInfo.status
                                    + " mCurTask.isPause():" + AsusWebStorage.this.mCurTask.isPause());
                            // A paused restored task is not run; its status 3 is re-sent instead.
                            if (!AsusWebStorage.this.mCurTask.isPause()) {
                                AsusWebStorage.this.executeTask(AsusWebStorage.this.mCurTask, false);
                            } else {
                                if (AsusWebStorage.DBG) {
                                    Log.d("AsusWebStorage.java", "initDb 00000");
                                }
                                AsusWebStorage.this.mCurTask.setStatus(3, true);
                            }
                        } else if (bShouldRun_onlyWifi && AsusWebStorage.this.mOnlyWifiGroupsList.size() > 0) {
                            AsusWebStorageTaskInfoGroup curTaskInfoGroup = AsusWebStorage.this.mOnlyWifiGroupsList.get(0);
                            AsusWebStorage.this.mCurTask = new AsusWebStorageIOTask(context,
                                    (AsusWebStorageTaskInfo) curTaskInfoGroup.currentTask());
                            Log.d("AsusWebStorage.java",
                                    "mOnlyWifiGroupsList fileName:" + AsusWebStorage.this.mCurTask.taskInfo.fileName
                                    + " mCurTask.taskInfo.status:" + AsusWebStorage.this.mCurTask.taskInfo.status
                                    + " mCurTask.isPause():" + AsusWebStorage.this.mCurTask.isPause());
                            if (!AsusWebStorage.this.mCurTask.isPause()) {
                                AsusWebStorage.this.executeTask(AsusWebStorage.this.mCurTask, false);
                            } else {
                                if (AsusWebStorage.DBG) {
                                    Log.d("AsusWebStorage.java", "initDb 1111111");
                                }
                                AsusWebStorage.this.mCurTask.setStatus(3, true);
                            }
                        } else if (AsusWebStorage.this.mCurTask != null
                                && AsusWebStorage.this.mCurTask.taskInfo.isError()) {
                            if (AsusWebStorage.DBG) {
                                Log.d("AsusWebStorage.java", "initDb 22222");
                            }
                            AsusWebStorage.this.executeTask(AsusWebStorage.this.mCurTask, false);
                        } else if (AsusWebStorage.this.mCurTask != null
                                && AsusWebStorage.this.mCurTask.taskInfo.status == 3) {
                            if (AsusWebStorage.DBG) {
                                Log.d("AsusWebStorage.java", "initDb 33333");
                            }
                            AsusWebStorage.this.mCurTask.setStatus(3, true);
                        }
                    }
                }
            }.executeOnExecutor(mAddTaskExecutor, new Void[0]);
        }
    }

    /**
     * Splits groups by net type into the two queues, keeping their order from result.
     */
    private void addToGroupList(ArrayList<AsusWebStorageTaskInfoGroup> result) {
        for (int i = 0; i < result.size(); i++) {
            AsusWebStorageTaskInfoGroup curTaskInfoGroup = result.get(i);
            // net type 1 marks groups that may only run over wifi
            if (curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            } else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    /**
     * Builds the API settings from a JSON token string. Returns null when the token is null, is
     * not valid JSON, or has no usable account token. It also returns null when a read field holds
     * a non-string value, because the cast throws and the generic catch handles it.
     */
    private ApiConfig createApiConfig(String token) {
        String accounttoken = null;
        String webRelay;
        String searchServer = null;
        String gateway;
        String infoRelay;
        
        ApiConfig apiConfig = new ApiConfig();
        
        if ( token != null ) {
            try {    
                JSONObject object = new JSONObject(token);
                // Missing relay fields fall back to fixed default hosts. The search server has no
                // default and stays null when absent.
                if ( object.has("webRelay") ) {
                    webRelay = (String) object.get("webRelay");
                } else {
                    webRelay = "w03.storage.example";
                }
                
                if (object.has("infoRelay")) {
                    infoRelay = (String) object.get("infoRelay");
                } else {
                    infoRelay = "ir03.storage.example";
                }

                if ( object.has("token") ) {
                    accounttoken = (String) object.get("token");
                }

                if ( object.has("awssearchserver") ) {
                    searchServer = (String) object.get("awssearchserver");
                }

                if(object.has("serviceGateway")) {
                    gateway = (String) object.get("serviceGateway");
                } else {
                    // When the token gives no service gateway, it is built from the web relay by
                    // replacing its first character with "sg". For example, "w03.storage.example"
                    // becomes "sg03.storage.example". This means webRelay has to be resolved above
                    // before this line.
                    gateway = "sg" + webRelay.substring(1);
                }
                
                // The account token is checked only after every field is read. A token JSON
                // without "token", or with the literal value "error", still yields null even when
                // the relay fields are present.
                if(accounttoken == null || accounttoken.equals("error")) {
                    return null;
                }
            
                apiConfig.token = accounttoken;
                apiConfig.infoRelay = infoRelay;
                apiConfig.webRelay = webRelay;
                apiConfig.searchServer = searchServer;
                apiConfig.ServiceGateway = gateway;
            
                return apiConfig;
            } catch (JSONException ex) {
                Log.e( "AsusWebStorage.java" , "createApiConfig, JSONException:" + ex.toString() );
                return null;
            } catch (Exception e) {
                 Log.e( "AsusWebStorage.java" , "createApiConfig, Exception:" + e.toString() );
                 return null ;
            }
        } else {
            Log.e( "AsusWebStorage.java" , "createApiConfig, token is null" );
            return null;
        }
    }


}
