/*
 * Queues AuCloud photo uploads and downloads and runs them one at a time. upload() and download()
 * check the request message, then on mAddTaskExecutor expand it into an AuCloudTaskInfoGroup,
 * write its rows to two SQLite tables, and add it to mTaskInfoGroupsList or, for net type 1, to
 * mOnlyWifiGroupsList. mCurTask is the single active AuCloudIOTask, and its network and file
 * stages run as AsyncTasks on mIOTaskExecutor. Each finished stage calls startNewTask, which moves
 * to the group's next child or removes the group and starts the head of a queue. initDb restores
 * saved groups at startup. Pause, resume, cancel, account removal and sdcard removal change task
 * statuses, and setStatus writes each change back to the database.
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
import android.webkit.MimeTypeMap;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import java.util.Iterator;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;
import android.content.ContentValues;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.os.ParcelFileDescriptor;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Manages AuCloud storage tasks: queuing, cancelling, reporting unfinished work,
// and restoring tasks from the database at startup.
public class AuCloud extends CloudBase {

    /**
     * Groups the tasks of one request with the bearer token that every HTTP call for those tasks
     * sends; the token is stored in the group_token column and read back when groups are restored.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * The group is tagged with the outer getCloudType() value, and the token is kept so the
         * group can be saved with writeGroupToDB and restored with readTaskGroupFromDB.
         */
        public AuCloudTaskInfoGroup(Context context, String groupId, String token) {
            super(context, AuCloud.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Gates only the verbose Log.d calls and follows MgrLog.DBG; errors are logged either way.
     */
    private static final boolean DBG = MgrLog.DBG;

    private final int PAGE_SIZE = 100;
    /**
     * Message ids whose download request was cancelled before its group was queued. Only
     * download() reads it: once before and once after the slow remote expansion, and its
     * onPostExecute removes the id again. upload() never reads it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();

    /**
     * Null until initDb runs. Every database helper below returns without doing anything while it
     * is null, so groups added before initDb exist only in memory.
     */
    private DBProvider mDBProvider;

    /**
     * Queue of groups that may run on any network. Index 0 is the head that
     * removeGroupAndStartNewOne and the other restart paths start next.
     */
    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AuCloudTaskInfoGroup>();
    /**
     * Queue of groups whose net type is 1. These only start when Wi-Fi is connected, and they are
     * searched after the normal queue in every lookup.
     */
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<>();

    /**
     * A single thread, so request expansion, database reads and writes, and row deletions run one
     * after another in the order they were submitted.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single thread for uploads, downloads, hash checks, copies and moves, so at most one
     * transfer stage runs at any moment.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * The one task being driven. It is replaced by a new AuCloudIOTask around some group's
     * currentTask() whenever work moves on, and set to null when both queues are empty.
     */
    private AuCloudIOTask mCurTask;

    public AuCloud() {
        super(false, false);
    }

    /**
     * Cloud type value passed to every group and task this class creates, and to the cache as
     * storage type through taskInfo.
     */
    public int getCloudType() {
        return 8;
    }

    /**
     * Only records the id. No running task is touched; the effect happens when download()'s add
     * step checks canceList.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("AuCloud.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Matches msgId only against the current task of each queued group, never against later
     * children. The normal queue is searched before the Wi-Fi queue and the first hit wins.
     * Returns null when nothing matches. msgId must not be null, because equals is called on it.
     */
    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        AuCloudTaskInfo info;

        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("AuCloud.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                    + " msgId:" + msgId);

            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                // Every group in these lists was built by this class, so the cast to
                // AuCloudTaskInfo holds.
                info = (AuCloudTaskInfo)curTaskInfoGroup.currentTask();

                if (DBG) Log.d("AuCloud.java", "getTaskId fileName:" + info.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                if (DBG) Log.d("AuCloud.java", "msgId:" + info.msgId + " taskId:" + info.taskId);

                if (msgId.equals(info.msgId)) {
                    return info;
                }
            }
        }

        // Reached only when the normal queue had no matching current task.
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

    /**
     * Reports one unfinished entry per queued group, normal queue first, using the progress of
     * that group's current task; later children of a group are not reported.
     */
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

                // The second argument repeats the task's own progress field, so the callback
                // reflects the last value stored by onProgressUpdate.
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

    /**
     * Answers a query with one UnFinishTaskObj per queued group, in the order normal queue then
     * Wi-Fi queue. A null MsgObj is only logged, and no reply is sent.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        AuCloudTaskInfo mCurTaskInfo;
        Bundle bundle = msg.getData();
        // Setting the class loader lets the Bundle rebuild the parcelled MsgObj and its nested
        // types.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("AuCloud.java", "onQueryUnfinishTask msgObj == null");
        } else {
            MsgObj.UnFinishTaskObj[] unFinishTasks;

            // The sizes are read once and fix the array length. Example: 2 normal groups and 1
            // Wi-Fi group give len 3, filled at indexes 0, 1 and then 2.
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;

            if (len > 0) {
                if (DBG) Log.d("AuCloud.java", "onQueryUnfinishTask len:" + len);

                // Each slot copies the current task's fields plus the group's net type and app
                // name.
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

                    // Wi-Fi entries are shifted by taskInfoLen so they follow the normal ones
                    // without overwriting them.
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
                // Set only when at least one group exists. With both queues empty, the MsgObj goes
                // back unchanged.
                msgObj.setUnFinishTasks(unFinishTasks);
            }

            // The reply is sent whether or not any task was found, so the caller always gets an
            // answer to a valid query.
            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    /**
     * Re-sends the notification progress of mCurTask; does nothing when no task is current.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("AuCloud.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the DBProvider and restores saved groups in the background. Later
     * calls only re-announce a paused current task. The restore runs on mAddTaskExecutor, so it is
     * ordered with any database writes already queued there.
     */
    @Override
    void initDb(final Context context, final Handler cfsMessenger) {
        // Already set up: a current task at status 3 is announced again, because setStatus
        // re-sends the callback when the status stays 3.
        if (mDBProvider != null) {
            if (mCurTask!= null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }

        mDBProvider = new DBProvider(context);

        // doInBackground reads the database off the main thread; onPostExecute runs on the main
        // thread, where the queues and mCurTask are changed.
        new AsyncTask<Void, Void, ArrayList<AuCloudTaskInfoGroup>>() {
            protected ArrayList<AuCloudTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            protected void onPostExecute(ArrayList<AuCloudTaskInfoGroup> result) {
                // Nothing saved, or every saved group was invalid: the queues and mCurTask stay as
                // they are.
                if ( result == null || result.size() <= 0) {
                    return;
                }

                Log.d("AuCloud.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                                + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                boolean bShouldRun;
                boolean bShouldRun_onlyWifi;

                // Both flags are taken before the restored groups are added. A queue that already
                // holds groups from upload() or download() keeps its running order, and the
                // restored groups wait behind them.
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

                // Restored groups are split by net type, in the order the database returned them.
                addToGroupList(result);

                // Run right after adding, so restored groups whose account has since been removed
                // are dropped before a task is chosen to start.
                cancelAllTaskByLoginAccount(context);

                Log.d("AuCloud.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size()
                        + " bShouldRun:" + bShouldRun );
                Log.d("AuCloud.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size()
                        + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi );

                // The normal queue is preferred. The Wi-Fi queue is considered only when the
                // normal branch did not apply, and even then executeTask checks Wi-Fi before
                // starting.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup) mTaskInfoGroupsList.get(0);
                    mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) curTaskInfoGroup.currentTask());

                    Log.d("AuCloud.java", "fileName:" + mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
                            + " mCurTask.isPause():" + mCurTask.isPause());

                    // A task saved as paused is not restarted, but its paused state is announced
                    // again.
                    if (mCurTask.isPause() == true) {
                        Log.d("AuCloud.java", "initDb 1111111");
                        mCurTask.setStatus(3, true);
                    } else {
                        // isShowToast is false, so a restore without Wi-Fi shows no toast.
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
     * Splits groups into the two queues by net type, appending in list order so the first restored
     * group of each type becomes that queue's head.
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

    /**
     * Queues a local-to-cloud request. The MsgObj is checked here on the caller's thread, the
     * group is built and saved on mAddTaskExecutor, and onPostExecute queues it and starts it if
     * nothing else is busy. Every error reply passes 1 where download() passes 0.
     */
    @Override
    void upload(Context context, Message msg) {
        Log.d("AuCloud.java","upload");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger	replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("AuCloud.java","msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // The token is read from the account's JSON string. A missing key, bad JSON or a
        // non-String account all give null and end here.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if (token == null) {
            Log.e("AuCloud.java","token == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // Checks run in this order and the first failure is reported: file list, then target
        // folder, then storage name. The last two use code 5 instead of 999.
        if ((msgObj.getFileObjFiles() == null) || (msgObj.getFileObjFiles().length == 0)) {
            Log.e("AuCloud.java","msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e("AuCloud.java","msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("AuCloud.java","msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // Built here and run on mAddTaskExecutor so the file walk and the database writes stay off
        // the main thread and stay in order with other database work.
        AsyncTask<Void,Void,AuCloudTaskInfoGroup> addTask = new AsyncTask<Void,Void,AuCloudTaskInfoGroup>() {

            @Override
            protected AuCloudTaskInfoGroup doInBackground(Void... arg0) {
                // A fresh group id is generated, so repeating the same request creates a separate
                // group.
                AuCloudTaskInfoGroup group = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                group.setAppName(msgObj.getAppName());
                group.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                group.setNetType(msgObj.getNetType());
                group.setAccountName(msgObj.getStorageObj().getStorageName());
                group.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("AuCloud.java","upload appName:" + msgObj.getAppName() + ", appType:" + group.getAppType() +
                        ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                
                // The original selection array is kept on every task, so replies can refer back to
                // what the caller sent.
                MsgObj.FileObj copyFileObj[] = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                // The target folder's cloud id, which becomes the destination of each top-level
                // entry.
                String dstRoot = targetfile.getFileId();
                String msgId = msgObj.getMsgId();

                // Flattens folders into a list of local files and folders. The next line reads
                // element 0, so it expects the expansion to return at least one entry.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj,msgObj.getIsAlreadyExpanded());

                // The parent directory of the first entry marks the top level. Entries with this
                // same parent are the ones the user selected.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                Log.d("AuCloud.java","upload topFileParentPath:" + topFileParentPath);

                Iterator<File> it = expandFilesInfo.expandfiles.iterator();
                while (it.hasNext()) {
                    File file = it.next();
                    // Task type 1 marks an upload; executeTask dispatches on this value.
                    AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(1, group);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    if (DBG) Log.d("AuCloud.java","upload taskInfo.getPath():" + file.getPath() +  " getAbsolutePath:" + file.getAbsolutePath());
                    if (DBG) Log.d("AuCloud.java","upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);
                    // Only top-level entries get the target folder as destination
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        // Example: for /sdcard/DCIM/a.jpg with top-level parent /sdcard/DCIM, the
                        // destination is the target folder id. Children of a selected folder keep
                        // no destination until updateDirectory fills in the folder's new id.
                        taskInfo.setDstPath(dstRoot);
                    }
                    // Only files get a size, and that size is what progress is measured against.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    if (DBG) Log.d("AuCloud.java","upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() + " taskInfo.getDstPath():" + taskInfo.getDstPath());
                    // Every upload task shares the app cache directory as its temporary path.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    group.addTask(taskInfo);
                }
                // An empty expansion yields a null group, which onPostExecute reports as "empty
                // group".
                if (group.getCount() > 0) {
                    // Only the first child's source is checked for a removed sdcard. A removed
                    // card drops the whole request before anything is saved.
                    if (isExternalSdcardRemoved(context, group.getChildAt(0).srcPath)) {
                        Log.e("AuCloud.java", "upload, external sdcard is Removed!");
                        group = null;
                    } else {
                        // Task rows are written before the group row, and both are written before
                        // the group becomes visible to the queues.
                        group.moveToFrist();
                        group.setTotalFileSize((long) expandFilesInfo.totalSize);
                        writeTaskToDB(group);
                        writeGroupToDB(group);
                    }
                } else {
                    group = null;
                }
                return group;
            }

            @Override
            protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                if (result == null) {
                    Log.e("AuCloud.java","upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                } else {
                    // If the account vanished while the group was being built, its saved rows are
                    // deleted in the background and the request is answered with an error; the
                    // group is never queued.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        };
                        mAddTaskExecutor.execute(runnable);
                        sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                        return;
                    }
                    // Emptiness is captured before the new group is added. A task starts only when
                    // this group makes its list non-empty and no task runs. Otherwise it just
                    // queues behind the existing work.
                    boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                    // Idle means there is no current task, or the current one is neither running
                    // nor waiting for storage permission at status 8.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                    Log.d("AuCloud.java","upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // Net type 1 selects the Wi-Fi-only queue; any other value uses the normal
                    // queue.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }
                    // The new group becomes mCurTask only through one of these two branches.
                    // Otherwise it waits until removeGroupAndStartNewOne reaches it.
                    if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                        Log.d("AuCloud.java","upload !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo)result.currentTask());
                        Log.d("AuCloud.java","upload !mCurTask.isPause():"+!mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if(!mCurTask.isPause()) {
                            // Without Wi-Fi the group still becomes mCurTask but does not start;
                            // onNetworkConnection starts it later.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        }else{
                            mCurTask.setStatus(3, true);
                        }
                    }else{
                        Log.d("AuCloud.java","upload add new task");
                        // Status 7 announces the new group's first task as queued behind existing
                        // work.
                        sendOnTaskStateChanged((AuCloudTaskInfo)result.currentTask(), 7);
                        // Adding a request also retries a current task that ended in error, this
                        // time with the toast enabled.
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        }else{
                            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }


    /**
     * Takes the text after the last dot, lowercased, and looks it up in MimeTypeMap. Example:
     * IMG_1.JPG gives jpg, which maps to image/jpeg. No dot returns an empty string, and an
     * unknown extension returns null.
     */
    private String getMimeType(String file) {
        int pos = file.lastIndexOf('.');
        // An empty result falls outside the upload whitelist, so a name without a dot is rejected.
        if (pos < 0)
            return "";
        String extension = file.substring(pos + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(DBG)Log.d("AuCloud.java","getMimeType extension:" + extension +", mimeType:" + mimeType);
        return mimeType;
    }
    
    /**
     * Whitelist of six MIME types that may be uploaded. Empty and null are not listed, so they
     * return false.
     */
    private boolean isShouldUpload(String mimeType) {
        if("image/jpeg".equals(mimeType) || "video/3gpp".equals(mimeType) ||
                "video/mp4".equals(mimeType) || "video/webm".equals(mimeType) ||
                "application/octet-stream".equals(mimeType) || "video/quicktime".equals(mimeType)) {
            return true;
        }
        return false;
    }
    private static final String TAG = "AuCloud.java";

    /**
     * Uploads one local file as a multipart POST. The gates run in order: MIME whitelist, source
     * present and at least as long as the recorded progress, sdcard still mounted. Any failure
     * moves the queue on to another group.
     */
    private void executeUploadTask(final AuCloudIOTask task) {
        String mimeType = getMimeType(task.taskInfo.getSrcPath());
        // A rejected type fails with code 5 and status 6, and the rest of its group is dropped
        // with it.
        if (!isShouldUpload( mimeType)) {
            Log.e(TAG, "executeUploadTask, The specified extension or file format cannot be uploaded!");
            task.taskInfo.setErrorCode(5);
            task.taskInfo.setErrorMsg("The specified extension or file format cannot be uploaded!");
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The destination id is only logged here; the request below carries the file name and
        // data.
        File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();
        Log.d(TAG,"executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath() + ",fileName:" + task.taskInfo.getFileName() );
        // A source that is missing, or shorter than the recorded progress, fails with code 104 in
        // the final else branch.
        if (file != null && file.exists() && file.length() >= task.taskInfo.progress) {
            // A removed card is announced with status 2 and the group is removed without setting
            // an error code.
            if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e(TAG, "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged( task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
            }else{
                // Status 1 is saved and announced before the request is queued on mIOTaskExecutor.
                task.setStatus(1, true);
                // The handle is kept on the task so cancel() and pause() can stop this upload.
                task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
                    // Written by doInBackground on the worker thread and read by onPostExecute on
                    // the main thread, hence volatile.
                    private volatile int errorCode;
                    private volatile String errorString;
                    private  volatile  String fileId;
                    // curProcess is the newest byte count and lastProcess the count at the last
                    // progress callback; together they throttle callbacks.
                    private long curProcess = 0;
                    private long lastProcess = 0;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        boolean result = false;
                        InputStream in = null;
                        DataOutputStream out = null;
                        HttpURLConnection con = null;
                        InputStream in2 = null;

                        // The host can be overridden through a JVM system property; otherwise the
                        // default AuCloud API host is used.
                        String urlstr = System.getProperty("host.au-cloud-api.auone.jp", "https://au-cloud-api.auone.jp") + "/v1/service";
                        try {
                            if(DBG) Log.d(TAG, "uploadOperation urlstr:" + urlstr);
                            URL url = new URL(urlstr);
                            SSLContext sslcontext;
                            // Default trust managers validate the server certificate chain
                            try {
                                sslcontext = SSLContext.getInstance("SSL");
                                sslcontext.init(null, null, new SecureRandom());
                            } catch (Exception ec) {
                                // Wrapped as IOException so a TLS setup failure is reported with
                                // code 206, like other I/O failures.
                                throw new IOException(ec);
                            }

                            // The custom socket factory is applied only when the connection is
                            // HTTPS.
                            con = (HttpURLConnection) url.openConnection();
                            if (con instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) con).setSSLSocketFactory(sslcontext.getSocketFactory());
                            }
                            // Authorizes with the group's token; a stale token shows up as a
                            // non-ok stat in the JSON response.
                            con.setRequestProperty("Authorization", "Bearer " + task.getGroup().getToken());
                            con.setDoInput(true);
                            con.setDoOutput(true);
                            con.setUseCaches(false);
                            con.setRequestMethod("POST");
                            con.setRequestProperty("Connection", "Keep-Alive");
                            con.setRequestProperty("Charset", "UTF-8");
                            // The same boundary string must appear on every delimiter line written
                            // below, and in the closing line with its trailing "--".
                            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "__boundary_au_smart_cloud_media_data__");

                            // Chunked streaming with 1 MiB chunks sends the body as it is written
                            // instead of buffering the whole file to compute a length.
                            con.setChunkedStreamingMode(1024 * 1024);

                            con.connect();

                            out = new DataOutputStream(con.getOutputStream());
                            // Each part is written as a delimiter line, a Content-Disposition
                            // header, a blank line, the value, and CRLF. The parts are method,
                            // format, media_title and media_data.
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"method\"" + "\r\n");
                            out.writeBytes("\r\n");
                            out.write("auone.photoapi.media.upload".getBytes("utf-8"));
                            out.writeBytes("\r\n");
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"format\"" + "\r\n");
                            out.writeBytes("\r\n");
                            out.write("json".getBytes("utf-8"));
                            out.writeBytes("\r\n");

                            // The title part carries the file name as UTF-8 bytes; the media_data
                            // part below puts the same name in its filename attribute.
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            out.writeBytes("Content-Disposition: form-data; name=\"media_title\"" + "\r\n");
                            out.writeBytes("\r\n");
                            out.write(task.taskInfo.fileName.getBytes("utf-8"));

                            out.writeBytes("\r\n");
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "\r\n");
                            // The filename attribute is written with writeBytes, which keeps only
                            // the low byte of each character.
                            out.writeBytes("Content-Disposition: form-data; name=\"media_data\";filename=" + "\"" + task.taskInfo.fileName + "\"" + "\r\n");

                            out.writeBytes("\r\n");
                            // The read count, the 8 KiB buffer and the running byte total drive
                            // both the copy loop and progress.
                            int read = 0;
                            byte[] bytes = new byte[1024 * 8];
                            long totalLen = 0;
                            in = new FileInputStream(task.taskInfo.srcPath);
                            while ((read = in.read(bytes)) != -1) {
                                out.write(bytes, 0, read);
                                totalLen += read;
                                // Flushing each 8 KiB chunk sends it to the chunked stream right
                                // away, so the published progress follows bytes actually written.
                                out.flush();

                                // On cancellation both streams are closed. The next read on the
                                // closed input throws IOException, which ends the loop through the
                                // catch with code 206. A cancelled AsyncTask then delivers to
                                // onCancelled, not onPostExecute.
                                if (isCancelled()) {
                                    if (DBG) Log.d(TAG, "upload task is cancelled!");
                                    in.close();
                                    out.close();
                                } else {
                                    // updateProgress
                                    publishProgress(totalLen,  task.taskInfo.size);
                                }
                            }

                            // The closing delimiter ends with "--", which marks the last part of
                            // the body.
                            out.writeBytes("\r\n");
                            out.writeBytes("--" + "__boundary_au_smart_cloud_media_data__" + "--" + "\r\n");

                            in.close();
                            out.flush();
                            out.close();

                            // For HTTP error statuses, getInputStream throws IOException, so
                            // server-side HTTP failures are reported as code 206.
                            in2 = con.getInputStream();
                            if (DBG) Log.d(TAG, "begin to analyze the response stream!");
                            if (null != in2) {
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                byte[] b = new byte[1024 * 4];
                                int len = 0;
                                while ((len = in2.read(b)) != -1) {
                                    buffer.write(b, 0, len);
                                }

                                // The full body is read, decoded as UTF-8 and parsed as JSON; a
                                // stat of "ok" is the only success.
                                String temp = buffer.toString("UTF-8");
                                if (DBG) Log.d(TAG, "response: " + temp);
                                AuCloudJsonUtil auCloudObject =  AuCloudJsonUtil.create(new JSONObject(temp));
                                String stat = auCloudObject.getStat();
                                // Any other stat takes the server error code from the JSON and
                                // maps it in the else branch.
                                if (stat.equals("ok")) {
                                    AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                                    if (DBG) Log.d(TAG, "auResponse: " + auResponse.toString());

                                    int totalSize =  auResponse.getMediaListCount();
                                    Log.d(TAG, "media account: " + totalSize);

                                    // Every entry is logged, but fileId ends up holding the id of
                                    // the last entry. Example: two media entries leave the second
                                    // one's id.
                                    AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();
                                    if( mediaFiles != null && mediaFiles.length > 0 ){
                                        for(int i=0; i < mediaFiles.length; i++){
                                            String fileName = mediaFiles[i].getMediaTitle();
                                            // This id becomes the task's fileId and, for folders,
                                            // the destination of the folder's children.
                                            fileId = mediaFiles[i].getMediaId();
                                            Log.d(TAG, "fileName:" + fileName + ", fileId:" + fileId);
                                        }
                                    }
                                    in2.close();
                                    con.disconnect();
                                    // result becomes true only on this path, after a stat of "ok".
                                    result = true;
                                }else{
                                    Log.e(TAG,"stat is not ok");
                                    errorCode = auCloudObject.getErrorCode();
                                    String errorString = auCloudObject.getErrorMessage();
                                    Log.e(TAG,"errorCode:" + errorCode + ", errorString:" + errorString);
                                    // Example: server code 201 maps to 2, which onPostExecute
                                    // treats as a reason to drop the group.
                                    errorCode = transformUploadErrorCode(errorCode);
                                }
                            } else {
                                Log.e(TAG,"in is null");
                            }

                        } catch (IOException e) {
                            Log.e(TAG,"upload IOException");
                            // I/O failures map to 206 and anything else to 999. Both then go
                            // through isRemovedByErrorCode, which returns 1 for them, so the task
                            // stays in error for a later retry.
                            errorCode = 206;
                            this.errorString = e.getMessage();
                            e.printStackTrace();
                        } catch (Exception e) {
                            Log.e(TAG,"upload Exception");
                            // Exceptions such as JSON parse errors land here with code 999.
                            errorCode = 999;
                            this.errorString = e.getMessage();
                            e.printStackTrace();
                        } finally {
                            // Each close sits in its own try, so a null connection or stream, or
                            // one already closed, cannot throw out of finally.
                            try {
                                con.disconnect();
                            } catch (Exception e) {
                            }
                            try {
                                if ( out != null )
                                    out.close();
                            } catch (Exception e) {
                            }
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                            try {
                                if(in2!=null){
                                    in2.close();
                                }
                            }catch (Exception e){}
                        }
                        return result;
                    }

                    @Override
                    protected void onProgressUpdate(Long... values) {
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        // values[0] is the bytes written so far and values[1] is the file size
                        // from taskInfo.
                        curProcess = values[0];
                        task.taskInfo.progress = curProcess;
                        // Example: a 10 MB file (1% is 100,000 bytes) sends a callback every 13th
                        // 8 KiB chunk. A 100 MB file hits the 512 KiB limit first, so it sends one
                        // every 65th chunk.
                        if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                            sendOnTaskProcess(task.taskInfo, values[1].longValue(), curProcess);
                            lastProcess = curProcess;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (DBG) {
                            Log.d(TAG, "----- [uploadOperation] onPostExecute start ------");
                            Log.d(TAG, "  result:" + result);
                            Log.d(TAG, "  fileName = " + task.taskInfo.getFileName());
                            Log.d(TAG, "  status = " + task.taskInfo.getStatus());
                            Log.d(TAG, "  dstFilePath = " + task.taskInfo.getDstPath());
                            Log.d(TAG, "  errorCode   = " + errorCode);
                            Log.d(TAG, "  errorString = " + errorString);
                            Log.d(TAG, "----- [uploadOperation] onPostExecute end ------");
                        }
                        // Clearing the handle stops a later cancel() or pause() from cancelling a
                        // finished AsyncTask.
                        task.uploadOperation = null;
                        // A pause or cancel that came during the request wins over its result.
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        if (result) {
                            // set fileId to taskinfo instance
                            task.taskInfo.setFileId(fileId);
                            // A final 100% callback is sent even when the last throttled update
                            // came earlier.
                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                            task.setStatus(5, true);

                            // A folder's new id is handed down to its direct children before the
                            // next child starts.
                            if (task.taskInfo.isDirectory()) {
                                updateDirectory(task, fileId);
                            }
                            // Continues with the next child of the group, or removes the group and
                            // starts another.
                            startNewTask(task);
                        } else {
                            // Codes 5, 201 and 209 (result 0) and code 2 (result 2) both drop the
                            // group. Any other code leaves the task at status 6 as mCurTask, so it
                            // can be retried through onNetworkConnection, resume or the next added
                            // request.
                            if( isRemovedByErrorCode(errorCode) == 0){
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            }else if( isRemovedByErrorCode(errorCode) == 2 ){
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            }else{
                                // set err code to task info
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                // The group stays at the head of its queue and nothing else
                                // starts.
                                task.setStatus(6, true);
                            }
                        }
                    }
                }.executeOnExecutor(mIOTaskExecutor);
            }
        } else{
            Log.e(TAG, "----- [executeUploadTask] checkerror start ------");
            Log.e(TAG, "  fileName = " + task.taskInfo.getFileName());
            Log.e(TAG, "  status = " + task.taskInfo.getStatus());
            Log.e(TAG, "  desPath= " + desPath);
            Log.e(TAG, "  file.exists() = " + file.exists());
            Log.e(TAG, "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Moves within a group first: the group's next child becomes mCurTask and starts with the
     * toast enabled. When no child is left, the group is removed and the next group is chosen.
     */
    private void startNewTask(AuCloudIOTask task) {
        // hasNext and nextTask belong to the group, so the group's own cursor decides which child
        // comes next.
        if (task.getGroup().hasNext()) {
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            AuCloudTaskInfo auCloudTaskInfo = (AuCloudTaskInfo) taskInfo;
            mCurTask = new AuCloudIOTask(task.context, auCloudTaskInfo);
            executeTask(mCurTask, true);
        } else {
            // The group is finished, so its rows are deleted and the head of a queue takes over.
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Removes a group from its queue and deletes its saved rows, but does not touch mCurTask or
     * start anything; callers decide what runs next.
     */
    private void removeGroup(final AuCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d(TAG, "----- [removeGroup] start ------");
            Log.d(TAG, "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "  group.getId() = " + group.getUuid() +", group.getNetType():" + group.getNetType());
        }
        // net type 1: group runs on Wi-Fi only
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        // The deletion goes through mAddTaskExecutor, so it runs after any writes for this group
        // that were queued there earlier.
        mAddTaskExecutor.execute( new Runnable(){
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId( group.getUuid() );
            }
        });
        if (DBG) {
            Log.d(TAG, "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d(TAG, "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes a group, then picks the next group, preferring the queue of the same net type.
     * Example: after removing a Wi-Fi group with one Wi-Fi group and two normal groups left, the
     * Wi-Fi head runs. With both queues empty, mCurTask becomes null.
     */
    private void removeGroupAndStartNewOne(AuCloudTaskInfoGroup group){
        if(DBG){
            Log.d("AuCloud.java","----- [removeGroupAndStartNewOne] start ------");
            Log.d("AuCloud.java","  group.getId() = "+group.getUuid());
            Log.d("AuCloud.java","  group.getNetType() = "+group.getNetType());
            Log.d("AuCloud.java","----- [removeGroupAndStartNewOne] end ------");
        }
        // The queue is chosen by net type, just as the group was added.
        if(group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // remove the taskinfo which is group
                removeGroupFomeDbByUUID(group.getUuid());
                // remove all resume data that belong to this group
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        // if mCurTask belongs to this group and the group's current task is in error, cancel it
        if(DBG) Log.d("AuCloud.java","group.currentTask().isError():"+group.currentTask().isError());
        // The current task is cancelled only when it belongs to this group and the group's current
        // task reports an error.
        if ((mCurTask != null) && mCurTask.getGroup().getUuid().equals(group.getUuid())){
            if (group.currentTask().isError()){
                if(DBG) Log.d("AuCloud.java","removeGroupAndStartNewOne cancel mCurtask");
                mCurTask.cancel();
            }
        }

        if(DBG){
            Log.d("AuCloud.java","mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        }

        // Groups from the same queue are preferred, so a Wi-Fi group is followed by another Wi-Fi
        // group when one exists.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused head becomes mCurTask but is not started.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                // Nothing is left in either queue.
                mCurTask = null;
            }
        } else {
            // A normal group is followed by the normal queue's head, and by the Wi-Fi queue's head
            // only if the normal queue is empty.
            if (mTaskInfoGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }
        if(DBG){
            Log.d("AuCloud.java","----- [removeGroupAndStartNewOne] end ------");
        }
    }

    /**
     * After a folder upload returns an id, each later child whose parentPath equals the folder's
     * source path gets that id as its destination and file id. Example: /sdcard/A uploaded as X
     * gives /sdcard/A/b.jpg destination X. Deeper levels get their ids when their own parent
     * folder finishes.
     */
    private void updateDirectory(AuCloudIOTask task,String fileId){
        if(DBG) Log.d("AuCloud.java", "updateDirectory fileId:"+fileId+" task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
        // Only children after the group's progress index are scanned, because earlier ones have
        // already been handled.
        for ( int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++ ){
            final AuCloudTaskInfo item = (AuCloudTaskInfo)task.getGroup().getChildAt(i);
            if(DBG) Log.d("AuCloud.java", "item.taskInfo.getParentPath():"+item.getParentPath()+" getFileName:"+item.getFileName());
            // Matching uses the exact local path strings recorded during expansion.
            if ( item.getParentPath().equals(task.taskInfo.getSrcPath()) ){
                final String fileIdTemp = fileId;
                if(DBG) Log.d("AuCloud.java", "updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The new destination is also written to the database, so a restored group still
                // knows the folder's id.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileIdTemp);
                    }
                });
            }
        }
    }

    /**
     * Writes file_dst_path for the row with this task_id. A count of 0 means no row matched and is
     * only logged.
     */
    private void updateTaskDstPath(AuCloudTaskInfo item, String dstPath){
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            final String[] selectionArgs = {item.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            // The update runs on the calling thread; updateDirectory only calls this method
            // through mAddTaskExecutor.
            int d = mDBProvider.update("aucloud_resume_table", values, selection, selectionArgs);
            if (d == 0){
                Log.e("AuCloud.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Dispatches on task type: 1 uploads and 0 downloads. For net type 1 groups the task starts
     * only when Wi-Fi is connected; otherwise it is left unchanged and a toast appears only if
     * isShowToast is set. Other task types do nothing.
     */
    private void executeTask(AuCloudIOTask task,boolean isShowToast) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeTask] start ------");
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("AuCloud.java", "  netType = " + task.getGroup().getNetType());
            Log.d("AuCloud.java", "----- [executeTask] end ------");
        }
        // Upload path; the Wi-Fi gate applies only to net type 1 groups.
        if (task.taskInfo.getTaskType() == 1) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else if(isShowToast){
                   DownloadAndUploadManager.getInstance().showToast();
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getTaskType() == 0) {
            // The download path uses the same Wi-Fi gate before executeDownLoadTask.
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeDownLoadTask(task);
                } else if(isShowToast){
                   DownloadAndUploadManager.getInstance().showToast();
                }
            } else {
                executeDownLoadTask(task);
            }
        }
    }

    /**
     * Builds download tasks for a cloud selection. For each selected item it pages through
     * getFileInfo, 100 entries per page, collects every entry, and then turns them into tasks
     * through the private overload. parentPath is added in front of every destination.
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String token, MsgObj.FileObj[] copyFileObj, String parentPath,
                                         AuCloudTaskInfoGroup group) throws Exception {
        if ( DBG )
            Log.d( "AuCloud.java", "expandFiles" );
        boolean hasNextPage;
        int pageNum = 1;
        ArrayList<MsgObj.FileObj> adds = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] returnFiles;
        for ( MsgObj.FileObj fileObj : copyFileObj ) {
            // Paging restarts at page 1 for each selected item.
            pageNum = 1;
            do{
                hasNextPage = false;
                // A null result, from an HTTP, JSON or stat failure, adds nothing and ends paging
                // for this item.
                returnFiles = getFileInfo(fileObj.getFileId(), token, 100, pageNum);
                if (returnFiles != null) {
                    for (MsgObj.FileObj obj : returnFiles) {
                        adds.add(obj);
                    }
                    // The first entry's hasChild flag holds the response's next-page state, so an
                    // empty page also stops the loop.
                    if(returnFiles.length>0)
                        hasNextPage = returnFiles[0].getHasChild();
                }
                if (DBG)
                    Log.d("AuCloud.java", "childList " + "hasNextPage =" + hasNextPage +
                            " pageNum:" + pageNum);
                pageNum++;
            }while(hasNextPage);
        }
        // The collected entries are expanded into a fresh list, which is the result.
        ArrayList<AuCloudTaskInfo> adds2 =
            expandFiles( token, adds, new ArrayList<AuCloudTaskInfo>(), parentPath, group );
        return adds2;
    }

    /**
     * For each entry it adds a download task (type 0) whose destination is parentPath plus "/"
     * plus the name, and it recurses into folders through childList. Example: parentPath "" and
     * album Trip holding a.jpg give /Trip and then /Trip/a.jpg. A folder always comes before its
     * contents.
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String token,ArrayList<MsgObj.FileObj> files,
                                                ArrayList<AuCloudTaskInfo> taskInfos, String parentPath,
                                                AuCloudTaskInfoGroup group) throws Exception{
        if ( DBG )
            Log.d( "AuCloud.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles" );
        // A null or empty list is only logged, and the list built so far is returned unchanged.
        if (files != null && files.size() > 0){
            if ( DBG )
                Log.d( "AuCloud.java", "files.size():"+files.size() );
            for (MsgObj.FileObj file : files) {
                // The path is relative at this point; download() adds the target folder and checks
                // that the result stays inside it.
                final String destPath = parentPath + "/" + file.getFileName();
                if(DBG){
                    Log.d( "AuCloud.java", "fileInfo.getLastModified()=" + file.getLastModified() );
                    Log.d( "AuCloud.java", "fileInfo.getFileName()=" + file.getFileName() );
                    Log.d( "AuCloud.java", "fileInfo.getFileId()=" + file.getFileId() );
                    Log.d( "AuCloud.java", "destPath=" + destPath );
                    Log.d("AuCloud.java", "fileInfo.getIsDirectory()" + file.getIsDirectory() );
                    Log.d( "AuCloud.java", "fileInfo.getFileSize()=" + file.getFileSize() );
                }
                // Task type 0 marks a download; executeTask and onSdcardRemoved both depend on
                // this value.
                AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(""+file.getLastModified());
                newTaskInfo.setFileName(file.getFileName());
                newTaskInfo.setFileId(file.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(file.getIsDirectory());
                // The cloud file id doubles as the source path, since a download has no local
                // source.
                newTaskInfo.setSrcPath(file.getFileId());
                newTaskInfo.setSize( (long)file.getFileSize() );
                taskInfos.add(newTaskInfo);

                // Folders recurse with their own path as the new parent, so nesting is kept in the
                // destinations.
                if (file.getIsDirectory()) {
                    expandFiles(token, childList(file.getFileId(),token), taskInfos, destPath, group);
                }

            }
        }else{
            Log.e( "AuCloud.java", "files == null || && files.size() = 0" );
        }
        return taskInfos;
    }

    /**
     * Pages through an album's media with getMediaListInAlbum, 100 per page, and stops under the
     * same rule as expandFiles: a null or empty page, or a first entry without the next-page flag.
     */
    private ArrayList<MsgObj.FileObj> childList(String fileID, String accessToken) throws IOException {

        if (DBG)
            Log.d("AuCloud.java", "childList " + "fileID =" + fileID);
        boolean hasNextPage;
        int pageNum = 1;
        ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] returnFiles;
        do{
            hasNextPage = false;
            // A null page, on any fetch or parse failure, ends paging and keeps only the entries
            // already collected.
            returnFiles = getMediaListInAlbum(fileID, accessToken, 100, pageNum);
            if (returnFiles != null) {
                for (MsgObj.FileObj fileObj : returnFiles) {
                    fileObjs.add(fileObj);
                }
                // The next-page state is carried on the first entry of each page.
                if(returnFiles.length>0)
                    hasNextPage = returnFiles[0].getHasChild();
            }
            if (DBG)
                Log.d("AuCloud.java", "childList " + "hasNextPage =" + hasNextPage +
                        " pageNum:" + pageNum);
            pageNum++;
        }while(hasNextPage);
        return fileObjs;
    }

    /**
     * Fetches one page of media information and returns it as FileObj entries. Each entry is
     * marked as a file of size 0, with times parsed from "yyyy-MM-dd HH:mm:ss" in the default time
     * zone. Returns null on a non-200 status, a stat other than ok, a missing list, or any
     * exception.
     */
    public MsgObj.FileObj[] getFileInfo(final String mediaId, final String accessToken,final int numPerPage, final int curPage) {

        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo");
        }

        MsgObj.FileObj returnFiles[] = null;
        HttpResponse resp = null;
        InputStream inputStream = null;
        // Uses the fixed default host; the system property that upload reads is not consulted
        // here.
        String uri = "https://au-cloud-api.auone.jp"
                + "/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id="
                + mediaId + "&per_page=" + numPerPage + "&page=" + curPage;
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo uri:" + uri);
        }
        // A fresh helper for each call, shut down in finally.
        HttpHelper httpHelper = new HttpHelper();
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Connection", "close");
            headers.put("Content-Type", "text/plain");
            headers.put("Authorization", "Bearer " + accessToken);
            // Each request sends "Connection: close" and the bearer token.
            resp = httpHelper.doGet(uri, headers);
            // Only status 200 is parsed; any other status is logged and the result stays null.
            if (resp.getStatusLine().getStatusCode() == 200) {
                inputStream = resp.getEntity().getContent();
                if (inputStream != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int readSize = -1;
                    while ((readSize = inputStream.read(buffer)) != -1) {
                        out.write(buffer, 0, readSize);
                    }
                    // The full body is buffered first and then decoded as UTF-8 in one step.
                    String temp = out.toString("UTF-8");
                    if (DBG) {
                        Log.d( "AuCloud.java", "getFileInfo temp: " + temp );
                    }
                    JSONObject auCloudJsonObject = new JSONObject(temp);
                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                    String stat = auCloudObject.getStat();
                    if (DBG) {
                        Log.d( "AuCloud.java", "getFileInfo stat:" + stat );
                    }

                    // A stat other than ok only logs the server code, so the caller receives null.
                    if ( stat.equals( "ok" ) ){
                        AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                        int totalSize = auResponse.getMediaListCount();
                        if(DBG) Log.d("AuCloud.java", "getFileInfo totalSize:"+totalSize);
                        AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();

                        // The array is sized by the reported count, and the loop reads mediaFiles
                        // up to that count. If the count exceeds the list length, the index error
                        // lands in the generic catch and the method returns null.
                        returnFiles = new MsgObj.FileObj[totalSize];
                        // A response without a media list returns null even though the count was
                        // read.
                        if ( mediaFiles != null ){
                            for ( int i = 0; i < totalSize; i++ ){
                                String fileName = mediaFiles[i].getMediaTitle();
                                String fileId = mediaFiles[i].getMediaId();
                                boolean isDirectory = false;
                                long fileSize = 0;
                                long modifyTime = 0;
                                // A new SimpleDateFormat per entry; it parses in the device's
                                // default time zone.
                                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String modifyTimeString = mediaFiles[i].getMediaUpdateTime();
                                try {
                                    // An unparsable or missing timestamp leaves the time at 0
                                    // instead of failing the whole page.
                                    modifyTime = sdf.parse(modifyTimeString).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                long createTime = 0;
                                String createTimeString = mediaFiles[i].getMediaCreateTime();
                                try {
                                    createTime = sdf.parse(createTimeString).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // The FileObj gets an empty path, the "-WR" access string because
                                // isDirectory is false, and a size of 0.
                                returnFiles[i] = new MsgObj.FileObj(fileName, "",
                                        isDirectory, fileSize, modifyTime,
                                        isDirectory ? "DWR" : "-WR", false);
                                returnFiles[i].setFileId(fileId);
                                returnFiles[i].setCreateTime(createTime);
                                // the hasChild flag carries the response's next-page state
                                boolean hasNextPage = false;
                                // The same next-page value is copied onto every entry of the page;
                                // callers read it from entry 0.
                                if(auResponse.getHasNextPage()==1){
                                    hasNextPage = true;
                                }
                                returnFiles[i].setHasChild(
                                        hasNextPage );
                                if ( DBG ) {
                                    Log.d( "AuCloud.java", "file name: " + fileName + "; fileId: " + fileId + "; mediaId: " +
                                            mediaId + "; isDirectory: "
                                            + isDirectory + "; create time: "
                                            + returnFiles[i].getCreateTime() + "; modify time: " + modifyTimeString
                                            + "; fileSize: " + returnFiles[i].getFileSize() +
                                            "; hasNextpage:"+hasNextPage);
                                }
                            }
                        } else {
                            // Without a media list nothing is returned, even though the array was
                            // already sized.
                            returnFiles = null;
                        }
                    }else{
                        // The server's error code and message are only logged; nothing is passed
                        // on to the caller.
                        int errCode = auCloudObject.getErrorCode();
                        String errMsg = auCloudObject.getErrorMessage();
                        if ( DBG ) {
                            Log.d( "AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, error code: " +
                                    errCode + "; error message: " + errMsg );
                        }
                    }
                }
                else {
                    Log.e( "AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, response is null" );
                }
            } else {
                int statusCode = resp.getStatusLine().getStatusCode();
                Log.e( "AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, http response error code: " +
                        statusCode );
            }
        } catch(JSONException e){
            // Every failure path resets the result to null, so callers never see a half-filled
            // array.
            returnFiles = null;
            Log.e( "AuCloud.java", "JSONException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage() );
        }catch (IOException ie) {
            returnFiles = null;
            Log.e( "AuCloud.java", "IOException getFileInfo: " + mediaId + " ERROR!!, " + ie.getMessage() );
        } catch (Exception e) {
            returnFiles = null;
            Log.e( "AuCloud.java", "Exception getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage() );
        } finally {
            // Runs on every exit path, so the helper is shut down and the stream closed even after
            // an exception.
            httpHelper.shutDown();
            if ( inputStream != null ){
                try{
                    inputStream.close();
                }catch (IOException e){

                }
            }

        }
        return returnFiles;
    }

    /**
     * Fetches one page of an album's media. Unlike getFileInfo, the array is sized by the list
     * actually returned, and each entry records the album id as its parent. An empty list, a stat
     * other than ok, a non-200 status or any exception all give null.
     */
    public MsgObj.FileObj[] getMediaListInAlbum(String id, String accessToken,
                    int perPage, int curPage) {

        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp");
        // Fixed host, like getFileInfo; the album id and paging values go straight into the query
        // string.
        String uri = "https://au-cloud-api.auone.jp/v1/service" + "?method=auone.photoapi.album.getMedia&format=json"
                + "&album_id=" + id + "&per_page=" + perPage + "&page=" + curPage;
        if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum uri:" + uri);

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Connection", "close");
        headers.put("Content-Type", "text/plain");
        headers.put("Authorization", "Bearer " + accessToken);

        MsgObj.FileObj[] returnFiles = null;

        HttpHelper request = new HttpHelper();
        InputStream content = null;

        try {
            // Same headers as getFileInfo: close the connection, plain text, bearer token.
            HttpResponse response = request.doGet(uri, headers);

            if (response.getStatusLine().getStatusCode() == 200) {
                content = response.getEntity().getContent();
                // A missing body returns null at once; finally still shuts down the helper.
                if (content == null) {
                    Log.e("AuCloud.java", "getMediaListInAlbum: " + id + " ERROR!!, response is null");
                    return returnFiles;
                }
                // The content length is only logged; the body is read to the end regardless.
                long num = response.getEntity().getContentLength();
                if (DBG) {
                    Log.d("AuCloud.java", "getMediaListInAlbum response.getEntity().getContentLength()=" + num);
                }

                // Collect the raw bytes first so multi-byte characters are not split across reads
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = content.read(b)) != -1;) {
                    out.write(b, 0, n);
                }
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String temp = new String(out.toByteArray());
                if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum temp: " + temp);
                JSONObject json = new JSONObject(temp);
                AuCloudJsonUtil auCloudOb = AuCloudJsonUtil.create(json);
                String stat = auCloudOb.getStat();
                if (DBG) Log.d("AuCloud.java", "getMediaListInAlbum stat:" + stat);
                if (stat.equals("ok")) {
                    AuCloudJsonUtil.Response au_response = auCloudOb.getResponse();
                    int totalSize = au_response.getMediaListCount();
                    if (DBG) Log.d("AuCloud.java", "getFileInfo totalSize:" + totalSize);

                    AuCloudJsonUtil.MediaFile[] mediaFiles = au_response.getMediaList();

                    // An empty list leaves the result null, which also stops childList's paging.
                    if (mediaFiles != null && mediaFiles.length > 0) {
                        // Sized by the returned list, so every index is in range.
                        returnFiles = new MsgObj.FileObj[mediaFiles.length];
                        for (int i = 0; i < mediaFiles.length; i++) {
                            String fileName = mediaFiles[i].getMediaTitle();
                            String fileId = mediaFiles[i].getMediaId();
                            long fileSize = 0;
                            boolean isDirectory = false;

                            String modifyTime = mediaFiles[i].getMediaUpdateTime();
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long modifyTimeInLong = 0;
                            try {
                                Date date = sdf.parse(modifyTime);
                                modifyTimeInLong = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String createTime = mediaFiles[i].getMediaCreateTime();
                            long createTimeInLong = 0;
                            try {
                                Date date = sdf.parse(createTime);
                                createTimeInLong = date.getTime();
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            String access = (isDirectory ? "DWR" : "-WR");
                            returnFiles[i] = new MsgObj.FileObj(fileName, "", isDirectory, 0.0,
                                    modifyTimeInLong, access, false);
                            returnFiles[i].setFileId(fileId);
                            returnFiles[i].setCreateTime(createTimeInLong);
                            // The album id is recorded as each entry's parent.
                            returnFiles[i].setParentId(id);
                            boolean hasNextpage = false;
                            // Every entry of the page carries the same next-page flag; childList
                            // reads it from the first one.
                            if (au_response.getHasNextPage() == 1) {
                                hasNextpage = true;
                            }

                            returnFiles[i].setHasChild(hasNextpage);

                            if (DBG) {
                                Log.d("AuCloud.java", "file name: " + fileName + "; fileId: " + fileId
                                        + "; file parent path: " + id + "; isDirectory: "
                                        + isDirectory
                                        + "; create time: "
                                        + returnFiles[i].getCreateTime()
                                        + "; modify time: " + modifyTime + "; fileSize: "
                                        + fileSize + "; hasNextpage:" + hasNextpage);
                            }
                        }
                    }
                } else {
                    int errorCode = auCloudOb.getErrorCode();
                    String errorMessage = auCloudOb.getErrorMessage();
                    if (DBG) {
                        Log.d("AuCloud.java", "getMediaListInAlbum: " + id + " ERROR!!, error code: "
                                + errorCode + "; error message: " + errorMessage);
                    }
                }
            } else {
                int errorCode = response.getStatusLine().getStatusCode();
                Log.e("AuCloud.java", "getMediaListInAlbum: " + id + " ERROR!!, http response error code: "
                        + errorCode);
            }
        } catch (JSONException e) {
            Log.e("AuCloud.java", "JSONException getMediaListInAlbum: " + id + " ERROR!!, " + e.getMessage());
            returnFiles = null;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException getMediaListInAlbum: " + id + " ERROR!!, " + e.getMessage());
            returnFiles = null;
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception getMediaListInAlbum: " + id + " ERROR!!, " + e.getMessage());
            returnFiles = null;
        } finally {
            request.shutDown();
            try {
                if (content != null) {
                    content.close();
                }
            } catch (IOException e) {
            }
        }
        return returnFiles;
    }

    /**
     * Checks whether a folder can be written to by using a fixed probe subdirectory inside it. If
     * the probe is missing it is created, checked and deleted again; if it already exists, only
     * canWrite is checked and it is left in place. Any exception returns false.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean flag = false;
        try {
            if (DBG) Log.d("AuCloud.java", "download fullPath:" + fullPath);
            // The probe name is fixed, so the same subdirectory is used for every folder.
            String path = fullPath + File.separator + "ganxin";
            if (DBG) Log.d("AuCloud.java", "download path:" + path);
            File file = new File(path);
            // If mkdirs fails the probe does not exist, canWrite returns false, and the method
            // reports the folder as not writable.
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("AuCloud.java", "download file.canWrite():" + file.canWrite());
                    return false;
                }
                if (DBG) Log.d("AuCloud.java", "download file.canWrite()");
                file.delete();
            } else {
                // An existing probe is only tested, never deleted.
                if (!file.canWrite()) {
                    Log.e("AuCloud.java", "111 download file.canWrite():" + file.canWrite());
                    return false;
                }
            }
            flag = true;
        } catch (Exception e) {
            Log.e("AuCloud.java", "download exception");
        }
        return flag;
    }

    /**
     * Sorts error codes for the failure handlers. 5, 201 and 209 give 0 and 2 gives 2; in both
     * cases the handler drops the group. Every other code gives 1, which keeps the task in error
     * for a retry. Example: 206 from an I/O failure, or 3 from insufficient space, gives 1.
     */
    private int isRemovedByErrorCode(int error_code) {
        int isRemoved;
        Log.d("AuCloud.java", "isRemovedByErrorCode errorCode:" + error_code);
        // The mapped codes that transformUploadErrorCode and transformDownloadErrorCode produce
        // (5, 2, 205, 999) meet this switch: 5 and 2 drop the group, while 205 and 999 allow a
        // retry.
        switch (error_code) {
            case 2:
                isRemoved = 2;
                break;
            case 5:
            case 201:
            case 209:
                isRemoved = 0;
                break;
            default:
                isRemoved = 1;
                break;
        }
        return isRemoved;
    }

    /**
     * Reads the access token from the account object. Only a String holding JSON with an
     * access_token key gives a token; null, a non-String object, a missing key or bad JSON all
     * give null.
     */
    private String createAuCloudTokens(Object o) {
        String token = null;
        if (o == null) {
            return token;
        }
        // Non-String account objects skip the parse, and null is returned.
        if (o instanceof String) {
            String response = (String)o;
            JSONObject json;
            try {
                json = new JSONObject(response);
                // The value is cast straight to String.
                if (json.has("access_token")) {
                    token = (String)json.get("access_token");
                }
                if (token == null) return null;
            } catch (JSONException e) {
                Log.d("AuCloud.java", e.toString());
                e.printStackTrace();
                return null;
            }
        }
        return token;
    }

    /**
     * Returns true when the name is null or empty, when no account of the AuCloud type exists, or
     * when no account name equals it exactly; false only when an exact match is found.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean isRemoved = true;
        // A group without an account name is treated as belonging to a removed account.
        if(accountName == null || accountName.length()==0){
            return isRemoved;
        }

        final String AUCLOUD_ACCOUNT_TYPE = "com.teltario.account.aucloud";
        AccountManager am = AccountManager.get(context);
        // Only accounts of the AuCloud account type are checked.
        Account[] aucloudAccountList = am.getAccountsByType(AUCLOUD_ACCOUNT_TYPE);
        if(aucloudAccountList.length == 0){
            if(DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList.length == 0 remove aucloud data!");
            return  isRemoved;
        }else if(DBG) Log.d("AuCloud.java", "isLoginAccountRemoved aucloudAccountList");

        // Matching is exact and case-sensitive.
        for(int i=0; i<aucloudAccountList.length; i++){
            if(accountName.equals(aucloudAccountList[i].name)){
                isRemoved = false;
                break;
            }
        }
        return isRemoved;
    }

    /**
     * Canonical paths resolve "." and ".." and symbolic links before the comparison. Example: base
     * /sdcard/Dl and target /sdcard/Dl/../x become /sdcard/Dl and /sdcard/x, so the result is
     * false. Throws IOException when a path cannot be resolved.
     */
    private static boolean isPathInsideFolder(String folder, String path) throws IOException {
        // Both paths are resolved the same way, so a relative input is judged after resolution.
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        if (target.equals(base)) {
            return true;
        }
        // The separator suffix stops a sibling such as /sdcard/Dl2 from counting as inside
        // /sdcard/Dl.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    /**
     * Downloads into the external sdcard need document access first. When the permission dialog is
     * needed, it is launched at most three times; after that the task fails with status 6 and its
     * group is dropped. Internal storage, or granted access, goes straight to downLoadTask.
     */
    private void executeDownLoadTask(AuCloudIOTask task){
        // The external flag is set in download() when the target folder is not writable but the
        // document framework allows writing there.
        if(task.getGroup().isExternalSdcard()){
            // The SAFUtils singleton decides whether permission still has to be asked.
            if(SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()){
                Log.d("AuCloud.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // Example: counters 0, 1 and 2 each launch the dialog; at 3 the task gives up.
                if(task.taskInfo.getCounterForShowPermissionDialog() < 3){
                    // Status 8 is set without a callback. While it holds, upload, download and
                    // onNetworkConnection all treat the manager as busy.
                    mCurTask.setStatus(8,false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle args = new Bundle();
                    args.putInt("storagetype", task.taskInfo.storageType);

                    Intent intent = new Intent();
                    String packageName = task.context.getPackageName();
                    // Points at an activity class by name inside this app's own package.
                    intent.setClassName(packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // NEW_TASK is required to start an activity from a non-Activity context;
                    // CLEAR_TASK removes whatever was in that task stack before.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(args);
                    task.context.startActivity(intent);
                }else{
                    // After three tries the group is dropped without setting an error code.
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            }else{
                Log.d("AuCloud.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        }else{
            downLoadTask(task);
        }
    }

    /**
     * Restarts the current download directly, skipping the permission check and the Wi-Fi gate,
     * when mCurTask exists and is neither cancelled nor running. resume() first moves it to status
     * 4.
     */
    @Override
    public void runDownload() {
        Log.d("AuCloud.java", "runDownload");
        // A cancelled or running task is left alone.
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    /**
     * Downloads one task. A directory entry is created locally and counts as done. A file is taken
     * from the cache when possible and fetched from the network otherwise. A missing destination
     * fails with 104, and a removed card is announced with status 2; both drop the group.
     */
    private void downLoadTask(AuCloudIOTask task){
        String path = task.taskInfo.getDstPath();

        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask DstPath : " + path);
        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
        // With an empty destination there is nowhere to write, so the group is dropped with code
        // 104.
        if(path == null || path.length() == 0){
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }else if(isExternalSdcardRemoved(task.context, path)){
            Log.e("AuCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
        }else{
            File file = new File(path);

            String parentPath = file.getParent();
            File parentFile = new File(parentPath);
            // The parent folder is created first. The external card uses the document framework,
            // other storage uses mkdirs.
            if(!parentFile.exists()){
                if(task.getGroup().isExternalSdcard()){
                    Log.d("AuCloud.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                    createExternalSdcardFolders(parentFile);
                }else{
                    parentFile.mkdirs();
                }
            }

            /** Directory entries are created locally instead of being downloaded */
            if (task.taskInfo.isDirectory)
            {
                if (DBG){
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  file.exists() = " + file.exists());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }

                // An existing directory is simply marked complete. A failed creation is only
                // logged, and the task still completes.
                if (!file.exists())
                {
                    if (task.getGroup().isExternalSdcard()){
                        DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                        if (docFile != null){
                            // createDirectory returns null on failure; that only affects the log.
                            boolean isSuccess = docFile.createDirectory(task.taskInfo.getFileName())!=null ?true:false;

                            if (DBG) Log.d("AuCloud.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                        }
                    }else{
                        boolean isSuccess = file.mkdirs();
                        if (DBG) Log.d("AuCloud.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                }

                // Directories complete at once with status 5 and hand over to the next child.
                task.setStatus(5, true);

                startNewTask(task);
            } else {
                if (DBG){
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                // setStatus does nothing for a task already at status 2, so the cancel check below
                // still sees a cancelled task.
                task.setStatus(1, true);

                // Stops here if a cancel arrived before the transfer was chosen.
                if(task.isCancel() || task.isPause())
                    return;

                // The cache lookup is keyed by file id, last-modified time and storage type, so a
                // changed remote file misses the cache.
                CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                if (cacheData == null) {
                    Log.d("AuCloud.java", "cacheData == null, begin to download");
                    executeDownloadFile(task);
                } else {
                    if (DBG){
                        Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                        Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                        Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                        Log.d("AuCloud.java", "  cachePath = " + cacheData.cachePath);
                        Log.d("AuCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                        Log.d("AuCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                    }
                    // Files over 20971520 bytes (20 MiB) go through executeDownLoad, which hashes
                    // the cached copy before reusing it.
                    if(task.taskInfo.size > 20971520L){
                        executeDownLoad(task, cacheData);
                    } else {
                        // For smaller files, a missing cache file means a network download.
                        if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || (!new File(cacheData.cachePath).exists())) {
                            executeDownloadFile(task);
                        } else {
                            // For a smaller file with a cached copy, executeCheckDownLoad hashes
                            // the existing destination file before deciding to copy.
                            executeCheckDownLoad(task, cacheData);
                        }
                    }
                }
            }//end if (task.taskInfo.isDirectory)
        }// path != null ...
    }

    /**
     * Queues a cloud-to-local request. The MsgObj is checked here. On mAddTaskExecutor the remote
     * selection is expanded, each destination is checked to stay inside the target folder, and the
     * rows are saved. onPostExecute then queues the group and starts it if idle. Every error reply
     * passes 0 where upload() passes 1.
     */
    @Override
    void download(final Context context, Message msg){
        final String TAG="AuCloud.java";
        Log.d(TAG, "download");

        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj)bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // Reports with a null MsgObj, because there is nothing else to echo back.
        if(msgObj==null){
            Log.e(TAG, "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        // Same token rule as upload: the account must be a JSON string holding access_token.
        final String token = createAuCloudTokens(msgObj.getStorageObj().getAccount());
        if(token==null) {
            Log.e(TAG, "token == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }
        // The checks run in the same order as in upload(), with the same codes.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e(TAG, "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }
        if (msgObj.getFileObjPath() == null) {
            Log.e(TAG, "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        if(msgObj.getStorageObj().getStorageName()==null || msgObj.getStorageObj().getStorageName().length()==0){
            Log.e(TAG, "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, AuCloudTaskInfoGroup> addTask =
                new AsyncTask<Void, Void, AuCloudTaskInfoGroup>() {
                    private volatile int errorCode;
                    private volatile String errorString;
                    private volatile String msgId;

                    @Override
                    protected AuCloudTaskInfoGroup doInBackground(Void... params) {
                        AuCloudTaskInfoGroup aucloudTaskInfoGroup = null;
                        msgId = msgObj.getMsgId();
                        // The first cancel check happens before any network call, so a request
                        // cancelled early costs nothing.
                        if(msgId!=null && msgId.length()>0 && canceList.contains(msgId)){
                            Log.e(TAG, "cancel task!!");
                            return aucloudTaskInfoGroup;
                        }

                        if(DBG) Log.d(TAG, "download(), start at = " + System.currentTimeMillis());

                        // The group is created and filled in the background, so the DB provider
                        // and the network are never touched on the main thread.
                        aucloudTaskInfoGroup = new AuCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
                        aucloudTaskInfoGroup.setAppName(msgObj.getAppName());
                        aucloudTaskInfoGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                        aucloudTaskInfoGroup.setNetType(msgObj.getNetType());
                        aucloudTaskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                        aucloudTaskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                        // Only downloads record the thumbnail type.
                        aucloudTaskInfoGroup.setThumbnailType(msgObj.getThumbnailType());
                        if(DBG) Log.d(TAG, "download appName:" + msgObj.getAppName() + ", appType:" + aucloudTaskInfoGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar()
                                        + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());

                        final MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                        final MsgObj.FileObj copyFileObj[] = msgObj.getFileObjFiles();
                        // The target folder's local full path; each relative destination is
                        // appended to it.
                        String targetFolder = copyDir.getFullPath();

                        long taskSize = 0;
                        // A non-writable target is accepted only when the document framework may
                        // write there, and the group is then marked as external sdcard.
                        if(!isFolderWritable(copyDir.getFullPath())){
                            // isAllowedToWriteExternalSdcard comes from the SAFUtils singleton.
                            if (SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                                Log.d(TAG, "download setExternalSdcard=true");
                                aucloudTaskInfoGroup.setExternalSdcard(true);
                            } else {
                                Log.e(TAG, "download !isFolderWritable(copyDir.getFullPath())");
                                // Returning null here leaves errorCode at 0 and errorString null,
                                // and that is what the error reply carries.
                                return null;
                            }
                        }

	                    try {
	                        // An empty prefix gives relative destinations such as /Trip/a.jpg.
	                        ArrayList<AuCloudTaskInfo> taskInfos = expandFiles(token, copyFileObj, "", aucloudTaskInfoGroup);
	                        if(taskInfos != null) {
	                            for(AuCloudTaskInfo cloudTaskInfo : taskInfos) {
	                                String dstPath = cloudTaskInfo.getDstPath();
	                                // Any entry that resolves outside the target folder fails the
	                                // whole request with IOException, code 206. Example: target
	                                // /sdcard/Download and destination /../x.jpg resolve to
	                                // /sdcard/x.jpg, which is rejected.
	                                if(!isPathInsideFolder(targetFolder, targetFolder + dstPath)) {
	                                    throw new IOException("Invalid file path: " + dstPath);
	                                }
	                                // The destination becomes absolute only after the check
	                                // passes.
	                                cloudTaskInfo.setDstPath(targetFolder + dstPath);

	                                // The pattern HH:mm:ss with colons removed gives six digits
	                                // for hour, minute and second.
	                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	                                // The temporary file is the destination path plus "_", the six
	                                // time digits and ".tmp", in the same folder as the final
	                                // file.
	                                cloudTaskInfo.setTmpPath(cloudTaskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

	                                cloudTaskInfo.setReplyto(replyto);
	                                cloudTaskInfo.setCopyDir(copyDir);
	                                cloudTaskInfo.setCopyfile(copyFileObj);
	                                cloudTaskInfo.setMsgId(msgId);
	                                cloudTaskInfo.setMsgObj(msgObj);
	                                // Each checked task goes into the group in expansion order, so
	                                // folders come before their contents.
	                                aucloudTaskInfoGroup.addTask(cloudTaskInfo);
	                                // Adds up the sizes that expansion reported, to become the
	                                // group's total file size.
	                                taskSize += cloudTaskInfo.getSize();
	                            }
	                        }
	                    } catch (final IOException e) {
	                        // An I/O failure during expansion or the path check is reported as
	                        // 206.
	                        Log.e(TAG, e.toString());
	                        errorCode = 206;
	                        errorString = e.getMessage();
	                        return null;
	                    } catch (final Exception e) {
	                        Log.e(TAG, e.toString());
	                        errorCode = 999;
	                        errorString = e.getMessage();
	                        return null;
	                    }

                        Log.d(TAG, "download(), newGroup.getCount() = " + aucloudTaskInfoGroup.getCount());
                        // The second cancel check covers cancellations that arrived during the
                        // slow remote expansion, before anything is saved.
                        if(msgId!=null && msgId.length()>0 && canceList.contains(msgId)){
                            Log.e(TAG, "11 cancel task!!");
                            return null;
                        }

                        // A group without tasks becomes null and is reported with the error fields
                        // as they stand.
                        if (aucloudTaskInfoGroup.getCount() > 0) {
                            // Only the first child's destination is checked for a removed card.
                            if (isExternalSdcardRemoved(context, aucloudTaskInfoGroup.getChildAt(0).dstPath)) {
                                Log.e(TAG, "download, external sdcard is Removed!");
                                aucloudTaskInfoGroup = null;
                            } else {
                                // The same ordering as upload: tasks are saved before the group
                                // row, and both before the group is queued.
                                aucloudTaskInfoGroup.moveToFrist();
                                aucloudTaskInfoGroup.setTotalFileSize(taskSize);
                                writeTaskToDB(aucloudTaskInfoGroup);
                                writeGroupToDB(aucloudTaskInfoGroup);
                            }
                        } else {
                            aucloudTaskInfoGroup = null;
                        }
                        return aucloudTaskInfoGroup;
                    }

                    @Override
                    protected void onPostExecute(final AuCloudTaskInfoGroup result) {
                        // Runs on the main thread. A null group means cancellation, an unwritable
                        // target, an expansion failure or an empty or unmounted result.
                        if(result == null){
                            Log.e(TAG, "download, result is null");
                            // The cancel id is consumed so that a later request with the same id
                            // is not blocked.
                            if(msgId != null &&  msgId.length()>0 && canceList.contains(msgId)) {
                                if(DBG) Log.d(TAG, "onPostExecute cancel msgId:" + msgId);
                                canceList.remove(msgId);
                            }
                            // Reports whatever error fields the background step set; after a plain
                            // cancel they are still 0 and null.
                            sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        }else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())){
                            mAddTaskExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                        }else if(msgId!=null && msgId.length()>0 && canceList.contains(msgId)){
                            if(DBG) Log.d(TAG, "onPostExecute cancel task!!");
                            canceList.remove(msgId);
                            mAddTaskExecutor.execute(new Runnable(){
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        }else{
                            // Both flags are taken before the new group is added, so each is true
                            // only if its queue was empty and no task runs. Net type 1 puts the
                            // group in the Wi-Fi-only queue.
                            boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                            boolean bShouldRun = false;
                            if(mTaskInfoGroupsList.size() == 0 && bIdle)
                                bShouldRun = true;
                            boolean bShouldRun_onlyWifi = false;
                            if(mOnlyWifiGroupsList.size() == 0 && bIdle)
                                bShouldRun_onlyWifi = true;
                            Log.d(TAG, "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                            if(result.getNetType() == 1){
                                mOnlyWifiGroupsList.add(result);
                            }else{
                                mTaskInfoGroupsList.add(result);
                            }
                            // The flags were taken before adding, so only a group that was first
                            // in an empty queue starts here.
                            if(bShouldRun && mTaskInfoGroupsList.size() > 0) {

                                mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                                Log.d(TAG, "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if(!mCurTask.isPause()) {
                                    executeDownLoadTask(mCurTask);
                                }else{
                                    mCurTask.setStatus(3, true);
                                }
                            } else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
                                mCurTask = new AuCloudIOTask(context, (AuCloudTaskInfo) result.currentTask());
                                Log.d(TAG, "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if(!mCurTask.isPause()) {
                                    // Without Wi-Fi the task becomes current but waits, and a
                                    // toast says why.
                                    if(DownloadAndUploadManager.getInstance().isWifiConnected()){
                                        executeDownLoadTask(mCurTask);
                                    }else{
                                        DownloadAndUploadManager.getInstance().showToast();
                                    }
                                }else{
                                    mCurTask.setStatus(3, true);
                                }
                            } else {
                                // Notify the upper layer of the new task, then resume the
                                // current task if it failed or refresh its paused state
                                Log.d(TAG, "download add new task");
                                // Status 7 tells the caller the group was queued behind other
                                // work.
                                sendOnTaskStateChanged((AuCloudTaskInfo) result.currentTask(), 7);
                                // An errored current task is retried with a toast; a paused one is
                                // announced again.
                                if(mCurTask != null && mCurTask.taskInfo.isError()) {
                                    executeTask(mCurTask, true);
                                }else if((mCurTask != null) && (mCurTask.taskInfo.status == 3)){
                                    mCurTask.setStatus(3, true);
                                }
                            }
                        }
                    }
                };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Used for a cached file of at most 20 MiB. It hashes the existing destination file with
     * SHA-512 and compares the result with the digest stored in cacheData.md5. A match completes
     * the task without copying; otherwise, or when the destination is missing, the cached file is
     * copied in.
     */
    private void executeCheckDownLoad(final AuCloudIOTask task, final CacheData cacheData) {
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                // Stays false unless a destination exists and its digest matches exactly.
                boolean result = false;
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("AuCloud.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                // A missing destination returns false, which leads straight to the copy.
                if (dstFile.exists()) {
                    // Hash the existing destination file and compare it with the cached checksum
                    MessageDigest md = null;
                    DigestInputStream dis = null;
                    try {
                        // The SHA-512 digest is compared with the string kept in the md5 field.
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(dstFile), md);
                        // The 256 KiB buffer only feeds the digest; the data itself is thrown
                        // away.
                        byte[] buffer = new byte[262144];
                        while (dis.read(buffer) > 0) {
                            // A cancel ends hashing early; a cancelled AsyncTask never reaches
                            // onPostExecute, so the partial digest is not used.
                            if (isCancelled()) {
                                if (AuCloud.DBG) {
                                    Log.d("AuCloud.java", "222");
                                }
                                break;
                            }
                        }
                        // byteArrayToHex turns the digest into the string form stored in
                        // cacheData.md5.
                        String algorithmResult = AuCloud.this.byteArrayToHex(dis.getMessageDigest().digest());
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "md5:" + algorithmResult);
                        }
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                        // A null or empty stored digest never matches, so the file is copied
                        // again.
                        if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(algorithmResult)) {
                            result = true;
                        }
                    } catch (NoSuchAlgorithmException e2) {
                        Log.e("AuCloud.java", "NoSuchAlgorithmException:" + e2.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e3) {
                            }
                        }
                    } catch (IOException e4) {
                        Log.e("AuCloud.java", "IOException:" + e4.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e5) {
                            }
                        }
                    } catch (Exception e6) {
                        Log.e("AuCloud.java", "Exception:" + e6.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e7) {
                            }
                        }
                    } catch (Throwable th) {
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e8) {
                            }
                        }
                        // Other Throwables close the stream and are rethrown.
                        throw th;
                    }
                }
                return Boolean.valueOf(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "executeCheckDownLoad result:" + result);
                }
                task.executeCheckDownloadOperation = null;
                // Ignored once the task is paused or cancelled.
                if (!task.isCancel() && !task.isPause()) {
                    if (result.booleanValue()) {
                        AuCloud.this.sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        AuCloud.this.startNewTask(task);
                        return;
                    }
                    // A mismatch or missing destination copies the cached file in through
                    // executeCopyTask.
                    AuCloud.this.executeCopyTask(task, cacheData.cachePath);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Used for a cached file over 20 MiB. It hashes the cached file itself and compares the result
     * with the stored digest. A match copies from the cache; a mismatch, a missing cache file or
     * any error downloads from the network.
     */
    private void executeDownLoad(final AuCloudIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                boolean result = false;
                // A null, empty or missing cache path skips hashing, and result stays false.
                if (!(cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !new File(cacheData.cachePath).exists())) {
                    Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    // Hash the cached file and compare it with the cached checksum
                    MessageDigest md = null;
                    DigestInputStream dis = null;
                    try {
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buffer = new byte[262144];
                        // Reading stops at end of file or as soon as a cancel is seen.
                        while (dis.read(buffer) > 0 && !isCancelled()) {
                        }
                        String algorithmResult = AuCloud.this.byteArrayToHex(dis.getMessageDigest().digest());
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "md5:" + algorithmResult);
                        }
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                        // A null or empty stored digest counts as a mismatch, so the file is
                        // downloaded again.
                        if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(algorithmResult)) {
                            result = true;
                        }
                    } catch (NoSuchAlgorithmException e2) {
                        Log.e("AuCloud.java", e2.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e3) {
                            }
                        }
                    } catch (IOException e4) {
                        Log.e("AuCloud.java", e4.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e5) {
                            }
                        }
                    } catch (Exception e6) {
                        Log.e("AuCloud.java", e6.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e7) {
                            }
                        }
                    } catch (Throwable th) {
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e8) {
                            }
                        }
                        throw th;
                    }
                }
                return Boolean.valueOf(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                // Skipped after a pause or cancel; the task is started again by resume or by the
                // next call to executeTask.
                if (!task.isCancel() && !task.isPause()) {
                    if (result.booleanValue()) {
                        // The verified cache is copied instead of fetched.
                        AuCloud.this.executeCopyTask(task, cacheData.cachePath);
                    } else {
                        AuCloud.this.executeDownloadFile(task);
                    }
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Fetches a file from the download API into the temporary path. The response body is
     * multipart: only its first read, up to 4096 bytes, is searched for the second Content-Length
     * header, which gives the size. After a free-space check, the data that follows is written to
     * the temporary file; executeMoveTask later removes the trailing boundary while moving it into
     * place.
     */
    private void executeDownloadFile(final AuCloudIOTask task) {
        // The temporary path set when the task was created; it may be replaced below if the
        // document framework names the file differently.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("AuCloud.java", "  size = " + task.taskInfo.getSize());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("AuCloud.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("AuCloud.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("AuCloud.java","executeDownloadFile fileName = " + task.taskInfo.getFileName());

        // Kept on the task so cancel() and pause() can stop it.
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;

            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean success = false;
                long total = 0;
                // Fixed host with the file's cloud id as media_id.
                String uri = "https://au-cloud-api.auone.jp/v1/service?method=auone.photoapi.media.download&format=json&media_id=" + task.taskInfo.fileId;
                if (DBG)
                    Log.d("AuCloud.java", "downloadOperation uri:" + uri);
                HashMap<String,String> headers = new HashMap<>();
                headers.put("Connection", "close");
                headers.put("Content-Type", "text/plain");
                headers.put("Authorization", "Bearer " + task.getGroup().token);
                HttpHelper httpHelper = new HttpHelper();
                HttpResponse response;
                RandomAccessFile rf = null;
                InputStream in = null;
                // Holds only the first read, decoded as text, so the headers can be searched.
                StringBuffer out = new StringBuffer();
                byte[] buf = new byte[4096];
                int iLen = 0;
                // i2 is where the second Content-Length starts and index_enter is where its line
                // ends; together they locate the first data byte.
                int i2 = 0;
                int index_enter = 0;
                // canDownload: 0 means nothing usable was received, 1 means go ahead, -1 means not
                // enough free space.
                int canDownload = 0;
                ParcelFileDescriptor pfd = null;
                BufferedOutputStream bos = null;
                try {
                    // Sends the same headers as the listing calls; only status 200 goes on to
                    // parse headers.
                    response = httpHelper.doGet(uri, headers);
                    // Any other HTTP status is mapped by transformDownloadErrorCode in the else
                    // branch.
                    if (response.getStatusLine().getStatusCode() == 200 ) {
                        in = response.getEntity().getContent();
                        if (in != null) {
                            // Both Content-Length headers must fall within these first 4096 bytes.
                            iLen = in.read(buf, 0, 4096);
                            // Decoded with the default charset; only the header text needs to be
                            // readable here.
                            out.append(new String(buf, 0, iLen));
                            String isString = out.toString();
                            Log.d("AuCloud.java", "isString: " + isString);
                            // the size is taken from the second Content-Length header inside the body
                            int i1 = isString.indexOf("Content-Length");
                            // Searching from i1 + 15 skips the 14-character first match and one
                            // more character, so the second header is found.
                            i2 = isString.indexOf("Content-Length", i1 + 15);
                            Log.d("AuCloud.java", "i1:" + i1 + ", i2:" + i2);
                            // Cuts the text so it starts at the second header; index_enter then
                            // counts from there.
                            isString = isString.substring(i2);
                            index_enter = isString.indexOf("\n");
                            // Index 15 is just after "Content-Length:", and index_enter - 1 drops
                            // the carriage return. Example: "Content-Length:12345\r\n" gives
                            // index_enter 21 and the string "12345".
                            String sizeString = isString.substring(15, index_enter - 1);
                            Log.d("AuCloud.java", "sizeString: " + sizeString);

                            // A value that does not parse as a number raises
                            // NumberFormatException, which the generic catch reports as 999.
                            long size = Long.parseLong(sizeString);
                            // The parsed size replaces the expansion's value, so progress and
                            // space checks use the server's figure.
                            task.taskInfo.setSize(size);
                            // Shifting by 10 turns bytes into whole KiB before the comparison with
                            // getAvailSpace. Example: 5,000,000 bytes gives 4882.
                            if ((size >> 10) <= getAvailSpace(task.context, task.taskInfo.dstPath)) {
                                canDownload = 1;
                            }
                            else {
                                Log.e("AuCloud.java" , "executeDownloadFile insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                canDownload = -1;
                            }
                        }
                        else {
                            Log.e("AuCloud.java" , "download fail, response is null");
                        }
                    }
                    else {
                        // The HTTP status itself is mapped. Example: 404 is not in the table and
                        // becomes 999, which leads to a retry.
                        int tistatus = response.getStatusLine().getStatusCode();
                        Log.e("AuCloud.java" , "download fail, error code:" + tistatus);
                        // The mapped value goes to isRemovedByErrorCode in onPostExecute to choose
                        // between retrying and dropping the group.
                        errorCode = transformDownloadErrorCode(tistatus);
                        errorString = "exception code:" + errorCode;
                    }

                    // Writing happens only after a successful header parse and space check.
                    if (canDownload == 1) {
                        DocumentFile documentFile = null;
                        // The parent folder of the temporary file, created if missing.
                        File targetFile = constTmpFile.getParentFile();
                        // On the external card the temporary file is a document. It is created in
                        // a missing folder after creating the folders, created in an existing
                        // folder if absent, or reused when it already exists.
                        if (task.getGroup().isExternalSdcard()) {
                            // A missing folder is created through the document framework first,
                            // then the file inside it.
                            if (!targetFile.exists()) {
                                createExternalSdcardFolders(targetFile);
                                DocumentFile tmpDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG)
                                    Log.d("AuCloud.java", "executeDownloadFile mimeType:" + mimeType);
                                documentFile = tmpDocumentFile.createFile(mimeType, constTmpFile.getName());
                            } else {
                                // The folder exists but the temporary file does not, so only the
                                // file is created.
                                if (!constTmpFile.exists()) {
                                    String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG)
                                        Log.d("AuCloud.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                    DocumentFile tmpDocumentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());

                                    documentFile = tmpDocumentFile.createFile(mimeType, constTmpFile.getName());
                                } else {
                                    // A temporary file left from an earlier attempt is opened
                                    // again rather than created.
                                    documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                                }
                            }

                            if (DBG)
                                Log.d("AuCloud.java", "executeDownloadFile docFile.getName():" + documentFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
                            // If the created document has a different name, the new temporary path
                            // is saved so the move and later retries use the real file.
                            if (!documentFile.getName().equals(constTmpFile.getName())) {
                                task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath() + File.separator + documentFile.getName());
                                Log.d("AuCloud.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                                // Only the temporary path is saved here; other fields keep their
                                // earlier rows.
                                updateTaskInfo(task);
                            }
                        }
                        else {
                            if (!targetFile.exists())
                                targetFile.mkdirs();
                            // "rw" opens without truncating, and writing starts at offset 0, so an
                            // older temporary file is overwritten from the start.
                            rf = new RandomAccessFile(constTmpFile, "rw");
                        }

                        // The data starts 3 bytes after the header's line index: past the newline
                        // and the following blank CRLF line. The counter starts at that offset.
                        // Example: i2 200 and index_enter 21 mean data begins at byte 224 of the
                        // first chunk.
                        total += i2 + index_enter + 3;
                        if (task.getGroup().isExternalSdcard()) {
                            // The document is opened for read-write through the content resolver,
                            // and the stream writes through its file descriptor.
                            pfd = task.context.getContentResolver()
                                    .openFileDescriptor(documentFile.getUri(), "rw");
                            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
                            bos = new BufferedOutputStream(fileOutputStream);
                            // The rest of the first 4096-byte chunk after the headers is written
                            // first; 32 KiB reads follow.
                            bos.write(buf, i2 + index_enter + 3, iLen - (i2 + index_enter + 3));
                            // A larger buffer for the body reads once the headers are handled.
                            buf = new byte[32768];
                            while ((iLen = in.read(buf, 0, 32768)) > 0) {
                                bos.write(buf, 0, iLen);
                                total += iLen;
                                // Progress is published only up to the declared size, so trailing
                                // boundary bytes never push it past 100%.
                                if (total <= task.taskInfo.size)
                                    publishProgress(total, task.taskInfo.size);
                                // A cancel stops the loop. AsyncTask then calls onCancelled, so
                                // the success value is not used.
                                if (isCancelled()) {
                                    success = true;
                                    break;
                                }
                            }
                        }
                        else {
                            // Internal storage uses the same offsets, written through the
                            // RandomAccessFile.
                            rf.write(buf, i2 + index_enter + 3, iLen - (i2 + index_enter + 3));
                            buf = new byte[32768];
                            while ((iLen = in.read(buf, 0, 32768)) > 0) {
                                rf.write(buf, 0, iLen);
                                total += iLen;
                                if (total <= task.taskInfo.size)
                                    publishProgress(total, task.taskInfo.size);
                                if (isCancelled()) {
                                    success = true;
                                    break;
                                }
                            }
                        }
                        // Reaching here means the stream ended without an exception; onPostExecute
                        // then moves the file into place.
                        success = true;
                    }
                } catch (IOException e) {
                    // An I/O failure is reported as 206 and is retried unless the retry limit is
                    // reached or the network is down.
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 206;
                    errorString = "IOException";
                } catch (Exception e) {
                    Log.e("AuCloud.java", "IOException:" + e.toString());
                    errorCode = 999;
                    errorString = "Exception";
                } finally {
                    // Shuts down the helper and closes every stream and descriptor on all paths,
                    // each close inside its own try.
                    httpHelper.shutDown();
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ioe) {

                        }
                    }
                    if (rf != null) {
                        try {
                            rf.close();
                        } catch (IOException ex) {

                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException ex2) {

                        }
                    }

                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception ex2) {

                        }
                    }
                }
                return success;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                if (task.isCancel() || task.isPause())
                    return;
                curProcess = progress[0];
                task.taskInfo.progress = curProcess;
                // Also written to mCurTask, which after a pause may be a different object from
                // this task; see pause().
                mCurTask.taskInfo.progress = curProcess;
                // Example: a 10 MB file sends a callback about every 4th 32 KiB read, since 3
                // reads give 98,304 bytes and 4 give 131,072.
                if (curProcess - lastProcess > progress[1] * 0.01 || (curProcess - lastProcess > 512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("AuCloud.java", "downloadOperation onCancelled");
                // The counter limits automatic retries in onPostExecute.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("AuCloud.java", "downloadOperation onPostExecute result:" + result);
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("AuCloud.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // Clearing the handle keeps later cancels from touching a finished AsyncTask.
                task.downloadOperation = null;
                if (task.isCancel() || task.isPause())
                    return;

                // True after a full transfer or a clean stream end.
                if (result) {
                    // Success resets the retry budget.
                    task.taskInfo.setTryCounter(0);

                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
                            task.taskInfo.size);

                    // The destination folder may have been removed since the task started, so it
                    // is created again before the move.
                    File dstFile = new File(task.taskInfo.getDstPath());
                    File tmpPath = dstFile.getParentFile();
                    if (!tmpPath.exists())
                        if (task.getGroup().isExternalSdcard())
                            createExternalSdcardFolders(tmpPath);
                        else
                            tmpPath.mkdirs();
                    // The move removes the trailing multipart boundary from the temporary file as
                    // it copies.
                    executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                } else {
                    // Result 0 codes fail at once, delete the partial temporary file, and drop the
                    // group.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);

                        // The temporary file is deleted through the document framework on the
                        // external card, or directly otherwise.
                        File file = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = false;
                        if (task.getGroup().isExternalSdcard()){
                            DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getAbsolutePath());
                            isSuccess = docFile.delete();
                        } else {
                            isSuccess = file.delete();
                        }

                        if (DBG)
                            Log.d("AuCloud.java", "isSuccess:" + isSuccess);

                        // Dropping the group keeps a failure that will not go away from retrying
                        // forever.
                        removeGroupAndStartNewOne(task.getGroup());//stop auto reDownload
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        // Every other failure, for example 206 or a space error 3, counts one more
                        // retry.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG)
                            Log.d("AuCloud.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter +
                                    " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        // The task stops in error when the network is down or after its 101st
                        // consecutive failure, so at most 100 automatic retries happen.
                        if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        } else {
                            // Status 6 without a callback; the resume call that follows moves it
                            // to status 4 and starts it again.
                            task.setStatus(6, false);
                            // Resumes by mCurTask's id, which goes back through executeTask.
                            resume(mCurTask.taskInfo.taskId);
                        }
                    }
                }
            }
        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Moves a finished temporary file to its final name. An existing destination gets the next
     * free name, and the matching selection entry is renamed to match. On success the file is
     * cached, the task renamed and completed, and the next child started; on failure the task ends
     * at status 6 with code 206.
     */
    private void executeMoveTask(AuCloudIOTask task, File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                // The destination arrives as the AsyncTask parameter.
                destFile = params[0];
                // An existing file is never overwritten; getNextAvailableFileName is called until
                // it returns a free name.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    // Repeats until no file exists at the candidate name.
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // Selection entries with this task's file id take the new name, so later
                    // replies report it.
                    MsgObj.FileObj [] files = task.taskInfo.getCopyfile();
                    if (files != null ){
                        for (MsgObj.FileObj file:files) {
                           // Matched by file id, so only the entry for this file is renamed.
                           if (file.getFileId().equals(task.taskInfo.getFileId())) {// update the renamed file name
                               if (DBG) Log.d("AuCloud.java","executeMoveTask equals");
                               file.setFileName(destFile.getName());
                           }
                        }
                        task.taskInfo.setCopyfile(files);
                    }
                }

                // The final path is stored before copying, so cache entries and callbacks use it.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                // Copies everything except the trailing boundary, then deletes the source.
                boolean ret = copyAuCloudFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                // The temporary file is deleted again here; a second delete is harmless if the
                // copy already removed it.
                if (ret) {
                    try {
                        boolean isDeleted;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile originFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                            isDeleted = originFile.delete();
                        } else {
                            isDeleted = oriFile.delete();
                        }
                        if(DBG) Log.d("AuCloud.java", "executeMoveTask isDelete:"+isDeleted);
                    } catch(Exception e) {
                        //do nothing
                    }
                    ret = true;
                } else {
                    // A failed copy is reported as 206 and the temporary file is kept for another
                    // attempt.
                    errorCode = 206;
                    errorString = "copy error!";
                    ret = false;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // Pause or cancel during the move drops its result.
                if (!task.isCancel() && !task.isPause()) {
                    if (DBG) Log.d("AuCloud.java", "executeMoveTask result:" + result);
                    if (result) {
                        // The finished file is recorded in the cache under its final path, so
                        // later downloads of the same version can copy or verify it instead of
                        // fetching it.
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getFileId(),
                                task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                        // The visible name follows any rename made to avoid a clash.
                        task.taskInfo.setFileName(destFile.getName());
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        // The group stays, so a later resume or retry can try again.
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies the source minus its last fileBoundaryLen bytes, then deletes the source. The
     * external card goes through documents, opened with "rwt" so the target is truncated; other
     * storage goes through plain file streams. Any exception returns false.
     */
    private boolean copyAuCloudFile(File sourceFile, File targetFile, Context mContext, boolean isTargetExternalSdcard) {
        boolean ret = false;
        BufferedInputStream sourceStream = null;
        BufferedOutputStream targetStream = null;
        ParcelFileDescriptor pfdSource = null;
        ParcelFileDescriptor pfdDestination = null;
        try {
            // length of the trailing multipart boundary that is stripped from the copy
            int fileBoundaryLen = "\r\n".length() * 2 + "--".length() * 2 + "__boundary_au_smart_cloud__".length();
            // Example: fileBoundaryLen is 4 + 4 + 27 = 35, so a 1,000,035-byte temporary file
            // becomes a 1,000,000-byte result. A source shorter than 35 bytes produces an empty
            // target.
            long len = sourceFile.length();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + targetFile.length());
            // Both ends go through the document framework when the target is on the external card.
            if (isTargetExternalSdcard) {
                DocumentFile document = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(sourceFile.getAbsolutePath());
                pfdSource = mContext.getContentResolver().openFileDescriptor(document.getUri(), "rw");
                sourceStream = new BufferedInputStream(new FileInputStream(pfdSource.getFileDescriptor()));

                File targetDirectory = targetFile.getParentFile();
                DocumentFile targetDocument = null;
                if (!targetDirectory.exists()) {
                    createExternalSdcardFolders(targetDirectory);
                    DocumentFile targetDocDirectory = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetDirectory.getAbsolutePath());
                    String extension = FileUtility.getMimeType(targetFile.getName());
                    if (DBG) Log.d("AuCloud.java", "copyAuCloudFile mimeType:"+extension);
                    targetDocument = targetDocDirectory.createFile(extension, targetFile.getName());
                } else {
                    if (!targetFile.exists()) {
                        String extension = FileUtility.getMimeType(targetFile.getName());
                        if (DBG) Log.d("AuCloud.java", "copyAuCloudFile createFile mimeType:"+extension);
                        DocumentFile targetDocDirectory = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetDirectory.getAbsolutePath());
                        targetDocument = targetDocDirectory.createFile(extension, targetFile.getName());
                    } else {
                        targetDocument = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());
                    }
                }
                // "rwt" truncates an existing target so no old bytes remain after the shorter
                // copy.
                pfdDestination = mContext.getContentResolver().openFileDescriptor(targetDocument.getUri(), "rwt");
                targetStream = new BufferedOutputStream(new FileOutputStream(pfdDestination.getFileDescriptor()));
            } else {
                // Internal storage: FileOutputStream truncates the target.
                sourceStream = new BufferedInputStream(new FileInputStream(sourceFile));
                targetStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            }

            //read source stream to targetStream
            byte[] buffer = new byte[8192];
            int c;
            long totalWriteLen = 0;
            while ((c = sourceStream.read(buffer)) != -1) {
                totalWriteLen += c;
                // Once the running total comes within fileBoundaryLen of the end, only the part of
                // the chunk before the boundary is written.
                if (totalWriteLen + fileBoundaryLen > len) {
                    // diff is how much of this chunk belongs to the boundary. If the boundary
                    // crossed into an earlier chunk, diff reaches c or more and nothing is
                    // written.
                    int diff = (int) (totalWriteLen + fileBoundaryLen - len);
                    if (DBG) Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
                    // This guard lets chunks made entirely of boundary bytes write nothing.
                    if (c - diff > 0) {
                        targetStream.write(buffer, 0, c - diff);
                    }
                } else {
                    targetStream.write(buffer, 0, c);
                }
            }
            targetStream.flush();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + targetFile.length());
            // The source is removed right after a successful copy; its delete result is only
            // logged.
            boolean delete = sourceFile.delete();
            if (DBG) Log.d("AuCloud.java", "copyFile isSuccess:" + delete);
            ret = true;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException:" + e.toString());
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception:" + e.toString());
        } finally {
            //close streams
            try {
                if(sourceStream != null){
                    try {
                        sourceStream.close();
                    } catch (Exception e) {
                        //ignore here
                    }
                }
                if (targetStream != null) {
                    try {
                        targetStream.close();
                    } catch (Exception e) {
                        //ignore here
                    }
                }
                if (pfdSource != null) {
                    try {
                        pfdSource.close();
                    } catch (Exception e) {
                        //ignore here
                    }
                }
                if (pfdDestination != null) {
                    try {
                        pfdDestination.close();
                    } catch (Exception e) {
                        //ignore here
                    }

                }
            } catch (Exception e) {
                //ignore here
            }
        }
        return ret;
    }

    /**
     * Copies a cached file to the destination. It checks free space in KiB, picks the next free
     * name if the destination exists, creates the target document on the external card, and
     * streams the data while publishing progress. Codes: 3 for space, 104 for file not found, 206
     * for other I/O, 999 for anything else.
     */
    private void executeCopyTask(final AuCloudIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private volatile String errorString;
            private volatile int errorCode;
            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected Boolean doInBackground(Void... args) {
                boolean result = false;
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                // File length shifted by 10 gives KiB; a missing cache file has length 0.
                long fileSize = (srcFile != null ? (srcFile.length() >> 10) : 0);
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);
                // Example: a 5,000,000-byte cache file needs 4882 KiB free, or the copy stops with
                // code 3.
                if(fileSize > availSize) {
                    Log.e("AuCloud.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }else {
                // Never overwrites: getNextAvailableFileName is called until a free name is found.
                if(dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeCopyTask dstFile.getName():"+dstFile.getName());
                    // Selection entries with the same file id take the new name.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null) {
                        for (MsgObj.FileObj copyfile : copyFileObj) {
                            if (copyfile.getFileId().equals(task.taskInfo.getFileId())) {
                                if(DBG) Log.d("AuCloud.java", "executeCopyTask equals");
                                copyfile.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }
                
                // Path and name are updated before copying, so callbacks and the cache see the
                // final ones.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                DocumentFile targetDoc = null;
                File dstParentFile = dstFile.getParentFile();
                // On the external card the target document is created in a missing folder, created
                // in an existing folder, or reused if present. Errors here are only logged, and a
                // null document then fails at openFileDescriptor.
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if(!dstParentFile.exists()) {
                            createExternalSdcardFolders(dstParentFile);
                            DocumentFile parentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstParentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("AuCloud.java", "executeCopyTask mimeType:"+mimeType);
                            targetDoc = parentDoc.createFile(mimeType, dstFile.getName());
                        }else if(!dstFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("AuCloud.java", "executeCopyTask createFile mimeType:"+mimeType);
                            DocumentFile parentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstParentFile.getAbsolutePath());
                            targetDoc = parentDoc.createFile(mimeType, dstFile.getName());
                        }else {
                            targetDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }
                        if(DBG) Log.d("AuCloud.java", "executeCopyTask docFile.getName():"+targetDoc.getName()+", dstFile.getName():"+dstFile.getName());
                        
                        // If the document framework gave the file a different name, the
                        // destination path follows it and the task row is updated.
                        if(!targetDoc.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + targetDoc.getName());
                            Log.d("AuCloud.java", "dstPath change to: "+task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("AuCloud.java", "executeCopyTask Exception:"+e.toString());
                    }
                } else {
                    // On internal storage the parent folders are made; FileOutputStream creates
                    // the file.
                    dstParentFile.mkdirs();
                }
                
                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                ParcelFileDescriptor pfd = null;
                try {
                    inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                    
                    if(task.getGroup().isExternalSdcard()) {
                        // "rwt" truncates an existing document before writing.
                        pfd = task.context.getContentResolver().openFileDescriptor(targetDoc.getUri(), "rwt");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    }else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }
                    byte[] b = new byte[1024*32];
                    int len;
                    long process = 0;
                    long totalSize = srcFile.length();
                    // Each 32 KiB chunk is written and reported.
                    while((len = inBuff.read(b)) != -1) {
                        // A cancel stops before the next write, leaving a partial target.
                        if(isCancelled()) break;
                        outBuff.write(b, 0, len);
                        process += len;
                        publishProgress(process, totalSize);
                    }
                    outBuff.flush();
                    result = true;
                }catch(FileNotFoundException e) {
                    Log.e("AuCloud.java", e.toString());
                    // A missing cache or target file is reported as 104.
                    errorCode = 104;
                    errorString = e.getMessage();
                }catch(IOException e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                }catch(Exception e) {
                    Log.e("AuCloud.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }finally {
                    if(inBuff != null) {
                        try {
                            inBuff.close();
                        }catch(Exception e) {}
                    }
                    if(outBuff != null) {
                        try {
                            outBuff.close();
                        }catch(Exception e) {}
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch(Exception e) {}
                    }
                }
                }
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if(!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    if(DBG) Log.d("AuCloud.java", "executeCopyTask curProcess:"+curProcess+" values[1]:"+values[1]);
                    task.taskInfo.progress = curProcess;
                    // Same throttle as the other transfers: more than 1% of the total or more than
                    // 512 KiB since the last callback.
                    if(((curProcess - lastProcess) > values[1]*0.01) || ((curProcess - lastProcess) > 1024*512) ) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }
            
            @Override
            protected void onPostExecute(Boolean isCopied) {
                if(DBG) {
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  cachePath = " + cachePath);
                    Log.d("AuCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("AuCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;
                // Pause or cancel during the copy drops its result.
                if(!task.isCancel() && !task.isPause()) {
                    if(isCopied) {
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    }else {
                        // A failed copy leaves the task at status 6 in its group for a later
                        // retry.
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
            
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * When the network comes back, a current task that is idle (not cancelled, paused, running or
     * waiting for permission) is started again. Its retry counter is reset first, so downloads get
     * a fresh budget.
     */
    @Override
    void onNetworkConnection() {
        // Posted to the main thread, where mCurTask and the queues are changed.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // A task waiting for the permission dialog is not started over it.
                if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                    // Gives the download path another 100 automatic retries.
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }
    
    /**
     * Drops queued groups whose account no longer exists. With no AuCloud account at all, the
     * current task is cancelled and every group is removed. Otherwise only groups whose account
     * name is missing are removed, and a new head starts if the current task was among them.
     * Exceptions are only logged.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType("com.teltario.account.aucloud");
            int groupSize = mTaskInfoGroupsList.size();
            int onlyWifiGroupSize = mOnlyWifiGroupsList.size();
            boolean isStartNewTask = false;
            // No account of the type is left, so every group goes.
            if (accounts.length == 0) {
                if ( groupSize > 0 || onlyWifiGroupSize > 0) {
                    // The current task is cancelled once, and a download's temporary file is
                    // deleted.
                    if(mCurTask != null) {
                        mCurTask.cancel();
                        // Task type 0 means a download, which is the only kind with a temporary
                        // file here.
                        if(mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isDelete = file.delete();
                            if(DBG) Log.d("AuCloud.java", "isSuccess:"+isDelete);
                        }
                    }
                    // Each removed group's current task is announced with status 2 before the
                    // group is removed.
                    if (groupSize > 0) {
                        TaskInfoGroup group = null;
                        // Walking from the end keeps the indexes still to be visited valid while
                        // groups are removed.
                        for (int i = groupSize - 1; i >= 0; i--) {
                            group = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                    if (onlyWifiGroupSize > 0) {
                        TaskInfoGroup group = null;
                        for (int i = onlyWifiGroupSize - 1; i >= 0; i--) {
                            group = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                }
            } else {
                // Some accounts remain, so each group is kept or removed by its account name.
                if (groupSize > 0) {
                    AuCloudTaskInfoGroup group = null;
                    for (int i = groupSize - 1; i >= 0; i--) {
                        group = mTaskInfoGroupsList.get(i);
                        String groupAN = group.getAccountName();
                        // A group whose account still exists is kept.
                        if (isContainsAccountName(accounts, groupAN)) {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount contains accountName:"+groupAN);
                        }else {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+groupAN);
                            // Compared by account name, so the current task is cancelled when its
                            // account is the one being removed.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAN)) {
                                isStartNewTask = true;
                                if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isDelete = file.delete();
                                    if(DBG) Log.d("AuCloud.java", "isSuccess:"+isDelete);
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                }
                
                if (onlyWifiGroupSize > 0) {
                    AuCloudTaskInfoGroup group = null;
                    for (int i = onlyWifiGroupSize - 1; i >= 0; i--) {
                        group = mOnlyWifiGroupsList.get(i);
                        String groupAN = group.getAccountName();
                        if (isContainsAccountName(accounts, groupAN)) {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount contains accountName:"+groupAN);
                        }else {
                            if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+groupAN);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(groupAN)) {
                                isStartNewTask = true;
                                if(DBG) Log.d("AuCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if(mCurTask.taskInfo.getTaskType() == 0) {
                                    File file = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isDelete = file.delete();
                                    if(DBG) Log.d("AuCloud.java", "isSuccess:"+isDelete);
                                }
                            }
                            sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup((AuCloudTaskInfoGroup) group);
                        }
                    }
                }
                // A new head starts only when the current task was cancelled here, normal queue
                // first.
                if (isStartNewTask) {
                    AuCloudTaskInfoGroup newGroup = null;
                    // The normal queue is preferred, then the Wi-Fi queue.
                    if (mTaskInfoGroupsList.size() > 0) {
                        newGroup = mTaskInfoGroupsList.get(0);
                    } else if (mOnlyWifiGroupsList.size() > 0) {
                        newGroup = mOnlyWifiGroupsList.get(0);
                    }
                    if (newGroup != null) {
                        mCurTask = new AuCloudIOTask(newGroup.getContext(), (AuCloudTaskInfo)newGroup.currentTask());
                        // A paused head becomes current without starting; no toast is shown.
                        if(!mCurTask.isPause()) executeTask(mCurTask, false);
                    } else {
                        mCurTask = null;
                    }
                }
            }
        }catch(Exception e) {
            Log.e("AuCloud.java", "cancelAllTaskByLoginAccount Exception:"+e.toString());
        }
    }
    
    /**
     * Exact, case-sensitive match of the group's account name against each account. groupAN must
     * not be null, because equals is called on it.
     */
    private boolean isContainsAccountName(Account[] accounts, String groupAN) {
        int accountsLength = accounts.length;
        boolean isContains = false;
        for (int  i = 0; i < accountsLength; i++ ) {
            // Stops at the first match.
            if (groupAN.equals(accounts[i].name)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }	
	
	/**
	 * Removes queued groups whose local file is on a removed card. A download is checked by its
	 * destination and an upload by its source. Matching groups are announced with status 2 and
	 * removed, and the current task is cancelled with its temporary file deleted. A new head then
	 * starts if the current task was removed.
	 */
	@Override    
	void onSdcardRemoved (Context context,ArrayList<String> mRemovedSdcardList) {
		boolean isStartNewTask = false;
		int i;
		String destPath="";
		AuCloudTaskInfoGroup curGroup;
		File file;
		boolean isSuccess;
		
		if(DBG)
		{
			Log.d("AuCloud.java","----- [onSdcardRemoved] start ------");
			Log.d("AuCloud.java","mRemovedSdcardList.size:" + mRemovedSdcardList.size());
			
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask uuid = " + mCurTask.getGroup().getUuid());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}	
		
		// Walking backwards keeps unvisited indexes valid while groups are removed.
		if(mTaskInfoGroupsList.size()>0){
			// Only the current task of each group is tested, so one path stands for the whole
			// group.
			for(i=mTaskInfoGroupsList.size()-1;i>=0;i--){
				curGroup = mTaskInfoGroupsList.get(i);
				// task type 0: download, the local file is the destination
				if(curGroup.currentTask().getTaskType() == 0){
                    // A download's local path is its destination; any other type uses its source.
                    destPath = curGroup.currentTask().dstPath;
				}else{
					destPath = curGroup.currentTask().srcPath;
				}
				
				// isRemoveGroup decides whether the path lies on one of the removed cards.
				if(isRemoveGroup(mRemovedSdcardList,destPath)){
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					// Matched by group id; only the group holding the current task stops a running
					// transfer.
					if(mCurTask !=null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("AuCloud.java","onSdcardRemoved remove mCurTask");
						isStartNewTask = true;
						mCurTask.cancel();
							
						// Only downloads have a temporary file to clean up.
						if(mCurTask.taskInfo.getTaskType() == 0){
							file = new File(mCurTask.taskInfo.getTmpPath());
							isSuccess = file.delete();
							if(DBG) Log.d("AuCloud.java","isSuccess:"+isSuccess);	
						} 
					}
					//notify the app for this task cancelled
						
					sendOnTaskStateChanged(curGroup.currentTask(), 2);


					//remove this group
					removeGroup(curGroup);						
				}else{
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved not contains destPath:"+destPath);
				}
					
			}
		}
		
		// The Wi-Fi queue is checked with the same rules after the normal queue.
		if(mOnlyWifiGroupsList.size()>0){
			for(i=mOnlyWifiGroupsList.size()-1;i>=0;i--){
				curGroup = mOnlyWifiGroupsList.get(i);
				if(curGroup.currentTask().getTaskType() == 0){
                    destPath = curGroup.currentTask().dstPath;
				}else{
					destPath = curGroup.currentTask().srcPath;
				}
				
				if(isRemoveGroup(mRemovedSdcardList,destPath)){
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					
					if(mCurTask !=null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("AuCloud.java","onSdcardRemoved remove mCurTask");
						isStartNewTask = true;
						mCurTask.cancel();
							
						if(mCurTask.taskInfo.getTaskType() == 0){
							file = new File(mCurTask.taskInfo.getTmpPath());
							isSuccess = file.delete();
							if(DBG) Log.d("AuCloud.java","isSuccess:"+isSuccess);	
						} 
					}
					//notify the app for this task cancelled
						
					sendOnTaskStateChanged(curGroup.currentTask(), 2);


					//remove this group
					removeGroup(curGroup);						
				}else{
					if(DBG)Log.d("AuCloud.java","onSdcardRemoved not contains destPath:"+destPath);
				}
					
			}
		}
		
		if(DBG){
			Log.d("AuCloud.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
					+ "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() +" isStartNewTask:"+isStartNewTask);
		}
		
		//start any task?
		if(mTaskInfoGroupsList.size() > 0){
			// A new head starts only if the current task was removed; otherwise the current task
			// keeps running.
			if (isStartNewTask){
				AuCloudTaskInfoGroup group = mTaskInfoGroupsList.get(0);
				
				mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo)group.currentTask());
				
				if(DBG)Log.d("AuCloud.java","  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG)Log.d("AuCloud.java","  task status = " + mCurTask.taskInfo.getStatus());
					
				if(!mCurTask.isPause()) executeTask(mCurTask, false);
			}else{
				if(DBG)Log.d("AuCloud.java","don't need to start new task!");
			}				
		}else if(mOnlyWifiGroupsList.size() > 0){
			if (isStartNewTask){
				AuCloudTaskInfoGroup group = mOnlyWifiGroupsList.get(0);
				
				mCurTask = new AuCloudIOTask(group.getContext(), (AuCloudTaskInfo)group.currentTask());
				
				if(DBG)Log.d("AuCloud.java","  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG)Log.d("AuCloud.java","  task status = " + mCurTask.taskInfo.getStatus());
					
				if(!mCurTask.isPause()) executeTask(mCurTask, false);
			}else{
				if(DBG)Log.d("AuCloud.java","don't need to start new task!");
			}
		}else{
			// Both queues are empty, so no task is current, whether or not one was cancelled here.
			mCurTask = null;
		}
		if(DBG)Log.d("AuCloud.java","----- [onSdcardRemoved] end ------");
	}
	
	/**
	 * Cancels by task id. Every child of every group is searched, normal queue first. The first
	 * match announces status 2 for that child and removes its whole group. If that group holds the
	 * current task, the task is also cancelled and the next group started; otherwise the group is
	 * just removed.
	 */
	@Override
	void cancel(String taskId) {
		int i,j;
		TaskInfoGroup curGroup;
		boolean bFound;
        File file;
        boolean isSuccess;
			
		if(DBG)
		{
			Log.d("AuCloud.java","----- [cancel] start ------");
			Log.d("AuCloud.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}
		
		bFound = false;
		// An empty or null id skips the search, and nothing changes.
		if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {			
			for(i = 0; i < mTaskInfoGroupsList.size(); ++i) {
				curGroup = mTaskInfoGroupsList.get(i);
				
				// All children are searched, so cancelling any task in a group removes the whole
				// group.
				for(j = 0; j < curGroup.getCount(); ++j) {
					if(DBG)Log.d("AuCloud.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
					if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());					
					// Task ids are compared exactly.
					if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
						if(DBG)Log.d("AuCloud.java","cancel notify cancel action");
						// The matching child, not the group's current task, is reported as
						// cancelled.
						sendOnTaskStateChanged(curGroup.getChildAt(j), 2);		
						bFound = true;
						break;
					}
				}
				
				if(bFound) {
					if(DBG)Log.d("AuCloud.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
					
					// Matched by group id; only then is a running transfer stopped.
					if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						   if(DBG) Log.d("AuCloud.java","cancel removeGroupAndStartNewOne");
						   if(mCurTask != null)
						   {
							   mCurTask.cancel();
							   if(mCurTask.taskInfo.getTaskType() == 0){
								   file = new File(mCurTask.taskInfo.getTmpPath());
								   isSuccess = file.delete();
								   if(DBG) Log.d("AuCloud.java","isSuccess:"+isSuccess);	
							   } 
						   }
						   // Deletes the group's rows and starts the next group.
						   removeGroupAndStartNewOne((AuCloudTaskInfoGroup)curGroup);
					}else{
						   if(DBG)Log.d("AuCloud.java","cancel removeGroup");
						   // A group that is not current is removed without starting anything.
						   removeGroup((AuCloudTaskInfoGroup)curGroup);
					}
					
					// Only the first matching group is handled.
					break;
				} else {
					if(DBG)Log.d("AuCloud.java","  bFound == false");
				}
			}
		}
		
		// The Wi-Fi queue is searched only if the normal queue had no match.
		if(!bFound)
		{			
			if(mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for(i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
					curGroup = mOnlyWifiGroupsList.get(i);
					
					for(j = 0; j < curGroup.getCount(); ++j) {
						if(DBG)Log.d("AuCloud.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());						
						if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
							if(DBG) Log.d("AuCloud.java","cancel notify cancel action");
							sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
						
							bFound = true;
							break;
						}
					}
					
					if(bFound) {
						if(DBG)Log.d("AuCloud.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
						
						if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
							if(DBG)Log.d("AuCloud.java","cancel removeGroupAndStartNewOne");
							if(mCurTask != null)
							{
								mCurTask.cancel();
								if(mCurTask.taskInfo.getTaskType() == 0){
								    file = new File(mCurTask.taskInfo.getTmpPath());
								    isSuccess = file.delete();
									if(DBG)Log.d("AuCloud.java","isSuccess:"+isSuccess);	
							    }
							}							
							removeGroupAndStartNewOne((AuCloudTaskInfoGroup)curGroup);
						}else{
							if(DBG)Log.d("AuCloud.java","cancel removeGroup");
							removeGroup((AuCloudTaskInfoGroup)curGroup);
						}
							
						break;
					} else {
						if(DBG)Log.d("AuCloud.java","  bFound == false");
					}
				}
			}
		}
		if(DBG)Log.d("AuCloud.java","----- [cancel] end ------");
	}	
	
	/**
	 * Pauses by task id. A matching current task that is not paused is paused outright, which
	 * stops its AsyncTasks and sets status 3. Otherwise the group holding the id has its current
	 * task set to status 3 without a callback, so it will not start when it reaches the head.
	 */
	@Override
	void pause(String taskId) {
		boolean bFound;
		int i,j;
		AuCloudIOTask mTask;
		TaskInfoGroup curGroup;

		if(DBG)
		{
			Log.d("AuCloud.java","----- [pause] start ------");
			Log.d("AuCloud.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}
			
		// Only an unpaused current task goes through the full pause.
		if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause())
		{
			if(DBG)Log.d("AuCloud.java"," @@ found @@ ");
			
			// Cancels the live stage and sets status 3 with a callback.
			mCurTask.pause();
				
			// Downloads switch to a copy of their task data, so callbacks from the cancelled
			// stage, which still hold the old object, only ever see status 3.
			if(mCurTask.isDownLoadTask())
			{					
				// The copy keeps the status, progress and paths, so a resume continues from the
				// same state.
				AuCloudTaskInfo taskInfo = (AuCloudTaskInfo)mCurTask.taskInfo.clone();						
				// The copy replaces the original at the group's progress index, so the group and
				// mCurTask share the new object.
				mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
				
				// A new wrapper around the copy starts with no AsyncTask handles.
				mCurTask = new AuCloudIOTask(mCurTask.context, taskInfo);
			}
		}else {		
			// Not the current task: the group holding the id is found, normal queue first.
			bFound = false;
			if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for(i = 0; i < mTaskInfoGroupsList.size(); ++i) {
					curGroup = mTaskInfoGroupsList.get(i);

					for(j = 0; j < curGroup.getCount(); ++j) {
						if(DBG)Log.d("AuCloud.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
						if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							bFound = true;
							break;
						}
					}
					if(bFound) {
						if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
						
						// The group's current task is paused, whichever child matched.
						mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
						// status 3: paused
						mTask.setStatus(3, false);
						break;
					} else {
						if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
					}
				}
			}
			
			//if not found
			if(bFound == false) {
				// Searched only when no normal group matched.
				if(mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0)	{
					for(i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
						curGroup = mOnlyWifiGroupsList.get(i);

						for(j = 0; j < curGroup.getCount(); ++j) {
							if(DBG)Log.d("AuCloud.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
							
							if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}
						if(bFound) {
							if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
			
							// Same quiet pause for a Wi-Fi group's current task.
							mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
							mTask.setStatus(3, false);
							break;							
						} else {
							if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
						}
					}
				}
			}			
		}
		
		if(DBG)Log.d("AuCloud.java","----- [pause] end ------");
	}
	
	/**
	 * Resumes by task id. A matching current task that is neither cancelled nor running moves to
	 * status 4 and starts at once, with a toast if Wi-Fi is missing. Otherwise the group holding
	 * the id has its current task set to status 4 without a callback, and it runs when it reaches
	 * the head.
	 */
	@Override
	void resume(String taskId) {
		boolean bFound;
		AuCloudIOTask mTask;
		TaskInfoGroup curGroup;
		int i,j;

		if(DBG)
		{
			Log.d("AuCloud.java","----- [resume] start ------");
			Log.d("AuCloud.java","  taskId = " + taskId);
			if(mCurTask != null){
				Log.d("AuCloud.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("AuCloud.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("AuCloud.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("AuCloud.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			}else{
				Log.d("AuCloud.java","  mCurTask = null");
			}
		}
			
		// A running or cancelled current task is not started again.
		if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) &&
				!mCurTask.isCancel() && !mCurTask.isRunning())
		{
            // Status 4 is saved and announced before the transfer starts.
            mCurTask.resume();
			// Goes through executeTask, so Wi-Fi-only groups still need Wi-Fi.
			executeTask(mCurTask, true);
		}else {		
			bFound = false;
			if(mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for(i = 0; i < mTaskInfoGroupsList.size(); ++i) {
					curGroup = mTaskInfoGroupsList.get(i);
				
					for(j = 0; j < curGroup.getCount(); ++j) {
						if(DBG)Log.d("AuCloud.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
						if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
						
						if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
							bFound = true;
							break;
						}
					}
					if(bFound) {
						if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
				
						// The group's current task, not necessarily the matching child, is marked
						// resumed.
						mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
						// With status 4 instead of 3, isPause no longer blocks the task once it
						// becomes current.
						mTask.setStatus(4, false);
						break;
					} else {
						if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
					}
				}
			}
			
			//if not found
			if(bFound == false) {
				if(mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
					for(i = 0; i < mOnlyWifiGroupsList.size(); ++i) {
						curGroup = mOnlyWifiGroupsList.get(i);
					
						for(j = 0; j < curGroup.getCount(); ++j) {
							if(DBG)Log.d("AuCloud.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
							if(DBG)Log.d("AuCloud.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
							
							if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}
						if(bFound) {
							if(DBG)Log.d("AuCloud.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());					   
			
							mTask = new AuCloudIOTask(curGroup.getContext(), (AuCloudTaskInfo)curGroup.currentTask());
							mTask.setStatus(4, false);
							break;							
						} else {
							if(DBG)Log.d("AuCloud.java","  bFound == false  @@ not found @@ ");
						}
					}
				}
			}
		
		}

		if(DBG) Log.d("AuCloud.java" ,"----- [resume] end ------");
	}
	
	/**
	 * Saves task_state for the task's row. For status 6 or 3 it also saves progress and upload
	 * URL, so the transfer can continue after a restart. The value written is taskInfo.status;
	 * newStatus appears only in the log.
	 */
	private void updateTaskStatus(AuCloudIOTask task, int newStatus)
	{
		if(mDBProvider != null) {
			String where = "(task_id = ?)";
			String []whereArgs = new String[1];
			whereArgs[0] = task.taskInfo.getTaskId();
		
			ContentValues cv = new ContentValues();
			// Reads the status already stored on the task; setStatus changes it before queuing
			// this call.
			cv.put("task_state", task.taskInfo.status);
			if(DBG)Log.d("AuCloud.java","updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);	
			// progress and upload url are kept so that the transfer can be resumed
			if(task.taskInfo.status == 6 || task.taskInfo.status == 3)
			{
				if(DBG)Log.d("AuCloud.java","updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);	
				cv.put("task_progress", task.taskInfo.progress);
				cv.put("task_upload_url", task.taskInfo.uploadUrl); 
			}

			// Runs on mAddTaskExecutor through setStatus; a count of 0 means the row is missing
			// and is only logged.
			int count = mDBProvider.update("aucloud_resume_table", cv, where, whereArgs); 
		
			if(count == 0) Log.e("AuCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
		}
	}

    /**
     * Saves only file_tmp_path for the task's row, on mAddTaskExecutor, so a restored download
     * reopens the temporary file the document framework actually created.
     */
    private void updateTaskInfo(final AuCloudIOTask task) {
		mAddTaskExecutor.execute(new Runnable(){
			public void run() {
				if (mDBProvider == null) {
                    return;
                }

                //get select condition
                String whereClause = "(task_id = ?)";
                String[] whereArgs = {task.taskInfo.getTaskId()};

                //get insert content value
                ContentValues values = new ContentValues();
                // The path is read when the Runnable runs, so a later change before then is the
                // one saved.
                values.put("file_tmp_path", task.taskInfo.tmpPath);

                //update data to DB
                int d = mDBProvider.update("aucloud_resume_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("AuCloud.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
                }
			}});
    }

    /**
     * Inserts or updates one row keyed by group_uuid with the token, total size, app, net type,
     * account and external-card flag. Called on mAddTaskExecutor after writeTaskToDB.
     */
    private void writeGroupToDB(AuCloudTaskInfoGroup group) {
        if (DBG) Log.d("AuCloud.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {
            //check group uuid is exist
            boolean hasExit = false;

            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = {group.getUuid()};
            // The query only tests whether a row exists; the cursor is closed right away.
            Cursor cur = mDBProvider.query("aucloud_task_group_table", ConstantValue.COLS_AUCLOUD_TASK_GROUP, whereClause, whereArgs, null, null, null);
    	    if (cur != null) {
    			if (cur.moveToNext()) {
    				hasExit = true;
    			}
    		}
    	    
    	    if (cur != null) {
                cur.close();
            }

            //get insert content value
            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());

            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            values.put("group_externa_sdcard", ((group.isExternalSdcard() == true) ? 1 : 0));

            if (DBG) Log.d("AuCloud.java", "  group.getId()    =" + group.getUuid());
            if (DBG) Log.d("AuCloud.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG) Log.d("AuCloud.java", "  group.getAppName() =" + group.getAppName());
            if (DBG) Log.d("AuCloud.java", "  group.getAppType() =" + group.getAppType());
            if (DBG) Log.d("AuCloud.java", "  group.getNetType() =" + group.getNetType());
            if (DBG) Log.d("AuCloud.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            // A missing row is inserted; an existing row is updated with the same values.
            if (!hasExit) {
                //insert group to DB
                long ret = mDBProvider.insert("aucloud_task_group_table", values);
                if (ret < 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                //update group to DB
                int d = mDBProvider.update("aucloud_task_group_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("AuCloud.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        
        if (DBG) Log.d("AuCloud.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one resume row per child through a single writable database. The first failed insert
     * stops the loop, leaving earlier rows in place. A group with no children writes nothing.
     */
    private void writeTaskToDB(AuCloudTaskInfoGroup group) {
        if (mDBProvider != null) {
            // One writable database is reused for every insert of the group.
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }

            // Children are written in group order, which is the order readTaskFromDB reads them
            // back.
            for (int i = 0; i < group.getCount(); i++) {
                AuCloudTaskInfo taskInfo = (AuCloudTaskInfo) group.getChildAt(i);

                //get insert content value
                ContentValues values = new ContentValues();
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);

                values.put("task_type", taskInfo.taskType);
                values.put("directory", ((taskInfo.isDirectory == true) ? 1 : 0));

                values.put("file_scr_path", taskInfo.srcPath);
                values.put("file_tmp_path", taskInfo.tmpPath);
                values.put("file_parent_path", taskInfo.parentPath);

                values.put("file_size", taskInfo.size);
                values.put("file_name", taskInfo.fileName);
                values.put("file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_upload_url", taskInfo.uploadUrl);
                values.put("file_dst_path", taskInfo.dstPath);

                //insert to DB
                long ret = mDBProvider.insert(db, "aucloud_resume_table", values);
                // A negative row id from insert marks failure, and the remaining children are
                // skipped.
                if (ret < 0) {
                    Log.e("AuCloud.java", "insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes a group row by its _id. Used for invalid rows whose uuid may be missing and so
     * cannot be matched by uuid.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            String[] whereArgs = {"" + id};

            int lines = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
            if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes the group row with this uuid; the count is only logged.
     */
    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = {groupId};

            int lines = mDBProvider.delete("aucloud_task_group_table", whereClause, whereArgs);
            if (DBG) Log.d("AuCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every resume row that belongs to the group.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG) Log.d("AuCloud.java", "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = {groupId};

            int lines = mDBProvider.delete("aucloud_resume_table", whereClause, whereArgs);
            if (DBG) Log.d("AuCloud.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Reads every group row and rebuilds valid groups with their tasks. Rows without uuid or
     * token, and groups that end up with no tasks, including ones holding a cancelled task, are
     * deleted after the cursor is done. Returns the valid groups in query order.
     */
    private ArrayList<AuCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<AuCloudTaskInfoGroup> taskInfoGroups = new ArrayList<AuCloudTaskInfoGroup>();
        if (mDBProvider != null) {
            // Column indexes below follow the order of ConstantValue.COLS_AUCLOUD_TASK_GROUP: _id,
            // uuid, token, size, app name, app type, net type, account and external flag.
            Cursor cur = mDBProvider.query("aucloud_task_group_table", ConstantValue.COLS_AUCLOUD_TASK_GROUP, null, null, null, null, null);

            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

            if (cur != null) {
                while (cur.moveToNext()) {
                    // _id is kept so invalid rows can be deleted even when their uuid is missing.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);

                    long totalFileSize = cur.getLong(3);
                    String appName = cur.getString(4);
                    int appType = cur.getInt(5);
                    int netType = cur.getInt(6);
                    String accountName = cur.getString(7);
                    // 1 means the group writes to the external card through documents; any other
                    // value means plain files.
                    boolean isExternalSdcard = (cur.getInt(8) == 1) ? true : false;

                    // Without a uuid or token the group can neither find its tasks nor authorize
                    // requests, so it is marked for deletion.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    // Restored groups keep their saved uuid and token.
                    AuCloudTaskInfoGroup newGroup = new AuCloudTaskInfoGroup(context, uuid, token);

                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(isExternalSdcard);
                    // read task list for this group
                    readTaskFromDB(newGroup);

                    // No tasks, or a cancelled task found, means the group row and any leftover
                    // task rows are deleted.
                    if (newGroup.getCount() <= 0) {
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("AuCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    } else {
                        // insert the newGroup
                        taskInfoGroups.add(newGroup);
                    }
                }
                
                if (cur != null) {
                    cur.close();
                }
            }

            if (DBG) Log.d("AuCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            // remove the invalid GroupInfo
            if (invalidGroupIds.size() > 0) {
                // Deletion happens after the cursor loop ends.
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);

                    if (DBG) Log.d("AuCloud.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
                    // Deleted by _id, because the uuid may be the reason the row is invalid.
                    removeGroupFomeDbByID(id);
                    // Task rows can only be matched by uuid, so they are skipped when it is
                    // missing.
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }

    /**
     * Adds the group's saved task rows to it and rebuilds its progress. progressIndex counts rows
     * at status 5, and progressSize adds up their file sizes. Any row at status 2 empties the
     * group and stops, and the caller then deletes it.
     */
    private void readTaskFromDB(AuCloudTaskInfoGroup group) {
        // A missing provider, group or uuid leaves the group empty.
        if (mDBProvider == null || group == null || group.getUuid() == null || group.getUuid().length() <= 0) {
        	return;
        }
        // Example: rows at status 5, 5 and 1 whose two completed files are 10 and 20 bytes give
        // index 2 and size 30.
        int progressIndex = 0;
        long progressSize = 0;
        String whereClause = "(task_group_uuid = ?)";
        String[] whereArgs = {group.getUuid()};
        // Column indexes follow ConstantValue.COLS_AUCLOUD.
        Cursor cur = mDBProvider.query("aucloud_resume_table", ConstantValue.COLS_AUCLOUD, whereClause, whereArgs, null, null, null);
        if (cur != null) {
            while (cur.moveToNext()) {
                // The type is read first because the task constructor needs it.
                int tasktype = cur.getInt(3);

                // Each row becomes a task bound to this group.
                AuCloudTaskInfo taskInfo = new AuCloudTaskInfo(tasktype, group);

                // Fields are set directly, so no status callbacks or database writes happen while
                // restoring.
                taskInfo.taskId = cur.getString(1);
                taskInfo.status = cur.getInt(2);
                taskInfo.isDirectory = ((cur.getInt(4) == 0) ? false : true);

                taskInfo.srcPath = cur.getString(5);
                taskInfo.tmpPath = cur.getString(6);
                taskInfo.parentPath = cur.getString(7);
                taskInfo.dstPath = cur.getString(8);

                taskInfo.size = cur.getLong(9);
                taskInfo.fileName = cur.getString(10);
                taskInfo.fileId = cur.getString(11);

                // Column 12 is not read here.
                taskInfo.msgId = cur.getString(13);
                taskInfo.progress = cur.getLong(14);
                taskInfo.uploadUrl = cur.getString(15);

                if (DBG) {
                    Log.d("AuCloud.java", "----- [readTaskFromDB]  start ------");
                    Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                    Log.d("AuCloud.java", "----- [readTaskFromDB]  end ------");
                }
                // status 2: the task was canceled, drop the whole group
                if (taskInfo.status == 2) {
                    if (DBG) Log.w("AuCloud.java", "group is canceled");
                    // The whole group is emptied, so no part of a cancelled request is resumed.
                    group.removeAll();
                    // The cursor is closed before the early return, since the shared close below
                    // is skipped.
                    cur.close();
                    return;
                }
                // if file is completed, need to update the progress.
                if (taskInfo.status == 5) {
                    // Completed rows move the progress index forward.
                    progressIndex++;
                    if (!taskInfo.isDirectory()) {
                        progressSize+= taskInfo.getSize();
                    }
                }
                // Completed tasks stay in the group; the progress index decides where work
                // continues.
                group.addTask(taskInfo);
            }
            // Progress is restored only when some task was added.
            if (group.getCount() > 0) {
                group.setProgressIndex(progressIndex);
                group.setProgressSize(progressSize);
            }
            if (DBG) Log.d("AuCloud.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());            			
            
        }

        if (cur != null) {
            cur.close();
        }
    }

    // maps a download error code to the task status to report
    private int transformDownloadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformDownloadErrorCode errorCode:"+errorCode);
        int ret = 999;
        // Example: 103 maps to 5, 204 to 2, 801 to 205, and an unlisted HTTP status such as 404 to
        // 999. Through isRemovedByErrorCode, 5 and 2 drop the group while 205 and 999 are retried.
        switch (errorCode) {
        case 101:
        case 102:
        case 103:
        case 104:
        case 1001:
        case 1101:
            ret = 5;
            break;
        case 201:
        case 204:
        case 1102:
            ret = 2;
            break;
        case 701:
        case 702:
        case 801:
        case 901:
        case 1100:
            ret = 205;
            break;
        default:
            ret = 999;
            break;
        }
    	return ret;
    }

    // maps an upload error code to the task status to report
    private int transformUploadErrorCode(int errorCode) {
        Log.d("AuCloud.java", "transformUploadErrorCode errorCode:"+errorCode);
        int ret = 999;
        // The same table as for downloads, except that 1002 and 1003 also map to 5 here, which
        // makes onPostExecute drop the group.
        switch (errorCode) {
        case 101:
        case 102:
        case 103:
        case 104:
        case 1001:
        case 1002:
        case 1003:
        case 1101:
            ret = 5;
            break;
        case 201:
        case 204:
        case 1102:
            ret = 2;
            break;
        case 701:
        case 702:
        case 801:
        case 901:
        case 1100:
            ret = 205;
            break;
        default:
            ret = 999;
            break;
        }
        return ret;
    }

    /**
     * Drives one task: it holds the task data plus one AsyncTask handle per stage. Each stage
     * clears its handle when it finishes, and cancel() and pause() stop whichever handles are
     * still set. All state checks read the task's status: 2 for cancel, 3 for pause, 8 for
     * permission.
     */
    class AuCloudIOTask {
        Context context = null;
        AuCloudTaskInfo taskInfo = null;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation = null;
        AsyncTask<Void, Long, Boolean> downloadOperation = null;
        AsyncTask<Void, Long, Boolean> copyOperation = null;
        AsyncTask<Void, Long, Boolean> uploadOperation = null;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation = null;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation = null;

        /**
         * A new wrapper starts with no stage handles, so creating one never starts anything.
         */
        AuCloudIOTask(Context context, AuCloudTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }
        public AuCloudTaskInfoGroup getGroup() {
            return (AuCloudTaskInfoGroup) taskInfo.getGroup();
        }
        /**
         * Does nothing for a cancelled task. A new value is stored, saved on mAddTaskExecutor, and
         * announced when sendCallback is set. Repeating the same value re-announces only status 3.
         * Example: setStatus(3, true) on a paused task sends the callback again, while
         * setStatus(6, true) on a task already at 6 sends nothing.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus start ------");
                Log.d("AuCloud.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  last status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  new  status = " + newState);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] setStatus end ------");
            }
            // Status 2 is final: nothing after a cancel can change or save a new status.
            if (!isCancel()) {
            	// The in-memory status changes at once, so isPause and isCancel see it before the
            	// database write happens.
            	if(taskInfo.getStatus() != newState){
		    		taskInfo.setStatus(newState);	
	            	// The save is queued after any earlier database work for this group.
	            	mAddTaskExecutor.execute(new Runnable() {
						public void run() {
							updateTaskStatus(AuCloudIOTask.this, newState);
						}
					});
		    		if(sendCallback) sendOnTaskStateChanged(taskInfo, newState);
            	}else{
            		// Only status 3 is re-announced unchanged; callers use this to refresh a
            		// paused task.
            		if(taskInfo.getStatus() == 3 && sendCallback){
            			sendOnTaskStateChanged(taskInfo, newState);
            		}
            	}
            }
        }
        /**
         * Status 2 is the cancelled state that setStatus refuses to leave.
         */
        boolean isCancel() {
            return (taskInfo.getStatus() == 2) ? true : false;
        }
        boolean isPause() {
            return (taskInfo.getStatus() == 3) ? true : false;
        }
        boolean isGetPermission() {
            return (taskInfo.getStatus() == 8) ? true : false;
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
         * Stops the live stage of a running task, then always sets status 2 with a callback. After
         * that, setStatus ignores every later change.
         */
        void cancel() {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] cancel end ------");
            }
            // A task that is not running has no live stage, but it still ends up cancelled.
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
            // The task is at status 2 before removal, so later callbacks see isCancel().
            setStatus(2, true);
        }
        /**
         * Acts when the task is running or still at status 0. It stops the live stage and sets
         * status 3 with a callback; in any other state it does nothing.
         */
        void pause() {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] pause start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  progress = " + taskInfo.getProgress());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] pause end ------");
            }
            // Status 0 tasks have not started, so only the status changes.
            if (isRunning() || taskInfo.getStatus() == 0) {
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
                // Paused stages return early from their callbacks because isPause() is true.
                setStatus(3, true);
            }
        }
        /**
         * Sets status 4 with a callback unless the task is cancelled. It starts no transfer;
         * callers run executeTask or downLoadTask afterwards.
         */
        void resume() {
            if (DBG) {
                Log.d("AuCloud.java", "----- [AuCloudIOTask] resume start ------");
                Log.d("AuCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("AuCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("AuCloud.java", "  isRunning() = " + isRunning());
                Log.d("AuCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("AuCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("AuCloud.java", "----- [AuCloudIOTask] resume end ------");
            }
            // A cancelled task stays cancelled.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Task data for this cloud: adds the local parent path, used to spot top-level uploads and to
     * match children in updateDirectory, and an upload URL that is saved and restored with the
     * task.
     */
    final class AuCloudTaskInfo extends TaskInfo implements Cloneable {
        /**
         * For uploads, the parent folder of the local source.
         */
        private String parentPath = null;
        /**
         * Saved in task_upload_url and copied by clone().
         */
        private String uploadUrl = null;

        /**
         * Binds the task to its group and this class's cloud type.
         */
        public AuCloudTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }
        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }
        /**
         * Makes a new task with the same type and group and copies the listed fields one by one.
         * msgObj, replyto, copyDir and the copyfile array are shared references, not copies.
         * Fields not listed, such as the error code and retry counter, start fresh on the copy.
         */
        @Override
    	protected Object clone(){
			// Calls the constructor instead of super.clone, so fields not listed keep the
			// constructor's defaults.
			AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(getTaskType(), getGroup());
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
    		// The same MsgObj is shared, so changes seen through either object affect both.
    		newTaskInfo.msgObj = msgObj;
    		newTaskInfo.replyto = replyto;
    		newTaskInfo.copyDir = copyDir;
    		newTaskInfo.copyfile = copyfile;
    		newTaskInfo.msgId = msgId;
    		newTaskInfo.uploadUrl = uploadUrl;
    		return newTaskInfo;
    	}
    }}
