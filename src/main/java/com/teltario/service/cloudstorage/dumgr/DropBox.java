/*
 * Runs Dropbox uploads and downloads one file at a time. Queued work sits in two ordered lists of
 * task groups, one for any network and one for Wi-Fi only, and mCurTask is the single task being
 * driven. upload() and download() check the request, expand it into per-file tasks on
 * mAddTaskExecutor, write those tasks to two database tables and queue the group on the main
 * thread. Transfers run as AsyncTasks on mIOTaskExecutor, and each finish either moves to the
 * group's next task or, through removeGroupAndStartNewOne, to the first group of a list. Downloads
 * consult a local cache and otherwise stream into a temporary file that is renamed into place;
 * uploads use a single put or resumable 1 MiB chunks, chosen from measured speed. Status changes
 * are written back so that initDb can restore and restart unfinished groups, while cancel, pause,
 * resume, account removal and SD-card removal edit the lists and restart the queue.
 */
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
import android.os.Messenger;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import android.content.ContentValues;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import org.apache.http.client.methods.HttpGet;
import android.os.ParcelFileDescriptor;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import com.dropbox.client2.session.TokenPair;
import java.io.FileNotFoundException;
import org.json.JSONException;
import org.json.JSONObject;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Implements the CloudBase hooks for the Dropbox cloud type. The group lists and mCurTask are
 * changed in AsyncTask completion callbacks, in runInMainThread blocks and in the hook methods.
 * Blocking network and file work stays inside doInBackground bodies.
 */
public class DropBox extends CloudBase {
    /**
     * Gates the verbose Log.d output that surrounds almost every step; the error logs (Log.e) and
     * a few state logs are written regardless.
     */
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Key and secret read by every AppKeyPair built in this class. They are static and not final
     * because createDropBoxTokenPair overwrites both on every call: one pair for JSON token
     * strings and another for TokenPair objects. A session must therefore be built right after its
     * token has been parsed, or it may pick up the pair from a later parse.
     */
    public static String APP_KEY = "YOUR_DROPBOX_APP_KEY"; // Change this
    public static String APP_SECRET = "YOUR_DROPBOX_APP_SECRET"; // Change this
    /**
     * Sent as the session's access type. commitChunkedUpload and getFileStream also put it into
     * the URL path through session.getAccessType().
     */
    public final static Session.AccessType ACCESS_TYPE = Session.AccessType.DROPBOX;

    /**
     * The one task the queue is driving, or null once both lists are empty after a removal. It is
     * never reused across tasks: each move to another task builds a new DropBoxIOTask around that
     * task's info.
     */
    private DropBoxIOTask mCurTask = null;
    /**
     * Created only by the first initDb call. Every database helper below checks it for null and
     * does nothing without it, so tasks added before initDb are not persisted.
     */
    private DBProvider mDBProvider = null;
    /**
     * Bytes per millisecond measured at the end of the last upload attempt. isResumeUpload reads
     * it to choose between a single put and chunked upload. It stays 0 until an upload has
     * finished once. It is volatile because the background upload writes it.
     */
    private volatile long mHistorySpeed  = 0 ;

    /**
     * Message ids passed to cancelTaskByMsgId. Only download's background step reads it, once
     * before and once after listing the remote files, and download's onPostExecute removes an id
     * once that request has been answered.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * Groups whose net type is not 1, in arrival order. Index 0 is the group started next whenever
     * a group is removed and a replacement is picked.
     */
    private ArrayList<DropboxTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    /**
     * Wi-Fi-only groups (net type 1), kept apart so that they can wait for Wi-Fi without blocking
     * groups that may run on any network.
     */
    private ArrayList<DropboxTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<DropboxTaskInfoGroup>();
    /**
     * One thread for group creation, the database restore and every database write or delete. A
     * delete queued after a group's inserts therefore always runs after them.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * One thread for transfer steps, so at most one upload, download, hash, copy or move runs at a
     * time. An operation queued behind a canceled one starts only after that one's doInBackground
     * returns.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Task group for this cloud type that also carries the raw token string. The string is saved
     * to group_token and parsed again by createDropBoxTokenPair whenever an operation needs a
     * Dropbox session.
     */
    final class DropboxTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        /**
         * groupId is a fresh id from TaskInfoGroup.createGroupId for new requests, or the stored
         * group_uuid when a group is restored from the database.
         */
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

    /**
     * The cloud type that this class passes to every group and DropBoxTaskInfo it creates.
     */
    public int getCloudType() {
        return 3;
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("DropBox.java","addCancelList msgId:"+msgId);
        canceList.add(msgId);
    }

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
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj.UnFinishTaskObj[] mUnFinishTasks = null;
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");

        if(msgObj == null) {
            Log.e("DropBox.java","onQueryUnfinishTask msgObj == null");
            return;
        }

        // Any-network groups fill indexes 0 to taskInfoLen-1, and Wi-Fi groups are shifted by
        // taskInfoLen. With 2 any-network and 3 Wi-Fi groups the array has 5 slots, and the Wi-Fi
        // groups land at indexes 2, 3 and 4.
        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen +  onlyWifiLen;
        // When both lists are empty, setUnFinishTasks is never called and the MsgObj goes back as
        // it was received.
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
                // Net type and app name are taken from the group, because the task info does not
                // hold them.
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

        // The reply is sent in every case except a missing MsgObj, so a caller always hears back,
        // with or without task entries.
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    @Override
    void onUpdateNotificationBar(Context context) {
        if(mCurTask != null) {
            if(DBG) Log.d("DropBox.java","onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void initDb(final Context context,final Handler replyTo) {
        // On a repeat call nothing is restored. setStatus with the unchanged state 3 and callback
        // true still sends the paused state, because setStatus re-reports an unchanged state only
        // when it is paused.
        if(mDBProvider != null) {
            if(mCurTask != null) {
                if (mCurTask.taskInfo.status == 3) {
                    mCurTask.setStatus(3, true);
                }
            }
            return;
        }

        // The provider must exist before the restore runs, because readTaskGroupFromDB and every
        // write helper do nothing while mDBProvider is null.
        mDBProvider = new DBProvider(context);

        // Reading on mAddTaskExecutor puts the restore in order with any upload or download
        // request that arrives meanwhile. The result is applied to the lists on the main thread in
        // onPostExecute.
        new AsyncTask<Void, Void, ArrayList<DropboxTaskInfoGroup>>() {
            @Override
            protected ArrayList<DropboxTaskInfoGroup> doInBackground(Void... params) {
                ArrayList<DropboxTaskInfoGroup> result = readTaskGroupFromDB(context);
                return result;
            }

            @Override
            protected void onPostExecute(ArrayList<DropboxTaskInfoGroup> result) {
                // An empty table leaves the lists and mCurTask as they are.
                if(result == null || result.size() <= 0) {
                    return;
                }

                Log.d("DropBox.java","initDb before mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
                // Emptiness is sampled before merging. If a list already held groups, the restored
                // groups are queued behind them and nothing new is started from that list.
                boolean bShouldRun = mTaskInfoGroupsList.size() == 0;
                boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0;

                // Restored groups are appended after any groups that requests added while the
                // restore was reading.
                addToGroupList(result);

                // Groups whose account is no longer on the device are dropped right after the
                // merge, before anything is started. This call can also cancel and replace
                // mCurTask.
                cancelAllTaskByLoginAccount(context);

                Log.d("DropBox.java","initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
                Log.d("DropBox.java","initDb after mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);

                // The any-network list is tried before the Wi-Fi list. executeTask gets
                // isShowToast false, so a restored Wi-Fi-only group without Wi-Fi stays quietly
                // queued.
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {

                    TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
                    mCurTask = new DropBoxIOTask(context,(DropBoxTaskInfo)curTaskInfoGroup.currentTask());
                    Log.d("DropBox.java", "fileName:" + mCurTask.taskInfo.fileName+" mCurTask.taskInfo.status:"+mCurTask.taskInfo.status+" mCurTask.isPause():"+mCurTask.isPause());

                    // A task that was paused before the restart is announced as paused instead of
                    // being run.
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
        // Groups keep the order in which readTaskGroupFromDB returned them within each list.
        for (int i = 0; i < result.size(); i++) {
            DropboxTaskInfoGroup curTaskInfoGroup = result.get(i);
            if(curTaskInfoGroup.getNetType() == 1) {
                mOnlyWifiGroupsList.add(curTaskInfoGroup);
            }
            else {
                mTaskInfoGroupsList.add(curTaskInfoGroup);
            }
        }
    }

    @Override
    void upload(final Context context, Message msg) {
        Log.d("DropBox.java", "upload");
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        // For a null MsgObj the error is still sent, carrying that null object and the reply
        // messenger.
        if(msgObj == null){
            Log.e("DropBox.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }else if(msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)){
            Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // Only the parse result is checked here. The raw string is what the group stores, and
        // every network operation parses it again. A JSON string that lacks both token fields
        // still passes, because it parses to a pair of nulls.
        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        Object[] tokens = createDropBoxTokenPair(tokenString);
        if (tokens == null) {
            Log.e("DropBox.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // An empty file array is rejected up front; the background step reads the first expanded
        // file unconditionally.
        if(msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0){
            Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }

        if(msgObj.getFileObjPath() == null){
            Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("DropBox.java",
                    "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>(){

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... params) {
                // Each request gets its own group with a fresh id. Its app, network, account and
                // notification settings come from the message and are later saved as the group
                // row.
                DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, TaskInfoGroup.createGroupId(),
                        tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("DropBox.java", "upload appName:" + msgObj.getAppName() + ", appType:"
                            + newGroup.getAppType() + ", isShowNotification:"
                            + msgObj.isShowNotificationBar() + ", msgObj.getNetType():"
                            + msgObj.getNetType());
                }
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                String msgId = msgObj.getMsgId();

                // Flattens the selection into local files and folders, together with their total
                // size. topFileParentPath is the parent folder of the first entry and marks
                // entries that sit at the top level of the selection.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                String topFileParentPath= expandFilesInfo.expandfiles.get(0).getParent();

                for(File file : expandFilesInfo.expandfiles){
                    // Each local entry becomes one upload task of type 1. Every task starts with
                    // the request's target folder as its destination. Tasks inside a subfolder are
                    // later redirected by updateDirectory, once the task for their folder has
                    // created that folder on the server.
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    taskInfo.setDstPath(targetfile.getFullPath());
                    // The modified time is kept as a millisecond string, the same form the
                    // download side stores.
                    taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
                    if (taskInfo.getParentPath().equals(topFileParentPath)) {
                        taskInfo.setDstPath(targetfile.getFullPath());
                    }
                    // Only files carry a size. That size feeds the quota check and the progress
                    // totals of the upload.
                    if (!file.isDirectory()) {
                        taskInfo.setSize(file.length());
                    }
                    // Uploads record the app cache directory as tmpPath. The cancel paths delete
                    // tmpPath only for type-0 (download) tasks, so this directory is never deleted
                    // by them.
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);
                }
                Log.d("DropBox.java", "upload newGroup.getCount():" + newGroup.getCount());
                // The SD-card check uses only the first task's local source. If the card holding
                // it is gone, the request is refused before anything is written to the database.
                if(newGroup.getCount() > 0){
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                        Log.e("DropBox.java", "upload, external sdcard is Removed!");
                        return null;
                    }
                    // Task rows are inserted before the group row. readTaskGroupFromDB treats a
                    // group without task rows as invalid and deletes it.
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(expandFilesInfo.totalSize);
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                }else{
                    return null;
                }
                return newGroup;
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                // A null group covers an empty expansion and a missing SD card; both are answered
                // as "empty group".
                if(result == null){
                    Log.e("DropBox.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }

                // user may remove account from content provider while upload
                if (!isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // Emptiness is read before the new group is added. Only a group entering an
                    // empty list while no task runs starts a task; any later group just waits in its list.
                    boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                    // Example: while mCurTask is uploading from the any-network list, bIdle is
                    // false, so both flags are false. A new Wi-Fi-only group is then only queued
                    // and announced with state 7, even though its list was empty.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                    Log.d("DropBox.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:"
                            + bShouldRun_onlyWifi);

                    // Net type 1 sends the group to the Wi-Fi list; every other value goes to the
                    // any-network list.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    // Each flag required its list to be empty before the add, so the list that is
                    // non-empty here is the one that received result. The task started is
                    // therefore always result's current task, and a Wi-Fi group falls through to
                    // the next branch.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                        Log.d("DropBox.java", "upload !mCurTask.isPause():"
                                + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        // A task whose status is already paused is announced as paused instead of
                        // being started.
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else {
                            Log.d("DropBox.java", "1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                        Log.d("DropBox.java", "upload !mCurTask.isPause():"
                                + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            // Without Wi-Fi the task becomes mCurTask but is not started and only
                            // a toast is shown. onNetworkConnection later starts it, because it is
                            // not running, paused, canceled or waiting for permission.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeUploadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            Log.d("DropBox.java", "1111111");
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("DropBox.java", "upload add new task");
                        // The queued group is announced with state 7. The active task is then
                        // retried if it is in error, or re-announced if it is paused.
                        sendOnTaskStateChanged(((DropBoxTaskInfo) result.currentTask()), 7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            Log.d("DropBox.java", "22222");
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            Log.d("DropBox.java", "33333");
                            mCurTask.setStatus(3, true);
                        }
                    }
                } else {
                    //remove group from DB
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

	/**
	 * Uploads one task. It builds the remote path and checks the local source, then queues an
	 * AsyncTask that creates a folder, or sends a file either with one putFile call or in
	 * resumable chunks. It finishes by advancing to the next task, retrying, or failing the group.
	 */
	private void executeUploadTask(final DropBoxIOTask task) {
		final File file = new File(task.taskInfo.getSrcPath());
		String path;
		// Joins the folder and the name without doubling the slash: dstPath "/" with "a.txt" gives
		// "/a.txt", and "/Docs" gives "/Docs/a.txt".
		if ("/".equals(task.taskInfo.getDstPath())) {
			path = task.taskInfo.getDstPath() + task.taskInfo.fileName;
		} else {
			path = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
		}
		final String desPath = path;

		if (DBG) Log.d("DropBox.java", "executeUploadTask desPath:"+desPath+
				", getSrcPath:"+task.taskInfo.getSrcPath()+",filename:"+task.taskInfo.getFileName());
		// A missing local source ends the task with error code 104 and the failure status 6. The
		// whole group is then removed and the next queued group is started.
		if (desPath ==null||desPath.length() == 0 ||	file == null || !file.exists() ){
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
			Log.e("DropBox.java", "  status = " + task.taskInfo.getStatus());
			Log.e("DropBox.java", "  desPath= " + desPath);
			Log.e("DropBox.java", "  file.exists() = " + file.exists());
			Log.e("DropBox.java", "----- [executeUploadTask] checkerror end ------"); 
			task.taskInfo.setErrorCode(104);
			task.setStatus(6,true);
			removeGroupAndStartNewOne(task.getGroup());
		} else {
			//external sdcard removed
			if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
				Log.e("DropBox.java", "executeUploadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo, 2);
				removeGroupAndStartNewOne(task.getGroup());
			} else {
				// startTime is taken before the operation is queued. Until the first 2048-byte
				// progress report resets lastTime, time spent waiting on mIOTaskExecutor therefore
				// counts toward the measured speed.
				task.setStatus(1,true);
				final long startTime = System.currentTimeMillis();
				task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {

					// Can gain a time suffix when a folder name clashes. On success it becomes the
					// task's fileId and the destination for the folder's children.
					String destPath = desPath;
					int errorCode;
					String errorString;
					// These field initialisers run in order on the creating thread, before the
					// task is queued. The token is parsed first, which sets APP_KEY and
					// APP_SECRET, and only then does AppKeyPair read them; reversing the order
					// would pair this token with the key from an earlier parse.
					String[] tokens = createDropBoxTokenPair(task.getGroupToken());
					AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
					AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
					final AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
					final DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
					// Bytes read into chunk but not yet acknowledged by the server. 0 tells the
					// loop to read fresh data before the next request.
					private int bytesInChunkToUpload = 0;

					// Start of the speed measurement. It is written in onProgressUpdate on the
					// main thread and read in doInBackground's finally block, hence volatile.
					volatile long lastTime = startTime;
					// curProcess and lastProcess throttle progress messages; lastProcess is the
					// value last sent.
					private long curProcess = 0;
					private long lastProcess = 0;

					// Called before the commit. An unlinked session throws
					// DropboxUnlinkedException, which doInBackground turns into error code 208.
					protected  void assertAuthenticated() throws DropboxUnlinkedException {
						// the session must be linked to an account
						if (!session.isLinked()) {
							throw new DropboxUnlinkedException();
						}
					}

					// Completes a chunked upload by POSTing the upload id to commit_chunked_upload
					// under the access type and the target path, and returns the file entry parsed
					// from the JSON reply. A path without a leading slash gets one, so
					// "Docs/a.txt" becomes "/Docs/a.txt". This class always calls it with
					// overwrite false and no parent revision.
					private DropboxAPI.Entry commitChunkedUpload(String path, String upload_id, boolean overwrite, String parent_rev) throws DropboxException {
						if (path == null || path.equals("")) throw new IllegalArgumentException("path is null or empty.");
						assertAuthenticated();
						String fixedPath = path;
						if (!fixedPath.startsWith("/")) fixedPath = "/" + fixedPath;
						String url = "/commit_chunked_upload/" + session.getAccessType() + fixedPath;

						String[] params = {
								"overwrite", String.valueOf(overwrite),
								"parent_rev", parent_rev,
								"locale", session.getLocale().toString(),
								"upload_id", upload_id
						};

						// The commit goes to the content server at API version 1, with the
						// parameters added to the URL by buildURL.
						String buf = RESTUtility.buildURL(session.getContentServer(), 1, url, params);
						HttpPost req = new HttpPost(buf);
						// Signing adds the session's authorization to the request before
						// RESTUtility sends it.
						session.sign(req);

						HttpResponse resp = RESTUtility.execute(session, req);
						Map<String, Object> entryMap = (Map<String, Object>)RESTUtility.parseAsJSON(resp);
						return new DropboxAPI.Entry(entryMap);
					}

					// Sends the file from task.taskInfo.offset onward, using uploadId to continue
					// an earlier upload session. After each accepted chunk, offset and uploadId
					// are updated from the server's reply, so a pause or failure can continue from
					// there. The caller commits the result afterwards.
					private void uploadFile(InputStream inputStream, long length, ProgressListener listener) throws DropboxException, IOException {

						if (DBG) {
							Log.d("DropBox.java", "---- upload file start ----");
							Log.d("DropBox.java", "  targetLength =" + length);
							Log.d("DropBox.java", "  inputStream  =" + inputStream);
							Log.d("DropBox.java", "  offset         =" + task.taskInfo.offset);
							Log.d("DropBox.java", "  uploadId       =" + task.taskInfo.uploadId);
							Log.d("DropBox.java", "---- upload file end ----");
						}

						// An offset without an upload id cannot be continued, so the transfer
						// starts again at byte 0. For example, a saved offset of 3145728 paired
						// with a null task_uploadid is discarded.
						if (task.taskInfo.uploadId == null || task.taskInfo.uploadId.length() == 0) {
							task.taskInfo.offset = 0;
						}

						// The stream covers the whole file, so the bytes the server already holds
						// are skipped. A short skip, as for a file that has shrunk, throws
						// IllegalStateException, which doInBackground reports as error 999.
						if (task.taskInfo.offset > 0) {
							long skipped = inputStream.skip(task.taskInfo.offset);
							if (skipped != task.taskInfo.offset) {
								throw new IllegalStateException("error offset " + skipped + " bytes, expecting "+
										task.taskInfo.offset + " bytes.");
							}
						}

						// An empty file still needs an upload id for the commit, so one zero-byte
						// chunk is sent. With length 0 and offset 0, lastChunkSize is min(1048576,
						// 0) = 0, reading into a zero-length array returns 0, and the reply
						// supplies the id.
						if (length == 0) {
							if (DBG) Log.d("DropBox.java", "uploadFile targetLength == 0");
							// get the last chunk data
							int lastChunkSize = (int)Math.min(1048576L, length - task.taskInfo.offset);
							ProgressListener pl = listener != null ? new ProgressListener.Adjusted(listener, task.taskInfo.offset, length) : null;
							byte[] chunk = new byte[lastChunkSize];
							int amt = inputStream.read(chunk);
							if (amt < chunk.length) {
								throw new IllegalStateException("InputStream ended after " + (task.taskInfo.offset+amt) + " bytes, expecting "+ length + " bytes.");
							}

							try {
								dropboxApi.chunkedUploadRequest(
										new ByteArrayInputStream(chunk),
										chunk.length,
										pl,
										task.taskInfo.offset,
										task.taskInfo.uploadId);

								// Get the uploadId and the next offset
								DropboxAPI.ChunkedUploadResponse incrementalUploadResponse = chunkedUploadRequest(
										new ByteArrayInputStream(chunk),
										chunk.length,
										pl,
										task.taskInfo.offset,
										task.taskInfo.uploadId).upload();

								// The server's offset, not a local count, decides where the upload
								// stands.
								task.taskInfo.offset = incrementalUploadResponse.getOffset();
								task.taskInfo.uploadId = incrementalUploadResponse.getUploadId();  

								if (DBG) { 
									Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.offset ="+ task.taskInfo.offset);
									Log.d("DropBox.java", " uploadFile targetLength == 0 task.taskInfo.uploadId ="+ task.taskInfo.uploadId);  
								}
							} catch (DropboxServerException e) {
								// recover only if the server reports a larger offset
								if (!e.body.fields.containsKey("offset")) throw e;
								long newOffset = (Long) e.body.fields.get("offset");
								if (newOffset <= task.taskInfo.offset) throw e;

								// server offset is greater, we must be out-of-sync
								task.taskInfo.offset = newOffset;
							}
						}
						else
						{
							// -1 would mean "read until end of stream". Uploads here pass
							// file.length(), so the length is known.
							boolean lengthUnknown = length == -1;

							// read the stream chunk by chunk and upload each chunk
							byte[] chunk = new byte[1048576];

							// Runs until the server's offset reaches the file length or the
							// AsyncTask is canceled. Example: a 2621440-byte file is sent as
							// 1048576, 1048576 and 524288 bytes, and the offset returned after
							// each chunk sets the size of the next read.
							while(task.taskInfo.offset < length && !isCancelled())
							{
								// The listener is wrapped again for each chunk with the current
								// offset and the full length.
								ProgressListener pl = (listener != null) ? new ProgressListener.Adjusted(listener, task.taskInfo.offset, length) : null;

								// Fresh data is read only after the previous chunk was accepted or
								// dropped. amtToRead never exceeds what remains, so the last read
								// asks for exactly the tail: at offset 2097152 of 2621440 it reads
								// 524288 bytes.
								if(bytesInChunkToUpload == 0) {
									int amtToRead = lengthUnknown ? chunk.length : (int) Math.min(chunk.length, length - task.taskInfo.offset);
									bytesInChunkToUpload = inputStream.read(chunk, 0, amtToRead);
									if (DBG) Log.d("DropBox.java", "uploadFile bytesToRead:"+amtToRead+" bytesInChunkToUpload:"+bytesInChunkToUpload);
									// Running out of data before the known length is an error. For
									// an unknown length it marks the end and returns with the data
									// sent so far.
									if (bytesInChunkToUpload == -1) {
										if (!lengthUnknown) {
											throw new IllegalStateException("InputStream ended after " + task.taskInfo.offset + " bytes, expecting " + length + " bytes.");
										} else {
											length = task.taskInfo.offset;
											bytesInChunkToUpload = 0;
											return;
										}
									}
								}

								try {
									dropboxApi.chunkedUploadRequest(
											new ByteArrayInputStream(chunk),
											bytesInChunkToUpload,
											pl,
											task.taskInfo.offset,
											task.taskInfo.uploadId);

									// Get the uploadId and the next offset
									DropboxAPI.ChunkedUploadResponse incrementalUploadResponse = chunkedUploadRequest(
											new ByteArrayInputStream(chunk),
											bytesInChunkToUpload,
											pl,
											task.taskInfo.offset,
											task.taskInfo.uploadId).upload();

									// The next chunk starts wherever the server reports it has
									// data, which also covers a server that accepted less than was
									// sent.
									task.taskInfo.offset = incrementalUploadResponse.getOffset();
									task.taskInfo.uploadId = incrementalUploadResponse.getUploadId();

									if (DBG) {
										Log.d("DropBox.java", " uploadFile task.taskInfo.progress ="+ task.taskInfo.offset);
										Log.d("DropBox.java", " uploadFile task.taskInfo.uploadId ="+  task.taskInfo.uploadId); 
									}

									// Clearing the counter makes the next iteration read fresh
									// bytes from the stream.
									bytesInChunkToUpload = 0;
								} catch (DropboxServerException e) {
									// recover only if the server reports a larger offset
									if (!e.body.fields.containsKey("offset")) throw e;
									long newOffset = (Long) e.body.fields.get("offset");
									if (newOffset <= task.taskInfo.offset) throw e;

									// server offset is greater, we must be out-of-sync
									task.taskInfo.offset = newOffset;
									/* any data in the buffer cannot be rewound, so clear it */
									bytesInChunkToUpload = 0;
								}	
							}	
						}	
					}

					// Builds, without sending, a PUT to chunked_upload on the content server that
					// carries length bytes from inputStream. At offset 0 no parameters are sent,
					// so the server opens a new upload and returns its id. Later chunks name
					// upload_id and the offset, for example offset 1048576 for the second chunk. A
					// listener, when given, is fed through ProgressableEntity.
					public ChunkedUploadRequest chunkedUploadRequest(InputStream inputStream, long length, ProgressListener listener, long offset, String uploadId)
					{
						String partialPath = "/chunked_upload/";
						String[] params;
						if (offset == 0) {
							params = new String[]{};
						} else {
							params = new String[]{"upload_id", uploadId,
									"offset", offset + ""};
						}
						
						String fullURL = RESTUtility.buildURL(session.getContentServer(), 1, partialPath, params);
						HttpPut req = new HttpPut(fullURL);

						session.sign(req);

						InputStreamEntity ise = new InputStreamEntity(inputStream, length);
						ise.setContentEncoding("application/octet-stream");
					    // A fixed Content-Length equal to length is sent instead of chunked
					    // transfer encoding.
					    ise.setChunked(false);

						HttpEntity entity = ise;
						if (listener != null) {
							List<ProgressListener> listeners = new ArrayList<ProgressListener>();
							listeners.add(listener);
							entity = new ProgressableEntity(entity, listeners);
						}
						req.setEntity(entity);

						return new ChunkedUploadRequest(req, session);
					} 

					// Counts the bytes HttpClient writes for the request body. Once the enclosing
					// AsyncTask is canceled it stops the write with IOException("canceled"), so a
					// pause or cancel interrupts a chunk in the middle instead of waiting for its
					// 1 MiB to finish.
					class ProgressableOutputStream extends FilterOutputStream {
						final List<ProgressListener> listeners;

						long numBytesWritten;
						long totalBytes;

						public ProgressableOutputStream(OutputStream out, long length, List<ProgressListener> listeners)
						{
							super(out);
							assert length >= 0;
							assert listeners != null;

							this.listeners = listeners;
							this.numBytesWritten = 0;
							this.totalBytes = length;
						}

						@Override
						public void write(byte[] b) throws IOException {
							if(isCancelled() == false) {
								out.write(b);
								numBytesWritten += b.length;
								notifyListeners();
							} else {
								if (DBG) Log.d("DropBox.java", "cancel write");
								throw new IOException("canceled");
							}
						}

						@Override
						public void write(byte[] b, int off, int len) throws IOException {
							if(isCancelled() == false) {
								out.write(b, off, len);
								numBytesWritten += len;
								notifyListeners();
							} else {
								if (DBG) Log.d("DropBox.java", "cancel write");
								throw new IOException("canceled");
							}
						}

						@Override
						public void write(int b) throws IOException {
							if(isCancelled() == false) {
								out.write(b);
								numBytesWritten++;
								notifyListeners();
							} else {
								if (DBG) Log.d("DropBox.java", "cancel write");
								throw new IOException("canceled");
							}
						}

						/**
						 * Reports the bytes written so far against this chunk's length. The
						 * Adjusted wrapper created in uploadFile turns that into progress for the
						 * whole file.
						 */
						private void notifyListeners()
						{
							assert numBytesWritten <= totalBytes;

							for (ProgressListener listener : listeners) {
								listener.onProgress(numBytesWritten, totalBytes);
							}
						}
					}


					// Wraps the request entity so that the body passes through
					// ProgressableOutputStream while it is sent. consumeContent afterwards lets
					// the wrapped entity release its stream.
					class ProgressableEntity extends HttpEntityWrapper 
					{
						final List<ProgressListener> listeners;

						ProgressableEntity(HttpEntity entity, List<ProgressListener> listeners) {
							super(entity);

							assert listeners != null;

							this.listeners = listeners;
						}

						@Override
						public void writeTo(OutputStream out) throws IOException {
							wrappedEntity.writeTo(new ProgressableOutputStream(out, getContentLength(), listeners));
							wrappedEntity.consumeContent();
						}
					}	

					@Override
					protected Boolean doInBackground(Void... params) {
						InputStream fis = null;
						boolean result = false;
						FileInputStream fs = null;

						if (DBG) Log.d("devtest", "executeUploadTask task.taskInfo.getTryCounter():"+task.taskInfo.getTryCounter());
						// wait a little before a retry
						if (task.taskInfo.getTryCounter() != 0) {
							try{ Thread.sleep(2000); 
							} catch (InterruptedException ie) {
							    Log.e("DropBox.java", "executeUploadTask error:" + ie.toString());
							    errorCode = 999;
							    return result;
							}catch (Exception e) {
							    Log.e("DropBox.java", "executeUploadTask Exception error:" + e.toString());
							    errorCode = 999;
							    return result;
							}
						}

						try {
							// The account call also proves the token works before any file data is
							// read. Example: quota 2147483648 minus normal use 1900000000 and
							// shared use 100000000 leaves 147483648 bytes free.
							DropboxAPI.Account entry = dropboxApi.accountInfo();
							long free_spece = entry.quota - entry.quotaNormal  - entry.quotaShared;
							Log.d("DropBox.java", "account quota:"+entry.quota
									+ " quotaNormal:"+entry.quotaNormal
									+ " quotaShared:"+entry.quotaShared
									+ " freeSpace:"+(free_spece)
									+ " name:"+entry.displayName);

							// Bytes already recorded as progress count as sent. With the free
							// space above, 200000000 remaining bytes fail with error code 3 and no
							// data is sent.
							long remainToUpload = task.taskInfo.size - task.taskInfo.progress;

							// insufficient storage
							if((remainToUpload) > free_spece) {
								Log.e("DropBox.java", "executeUploadTask resume insufficient storage");
								errorCode = 3;
								errorString = "insufficient storage";
								return false;
							}
							
							// A 403 from createFolder is treated as a name clash, and the folder
							// is created again with the current time appended. For example,
							// "/Docs/Album" at 14:05:09 becomes "/Docs/Album_140509".
							if (task.taskInfo.isDirectory){
								if (DBG) Log.d("DropBox.java", "executeUploadTask destPath:"+destPath);
								try {
									dropboxApi.createFolder(destPath);
								}catch(DropboxServerException e) {
									Log.e("DropBox.java", "e.error:" + e.error+ ", " + e.toString());
									if (403 == e.error){
										SimpleDateFormat sDateFormat = new SimpleDateFormat("HH:mm:ss");
										String newfoldername = sDateFormat.format(new Date());
										newfoldername = newfoldername.replaceAll(":", "");
										destPath = destPath  + "_" + newfoldername;
										if (DBG) Log.d("DropBox.java", "newfoldername:"+destPath);
										dropboxApi.createFolder(destPath);
									}
								}
							}else{
								// The choice between chunked and single-request upload is made per
								// attempt, from file size, network and the last measured speed.
								if (isResumeUpload(task, mHistorySpeed)) {
									if (DBG) Log.d("DropBox.java", "resume upload");
									// Once an attempt has started, the task no longer counts as
									// new, so every retry takes the chunked path that can continue
									// from the saved offset.
									task.taskInfo.isNewTask = false;
									fis = new BufferedInputStream(new FileInputStream(file));
									// Progress only moves forward: a report below the stored
									// progress is ignored, so the value saved on pause or failure
									// never goes back.
									uploadFile(fis, file.length(), new ProgressListener() {
										@Override
										public void onProgress(long arg0, long arg1) {
											if (DBG) Log.d("DropBox.java", "uploadOperation resume arg0:"+arg0 + " arg1:"+arg1);
											if (arg0 >=  task.taskInfo.progress){
												task.taskInfo.progress = arg0;
												Long progress[] = { arg0, arg1 };
												publishProgress(progress);
											}
										}
									});
									// The commit is skipped when the AsyncTask was canceled, which
									// leaves the upload id and offset available for a later
									// resume.
									if (!isCancelled()) {
										DropboxAPI.Entry committed = commitChunkedUpload(destPath, task.taskInfo.uploadId, false, null);
										if (DBG) Log.d("DropBox.java", "uploadFile finish!!! bytes= "+ committed.bytes + " size=" + committed.size);
									}
								} else {
									if (DBG) Log.d("DropBox.java", "direct upload");
									task.taskInfo.isNewTask = false;
									fs = new FileInputStream(file);
									// desPath and destPath are equal here, because destPath only
									// changes in the folder branch.
									dropboxApi.putFile(desPath, fs, file.length(), null, new ProgressListener() {
										
										@Override
										public void onProgress(long arg0, long arg1) {
											// Pause or cancel during a single-request upload is
											// noticed in the progress callback, which aborts the
											// request through cancelDirectUpload.
											if (task.isCancel() || task.isPause())
												dropboxApi.cancelDirectUpload();
											Long progress[] = { arg0, arg1 };
											publishProgress(progress);
										}
									});
								}
							}
							// Reached only when no exception was thrown, whichever branch ran.
							result = true;
						} catch (DropboxServerException e) {
							Log.e("DropBox.java", ""+e.toString());
							// The HTTP status is turned into a task error code; onPostExecute then
							// uses isRemovedByErrorCode to choose between failing the group and
							// retrying.
							errorCode = transformErrorCode(e.error);
							Log.e("DropBox.java", "DropboxServerException e.error:"+e.error+" errorCode:"+errorCode);
							errorString = e.getMessage();
						} catch (DropboxUnlinkedException e) {
							Log.e("DropBox.java", ""+e.toString());
							errorCode = 208;
							errorString = e.getMessage();
						} catch (DropboxIOException e) {
							Log.e("DropBox.java", ""+e.toString());
							errorCode = 206;
							errorString = e.getMessage();
						} catch (Exception e) { 
							Log.e("DropBox.java", ""+e.toString());
							errorCode = 999;
							errorString = e.getMessage();
						} finally{
							// The session's connections are closed after every attempt, whether it
							// succeeded or not; each attempt builds its own session.
							session.shutdownHttpClient();
							// if stream
							if (fis != null) {
								try{ fis.close();} catch(Exception esx){}
							}

							// if direct upload
							if (fs != null) {
								try{ fs.close();} catch(Exception esx){}
							}

							// Speed is the file size divided by the elapsed milliseconds, with the
							// first 2048 bytes excluded for files larger than that. Example:
							// 10487808 bytes in 5000 ms gives (10487808 - 2048) / 5000 = 2097,
							// well above the 300 that isResumeUpload checks.
							long usedTime = System.currentTimeMillis() - lastTime;
						    if(usedTime != 0) {
						        if(task.taskInfo.size > 2048L) {
									if (DBG) Log.d("DropBox.java", "task.taskInfo.size > FIRST_PROGRESS");
							        mHistorySpeed = (task.taskInfo.size-2048L)/usedTime;
							    } else {
									if (DBG) Log.d("DropBox.java", "task.taskInfo.size <= FIRST_PROGRESS");
							        mHistorySpeed = task.taskInfo.size/usedTime;
							    }
						    }
							if (DBG) Log.d("DropBox.java", "onProgressUpdate size:"+task.taskInfo.size+ "B, usedTime:" 
						    												+ usedTime + "ms, mHistorySpeed:"+mHistorySpeed+"KB/s");
						}
						if (DBG) Log.d("DropBox.java", "executeUploadTask result:"+result+"  isCancelled:"+isCancelled());
						return result;
					}

					@Override
					protected void onProgressUpdate(Long... values) {
						if (!task.isCancel() && !task.isPause()) {
							curProcess = values[0];
							// Exactly 2048 bytes is treated as the first progress report. Timing
							// restarts there, matching the 2048 bytes that the speed formula
							// leaves out.
							if (curProcess == 2048L) {
								if (DBG) Log.d("DropBox.java", "FIRST_PROGRESS, get current time again");
								lastTime = System.currentTimeMillis();
							}
							// A clone carries the reported value, so the shared task info's
							// progress is left to the listener in doInBackground.
							TaskInfo taskInfo = (TaskInfo) task.taskInfo.clone();
							taskInfo.progress = curProcess;
							boolean sendProgress = false;
							// A message is sent when progress advanced by more than 1% of the
							// total or by more than 524288 bytes. For a 10000000-byte file that is
							// every 100000 bytes; for 200000000 bytes the 524288-byte step
							// applies.
							if (curProcess - lastProcess > 0.01 * values[1]) {
				        	    sendProgress = true;
				        	} else {
				        	    if (curProcess - lastProcess > 524288L) {
				        	        sendProgress = true;
				        	    }
				        	}
				        	if (sendProgress) {
				        	    sendOnTaskProcess(taskInfo, values[1], curProcess);
				                lastProcess = curProcess;
				        	}
						}
					}

					@Override
					protected void onPostExecute(Boolean result) {
						if (DBG) Log.d("DropBox.java", "uploadOperation onPostExecute result:"+result + 
								" task.isCancel():"+task.isCancel() + " task.isPause():"+task.isPause() +" isCancelled():"+isCancelled());
						if (DBG) Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute start ------");
						if (DBG) Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
						if (DBG) Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
						if (DBG) Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
						if (DBG) Log.d("DropBox.java", "  errorCode   = " + errorCode);
						if (DBG) Log.d("DropBox.java", "  errorString = " + errorString);
						if (DBG) Log.d("DropBox.java", "----- [executeUploadTask] onPostExecute end ------");

						// Clearing the reference keeps cancel() and pause() from canceling an
						// operation that has already finished.
						task.uploadOperation = null;
						// A task paused or canceled during the attempt only has its retry counter
						// reset; its state was already set by pause() or cancel().
						if (!task.isCancel() && !task.isPause()) {
							if (result) {								
								task.taskInfo.setTryCounter(0);
								// The remote path, including any time suffix, becomes the task's
								// file id.
								task.taskInfo.setFileId(destPath);
								sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
								task.setStatus(5,true);
								// Folder tasks pass their final remote path to the tasks inside
								// them before the next task starts.
								if (task.taskInfo.isDirectory())
									updateDirectory(task, destPath);
								startNewTask(task);
							} else {
								// Codes that end the group: class 0 (for example quota, bad
								// request, forbidden) and class 2 (from HTTP 401). Everything else
								// is retried.
								if (isRemovedByErrorCode(errorCode) == 0){
									task.taskInfo.setErrorCode(errorCode);									
									task.taskInfo.setErrorMsg(errorString);
									task.setStatus(6,true);
									removeGroupAndStartNewOne(task.getGroup());
								}else if (isRemovedByErrorCode(errorCode) == 2){
									task.taskInfo.setErrorCode(errorCode);
									task.taskInfo.setErrorMsg(errorString);
									task.setStatus(6,true);
									removeGroupAndStartNewOne(task.getGroup());
								}else{
									// Example: a network error (206) on the third attempt raises
									// tryCounter to 3. With a connection and 3 <= 6 the task takes
									// status 6 silently and resume() is asked to run the current
									// task again, whose next doInBackground first waits 2 s. After
									// the seventh failure, or without a network, the counter
									// resets and the error is reported; the group stays queued and
									// no other task is started.
									task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
									if (DBG) Log.d("DropBox.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter
											+ " mCurTask.taskInfo.taskId:"+mCurTask.taskInfo.taskId);
									if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 6) {
										task.setStatus(6,false);
										resume(mCurTask.taskInfo.taskId);
									}else{
										task.taskInfo.setTryCounter(0);
										task.taskInfo.setErrorCode(errorCode);
										task.taskInfo.setErrorMsg(errorString);
										task.setStatus(6,true);
									}
								}
							}
						} else {
							task.taskInfo.setTryCounter(0);
						}
					}
				}.executeOnExecutor(mIOTaskExecutor, new Void[]{});
			}
		}
	}

	/**
	 * A prepared chunk request paired with its session so it can be sent later through upload().
	 * It is static because it needs nothing from the enclosing object.
	 */
	protected static final class ChunkedUploadRequest
	  {
	    private final HttpUriRequest request;
	    private final Session session;

	    protected ChunkedUploadRequest(HttpUriRequest request, Session session)
	    {
	      this.request = request;
	      this.session = session;
	    }

	    /**
	     * Sends the chunk with a 180000 ms (3 minute) timeout and parses the reply into an offset
	     * and upload id. An IO failure on a request that was aborted is reported as
	     * DropboxPartialFileException with -1; other IO failures are rethrown unchanged.
	     */
	    public DropboxAPI.ChunkedUploadResponse upload() throws DropboxException
	    {
	      HttpResponse hresp;
	      try
	      {
	        hresp = RESTUtility.execute(this.session, this.request, 180000);
	      }
	      catch (DropboxIOException e)
	      {
	        if (this.request.isAborted()) {
	          throw new DropboxPartialFileException(-1L);
	        }

	        throw e;
	      }
	      Map<String, Object> fields = (Map<String, Object>)RESTUtility.parseAsJSON(hresp);
	      return new DropboxAPI.ChunkedUploadResponse(fields);
	    }
	  }

    /**
     * Returns false (single putFile) only for a new task under 52428800 bytes, and then only when
     * there is no speed history and Wi-Fi is connected, or when the history is above 300 bytes per
     * ms. Examples: the first upload of a 10 MB file on Wi-Fi goes in one request; the same file
     * on mobile data with no history is chunked; a 60 MB file, or any retry, is always chunked.
     */
    private boolean isResumeUpload(DropBoxIOTask task, long historySpeed) {
        if (DBG) {
            Log.d("DropBox.java", "isResumeUpload fileSize:" + task.taskInfo.size
                    + " historySpeed:" + historySpeed + " isNewTask" + task.taskInfo.isNewTask);
        }

        boolean result = true;
        ConnectivityManager connManager = null;
        // Without a context or a ConnectivityManager the answer stays true, that is chunked.
        if (task.context != null) {
            connManager = (ConnectivityManager) task.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        if (connManager != null) {
            NetworkInfo.State wifiState = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (historySpeed == 0) {
                if (NetworkInfo.State.CONNECTED == wifiState && task.taskInfo.size < 50 * 1024 * 1024 && task.taskInfo.isNewTask) {
                    result = false;
                }
            } else if (historySpeed > 300 && task.taskInfo.size < 50 * 1024 * 1024 && task.taskInfo.isNewTask) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Moves on within the same group. If the group has another task, a fresh DropBoxIOTask becomes
     * mCurTask and runs with toasts enabled. Otherwise the finished group is removed and the queue
     * picks the next group.
     */
    private void startNewTask(DropBoxIOTask task) {
        if (task.getGroup().hasNext()) {
            if (DBG) {
                Log.d("DropBox.java", "startNewTask executeTask(mCurTask)");
            }
            TaskInfo mTaskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new DropBoxIOTask(task.context,
                    (DropBoxTaskInfo) mTaskInfo);

            executeTask(mCurTask, true);
        } else {
            if (DBG) {
                Log.d("DropBox.java", "startNewTask removeGroupAndStartNewOne task.getGroup():" + task.getGroup());
            }
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Takes a group off its list and deletes its rows, without touching mCurTask or starting
     * anything. Callers that removed the active group start a replacement themselves.
     */
    private void removeGroup(DropboxTaskInfoGroup group) {
        if (DBG) Log.d("DropBox.java", "----- [removeGroup] start ------");
        if (DBG)
            Log.d("DropBox.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
        if (DBG) Log.d("DropBox.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }


        // The list changes at once, while the rows are deleted later on mAddTaskExecutor, after
        // any writes for this group queued earlier.
        mAddTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());

            }


        });


        if (DBG)
            Log.d("DropBox.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());

        if (DBG) Log.d("DropBox.java", "----- [removeGroup] end ------");
    }

    /**
     * Drops a finished or failed group and chooses the next task. The list matching the removed
     * group's net type is tried first, then the other list, and mCurTask becomes null when both
     * are empty. The new task is created even when paused, but it only runs when it is not paused.
     */
    private void removeGroupAndStartNewOne(DropboxTaskInfoGroup group) {
        if (DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] start ------");
        if (DBG) Log.d("DropBox.java", "  group.getId() = " + group.getUuid());
        if (DBG) Log.d("DropBox.java", "  group.getNetType() = " + group.getNetType());
        if (DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        mAddTaskExecutor.execute(new Runnable() {

            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());

            }


        });

        if (DBG) Log.d("DropBox.java", "group.currentTask().isError():" + group.currentTask().isError());


        // The active task is canceled only when it belongs to the removed group and that group's
        // current task is in error.
        if (mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {

            if (DBG) Log.d("DropBox.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();

        }

        if (DBG)
            Log.d("DropBox.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());

        // Example: after a Wi-Fi-only group ends while another Wi-Fi group and an any-network
        // group are queued, the other Wi-Fi group runs next. After an any-network group ends,
        // any-network groups come first.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mTaskInfoGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                DropboxTaskInfoGroup as = mOnlyWifiGroupsList.get(0);
                mCurTask = new DropBoxIOTask(as.getContext(), (DropBoxTaskInfo) as.currentTask());
                if (DBG) Log.d("DropBox.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("DropBox.java", "  task status = " + mCurTask.taskInfo.getStatus());

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }

        if (DBG) Log.d("DropBox.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * After a folder upload, points each later task in the group whose local parent is that folder
     * at the folder's remote path, and saves the change. Example: a folder task for "/sdcard/Pics"
     * uploaded as "/Pics_140509" gives every task with parentPath "/sdcard/Pics" the dstPath
     * "/Pics_140509", and executeUploadTask then appends each file name. Only direct children
     * match; deeper tasks are handled when their own folder task finishes.
     */
    private void updateDirectory(final DropBoxIOTask task, final String fileId) {
        // The scan starts after the group's progress index, so tasks that have already been
        // handled are not touched.
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); ++i) {
            final DropBoxTaskInfo item = (DropBoxTaskInfo) task.getGroup().getChildAt(i);
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {

                item.setDstPath(fileId);
                item.setFileId(fileId);

                mAddTaskExecutor.execute(new Runnable() {

                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileId);

                    }


                });
            }

        }
    }

    /**
     * Rewrites the stored destination of one task, found by task_id, so a restart uploads into the
     * renamed remote folder. A missing row is only logged.
     */
    private void updateTaskDstPath(DropBoxTaskInfo item, String dstPath) {
        if (mDBProvider != null) {

            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[]{item.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("dropbox_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("DropBox.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Starts the task's transfer according to its type and its group's net type. When a Wi-Fi-only
     * group has no Wi-Fi, nothing starts (a toast is shown only if isShowToast is set) and the
     * task stays as mCurTask for onNetworkConnection to pick up.
     */
    private void executeTask(DropBoxIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("DropBox.java", "----- [executeTask] start ------");
            Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("DropBox.java", "  netType = " + task.getGroup().getNetType());
            Log.d("DropBox.java", "----- [executeTask] end ------");
        }

        try {
            // task type 1 is upload, 0 is download; net type 1 means Wi-Fi only
            if (task.taskInfo.getTaskType() == 1) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else {
                        if (isShowToast) {
                            DownloadAndUploadManager.getInstance().showToast();
                        }

                    }
                } else {
                    executeUploadTask(task);
                }

            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else {
                        if (isShowToast) {
                            DownloadAndUploadManager.getInstance().showToast();
                        }

                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception exception) {

        }
    }

    /**
     * Lists a remote selection for a download. It fetches metadata, with children, for each
     * selected path and then flattens everything into download tasks (type 0) whose dstPath is
     * relative to the selection's parent folder; download() later puts the local target folder in
     * front. Any API failure reaches the caller.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(final DropboxAPI<AndroidAuthSession> mApi,
                                                    MsgObj.FileObj[] copyFileObj, final String targetFolder, DropboxTaskInfoGroup group)
            throws DropboxServerException, DropboxUnlinkedException, DropboxIOException, Exception {
        final ArrayList<DropBoxTaskInfo> taskInfos = new ArrayList<>();
        final List<DropboxAPI.Entry> filesEntry = new ArrayList<DropboxAPI.Entry>();

        // The parent path of the first selected entry is the prefix cut from every entry path when
        // building relative destinations.
        final String srcDst = copyFileObj[0].getFileParentPath();

        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) Log.d("DropBox.java", "fileObj path : " + fileObj.getFullPath());
            DropboxAPI.Entry fileEntry = mApi.metadata(fileObj.getFullPath(), 0, null, true, null);
            filesEntry.add(fileEntry);
        }
        return expandFiles(mApi, filesEntry, taskInfos, targetFolder, srcDst, group);

    }

    private List<DropboxAPI.Entry> childList(final DropboxAPI<AndroidAuthSession> mApi, final String filePath)
            throws DropboxServerException, DropboxUnlinkedException, DropboxIOException, Exception {
        DropboxAPI.Entry fileEntry = mApi.metadata(filePath, 0, null, true, null);
        List<DropboxAPI.Entry> fileList = fileEntry.contents;
        return fileList;
    }

    /**
     * Recursive worker. It adds one task per entry and descends into folders. parentPath and
     * srcDst are passed down unchanged, so every descendant's destination stays relative to the
     * original selection.
     */
    private ArrayList<DropBoxTaskInfo> expandFiles(final DropboxAPI<AndroidAuthSession> mApi,
                                                   final List<DropboxAPI.Entry> filesEntry, final ArrayList<DropBoxTaskInfo> taskInfos, final String parentPath,
                                                   final String srcDst, DropboxTaskInfoGroup group) throws DropboxServerException, DropboxUnlinkedException,
            DropboxIOException, Exception {
        if (DBG) Log.d("DropBox.java", "expandFiles 2");
        if (filesEntry != null && filesEntry.size() > 0) {
            if (DBG) Log.d("DropBox.java", "expandFiles filesEntry.size():" + filesEntry.size());
            for (DropboxAPI.Entry entry : filesEntry) {
                // Example: with parentPath "" and srcDst "/Pics/", the entry "/Pics/sub/a.jpg"
                // gets path "/sub/a.jpg", because substring drops the six prefix characters.
                String path = parentPath + "/" + entry.path.substring(srcDst.length());

                DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(entry.modified);
                newTaskInfo.setFileName(entry.fileName());
                newTaskInfo.setFileId("");
                newTaskInfo.setDstPath(path);
                newTaskInfo.setDirectory(entry.isDir);
                newTaskInfo.setSrcPath(entry.path);
                // Folder tasks carry no size, so only files add to the group's total.
                if (!entry.isDir) {
                    newTaskInfo.setSize(entry.bytes);
                }
                taskInfos.add(newTaskInfo);

                if (DBG)
                    Log.d("DropBox.java", "entry.fileName():" + entry.fileName() + " path:" + path + " entry.isDir:" + entry.isDir);

                // The folder's own task is added before its children, so a folder is created
                // locally before any of its files are downloaded.
                if (entry.isDir) {
                    expandFiles(mApi, childList(mApi, entry.path), taskInfos, parentPath, srcDst, group);
                }
            }

        }
        return taskInfos;
    }

    /**
     * Tests a local folder by creating a probe folder named "ganxin" inside it. A probe that is
     * created and writable is deleted and the answer is true; an unwritable probe or any exception
     * gives false. An existing writable probe is left in place.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean downloadable = true;
        try {
            if (DBG) Log.d("DropBox.java", "download fullPath:" + fullPath);
            String path = fullPath + File.separator + "ganxin";
            if (DBG) Log.d("DropBox.java", "download path:" + path);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (file.canWrite()) {
                    if (DBG) Log.d("DropBox.java", "download file.canWrite()");
                    file.delete();
                } else {
                    downloadable = false;
                    Log.e("DropBox.java", "download file.canWrite():" + file.canWrite());
                }
            } else if (!file.canWrite()) {
                downloadable = false;
                Log.e("DropBox.java", "download !file.canWrite()");
            }
        } catch (Exception e) {
            Log.e("DropBox.java", "download exception");
            downloadable = false;
        }
        return downloadable;
    }

    @Override
    void download(final Context context, final Message msg) {
        Log.d("DropBox.java", "download");

        final Bundle extras = msg.getData();
        extras.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = extras.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("DropBox.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        if ((msgObj.getStorageObj().getAccount() == null)
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("DropBox.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;

        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();

        final String[] tokens = createDropBoxTokenPair(tokenString);

        if (tokens == null) {
            Log.e("DropBox.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }

        if ((msgObj.getFileObjFiles() == null)
                || (msgObj.getFileObjFiles().length == 0)) {
            Log.e("DropBox.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("DropBox.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if ((msgObj.getStorageObj().getStorageName() == null)
                || (msgObj.getStorageObj().getStorageName().length() == 0)) {
            Log.e("DropBox.java", "msgObj.getStorageObj().getStorageName() == null || "
                    + "msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, DropboxTaskInfoGroup> addTask = new AsyncTask<Void, Void, DropboxTaskInfoGroup>() {
            // msgId is read in doInBackground and again in onPostExecute, which run on different
            // threads.
            private volatile String msgId;
            private int errorCode;
            private String errorString;

            @Override
            protected DropboxTaskInfoGroup doInBackground(Void... unused) {
                DropboxTaskInfoGroup newGroup = null;
                // First cancel check, made before any network call.
                msgId = msgObj.getMsgId();
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.d("DropBox.java", "cancel task!!");
                    return null;
                }
                newGroup = new DropboxTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());

                if (DBG) {

                    Log.d("DropBox.java", "download"
                            + " appName:" + msgObj.getAppName()
                            + ", appType:" + newGroup.getAppType()
                            + ", isShowNotification:" + msgObj.isShowNotificationBar()
                            + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType()
                            + ", msgObj.getNetType():" + msgObj.getNetType());
                }

                // The session is built from the pair parsed in download() with the key static
                // values current at this point; it is closed in the finally block below.
                final AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
                AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE, accessToken);
                final DropboxAPI<AndroidAuthSession> dropboxAPI = new DropboxAPI<AndroidAuthSession>(session);

                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                String targetFolder = copyDir.getFullPath();

                long totalFileSize = 0;

                // When the folder is not directly writable but SAF access to the SD card is
                // allowed, the group is marked as an external SD card. That flag is saved with the
                // group and routes every later file write through DocumentFile. Without SAF access
                // the request ends with no group and errorCode still 0.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    // check this because of newGroup need to know is external sdcard or not
                    if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                        Log.e("DropBox.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                    }
                    Log.d("DropBox.java", "download setExternalSdcard=true");
                    newGroup.setExternalSdcard(true);
                }

                try {
                    // Listing can recurse through many folders; each metadata call is a network
                    // request.
                    ArrayList<DropBoxTaskInfo> taskInfoList = expandFiles(dropboxAPI, copyFileObj, "", newGroup);
                    if (DBG) {
                        Log.d("DropBox.java", "download taskInfoList.size():" + taskInfoList.size());
                    }
                    for (DropBoxTaskInfo taskInfo : taskInfoList) {

                        String dstPath = taskInfo.getDstPath();
                        // The relative destination is placed under the local target folder. The
                        // temporary file sits beside it with a time suffix: for dstPath
                        // "/sdcard/Download/a.jpg" at 14:05:09, tmpPath is
                        // "/sdcard/Download/a.jpg_140509.tmp".
                        taskInfo.setDstPath(targetFolder + dstPath);
                        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                        taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                        taskInfo.setReplyto(replyto);
                        taskInfo.setCopyDir(copyDir);
                        taskInfo.setCopyfile(copyFileObj);
                        taskInfo.setMsgId(msgId);
                        taskInfo.setMsgObj(msgObj);

                        newGroup.addTask(taskInfo);
                        // Folder tasks add their default size; only file sizes were set by
                        // expandFiles.
                        totalFileSize += taskInfo.getSize();
                    }

                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    // Each failure sets errorCode and errorString for onPostExecute, which reports
                    // them; the group is discarded.
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } catch (DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    // Unlinked/Invalid token
                    errorCode = 208;
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    // Network error.
                    errorCode = 206;
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    newGroup = null;
                    return null;
                } finally {
                    session.shutdownHttpClient();
                }

                Log.d("DropBox.java", "download(), newGroup.getCount() = " + newGroup.getCount());

                // Second cancel check, after the listing that may have taken long.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e("DropBox.java", "11 cancel task!!");
                    return null;
                }
                if (newGroup.getCount() > 0) {

                    // The SD-card check uses the first task's local destination; a missing card
                    // refuses the request before anything is saved.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("DropBox.java", "download, external sdcard is Removed!");
                        return null;
                    }

                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);

                    // Task rows go in before the group row, both on this executor.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);

                    return newGroup;
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(final DropboxTaskInfoGroup result) {
                // Both branches behave alike: a pending cancel id is forgotten and the error
                // recorded in the background is sent. Example: a 401 while listing becomes code 2
                // and is reported as such.
                if (result == null) {
                    if (isRemovedByErrorCode(errorCode) == 2) {
                        if (DBG) {
                            Log.d("DropBox.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        }
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        if (DBG) {
                            Log.d("DropBox.java", "download, result is null");
                        }
                        if (msgId != null && msgId.length() > 0
                                && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("DropBox.java", "onPostExecute cancel msgId:" + msgId);
                            }
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }
                } else {
                    // The account may disappear between the background step and this callback; the
                    // saved rows are then deleted and an error is sent.
                    if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                    } else {
                        // A cancel that arrived after the rows were written removes those rows
                        // again and answers with an error; errorCode is still 0 here, because
                        // listing succeeded.
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) {
                                Log.d("DropBox.java", "onPostExecute cancel task!!");
                            }
                            canceList.remove(msgId);
                            //remove from db and singleExecutor
                            mAddTaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    removeGroupFomeDbByUUID(result.getUuid());
                                    removeTaskByGroupUUId(result.getUuid());
                                }
                            });
                            sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                        } else {
                            // Both flags are taken before the new group is added. A new IO task
                            // starts only when the list receiving this group was empty and no task runs. Otherwise
                            // the group just waits behind the ones already queued.
                            boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                            boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                            boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                            Log.d("DropBox.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                            if (result.getNetType() == 1) {
                                mOnlyWifiGroupsList.add(result);
                            } else {
                                mTaskInfoGroupsList.add(result);
                            }
                            // Each flag required its list to be empty before the add, so this
                            // branch only fires when result itself went into the any-network list;
                            // the task started is always result's current task.
                            if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                                mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());

                                Log.d("DropBox.java", "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    // executeDownLoadTask is called directly, because an
                                    // any-network group needs no Wi-Fi check; SD-card permission
                                    // is handled inside it.
                                    executeDownLoadTask(mCurTask);
                                } else {
                                    mCurTask.setStatus(3, true/*isAddNotify*/);
                                }
                            } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                                mCurTask = new DropBoxIOTask(context, (DropBoxTaskInfo) result.currentTask());
                                Log.d("DropBox.java", "download !mCurTask.isPause():" + (!mCurTask.isPause()) + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                                if (!mCurTask.isPause()) {
                                    // Wi-Fi-only without Wi-Fi: the task becomes mCurTask but
                                    // waits, and onNetworkConnection starts it later.
                                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                        executeDownLoadTask(mCurTask);
                                    } else {
                                        DownloadAndUploadManager.getInstance().showToast();
                                    }

                                } else {
                                    mCurTask.setStatus(3, true/*isAddNotify*/);
                                }
                            } else {
                                Log.d("DropBox.java", "download add new task");
                                // The queued group is announced with state 7; the active task is
                                // retried if in error or re-announced if paused.
                                sendOnTaskStateChanged((DropBoxTaskInfo) result.currentTask(), 7);
                                if ((mCurTask != null) && mCurTask.taskInfo.isError()) {
                                    executeTask(mCurTask, true);
                                } else if ((mCurTask != null) && (mCurTask.taskInfo.status == 3)) {
                                    mCurTask.setStatus(3, true);
                                }
                            }
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Returns false only when accountName matches the name of a device account of the Dropbox
     * type. A null or empty name, or no such accounts at all, counts as removed. Example:
     * "user@mail" with device accounts "a@mail" and "user@mail" returns false.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        if ((accountName == null) || (accountName.length() == 0)) {
            return true;
        }
        AccountManager acountManager = AccountManager.get(context);
        Account[] dropboxAccount = acountManager.getAccountsByType("com.dropbox.android.account");
        if (dropboxAccount.length == 0) {
            if (DBG)
                Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount.length == 0 remove dropbox data!");
            return true;
        }
        if (DBG) Log.d("DropBox.java", "isLoginAccountRemoved dropboxAccount");
        for (int index = 0; index < dropboxAccount.length; index++) {
            if (accountName.equals(dropboxAccount[index].name)) {
                if (DBG) Log.d("DropBox.java", "accountName.equals(dropboxAccount[i].name)");
                return false;
            }
        }
        return true;
    }

    /**
     * Gate before a download. A group on an external SD card may first need SAF permission: up to
     * three times the task takes status 8 and SAFActivity is launched. The fourth time the task
     * fails with status 6 and the group is removed. Groups not on a card, or already permitted, go
     * straight to downLoadTask.
     */
    private void executeDownLoadTask(DropBoxIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) { // need to get right to visit the external sdcard
                Log.d("DropBox.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                // Example: counters 0, 1 and 2 each open the dialog and raise the counter. At 3
                // the group is dropped.
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle options = new Bundle();
                    options.putInt("storagetype", task.taskInfo.storageType);
                    Intent intent = new Intent();
                    String packagename = task.context.getPackageName();
                    // The activity is started in its own task with the storage type in the extras,
                    // since this code runs outside an activity.
                    intent.setClassName(packagename, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(options);

                    task.context.startActivity(intent); // start SAF dialog
                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("DropBox.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    @Override
    public void runDownload() {
        Log.d("DropBox.java", "runDownload");
        if ((mCurTask != null) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    /**
     * Runs one download task. A folder task creates the local folder and finishes at once. A file
     * task fetches the remote modified time, then uses the cache result to choose between a fresh
     * download, a hash check or a copy. A missing destination fails the group with code 104.
     */
    private void downLoadTask(final DropBoxIOTask task) {
        String dstPath = task.taskInfo.getDstPath();
        if (DBG)
            Log.d("DropBox.java", "executeDownLoadTask copy path : " + dstPath);
        if(dstPath != null && dstPath.length() != 0){
            // A missing card reports state 2 and drops the group without touching the task's
            // status.
            if(isExternalSdcardRemoved(task.context, dstPath)) {
                Log.e("DropBox.java", "executeDownLoadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            }
            File dstFile = new File(dstPath);
            String parentPath = dstFile.getParent();
            File parentFile = new File(parentPath);
            // Parent folders are created through SAF on an external card, because plain mkdirs
            // cannot write there.
            if(!parentFile.exists()){
                if(task.getGroup().isExternalSdcard()) {
                    Log.d("DropBox.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                    createExternalSdcardFolders(parentFile);
                } else {
                    parentFile.mkdirs();
                }
            }

            // Folder tasks need no network call: the folder is created locally, the task is marked
            // done (status 5) and the next task starts.
            if(task.taskInfo.isDirectory) {
                if(DBG) {
                    Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  file.exists() = " + dstFile.exists());
                    Log.d("DropBox.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }

                if(!dstFile.exists()){
                    boolean isSuccess = false;
                    if(task.getGroup().isExternalSdcard()) {
                        SAFUtils mSafUtils = SAFUtils.getSAFUtilsInstance();
                        DocumentFile docFile = mSafUtils.getDocFileFromPath(dstFile.getParentFile().getAbsolutePath());
                        if(docFile != null) {
                            if (docFile.createDirectory(task.taskInfo.getFileName()) != null) {
                                isSuccess = true;
                            }
                            if (DBG) Log.d("DropBox.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                        }
                    } else {
                        isSuccess = dstFile.mkdirs();
                        if(DBG) Log.d("DropBox.java", "executeDownLoadTask isSuccess:" + isSuccess);
                    }
                } else {
                    if(DBG) Log.d("DropBox.java", "executeDownLoadTask file.exists()");
                }
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if(DBG) {
                    Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }
                // Status 1 is set and reported before the metadata request is queued.
                task.setStatus(1, true);
                task.getModifiedTimeOperation = new AsyncTask<Void, Long, Boolean>(){
                    private int errorCode;
                    private String errorString;
                    // Same order as in the upload task: parsing the token sets the static key pair
                    // that the next initialiser reads.
                    String[] tokens = createDropBoxTokenPair(task.getGroupToken());
                    AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
                    AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
                    AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
                    DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);

                    @Override
                    protected Boolean doInBackground(Void... files) {
                        boolean success = false;
                        if(DBG) Log.d("jdoetest", "getModifiedTimeOperation task.taskInfo.getTryCounter():" + task.taskInfo.getTryCounter());
                        // Retries wait 2 s. An interrupt during the wait, which cancel(true) can
                        // cause, ends the attempt with error 999.
                        if(task.taskInfo.getTryCounter() != 0) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Log.e("DropBox.java", "getModifiedTimeOperation error:" + e.toString());
                                errorCode = 999;
                                return success;
                            } catch (Exception e) {
                                Log.e("DropBox.java", "getModifiedTimeOperation Exception error:" + e.toString());
                                errorCode = 999;
                                return success;
                            }
                        }

                        try {
                            String path = task.taskInfo.getSrcPath();
                            if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation srcPath:" + path);
                            // Fetches only this entry's metadata. The modified date is stored as a
                            // millisecond string, the same value executeMoveTask later passes to
                            // saveFileToCache, so a cache hit needs an unchanged remote file.
                            DropboxAPI.Entry dirent = dropboxApi.metadata(path, 1, null, false, null);
                            if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation 3");
                            if (dirent != null) {
                                task.taskInfo.setLastModifidTime(RESTUtility.parseDate(dirent.modified).getTime() + "");
                            }
                            success = true;
                        } catch (DropboxServerException e) {
                            Log.e("DropBox.java", e.toString());
                            errorCode = transformErrorCode(e.error);
                            Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                            errorString = e.getMessage();
                        } catch (DropboxUnlinkedException e) {
                            Log.e("DropBox.java", e.toString());
                            errorCode = 208;
                            errorString = e.getMessage();
                        } catch (DropboxIOException e) {
                            Log.e("DropBox.java", e.toString());
                            // No network connection
                            errorCode = 206;
                            errorString = e.getMessage();
                        } catch (Exception e) {
                            Log.e("DropBox.java", e.toString());
                            errorCode = 999;
                            errorString = e.getMessage();
                        } finally {
                            session.shutdownHttpClient();
                        }
                        return success;
                    }

                    @Override
                    protected void onCancelled() {
                        Log.d("DropBox.java", "getModifiedTimeOperation onCancelled");
                        task.taskInfo.setTryCounter(0);
                        super.onCancelled();
                    }

                    @Override
                    protected void onPostExecute(final Boolean success) {
                        // Runs on the main thread; a task paused or canceled meanwhile does
                        // nothing more.
                        task.getModifiedTimeOperation = null;
                        if (!task.isCancel() && !task.isPause()) {
                            if(success) {
                                CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getSrcPath() ,task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
                                // No cache entry means a plain download. Files over 20971520 bytes
                                // go to executeDownLoad, which hashes the cached copy and copies
                                // it when it matches. Smaller files download if the cached copy is
                                // missing; otherwise executeCheckDownLoad hashes the existing
                                // destination file and, on a match, finishes without copying.
                                if (cacheData == null) {
                                    Log.d("DropBox.java", "cacheData == null, begin to download");
                                    executeDownloadFile(task);
                                } else {
                                    if(DBG) {
                                        Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                        Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                                        Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                                        Log.d("DropBox.java", "  cachePath = " + cacheData.cachePath);
                                        Log.d("DropBox.java", "  time = " + task.taskInfo.getLastModifidTime());
                                        if(cacheData.cachePath != null) {
                                            File cacheFile = new File(cacheData.cachePath);
                                            Log.d("DropBox.java", "  File exist =" + cacheFile.exists());
                                        }
                                        Log.d("DropBox.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                    }
                                    // Files above 20 MB are checked against the cache copy itself
                                    if(task.taskInfo.size > 20971520L) {
                                        executeDownLoad(task, cacheData);
                                    } else {
                                        if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !(new File(cacheData.cachePath)).exists()) {
                                            executeDownloadFile(task);
                                        } else {
                                            executeCheckDownLoad(task, cacheData);
                                        }
                                    }
                                }
                            } else {
                                // Same classes as for uploads, but up to 100 silent retries while
                                // a network is connected. Class 0 and class 2 reset the counter,
                                // fail the task and drop its group.
                                int errorstate = isRemovedByErrorCode(errorCode);
                                if(errorstate == 0) {
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    removeGroupAndStartNewOne(task.getGroup());
                                } else if(errorstate == 2){
                                    task.taskInfo.setTryCounter(0);
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    removeGroupAndStartNewOne(task.getGroup());
                                } else {
                                    task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                    if(DBG) Log.d("DropBox.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                                    if(isNetworkConnected(task.context) && (task.taskInfo.tryCounter <= 100)) {
                                        task.setStatus(6, false);
                                        resume(mCurTask.taskInfo.taskId);
                                    } else {
                                        task.taskInfo.setTryCounter(0);
                                        task.taskInfo.setErrorCode(errorCode);
                                        task.taskInfo.setErrorMsg(errorString);
                                        task.setStatus(6, true);
                                    }
                                }
                            }
                        }
                    }
                }.executeOnExecutor(mIOTaskExecutor);
            }
        } else {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Opens the remote file as a stream starting at byte offset. It builds a GET for
     * /files/<access type><path> on the content server, signs it and sends it. A path without a
     * leading slash gets one.
     */
    public DropboxAPI.DropboxInputStream getFileStream(DropboxAPI<AndroidAuthSession> session, String path, String rev, long offset) throws DropboxException {
        if (!path.startsWith("/")) path = "/" + path;
        if(DBG) Log.d("DropBox.java", "getFileStream path:" + path + " offset:" + offset);
        AndroidAuthSession android_auth = session.getSession();
        String target = "/files" + "/" + android_auth.getAccessType() + path;
        String[] params = {
                "rev", rev,
                "locale", android_auth.getLocale().toString(),
        };

        target = RESTUtility.buildURL(android_auth.getContentServer(), 1, target, params);
        if(DBG) Log.d("DropBox.java", "getFileStream target:" + target);
        HttpGet req = new HttpGet(target);
        // The Range header makes the server start at offset, so a resumed download asks for the
        // missing bytes only. At offset 3145728 the header is "bytes=3145728-".
        req.setHeader("Range", "bytes=" + offset + "-");
        android_auth.sign(req);
        HttpResponse resp = RESTUtility.execute(android_auth, req);
        return new DropboxAPI.DropboxInputStream(req, resp);
    }


    /**
     * Decides whether an existing destination file already equals the cached copy. On a match the
     * task finishes with full progress and no copy; otherwise the cached file is copied over by
     * executeCopyTask.
     */
    private void executeCheckDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... files) {
                boolean isSameFile = false;
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("DropBox.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                if (dstFile.exists()) {
                    String currentMd5 = null;
                    DigestInputStream digestInputStream = null;
                    try {
                        // Computes SHA-512 over the destination file in 262144-byte reads, turns
                        // the digest into a string with byteArrayToHex and compares it with
                        // cacheData.md5.
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(dstFile), md);
                        byte[] buff = new byte[262144];
                        while (digestInputStream.read(buff) > 0) {
                            // A cancel stops the reading early; the digest of the partial file is
                            // then computed but onPostExecute is not reached.
                            if(isCancelled()) {
                                if (DBG)
                                    Log.d("DropBox.java", "222");
                                break;
                            }
                        }
                        byte[] digest = digestInputStream.getMessageDigest().digest();
                        currentMd5 = byteArrayToHex(digest);
                        if (DBG)
                            Log.d("DropBox.java", "md5:" + currentMd5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("DropBox.java", "NoSuchAlgorithmException:" + e.toString());
                    } catch (IOException e) {
                        Log.e("DropBox.java", "IOException:" + e.toString());
                    } catch (Exception e) {
                        Log.e("DropBox.java", "Exception:" + e.toString());
                    } finally {
                        try {
                            digestInputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    // A null or empty stored digest never matches, so such entries always lead to
                    // a copy. A missing destination file also gives false.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(currentMd5)) {
                        isSameFile = true;
                    }
                }
                return isSameFile;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if(DBG) Log.d("DropBox.java", "executeCheckDownLoad result:" + result);
                task.executeCheckDownloadOperation = null;
                // A paused or canceled task ends here; on resume the whole download step runs
                // again from downLoadTask.
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        executeCopyTask(task, cacheData.cachePath);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Checks that the cached copy itself is intact by comparing its SHA-512 digest with
     * cacheData.md5. On a match the cache is copied to the destination; otherwise the file is
     * downloaded again.
     */
    private void executeDownLoad(final DropBoxIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... files) {
                boolean result = false;
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                    Log.d("DropBox.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    String currentMd5 = null;
                    DigestInputStream digestInputStream = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buff = new byte[262144];
                        // The loop ends at end of file or on cancel; the digest is then taken from
                        // whatever was read.
                        while (digestInputStream.read(buff) > 0 && !isCancelled()) {
                        }
                        byte[] digest = digestInputStream.getMessageDigest().digest();
                        currentMd5 = byteArrayToHex(digest);
                        if (DBG)
                            Log.d("DropBox.java", "md5:" + currentMd5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("DropBox.java", e.toString());
                    } catch (IOException e) {
                        Log.e("DropBox.java", e.toString());
                    } catch (Exception e) {
                        Log.e("DropBox.java", e.toString());
                    } finally {
                        try {
                            digestInputStream.close();
                        } catch (Exception e) {
                        }
                    }
                    // A missing cache file, or a null or empty stored digest, leaves result false,
                    // which means a fresh download.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(currentMd5)) {
                        result = true;
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if(DBG) Log.d("DropBox.java", "executeDownLoad result:" + result);
                task.executeDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    private void executeDownloadFile(final DropBoxIOTask task) {
        // The path is captured once, before the background work; if the card's provider renames
        // the file, only taskInfo.tmpPath is updated.
        final File tmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
            Log.d("DropBox.java", "  progress = " + task.taskInfo.getProgress());
            Log.d("DropBox.java", "  constTmpFile = " + tmpFile.getAbsolutePath());
            Log.d("DropBox.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }

        Log.d("DropBox.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask <Void, Long, Boolean> (){
            private int errorCode;
            private String errorString;
            String[] tokens = createDropBoxTokenPair(task.getGroupToken());
            AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
            AccessTokenPair accessToken = new AccessTokenPair(tokens[0], tokens[1]);
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
            DropboxAPI<AndroidAuthSession> dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
            private long curProcess = 0;
            private long lastProcess = 0;
            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                mCurTask.taskInfo.progress = curProcess;
                // Messages are sent when progress moved more than 1% of the total or more than
                // 524288 bytes since the last one; the stored progress is updated on every report.
                if ((double)(curProcess - lastProcess) > (double)values[1]* 0.01 || curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }
    
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean isSuccess = false;
    
                RandomAccessFile raf = null;
                BufferedOutputStream bos = null;
                ParcelFileDescriptor pfd = null;
                DropboxAPI.DropboxInputStream input = null;
                try {
                    DocumentFile docFile = null;
                    File parentDstFolder = tmpFile.getParentFile();
                    long progress = 0;
                    // On an external card the temporary file is handled as a DocumentFile and
                    // written through a file descriptor from the content resolver.
                    if (task.getGroup().isExternalSdcard()) {
                        if (!parentDstFolder.exists()) {
                            createExternalSdcardFolders(parentDstFolder);
                            DocumentFile parentFile  = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentDstFolder.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("DropBox.java", "executeDownloadFile mimeType:" + mimeType);
                            }
                            docFile = parentFile.createFile(mimeType, tmpFile.getName());
                        } else if (!tmpFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("DropBox.java", "executeDownloadFile createFile mimeType:" + mimeType);
                            }
                            DocumentFile parentFile  = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentDstFolder.getAbsolutePath());
                            docFile = parentFile.createFile(mimeType, tmpFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                        }
                        if (DBG) {
                            Log.d("DropBox.java", "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + tmpFile.getName());
                        }
                        // The provider may give the new file a different name than the one asked
                        // for; tmpPath then follows that name and is saved, so later resumes and
                        // the final move use the real file.
                        if (!docFile.getName().equals(tmpFile.getName())) {
                            task.taskInfo.setTmpPath(tmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("DropBox.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                        // The existing length of the temporary file is where the download resumes.
                        progress = docFile.length();
                        if (DBG) {
                            Log.d("DropBox.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                        }
                    } else {
                        if (!parentDstFolder.exists()) {
                            parentDstFolder.mkdirs();
                        }
                        // Locally, "rw" keeps any partial data, and writing continues at its end:
                        // a file holding 3000000 of 10000000 bytes resumes at byte 3000000.
                        raf = new RandomAccessFile(tmpFile, "rw");
                        progress = raf.length();
                        raf.seek(progress);
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                    }

                    // The remaining bytes are shifted to kilobytes before the comparison. Resuming
                    // at 3000000 of 10000000 bytes leaves 7000000 bytes, that is 6835 KB, checked
                    // against getAvailSpace for the destination.
                    long downloadSize = task.taskInfo.size - progress;
                    // remaining size in KB compared with the available space
                    if ((downloadSize >> 10) > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                        Log.e("DropBox.java", "executeDownloadFile insufficient storage");
                        errorCode = 3;
                        errorString = "insufficient storage";
                        return isSuccess;
                    }

                    // Requests only the bytes after progress.
                    input = getFileStream(dropboxApi, task.taskInfo.getSrcPath(), null, progress);
                    if (input == null) {
                        if (DBG) {
                            Log.d("DropBox.java", "downloadOperation - inputStream is null");
                        }
                        return isSuccess;
                    }
                    // The loops write in 32 KiB blocks, and every block publishes the new total.
                    byte[] buffer = new byte[32 * 1024]; //32K
                    int nRead = 0;
                    long total = progress;

                    if (task.getGroup().isExternalSdcard()) { //SDCard
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                        pfd.seekTo(progress);
                        bos = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        while ((nRead = input.read(buffer, 0, buffer.length)) != -1) {
                            bos.write(buffer, 0, nRead);
                            total += nRead;
                            publishProgress(new Long[]{total, task.taskInfo.size});
                            if (isCancelled()) {
                                input.close();
                                raf.close();
                                return false;
                            }
                        }
                    } else { // Local
                        while ((nRead = input.read(buffer, 0, buffer.length)) != -1) {
                            raf.write(buffer, 0, nRead);
                            total += nRead;
                            publishProgress(new Long[]{total, task.taskInfo.size});
                            if (isCancelled()) {
                                input.close();
                                raf.close();
                                return false;
                            }
                        }
                    }

                    if (DBG) {
                        Log.d("DropBox.java", "nRead:" + nRead + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);
                    }
                    // On the local path, a stream that ends early returns false with errorCode
                    // still 0, which isRemovedByErrorCode treats as retryable. The partial file
                    // stays for the next attempt.
                    if (nRead == -1 && total < task.taskInfo.size) {
                        input.close();
                        raf.close();
                        return false;
                    }
                    isSuccess = true;
                } catch (DropboxServerException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = transformErrorCode(e.error);
                    Log.e("DropBox.java", "DropboxServerException e.error:" + e.error + " errorCode:" + errorCode);
                    errorString = e.getMessage();
                } catch (DropboxUnlinkedException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 208;
                    errorString = e.getMessage();
                } catch (DropboxIOException e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("DropBox.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    // Every stream and descriptor is closed and the session shut down whether the
                    // attempt succeeded or not.
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception e) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception e) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                        }
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {
                        }
                    }
                    session.shutdownHttpClient();
                }
                return isSuccess;
            }
    
            @Override
            protected void onCancelled() {
                Log.d("DropBox.java", "downloadOperation  onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }
    
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("DropBox.java", "  result = " + result);
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  isfirst = "
                            + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("DropBox.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                task.downloadOperation = null;
                // A paused or canceled task keeps its temporary file for a later resume.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                // On success the parent folder is ensured and the temporary file is moved to the
                // final name in the background.
                if (result) {
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    File parentDstFolder = dstFile.getParentFile();
                    if (!parentDstFolder.exists()) {
                        if (task.getGroup().isExternalSdcard()) {
                            createExternalSdcardFolders(parentDstFolder);
                        } else {
                            parentDstFolder.mkdirs();
                        }
                    }
                    executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                } else {
                    // Only class 0 errors delete the temporary file, because the download cannot
                    // succeed later. Class 2 keeps the file but drops the group. Other errors
                    // retry up to 100 times, resuming from the file's current length.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        File tmpFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = false;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile doc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                            isSuccess = doc.delete();
                        } else {
                            isSuccess = tmpFile.delete();
                        }
                        if (DBG) {
                            Log.d("DropBox.java", "isSuccess:" + isSuccess);
                        }
                        removeGroupAndStartNewOne(task.getGroup());
    
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        Log.d("DropBox.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        if (isNetworkConnected(task.context)
                                && (task.taskInfo.tryCounter <= 100)) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }

        }.executeOnExecutor(mIOTaskExecutor);

    }

    // Maps an HTTP status code to a task error code
    private int transformErrorCode(int orgCode) {
        // 201 survives only for 302 and 404, because every unlisted status becomes 999. Examples:
        // 404 gives 201, 507 gives 3, 401 gives 2, 409 gives 203, 418 gives 999.
        int newCode  = 201;

        Log.d("DropBox.java", "transformErrorCode errorCode:" + orgCode);

        switch (orgCode) {
            case 206:
                newCode = 0;
                break;
            case 302:
            case 404:
                break;
            case 400:
                newCode = 5;
                break;
            case 401:
                newCode = 2;
                break;
            case 403:
                newCode = 209;
                break;
            case 405:
                newCode = 202;
                break;
            case 406:
                newCode = 203;
                break;
            case 409:
                newCode = 203;
                break;
            case 411:
                newCode = 5;
                break;
            case 500:
                newCode = 205;
                break;
            case 501:
                newCode = 205;
                break;
            case 502:
                newCode = 205;
                break;
            case 503:
                newCode = 205;
                break;
            case 507:
                newCode = 3;
                break;
            default:
                newCode = 999;
                break;
        }

        return newCode;
    }

    /**
     * Classifies a task error code: 0 ends the group, 2 ends the group and corresponds to the
     * refresh-token case, 1 retries. Examples: 201 (from 404) gives 0; 206 from a network failure,
     * 208 from an unlinked token, 999 and an untouched 0 all give 1.
     */
    private int isRemovedByErrorCode(int orgCode) {
        int isRemved = 1;

        Log.d("DropBox.java", "isRemovedByErrorCode errorCode:" + orgCode);

        switch (orgCode) {
            case 2:
                isRemved = 2;
                break;
            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                isRemved = 0;
                break;
            default:
                break;
        }

        return isRemved;
    }


    /**
     * Moves the finished temporary file to its final name in the background. On success the file
     * is recorded in the download cache and the next task starts; on failure the task stops at
     * status 6 with the error.
     */
    private void executeMoveTask(final DropBoxIOTask task, final File oriFile, final File dstFile) {

        AsyncTask<File, Void, Boolean> moveTask = new AsyncTask<File, Void, Boolean>() {

            private int errorCode;
            private String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                boolean result = true;
                boolean isSuccess = true;
                destFile = params[0];
                if (destFile.exists()) {
                    // An existing destination is never overwritten: getNextAvailableFileName is
                    // applied until an unused name is found.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("DropBox.java", "executeMoveTask destFile.getName():" + destFile.getName());

                    if (DBG) {
                        Log.d("DropBox.java", "executeMoveTask task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
                    }
                    // Selected entries that refer to this task's source get the new name, so
                    // replies built from copyfile show the name actually saved. Entries with a
                    // file id are matched by id, the others by full path.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (DBG) {
                                Log.d("DropBox.java", "executeMoveTask fileObj.getFileId():" + obj.getFileId());
                            }
                            if (obj.getFileId() == null ||
                                    obj.getFileId().length() == 0) {
                                if (obj.getFullPath().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeMoveTask fullPath equals");
                                    }
                                    obj.setFileName(destFile.getName());
                                }
                            } else {
                                if (obj.getFileId().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeMoveTask fileId equals");
                                    }
                                    obj.setFileName(destFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // dstPath takes the final name before the rename, so the cache record and later
                // messages use it.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                if (task.getGroup().isExternalSdcard()) {
                    String destNmae = destFile.getName();
                    DocumentFile docUnused = SAFUtils.getSAFUtilsInstance()
                            .getDocFileFromPath(oriFile.getAbsolutePath());

                    // The temporary file lives in the destination folder, because its path is
                    // dstPath plus a suffix, so on a card a rename by name alone is enough.
                    isSuccess = docUnused.renameTo(destNmae);
                } else {
                    isSuccess = oriFile.renameTo(destFile);
                }

                if (DBG){
                    Log.d("DropBox.java", "executeMoveTask renameSuccess:" + isSuccess);
                }

                // If the rename fails, the file is copied and the temporary file is deleted. A
                // failed delete is ignored; a failed copy ends with code 206.
                if (!isSuccess) {
                    if (copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard())) {

                        try {
                            boolean isDelete = false;
                            if (task.getGroup().isExternalSdcard()) {
                                DocumentFile docUnused = SAFUtils.getSAFUtilsInstance()
                                        .getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = docUnused.delete();
                            } else {
                                isDelete = oriFile.delete();
                            }
                            if (DBG) {
                                Log.d("DropBox.java", "executeMoveTask isDelete:" + isDelete);
                            }
                        } catch(Exception e) {}
                    } else {
                        result = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG){
                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());

                    Log.d("DropBox.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("DropBox.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("DropBox.java", "  errorCode   = " + errorCode);
                    Log.d("DropBox.java", "  errorString = " + errorString);
                    Log.d("DropBox.java", "  task.isCancel():" + task.isCancel()
                            + " task.isPause():" + task.isPause());


                    Log.d("DropBox.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                if (task.isCancel() || task.isPause() ){
                    return;
                }

                if (DBG){
                    Log.d("DropBox.java", " executeMoveTask, result:" + result);
                }

                // The cache entry uses the source path, size, modified time and storage type that
                // the lookup in downLoadTask checks, so a later download of the unchanged file can
                // be served from here.
                if (result){
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(), task.taskInfo.getTaskId(),
                            task.taskInfo.getSrcPath(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());

                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }

        };

        moveTask.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies a verified cached file to the task's destination, taking the next free name if the
     * destination exists. It reports progress and, on success, finishes the task and starts the
     * next one.
     */
    private void executeCopyTask(final DropBoxIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean result = false;
                // Both sides are in kilobytes: a 10485760-byte file needs 10240 KB of available
                // space.
                long fileSize = task.taskInfo.size>>10;
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);

                if (fileSize > availSize) {
                    Log.e("DropBox.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return result;
                }

                File oriFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                if (dstFile.exists()) {

                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while (dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }

                    Log.d("DropBox.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if (copyFileObj != null) {
                        for (MsgObj.FileObj obj : copyFileObj) {
                            if (obj.getFileId() != null &&
                                    obj.getFileId().length() != 0) {
                                if (obj.getFileId().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeCopyTask fileId equals");
                                    }
                                    obj.setFileName(dstFile.getName());
                                }
                            } else {
                                if (obj.getFullPath().equals(task.taskInfo.getSrcPath())) {
                                    if (DBG) {
                                        Log.d("DropBox.java", "executeCopyTask fullPath equals");
                                    }
                                    obj.setFileName(dstFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // Both dstPath and fileName take the final name before copying, so messages and
                // the database refer to the file actually written.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                File parentFile = dstFile.getParentFile();
                DocumentFile docFile = null;

                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            DocumentFile docUnused = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("DropBox.java", "executeCopyTask mimeType:" + mimeType);
                            }
                            docFile = docUnused.createFile(mimeType, dstFile.getName());
                        } else {
                            if (dstFile.exists()) {
                                docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                            } else {
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) {
                                    Log.d("DropBox.java", "executeCopyTask createFile mimeType:" + mimeType);
                                }
                                DocumentFile docUnused = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                docFile = docUnused.createFile(mimeType, dstFile.getName());
                            }
                        }
                        if (DBG) {
                            Log.d("DropBox.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());
                        }
                        // The provider may have chosen a different name; dstPath follows it and
                        // the change is saved through updateTaskInfo.
                        if (!docFile.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator
                                    + docFile.getName());

                            Log.d("DropBox.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("DropBox.java", "executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    parentFile.mkdirs();
                }
                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;
                ParcelFileDescriptor pfd = null;
                try {
                    inBuff = new BufferedInputStream(new FileInputStream(oriFile));

                    if (task.getGroup().isExternalSdcard()) {
                        // "rwt" truncates an existing document, so a copy over an older file
                        // leaves no trailing bytes.
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rwt");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    byte[] buffer = new byte[32768];
                    int len = 0;
                    long process = 0;
                    long total = oriFile.length();
                    while ((len = inBuff.read(buffer)) != -1 && !isCancelled()) {
                        outBuff.write(buffer, 0, len);
                        process += len;
                        publishProgress(process, total);
                    }
                    outBuff.flush();
                    result = true;
                } catch (FileNotFoundException fe) {
                    result = false;
                    errorCode = 104;
                    errorString = fe.getMessage();
                    Log.e("DropBox.java", fe.toString());
                } catch (IOException io) {
                    result = false;
                    errorCode = 206;
                    errorString = io.getMessage();
                    Log.e("DropBox.java", io.toString());
                } catch (Exception ex) {
                    result = false;
                    errorCode = 999;
                    errorString = ex.getMessage();
                    Log.e("DropBox.java", ex.toString());
                } finally {
                    if (inBuff != null) {
                        try {
                            inBuff.close();
                        } catch(Exception e) {}
                    }
                    if (outBuff != null) {
                        try {
                            outBuff.close();
                        } catch(Exception e) {}
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch(Exception e) {}
                    }
                }

                return result;
            }


            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause() ){
                    return;
                }
                curProcess = values[0];
                if (DBG) {
                    Log.d("DropBox.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);
                }
                task.taskInfo.progress = curProcess;

                // Same throttle as the download: more than 1% of the total, or more than 524288
                // bytes, since the last message.
                if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    DropBox.this.sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG){
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("DropBox.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("DropBox.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("DropBox.java", "  cachePath = " + cachePath);
                    Log.d("DropBox.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("DropBox.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                task.copyOperation = null;

                if (task.isCancel() || task.isPause() ){
                    return;
                }
                if (result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    task.setStatus(6, true);
                }
            }
        };

        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Turns a stored account value into a key and secret pair, and picks the matching static app
     * key pair as a side effect. A JSON string yields the values of its key and secret fields
     * (null where a field is absent). A string that is not JSON yields null. Any other object is
     * cast to TokenPair and yields its key and secret.
     */
    private String[] createDropBoxTokenPair(Object accountMsg) {
        String[] tokenPair = null;
        if (accountMsg != null) {

            if (accountMsg instanceof String) {

                try {
                    JSONObject retJsonObj = new JSONObject((String) accountMsg);
                    String key = null;
                    String secret = null;
                    if (retJsonObj.has("ASUS_DROPBOX_TOKEN_KEY")) {
                        key = (String)retJsonObj.get("ASUS_DROPBOX_TOKEN_KEY");
                    }

                    if (retJsonObj.has("ASUS_DROPBOX_TOKEN_SECRET")) {
                        secret = (String) retJsonObj.get("ASUS_DROPBOX_TOKEN_SECRET");
                    }
                    if (DBG) {
                        Log.d("DropBox.java", "key present: " + (key != null) + "; secret present: " + (secret != null));
                    }

                    APP_KEY = "YOUR_DROPBOX_APP_KEY";
                    APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

                    tokenPair = new String[] {key, secret};
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "JSONException key null");

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("DropBox.java", "Exception key null");
                }
            } else {
                TokenPair obj = (TokenPair) accountMsg;
                APP_KEY = "YOUR_DROPBOX_LEGACY_APP_KEY";
                APP_SECRET = "YOUR_DROPBOX_LEGACY_APP_SECRET";
                tokenPair = new String[] {obj.key, obj.secret};

            }
        }

        return tokenPair;
    }

    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null && !mCurTask.isCancel()
                        && !mCurTask.isPause() && !mCurTask.isRunning() && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });

    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            Account[] dropboxAccount = AccountManager.get(context).getAccountsByType("com.dropbox.android.account");
            int sizeDropBox = this.mTaskInfoGroupsList.size();
            int sizeOnlyWifi = this.mOnlyWifiGroupsList.size();
            boolean isSuccess;
            boolean isStartNewTask = false;
            File file;
            // With no Dropbox accounts left at all, every group in both lists goes, whatever its
            // account name.
            if(dropboxAccount.length == 0) {
                if(sizeDropBox <= 0 && sizeOnlyWifi <= 0) {
                    return;
                }

                if(this.mCurTask != null) {
                    this.mCurTask.cancel();
                    if(this.mCurTask.taskInfo.getTaskType() == 0) {
                        file = new File(this.mCurTask.taskInfo.getTmpPath());
                        isSuccess = file.delete();
                        if(DBG) {
                            Log.d("DropBox.java", "isSuccess:" + isSuccess);
                        }
                    }
                }

                if(sizeDropBox > 0) {
                    // Walking backwards keeps the lower indexes valid while removeGroup shrinks
                    // the list.
                    for(int i = sizeDropBox - 1; i >= 0; i--) {
                        TaskInfoGroup curGroup = this.mTaskInfoGroupsList.get(i);
                        this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                }

                if(sizeOnlyWifi > 0) {
                    for(int i = sizeOnlyWifi - 1; i >= 0; i--) {
                        TaskInfoGroup curGroup = this.mOnlyWifiGroupsList.get(i);
                        this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                }
            } else {
                if(sizeDropBox > 0) {
                    for(int i = sizeDropBox - 1; i >= 0; i--) {
                        DropboxTaskInfoGroup curGroup = this.mTaskInfoGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(this.isContainsAccountName(dropboxAccount, accountName)) {
                            if(DBG) {
                                Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                            }
                        } else {
                            Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            // The running task is stopped only when its group belongs to the
                            // account being removed, so tasks of remaining accounts keep running.
                            // A replacement task is started after both lists are scanned.
                            if(this.mCurTask != null && this.mCurTask.getGroup().getAccountName().equals(accountName)) {
                                isStartNewTask = true;
                                if(DBG) {
                                    Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }

                                this.mCurTask.cancel();
                                if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                    file = new File(this.mCurTask.taskInfo.getTmpPath());
                                    isSuccess = file.delete();
                                    if(DBG) {
                                        Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            this.removeGroup(curGroup);
                        }
                    }
                }

                if(sizeOnlyWifi > 0) {
                    for(int i = sizeOnlyWifi - 1; i >= 0; i--) {
                        DropboxTaskInfoGroup curGroup = this.mOnlyWifiGroupsList.get(i);
                        String accountName = curGroup.getAccountName();
                        if(this.isContainsAccountName(dropboxAccount, accountName)) {
                            if(DBG) {
                                Log.d("DropBox.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                            }
                        } else {
                            Log.d("DropBox.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accountName);
                            if(this.mCurTask != null && this.mCurTask.getGroup().getAccountName().equals(accountName)) {
                                isStartNewTask = true;
                                if(DBG) {
                                    Log.d("DropBox.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                }

                                this.mCurTask.cancel();
                                if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                    file = new File(this.mCurTask.taskInfo.getTmpPath());
                                    isSuccess = file.delete();
                                    if(DBG) {
                                        Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                    }
                                }
                            }

                            this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            this.removeGroup(curGroup);
                        }
                    }
                }
                // The any-network list is preferred for the replacement. It starts only when not
                // paused, and without a toast.
                if(isStartNewTask) {
                    DropboxTaskInfoGroup newGroup = null;
                    if(this.mTaskInfoGroupsList.size() > 0) {
                        newGroup = this.mTaskInfoGroupsList.get(0);
                    } else if(this.mOnlyWifiGroupsList.size() > 0) {
                        newGroup = this.mOnlyWifiGroupsList.get(0);
                    }
                    if(newGroup != null) {
                        this.mCurTask = new DropBoxIOTask(newGroup.getContext(), (DropBoxTaskInfo)newGroup.currentTask());
                        if(!this.mCurTask.isPause()) {
                            this.executeTask(this.mCurTask, false);
                        }
                    } else {
                        this.mCurTask = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DropBox.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
            return;
        }

    }

    /**
     * Exact, case-sensitive match of accountName against each account's name.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for(int i = 0; i < account.length; ++i) {
            if(accountName.equals(account[i].name)) {
                return true;
            }
        }

        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if(DBG) {
            Log.d("DropBox.java", "----- [onSdcardRemoved] start ------");
            Log.d("DropBox.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
            if(this.mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask uuid = " + this.mCurTask.getGroup().getUuid());
                Log.d("DropBox.java", "  mCurTask fileName = " + this.mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + this.mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        boolean isStartNewTask = false;
        if(this.mTaskInfoGroupsList.size() > 0) {
            for(int i = this.mTaskInfoGroupsList.size() - 1; i >= 0; --i) {
                DropboxTaskInfoGroup curGroup = this.mTaskInfoGroupsList.get(i);
                String destPath;
                // For downloads the local side is the destination, for uploads it is the source;
                // that local path decides whether the group is hit.
                if(curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                if(this.isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if(DBG) {
                        Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }

                    if(this.mCurTask != null && this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
                        }

                        isStartNewTask = true;
                        this.mCurTask.cancel();
                        if(this.mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(this.mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {
                                Log.d("DropBox.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }

                    this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    this.removeGroup(curGroup);
                } else if(DBG) {
                    Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if(this.mOnlyWifiGroupsList.size() > 0) {
            for(int i = this.mOnlyWifiGroupsList.size() - 1; i >= 0; --i) {
                DropboxTaskInfoGroup curGroup = this.mOnlyWifiGroupsList.get(i);
                String destPath;
                if(curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;
                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                if(this.isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if(DBG) {
                        Log.d("DropBox.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    }

                    if(this.mCurTask != null && this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "onSdcardRemoved remove mCurTask");
                        }

                        isStartNewTask = true;
                        this.mCurTask.cancel();
                        if(this.mCurTask.taskInfo.getTaskType() == 0) {
                            File file = new File(this.mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = file.delete();
                            if(DBG) {
                                Log.d("DropBox.java", "isSuccess:" + isSuccess);
                            }
                        }
                    }

                    this.sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    this.removeGroup(curGroup);
                } else if(DBG) {
                    Log.d("DropBox.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if(DBG) {
            Log.d("DropBox.java", "  mTaskInfoGroupsList.size() = " + this.mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + this.mOnlyWifiGroupsList.size() + " isStartNewTask:" + isStartNewTask);
        }

        // mCurTask is cleared when both lists ended up empty, even if the active task was not
        // removed.
        if(this.mTaskInfoGroupsList.size() > 0) {
            if(isStartNewTask) {
                DropboxTaskInfoGroup newGroup = this.mTaskInfoGroupsList.get(0);
                this.mCurTask = new DropBoxIOTask(newGroup.getContext(), (DropBoxTaskInfo)newGroup.currentTask());
                if(DBG) {
                    Log.d("DropBox.java", "  task file name = " + this.mCurTask.taskInfo.getFileName());
                }

                if(DBG) {
                    Log.d("DropBox.java", "  task status = " + this.mCurTask.taskInfo.getStatus());
                }

                if(!this.mCurTask.isPause()) {
                    this.executeTask(this.mCurTask, false);
                }
            } else if(DBG) {
                Log.d("DropBox.java", "don\'t need to start new task!");
            }
        } else if(this.mOnlyWifiGroupsList.size() > 0) {
            if(isStartNewTask) {
                DropboxTaskInfoGroup newGroup = this.mOnlyWifiGroupsList.get(0);
                this.mCurTask = new DropBoxIOTask(newGroup.getContext(), (DropBoxTaskInfo)newGroup.currentTask());
                if(DBG) {
                    Log.d("DropBox.java", "  task file name = " + this.mCurTask.taskInfo.getFileName());
                }

                if(DBG) {
                    Log.d("DropBox.java", "  task status = " + this.mCurTask.taskInfo.getStatus());
                }

                if(!this.mCurTask.isPause()) {
                    this.executeTask(this.mCurTask, false);
                }
            } else if(DBG) {
                Log.d("DropBox.java", "don\'t need to start new task!");
            }
        } else {
            this.mCurTask = null;
        }

        if(DBG) {
            Log.d("DropBox.java", "----- [onSdcardRemoved] end ------");
        }

    }

    @Override
    void cancel(String taskId) {
        if(DBG) {
            Log.d("DropBox.java", "----- [cancel] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if(this.mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + this.mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + this.mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + this.mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        int i = 0;
        boolean bFound = false;
        TaskInfoGroup curGroup;
        int j;
        if(this.mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i = 0; i < this.mTaskInfoGroupsList.size(); ++i) {
                curGroup = this.mTaskInfoGroupsList.get(i);

                for(j = 0; j < curGroup.getCount(); ++j) {
                    if(DBG) {
                        Log.d("DropBox.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    }

                    // The whole group is canceled, even when taskId names a task that is not yet
                    // current.
                    if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel notify cancel action");
                        }

                        this.sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }

                if(bFound) {
                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                    }

                    if(this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroupAndStartNewOne");
                        }

                        if(this.mCurTask != null) {
                            this.mCurTask.cancel();
                            if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(this.mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) {
                                    Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }

                        this.removeGroupAndStartNewOne((DropboxTaskInfoGroup)curGroup);
                    } else {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroup");
                        }

                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                    break;
                }

                if(DBG) {
                    Log.d("DropBox.java", "  bFound == false");
                }
            }
        }

        if(!bFound && this.mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for(i = 0; i < this.mOnlyWifiGroupsList.size(); ++i) {
                curGroup = this.mOnlyWifiGroupsList.get(i);

                for(j = 0; j < curGroup.getCount(); ++j) {
                    if(DBG) {
                        Log.d("DropBox.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    }

                    if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel notify cancel action");
                        }

                        this.sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }

                if(bFound) {
                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                    }

                    if(this.mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroupAndStartNewOne");
                        }

                        if(this.mCurTask != null) {
                            this.mCurTask.cancel();
                            if(this.mCurTask.taskInfo.getTaskType() == 0) {
                                File file = new File(this.mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = file.delete();
                                if(DBG) {
                                    Log.d("DropBox.java", "isSuccess:" + isSuccess);
                                }
                            }
                        }

                        this.removeGroupAndStartNewOne((DropboxTaskInfoGroup)curGroup);
                    } else {
                        if(DBG) {
                            Log.d("DropBox.java", "cancel removeGroup");
                        }

                        this.removeGroup((DropboxTaskInfoGroup)curGroup);
                    }
                    break;
                }

                if(DBG) {
                    Log.d("DropBox.java", "  bFound == false");
                }
            }
        }

        if(DBG) {
            Log.d("DropBox.java", "----- [cancel] end ------");
        }

    }

    @Override
    void pause(String taskId) {
        if(DBG) {
            Log.d("DropBox.java", "----- [pause] start ------");
            Log.d("DropBox.java", "  taskId = " + taskId);
            if(this.mCurTask != null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + this.mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + this.mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + this.mCurTask.taskInfo.getStatus());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        int i = 0;
        boolean bFound = false;
        DropBoxTaskInfo taskInfo;
        int j;
        TaskInfoGroup curGroup;
        if(this.mCurTask != null && this.mCurTask.taskInfo.getTaskId().equals(taskId) && !this.mCurTask.isPause()) {
            if(DBG) {
                Log.d("DropBox.java", " @@ found @@ ");
            }

            // pause() cancels the running operations and saves progress, offset and upload id with
            // status 3.
            this.mCurTask.pause();
            if(this.mCurTask.isDownLoadTask()) {
                taskInfo = (DropBoxTaskInfo)this.mCurTask.taskInfo.clone();
                // A download gets a cloned task info in the same group slot and a new
                // DropBoxIOTask. The canceled operations still hold the old task, whose paused
                // state makes their late callbacks stop, while a resume works on the separate
                // copy.
                this.mCurTask.taskInfo.getGroup().replaceTask(this.mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                this.mCurTask = new DropBoxIOTask(this.mCurTask.context, taskInfo);
            }
        } else {
            if(this.mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for(i = 0; i < this.mTaskInfoGroupsList.size(); ++i) {
                    curGroup = this.mTaskInfoGroupsList.get(i);

                    for(j = 0; j < curGroup.getCount(); ++j) {
                        if(DBG) {
                            Log.d("DropBox.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if(DBG) {
                            Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if(bFound) {
                        if(DBG) {
                            Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                        }

                        // Marks the matched group's current task, which may differ from the task
                        // named by taskId.
                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if(!bFound && this.mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for(i = 0; i < this.mOnlyWifiGroupsList.size(); ++i) {
                    curGroup = this.mOnlyWifiGroupsList.get(i);

                    for(j = 0; j < curGroup.getCount(); ++j) {
                        if(DBG) {
                            Log.d("DropBox.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        }

                        if(DBG) {
                            Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        }

                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if(bFound) {
                        if(DBG) {
                            Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + this.mCurTask.getGroup().getUuid());
                        }

                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }

                    if(DBG) {
                        Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }
        }

        if(DBG) {
            Log.d("DropBox.java", "----- [pause] end ------");
        }

    }

    @Override
    void resume(String tid) {
        if(DBG) {
            Log.d("DropBox.java", "----- [resume] start ------");
            Log.d("DropBox.java", "  taskId = " + tid);
            if(mCurTask!=null) {
                Log.d("DropBox.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("DropBox.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("DropBox.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("DropBox.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
                Log.d("DropBox.java", "  mCurTask offset = " + mCurTask.taskInfo.getOffset());
            } else {
                Log.d("DropBox.java", "  mCurTask = null");
            }
        }

        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(tid) && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            if(DBG)Log.d("DropBox.java", "resume 1111111");

            mCurTask.resume();
            executeTask(mCurTask, true);
        } else {
            boolean bFound=false;
            if (mTaskInfoGroupsList.size() > 0 && tid != null && tid.length() > 0) {
                TaskInfoGroup curGroup = null;

                for (int countgroup=0; countgroup < mTaskInfoGroupsList.size(); countgroup++ ){
                    curGroup = mTaskInfoGroupsList.get(countgroup);

                    for (int indexgroup = 0; indexgroup < curGroup.getCount(); indexgroup++) {
                        if(DBG)Log.d("DropBox.java", "taskId=" + tid + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(indexgroup).getTaskId() + " name:" + curGroup.getChildAt(indexgroup).getFileName());
                        if (curGroup.getChildAt(indexgroup).getTaskId().equals(tid)){
                            bFound=true;
                            break;
                        }
                    }
                    if (bFound){
                        if(DBG)Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }
                    else {
                        if(DBG)Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                        continue;
                    }
                }
            }

            if (bFound == false && mOnlyWifiGroupsList.size() > 0 && tid != null && tid.length() > 0) {
                TaskInfoGroup curGroup = null;

                for (int countgroup=0; countgroup < mOnlyWifiGroupsList.size(); countgroup++ ){
                    curGroup = mOnlyWifiGroupsList.get(countgroup);

                    for (int indexgroup = 0; indexgroup < curGroup.getCount(); indexgroup++) {
                        if(DBG)Log.d("DropBox.java", "taskId=" + tid + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if(DBG)Log.d("DropBox.java", "taskid:" + curGroup.getChildAt(indexgroup).getTaskId() + " name:" + curGroup.getChildAt(indexgroup).getFileName());
                        if (curGroup.getChildAt(indexgroup).getTaskId().equals(tid)){
                            bFound=true;
                            break;
                        }
                    }
                    if (bFound){
                        if(DBG)Log.d("DropBox.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        DropBoxIOTask mTask = new DropBoxIOTask(curGroup.getContext(), (DropBoxTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    } else {
                        if(DBG)Log.d("DropBox.java", "  bFound == false  @@ not found @@ ");
                        continue;
                    }
                }
            }
        }
        if(DBG) Log.d("DropBox.java", "----- [resume] end ------");
    }

    /**
     * Saves a task's status by task_id. It runs on mAddTaskExecutor, so the status is read when
     * the write runs and newstatus only appears in the log.
     */
    private void updateTaskStatus(DropBoxIOTask task, int newstatus) {
        if (mDBProvider != null) {
            String where = "(task_id = ?)";
            String[] whereArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();

            values.put("task_state", task.taskInfo.status);
            if (DBG) Log.d("DropBox.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
            // Progress, offset and upload id are saved only for status 6 and status 3, which is
            // where a later resume picks up: a paused chunked upload at offset 2097152 restarts
            // there after a restart of the service.
            if (task.taskInfo.status == 6 || task.taskInfo.status == 3) {
                if (DBG) Log.d("DropBox.java", "updateTaskStatus progress:" + task.taskInfo.progress + " offset:" + task.taskInfo.offset);
                values.put("task_progress", task.taskInfo.progress);
                // update offset data & uploadId
                values.put("task_offset", task.taskInfo.offset);
                values.put("task_uploadid", task.taskInfo.uploadId);
            }
            int d = mDBProvider.update("dropbox_resume_table", values, where, whereArgs);
            if (d == 0) {
                Log.e("DropBox.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newstatus);
            }
        }
    }

    /**
     * Updates the tmpPath of 'task' in the db, asynchronously on the add-task executor.
     * @param task
     */
    private void updateTaskInfo(final DropBoxIOTask task) {
        // The rewrite is queued with the other database writes, so it follows the task's insert.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run () {
                if (mDBProvider != null) {
                    String where = "(task_id = ?)";
                    String[] whereArgs = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();

                    values.put("file_tmp_path", task.taskInfo.tmpPath);
                    int d = mDBProvider.update("dropbox_resume_table", values, where, whereArgs);
                    if (d == 0) {
                        Log.e("DropBox.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
                    }
                }
            }
        });
    }

    /**
     * Inserts or updates the group row for the group's uuid, after checking whether a row already
     * exists.
     */
    private void writeGroupToDB(DropboxTaskInfoGroup group) {
        if(DBG)Log.d("DropBox.java", "---- writeGroupToDB() start ---- group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereargs = {group.getUuid()};
            Cursor cur = mDBProvider.query("dropbox_task_group_table", ConstantValue.COLS_DROPBOX_TASK_GROUP, where, whereargs, null, null, null);

            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                if (cur != null) cur.close();
            }

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            values.put("group_externa_sdcard", group.isExternalSdcard()?1:0);

        if(DBG)Log.d("DropBox.java", "  group.getId()    =" + group.getUuid() + " hasExit:" + hasExit);
        if(DBG)Log.d("DropBox.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
        if(DBG)Log.d("DropBox.java", "  group.getAppName() =" + group.getAppName());
        if(DBG)Log.d("DropBox.java", "  group.getAppType() =" + group.getAppType());
        if(DBG)Log.d("DropBox.java", "  group.getNetType() =" + group.getNetType());
        if(DBG)Log.d("DropBox.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());


            if (!hasExit) {
                Log.d("DropBox.java", "dddddd");
                // A failed insert or update is only logged; the group still runs but will not be
                // restored after a restart.
                long id = mDBProvider.insert("dropbox_task_group_table", values);
                if (id < 0) {
                    Log.e("DropBox.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }
            else {
                Log.d("DropBox.java", "ffffff");
                int d = mDBProvider.update("dropbox_task_group_table", values, where, whereargs);
                if (d == 0) {
                    Log.e("DropBox.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }

        if(DBG)Log.d("DropBox.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per task through a single writable database handle. It stops at the first
     * failed insert, leaving the rest unsaved.
     */
    private void writeTaskToDB(DropboxTaskInfoGroup newGroup) {
        if (mDBProvider != null) {

            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db != null) {
                for (int i = 0; i < newGroup.getCount(); i++) {
                    DropBoxTaskInfo taskInfo = (DropBoxTaskInfo)newGroup.getChildAt(i);

                    ContentValues values = new ContentValues();
                    values.put("task_id", taskInfo.taskId);
                    values.put("task_state", taskInfo.status);
                    values.put("task_type", taskInfo.taskType);
                    values.put("directory", taskInfo.isDirectory ? 1 : 0);
                    values.put("file_scr_path", taskInfo.srcPath);
                    values.put("file_tmp_path", taskInfo.tmpPath);
                    values.put("file_parent_path", taskInfo.parentPath);
                    values.put("file_size", taskInfo.size);
                    values.put("file_name", taskInfo.fileName);
                    values.put("file_id", taskInfo.fileId);
                    values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                    values.put("task_msg_id", taskInfo.msgId);
                    values.put("task_progress", taskInfo.progress);
                    values.put("task_uploadid", taskInfo.uploadId);
                    values.put("task_offset", taskInfo.offset);
                    values.put("file_dst_path", taskInfo.dstPath);

                    long id = mDBProvider.insert(db, "dropbox_resume_table", values);
                    if (id < 0) {
                        Log.e("DropBox.java", "insert db fail");
                        return;
                    }
                }
            }
        }
    }

    /**
     * Remove group from db by group's id.
     * <br/> This will not remove tasks with current group id.
     * @param gid
     */
    private void removeGroupFomeDbByID(int gid) {
        if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByID for " + gid + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            // Used for invalid groups found at restore, whose uuid may be missing, so the row is
            // deleted by its database id.
            String where = "(_id = ?)";
            String[] whereargs = {""+gid};
            int lines = mDBProvider.delete("dropbox_task_group_table", where, whereargs);
            if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Remove group from db by group's uuid.
     * <br/> This will not remove tasks with current group id.
     * @param uuid
     */
    private void removeGroupFomeDbByUUID(String uuid) {
        if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByUUID for " + uuid + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            String where = "(group_uuid = ?)";
            String[] whereargs = {uuid};
            int lines = mDBProvider.delete("dropbox_task_group_table", where, whereargs);
            if(DBG)Log.d("DropBox.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Remove all tasks with the group uuid.
     * @param uuid
     */
    private void removeTaskByGroupUUId(String uuid) {
        if(DBG)Log.d("DropBox.java", "removeTaskByGroupId for " + uuid + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null) {
            //remove tasks from table
            String where = "(task_group_uuid = ?)";
            String[] whereargs = {uuid};
            int lines = mDBProvider.delete("dropbox_resume_table", where, whereargs);
            if(DBG)Log.d("DropBox.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds groups from the group table, each with its tasks from the task table. Groups with
     * an empty uuid or token, and groups left with no tasks (including canceled ones), are
     * collected and deleted along with their task rows after the cursor is closed.
     */
    private ArrayList<DropboxTaskInfoGroup> readTaskGroupFromDB(Context context) {
        if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB  mDBProvider:" + mDBProvider);

        ArrayList<DropboxTaskInfoGroup> taskInfoGroups = new ArrayList<DropboxTaskInfoGroup>();
        if (mDBProvider != null) {

            Cursor cur = mDBProvider.query("dropbox_task_group_table", ConstantValue.COLS_DROPBOX_TASK_GROUP, null, null, null, null, null);

            // ids in database and uuids of the invalid groups, at matching indexes
            ArrayList<Integer> invalidGroups = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

            if (cur != null) {
                int id = 0;
                String uuid = null;
                String token = null;
                long totalFileSize = 0;
                String appName=null;
                int appType;
                int netType;
                String accountName=null;
                boolean isExternalSdcard;
                while (cur.moveToNext()) {
                    // Columns are read by position in the order of
                    // ConstantValue.COLS_DROPBOX_TASK_GROUP: id, uuid, token, total size, app
                    // name, app type, net type, account name, SD-card flag.
                    id = cur.getInt(0);
                    uuid = cur.getString(1);
                    token = cur.getString(2);
                    totalFileSize = cur.getLong(3);
                    appName = cur.getString(4);
                    appType = cur.getInt(5);
                    netType = cur.getInt(6);
                    accountName = cur.getString(7);
                    isExternalSdcard = (cur.getInt(8) == 1) ? true : false;

                    if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB id:" + id + " uuid:" + uuid + " totalFileSize:" + totalFileSize);

                    // if group uuid or token is invalid, the group and its tasks are removed below
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("DropBox.java", "readTaskGroupFromDB(), invalid group");

                        // Ids and uuids are added in pairs, so index i of both lists describes the
                        // same row.
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    DropboxTaskInfoGroup newGroup = new DropboxTaskInfoGroup(context, uuid, token);
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(isExternalSdcard);

                    readTaskFromDB(newGroup);
                    if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB newGroup.getCount():" + newGroup.getCount());

                    // Groups without tasks, including those emptied because a task was canceled,
                    // are treated as invalid.
                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        invalidGroups.add(id);
                        invalidGroupsUUIDs.add(uuid);

                        Log.e("DropBox.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null) cur.close();

            if(DBG)Log.d("DropBox.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());

            // remove invalid groups & tasks
            if (invalidGroups.size() > 0) {
                // Deletion happens after the cursor is closed, so the rows being removed are not
                // under an open cursor.
                for (int i = 0; i < invalidGroups.size(); i ++) {
                    int id = invalidGroups.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);

                    if(DBG)Log.d("DropBox.java", "invalidGroup removeGroupFomeDbByID:" + i + " id=" + id + " uuid=" + uuid);
                    removeGroupFomeDbByID(id);
                    if ((uuid != null) && (uuid.length()>0)) {
                        if(DBG)Log.d("DropBox.java", "1111 removeTaskByGroupUUId");
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }

    /**
     * Loads the tasks of one group in cursor order and restores the group's progress index and
     * progress size from the finished tasks. The group is emptied if any of its tasks is canceled.
     */
    private void readTaskFromDB(DropboxTaskInfoGroup group) {
        if(DBG)Log.d("DropBox.java", "readTaskFromDB group.getUuid():" + group.getUuid() + " mDBProvider:" + mDBProvider);
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            if(DBG)Log.d("DropBox.java", "readTaskFromDB group.getUuid() 1");

            String where = "(task_group_uuid = ?)";
            String[] whereargs = {group.getUuid()};
            Cursor cur = mDBProvider.query("dropbox_resume_table", ConstantValue.COLS_DROPBOX, where, whereargs, null, null, null);

            int progressIndex = 0;
            long progressSize = 0;

            if (cur != null) {
                int tasktype;
                while (cur.moveToNext()) {

                    // Columns are read by position from ConstantValue.COLS_DROPBOX; index 12 is
                    // not read.
                    tasktype = cur.getInt(3);
                    DropBoxTaskInfo taskInfo = new DropBoxTaskInfo(tasktype , group);
                    taskInfo.taskId = cur.getString(1);
                    taskInfo.status = cur.getInt(2);
                    taskInfo.isDirectory = (cur.getInt(4) == 0) ? false : true;
                    taskInfo.srcPath = cur.getString(5);
                    taskInfo.tmpPath = cur.getString(6);
                    taskInfo.parentPath = cur.getString(7);
                    taskInfo.dstPath = cur.getString(8);
                    taskInfo.size = cur.getLong(9);
                    taskInfo.fileName = cur.getString(10);
                    taskInfo.fileId = cur.getString(11);
                    taskInfo.msgId = cur.getString(13);
                    taskInfo.progress = cur.getLong(14);
                    taskInfo.uploadId = cur.getString(15);
                    taskInfo.offset = cur.getLong(16);
                    if (DBG) {
                        Log.d("DropBox.java", "----- [readTaskFromDB]  start ------");
                        Log.d("DropBox.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("DropBox.java", "  status = " + taskInfo.getStatus());
                        Log.d("DropBox.java", "  offset = " + taskInfo.getOffset());
                        Log.d("DropBox.java", "----- [readTaskFromDB]  end ------");
                    }
                    // canceled
                    if (taskInfo.status == 2) {
                        // One canceled row cancels the whole group: removeAll empties it, and
                        // readTaskGroupFromDB then deletes the group and its rows.
                        if(DBG)Log.d("DropBox.java", "group is canceled");
                        group.removeAll();
                        cur.close();
                        return;
                    }

                    // finished
                    if (taskInfo.status == 5) {
                        // Example: rows with statuses 5, 5, 1, 0, where the finished rows are
                        // files of 100 and 200 bytes, give progressIndex 2 and progressSize 300.
                        progressIndex ++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    group.addTask(taskInfo);

                }

                if(DBG)Log.d("DropBox.java", "readTaskFromDB(), group.getCount()" + group.getCount());

                // init progress
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }

                if(DBG)Log.d("DropBox.java", "readTaskFromDB(), progressIndex="+group.getProgressIndex()+" ProgressSize="+group.getProgressSize());
            }
            if (cur != null) cur.close();
        }
    }

    /**
     * Task info for this cloud type. It adds the local parent folder, used by updateDirectory to
     * match tasks to their folder, and the chunked-upload id, saved as task_uploadid.
     */
    final class DropBoxTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String uploadId = null;

        public DropBoxTaskInfo(int type, TaskInfoGroup group) {
            super(type, getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        @Override
        protected Object clone() {
            // Builds a new info for the same type and group and copies the task's fields,
            // including uploadId and offset, so a clone keeps everything a resume needs.
            DropBoxTaskInfo newTaskInfo = new DropBoxTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = this.taskId;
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
            newTaskInfo.uploadId = this.uploadId;
            newTaskInfo.offset = this.offset;
            return newTaskInfo;
        }

    }

    /**
     * Handle for one task of the queue. It holds the task's info and references to whichever
     * AsyncTasks are working on it, so that cancel() and pause() can stop them. The status on
     * taskInfo doubles as this handle's state.
     */
    class DropBoxIOTask {
        Context context;
        DropBoxTaskInfo taskInfo;

        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;

        DropBoxIOTask(Context context,  DropBoxTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public DropboxTaskInfoGroup getGroup() {
            return (DropboxTaskInfoGroup)taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }

        /**
         * Ignored once the task is canceled, so cancellation is final. A changed status is saved
         * on mAddTaskExecutor and, if callback is set, reported. An unchanged status is reported
         * again only when it is paused.
         */
        void setStatus(final int newState, boolean callback) {
            if (DBG) {
                Log.d("DropBox.java",  "----- [DropBoxIOTask] setStatus start ------" );
                Log.d("DropBox.java",  "  fileName    = "+ this.taskInfo.getFileName());
                Log.d("DropBox.java",  "  last status = "+ this.taskInfo.getStatus());
                Log.d("DropBox.java",  "  new  status = "+ newState);
                Log.d("DropBox.java",  "  sendCallback = "+ callback);
                Log.d("DropBox.java",  "----- [DropBoxIOTask] setStatus end ------" );
            }
            if(isCancel()){
                return;
            }

            if (this.taskInfo.getStatus() != newState) {
                this.taskInfo.setStatus(newState);
                // The database write runs later on the add-task thread and saves whatever status
                // the info has by then.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(DropBoxIOTask.this, newState);
                    }
                });
                if (callback) {
                    sendOnTaskStateChanged(this.taskInfo, newState);
                }
            }else{
                // a paused task reports its state again when asked to
                if(this.taskInfo.getStatus() == 3 && callback){
                    sendOnTaskStateChanged(this.taskInfo, newState);
                }

            }
        }

        boolean isCancel() {
            return this.taskInfo.getStatus() == 2;
        }

        boolean isPause() {
            return this.taskInfo.getStatus() == 3;
        }

        boolean isGetPermission() {
            return this.taskInfo.getStatus() == 8;
        }

        boolean isRunning() {
            return this.taskInfo.isRunning();
        }

        boolean isDownLoadTask() {
            return this.taskInfo.isDownLoadType();
        }

        boolean isUpLoadTask() {
            return this.taskInfo.isUpLoadingType();
        }

        void cancel() {
            if (DBG) {
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel start ------");
                Log.d("DropBox.java", "  fileName = " + this.taskInfo.getFileName());
                Log.d("DropBox.java", "  status = " + this.taskInfo.getStatus());
                Log.d("DropBox.java", "  isRunning() = " + isRunning());
                Log.d("DropBox.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("DropBox.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java", "----- [DropBoxIOTask] cancel end ------");
            }
            // Operations are canceled, with interrupts, only while the task counts as running;
            // status 2 is then saved and reported in every case.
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
                Log.d("DropBox.java",  "----- [DropBoxIOTask] pause start ------" );
                Log.d("DropBox.java",  "  fileName = "+ this.taskInfo.getFileName());
                Log.d("DropBox.java",  "  status = "+ this.taskInfo.getStatus());
                Log.d("DropBox.java",  "  isRunning() = " + isRunning());
                Log.d("DropBox.java",  "  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = " + downloadOperation);
                Log.d("DropBox.java",  "  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java",  "----- [DropBoxIOTask] pause end ------" );
            }
            // Operations are canceled for a running task or one at status 0, which then becomes
            // paused (status 3) with progress saved; in any other state nothing happens.
            if (isRunning() || this.taskInfo.getStatus() == 0) {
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

        /**
         * Sets status 4, saves it and reports it, unless the task was canceled. It starts nothing
         * itself; callers run executeTask or downLoadTask afterwards.
         */
        void resume() {
            if (DBG) {
                Log.d("DropBox.java",  "----- [DropBoxIOTask] resume start ------" );
                Log.d("DropBox.java",  "  fileName = "+ this.taskInfo.getFileName());
                Log.d("DropBox.java",  "  status = "+ this.taskInfo.getStatus());
                Log.d("DropBox.java",  "  isRunning() = " + isRunning());
                Log.d("DropBox.java",  "  isDownLoadTask() = "+ isDownLoadTask() +" downloadOperation = " + downloadOperation);
                Log.d("DropBox.java",  "  isUpLoadTask()   = "+ isUpLoadTask() +" uploadOperation   = " + uploadOperation);
                Log.d("DropBox.java",  "----- [DropBoxIOTask] resume end ------" );
            }
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }
}
