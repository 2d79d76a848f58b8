/*
 * Queues and runs upload and download jobs through the Live Connect SDK, and keeps them in two
 * SQLite tables so they survive a restart. Each request's MsgObj is expanded on a single-thread
 * add executor into a group of file tasks, saved, and placed in either the any-network list or the
 * Wi-Fi-only list. One task at a time, held in mCurTask, is driven: its steps are AsyncTasks on a
 * single-thread I/O executor, and each finished step either moves on within the group or removes
 * the group and starts the first waiting one. Pause, resume, cancel and the removal of an account
 * or sdcard act on the two lists and on mCurTask.
 */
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
import android.os.Messenger;
import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.io.File;
import android.content.Intent;
import android.os.ParcelFileDescriptor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperationException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import org.json.JSONObject;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import java.text.SimpleDateFormat;
import org.json.JSONArray;
import org.json.JSONException;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * The task being driven, or null when nothing waits. Every step's callback checks its own task
     * object for cancel or pause, while removeGroupAndStartNewOne, startNewTask, pause and the
     * account and sdcard handlers replace this field with a new SkyDriveIOTask built around a
     * group's current TaskInfo.
     */
    private SkyDriveIOTask mCurTask;

    /**
     * Holds msgIds of download requests cancelled while their group may still be under
     * construction. cancelTaskByMsgId adds to it; download() checks it before and after the remote
     * expansion and removes an id once that request has been answered. Upload requests never
     * consult it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    /**
     * Groups that may run on any network, kept in arrival order; index 0 is the group started when
     * the running group is removed and the same-type preference allows it.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    /**
     * Groups whose net type is 1, kept apart so they start only while DownloadAndUploadManager
     * reports Wi-Fi; otherwise they are ordered and scheduled the same way as the other list.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();

    /**
     * One thread for building new groups and for every database write this class queues, so the
     * writes happen one after another in the order they were submitted and never overlap group
     * construction.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * One thread for all transfer, hashing, copy, move and folder-creation steps, so only one such
     * step runs at a time. pause() shuts this executor down with interrupts and replaces the field
     * with a fresh one, so code must read the field at submit time rather than keep a copy.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bundles the tasks of one request and carries the serialized token string taken from the
     * request's storage account. That string is stored as group_token and parsed again by
     * createSkyDriveTokens whenever a step needs a client, so a reloaded group can still
     * authenticate.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * Callers pass the group id as user: TaskInfoGroup.createGroupId() for a new request, or
         * the stored uuid when the group is rebuilt from the database.
         */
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

    /**
     * Only records the id; nothing running is stopped here. download() consults the list from its
     * background expansion and from onPostExecute, so a cancel that arrives while a download group
     * is being built drops that group and reports an error instead of scheduling it.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("SkyDrive.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Looks only at the current task of each group, never at the other tasks of a group; the
     * any-network list is searched before the Wi-Fi-only list and the first match wins. Returns
     * null when nothing matches. msgId must not be null, because equals is called on it.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        SkyDriveTaskInfo curTaskInfo;
        // The null checks never fail in practice, since both lists are created with the object; an
        // empty list simply skips the loop.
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

    /**
     * Sends the current task of every queued group, with its recorded progress, through
     * sendOnResponseUnFinishTask; groups in the any-network list are reported before Wi-Fi-only
     * ones.
     */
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

    /**
     * Builds one UnFinishTaskObj per queued group from its current task and replies to msg.replyTo
     * in the same MsgObj that arrived. A request without a MsgObj is logged and gets no reply at
     * all.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        SkyDriveTaskInfo mCurTaskInfo;
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if(msgObj == null) {
            Log.e("SkyDrive.java", "onQueryUnfinishTask msgObj == null");
            return;
        }
        // Any-network groups fill slots 0 to iGroup1Len - 1 and Wi-Fi-only groups the slots after
        // them; with 2 and 3 groups the Wi-Fi ones land at indexes 2, 3 and 4.
        int iGroup1Len = mTaskInfoGroupsList.size();
        int iGroup2Len = mOnlyWifiGroupsList.size();
        int len = iGroup1Len + iGroup2Len;
        // When both lists are empty no array is attached, but the reply below is still sent so the
        // caller always hears back.
        if(len > 0) {
            if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask len:" + len);
            MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
            for(int i=0; i<mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                mCurTaskInfo = (SkyDriveTaskInfo)curTaskInfoGroup.currentTask();
                if(DBG) Log.d("SkyDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
                unFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
                // Net type and app name come from the group, the remaining fields from the task
                // itself.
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

    /**
     * Re-sends the running task's last recorded progress so the notification can be redrawn; does
     * nothing when no task is current.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("SkyDrive.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * Created once by initDb. While it is null every database helper in this class returns without
     * reading or writing, so groups built before initDb are only kept in memory.
     */
    private DBProvider mDBProvider;
    /**
     * A second call only repeats the paused state of a paused current task. The first call opens
     * the provider and loads saved groups on the add executor; onPostExecute then merges them into
     * the lists on the main thread and decides whether to start something.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        if(mDBProvider != null) {
            if(mCurTask != null) {
                // setStatus with an unchanged status 3 falls into its already-paused branch and
                // re-sends the paused state to the client.
                if(mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }
        mDBProvider = new DBProvider(context);
        // Running the load on mAddTaskExecutor orders it with any group-building or database work
        // already queued there.
        new AsyncTask<Void, Void, ArrayList<SkyDriveTaskInfoGroup>>() {
            @Override
            protected ArrayList<SkyDriveTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<SkyDriveTaskInfoGroup> result) {
                // An empty or null result leaves everything as it was, including any task already
                // running.
                if (result != null && result.size() > 0) {
                    SkyDriveTaskInfoGroup curTaskInfoGroup;
                    Log.d("SkyDrive.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Emptiness is sampled before merging, so reloaded groups start a task only
                    // when their list had no groups; otherwise they simply queue behind the groups
                    // already present.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 ? true : false;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0? true : false;
                    addToGroupList(result);
                    // Runs right after merging so groups of accounts no longer on the device are
                    // cancelled and removed before anything is started from them.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("SkyDrive.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("SkyDrive.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The any-network list is tried first. A head task that was saved as paused is
                    // announced as paused instead of being executed, and executeTask gets false so
                    // no Wi-Fi toast appears at start-up.
                    if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) { //start a new task
                        curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) curTaskInfoGroup.currentTask());
                        Log.d("SkyDrive.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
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
     * Splits groups by net type and appends them, keeping their database order within each list.
     * Nothing is started here.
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
    
    /**
     * Checks the request in this order: MsgObj, account token string, parsed tokens, source files,
     * destination, storage name; the first failure is reported with code 5 and no group is
     * created. The group is then built on the add executor and scheduled in onPostExecute.
     */
    @Override
    void upload(final Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        final Object[] tokens;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
            return;
        }

        // The account must be the serialized token string; any other type is rejected as an
        // invalid token.
        if (msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        // createSkyDriveTokens returns null for a string that is not valid JSON, and that case is
        // rejected right below.
        tokens = createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null" +
                    "||msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
            	// The destination is a remote folder id; a destination of "root" is rewritten to
            	// "me/skydrive" before being used as the upload target.
            	String topDstDir = msgObj.getFileObjPath().getFileId();
            	if("root".equals(topDstDir)){
            		topDstDir = "me/skydrive";
            	}
                // A fresh group id is generated for every request, so two identical requests
                // become two separate groups.
                SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("SkyDrive.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() 
                    		+ ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                // The expanded list supplies one File per task, and its total size is stored on
                // the group below.
                ExpandLocalFile.ExpandLocalFilesInfo expandFilesInfo = ExpandLocalFile.expandLocalFiles(copyFileObj,msgObj.getIsAlreadyExpanded());
                String msgId = msgObj.getMsgId();
                // The parent of the first expanded entry is taken as the top level; with an empty
                // list it stays null and the loop creates no tasks.
                String topFileParentPath = expandFilesInfo.expandfiles.isEmpty() ? null : expandFilesInfo.expandfiles.get(0).getParent();
                for (File file : expandFilesInfo.expandfiles) {
                    // Task type 1 marks each entry as an upload.
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    // Only top-level entries get a destination now. Entries inside a selected
                    // folder keep no dstPath until updateDictionary creates that folder remotely
                    // and gives its new id to the children whose parentPath matches.
                    if(taskInfo.getParentPath().equals(topFileParentPath)) {
                    	taskInfo.setDstPath(topDstDir);
                    }
                    taskInfo.setSize(file.length());
                    // Uploads read straight from srcPath; the app cache directory is only recorded
                    // as the task's tmpPath.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);                        
                }
                // A group with no tasks, or whose first source lies on a removed external sdcard,
                // becomes null and is rejected in onPostExecute with code 999.
                if(newGroup.getCount() > 0) {
                	if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                		Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                		newGroup = null;
                	} else {
                		// The first task is made current before saving, and task rows are written
                		// before the group row.
                		newGroup.moveToFrist();
                		newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                		writeTaskToDB(newGroup);
                		writeGroupToDB(newGroup);
                	}
                } else {
                	newGroup = null;
                }                 
                return newGroup;
            }
            // Runs on the main thread, so list changes and mCurTask replacement happen on the same
            // thread as the other AsyncTask callbacks.
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                if(null == result) {
                	Log.e("SkyDrive.java", "upload, result is null");
                	sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                }else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                	mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
		                	removeTaskByGroupUUId(result.getUuid());							
						}
					});
                	sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                }else {
                	// Both emptiness flags are taken before the new group is added. A group starts
                	// at once only when the list it joins was empty and no task runs;
                	// otherwise it waits behind the running group.
                	boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                	boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                	boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                	Log.d("SkyDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                	
                	// net type 1: wifi only
                	if(result.getNetType() == 1) {
                		mOnlyWifiGroupsList.add(result);                	
                	} else{
                		mTaskInfoGroupsList.add(result);                	
                	}
                	
                	// Example: with both lists empty and nothing running, an any-network group
                	// starts at once; a Wi-Fi-only group reaches the second branch instead,
                	// because the any-network list is still empty, and starts only if Wi-Fi is up,
                	// otherwise a toast is shown and it waits.
                	if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else{
                        	mCurTask.setStatus(3, true);
                        }                	
                	} else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                		mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                        	if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        		executeUploadTask(mCurTask);
                        	}else {
                        		DownloadAndUploadManager.getInstance().showToast();
                        	}
                        }else {
                        	mCurTask.setStatus(3, true);                        	
                        }                		
                	} else {
                		// Otherwise the new group is announced with state 7 and left queued; the
                		// running task is nudged only if it is in error, retried with a toast, or
                		// paused, announced again.
                		Log.d("SkyDrive.java", "upload add new task");
                		sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                		if(mCurTask != null && mCurTask.taskInfo.isError()) {
                			executeTask(mCurTask, true);
                		} else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                			mCurTask.setStatus(3, true);
                		}
                	}            	

                }
            }
        };

        addTask.executeOnExecutor(mAddTaskExecutor);

    }
    
    /**
     * Dispatches a task to the upload or the download path by its type. Wi-Fi-only groups run only
     * while Wi-Fi is connected; otherwise the task is left unstarted and, when isShowToast is
     * true, a toast is shown. Any exception thrown while starting is swallowed, which also leaves
     * the task unstarted.
     */
    private void executeTask(SkyDriveIOTask task, boolean isShowToast) {
    	if(DBG) {
    		Log.d("SkyDrive.java", "----- [executeTask] start ------");        		
    		Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
    		Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
    		Log.d("SkyDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
    		Log.d("SkyDrive.java", "  netType = " + task.getGroup().getNetType());
    		Log.d("SkyDrive.java", "----- [executeTask] end ------");        		
    	}
    	
    	try {
    		// task type 1: upload, 0: download; net type 1: wifi only
    		if(task.taskInfo.getTaskType() == 1) {
    			if(task.getGroup().getNetType() == 1) {
    				if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
    					executeUploadTask(task);
    				}else if(isShowToast) {
    					DownloadAndUploadManager.getInstance().showToast();
    				}
    			}else {
    				executeUploadTask(task);
    			}        		
    		} else if(task.taskInfo.getTaskType() == 0) {
    			if(task.getGroup().getNetType() == 1) {
    				if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
    					executeDownLoadTask(task);
    				}else if(isShowToast) {
    					DownloadAndUploadManager.getInstance().showToast();
    				}
    			}else {
    				executeDownLoadTask(task);
    			}        		
    		}
    	}catch(Exception e) {}
    }
    

    /**
     * Moves a finished temporary download to its destination on the I/O executor. A rename is
     * tried first, through DocumentFile for a group on the external sdcard; if it fails the file
     * is copied and the original deleted. Success caches the result, sets status 5 and moves to
     * the next task; failure sets code 206 and status 6.
     */
    private void executeMoveTask(final SkyDriveIOTask task, final File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                // dstFile is passed as the single AsyncTask parameter and may be replaced by a
                // free name below.
                destFile = params[0];
                // pick the next available file name so an existing file is not overwritten
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    // getNextAvailableFileName is applied again until a free name appears, each
                    // call starting from the previous candidate.
                    while (destFile.exists()) {
                    	destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // When the name changes, the matching entry of the request's file list is
                    // renamed too, so later reports carry the name actually written.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null) {
                    	for(MsgObj.FileObj fileObj: copyFileObj) {
                    		if(fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                    			if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");                    			
                    			fileObj.setFileName(destFile.getName());
                    		}
                    	}
                    	task.taskInfo.setCopyfile(copyFileObj);
                    }                    
                }                
                // dstPath is updated before the move so the result, success or not, refers to the
                // final name.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean success;
                // The temporary path is the destination plus a suffix, so both lie in one folder
                // and a rename by name is enough for the document API.
                if(task.getGroup().isExternalSdcard()) {
                	DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    success = docFile.renameTo(destFile.getName());
                }else {                	
                    success = oriFile.renameTo(destFile);
                }
                
                if (DBG) Log.d("SkyDrive.java", "executeMoveTask renameSuccess:" + success);
                
                // If renaming fails, as File.renameTo does across file systems, the file is copied
                // and then the source deleted; a failed delete is only logged and the move still
                // counts as a success.
                if (!success) {
                    success = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                    if (success) {
                        try {
                            boolean isDelete;
                            if(task.getGroup().isExternalSdcard()) {
                            	DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());                            	
                            	isDelete = docFile.delete();
                            }else {
                            	isDelete = oriFile.delete();
                            }
                            
                            if (DBG) Log.d("SkyDrive.java", "executeMoveTask isDelete:" + isDelete);
                        } catch (Exception e) {
                        }
                    } else {
                        success = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("SkyDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A task cancelled or paused while the move ran is left alone: no status change
                // and no next task.
                if (task.isCancel() || task.isPause()) return;

                if (DBG) Log.d("SkyDrive.java", "executeMoveTask, result:" + result);
                if (result) {
                	// The cache entry records destination, file id, size, modification time and
                	// storage type, which downLoadTask later looks up by file id, time and storage
                	// type.
                	DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                			task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                    				task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                    // fileName is updated after the cache call, so the cache keeps the name the
                    // task had before any renaming.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);

    }

    /**
     * Copies a file already present in the download cache to the task's destination instead of
     * downloading it, publishing progress as it goes. Runs on the I/O executor, and its handle is
     * stored in task.copyOperation so pause and cancel can stop it.
     */
    private void executeCopyTask(final SkyDriveIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;

            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean finished = false;
                // size >> 10 divides the byte count by 1024: a 5,000,000-byte file gives 4882,
                // which is compared with what getAvailSpace returns for the destination; a larger
                // value fails with code 3.
                long classMethodLevelLong = task.taskInfo.size >> 10;
                long availableSpaceLong = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (classMethodLevelLong > availableSpaceLong) {
                    Log.e("SkyDrive.java",
                            "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }
                File cacheFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                // An existing destination is never overwritten; a free name is chosen the same way
                // executeMoveTask does.
                if (dstFile.exists()) {
                    String nextAvailableFileName = FileUtility.getNextAvailableFileName(dstFile
                            .getAbsolutePath());
                    dstFile = new File(nextAvailableFileName);
                    while (dstFile.exists()) {
                        nextAvailableFileName = FileUtility.getNextAvailableFileName(dstFile
                                .getAbsolutePath());
                        dstFile = new File(nextAvailableFileName);
                    }
                    Log.d("SkyDrive.java", "executeCopyTask dstFile.getName():"
                            + dstFile.getName());
                    MsgObj.FileObj copyfileObj[] = task.taskInfo.getCopyfile();
                    if (copyfileObj != null) {
                        for (MsgObj.FileObj fileObj : copyfileObj) {
                            if (fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "executeCopyTask equals");
                                }
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfileObj);
                    }
                }
                // Both the path and the task's name follow the chosen free name, so reports show
                // the file as actually written.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                File dstFileParent = null;
                DocumentFile docFile = null;

                dstFileParent = dstFile.getParentFile();
                // On the external sdcard the file must exist as a document before it can be
                // written: missing folders are created first, then an empty file with a MIME type
                // from the name. Failures here are only logged and leave docFile null, so the copy
                // below then ends in the generic 999 error.
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!dstFileParent.exists()) {
                            SkyDrive.this.createExternalSdcardFolders(dstFileParent);
                            final DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            String mime_type = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("SkyDrive.java", "executeCopyTask mimeType:" + mime_type);
                            }
                            docFile = parent.createFile(mime_type, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            String mime_type = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("SkyDrive.java", "executeCopyTask createFile mimeType:" + mime_type);
                            }

                            final DocumentFile parent = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            docFile = parent.createFile(mime_type, dstFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if (DBG) {
                            Log.d("SkyDrive.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());
                        }

                        // If the created document's name differs from the requested one, dstPath
                        // is rewritten to the real name and updateTaskInfo is queued.
                        if (!docFile.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());

                            Log.d("SkyDrive.java", "dstPath change to: " + task.taskInfo.dstPath);
                            SkyDrive.this.updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("SkyDrive.java","executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    // Internal storage only needs the parent folders; FileOutputStream creates the
                    // file itself.
                    dstFileParent.mkdirs();
                }

                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                ParcelFileDescriptor pfd = null;

                try {
                    inBuff = new BufferedInputStream(new FileInputStream(cacheFile));
                    // write to dst path
                    if (task.getGroup().isExternalSdcard()) {
                        // Mode "rwt" opens for writing and truncates, so a leftover longer file
                        // keeps nothing past the new end.
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rwt");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    // 32 KiB chunks. The loop also stops once the AsyncTask is cancelled; finished
                    // is then still set true, but AsyncTask calls onCancelled instead of
                    // onPostExecute, so no status follows from it.
                    byte[] buffer = new byte[32768];
                    int n = 0;
                    long process = 0;
                    long total = cacheFile.length();

                    while ((n = inBuff.read(buffer)) != -1 && !isCancelled()) {
                        outBuff.write(buffer, 0, n);
                        process += n;

                        publishProgress(process, total);
                    }
                    outBuff.flush();

                    finished = true;
                } catch (FileNotFoundException e) {
                    // Error codes here: 104 when a file cannot be opened, 206 for other I/O
                    // errors, 999 for anything else.
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally{
                    try { if (inBuff != null) inBuff.close(); } catch (Exception e) { /* ignore exception */}
                    try { if (outBuff != null) outBuff.close(); } catch (Exception e) { /* ignore exception */}
                    try { if (pfd != null) pfd.close(); } catch (Exception e) { /* ignore exception */}
                }

                return finished;
            }
            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress from a cancelled or paused task is ignored so it cannot overwrite the
                // state saved by pause.
                if (task.isCancel() || task.isPause())
                    return;

                curProcess = values[0];
                task.taskInfo.progress = curProcess;

                // report progress after 1% of the total or 512 KB
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 524288L) {
                    // Example: for a 10 MB file 1% is about 104,858 bytes, so a report goes out
                    // every fourth 32 KiB chunk; for a 100 MB file 1% is 1,048,576 bytes, so the
                    // 524,288-byte limit applies and reports come every seventeenth chunk.
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  cachePath = " + cachePath);
                    Log.d("SkyDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("SkyDrive.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // Cleared first so later cancel or pause calls do not try to stop a copy that has
                // already finished.
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (result) {
                    // A final full-size report is sent because the throttled updates may have
                    // skipped the last bytes.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                    // Update status to done
                    task.setStatus(5, true);
                    SkyDrive.this.startNewTask(task);
                } else {
                    // A failed copy stays in the group with status 6; the group is not removed, so
                    // resume can try again.
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }

        };
        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Files for a group on the external sdcard need storage-access permission. While SAFUtils says
     * the dialog is needed, the permission activity is launched up to three times, mCurTask being
     * set to status 8 silently: counter values 0, 1 and 2 launch it, and a fourth attempt fails
     * the task and removes its group.
     */
    private void executeDownLoadTask(SkyDriveIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("SkyDrive.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);

                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent it = new Intent();
                    String packageName = task.context.getPackageName();
                    // The activity is addressed by class name inside this package, with the
                    // storage type passed in the extras.
                    it.setClassName(packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    it.putExtras(bundle);
                    task.context.startActivity(it);
                } else {
                    task.setStatus(6, true);

                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("SkyDrive.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            // Groups on internal storage skip the permission check entirely.
            downLoadTask(task);
        }
    }

    /**
     * Restarts the current task straight into downLoadTask, bypassing executeDownLoadTask's
     * permission check and executeTask's network-type check. Only a current task that is neither
     * cancelled nor running is restarted.
     */
    @Override
    public void runDownload() {
        Log.d("SkyDrive.java", "runDownload");
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }
	
	/**
	 * Builds a client from the group's token triple, ensures the destination's parent folder, then
	 * either creates a folder task locally or picks one of three routes for a file: a plain
	 * download, a check of the existing destination against the cache, or a verified copy from the
	 * cache.
	 */
	private void downLoadTask(SkyDriveIOTask task) {
		
		
		// Slot 0 holds the access token, slot 1 the expiry Date and slot 2 the refresh token, as
		// createSkyDriveTokens builds them.
		Object [] arry = createSkyDriveTokens(task.getGroupToken());
		
        LiveAuthClient auth = new LiveAuthClient(task.context, SkyDriveService.CLIENT_ID);
        auth.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
        auth.getSession().setAccessToken((String)arry[0]);
        auth.getSession().setExpiresIn((Date)arry[1]);
        auth.getSession().setRefreshToken((String)arry[2]);
        LiveConnectSession session = auth.getSession();
        LiveConnectClient client = new LiveConnectClient(session);
        
        if(DBG){
			Log.d("SkyDrive.java", "----- [executeDownLoadTask] ------");
				Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
				Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
				Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
				Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
				Log.d("SkyDrive.java", "  fileId  =" + task.taskInfo.getFileId());
				Log.d("SkyDrive.java", "  URL  =" + task.taskInfo.getSrcPath());
				Log.d("SkyDrive.java", "  dstpath =" + task.taskInfo.getDstPath());
				Log.d("SkyDrive.java", "  tmppath =" + task.taskInfo.getTmpPath());
			Log.d("SkyDrive.java", "----- [executeDownLoadTask]  ------");
		}
		
        // A missing destination fails with 104 and drops the whole group; a destination on a
        // removed sdcard is reported as state 2 and the group is dropped as well.
        if(task.taskInfo.getDstPath() == null || task.taskInfo.getDstPath().length() == 0){
			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
        }else if(isExternalSdcardRemoved(task.context, task.taskInfo.getDstPath())){
        	Log.e("SkyDrive.java","executeDownLoadTask, external sdcard is Removed!");
        	sendOnTaskStateChanged(task.taskInfo, 2);
        	removeGroupAndStartNewOne(task.getGroup());
        }else{
        	File dstFile = new File(task.taskInfo.getDstPath());
        	String parent = dstFile.getParent();
			File pfile = new File(parent);
            // The parent is created before either branch, so both folder tasks and file tasks can
            // assume it exists.
            if (!pfile.exists()){
            	if(task.getGroup().isExternalSdcard()){
            		Log.d("SkyDrive.java", "executeDownLoadTask createExternalSdcardFolders parentFile:"+pfile.getAbsolutePath());
            		createExternalSdcardFolders(pfile);
            	}else{
            		pfile.mkdirs();
            	}
            }
            
            // Folder tasks finish here without network I/O: the local folder is created, through
            // DocumentFile on the sdcard, and the group advances. A failure to create it is only
            // logged, and the task still completes.
            if(task.taskInfo.isDirectory()){
				if(DBG){
					Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
					Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
					Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
					Log.d("SkyDrive.java", "  file.exists() = " + dstFile.exists());
					Log.d("SkyDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
				}
				if(!dstFile.exists()){
					if(task.getGroup().isExternalSdcard()){
						DocumentFile d = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getParentFile().getAbsolutePath());
				    	if(d != null){
				        	boolean isSuccess;
				    		DocumentFile documentFile = d.createDirectory(task.taskInfo.getFileName());
				    		if(documentFile == null){
				    			isSuccess = false;
				    		}else{
				    			isSuccess = true;
				    		}
				    		if(DBG) Log.d("SkyDrive.java", "executeDownLoadTask isExternalSdcard isSuccess:"+isSuccess);
				    	}
					}else{
						boolean isSuccess = dstFile.mkdirs();
						if(DBG) Log.d("SkyDrive.java", "executeDownLoadTask isSuccess:"+isSuccess);
					}
				}else{
					if(DBG) Log.d("SkyDrive.java", "executeDownLoadTask file.exists()");
				}
				
				task.setStatus(5, true);
				startNewTask(task);
        	}else{
        		//taskInfo is  not Directory
        		task.setStatus(1, true);
        		if(task.isCancel() || task.isPause()) return;
        		
        		// The lookup is keyed by remote file id, last-modified time and storage type, so a
        		// file changed on the server no longer matches its old cache entry.
        		CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
        		if(cacheData == null){
        			Log.d("SkyDrive.java", "cacheData == null, begin to download");
        			executeDownloadFile(task, client);
        			return;
        		}
        		
        		if(DBG){
		    		Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
						Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
						Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
						Log.d("SkyDrive.java", "  cachePath = " + cacheData.cachePath);
						Log.d("SkyDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
						if(cacheData.cachePath != null){
							File file = new File(cacheData.cachePath);
							Log.d("SkyDrive.java", "  File exist =" + file.exists());
						}
					Log.d("SkyDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
				}
        		
	        	// files above 20 MB: verify the cached copy before using it
	        	if(task.taskInfo.size > 20971520L){
	        		// 20971520 is 20 × 1,048,576 bytes: a 25 MB file takes this route and has the
	        		// cached copy itself verified before copying, while a 5 MB file takes the
	        		// branch below.
	        		executeDownLoad(task, client, cacheData);
	        		return;
	            }else{
	            	
	            	// For smaller files a cached file that exists leads to executeCheckDownLoad; a
	            	// missing cache path or file leads to a normal download.
	            	boolean isExitCache = false;
	            	
	                if(cacheData.cachePath != null && cacheData.cachePath.length() > 0){
	                	File cachefile = new File(cacheData.cachePath);
	                	if(cachefile.exists()){
	                		executeCheckDownLoad(task, cacheData);
	                		isExitCache = true;
	                	}
	                
	                }
	                if(!isExitCache){
	                	executeDownloadFile(task, client);
	                }
	            }
        	}
        }
		
	}

	// Compares the SHA-512 of the existing destination file with the cached hash
	private void executeCheckDownLoad(final SkyDriveIOTask task, final CacheData cacheData){
		// On a match the destination already holds the right content and the task completes with a
		// full progress report; otherwise the cached copy is written over it through
		// executeCopyTask. A missing destination or any hashing error counts as a mismatch.
		task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				boolean result = false;
				File dstFile = new File(task.taskInfo.getDstPath());
				Log.d("SkyDrive.java","executeCheckDownLoad dstFile.getAbsolutePath():"+dstFile.getAbsolutePath());
				if(dstFile.exists()){
					DigestInputStream dstInputStream = null;
					String md5 = null;
					try{
						MessageDigest md = MessageDigest.getInstance("SHA-512");
						dstInputStream = new DigestInputStream(new FileInputStream(dstFile), md);
						// Reads in 256 KiB blocks; DigestInputStream updates the digest as each
						// block is read, so the loop body only needs to watch for cancellation.
						byte[] input = new byte[262144];
						while (dstInputStream.read(input)> 0) {
							if(isCancelled()){
								if(DBG) Log.d("SkyDrive.java", "222");
								break;
							}
						}
						
						byte[] digest = dstInputStream.getMessageDigest().digest();
						// The computed value is a hex string from byteArrayToHex, compared with
						// the stored cache value, so both sides must use the same algorithm and
						// hex form.
						md5 = byteArrayToHex(digest);
						if(DBG) Log.d("SkyDrive.java","md5:"+md5);
						
					} catch (NoSuchAlgorithmException e) {
						Log.e("SkyDrive.java","NoSuchAlgorithmException:"+e.toString());
					} catch (IOException e) {
						Log.e("SkyDrive.java","IOException:"+e.toString());
					} catch (Exception e) {
						Log.e("SkyDrive.java","Exception:"+e.toString());
					}finally {
						try {
							if(dstInputStream!=null)dstInputStream.close();
						} catch (Exception ignored) {}
					}
					
					// An empty or missing stored digest never matches, so such entries always fall
					// back to copying.
					if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) result = true;
					
				}
				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) Log.d("SkyDrive.java", "executeCheckDownLoad result:"+result);
				// Cleared before the cancel or pause check so later stop requests skip a finished
				// step.
				task.executeCheckDownloadOperation = null;
				
				if(task.isCancel() || task.isPause()) return;
				
				if(result){
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				}else{
					executeCopyTask(task, cacheData.cachePath);
				}
			}
		};
		task.executeCheckDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	// Checks the cached file's SHA-512 against the cached hash; copies it on match, downloads otherwise
	private void executeDownLoad(SkyDriveIOTask task, LiveConnectClient client, CacheData cacheData){
		// Only the cache file is hashed here. The handle is kept in task.executeDownloadOperation
		// so pause and cancel can stop the hashing. A missing cache path or cache file goes
		// straight to downloading.
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				
				if(cacheData.cachePath != null && cacheData.cachePath.length() > 0){
					File file = new File(cacheData.cachePath);
					if(file.exists()){
						Log.d("SkyDrive.java","executeDownLoad cacheData.cachePath:"+cacheData.cachePath);
						DigestInputStream dstInputStream = null;
						String md5 = null;
						try{
							MessageDigest md = MessageDigest.getInstance("SHA-512");
							dstInputStream = new DigestInputStream(new FileInputStream(file), md);
							byte[] input = new byte[262144];
							while (dstInputStream.read(input)> 0) {
								if(isCancelled()){
									break;
								}
							}
							
							byte[] digest = dstInputStream.getMessageDigest().digest();
							md5 = byteArrayToHex(digest);
							if(DBG) Log.d("SkyDrive.java","md5:"+md5);
							
						} catch (NoSuchAlgorithmException e) {
							Log.e("SkyDrive.java",e.toString());
						} catch (IOException e) {
							Log.e("SkyDrive.java",e.toString());
						} catch (Exception e) {
							Log.e("SkyDrive.java",e.toString());
						}finally {
							try {
								if(dstInputStream!=null)dstInputStream.close();
							} catch (Exception ignored) {}
						}
						
						if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) return true;
						
					}
				}
				
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(DBG) Log.d("SkyDrive.java", "executeDownLoad result:"+result);
				task.executeDownloadOperation = null;
				// A task paused or cancelled during hashing neither copies nor downloads.
				if(!task.isCancel() && !task.isPause()){
					if(result){
						executeCopyTask(task, cacheData.cachePath);
					}else{
						executeDownloadFile(task, client);
					}
				}
			}
		};
		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}

    /**
     * Streams the remote file into the task's temporary file, resuming from the bytes already
     * there. Runs on the I/O executor; on success it hands off to executeMoveTask, on failure it
     * either retries through resume() or records the error and, for some codes, drops the group.
     */
    private void executeDownloadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient){
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
        if(DBG)Log.d("SkyDrive.java", "  time = " + System.currentTimeMillis());
        if(DBG)Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
        if(DBG)Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.fileId);
        if(DBG)Log.d("SkyDrive.java", "  url = " + task.taskInfo.getSrcPath());
        if(DBG)Log.d("SkyDrive.java", "  progress = " + task.taskInfo.getProgress());
        if(DBG)Log.d("SkyDrive.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        Log.d("SkyDrive.java", "executeDownloadFile fileName = "+task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void,Long,Boolean>(){
            private long lastprocess = 0;
            // Defaults to 999 so a failure path that sets no code, such as a null stream, still
            // reports one.
            int errorCode = 999;//unknown
            String errorMessage = "";

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                RandomAccessFile fout = null;
                BufferedOutputStream bos = null;
                ParcelFileDescriptor pfd = null;
                InputStream is = null;
                int bytesRead;
                long totalBytesRead = 0;
                try{
                    if(DBG)Log.d("SkyDrive.java","downloadOperation doInBackground start");
                    long progress = 0;
                    DocumentFile docFile = null;
                    // On the external sdcard the temp file is created as a document the same way
                    // executeCopyTask creates its destination; if the document gets another name,
                    // tmpPath and the saved row are updated.
                    if (task.getGroup().isExternalSdcard()) {
                        File folderFile = constTmpFile.getParentFile();
                        if (!folderFile.exists()) {
                            createExternalSdcardFolders(folderFile);
                            DocumentFile folderDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(folderFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG)Log.d("SkyDrive.java", "executeDownloadFile mimeType:" + mimeType);
                            docFile = folderDocumentFile.createFile(mimeType, constTmpFile.getName());

                        } else if (!constTmpFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG)Log.d("SkyDrive.java", "executeDownloadFile createFile mimeType:" + mimeType);
                            DocumentFile folderDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(folderFile.getAbsolutePath());
                            docFile = folderDocumentFile.createFile(mimeType, constTmpFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                        }
                        if (DBG)Log.d("SkyDrive.java", "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
                        if (!docFile.getName().equals(constTmpFile.getName())) {
                            task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("SkyDrive.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                        // Resume point: while tryCounter is at most 3 the existing length becomes
                        // the offset; after more failed attempts the offset is 0. Example: with 3
                        // MB already on disk the request asks for bytes from 3,145,728 on.
                        if (task.taskInfo.tryCounter > 3) {
                            progress = 0;
                        } else {
                            progress = docFile.length();
                        }
                        if (DBG)Log.d("SkyDrive.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                    }else {
                        File folderFile = constTmpFile.getParentFile();
                        if (!folderFile.exists()) {
                            folderFile.mkdirs();
                        }
                        // RandomAccessFile in "rw" mode keeps what is already in the file, and the
                        // seek places new writes after it.
                        fout = new RandomAccessFile(constTmpFile, "rw");
                        if(task.taskInfo.tryCounter > 3){//re-download from scratch
                            progress = 0;
                            if(DBG)Log.d("SkyDrive.java", "downloadOperation download from scratch");
                        }else{//resume download
                            progress = (long)fout.length();
                            fout.seek(progress);
                            if(DBG)Log.d("SkyDrive.java", "seek progress:"+progress+" task.taskInfo.progress:" + task.taskInfo.progress);
                        }
                    }

                    // Only the missing part must fit: a 10 MB file with 4 MB present needs 6 MB,
                    // that is 6144 after the shift, compared with getAvailSpace for the
                    // destination.
                    long availSize = task.taskInfo.size - progress;
                    long availKBytes = availSize >> 10;
                    if(availKBytes > getAvailSpace(task.context,task.taskInfo.dstPath)){
                        errorCode = 3;
                        errorMessage = "insufficient storage";
                        Log.e("SkyDrive.java", "executeDownloadFile "+errorMessage);
                        if(fout != null){
                            try{
                                fout.close();
                            }catch(Exception ex){/*dummy*/}
                        }
                        return false;
                    }

                    // The download is requested from the resume offset, so already stored bytes
                    // are not fetched again.
                    LiveDownloadOperation operation = connectClient.download(task.taskInfo.getSrcPath(),progress);
                    if(DBG)Log.d("SkyDrive.java", "operation.getContentLength() : " + operation.getContentLength());
                    is = operation.getStream();
                    if(is != null){
                        try {
                            // Progress counts from the resume offset so reports describe the whole
                            // file, not just this request.
                            totalBytesRead = (progress != 0) ? progress : totalBytesRead;
                            byte[] buffer = new byte[8192];
                            // The sdcard branch moves the descriptor to the offset and writes
                            // through a buffered stream; the internal branch writes at the
                            // RandomAccessFile's position. Cancellation is checked after each 8
                            // KiB chunk and ends the step with false.
                            if (task.getGroup().isExternalSdcard()) {
                                pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                                pfd.seekTo(progress);
                                FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                                bos = new BufferedOutputStream(out);
                                while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
                                    bos.write(buffer, 0, bytesRead);
                                    totalBytesRead += bytesRead;
                                    publishProgress(totalBytesRead, task.taskInfo.size);
                                    if (isCancelled()) {
                                        is.close();
                                        return false;
                                    }
                                }
                            } else {
                                while ((bytesRead = is.read(buffer, 0, buffer.length)) != -1 ) {
                                    fout.write(buffer, 0, bytesRead);
                                    totalBytesRead += bytesRead;
                                    publishProgress(totalBytesRead, task.taskInfo.size);
                                    if (isCancelled()) {
                                        return false;
                                    }
                                }
                            }
                            if(DBG)Log.d("SkyDrive.java","nRead:" + bytesRead + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size + ",total:" + totalBytesRead);

                        }finally{
                            if(is != null){
                                try{
                                    is.close();
                                }catch(Exception ex){/*dummy*/}
                            }
                            if(fout != null){
                                try{
                                    fout.close();
                                }catch(Exception ex){/*dummy*/}
                            }
                            if(bos != null){
                                try{
                                    bos.close();
                                }catch(IOException ex){/*dummy*/}
                            }
                            if(pfd != null){
                                try{
                                    pfd.close();
                                }catch(Exception ex){/*dummy*/}
                            }
                        }
                        result = true;
                    }
                    else {
                        if(DBG)Log.d("SkyDrive.java", "downloadOperation - inputStream is null");
                    }

                } catch(LiveOperationException ex){
                    // The exception message is parsed as a JSON error body; its error.code is
                    // mapped by transformErrorCode, and a message that does not parse gives 206.
                    Log.e("SkyDrive.java", ex.toString());
                    errorMessage = ex.getMessage();
                    try {
                        JSONObject jError = new JSONObject(ex.getMessage());

                        if (jError.has("error")) {
                            JSONObject jSubError = jError.optJSONObject("error");
                            if(DBG)Log.d("SkyDrive.java", "downloadOperation error:"+jSubError);
                            if (jSubError != null) {
                                errorMessage = jSubError.optString("message");
                                String code = jSubError.optString("code");
                                if(DBG)Log.d("SkyDrive.java", "downloadOperation code:"+code+" message:"+errorMessage);
                                errorCode = transformErrorCode(code);
                            }else{
                                if(DBG)Log.d("SkyDrive.java", "downloadOperation error == null");
                            }
                        }
                    } catch (Exception e) {
                        errorCode = 206;
                    }

                } catch(FileNotFoundException ex){
                    // 201 for a local file that cannot be opened, 206 for other I/O errors, 999
                    // for anything else.
                    Log.e("SkyDrive.java", ex.toString());
                    errorCode = 201;
                    errorMessage = ex.getMessage();
                } catch(IOException ex){
                    Log.e("SkyDrive.java", ex.toString());
                    errorCode = 206;
                    errorMessage = ex.getMessage();
                } catch(Exception ex){
                    Log.e("SkyDrive.java", ex.toString());
                    errorCode = 999;
                    errorMessage = ex.getMessage();
                }
                if(DBG)Log.d("SkyDrive.java", "downloadOperation doInBackground return at " + System.currentTimeMillis());
                return result;
            }

            @Override
            protected void onCancelled(Boolean result) {
                Log.d("SkyDrive.java", "downloadOperation onCancelled at " + System.currentTimeMillis());
                task.taskInfo.setTryCounter(0);
                super.onCancelled(result);
            }

            @Override
            protected void onProgressUpdate(Long... values) {

                // Updates from a cancelled or paused task are ignored.
                if(task.isCancel()){
                    //shall we call a method here to clear user cancelled task?
                }
                else if(task.isPause()){

                }else{
                    long curProcess = values[0];
                    long totalSize = values[1];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = task.taskInfo.progress;
                    // Reports are throttled as in executeCopyTask: more than 1% of the size or
                    // more than 0x80000, that is 524,288 bytes, since the last report.
                    if( curProcess - lastprocess > (totalSize * 0.01) || curProcess - lastprocess > 0x80000 ) {
                        sendOnTaskProcess(task.taskInfo, (long)totalSize, curProcess);
                        lastprocess = curProcess;
                    }
                    super.onProgressUpdate(values);
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG)Log.d("SkyDrive.java", "downloadOperation onPostExecute result = " + result);
                // Cleared first so cancel or pause calls after completion do nothing to the
                // finished step.
                task.downloadOperation = null;
                if(task.isCancel()){
                    //shall we call a method here to clear user cancelled task?
                }
                else if(task.isPause()){

                }else{
                    
                    // On success the tryCounter is reset, a full progress report sent, the
                    // destination's parent created if needed, and the temp file moved into place.
                    if(result){//download succeeded
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted start ------");
                        if(DBG)Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                        if(DBG)Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");
                        task.taskInfo.setTryCounter(0);
                        sendOnTaskProcess(task.taskInfo, (long)task.taskInfo.size, (long)task.taskInfo.size);

                        File file = new File(task.taskInfo.getDstPath());
                        File folderFile = file.getParentFile();
                        if(!folderFile.exists()) {
                            if (task.getGroup().isExternalSdcard()) {
                                createExternalSdcardFolders(folderFile);
                            } else {
                                folderFile.mkdirs();
                            }
                        }
                        executeMoveTask(task, new File(task.taskInfo.getTmpPath()), file);

                    }else{//download failed
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed start ------");
                        if(DBG)Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                        if(DBG)Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                        if(DBG)Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getFileId());
                        if(DBG)Log.d("SkyDrive.java", "  errorcode = " + errorCode);
                        if(DBG)Log.d("SkyDrive.java", "  errorMsg = " + errorMessage);
                        if(DBG)Log.d("SkyDrive.java", "----- [executeDownloadFile] onDownloadFailed end ------");

                        // Codes mapped to 0 delete the temp file, so no partial data is resumed
                        // later, and drop the group; code 2 drops the group but keeps the temp
                        // file; other codes are retried.
                        if(isRemovedByErrorCode(errorCode) == 0 ){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            File constTmpFileName = new File(task.taskInfo.getTmpPath());
                            boolean isSuccess;
                            if (task.getGroup().isExternalSdcard()) {
                                DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFileName.getAbsolutePath());
                                isSuccess = docFile.delete();
                            } else {
                                isSuccess = constTmpFileName.delete();
                            }
                            if (DBG)Log.d("SkyDrive.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        }
                        else if(isRemovedByErrorCode(errorCode) == 2){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        }else{
                            // Retry: counters 1, 2 and 3 with network up mark the task 6 silently
                            // and rerun it through resume(); the fourth failure, or no network,
                            // sets status 6 with a notification. A later resume then downloads
                            // from zero, because tryCounter is above 3.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if(DBG)Log.d("SkyDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);

                            if(isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3){
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }else{
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                    super.onPostExecute(result);
                }
            }

        };

        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    // 0: remove the task, 2: refresh the token, 1: anything else
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("SkyDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
        // Example: 201 from a missing remote file returns 0 and the group is removed; 206 from a
        // broken connection falls through to 1 and the step is retried.
        switch (errorCode) {
            case 2:
                return 2;
            case 3:
            case 5:
            case 105:
            case 108:
            case 201:
            case 202:
            case 203:
            case 209:
            case 6009:
                return 0;
        }
        return 1;
    }

    /**
     * Maps a service error code string to this class's numeric codes; unknown strings give 999.
     * Each test calls endsWith on the known name with the given string as suffix, so it matches
     * when the string equals that name or is a trailing part of it.
     */
    private int transformErrorCode(String errCodeStr) {
        Log.d("SkyDrive.java", "transformErrorCode errorCode:" + errCodeStr);
        if ("request_url_invalid".endsWith(errCodeStr) ||
                "request_parameter_invalid".endsWith(errCodeStr) ||
                "request_parameter_missing".endsWith(errCodeStr)) {
            return 5;
        } else if ("request_token_missing".endsWith(errCodeStr)) {
            return 2;
        } else if ("resource_not_found".endsWith(errCodeStr)) {
            return 201;
        } else if ("resource_already_exists".endsWith(errCodeStr)) {
            return 105;
        } else if ("user_forbidden".endsWith(errCodeStr)) {
            return 108;
        }

        return 999;
    }

    /**
     * Builds a client from the group tokens and checks the drive quota on the I/O executor before
     * uploading. Missing tokens fail the task with code 4 and drop the group.
     */
    private void executeUploadTask(final SkyDriveIOTask task) {
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());
        if (tokens == null) {
            Log.e("SkyDrive.java", "  tokens= " + tokens);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            LiveAuthClient authClient = new LiveAuthClient(task.context, SkyDriveService.CLIENT_ID);
            authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
            authClient.getSession().setAccessToken((String) tokens[0]);
            authClient.getSession().setExpiresIn((Date) tokens[1]);
            authClient.getSession().setRefreshToken((String) tokens[2]);

            LiveConnectSession session = authClient.getSession();

            final LiveConnectClient connectClient = new LiveConnectClient(session);

            task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
                private int errorCode = 999;
                private String errorMessage = "";

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean results = false;
                    try {
                        // The quota reply is read through SkyDriveFile; only the bytes not yet
                        // sent must fit. Example: size 50 MB with 10 MB progress needs 40 MB
                        // available, else code 3.
                        LiveOperation operation = connectClient.get("/me/skydrive/quota");
                        JSONObject operationResult = operation.getResult();
                        if (DBG) {
                            Log.d("SkyDrive.java", "executeUploadOperation operationResult:" + operationResult);
                        }

                        if (operationResult.has("error")) {
                            JSONObject error = operationResult.optJSONObject("error");
                            errorMessage = error.optString("message");
                            String errCodeString = error.optString("code");
                            errorCode = transformErrorCode(errCodeString);
                            Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + errorCode);
                        } else {
                            SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                            long quota = skyDriveObj.getQuota();
                            long availableSpace = skyDriveObj.getAvailable();
                            if (DBG) {
                                Log.d("SkyDrive.java", "quota:" + quota + " availableSpace:" + availableSpace);
                            }

                            long shouldUploadSize = task.taskInfo.size - task.taskInfo.progress;

                            if (shouldUploadSize > availableSpace) {
                                Log.e("SkyDrive.java", "executeUploadTask resume insufficient storage");
                                errorCode = 3;
                                errorMessage = "insufficient storage";
                            } else {
                                results = true;
                            }
                        }
                    } catch (LiveOperationException ex) {
                        // SDK and other exceptions keep errorCode 999, which isRemovedByErrorCode
                        // treats as retryable.
                        ex.printStackTrace();
                        errorMessage = "LiveOperationException";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorMessage = "Exception";
                    }

                    return results;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "executeUploadTask result:" + result);
                    }

                    // Cleared before the cancel or pause check, as in the other steps.
                    task.executeUploadOperation = null;
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }

                    if (result) {
                        executeUploadFile(task, connectClient);
                    } else {
                        // Codes giving 0 or 2 fail the task and drop the group; any other code is
                        // retried up to three times while the network is up, the same rule
                        // executeDownloadFile uses.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) {
                                Log.d("SkyDrive.java", "executeUploadTask tryCounter:"
                                        + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            }
                            if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3) {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            } else {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
            }.executeOnExecutor(mIOTaskExecutor);
        }
    }

    /**
     * Uploads one source file, or creates one remote folder for a directory task through
     * updateDictionary. dstPath must already hold the remote parent folder id, which for nested
     * entries is filled in by updateDictionary.
     */
    private void executeUploadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient) {
        File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        // A missing destination or a vanished source fails with 104 and drops the group.
        if (desPath == null || desPath.length() == 0
                || !file.exists()) {

            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("SkyDrive.java", "  desPath= " + desPath);
            Log.e("SkyDrive.java", "  file.exists() = " + file.exists());
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // A source on a removed sdcard is reported as state 2 and the group dropped.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeUploadTask] ------");
            Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
            Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
            Log.d("SkyDrive.java", "  desPath  =" + desPath);
            Log.d("SkyDrive.java", "  filepath =" + file.getAbsolutePath());
            Log.d("SkyDrive.java", "----- [executeUploadTask]  ------");
        }

        Log.d("SkyDrive.java", "executeUploadFile fileName = " + task.taskInfo.getFileName());
        if (file.isDirectory()) {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [executeUploadTask] file.isDirectory() start ------");
                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  file.exists() = " + file.exists());
                Log.d("SkyDrive.java", "----- [executeUploadTask] file.isDirectory() end ------");
            }
            updateDictionary(task, connectClient, file);
        } else {
            // Status 1 is set before the asynchronous upload starts. OverwriteOption.Rename asks
            // the service to keep an existing remote file and store this one under another name.
            // The returned LiveOperation is kept so pause and cancel can call its cancel().
            task.setStatus(1, true);
            task.uploadOperation = connectClient.uploadAsync(desPath,
                    file.getName(), file,
                    OverwriteOption.Rename,
                    new LiveUploadOperationListener() {
                        long lastProcess = 0;
                        long curProcess = 0;

                        @Override
                        public void onUploadProgress(final int total, final int progress,
                                                     LiveOperation arg3) {
                            // Task state is only touched inside runnables posted with
                            // runInMainThread, keeping it on the same thread as the AsyncTask
                            // callbacks.
                            runInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (task.isCancel() || task.isPause()) {
                                        return;
                                    }
                                    // Progress is taken as total minus the callback's second
                                    // argument; total 1000 and 400 give 600. Reports are throttled
                                    // like downloads: more than 1% of total or more than 512 KB
                                    // since the last one.
                                    curProcess = total - progress;

                                    task.taskInfo.progress = curProcess;
                                    if (curProcess - lastProcess > total * 0.01 || curProcess - lastProcess > 512 * 1024) {
                                        sendOnTaskProcess(task.taskInfo, total, curProcess);
                                        lastProcess = curProcess;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUploadFailed(final LiveOperationException arg0,
                                                   LiveOperation arg1) {
                            if (DBG) {
                                Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed start ------");
                                Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                                Log.e("SkyDrive.java", "  isfirst = " + task.taskInfo.isFirst());
                                if (arg0 != null) {
                                    Log.e("SkyDrive.java", "  LiveOperationException = "
                                            + arg0.getMessage());
                                }
                                Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed end ------");
                            }
                            // With a JSON error the code decides: a user_forbidden code with the
                            // given permission text becomes 6009, an empty code 206, others go
                            // through transformErrorCode. The status change is posted to the main
                            // thread, while the group removal for codes mapping to 0 or 2 is
                            // called right here in the callback.
                            if (arg1 != null && arg1.getResult() != null) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "onUploadFailed LiveOperation  = "
                                            + arg1.getResult().toString());
                                }
                                JSONObject operationResult = arg1.getResult();
                                if (operationResult.has("error")) {
                                    JSONObject error = operationResult.optJSONObject("error");
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "onUploadFailed error:" + error);
                                    }

                                    if (error != null) {
                                        final String message = error.optString("message");
                                        final String code = error.optString("code");
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadFailed code:" + code + " message:" + message);
                                        }
                                        runInMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                task.uploadOperation = null;
                                                if (task.isCancel() || task.isPause()) {
                                                    return;
                                                }
                                                if (code == null || code.length() <= 0) {
                                                    task.taskInfo.setErrorCode(206);
                                                } else if (code.equals("user_forbidden") &&
                                                        (message != null && message.length() > 0) &&
                                                        (message.contains("The user doesn't have permission to perform this operation on resource"))) {
                                                    Log.e("SkyDrive.java", "jdoe file name error");
                                                    task.taskInfo.setErrorCode(6009);
                                                } else {
                                                    task.taskInfo.setErrorCode(transformErrorCode(code));
                                                }
                                                task.taskInfo.setErrorMsg(message);
                                                task.setStatus(6, true);
                                            }
                                        });

                                        int errorCode = transformErrorCode(code);
                                        if (isRemovedByErrorCode(errorCode) == 0) {
                                            if (DBG) {
                                                Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REMOVE_TASK");
                                            }
                                            removeGroupAndStartNewOne(task.getGroup());
                                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                                            if (DBG) {
                                                Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REFRESH_TOKEN");
                                            }
                                            removeGroupAndStartNewOne(task.getGroup());
                                        }
                                    } else {
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadFailed error == null");
                                        }
                                    }
                                }
                            } else {
                                // Without a JSON result the failure is recorded as 206 and the
                                // group is dropped, both on the main thread.
                                Log.d("SkyDrive.java", "onUploadFailed arg1 == null || arg1.getResult() == null");
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.taskInfo.setErrorCode(206);
                                        if (arg0 != null) {
                                            task.taskInfo.setErrorMsg(arg0.getMessage());
                                        }
                                        task.setStatus(6, true);
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onUploadCompleted(LiveOperation arg0) {

                            JSONObject operationResult = arg0.getResult();

                            if (DBG) {
                                Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted start ------");
                                Log.d("SkyDrive.java", "  result = " + arg0.getResult());
                                Log.d("SkyDrive.java", "  dstPath = " + task.taskInfo.getDstPath());
                                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getFileId());
                                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                                Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted end ------");
                            }

                            // A reply without "error" completes the task: the new remote id is
                            // stored when it parses, a full progress report is sent, and status 5
                            // plus startNewTask run on the main thread.
                            if (!operationResult.has("error")) {
                                try {
                                    SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                                    String fileId = skyDriveObj.getId();
                                    task.taskInfo.setFileId(fileId);
                                } catch (Exception ex) {
                                    Log.e("SkyDrive.java", "onUploadCompleted Exception:" + ex.toString());
                                }

                                sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.setStatus(5, true);
                                        startNewTask(task);
                                    }
                                });
                            } else {
                                // An "error" inside a completed reply is handled exactly as in
                                // onUploadFailed.
                                JSONObject error = operationResult.optJSONObject("error");
                                if (DBG) {
                                    Log.d("SkyDrive.java", "onUploadCompleted error:" + error);
                                }
                                if (error != null) {
                                    final String message = error.optString("message");
                                    final String code = error.optString("code");
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "onUploadCompleted code:" + code + " message:" + message);
                                    }
                                    runInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.uploadOperation = null;
                                            if (task.isCancel() || task.isPause()) {
                                                return;
                                            }
                                            if (code == null || code.length() <= 0) {
                                                task.taskInfo.setErrorCode(206);
                                            } else if (code.equals("user_forbidden") &&
                                                    (message != null && message.length() > 0) &&
                                                    (message.contains("The user doesn't have permission to perform this operation on resource"))) {
                                                Log.e("SkyDrive.java", "jdoe onUploadCompleted file name error");
                                                task.taskInfo.setErrorCode(6009);
                                            } else {
                                                task.taskInfo.setErrorCode(transformErrorCode(code));
                                            }
                                            task.taskInfo.setErrorMsg(message);
                                            task.setStatus(6, true);
                                        }
                                    });

                                    int errorCode = transformErrorCode(code);
                                    if (isRemovedByErrorCode(errorCode) == 0) {
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REMOVE_TASK");
                                        }
                                        removeGroupAndStartNewOne(task.getGroup());
                                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                                        }
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                } else {
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "onUploadCompleted error == null");
                                    }
                                }
                            }
                        }
                    }, task, mIOTaskExecutor);
        }
    }

    /**
     * Advances within the same group when it has a next task, wrapping it in a new SkyDriveIOTask
     * and executing it with the toast enabled; otherwise the finished group is removed and the
     * next group started. The caller must already have set the finished task's status.
     */
    private void startNewTask(SkyDriveIOTask preTask) {
        if (preTask.getGroup().hasNext()) {
            TaskInfo taskInfo = preTask.taskInfo.getGroup().nextTask();
            mCurTask = new SkyDriveIOTask(preTask.context, (SkyDriveTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(preTask.getGroup());
        }
    }


    /**
     * Takes the group out of its list and deletes its rows on the add executor, without touching
     * mCurTask or starting anything; callers that remove the running group start the next one
     * themselves.
     */
    private void removeGroup(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroup] start ------");
            Log.d("SkyDrive.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid()
                + ", group.getNetType():" + group.getNetType());

        }
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }
        else {
            mTaskInfoGroupsList.remove(group);
        }

        // Database rows are deleted after the in-memory removal, on the add executor, so this
        // method never blocks on storage.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if (DBG) {
            Log.d("SkyDrive.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes the group like removeGroup, cancels mCurTask when it belongs to this group and its
     * current task is in error, then makes the head of a list current and executes it with the
     * toast enabled.
     */
    private void removeGroupAndStartNewOne(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("SkyDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }

        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }
        else {
            mTaskInfoGroupsList.remove(group);
        }

        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        if(DBG){
            Log.d("SkyDrive.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // For a group that simply finished, its current task is not in error, so no cancel
        // happens.
        if (mCurTask != null
                && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()) {
            if(DBG){
                Log.d("SkyDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }


        if (DBG) {
            Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()
                + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        }
        // Prefer groups of the same network type, then fall back to the other list
        if (group.getNetType() == 1) {
            // Example: after a Wi-Fi-only group ends, the next Wi-Fi-only group starts; if none
            // remain, the first any-network group starts; with both empty mCurTask becomes null. A
            // paused head task is made current but not executed.
            if (mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            }
            else if (mTaskInfoGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            }
            else if (mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            }
            else {
                mCurTask = null;
            }
        }

        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }
    /**
     * Creates the remote folder for a directory task by posting {"name": folder name} to the
     * parent id held in dstPath. On success the returned folder id becomes this task's fileId and
     * the dstPath of its direct children, and the group advances.
     */
    private void updateDictionary(final SkyDriveIOTask task, final LiveConnectClient connectClient, final File file){
        task.setStatus(1, true);
        AsyncTask<Void, Void, String> newUploadTask = new AsyncTask<Void, Void, String>() {
            private int errorCode;
            private String errorString;

            @Override
            protected String doInBackground(Void... arg0) {

                try {
                        // The folder name is the local folder's name, so the remote tree mirrors
                        // the local one.
                        JSONObject body = new JSONObject();
                        body.put("name", file.getName());
                        LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), body);
                        JSONObject result = operation.getResult();
                        if (DBG) {
                            Log.d("SkyDrive.java", "doInBackground result:" +result);
                        }
                        if (!result.has("error")) {
                            SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
                            return skyDriveObj.getId();
                        } else if (result.has("error")) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "doInBackground " +operation.getResult().toString() );
                            }
                            JSONObject error = result.optJSONObject("error");
                            if(error.optString("code").equals("resource_already_exists")){
                                // Folder name clash: retry with a time suffix appended to the name
                                JSONObject body1 = new JSONObject();
                                // Example: a clash on "Photos" at 14:05:09 retries once with
                                // "Photos_140509"; an error on that second attempt fails the task.
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                String newfoldername = file.getName() + "_" + df.format(new Date()).replaceAll(":","");
                                if (DBG) {
                                    Log.d("SkyDrive.java", "newfoldername:" + newfoldername);
                                }
                                body1.put("name", newfoldername);
                                operation = connectClient.post(task.taskInfo.getDstPath(), body1);
                                result = operation.getResult();
                                if (DBG) {
                                    Log.d("SkyDrive.java", "result:" +result);
                                }
                                if (result.has("error")) {
                                    Log.e("SkyDrive.java", "doInBackground " +operation.getResult().toString() );
                                    error = result.optJSONObject("error");
                                    if (null != error) {
                                        errorString = error.optString("message");
                                        String code = error.optString("code");
                                        Log.e("SkyDrive.java", "newUploadTask code:"+ code +" message:"+ errorString);
                                        errorCode = transformErrorCode(code);
                                    } else {
                                        Log.e("SkyDrive.java", "newUploadTask error == null");
                                    }

                                    return null;
                                }
                                SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
                                return skyDriveObj.getId();
                            } else{
                                errorString = error.optString("message");
                                String code = error.optString("code");
                                Log.e("SkyDrive.java", "newUploadTask else code:"+ code +" message:"+ errorString);
                                // A request_parameter_invalid code whose message carries the
                                // folder-name rule text becomes 6009; other codes go through
                                // transformErrorCode.
                                if(null != code && code.length() > 0
                                    && code.equals("request_parameter_invalid") && null!= errorString
                                    && errorString.length() >0 && errorString.contains("A folder name must not start or end with")){
                                    errorCode = 6009;
                                } else {
                                    errorCode = transformErrorCode(code);
                                }
                            }



                        }
                 } catch (LiveOperationException e) {
                    // The exception message is parsed as a JSON error body like in
                    // executeDownloadFile; an unparseable one gives 999.
                    Log.e("SkyDrive.java", "newUploadTask LiveOperationException " + e.toString());
                    errorString = e.getMessage();
                    try {
                         JSONObject jsonObject = new JSONObject(e.getMessage());
                            if (jsonObject.has("error")) {
                                JSONObject error = jsonObject.optJSONObject("error");
                                Log.e("SkyDrive.java", "newUploadTask error:"+ error);
                                if (null != error) {
                                    errorString = error.optString("message");
                                    String code = error.optString("code");
                                    Log.e("SkyDrive.java", "newUploadTask code:"+ code +" message:"+ errorString);
                                    errorCode = transformErrorCode(code);

                                } else {
                                    Log.e("SkyDrive.java", "newUploadTask error == null");
                                }
                          }

                    } catch (Exception e2) {
                        errorCode = 999;
                    }

                } catch (Exception e) {
                    // Any other failure leaves the result null with code 999.
                    errorCode = 999;
                    errorString = e.getMessage();
                    Log.e("SkyDrive.java", "newUploadTask Exception " + e.toString());
                }

                return null;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status   = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  result = " + result);
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute end ------");
                }

                // A null or empty id means failure; the error code gathered above decides what
                // happens.
                if(null != result && result.length() > 0){
                        task.taskInfo.setFileId(result);
                        task.setStatus(5, true);
                        if (DBG) {
                            Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath start ------");
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java", "  task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());
                        }
                        // Point the remaining children of this folder at the newly created remote folder id
                        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
                             // Scanning starts after the current index, which relies on the
                             // expansion listing each folder before its contents.
                             final SkyDriveTaskInfo item = (SkyDriveTaskInfo) ((SkyDriveTaskInfo) task.getGroup().getChildAt(i));
                            if (DBG) {
                                Log.d("SkyDrive.java", "  "+i+"  item.getSrcPath()    = " + item.getSrcPath());
                            }
                            if (DBG) {
                                Log.d("SkyDrive.java", "  "+i+"  item.getParentPath() = " + item.getParentPath());
                            }

                             if (DBG) {
                                Log.d("SkyDrive.java", "  "+i+"  item.getParentPath() == task.taskInfo.getSrcPath() = " + item.getParentPath().equals(task.taskInfo.getSrcPath()));
                            }
                            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                                // Only direct children match, since a child's parentPath is its
                                // own local folder; deeper entries are updated when their own
                                // folder is created. The in-memory change comes first and the
                                // database write follows on the add executor.
                                item.setDstPath(result);
                                mAddTaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTaskDstPath(item, result);
                                    }
                                });
                            }
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath end ------");
                        }

                        startNewTask(task);
                } else {
                    // Codes giving 0 or 2 drop the group; any other code leaves the group queued
                    // with the task in status 6, without a retry.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }

        };
        newUploadTask.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Both "folder" and "album" items count as directories, so their contents are expanded and a
     * local folder is created for them.
     */
    private boolean isSkyDriveDirectory(SkyDriveFile skyDriveFile) {
        return ("folder".equals(skyDriveFile.getType()) || "album".equals(skyDriveFile.getType()));
    }

    /**
     * Fetches metadata for each selected id with one GET per entry, then flattens them with the
     * recursive overload. Client and JSON exceptions propagate to download(), which turns them
     * into error codes.
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient , MsgObj.FileObj[] copyFileObj, SkyDriveTaskInfoGroup group)
        throws LiveOperationException, IOException, JSONException, IllegalArgumentException {
        ArrayList<SkyDriveTaskInfo> taskInfos = new ArrayList<SkyDriveTaskInfo>();
        ArrayList<SkyDriveFile> files = new ArrayList<SkyDriveFile>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) {
                Log.d("SkyDrive.java", "expandDownloadFiles fileObj.getFileId():" + fileObj.getFileId() +
                " fileObj.getFileName():" +fileObj.getFileName() );
            }
            LiveOperation operation = connectClient.get(fileObj.getFileId());
            final SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
            files.add(skyDriveFile);
        }
        return expandDownloadFiles(connectClient, files, taskInfos, "", group);
    }

    // Recursively flattens the given files and folder contents into download task infos
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient, ArrayList<SkyDriveFile> files, ArrayList<SkyDriveTaskInfo> taskInfos, String parentPath, SkyDriveTaskInfoGroup group) throws IOException, LiveOperationException, JSONException{
        if (null != files && files.size() > 0) {
            for (SkyDriveFile file : files) {
                // Paths are relative to the target folder with a leading slash: a folder "Photos"
                // holding "a.jpg" yields "/Photos" and then "/Photos/a.jpg". Each folder is added
                // before its children, so its task creates the local folder before its files run.
                String path = parentPath + "/" + file.getName();
                // Task type 0 marks each entry as a download; srcPath holds the item's source
                // value used as the download address.
                final SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(0,group);
                newTaskInfo.setLastModifidTime(file.getUpdatedTime());
                newTaskInfo.setFileName(file.getName());
                newTaskInfo.setFileId(file.getId());
                newTaskInfo.setDstPath(path);

                newTaskInfo.setDirectory(isSkyDriveDirectory(file));
                newTaskInfo.setSrcPath(file.getSource());
                newTaskInfo.setSize(file.getSize());

                taskInfos.add(newTaskInfo);
                if (isSkyDriveDirectory(file)) {
                    expandDownloadFiles(connectClient,
                            childList(connectClient, file.getId()), taskInfos, path,group);
                }
            }
        }
        return taskInfos;
    }


    /**
     * Lists a folder through a GET of "<id>/files" and reads its "data" array; a reply without
     * that array yields an empty list.
     */
    private ArrayList<SkyDriveFile> childList(LiveConnectClient connectClient, String fileID) throws IOException, LiveOperationException, JSONException{
        ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
        LiveOperation operation = connectClient.get(fileID+"/files");
        JSONArray skyDriveObjectArray = operation.getResult().optJSONArray("data");
        if (skyDriveObjectArray != null) {
            for (int i = 0; i < skyDriveObjectArray.length(); i++) {
                SkyDriveFile skyDriveObj = SkyDriveFile.create(skyDriveObjectArray.optJSONObject(i));
                result.add(skyDriveObj);
            }
        }
        return result;
    }

    // Probes writability by creating a sub folder under the given path
    private boolean isFolderWritable(String fullPath){
        // Any exception counts as not writable.
        boolean flag = false;
        try{
            if(DBG){
                Log.d("SkyDrive.java", "download fullPath:" + fullPath);
            }
            String path = fullPath + java.io.File.separator + "jdoe";
            if(DBG){
                Log.d("SkyDrive.java", "download path:" + path);
            }
            java.io.File file = new java.io.File(path);
            // A probe folder created here is deleted after a successful check; one that already
            // existed is left in place and only tested with canWrite.
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("SkyDrive.java", "download file.canWrite():" + file.canWrite());
                } else {
                    Log.d("SkyDrive.java", "download file.canWrite()");
                    flag = true;
                    file.delete();
                }
            } else {
                if (!file.canWrite()) {
                    Log.e("SkyDrive.java", "download !file.canWrite()");
                } else {
                    flag = true;
                }
            }
        } catch(Exception e) {
            Log.e("SkyDrive.java", "download exception");
        }
        return flag;
    }

    /**
     * Same validation order as upload, every failure using code 5. Then, on the add executor, it
     * checks the cancel list, opens a client, decides whether the target needs the sdcard document
     * API, expands the remote entries into tasks, saves them, and in onPostExecute schedules the
     * group the way upload does.
     */
    @Override
    void download(final Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
            return;
        }
        if (msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        final Object[] tokens = createSkyDriveTokens(tokenString);
    
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java",
                    "msgObj.getStorageObj().getStorageName() == null "
                            + "|| msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> AddTaskAsync
                = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            // Volatile because it is written in doInBackground and read again in onPostExecute on
            // another thread.
            private volatile String msgId;
            private int errorCode;
            private String errorMessage;

            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
                
                // A request already cancelled by msgId builds nothing; null is reported in
                // onPostExecute.
                msgId = msgObj.getMsgId();
                if ((msgId != null) && (msgId.length() > 0)
                        && canceList.contains(msgId)) {
                    Log.e("SkyDrive.java", "cancel task!!");
                    return null;
                }
                // For Skydrive
                LiveAuthClient liveAuthClient = new LiveAuthClient(context,
                            SkyDriveService.CLIENT_ID);
                // Session fields come from the token triple: slot 0 access token, 1 expiry Date, 2
                // refresh token.
                liveAuthClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
                liveAuthClient.getSession().setAccessToken((String) tokens[0]);
                liveAuthClient.getSession().setExpiresIn((Date) tokens[1]);
                liveAuthClient.getSession().setRefreshToken((String) tokens[2]);
                LiveConnectSession connectSession = liveAuthClient.getSession();
                LiveConnectClient client = new LiveConnectClient(connectSession);
               
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG) {
                    Log.d("SkyDrive.java", "download appName:" + msgObj.getAppName() 
                        + ", appType:" + newGroup.getAppType() 
                        + ", isShowNotification:" + msgObj.isShowNotificationBar() 
                        + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() 
                        + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                long totalFileSize = 0;
                // A folder not writable through java.io is accepted only if SAFUtils allows
                // writing there; the group is then flagged external so every file step goes
                // through DocumentFile. Otherwise null is returned with code 0.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                        Log.e("SkyDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                    }
                    Log.d("SkyDrive.java", "download setExternalSdcard=true");
                    newGroup.setExternalSdcard(true);
                }  
                try {
                    
                    // The expansion makes network calls for every selected entry and every folder
                    // below it, so it can be slow.
                    for (SkyDriveTaskInfo info : expandDownloadFiles(client, copyFileObj,
                            newGroup)) {
                        String path = info.getDstPath();
                        String dstPath = copyDir.getFullPath() + path;
                        // Entries whose joined path resolves outside the target folder are
                        // skipped; for target "/sdcard/Download" a path "/../x" resolves to
                        // "/sdcard/x" and is dropped.
                        if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
                            Log.e("SkyDrive.java", "download skip entry outside target folder: " + path);
                            continue;
                        }
                        info.setDstPath(dstPath);
                        // The temp file is the destination plus "_HHmmss.tmp", for example
                        // "/sdcard/Download/a.jpg_140509.tmp", in the same folder, which lets
                        // executeMoveTask rename it into place.
                        java.text.SimpleDateFormat df = new java.text.SimpleDateFormat("HH:mm:ss");
                        info.setTmpPath(info.dstPath + "_"
                                + df.format(new Date()).replaceAll(":", "") + ".tmp");
                        info.setReplyto(replyto);
                        info.setCopyDir(copyDir);
                        info.setCopyfile(copyFileObj);
                        info.setMsgId(msgId);
                        info.setMsgObj(msgObj);
                        newGroup.addTask(info);
                        // The total counts only entries kept after the folder check.
                        totalFileSize += info.getSize();
                    }
                    
                } catch (LiveOperationException e) {
                    // Errors here: parsed service codes, 206 for I/O or JSON problems or an
                    // unparseable message, 6007 for IllegalArgumentException, 999 otherwise. Every
                    // error returns a null group.
                    Log.e("SkyDrive.java", e.toString());
                    errorMessage = e.getMessage();
                    try {
                    	JSONObject json = new JSONObject(e.getMessage());
						if(json.has("error")) {
							JSONObject error = json.optJSONObject("error");
							if (DBG) {
			                    Log.d("SkyDrive.java", "download error:" + error);
			                }
							if(error != null) {
								errorMessage = error.optString("message");
								String code = error.optString("code");
								if (DBG) {
				                    Log.d("SkyDrive.java", "download code:" + code + " message:" + errorMessage);
				                }
								errorCode = transformErrorCode(code);
							} else {
								if (DBG) {
				                    Log.d("SkyDrive.java", "download error == null");
				                }
							}
						}
                    } catch(Exception err) {
                    	errorCode = 206;
                    }
                    return null;
                } catch (IOException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (JSONException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 206;
                    errorMessage = e.getMessage();
                    return null;
                } catch (IllegalArgumentException e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 6007;
                    errorMessage = e.getMessage();
                    return null;
                } catch (Exception e) {
                    Log.e("SkyDrive.java", e.toString());
                    errorCode = 999;
                    errorMessage = e.getMessage();
                    return null;
                }
                Log.d("SkyDrive.java", "download(), newGroup.getCount() = "
                        + newGroup.getCount());
                // The cancel check is repeated after the slow expansion, so a cancel that arrived
                // meanwhile stops the group before it is saved.
                if ((msgId != null) && (msgId.length() > 0)
                        && canceList.contains(msgId)) {
                    Log.e("SkyDrive.java", "11 cancel task!!");
                    return null;
                }
                if (newGroup.getCount() > 0) {
                   
                    // A destination on a removed sdcard also produces a null group.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("SkyDrive.java", "download, external sdcard is Removed!");
                        newGroup = null;
                    } else {
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(totalFileSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                    }
                    
                } else {
                    newGroup = null;
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                // A null result is reported with the code gathered in doInBackground, 0 when none
                // was set, as for a cancel or an unwritable folder; any cancel entry for this
                // msgId is cleared. Both branches send the same reply.
                if (result == null) {
                    if(isRemovedByErrorCode(errorCode) == 2) {
                        if (DBG) {
                            Log.d("SkyDrive.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if ((msgId != null) && (msgId.length() > 0) && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    } else {
                        if (DBG) {
                            Log.d("SkyDrive.java", "download, result is null");
                        }
                        if ((msgId != null) && (msgId.length() > 0) && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    }
                    return;
                }

                // If the account left the device while the group was built, its saved rows are
                // deleted and the request fails with 999.
                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                    return;
                }

                // A cancel that arrived after the group was saved deletes its rows and reports the
                // failure instead of scheduling it.
                if ((msgId != null) && (msgId.length() > 0) && canceList.contains(msgId)) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "onPostExecute cancel task!!");
                    }
                    canceList.remove(msgId);
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorMessage);
                    return;
                }

                // Emptiness is read before adding, so a task starts only when its list was empty
                // and no task runs. Otherwise the group just waits in the list.
                boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                Log.d("SkyDrive.java", "download bShouldRun:" + bShouldRun 
                    + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                // net type 1: wifi only
                if(result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }
                // The start rule matches upload: any-network group first, then a Wi-Fi-only group
                // only when Wi-Fi is up, otherwise announce state 7 and wait.
                if (bShouldRun && (mTaskInfoGroupsList.size() > 0)) {
                    mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                    Log.d("SkyDrive.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()){
                        executeDownLoadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else if(bShouldRun_onlyWifi && (mOnlyWifiGroupsList.size() > 0)){
                    mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                    Log.d("SkyDrive.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                    if (!mCurTask.isPause()){
                        if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeDownLoadTask(mCurTask);
                        }
                        else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d("SkyDrive.java", "download add new task");
                    sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        AddTaskAsync.executeOnExecutor(mAddTaskExecutor);
    }

    
    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. The separator is
     * appended to the base so "/a/bc" is not taken as inside "/a/b". A failed canonicalization
     * throws IOException, which download() maps to 206.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * A null or empty name counts as removed, as does a device with no accounts of this type;
     * otherwise the name must exactly equal one account's name.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        AccountManager accountManager = AccountManager.get(context);
        Account[] skydriveAccount = accountManager.getAccountsByType("com.teltario.account.skydriver");
        if (skydriveAccount.length == 0) {
            if (DBG) {
                Log.d("SkyDrive.java", "isLoginAccountRemoved skydriveAccount.length == 0 remove skydrive data!");
            }
            return true;
        } else if (DBG) {
            Log.d("SkyDrive.java", "isLoginAccountRemoved asusAccount");
        }
        for (int i = 0; i < skydriveAccount.length; i++) {
            if (accountName.equals(skydriveAccount[i].name)) {
                if (DBG) {
                    Log.d("SkyDrive.java", "accountName.equals(skydriveAccount[i].name)");
                }
                return false;
            }
        }
        return true;
    }

    /**
     * On reconnect, a current task that is not cancelled, paused, running or waiting for
     * permission gets a fresh retry budget and is executed again without a toast.
     */
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (null == mCurTask) {
                    return;
                }
                if (!mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()
                    && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }
    private static final String TAG = "SkyDrive.java";

    /** Builds {token, expiry date, refresh token} from a JSON string, or passes an Object[] through. */
    private Object[] createSkyDriveTokens(Object account) {
        if (account == null) {
            return null;
        } else {
            if (account instanceof String) {
                try {
                    JSONObject accountData = new JSONObject((String) account);
                    String token = null;
                    Date expiresIn = null;
                    String refreshToken = null;
                    if (accountData.has("ASUS_SKYDRIVER_TOKEN")) {
                        token = (String) accountData.get("ASUS_SKYDRIVER_TOKEN");
                    }
                    if (accountData.has("ASUS_SKYDRIVER_EXPIRES_IN")) {
                        // The expiry is stored as a decimal string of epoch milliseconds and
                        // turned into a Date; a missing key leaves null in its slot. Any parse
                        // failure returns null.
                        String millsecond = (String) accountData.get("ASUS_SKYDRIVER_EXPIRES_IN");
                        expiresIn = new Date (Long.valueOf(millsecond));
                    }
                    if (accountData.has("ASUS_SKYDRIVER_REFRESH_TOKEN")) {
                        refreshToken = (String) accountData.get("ASUS_SKYDRIVER_REFRESH_TOKEN");
                    }
                    return new Object[] {token, expiresIn, refreshToken};
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return (Object[]) account;
            }
        }
    }

    /**
     * Removes queued groups whose account is gone. With no accounts of this type at all every
     * group is cancelled; otherwise only groups whose account name is absent. A cancelled running
     * download also loses its temp file. Exceptions are logged and swallowed.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context accountContext) {
        try {
            AccountManager am = AccountManager.get(accountContext);
            Account[] skydriveAccount = am.getAccountsByType("com.teltario.account.skydriver");

            int tempGroupSize = mTaskInfoGroupsList.size();
            int tempOnlyWiFiSize = mOnlyWifiGroupsList.size();
            boolean isStartNewTask = false;
            // In this branch mCurTask is cancelled and every group removed, and no new task is
            // started.
            if(skydriveAccount.length == 0){
                if((tempGroupSize > 0) || (tempOnlyWiFiSize > 0)) {
                    if(mCurTask != null){
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File f = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = f.delete();
                            if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }
                    if (tempGroupSize > 0){
                        // The lists are walked from the end because removeGroup deletes from them;
                        // removing index 2 of 4 leaves indexes 0 and 1 in place for the next
                        // steps.
                        for(int i = tempGroupSize - 1; i >= 0; i--)
                        {
                            TaskInfoGroup tempGroupInfo = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(tempGroupInfo.currentTask(), 2);
                            removeGroup((SkyDriveTaskInfoGroup) tempGroupInfo);
                        }
                    }

                    if(tempOnlyWiFiSize > 0){
                        for(int i = tempOnlyWiFiSize - 1; i >= 0; i--)
                        {
                            TaskInfoGroup tempGroupInfo = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(tempGroupInfo.currentTask(), 2);
                            removeGroup((SkyDriveTaskInfoGroup) tempGroupInfo);
                        }
                    }
                }
            } else {
                if (tempGroupSize > 0){
                    for(int i = tempGroupSize - 1; i >= 0; i--)
                    {
                        SkyDriveTaskInfoGroup tempSkyDriveTaskInfoGroup = mTaskInfoGroupsList.get(i);
                        String tempAccountName = tempSkyDriveTaskInfoGroup.getAccountName();
                        boolean isSuccess = false;
                        isSuccess = isContainsAccountName(skydriveAccount, tempAccountName);
                        if(isSuccess)
                        {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:"+tempAccountName);
                        } else {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove "+tempAccountName);
                            // Only the running group's removal sets isStartNewTask; removing
                            // waiting groups leaves the running task alone.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(tempAccountName)){
                                isStartNewTask = true;
                                if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    isSuccess = f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(tempSkyDriveTaskInfoGroup.currentTask(), 2);
                            removeGroup(tempSkyDriveTaskInfoGroup);
                        }
                    }
                }
                if(tempOnlyWiFiSize > 0) {
                    for(int i = tempOnlyWiFiSize - 1; i >= 0; i--)
                    {
                        SkyDriveTaskInfoGroup tempSkyDriveTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                        String tempAccountName = tempSkyDriveTaskInfoGroup.getAccountName();
                        boolean isSuccess = false;
                        isSuccess = isContainsAccountName(skydriveAccount, tempAccountName);
                        if(isSuccess)
                        {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount contains accountName:"+tempAccountName);
                        } else {
                            if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount not contains, begin to remove "+tempAccountName);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(tempAccountName)){
                                isStartNewTask = true;
                                if(DBG)Log.d(TAG, "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    isSuccess = f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(tempSkyDriveTaskInfoGroup.currentTask(), 2);
                            removeGroup(tempSkyDriveTaskInfoGroup);
                        }
                    }
                }
                // A new head is started only when the running group was removed, any-network list
                // first; a paused head becomes current without running.
                if(isStartNewTask) {
                    SkyDriveTaskInfoGroup newGroup = null;
                    if(mTaskInfoGroupsList.size() > 0) {
                        newGroup = mTaskInfoGroupsList.get(0);
                    } else if(mOnlyWifiGroupsList.size() > 0) {
                        newGroup = mOnlyWifiGroupsList.get(0);
                    }
                    if(newGroup != null) {
                        mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                        if (!mCurTask.isPause()) {
                            executeTask((SkyDriveIOTask)mCurTask, false);
                        }
                    } else {
                        mCurTask = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }

    /**
     * Exact, case-sensitive match; accountName must not be null, since equals is called on it.
     */
    private boolean isContainsAccountName(Account[] account, String accountName)
    {
        boolean flag = false;
        int length = account.length;
        for(int i=0; i<length; i++){
            String tempAccountName = account[i].name;
            if(accountName.equals(tempAccountName)){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /** Cancels and removes the groups whose path lies on a removed sdcard. */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList){
        // Set when the running group is among those removed, so a new head is started at the end.
        boolean isCurrTaskNeedToBeRemoved = false;
        if(DBG)Log.d(TAG, "----- [onSdcardRemoved] start ------");
        if(DBG)Log.d(TAG, "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        if(DBG) {
            if(mCurTask != null){
                Log.d(TAG, "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }

        if(mTaskInfoGroupsList.size() > 0) {
            // Walked from the end for the same reason as in cancelAllTaskByLoginAccount:
            // removeGroup shrinks the list.
            for (int i=mTaskInfoGroupsList.size()-1; i>=0; i--) {
                SkyDriveTaskInfoGroup currGroupInfo = mTaskInfoGroupsList.get(i);

                // Downloads are matched by their destination and uploads by their source, the side
                // stored locally; the path is checked against the removed cards with
                // isRemoveGroup.
                String path = "";
                if(currGroupInfo.currentTask().getTaskType() == 0) {
                    path = currGroupInfo.currentTask().dstPath;
                } else {
                    path = currGroupInfo.currentTask().srcPath;
                }

                if(isRemoveGroup(mRemovedSdcardList, path)){
                    if(DBG) Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + currGroupInfo.getUuid());
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(currGroupInfo.getUuid())){
                        if(DBG)Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        isCurrTaskNeedToBeRemoved = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File f = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = f.delete();
                            if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(currGroupInfo.currentTask(), 2);
                    removeGroup(currGroupInfo);
                } else {
                    if(DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + path);
                }
            }
        }

        if(mOnlyWifiGroupsList.size() > 0) {
            for (int i=mOnlyWifiGroupsList.size()-1; i>=0; i--) {
                SkyDriveTaskInfoGroup currGroupInfo = mOnlyWifiGroupsList.get(i);

                String path = "";
                if(currGroupInfo.currentTask().getTaskType() == 0) {
                    path = currGroupInfo.currentTask().dstPath;
                } else {
                    path = currGroupInfo.currentTask().srcPath;

                }

                if(isRemoveGroup(mRemovedSdcardList, path)){
                    if(DBG) Log.d(TAG, "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + currGroupInfo.getUuid());
                    if(mCurTask != null && mCurTask.getGroup().getUuid().equals(currGroupInfo.getUuid())){
                        if(DBG)Log.d(TAG, "onSdcardRemoved remove mCurTask");
                        isCurrTaskNeedToBeRemoved = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File f = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = f.delete();
                            if(DBG)Log.d(TAG, "isSuccess:" + isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(currGroupInfo.currentTask(), 2);
                    removeGroup(currGroupInfo);
                } else {
                    if(DBG) Log.d(TAG, "onSdcardRemoved not contains destPath:" + path);
                }
            }
        }

        if(DBG){
            Log.d(TAG, "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                  "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() +
                  " isStartNewTask:" + isCurrTaskNeedToBeRemoved);
        }

        // Afterwards a new head is started only if the running group was removed; when both lists
        // are empty mCurTask is cleared.
        if(mTaskInfoGroupsList.size() > 0) {
            if(isCurrTaskNeedToBeRemoved){
                SkyDriveTaskInfoGroup groupInfo = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(groupInfo.getContext(), (SkyDriveTaskInfo) groupInfo.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask((SkyDriveIOTask)mCurTask, false);
                }
            } else {
                if (DBG) Log.d(TAG, "don't need to start new task!");
            }
        } else if(mOnlyWifiGroupsList.size() > 0) {
            if(isCurrTaskNeedToBeRemoved){
                SkyDriveTaskInfoGroup groupInfo = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(groupInfo.getContext(), (SkyDriveTaskInfo) groupInfo.currentTask());
                if (DBG) Log.d(TAG, "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d(TAG, "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask((SkyDriveIOTask)mCurTask, false);
                }
            } else {
                if (DBG) Log.d(TAG, "don't need to start new task!");
            }
        } else {
            // no groups left
            mCurTask = null;
        }
        if(DBG)Log.d(TAG, "----- [onSdcardRemoved] end ------");
    }

    /**
     * Finds the group containing the task id in either list, announces state 2 for that task and
     * removes the whole group. If that group is running, its task is cancelled and a download's
     * temp file deleted before the next group starts.
     */
    @Override
    void cancel(String taskId) {
        if(DBG)Log.d(TAG, "----- [cancel] start ------");
        if (DBG)Log.d(TAG, "  taskId = " + taskId);
        if (DBG) {
            if(mCurTask != null) {
                Log.d(TAG, "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d(TAG, "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d(TAG, "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d(TAG, "  mCurTask = null");
            }
        }
        boolean bFound = false;
        if(mTaskInfoGroupsList.size() > 0) {
            // A null or empty id matches nothing and the call does nothing.
            if(taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j=0; j<curGroup.getCount(); j++) {
                        if(DBG)Log.d(TAG, "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if(DBG)Log.d(TAG, "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG)Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        // Only the running group goes through removeGroupAndStartNewOne; a waiting
                        // group is removed quietly and the running task continues.
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if(DBG)Log.d(TAG, "cancel removeGroupAndStartNewOne");
                            if(mCurTask != null){
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess =f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" +isSuccess);
                                }
                            }
                            removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        } else {
                            if(DBG)Log.d(TAG, "cancel removeGroup");
                            removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if(DBG)Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }
        if (!bFound && mOnlyWifiGroupsList.size() > 0) {
            if(taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j=0; j<curGroup.getCount(); j++) {
                        if(DBG)Log.d(TAG, "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d(TAG, "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            if(DBG)Log.d(TAG, "cancel notify cancel action");
                            sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if(DBG)Log.d(TAG, "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                            if(DBG)Log.d(TAG, "cancel removeGroupAndStartNewOne");
                            if(mCurTask != null){
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File f = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess =f.delete();
                                    if(DBG)Log.d(TAG, "isSuccess:" +isSuccess);
                                }
                            }
                            removeGroupAndStartNewOne((SkyDriveTaskInfoGroup) curGroup);
                        } else {
                            if(DBG)Log.d(TAG, "cancel removeGroup");
                            removeGroup((SkyDriveTaskInfoGroup) curGroup);
                        }
                        break;
                    } else {
                        if(DBG)Log.d(TAG, "  bFound == false");
                    }
                }
            }
        }
        if(DBG)Log.d(TAG, "----- [cancel] end ------");
    }

    /**
     * For the running task: it is paused, its TaskInfo replaced in the group by a clone wrapped in
     * a new SkyDriveIOTask, and the I/O executor shut down and replaced. For a queued task only
     * its group's current task is set to 3 without a notification.
     */
    @Override
    void pause(String taskId) {
        if(DBG) {
            Log.d("SkyDrive.java", "----- [pause] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }
        if (null != mCurTask && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("SkyDrive.java", " @@ found @@ ");

            mCurTask.pause();

            // Replace the running task with a fresh copy so it can be resumed after the executor is killed
            SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo)mCurTask.taskInfo.clone();
            // The clone goes to the new SkyDriveIOTask, so the old object stays paused and its
            // late callbacks keep stopping at their pause checks.
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
            mCurTask = new SkyDriveIOTask(mCurTask.context, taskInfo);

            // shutdownNow interrupts the running step and drops steps still queued; anything
            // submitted later goes to the new executor.
            mIOTaskExecutor.shutdownNow();
            mIOTaskExecutor = Executors.newSingleThreadExecutor();
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:"+ curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java",  " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        // The throwaway SkyDriveIOTask only serves to change and persist the
                        // status through setStatus.
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:"+ curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java",  " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }
        if(DBG)  Log.d("SkyDrive.java", "----- [pause] end ------");
    }

    /**
     * For the current task, when it is neither cancelled nor running, status 4 is broadcast and it
     * is executed again with the toast enabled. For a queued task only its group's current task
     * gets status 4, silently; it runs when its group reaches the head.
     */
    @Override
    void resume(String taskId) {
        if(DBG) {
            Log.d("SkyDrive.java", "----- [resume] start ------");
            Log.d("SkyDrive.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("SkyDrive.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("SkyDrive.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            } else {
                Log.d("SkyDrive.java", "  mCurTask = null");
            }
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel()
                && !mCurTask.isRunning()) {
            if (DBG) Log.d("SkyDrive.java", "resume 1111111");
            mCurTask.resume();

            executeTask(mCurTask, true);
        } else {
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:" + curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java", " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)(curGroup.currentTask()));
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if(!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG) Log.d("SkyDrive.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() +
                                " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG) Log.d("SkyDrive.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +
                                " name:" + curGroup.getChildAt(j).getFileName());
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound) {
                        if (DBG) Log.d("SkyDrive.java",  " bFound == true mCurTask.getGroup().getUuid():" +
                                (mCurTask != null ? mCurTask.getGroup().getUuid() : null));
                        SkyDriveIOTask mTask =  new SkyDriveIOTask(curGroup.getContext(),(SkyDriveTaskInfo)(curGroup.currentTask()));
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if(DBG) Log.d("SkyDrive.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if(DBG) Log.d("SkyDrive.java", "----- [resume] end ------");
    }

    /**
     * Writes the task's current status, not newStatus, which only appears in the log. Progress is
     * saved only for status 6 or 3, the states from which a task can be resumed. Called on the add
     * executor from setStatus.
     */
    private void updateTaskStatus(SkyDriveIOTask task, int newStatus) {
        if (mDBProvider != null) {
            final String whereClause = "(task_uuid = ?)";
            final String[] whereArgs = {task.taskInfo.getTaskId()};
            final ContentValues values = new ContentValues();

            values.put("task_state", task.taskInfo.status);

            if(DBG) Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            if (task.taskInfo.status == 6 ||
                    task.taskInfo.status == 3) {
                if(DBG) Log.d("SkyDrive.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
                values.put("task_progress", task.taskInfo.progress);
            }

            int d = mDBProvider.update("skydrive_task_table", values, whereClause, whereArgs);
            if (d == 0) {
                Log.e("SkyDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName +
                        " newstatus = " + newStatus);
            }
        }
    }

    /**
     * Persists only the temporary path, on the add executor, after a document got another name.
     */
    private void updateTaskInfo(SkyDriveIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            public void run() {
                if (mDBProvider != null) {
                    final String whereClause = "(task_uuid = ?)";
                    final String[] whereArgs = {task.taskInfo.getTaskId()};
                    final ContentValues values = new ContentValues();

                    values.put("task_file_tmp_path", task.taskInfo.tmpPath);

                    int d = mDBProvider.update("skydrive_task_table", values, whereClause, whereArgs);
                    if (d == 0) {
                        Log.e("SkyDrive.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName +
                                " tmpPath = " + task.taskInfo.tmpPath);
                    }
                }
            }
        });
    }

    /**
     * Runs on the add executor, queued by updateDictionary for each child that received a folder
     * id.
     */
    private void updateTaskDstPath(SkyDriveTaskInfo taskInfo, String dstPath) {
        if (mDBProvider != null) {
            final String whereClause = "(task_uuid = ?)";
            final String[] whereArgs = {taskInfo.getTaskId()};
            final ContentValues values = new ContentValues();

            values.put("task_file_dst_path", dstPath);

            int d = mDBProvider.update("skydrive_task_table", values, whereClause, whereArgs);
            if (d == 0) {
                Log.e("SkyDrive.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName +
                        " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Updates the group row when one with this uuid exists and inserts it otherwise, so calling it
     * twice does not create duplicates.
     */
    private void writeGroupToDB(SkyDriveTaskInfoGroup group) {
        if(DBG) Log.d("SkyDrive.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {

            final String whereClause = "(group_uuid = ?)";
            final String[] whereArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("skydrive_task_group_table", null,
                    whereClause, whereArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null && cur.moveToNext()) {
                hasExit = true;
            }

            if (cur != null) {
                cur.close();
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            values.put("group_externa_sdcard", group.isExternalSdcard() ? 1 : 0);

            if (DBG) Log.d("SkyDrive.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("SkyDrive.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("SkyDrive.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("SkyDrive.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("SkyDrive.java", "  group.getNetType() =" + group.getNetType());
            if (DBG) Log.d("SkyDrive.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            if (!hasExit) {
                long id = mDBProvider.insert("skydrive_task_group_table", values);
                if (id < 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("skydrive_task_group_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("SkyDrive.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }

        if(DBG) Log.d("SkyDrive.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task through one writable database handle; the first failed insert stops
     * the loop and leaves later tasks unsaved.
     */
    private void writeTaskToDB(SkyDriveTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db != null) {

                for (int i = 0; i < newGroup.getCount(); i++) {
                    SkyDriveTaskInfo taskInfo = (SkyDriveTaskInfo) newGroup.getChildAt(i);

                    ContentValues values = new ContentValues();
                    values.put("task_uuid", taskInfo.taskId);
                    values.put("task_state", taskInfo.status);
                    values.put("task_type", taskInfo.taskType);
                    values.put("task_directory", (taskInfo.isDirectory ? 1 : 0));
                    values.put("task_file_scr_path", taskInfo.srcPath);
                    values.put("task_file_tmp_path", taskInfo.tmpPath);
                    values.put("task_file_parent_path", taskInfo.parentPath);
                    values.put("task_file_size", taskInfo.size);
                    values.put("task_file_name", taskInfo.fileName);
                    values.put("task_file_id", taskInfo.fileId);
                    values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                    values.put("task_msg_id", taskInfo.msgId);
                    values.put("task_progress", taskInfo.progress);
                    values.put("task_file_dst_path", taskInfo.dstPath);
                    long id = mDBProvider.insert(db, "skydrive_task_table", values);
                    if (id < 0) {
                        Log.e("SkyDrive.java", "writeTaskToDB(), insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Deletes by row _id, used for invalid rows whose uuid may be missing.
     */
    private void removeGroupFomeDbByID(int groupID) {
        if (DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByID for " + groupID);
        if (mDBProvider != null) {
            final String whereClause = "(_id = ?)";
            final String[] whereArgs = {"" + groupID};
            final int lines = mDBProvider.delete("skydrive_task_group_table", whereClause, whereArgs);
            if(DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    private void removeGroupFomeDbByUUID(String groupUUID) {
        if (DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByUUID for " + groupUUID);
        if (mDBProvider != null) {
            final String whereClause = "(group_uuid = ?)";
            final String[] whereArgs = {groupUUID};
            final int lines = mDBProvider.delete("skydrive_task_group_table", whereClause, whereArgs);
            if(DBG) Log.d("SkyDrive.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every task row of a group; groups and tasks are always removed together through
     * these two helpers.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) Log.d("SkyDrive.java", "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            final String whereClause = "(task_group_uuid = ?)";
            final String[] whereArgs = {groupId};
            final int lines = mDBProvider.delete("skydrive_task_table", whereClause, whereArgs);
            if(DBG) Log.d("SkyDrive.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Reads every saved group by column position in ConstantValue.COLS_SKYDIRVE_TASK_GROUP,
     * rebuilds it with its tasks and keeps those that still have tasks. Groups without uuid or
     * token, or left without tasks, are deleted after the cursor is closed.
     */
    private ArrayList<SkyDriveTaskInfoGroup> readTaskGroupFromDB(Context ctx) {
        ArrayList<SkyDriveTaskInfoGroup> groups = new ArrayList<SkyDriveTaskInfoGroup>();
        if (null != mDBProvider) {
            Cursor cur = mDBProvider.query("skydrive_task_group_table",
                    ConstantValue.COLS_SKYDIRVE_TASK_GROUP,
                    null,
                    null, null, null, null);
            ArrayList<Integer>  invalidGroups = new ArrayList<Integer>();
            ArrayList<String>   invalidGroupsUUIDs = new ArrayList<String>();
            if (null != cur) {
                while (cur.moveToNext()) {
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    boolean externalSdcard = (cur.getInt(8) == 1 ? true : false);

                    // task group不合法
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0 ) {
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }
                    // 读取task group 信息
                    SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(ctx, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(externalSdcard);
                    // 读取task group下的task信息
                    readTaskFromDB(newGroup);
                    // task group数据库合法，但是不包含Task
                    if (newGroup.getCount() <= 0) {
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("SkyDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        continue;
                    }

                    groups.add(newGroup);
                }

            }
            if (cur != null) {
                cur.close();
            }

            if (DBG) Log.d("SkyDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
            // Invalid groups are deleted only after the cursor is closed, so no row is removed
            // while it is still being read.
            if (invalidGroups.size() > 0) {
                for (int i = 0; i < invalidGroups.size(); i ++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) Log.d("SkyDrive.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    // 错误的task group，删除
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return groups;
    }

    /**
     * Column indexes follow ConstantValue.COLS_SKYDIRVE_TASK; column 12 is not read here. A single
     * task saved as cancelled empties the whole group, which the caller then deletes.
     */
    private void readTaskFromDB(SkyDriveTaskInfoGroup taskInfoGroup) {
        if (mDBProvider == null || taskInfoGroup == null) return;
        if (taskInfoGroup.getUuid() == null || taskInfoGroup.getUuid().length() <= 0) return;

        String selection = "(task_group_uuid = ?)";
        String[] selectionArgs = new String[] {taskInfoGroup.getUuid()};
        Cursor cur = mDBProvider.query("skydrive_task_table", ConstantValue.COLS_SKYDIRVE_TASK, selection, selectionArgs, null, null, null);
        if (cur != null) {
            int progressIndex = 0;
            long progressSize = 0;
            while (cur.moveToNext()) {
                int tasktype = cur.getInt(3);
                SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(tasktype, taskInfoGroup);
                taskInfo.taskId = cur.getString(1);
                taskInfo.status = cur.getInt(2);
                taskInfo.isDirectory = (cur.getInt(4) == 0 ? false : true);
                taskInfo.srcPath = cur.getString(5);
                taskInfo.tmpPath = cur.getString(6);
                taskInfo.parentPath = cur.getString(7);
                taskInfo.dstPath = cur.getString(8);
                taskInfo.size = cur.getLong(9);
                taskInfo.fileName = cur.getString(10);
                taskInfo.fileId = cur.getString(11);
                taskInfo.msgId = cur.getString(13);
                taskInfo.progress = cur.getLong(14);
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [readTaskFromDB]  start ------");
                    Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                    Log.d("SkyDrive.java", "----- [readTaskFromDB]  end ------");
                }
                // status 2: canceled
                if (taskInfo.status == 2) {
                    // Returning at once also skips the progress counters below, which is fine
                    // because the group is now empty.
                    if (DBG) Log.d("SkyDrive.java", "group is canceled");
                    taskInfoGroup.removeAll();
                    cur.close();
                    return;
                }
                if (taskInfo.status == 5) {
                    // group 完成进度
                    progressIndex ++;
                    // group 完成总大小
                    if (!taskInfo.isDirectory()) {
                        progressSize += taskInfo.getSize();
                    }
                }
                taskInfoGroup.addTask(taskInfo);
            }
            // Example: five tasks whose first three are done, a folder and files of 100 and 200
            // bytes, give index 3 and size 300, because folders add no size.
            if (taskInfoGroup.getCount() > 0) {
                taskInfoGroup.setProgressIndex(progressIndex);
                taskInfoGroup.setProgressSize(progressSize);
            }
            if (DBG) Log.d("SkyDrive.java", "readTaskFromDB(), progressIndex=" + taskInfoGroup.getProgressIndex() + " ProgressSize=" + taskInfoGroup.getProgressSize());
        }
        if (cur != null) {
            cur.close();
        }
    }

    /**
     * Adds the local parent folder of an upload source, which updateDictionary compares with a
     * folder task's srcPath to route its children.
     */
    final class SkyDriveTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        public SkyDriveTaskInfo(int taskType, TaskInfoGroup parent) {
            super(taskType, SkyDrive.this.getCloudType(), parent);
        }


        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Copies identity, paths, progress, status and request fields into a new object in the
         * same group; errorCode, tryCounter and the permission-dialog counter are not copied and
         * stay as the constructor leaves them. Used by pause so a resumed task gets an object its
         * old callbacks do not hold.
         */
        @Override
        protected Object clone() {
            SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(
                    getTaskType(), getGroup());
            newTaskInfo.taskId = taskId;
            newTaskInfo.fileName = fileName;
            newTaskInfo.srcPath = srcPath;
            newTaskInfo.tmpPath = tmpPath;
            newTaskInfo.dstPath = dstPath;
            newTaskInfo.progress = progress;
            newTaskInfo.size = size;
            newTaskInfo.isDirectory = isDirectory;
            newTaskInfo.lastModifidTime = lastModifidTime;
            newTaskInfo.status = status;
            newTaskInfo.errorMsg = errorMsg;
            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            return newTaskInfo;
        }
    }

    /**
     * Wraps one TaskInfo with its context and the handles of whatever asynchronous step is running
     * for it. Each step stores its handle here and clears it on completion; cancel and pause use
     * the handles to stop the step.
     */
    class SkyDriveIOTask {
        Context context;
        SkyDriveTaskInfo taskInfo;
        LiveOperation uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeUploadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        SkyDriveIOTask(Context context, SkyDriveTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public SkyDriveTaskInfoGroup getGroup() {
            return (SkyDriveTaskInfoGroup)taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        public int getGroopProgressIndex() {
            return getGroup().getProgressIndex();
        }

        public long getGroupProcessSize() {
            return getGroup().getProgressSize();
        }

        /**
         * Once a task is cancelled its status never changes again. A real change updates the
         * object at once, queues the database write on the add executor and, if hasChanged,
         * notifies the client; false is used for silent changes such as retries and permission
         * waits.
         */
        void setStatus(final int newState, boolean hasChanged) {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] setStatus start ------");
                Log.d("SkyDrive.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  last status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  new  status = " + newState);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] setStatus end ------");
            }
            if (isCancel()) {
                return;
            }
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);
                mAddTaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        updateTaskStatus(SkyDriveIOTask.this, newState);

                    }

                });
                if (hasChanged) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else if (taskInfo.getStatus() == 3) {
                // already paused: report the state again
                if (hasChanged) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            }
        }

        /**
         * Status values tested here: 2 for cancelled, 3 for paused, 8 while waiting for sdcard
         * permission.
         */
        boolean isCancel() {
            return taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return taskInfo.getStatus() == 3;
        }

        boolean isGetPermission(){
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

        /**
         * For a running download every download-side handle is cancelled with interruption; for an
         * upload only the LiveOperation. Status 2 is then set, which freezes later status changes.
         */
        void cancel() {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] cancel start ------");
                Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
                Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] cancel end ------");
            }
            if (isRunning()) {
                if (isDownLoadTask()) {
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
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        /**
         * Acts only when the task is running or in status 0; otherwise nothing changes. It stops
         * the same handles as cancel, then sets status 3.
         */
        void pause() {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] pause start ------");
                Log.d("SkyDrive.java", "  time=" + System.currentTimeMillis());
                Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
                Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] pause end ------");
            }
            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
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
                    if (executeUploadOperation != null) {
                        executeUploadOperation.cancel(true);
                        executeUploadOperation = null;
                    }
                    if (executeCheckDownloadOperation != null) {
                        executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }
                } else if (isUpLoadTask()){
                    if (uploadOperation != null) {
                        uploadOperation.cancel();
                        uploadOperation = null;
                    }
                }
                setStatus(3, true);
            }
        }

        /**
         * Only changes the status to 4; the caller must start the work again, as resume(String)
         * and runDownload do.
         */
        void resume() {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] resume start ------");
                Log.d("SkyDrive.java", "  time=" + System.currentTimeMillis());
                Log.d("SkyDrive.java", "  fileName = " + taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + taskInfo.getStatus());
                Log.d("SkyDrive.java", "  isRunning() = " + isRunning());
                Log.d("SkyDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("SkyDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("SkyDrive.java", "----- [SkyDriveIOTask] resume end ------");
            }
            if (isCancel()) {
                return;
            }
            setStatus(4, true);
        }

    }}
