/*
 * Queues and runs transfers between the device and a Yandex Disk account through the
 * com.yandex.disk.client library, one file or folder at a time. Requests arrive as Messages.
 * upload and download check them, expand the selection into a group of per-file tasks on
 * mAddTaskExecutor, store the group in two database tables and append it to the regular list or
 * the Wi-Fi-only list. Only mCurTask runs. Its transfer, hash, copy or move step runs on
 * mIOTaskExecutor, and each completion calls startNewTask or removeGroupAndStartNewOne to choose
 * what runs next. Status and progress are written back to the database so initDb can reload
 * unfinished groups.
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
import com.yandex.disk.client.Credentials;
import com.yandex.disk.client.ProgressListener;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.WebdavException;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import javax.net.ssl.SSLContext;
import android.content.ContentValues;
import com.yandex.disk.client.ListItem;
import com.yandex.disk.client.ListParsingHandler;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.os.ParcelFileDescriptor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException;
import com.yandex.disk.client.exceptions.FileNotModifiedException;
import com.yandex.disk.client.exceptions.FileTooBigServerException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RangeNotSatisfiableException;
import com.yandex.disk.client.exceptions.RemoteFileNotFoundException;
import com.yandex.disk.client.exceptions.RequestInterruptedException;
import com.yandex.disk.client.exceptions.ServerException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.SharingException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavIOException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavSharingForbiddenException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;

public class Yandex extends CloudBase {
    /**
     * Shared debug switch. Every verbose Log.d wrapped in it is skipped when MgrLog.DBG is false;
     * error logs and some plain Log.d calls are always emitted.
     */
    private static final boolean DBG = MgrLog.DBG;
    /**
     * Message ids of requests cancelled through cancelTaskByMsgId. Only the download path reads
     * it: the background step checks it before and after listing the remote files, and
     * onPostExecute removes the id once that request has been dropped. The list is a plain
     * ArrayList; volatile only covers the reference itself.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * Set by initDb, upload and download. The transport clients for uploads, downloads and
     * listings are created with this context rather than with the task's own context.
     */
    private Context mContext = null;

    public Yandex() {
        super(false, false);
    }

    /**
     * Cloud type number handed to every task group and task this class creates, so their records
     * and reports carry this storage's type.
     */
    public int getCloudType() {
        return 9;
    }

    // Task group that also carries the account token used for its transfers.
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        /**
         * Account token parsed by createYandexTokens. The transfer code pairs it with the group's
         * account name to build Credentials, and writeGroupToDB stores it so a reloaded group can
         * still authenticate.
         */
        private String token = null;
        
        /**
         * groupId is a fresh id from createGroupId for a new request, or the stored uuid when
         * readTaskGroupFromDB rebuilds a saved group.
         */
        public YandexTaskInfoGroup(Context context, String groupId, String token) {
            super(context, Yandex.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * The one task that is running, waiting for permission or paused at the head of a queue; null
     * once both lists are empty. New groups start only while it is null or neither running nor
     * waiting for permission, and every completion path replaces it.
     */
    private YandexIOTask mCurTask;
    /**
     * Created once by initDb. Every database helper below does nothing while it is null, so
     * requests handled before initDb are neither stored nor reloaded.
     */
    private DBProvider mDBProvider;
    /**
     * Groups that may run on any network, in arrival order; index 0 is the group that runs next.
     * Changed from AsyncTask callbacks and the public handlers.
     */
    private ArrayList<YandexTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<YandexTaskInfoGroup>();
    /**
     * Groups whose net type is 1. They start only through the Wi-Fi checks in executeTask, upload
     * and download.
     */
    private ArrayList<YandexTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<YandexTaskInfoGroup>();
    
    /**
     * Serial queue for building new groups and for all database inserts, updates and deletes. It
     * runs one job at a time in submission order, so a delete queued after a group's insert cannot
     * overtake it, and the reload started by initDb finishes before any request queued after it
     * builds its group.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Serial queue for the transfer, hash, copy and move steps, so at most one of them does file
     * or network I/O at any time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Only records the id. A download whose group is still being built sees it and is dropped;
     * groups already queued are cancelled by task id through cancel.
     */
    @Override
    void cancelTaskByMsgId(String msgId)
    {
        Log.d("Yandex.java", "addCancelList msgId:" + msgId);

        canceList.add(msgId);
    }

    /**
     * Looks for msgId only in each group's current task, regular list first and then the
     * Wi-Fi-only list. All tasks of one request share its msgId, so the task now current stands
     * for the request. Returns null when nothing matches.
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
                // msgId must be non-null here, because equals is called on it.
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

    /**
     * Sends one unfinished-task response per queued group. It carries that group's current task
     * and its progress in bytes; the group's other tasks are not reported.
     */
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

    /**
     * Answers a query by filling msgObj with one UnFinishTaskObj per queued group. With no groups
     * the message goes back without the array set. A null msgObj is only logged and gets no reply
     * at all.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle btMsg = msg.getData();
        btMsg.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) btMsg.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("Yandex.java", "onQueryUnfinishTask msgObj == null");
        } else {
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            // Regular groups fill indexes 0 to taskInfoLen-1 and Wi-Fi-only groups follow.
            // Example: 2 regular and 3 Wi-Fi-only groups give an array of 5, with the Wi-Fi-only
            // ones at indexes 2, 3 and 4.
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
                    // Net type and app name are read from the group; every other field comes from
                    // the group's current task.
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
            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    /**
     * Re-sends progress for the current task only. With no current task nothing is sent.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null){
            if (DBG) {
                Log.d("Yandex.java", "onUpdateNotificationBar");
            }
            // progress is in bytes, the same unit the transfer listeners write.
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the database provider and reloads saved groups in the background.
     * Later calls leave the queue alone and only re-announce a paused current task.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        mContext = context;
        if (mDBProvider == null) {
            mDBProvider = new DBProvider(context);

            // Reload queued task groups from the database and resume the first one if nothing is running
            new AsyncTask<Void, Void, ArrayList<YandexTaskInfoGroup>>() {

                @Override
                protected ArrayList<YandexTaskInfoGroup> doInBackground(Void... params) {
                    // Runs on mAddTaskExecutor, so it completes before any upload or download
                    // request queued after initDb builds its group.
                    return readTaskGroupFromDB(context);
                }

                @Override
                protected void onPostExecute(ArrayList<YandexTaskInfoGroup> result) {
                    // An empty reload leaves both lists and the current task untouched.
                    if (result != null && result.size() > 0) {
                        Log.d("Yandex.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());

                        // Both flags are taken before the reloaded groups are added. A list that
                        // already held groups from earlier requests keeps its running order, and
                        // the reloaded groups queue behind them.
                        boolean bShouldRun = false;
                        if (mTaskInfoGroupsList.size() == 0) {
                            bShouldRun = true;
                        }
                        
                        boolean bShouldRun_onlyWifi = false;
                        if (mOnlyWifiGroupsList.size() == 0) {
                            bShouldRun_onlyWifi = true;
                        }

                        // Reloaded groups go after any groups already queued.
                        // cancelAllTaskByLoginAccount then drops groups whose account no longer
                        // exists on the device, which can empty a list again.
                        addToGroupList(result);
                        cancelAllTaskByLoginAccount(context);

                        Log.d("Yandex.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                        Log.d("Yandex.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        
                        // The size check after the account pass keeps an emptied list from being
                        // started. A paused reloaded task becomes current but is only re-announced
                        // as paused through setStatus.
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
                                // setStatus with the status already 3 reports the pause again, so
                                // the caller sees the task as paused.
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
            // Later calls only resend the paused state of the current task; no database work is
            // done.
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
        }
    }

    /**
     * Sorts reloaded groups into the two lists by net type, keeping the order the database query
     * returned them in.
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

	/**
	 * Checks the request on the calling thread, stops at the first problem and answers it with
	 * sendOnAddTaskError. A missing message, token or file list is sent with 1 and 999; a missing
	 * target or account name with 0 and 5. Building, storing and queueing the group then happen on
	 * mAddTaskExecutor.
	 */
	@Override
	void upload(final Context context, Message msg) {
		Log.d("Yandex.java", "upload");
		mContext = context;

		Bundle bundle = msg.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());

		// The class loader must be set first so the Bundle can unparcel MsgObj.
		MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;

		if (msgObj == null) {
			Log.e("Yandex.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999,
					"Invalid MsgObj");
			return;
		}

		// The account object must be a JSON string with a token field; anything else gives null
		// and the request is rejected.
		final String token = createYandexTokens(msgObj.getStorageObj()
				.getAccount());
		if (token == null) {
			Log.e("Yandex.java", "token == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999,
					"Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("Yandex.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1,
					999, "Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, YandexTaskInfoGroup> addTask = new AsyncTask<Void, Void, YandexTaskInfoGroup>() {

			@Override
			protected YandexTaskInfoGroup doInBackground(Void... arg0) {
				// Each request gets its own group and id. The group carries the token, app, net
				// type and account name shared by all its tasks.
				YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());

				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				if (DBG) Log.d("Yandex.java", "upload appName:" + msgObj.getAppName() +
						", appType:" + newGroup.getAppType() +
						", isShowNotification:" +
						msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());

				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				String topDstDir = targetfile.getFileId();
				String msgId = msgObj.getMsgId();

				// Expands the selection into individual files and folders. The parent of the first
				// expanded entry is taken as the top level, so only entries directly under it get
				// the chosen target folder here.
				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
				String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
				Log.d("Yandex.java", "upload topFileParentPath:" + topFileParentPath);

				for (File file : expandFilesInfo.expandfiles) {
					YandexTaskInfo taskInfo = new YandexTaskInfo(1, newGroup);
					taskInfo.setFileName(file.getName());
					taskInfo.setSrcPath(file.getAbsolutePath());
					taskInfo.setDirectory(file.isDirectory());
					taskInfo.setParentPath(file.getParent());

					// Every task keeps references to the request, its target, its file list, its
					// message id and its reply Messenger, so any task of the group can report back
					// to the sender.
					taskInfo.setMsgObj(msgObj);
					taskInfo.setCopyDir(targetfile);
					taskInfo.setCopyfile(copyFileObj);
					taskInfo.setMsgId(msgId);
					taskInfo.setReplyto(replyto);

					if (DBG) Log.d("Yandex.java", "upload taskInfo.getPath():" + file.getPath() + " getAbsolutePath:" + file.getAbsolutePath());
					if (DBG) Log.d("Yandex.java", "upload taskInfo.getParentPath():" + taskInfo.getParentPath() + " topFileParentPath:" + topFileParentPath);

					// Example: selecting /sdcard/docs gives /sdcard/docs, whose parent is /sdcard,
					// and /sdcard/docs/a.txt, whose parent is /sdcard/docs. Only the first gets
					// topDstDir now; the second gets the remote folder from updateDirectory once
					// docs is created.
					if (taskInfo.getParentPath().equals(topFileParentPath)) {
						taskInfo.setDstPath(topDstDir);
					}

					// Folders keep a size of zero. Files take their local length, so group totals
					// and progress are in bytes.
					if (!file.isDirectory()) {
						taskInfo.setSize(file.length());
					}

					if (DBG) Log.d("Yandex.java", "upload file.getName():" + file.getName() + " isdir:" + file.isDirectory() +
							" taskInfo.getDstPath():" + taskInfo.getDstPath());

					// The cache directory is recorded as the temporary path for upload tasks.
					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());

					newGroup.addTask(taskInfo);
				} // end for loop

				// The group is dropped when expansion gave nothing or the first source is on an
				// external card that is gone; onPostExecute reports either case as an empty group.
				if (newGroup.getCount() <= 0) {
					newGroup = null;
				} else if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
					Log.e("Yandex.java", "upload, external sdcard is Removed!");
					newGroup = null;
				} else {
					newGroup.moveToFrist();
					newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);

					// Task rows are written before the group row, both on this background thread.
					// writeGroupToDB updates the row instead if the uuid is already stored.
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
				}
				return newGroup;
			}

			@Override
			protected void onPostExecute(YandexTaskInfoGroup result) {
				// onPostExecute runs on the main thread, so the list checks and changes below all
				// happen on one thread.
				if (result == null) {
					Log.e("Yandex.java", "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1, 999,
							"empty group");
					return;
				}
				// If the account was signed out while the group was being built, its stored rows
				// are deleted on mAddTaskExecutor and the request is rejected.
				if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});

					sendOnAddTaskError(msgObj, replyto, 1, 999,
							"account is removed");

					return;
				}

				// Taken before the new group is added. Only an empty list while no task runs
				// lets this group start now; otherwise it waits and only state 7 is
				// sent.
				boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
				boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
				boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
				Log.d("Yandex.java", "upload bShouldRun:" + bShouldRun +
						", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
				// The group joins the end of its list. It starts right away only if its list was
				// empty before and no task is active.
				if (result.getNetType() == 1) {
					mOnlyWifiGroupsList.add(result);
				} else {
					mTaskInfoGroupsList.add(result);
				}

				// A Wi-Fi-only group starts only on a connected Wi-Fi; otherwise a toast is shown
				// and the group stays queued, as in executeTask.
				if (bShouldRun && mTaskInfoGroupsList.size() > 0) { // ex:upload file1 file2..
					// Building a fresh YandexIOTask over the group's first task makes it the
					// current task.
					mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());

					Log.d("Yandex.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
					if (!mCurTask.isPause()) {
						executeUploadTask(mCurTask);
					} else {
						mCurTask.setStatus(3, true);
					}

				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) { // ex:upload(only wifi) file1 file2..
					mCurTask = new YandexIOTask(context, (YandexTaskInfo) result.currentTask());
					Log.d("Yandex.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);

					if (!mCurTask.isPause()) {
						// A Wi-Fi-only group needs a connected Wi-Fi now; otherwise a toast is
						// shown and the task stays current but idle until executeTask or
						// onNetworkConnection runs it.
						if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
							executeUploadTask(mCurTask);
						} else {
							DownloadAndUploadManager.getInstance().showToast();
						}
					} else {
						mCurTask.setStatus(3, true);
					}
				} else { // new task
					Log.d("Yandex.java", "upload add new task");
					// Queued groups are announced with state 7. A current task whose isError() is
					// true is run again with a toast, and a paused one is re-announced.
					sendOnTaskStateChanged((YandexTaskInfo) result.currentTask(),
							7);
					if (mCurTask != null && mCurTask.taskInfo.isError()) {
						executeTask(mCurTask, true);
					} else if (mCurTask != null
							&& mCurTask.taskInfo.status == 3) {
						mCurTask.setStatus(3, true);
					}
				}
			}
		};
		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Checks the local source, sets status 1 and starts the transfer on mIOTaskExecutor. A missing
	 * file, or one shorter than the saved progress, fails the task with error 104 and removes its
	 * whole group. A source on a removed card reports state 2 and removes the group.
	 */
	private void executeUploadTask(final YandexIOTask task) {
		String desPath = task.taskInfo.getDstPath();
		Log.d("Yandex.java", "executeUploadTask desPath:" + desPath + " getSrcPath:" + task.taskInfo.getSrcPath() +
				",fileName:"+ task.taskInfo.getFileName());

		File file = new File(task.taskInfo.getSrcPath());
		// progress holds the bytes already sent, so a file that has shrunk below that count since
		// the last run fails instead of resuming.
		if (file == null || !file.exists() || file.length() < task.taskInfo.progress) {
			Log.e("Yandex.java", "----- [executeUploadTask] checkerror start ------");
			Log.e("Yandex.java", "  fileName = "+ task.taskInfo.getFileName());
			Log.e("Yandex.java", "  status = "+ task.taskInfo.getStatus());
			Log.e("Yandex.java", "  desPath= "+ desPath);
			Log.e("Yandex.java", "  file.exists() = "+ file.exists());
			Log.e("Yandex.java", "----- [executeUploadTask] checkerror end ------");

			task.taskInfo.setErrorCode(104);
			task.setStatus(6, true);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		} else if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
			Log.e("Yandex.java", "executeUploadTask, external sdcard is Removed!");

			// State 2 is sent here without changing the task's own status, and then the group is
			// removed.
			sendOnTaskStateChanged(task.taskInfo, 2);
			removeGroupAndStartNewOne(task.getGroup());
			return;
		} else {
			// Status 1 is reported before the background work is queued.
			task.setStatus(1, true);
			task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
				// Written in doInBackground and read in onPostExecute, which AsyncTask runs after
				// it.
				private volatile int errorCode;
				private volatile String errorString;
				// Remote path of this entry, built from the destination folder and the name. On
				// success it becomes the task's file id, and for a folder it is passed to
				// updateDirectory.
				private volatile String folderId;
				// Bytes sent at the last progress report; the throttle below compares against it.
				private long lastProcess = 0;

				@Override
				protected Boolean doInBackground(final Void... arg0) {
					boolean result = true;
					YandexTransportClient client = null;
					try {
						Log.d("Yandex.java", "task.getGroup().getAccountName():" + task.getGroup().getAccountName());

						Credentials credentials = new Credentials(
								task.getGroup().getAccountName(), task.getGroupToken());
						// Each upload builds its own client from the group's account name and
						// token, and the finally block shuts it down.
						client = YandexTransportClient.getUploadInstance(mContext, credentials);

						// Example: dstPath "/" with name "docs" gives "/docs", while dstPath
						// "/work" gives "/work/docs". The root case avoids a double slash.
						if (task.taskInfo.isDirectory) {
							if (task.taskInfo.getDstPath().equals("/")){
								folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is root folderId:"+ folderId);
							}else{
								folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is other folderId:"+ folderId);
							}
							// A folder that already exists raises DuplicateFolderException,
							// handled below as success, so running a folder task again after a
							// restart still succeeds.
							client.makeFolder(folderId);
						} else {
							try {
								SSLContext sc = SSLContext.getInstance("SSL");
								sc.init(null, null, new SecureRandom());
							} catch (Exception e) {
								throw new IOException(e);
							}

							// upload file
							if (task.taskInfo.getDstPath().equals("/")){
								folderId = task.taskInfo.getDstPath() + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is root fileId:"+ folderId);
							}else{
								folderId = task.taskInfo.getDstPath() + "/" + task.taskInfo.getFileName();
								Log.d("Yandex.java", "is other fileId:"+ folderId);
							}
							// The library gets the local source path and the destination folder.
							// It polls the listener for cancellation and passes byte counts to it.
							client.uploadFile(task.taskInfo.getSrcPath(), task.taskInfo.getDstPath(), new ProgressListener() {
								@Override
								public boolean hasCancelled() {
									// Pause and cancel both stop the transfer. The library then
									// ends it with CancelledUploadingException, handled below.
									boolean cancel = task.isCancel() || task.isPause();

									if (cancel) {
										Log.d("Yandex.java",
												"executeUploadTask hasCancelled");
									}
									return cancel;
								}

								@Override
								public void updateProgress(long loaded, long total) {
									// progress is updated on every callback in bytes, so reports
									// and later runs see the latest count even between throttled
									// messages.
									task.taskInfo.progress = loaded;
									/**
									 * Send a progress update only
									 * every 1% or 512K.
									 */
									if ((((double) loaded - (double) lastProcess) > ((double) total * 0.01)) ||
										((loaded - lastProcess) > 524288L)) {
										// Example: for a 10,000,000-byte file 1% is 100,000 bytes,
										// so reports come roughly every 100,000 bytes. For
										// 200,000,000 bytes 1% is 2,000,000, so the 524,288-byte
										// limit fires first.
										sendOnTaskProcess(task.taskInfo, total, loaded);
										lastProcess = loaded;
									}
								}
							});
						}
					} catch (final CancelledUploadingException e) {
						// transformErrorCode gives 999 for a cancellation, but onPostExecute
						// returns early for a paused or cancelled task, so that code is never
						// reported.
						Log.d("Yandex.java", "CancelledUploadingException:"+ e.toString());
						result = false;
						errorCode = transformErrorCode(e);
					} catch (final IOException e) {
						Log.d("Yandex.java", "IOException:"+ e.toString());
						result = false;
						// Plain I/O failures, including the SSL setup failure wrapped above, are
						// reported as 206.
						errorCode = 206;
					} catch (WebdavException e) {
						Log.d("Yandex.java", "WebdavException:"+ e.toString());
						if (e instanceof DuplicateFolderException) {
							// an already existing folder counts as success
						} else {
							result = false;
							// Other library exceptions are mapped by transformErrorCode; code 2 or
							// 5 later makes the group drop.
							errorCode =transformErrorCode(e);
						}
					} catch (Exception e) {
						Log.d("Yandex.java", "Exception:"+ e.toString());
						result = false;
						errorCode = 999;
					} finally {
						// Runs on every path. shutdown receives null when getUploadInstance itself
						// threw.
						YandexTransportClient.shutdown(client);
					}
					return result;
				}

				@Override
				protected void onPostExecute(final Boolean result) {
					if (DBG) {
						Log.d("Yandex.java", "----- [uploadOperation] onPostExecute start ------");
						Log.d("Yandex.java", "  result:" + result);
						Log.d("Yandex.java", "  fileName = "+ task.taskInfo.getFileName());
						Log.d("Yandex.java", "  status = "+ task.taskInfo.getStatus());
						Log.d("Yandex.java", "  dstFilePath = "+ task.taskInfo.getDstPath());
						Log.d("Yandex.java", "  errorCode   = "+ errorCode);
						Log.d("Yandex.java", "  errorString = "+ errorString);
						Log.d("Yandex.java", "----- [uploadOperation] onPostExecute end ------");
					}

					// The finished operation is forgotten first, so a later pause or cancel does
					// not try to stop it.
					task.uploadOperation = null;
					// A paused or cancelled task has already reported its state. Its result is
					// ignored and nothing new is started here.
					if (task.isCancel() || task.isPause()) {
						return;
					}

					if (result) {
						// On success the remote path becomes the file id, 100% progress is sent
						// and status 5 is set. A folder's direct children get their destination
						// before the next task starts.
						task.taskInfo.setFileId(folderId);
						sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
						task.setStatus(5, true);

						if(task.taskInfo.isDirectory()) updateDirectory(task, folderId);

						startNewTask(task);
					} else {
						// isRemovedByErrorCode 0 or 2 fails the task and drops its whole group.
						// Any other code sets status 6 but leaves the task current and its group
						// queued, so executeTask, a queued request or onNetworkConnection can run
						// it again.
						if (isRemovedByErrorCode(errorCode) == 0) {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);

							removeGroupAndStartNewOne(task.getGroup());
						} else if (isRemovedByErrorCode(errorCode) == 2){
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
							removeGroupAndStartNewOne(task.getGroup());
						}else {
							task.taskInfo.setErrorCode(errorCode);
							task.taskInfo.setErrorMsg(errorString);
							task.setStatus(6, true);
						}
					}
				}
			}.executeOnExecutor(mIOTaskExecutor);
		}
	}

	/**
	 * Continues inside the finished task's group with the task returned by nextTask, started
	 * through executeTask with toasts on, so a Wi-Fi-only group without Wi-Fi stops and shows a
	 * toast. When the group has no next task it is removed and the next group is chosen.
	 */
	private void startNewTask(YandexIOTask task) {
		if (task.getGroup().hasNext()) { // has next task
			TaskInfo nextTaskInfo = task.taskInfo.getGroup().nextTask();
			// Creating a new YandexIOTask is what makes the next task current; the old wrapper
			// stays with the callbacks that finished.
			mCurTask = new YandexIOTask(task.context,
					(YandexTaskInfo) nextTaskInfo);
			executeTask(mCurTask, true);
		} else {
			removeGroupAndStartNewOne(task.getGroup());
		}
	}

	/**
	 * Takes a group out of its list and deletes its rows, but leaves mCurTask alone and starts
	 * nothing. Callers that removed the running group pick the next task themselves.
	 */
	private void removeGroup(final YandexTaskInfoGroup group) {
		if (DBG) {
			Log.d("Yandex.java", "----- [removeGroup] start ------");
			Log.d("Yandex.java", "before mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size());
			Log.d("Yandex.java", "  group.getId() = " + group.getUuid() +
					", group.getNetType():" + group.getNetType());
		}

		// The list is chosen by the group's net type, so a group must keep the net type it was
		// added with or it will not be found.
		if (group.getNetType() == 1) {
			mOnlyWifiGroupsList.remove(group);
		} else {
			mTaskInfoGroupsList.remove(group);
		}

		mAddTaskExecutor.execute(new Runnable() { // remove group from db and remove task from db
			@Override
			public void run() {
				removeGroupFomeDbByUUID(group.getUuid());
				removeTaskByGroupUUId(group.getUuid());
			}
		});

		if (DBG) {
			Log.d("Yandex.java", "after mTaskInfoGroupsList.size() = "
					+ mTaskInfoGroupsList.size()
					+ ", mOnlyWifiGroupsList.size() = "
					+ mOnlyWifiGroupsList.size());
			Log.d("Yandex.java", "----- [removeGroup] end ------");
		}
	}

    /**
     * Used when a group finishes, fails or is cancelled while current. It removes the group,
     * deletes its rows in the background and makes the head of a list the new current task: the
     * list with the same net type first, then the other. With both lists empty mCurTask becomes
     * null.
     */
    private void removeGroupAndStartNewOne(final YandexTaskInfoGroup group) {
        if (DBG) {
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("Yandex.java", "  group.getId() = " + group.getUuid());
            Log.d("Yandex.java", "  group.getNetType() = " + group.getNetType());
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
        }
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }
        // Row deletion is queued behind any pending writes on mAddTaskExecutor, so rows written
        // for this group are removed after they exist.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if (DBG) {
            Log.d("Yandex.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // if group has error cases, cancel current thread.
        if ((mCurTask != null) && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()) {
            // cancel the failed connection
            if (DBG) {
                Log.d("Yandex.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if (DBG) {
            Log.d("Yandex.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()
                    + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        }
        // Example: when a Wi-Fi-only group finishes and another Wi-Fi-only group waits, that one
        // runs next even if regular groups are queued; with none waiting the first regular group
        // runs.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused head task becomes current but is not started; resume starts it later.
                // executeTask can also leave a Wi-Fi-only task idle with a toast.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                // Nothing is queued, so no task is current.
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask(newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG)
                    Log.d("Yandex.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("Yandex.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG)
            Log.d("Yandex.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * After a folder upload, gives every later task whose local parent is that folder the new
     * remote folder as its destination and file id, and stores the destination on
     * mAddTaskExecutor. Only tasks after the group's progress index are scanned, so a folder's
     * children must come after the folder in the group. Example: /sdcard/docs uploaded as /docs
     * sets /docs on /sdcard/docs/a.txt.
     */
    private void updateDirectory(YandexIOTask task, final String fileId) {
        if (DBG)
            Log.d("Yandex.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():"
                    + task.taskInfo.getSrcPath());
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final YandexTaskInfo item = (YandexTaskInfo) task.getGroup().getChildAt(i);
            if (DBG)
                Log.d("Yandex.java", "item.taskInfo.getParentPath():" + item.getParentPath() + " getFileName:"
                        + item.getFileName());
            // Only direct children match; deeper entries are updated when their own parent folder
            // finishes.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG)
                    Log.d("Yandex.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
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
     * Rewrites file_dst_path for the one row matched by task_id. Zero updated rows are only
     * logged, and nothing happens before initDb.
     */
    private void updateTaskDstPath(YandexTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[] {
                item.getTaskId()
            };
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("yandex_resume_table", values, selection, selectionArgs);
            if (d == 0) {
                Log.e("Yandex.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Routes a task to the upload or download path by task type. A Wi-Fi-only task starts only
     * while Wi-Fi is connected; otherwise it stays idle, with a toast when isShowToast is true.
     * Task types other than 0 and 1 are ignored.
     */
    private void executeTask(YandexIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("Yandex.java", "----- [executeTask] start ------");
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("Yandex.java", "  netType = " + task.getGroup().getNetType());
            Log.d("Yandex.java", "----- [executeTask] end ------");
        }
        // task type 1 is upload, 0 is download; net type 1 is wifi only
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
    }

    /******************TASK END******************/

    /******************UTILS START******************/
    public ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, MsgObj.FileObj[] copyFileObj,
            String parentPath, YandexTaskInfoGroup group) throws Exception {
        // Resolves each requested remote entry through getFileInfo, then expands folders into
        // download tasks. One entry that cannot be resolved makes the whole request return null.
        if (DBG) {
            Log.d("Yandex.java", "expandFiles");
        }
        // Collects download tasks in listing order, each folder before its contents.
        ArrayList<YandexTaskInfo> taskInfos = new ArrayList<YandexTaskInfo>();
        ArrayList<MsgObj.FileObj> files = new ArrayList<MsgObj.FileObj>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            MsgObj.FileObj returnFiles = getFileInfo(fileObj.getFileId(), credentials);
            if (returnFiles == null) {
                // download then has no tasks, returns a null group, and reports it with errorCode
                // still at its default of 0.
                return null;
            }
            files.add(returnFiles);
        }
        return expandFiles(credentials, files, taskInfos, parentPath, group);
    }

    /**
     * Appends one task per entry to taskInfos and recurses into folders through childList, so the
     * list is depth-first with every folder ahead of its children. Destinations are relative:
     * parentPath plus "/" plus the name. Example: top entry photos gives "/photos" and its child
     * x.jpg gives "/photos/x.jpg"; download later prefixes the local target folder.
     */
    private ArrayList<YandexTaskInfo> expandFiles(Credentials credentials, ArrayList<MsgObj.FileObj> files,
            ArrayList<YandexTaskInfo> taskInfos, String parentPath, YandexTaskInfoGroup group) throws Exception {
        if (DBG)
            Log.d("Yandex.java", "ArrayList<YandexTaskInfo> expandFiles");
        if (files != null && files.size() > 0) {
            if (DBG)
                Log.d("Yandex.java", "files.size():" + files.size());
            for (MsgObj.FileObj file : files) {
                String destPath = parentPath + "/" + file.getFileName();
                if (DBG) {
                    Log.d("Yandex.java", "fileInfo.getLastModified()=" + file.getLastModified());
                    Log.d("Yandex.java", "fileInfo.getFileName()=" + file.getFileName());
                    Log.d("Yandex.java", "fileInfo.getFileId()=" + file.getFileId());
                    Log.d("Yandex.java", "destPath=" + destPath);
                    Log.d("Yandex.java", "fileInfo.getIsDirectory()" + file.getIsDirectory());
                    Log.d("Yandex.java", "fileInfo.getFileSize()=" + file.getFileSize());
                }
                YandexTaskInfo newTaskInfo = new YandexTaskInfo(0, group);
                // The modification time is kept as a string; with the remote path it forms the
                // download cache key in downLoadTask.
                newTaskInfo.setLastModifidTime(file.getLastModified() + "");
                newTaskInfo.setFileName(file.getFileName());
                newTaskInfo.setFileId(file.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(file.getIsDirectory());
                // Source and file id are both the remote full path, which downloadFile fetches.
                newTaskInfo.setSrcPath(file.getFileId());
                newTaskInfo.setSize((long) file.getFileSize());
                taskInfos.add(newTaskInfo);
                if (file.getIsDirectory()) {
                    // A failed or empty child listing yields an empty list, so the folder is still
                    // created locally as an empty directory.
                    expandFiles(credentials, childList(file.getFileId(), credentials), taskInfos, destPath, group);
                }
            }
        } else {
            Log.e("Yandex.java", "files == null || && files.size() = 0");
        }
        return taskInfos;
    }

    /**
     * Fetches the properties of one remote path and turns them into a FileObj. Every exception is
     * logged and gives null.
     */
    private MsgObj.FileObj getFileInfo(String path, Credentials credentials) {
        if (DBG)
            Log.d("Yandex.java", "getFileInfo");
        YandexTransportClient client = null;
        MsgObj.FileObj returnFileObj = null;
        List<MsgObj.FileObj> fileObjList = new ArrayList<MsgObj.FileObj>();
        try {
            client = YandexTransportClient.getInstance(mContext, credentials);
            client.getFileInfo(path, new com.yandex.disk.client.ListParsingHandler() {
                private ListItem listitme;

                @Override
                public boolean handleItem(ListItem item) {
                    // Keeps the most recent item the library hands over; onPageFinished converts
                    // it into one FileObj per finished page.
                    listitme = item;
                    return true;
                }

                @Override
                public void onPageFinished(int itemsOnPage) {
                    if (DBG)
                        Log.d("Yandex.java", "item: " + listitme.toString());
                    String nameString = listitme.getDisplayName();
                    String fullPathString = listitme.getFullPath();
                    boolean isDirectory = listitme.isCollection();
                    String mimeType = listitme.getContentType();
                    String fileParentPathString = null;
                    if (fullPathString != null) {
                        // Parent path: split on "/" keeping empty parts, then cut the full path
                        // before the last part. Example: "/a/b/c.txt" splits into "", "a", "b",
                        // "c.txt", so the parent is "/a/b/". For "/a/b/" the last part is empty
                        // and lastIndexOf returns the length, so the whole path is kept.
                        String[] split = fullPathString.split("/", -1);
                        if (null == split || 0 == split.length) {
                            fileParentPathString = null;
                        } else {
                            fileParentPathString = split[split.length - 1];
                            int index = fullPathString.lastIndexOf(fileParentPathString);
                            fileParentPathString = fullPathString.substring(0, index);
                        }
                    }
                    // getEtime is multiplied by 1000, so the create time is in milliseconds; the
                    // modify time is used as the library returns it.
                    long createTime = listitme.getEtime() * 1000L;
                    long modifyTime = listitme.getLastUpdated();
                    long size = listitme.getContentLength();
                    // The permission string is "DWR" for folders and "-WR" for files; the last
                    // argument is false for both.
                    MsgObj.FileObj fileObj = new MsgObj.FileObj(nameString, fileParentPathString, isDirectory, size,
                            modifyTime, isDirectory ? "DWR" : "-WR", false);
                    // The full remote path is the file id everywhere in this class, for downloads,
                    // cache keys and rename matching.
                    fileObj.setFileId(fullPathString);
                    fileObj.setCreateTime(createTime);
                    fileObj.setMimeType(mimeType);
                    fileObjList.add(fileObj);
                }
            });
        } catch (WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            YandexTransportClient.shutdown(client);
        }
        // With no finished page, because of an error or an empty answer, the result stays null.
        if (fileObjList != null && fileObjList.size() > 0) {
            if (DBG) {
                Log.d("Yandex.java", "fileObjList.size():" + fileObjList.size());
            }
            returnFileObj = fileObjList.get(0);
        }
        return returnFileObj;
    }

    /**
     * Lists a remote folder in pages of 200 and converts the entries to FileObj. Errors are logged
     * and whatever was gathered before them is returned.
     */
    private ArrayList<MsgObj.FileObj> childList(String dir, Credentials credentials) {
        if (DBG)
            Log.d("Yandex.java", "GetFolderList");
        YandexTransportClient client = null;
        List<ListItem> fileItemList = new ArrayList<ListItem>();
        ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        try {
            client = YandexTransportClient.getInstance(mContext, credentials);
            client.getList(dir, 200, new com.yandex.disk.client.ListParsingHandler() {
                // The first item of each page is skipped and handleItem returns false for it;
                // onPageFinished re-arms the flag for the next page.
                boolean ignoreFirstItem = true;
                // Start of the current page within fileItemList; it advances by 200 only after a
                // full page.
                int offset = 0;

                @Override
                public boolean handleItem(ListItem item) {
                    boolean isHasNext = false;
                    if (ignoreFirstItem) {
                        ignoreFirstItem = false;
                        isHasNext = false;
                    } else {
                        fileItemList.add(item);
                        isHasNext = true;
                    }
                    return isHasNext;

                }

                @Override
                public void onPageFinished(int itemsOnPage) {
                    ignoreFirstItem = true;
                    // Reads itemsOnPage entries from the page's offset. Example: if pages add 200,
                    // 200 and 50 items, they are read from offsets 0, 200 and 400.
                    for (int i = 0; i < itemsOnPage; ++i) {
                        ListItem item = fileItemList.get(offset + i);
                        String nameString = item.getDisplayName();
                        String fullPathString = item.getFullPath();
                        boolean isDirectory = item.isCollection();
                        String mimeType = item.getContentType();
                        String fileParentPathString = null;
                        if (fullPathString != null) {
                            String[] split = fullPathString.split("/", -1);
                            if (null == split || 0 == split.length) {
                                fileParentPathString = null;
                            } else {
                                fileParentPathString = split[split.length - 1];
                                int index = fullPathString.lastIndexOf(fileParentPathString);
                                fileParentPathString = fullPathString.substring(0, index);
                            }
                        }
                        long createTime = item.getEtime() * 1000L;
                        long modifyTime = item.getLastUpdated();
                        long size = item.getContentLength();
                        MsgObj.FileObj fileObj = new MsgObj.FileObj(nameString, fileParentPathString, isDirectory,
                                size, modifyTime, isDirectory ? "DWR" : "-WR", false);
                        fileObj.setFileId(fullPathString);
                        fileObj.setCreateTime(createTime);
                        fileObj.setMimeType(mimeType);
                        fileObjs.add(fileObj);
                    }
                    if (itemsOnPage == 200) {
                        offset += 200;
                    }
                }
            });
        } catch (WebdavException e) {
            Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
        } catch (IOException e) {
            Log.e("Yandex.java", "IOException e.toString():" + e.toString());
        } catch (Exception e) {
            Log.e("Yandex.java", "Exception e.toString():" + e.toString());
        } finally {
            YandexTransportClient.shutdown(client);
        }
        return fileObjs;
    }

    /**
     * Probes a local folder through a subfolder named ganxin. An existing one must be writable;
     * otherwise it is created, tested and deleted again. Any exception gives false. download then
     * falls back to the external-card permission check.
     */
    private boolean isFolderWritable(String fullPath) {
        boolean result = false;

        try {
            if (DBG)
                Log.d("Yandex.java", "download fullPath:" + fullPath);
            String path = fullPath + File.separator + "ganxin";
            if (DBG)
                Log.d("Yandex.java", "download path:" + path);

            File file = new File(path);
            if (file.exists()) {
                if (file.canWrite()) {
                    result = true;
                } else {
                    Log.e("Yandex.java", "111 download file.canWrite():" + file.canWrite());
                }
            } else {
                file.mkdirs();
                if (file.canWrite()) {
                    result = true;
                    if (DBG)
                        Log.d("Yandex.java", "download file.canWrite()");
                    file.delete();
                } else {
                    Log.e("Yandex.java", "download file.canWrite():" + file.canWrite());
                }
            }
        } catch (Exception e) {
            Log.e("Yandex.java", "download exception");
        }

        return result;
    }

    /**
     * Classifies an error code for the failure paths: 0 for 5, 201 and 209, 2 for 2, and 1 for
     * every other code. Callers drop the whole group for 0 or 2; only 1 keeps the group and, for
     * downloads, allows retries.
     */
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("Yandex.java", "isRemovedByErrorCode errorCode:" + errorCode);
        int isRemoved = 1;
        switch (errorCode) {
            case 5:
            case 201:
            case 209:
                isRemoved = 0;
                break;
            case 2:
                isRemoved = 2;
                break;
        }
        return isRemoved;
    }

    /**
     * Reads the token field from a JSON string. A null or non-String argument, a parse error or a
     * missing field all give null. Example: the string {"token":"abc"} gives abc.
     */
    private String createYandexTokens(Object accountMsg) {
        Object returnAccountMsg = null;
        if (accountMsg == null) {
            return null;
        } else {
            returnAccountMsg = accountMsg;
            if (!(returnAccountMsg instanceof String)) {
                return null;
            }
        }
        String token = null;
        try {
            JSONObject tokenJson = new JSONObject((String) returnAccountMsg);
            if (tokenJson.has("token")) {
                token = (String) tokenJson.get("token");
            }
        } catch (JSONException e) {
            Log.d("Yandex.java", e.toString());
            e.printStackTrace();
        }
        return token;
    }

    /**
     * Mirrors upload in the other direction. It checks the request on the calling thread, then on
     * mAddTaskExecutor checks the cancel list and the target folder, lists the remote selection,
     * and stores and queues the group. Every rejection passes 0 as the type; a missing target or
     * account name uses 5, other missing fields 999.
     */
    @Override
    void download(final Context context,final Message msg) {

        Log.d("Yandex.java", "download");
        mContext = context;
        
        
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("Yandex.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999,
                    "Invalid MsgObj");
            return;
        }

        final String token = createYandexTokens(msgObj.getStorageObj()
                .getAccount());

        if (token == null) {
            Log.e("Yandex.java", "token == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999,
                    "Invalid token");
            return;
        }

        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("Yandex.java", "msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 999,
                    "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("Yandex.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("Yandex.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5,
                    "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, YandexTaskInfoGroup> addTask = new AsyncTask<Void, Void, YandexTaskInfoGroup>() {
            // errorCode, errorString and msgId are written in doInBackground and read in
            // onPostExecute.
            private volatile int errorCode;
            private volatile String errorString;
            private volatile String msgId;
            @Override
            protected YandexTaskInfoGroup doInBackground(Void... params) {

                msgId = msgObj.getMsgId();
                // A request cancelled before its group is built ends here; onPostExecute removes
                // the id and reports the failure.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e("Yandex.java", "cancel task!!");
                    return null;
                }

                if(DBG){
                    Log.d("Yandex.java", "download(), start at = "
                            + System.currentTimeMillis());
                }

                YandexTaskInfoGroup newGroup = new YandexTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), token);
                newGroup.setAppName(msgObj.getAppName());

                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());

                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                // Only download groups get a thumbnail type from the request.
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG) {
                    Log.d("Yandex.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
                }

                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();

                long totalFileSize = 0;

                //[SAF]Check canWriteFolder
                String targetFolder = copyDir.getFullPath();
                // A target the app cannot write directly is accepted only if SAFUtils allows
                // writes to the external card. The group is then marked, and its file steps go
                // through DocumentFile instead of File.
                if (!isFolderWritable(copyDir.getFullPath())) {
                    if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                        Log.e("Yandex.java", "download !isFolderWritable(copyDir.getFullPath())");
                        return null;
                    } else {
                        Log.d("Yandex.java", "download setExternalSdcard=true");
                        newGroup.setExternalSdcard(true);
                    }
                }

                try {
                    Credentials credentials = new Credentials(msgObj
                            .getStorageObj().getStorageName(),
                            token);
                    // Paths are listed against an empty root, so each destination starts with "/"
                    // and is appended directly to the target folder.
                    ArrayList<YandexTaskInfo> taskInfoList = expandFiles(
                            credentials, copyFileObj, "", newGroup);
                    
                    if(taskInfoList != null) {
                        for (YandexTaskInfo taskInfo : taskInfoList) {
                            String dstPath = taskInfo.getDstPath();
                            taskInfo.setDstPath(targetFolder+dstPath);
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // The temporary file sits beside its destination, named with the clock
                            // time without colons. Example: /sdcard/Download/a.txt at 14:30:05
                            // downloads into /sdcard/Download/a.txt_143005.tmp.
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            newGroup.addTask(taskInfo);
                            // Folder tasks add their listed size too, so the total is the sum of
                            // all listed sizes.
                            totalFileSize = totalFileSize + taskInfo.getSize();
                        }
                    }


                } catch (IOException e) {
                    Log.e("Yandex.java", e.toString());
                    // 206 for I/O failures and 999 for anything else; both end the request with
                    // null and pass the message as errorString.
                    errorCode = 206;
                    errorString = e.getMessage();
                    return null;
                } catch (Exception e) {
                    Log.e("Yandex.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                    return null;
                }
                          
                Log.d("Yandex.java", "download(), newGroup.getCount() = "
                        + newGroup.getCount());

                // Checked again after the remote listing, so a cancel recorded meanwhile also
                // stops the request before anything is stored.
                if (msgId != null && msgId.length() > 0
                        && canceList.contains(msgId)) {
                    Log.e("Yandex.java", "11 cancel task!!");
                    return null;
                }

                if (newGroup.getCount() > 0) {
                    //[SAF]
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("Yandex.java", "download, external sdcard is Removed!");
                        return null;
                    }
                    newGroup.moveToFrist();
                    newGroup.setTotalFileSize(totalFileSize);
                    // Task rows go in first, then the group row, on this background thread.
                    writeTaskToDB(newGroup);
                    writeGroupToDB(newGroup);
                } else {
                    return null;
                }

                return newGroup;
            }

            @Override
            protected void onPostExecute(final YandexTaskInfoGroup result) {

                // A null result covers cancellation, an unwritable target, an empty selection, a
                // removed card and listing errors; only listing errors set errorCode and
                // errorString.
                if (result == null) {
                    Log.e("Yandex.java", "download, result is null");
                    if (msgId != null && msgId.length() > 0
                            && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("Yandex.java", "onPostExecute cancel msgId:"
                                    + msgId);
                        }
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode,
                            errorString);
                } else {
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

                    //Cancel
                    if (msgId != null && msgId.length() > 0
                            && canceList.contains(msgId)) {
                        if(DBG){
                            Log.d("Yandex.java", "onPostExecute cancel task!!");
                        }
                        canceList.remove(msgId);
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode,
                                errorString);
                        return;
                    }
                    // Both flags must be read before result is added to either list. They are true
                    // only when that list was empty and no task runs or waits for permission.
                    boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                    int mListSize = mTaskInfoGroupsList.size();
                    boolean bShouldRun = false;
                    if (mListSize == 0 && bIdle) {
                        bShouldRun = true;
                    }

                    int mListSize_onlyWifi = mOnlyWifiGroupsList.size();
                    boolean bShouldRun_onlyWifi = false;
                    if (mListSize_onlyWifi == 0 && bIdle) {
                        bShouldRun_onlyWifi = true;
                    }
                    Log.d("Yandex.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // net type 1: Wi-Fi only
                    if (result.getNetType() == 1 ){
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    // A regular group started here goes straight to executeDownLoadTask without
                    // executeTask; the Wi-Fi-only branch below checks Wi-Fi itself.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new YandexIOTask(context,
                                (YandexTaskInfo) result.currentTask());
                        Log.d("Yandex.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new YandexIOTask(context,
                                (YandexTaskInfo) result.currentTask());
                        Log.d("Yandex.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("Yandex.java", "download add new task");
                        sendOnTaskStateChanged(
                                (YandexTaskInfo) result.currentTask(),
                                7);

                        // The new group waits behind the current one; a current task whose
                        // isError() is true is run again with a toast.
                        if(mCurTask != null && mCurTask.taskInfo.isError()){
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3){
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * True when the name is empty or the device has no account of this type. When any such account
     * exists it returns false without comparing names.
     */
    private boolean isLoginAccountRemoved(Context context, String strAccount) {
        if (strAccount == null || strAccount.length() == 0) {
            return true;
        }
        
        AccountManager aMgr  = AccountManager.get(context);
        Account[] yandexAlist = aMgr.getAccountsByType("com.teltario.account.ydcloud");
        if (yandexAlist.length == 0) {
            if (DBG) {
                Log.d("Yandex.java", "isLoginAccountRemoved yandexAccountList.length == 0 remove Yandex data!");
            }
            return true;
        } else {
            if (DBG) {
                Log.d("Yandex.java", "isLoginAccountRemoved YandexAccountList");
            }
            return false;
        }

    }


    /**
     * Entry point for running a download task. For an external-card group, when SAFUtils asks for
     * the permission dialog, mCurTask waits in state 8 and the permission activity is launched, at
     * most three times; the fourth attempt fails the task and removes its group. Example: counters
     * 0, 1 and 2 each open the dialog; at 3 the group is dropped.
     */
    private void executeDownLoadTask(final YandexIOTask task) {
        //[SAF]Check Folder authorization when task is started
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("Yandex.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    // Status 8 is not reported, and the idle checks in upload, download and
                    // onNetworkConnection treat the task as busy while it waits.
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(
                            (task.taskInfo.counterForShowPermissionDialog + 1));
                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent actIntent = new Intent();
                    String packageName = task.context.getPackageName();
                    actIntent.setClassName (packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // A new-task flag is required to start an activity from a non-activity
                    // context; clear-task clears any existing task of that activity before it
                    // starts.
                    actIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    actIntent.putExtras(bundle);
                    task.context.startActivity(actIntent);
                } else {
                    // The task fails without an error code after the last attempt.
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("Yandex.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    /**
     * Restarts the current task if it is neither cancelled nor running. It sets status 4 and calls
     * downLoadTask directly, so the permission step of executeDownLoadTask is skipped.
     */
    @Override
    public void runDownload(){
        Log.d("Yandex.java", "runDownload");
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    /**
     * Prepares the destination, completes folder tasks at once and picks a source for files: a
     * usable cached copy, otherwise the network.
     */
    private void downLoadTask(final YandexIOTask task) {
        //Check dstPath
        String path = task.taskInfo.getDstPath();

        if (DBG) {
            Log.d("Yandex.java", "executeDownLoadTask DstPath : " + path);
        }
        if(DBG){
            Log.d("Yandex.java", "executeDownLoadTask srcpath : "
                    + task.taskInfo.srcPath);
        }

        //DstPath
        if (path == null || path.length() == 0) {
            // An empty destination fails the task with 104 and drops its whole group.
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        //[SAF]Check if external sdcard is removed
        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("Yandex.java", "executeDownLoadTask, external sdcard is Removed!");
            // State 2 is reported without changing the task's own status, then the group is
            // removed.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        
        File file = new File (path);
        String parentPath = file.getParent();
        File parentFile = new File(parentPath);
        // The parent folder is created first, through DocumentFile on an external card and mkdirs
        // elsewhere.
        if(!parentFile.exists()){
            //[SAF]Folder is on external sdcard
            if (task.getGroup().isExternalSdcard()) {
                Log.d("Yandex.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                createExternalSdcardFolders(parentFile);
            } else {
                parentFile.mkdirs();
            }
        }
        
        //if file is Dictionarys
        if(task.taskInfo.isDirectory){
            if (DBG) {
                Log.d("Yandex.java",
                        "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("Yandex.java",
                        "  fileName = " + task.taskInfo.getFileName());
                Log.d("Yandex.java",
                        "  status = " + task.taskInfo.getStatus());
                Log.d("Yandex.java", "  file.exists() = " + file.exists());
                Log.d("Yandex.java",
                        "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            
            // A folder task only creates the local folder. It is marked done whether or not
            // creation succeeded, and the next task starts at once.
            if(!file.exists()){
                if (task.getGroup().isExternalSdcard()) {
                    DocumentFile file2 = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                    if (file2 != null) {
                        boolean isSuccess = file2.createDirectory(task.taskInfo.getFileName()) == null ? false : true;
                        if (DBG) {
                            Log.d("Yandex.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                        }
                    }
                } else {
                    boolean flag = false;
                    flag = file.mkdirs();

                    if (DBG) {
                        Log.d("Yandex.java", "executeDownLoadTask isSuccess:" + flag);
                    }
                }
            }
            task.setStatus(5, true);
           
            startNewTask(task);
            return;
        }
        
        //-----------the lower part is a file.--------------//

        if(DBG){
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
            Log.d("Yandex.java", "  srcPath = " + task.taskInfo.getSrcPath());
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
        }

        // Reports status 1 first; setStatus leaves a cancelled task unchanged, so the check below
        // stops it before any I/O.
        task.setStatus(1, true);

        if (task.isCancel()||task.isPause()) {
            return;
        }
                
        // The cache is keyed by remote path, modification time and storage type. null means no
        // entry, so the file is downloaded.
        final CacheData cacheData = DownloadAndUploadCache.getCacheInstance()
                .getCacheFilePath(task.taskInfo.getSrcPath(),
                        task.taskInfo.getLastModifidTime(),
                       task.taskInfo.getStorageType());
        
        if(cacheData == null){
            Log.d("Yandex.java", "cacheData == null, begin to download");
            executeDownloadFile(task);            
            return;
        }
        
        if(DBG){
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask]  getCacheFilePath start ------");
            Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  cachePath = " + cacheData.cachePath);
            Log.d("Yandex.java",
                    "  time = " + task.taskInfo.getLastModifidTime());
            Log.d("Yandex.java",
                    "----- [executeDownLoadTask]  getCacheFilePath end ------");
        }
                
        // Files larger than 20 MB
        if (task.taskInfo.size > 20971520L) {
            // Above 20,971,520 bytes the cached copy itself is hashed and copied only if its hash
            // matches. At or below that, an existing cache file sends the task to
            // executeCheckDownLoad, which hashes the destination file instead.
            executeDownLoad(task, cacheData);
        } else {
            // A cache entry without a path, or whose file is gone, falls back to a network
            // download.
            if(cacheData.cachePath != null && cacheData.cachePath.length() > 0){               
                if (new File(cacheData.cachePath).exists()) {
                    executeCheckDownLoad(task, cacheData);
                } else {
                    executeDownloadFile(task);
                }
            }else{
                executeDownloadFile(task);
            }
        }
    }

    /**
     * Checks whether the file already at the destination matches the cached checksum;
     * if so the task is completed, otherwise the cached file is copied.
     */
    private void executeCheckDownLoad(YandexIOTask task, CacheData cacheData) {
        // Kept on the task so cancel and pause can stop it; it runs on mIOTaskExecutor.
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voidX) {
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("Yandex.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                if (dstFile.exists()) {
                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        // Despite the md5 names the digest is SHA-512; its hex form from
                        // byteArrayToHex is compared with cacheData.md5. The 256 KiB buffer is
                        // only read through, because DigestInputStream adds every byte read to the
                        // digest.
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(dstFile), md);
                        byte[] bytes = new byte[256 * 1024];
                        while (dis.read(bytes) > 0) {
                            // A cancelled hash stops early, leaving a digest of only the bytes
                            // read so far.
                            if(this.isCancelled()) {
                                if(DBG) Log.d("Yandex.java", "222");
                                break;
                            }
                        }
                        md = dis.getMessageDigest();
                        byte[] mds = md.digest();
                        md5 = byteArrayToHex(mds);
                        if(DBG) Log.d("Yandex.java", "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("Yandex.java", "NoSuchAlgorithmException:" + e.toString());
                    } catch (IOException e) {
                        Log.e("Yandex.java", "IOException:" + e.toString());
                    } catch(Exception e) {
                        Log.e("Yandex.java", "Exception:" + e.toString());
                    } finally {
                        try {
                            // The empty catch also covers dis still being null when the digest or
                            // the file could not be opened.
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("Yandex.java", "executeCheckDownLoad result:" + result);
                task.executeCheckDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    // A matching destination means the file is already there: 100% progress is
                    // sent and the task is done. Otherwise the cached file is copied, under a new
                    // name if the destination exists.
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
     * Uses the cached file when its checksum matches, otherwise downloads the file.
     */
    private void executeDownLoad(YandexIOTask task, CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voidX) {
                // Only a cache file that still exists and whose SHA-512 hex equals cacheData.md5
                // counts as a match.
                if (cacheData.cachePath != null && cacheData.cachePath.length() > 0
                        && new File(cacheData.cachePath).exists()) {
                    Log.d("Yandex.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    DigestInputStream dis = null;
                    String md5 = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] bytes = new byte[256 * 1024];
                        while (dis.read(bytes) > 0) {
                            if (isCancelled()) {
                                break;
                            }
                        }
                        md = dis.getMessageDigest();
                        byte[] mds = md.digest();
                        md5 = byteArrayToHex(mds);
                        if(DBG) Log.d("Yandex.java", "md5:" + md5);
                    } catch (NoSuchAlgorithmException e) {
                        Log.e("Yandex.java", e.toString());
                    } catch (IOException e) {
                        Log.e("Yandex.java", e.toString());
                    } catch(Exception e) {
                        Log.e("Yandex.java", e.toString());
                    } finally {
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                    }
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("Yandex.java", "executeDownLoad result:" + result);
                task.executeDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        // A matching cache file is copied to the destination; otherwise the file
                        // is fetched from the server.
                        executeCopyTask(task, cacheData.cachePath);
                    } else {
                        executeDownloadFile(task);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Downloads the remote file into the task's temporary path and then moves it into place.
     * Progress goes to the caller in bytes, with the same throttle as uploads.
     */
    private void executeDownloadFile(YandexIOTask task) {
        // Built once from the requested path. If the storage provider renames the file on
        // creation, tmpPath changes but this File keeps the old name; onPostExecute reads tmpPath
        // again for the move.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if(DBG) {
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("Yandex.java", "  size = " + task.taskInfo.getSize());
            Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
            Log.d("Yandex.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("Yandex.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("Yandex.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("Yandex.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());

        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            private long curProcess = 0;
            private long lastProcess = 0;

            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(Void... voidX) {
                boolean result = false;
                YandexTransportClient connectClient = null;
                try {
                    DocumentFile docFile = null;
                    File parentFile = constTmpFile.getParentFile();
                    // external storage file, create directory first
                    if(task.getGroup().isExternalSdcard()) {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            // create file for downloaded data
                            DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG) Log.d("Yandex.java", "executeDownloadFile mimeType:" + mimeType);
                            docFile = parentDocFile.createFile(mimeType, constTmpFile.getName());
                        } else {
                            if (!constTmpFile.exists()) {
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if(DBG) Log.d("Yandex.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                docFile = parentDocFile.createFile(mimeType, constTmpFile.getName());
                            } else {
                                docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(constTmpFile.getAbsolutePath());
                            }
                        }
                        if(DBG) Log.d("Yandex.java", "executeDownloadFile docFile.getName():" + docFile.getName()
                            + ", constTmpFile.getName():" + constTmpFile.getName());
                        // The provider may pick a different name than requested. The actual name
                        // becomes the new tmpPath and is saved to the database so a later run
                        // finds the file.
                        if(!docFile.getName().equals(constTmpFile.getName())){
                            task.taskInfo.setTmpPath(
                                    constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("Yandex.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                            updateTaskInfo(task);
                        }
                    } else {
                        if (!parentFile.exists())
                            parentFile.mkdirs();
                    }

                    // A fresh client per attempt, built from the group's account name and token;
                    // the finally block shuts it down on every path.
                    Credentials credentials = new Credentials(task.getGroup().getAccountName(), task.getGroupToken());
                    // create client
                    connectClient = YandexTransportClient.getInstance(mContext, credentials);
                    if(task.getGroup().isExternalSdcard()) {
                        connectClient.downloadFile(task.taskInfo.getSrcPath(), docFile, new ProgressListener() {
                            public boolean hasCancelled() {
                                // Polled by the library; pause or cancel makes it stop the
                                // transfer.
                                boolean isCanceled = task.isCancel() || task.isPause();
                                if(isCanceled) Log.d("Yandex.java", "executeDownloadFile hasCancelled");
                                return isCanceled;
                            }

                            public void updateProgress(long processed, long total) {
                                // progress is updated on every callback in bytes; a report is sent
                                // only after growth of more than 1% of the total or 512 KiB.
                                task.taskInfo.progress = processed;
                                if (processed - lastProcess > total * 0.01 || processed - lastProcess > 512 * 1024) {
                                    sendOnTaskProcess(task.taskInfo, total, processed);
                                    lastProcess = processed;
                                }
                            }
                        });
                    } else {
                        // download
                        connectClient.downloadFile(task.taskInfo.getSrcPath(), constTmpFile, new ProgressListener() {
                            // is canceled
                            public boolean hasCancelled() {
                                boolean isCanceled = task.isCancel() || task.isPause();
                                if(isCanceled) Log.d("Yandex.java", "executeDownloadFile hasCancelled");
                                return isCanceled;
                            }

                            public void updateProgress(long processed, long total) {
                                task.taskInfo.progress = processed;
                                if (processed - lastProcess > total * 0.01 || processed - lastProcess > 512 * 1024) {
                                    sendOnTaskProcess(task.taskInfo, total, processed);
                                    lastProcess = processed;
                                }
                            }
                        });
                    }
                    // Reached only when downloadFile returned without throwing.
                    result = true;
                } catch (IOException e) {
                    Log.e("Yandex.java", "IOException e.toString():" + e.toString());
                    // I/O failures are 206, library exceptions go through transformErrorCode, and
                    // anything else is 999.
                    errorCode = 206;
                } catch (WebdavException e) {
                    Log.e("Yandex.java", "WebdavException e.toString():" + e.toString());
                    errorCode = transformErrorCode(e);
                } catch (Exception e) {
                    Log.e("Yandex.java", "Exception e.toString():" + e.toString());
                    errorCode = 999;
                } finally {
                    if (connectClient != null) {
                        connectClient.shutdown();
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;
                    if (curProcess - lastProcess > values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onCancelled() {
                Log.d("Yandex.java","downloadOperation onCancelled");
                // Cancelling through pause or cancel resets the retry counter, so a resumed
                // download gets the full retry budget again.
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Log.d("Yandex.java","downloadOperation onPostExecute result:" + result);
                if(DBG) {
                    Log.d("Yandex.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("Yandex.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // Cleared first so a later pause or cancel does not try to stop a finished
                // operation.
                task.downloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        // Success resets retries, reports 100% and moves the temporary file into
                        // place, recreating the destination folder if it has vanished.
                        task.taskInfo.setTryCounter(0);
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        File dstFile = new File(task.taskInfo.getDstPath());
                        File parentDstFile = dstFile.getParentFile();
                        if (!parentDstFile.exists()) {
                            if(task.getGroup().isExternalSdcard()) {
                                createExternalSdcardFolders(parentDstFile);
                            } else {
                                parentDstFile.mkdirs();
                            }
                        }
                        executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                    } else {
                        // Errors 5, 201 and 209 fail the task, delete the partial temporary file
                        // and drop the group; error 2 drops the group but leaves the file. Other
                        // codes are retried below.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
            				task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            File file = new File(task.taskInfo.getTmpPath());
                            boolean isSuccess = false;
                            if(task.getGroup().isExternalSdcard()){
                                DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getAbsolutePath());
                                isSuccess = docFile.delete();
                            } else {
                                isSuccess = file.delete();
                            }
                            if(DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if(isRemovedByErrorCode(errorCode) == 2){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
			                task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6,true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {
                            // Each failure adds one. With the network down, or after more than 100
                            // failures, the task fails and the failure is reported. Otherwise
                            // status 6 is set silently and resume is called for the current task's
                            // id. Example: the 101st failure in a row stops retrying.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) Log.d("Yandex.java","downloadOperation tryCounter:" + task.taskInfo.tryCounter
                                + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if (!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100) {
                                task.taskInfo.setErrorCode(errorCode);
			                    task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            }else{
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                        }
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
    /**
     * Moves a finished temporary file to its destination on mIOTaskExecutor. An existing
     * destination gets the next free name; rename is tried first, then copy and delete. Success
     * stores the file in the download cache and starts the next task; failure sets status 6 and
     * keeps the group.
     */
    private void executeMoveTask(final YandexIOTask task, final File oriFile, File dstFile) {
        AsyncTask<File, Void, Boolean> archDirTask = new AsyncTask<File, Void, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                if(destFile.exists()){
                    // getNextAvailableFileName is applied until a free name is found; the new name
                    // is also written into the matching requested FileObj so the request's file
                    // list shows the final name.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()){
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));

                    }
                    Log.d("Yandex.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj[] fileObjs =  task.taskInfo.getCopyfile();
                    if(fileObjs != null){
                        for(MsgObj.FileObj fileObj:fileObjs){
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG)Log.d("Yandex.java", "executeMoveTask equals");
                                fileObj.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(fileObjs);
                    }

                }
                // The final path is stored before the move, so the cache entry and later reports
                // use it.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean result = false;
                if (task.getGroup().isExternalSdcard()) {
                    com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile src = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    // On an external card renameTo changes only the name within the same folder;
                    // the temporary file already sits beside the destination.
                    result = src.renameTo(destFile.getName());
                } else {
                    result = oriFile.renameTo(destFile);
                }
                if(DBG)Log.d("Yandex.java", "executeMoveTask renameSuccess:" + result);
                if (!result) {
                    // Fallback when rename fails. Only a failed copy is an error (206); a failed
                    // delete of the temporary file is just logged.
                    boolean res = copyFile(oriFile, destFile, task.context,  task.getGroup().isExternalSdcard());
                    if (res) {
                        boolean isDelete = false;
                        try {
                            if (task.getGroup().isExternalSdcard()) {
                                com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile src = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = src.delete();
                            } else {
                                isDelete = oriFile.delete();
                            }
                            if(DBG)Log.d("Yandex.java", "executeMoveTask isDelete:" + isDelete);
                        } catch (Exception e) {
                        }
                        result = true;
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
                    Log.d("Yandex.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("Yandex.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("Yandex.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("Yandex.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null){
                        Log.d("Yandex.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("Yandex.java", "  errorCode   = " + errorCode);
                    Log.d("Yandex.java", "  errorString = " + errorString);
                    Log.d("Yandex.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("Yandex.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A task paused or cancelled during the move gets no report and starts nothing.
                if(!task.isCancel() && !task.isPause()) {
                    if(DBG)Log.d("Yandex.java", "executeMoveTask result:" + result);
                    if (result) {
                        // The cache entry records the destination, task id, remote path, size and
                        // modification time, matching the key that downLoadTask looks up.
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getSrcPath()
                                , task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                        task.taskInfo.setFileName(destFile.getName());
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        };

        archDirTask.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies a cached file to the task's destination with progress, after a free-space check. An
     * existing destination is never overwritten: the next free name is chosen and stored in the
     * task.
     */
    private void executeCopyTask(final YandexIOTask task, final String cachePath){
        task.copyOperation = new AsyncTask<Void, Long, Boolean>(){
            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                long needSapce = 0;
                if(srcFile != null){
                    // Size in KiB. Example: 5,000,000 bytes >> 10 is 4,882, which is compared with
                    // getAvailSpace for the destination path.
                    needSapce = (srcFile.length()) >> 10;
                }

                boolean rtCode = false;
                if( needSapce> getAvailSpace(task.context, task.taskInfo.dstPath)){
                    Log.e("Yandex.java", "executeCopyTask insufficient storage");
                    // Too little space fails with code 3 before anything is written.
                    errorCode = 3;
                    errorString ="insufficient storage";
                    return false;
                }
                if (dstFile.exists()) {
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()){
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("Yandex.java", "executeCopyTask dstFile.getName():" + dstFile.getName());
                    MsgObj.FileObj[] fileObjs =  task.taskInfo.getCopyfile();
                    if(fileObjs != null){
                        for(MsgObj.FileObj fileObj:fileObjs){
                            if(fileObj.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG)Log.d("Yandex.java", "executeCopyTask equals");
                                fileObj.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(fileObjs);
                    }
                }
                // The task's path and name now point at the chosen file, so progress reports and
                // the final state show it.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());
                DocumentFile dstDocFile = null;
                File dstFolder = dstFile.getParentFile();
                // On an external card the target DocumentFile is created first, with its folder if
                // needed. Errors here are only logged; a null dstDocFile then makes the copy below
                // fail with 999.
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!dstFolder.exists()) {
                            createExternalSdcardFolders(dstFolder);
                            com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile dstDF = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFolder.getAbsolutePath());
                            String currentMimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG)Log.d("Yandex.java", "executeCopyTask mimeType:" + currentMimeType);
                            dstDocFile = dstDF.createFile(currentMimeType, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            String currentMimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if(DBG)Log.d("Yandex.java", "executeCopyTask createFile mimeType:" + currentMimeType);
                            com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile dstDF = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFolder.getAbsolutePath());
                            dstDocFile = dstDF.createFile(currentMimeType, dstFile.getName());
                        } else {
                           dstDocFile= SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }
                        if(DBG)Log.d("Yandex.java", "executeCopyTask docFile.getName():" + dstDocFile.getName() +
                                ", dstFile.getName():" + dstFile.getName());
                        // The provider may have changed the name; the actual one becomes the
                        // destination path and is saved.
                        if (!dstDocFile.getName().equals(dstFile.getName())) {//modify name
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator+dstDocFile.getName());
                            Log.d("Yandex.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("Yandex.java", "executeCopyTask Exception:"+ e.toString());
                    }

                } else {
                    dstFolder.mkdirs();
                }
                BufferedInputStream srcBuff = null;
                BufferedOutputStream dstBuff = null;
                ParcelFileDescriptor pFD = null;
                try {
                    srcBuff = new BufferedInputStream(new FileInputStream(srcFile));
                    if (task.getGroup().isExternalSdcard()) {//external sdcard
                        // "rwt" opens the document for writing and truncates it, so older contents
                        // are replaced.
                        pFD = task.context.getContentResolver().openFileDescriptor(dstDocFile.getUri(), "rwt");
                        dstBuff = new BufferedOutputStream(new FileOutputStream(pFD.getFileDescriptor()));
                    } else {
                        dstBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }
                    // Copies in 32 KiB chunks and publishes the running total and the source
                    // length after each chunk; a cancel ends the loop early.
                    byte[] buff = new byte[32 * 1024];
                    long total = 0;
                    long max = srcFile.length();
                    int len = 0;
                    while ((len = srcBuff.read(buff)) != -1) {
                        if (isCancelled()) {
                            break;
                        }

                        dstBuff.write(buff, 0, len);
                        total += len;

                        publishProgress(total, max);
                    }
                    dstBuff.flush();
                    rtCode = true;
                } catch (FileNotFoundException e) {
                    Log.e("Yandex.java", e.toString());
                    rtCode = false;
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("Yandex.java", e.toString());
                    rtCode = false;
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e2) {
                    Log.e("Yandex.java", e2.toString());
                    rtCode = false;
                    errorCode = 999;
                    errorString = e2.getMessage();
                } finally {
                    try {
                        if (srcBuff != null) {
                            srcBuff.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (dstBuff != null) {
                            dstBuff.close();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (pFD != null) {
                            pFD.close();
                        }
                    } catch (Exception e) {
                    }
                }
                return rtCode;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = values[0];
                    task.taskInfo.progress = curProcess;
                    // Same throttle as downloads: report when progress has grown by more than 1%
                    // of the length or 512 KiB.
                    if ((curProcess - lastProcess) > (values[1] * 0.01) || (curProcess - lastProcess) > (512 * 1024)) {
                        sendOnTaskProcess(task.taskInfo, values[1],curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG)Log.d("Yandex.java", "----- [executeCopyTask] onPostExecute start ------");
                if(DBG)Log.d("Yandex.java", "  fileName = "   + task.taskInfo.getFileName());
                if(DBG)Log.d("Yandex.java", "  status = "     + task.taskInfo.getStatus());
                if(DBG)Log.d("Yandex.java", "  cachePath = "  + cachePath);
                if(DBG)Log.d("Yandex.java", "  dstFilePath = "+ task.taskInfo.getDstPath());
                if(DBG)Log.d("Yandex.java", "----- [executeCopyTask] onPostExecute end ------");

                task.copyOperation = null;

                if (!task.isCancel() && !task.isPause()) {
                    // A failed copy sets status 6 but keeps the group and does not start another
                    // task.
                    if (result) {
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size,task.taskInfo.size);
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }

            }
        };

        task.copyOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * When the network returns, restarts a current task that is not cancelled, paused, running or
     * waiting for permission. The retry counter is reset, so a download gets 100 fresh retries,
     * and no toast is shown.
     */
    @Override
    void onNetworkConnection() {//try to execute current task when network is restored
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if(mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() &&
                        !mCurTask.isRunning() &&  !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }

    /**
     * Exact, case-sensitive comparison of the name against each device account.
     */
    private boolean isContainsAccountName(Account[] accounts, String accountName) {
        for (int i = 0; i < accounts.length; i++) {
            if (accountName.equals(accounts[i].name) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes queued groups whose account is gone. With no account of this type every group is
     * removed and the current task is cancelled. Otherwise only groups with an unknown account
     * name go, and the next task starts only if the current one belonged to one of them. Each
     * removed group is reported as cancelled (state 2); exceptions are only logged.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context){
        try {
            Account [] yAccount = AccountManager.get(context).getAccountsByType("com.teltario.account.ydcloud");
            int sizeTaskInfoGroup = mTaskInfoGroupsList.size();
            int sizeOnlyWifiGroups = mOnlyWifiGroupsList.size();
            boolean bFound = false;
            if ( yAccount.length == 0 ) {
                if ( sizeTaskInfoGroup > 0 || sizeOnlyWifiGroups > 0 ) {
                    // Cancelling a download also deletes its temporary file.
                    if ( mCurTask != null ) {
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempfile.delete();
                            if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                        }
                    }
                    if ( sizeTaskInfoGroup > 0 ) {
                        // Walks backwards so removing entry i leaves the unvisited lower indexes
                        // where they were.
                        for (int i = sizeTaskInfoGroup - 1; i >= 0; i--) {
                            TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            sendOnTaskStateChanged( curGroup.currentTask(), 2);
                            removeGroup( (YandexTaskInfoGroup)curGroup);
                        }
                    }

                    if ( sizeOnlyWifiGroups > 0 ) {
                        for (int i = sizeOnlyWifiGroups - 1; i >= 0; i--) {
                            TaskInfoGroup curGroupWifi = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged( curGroupWifi.currentTask(), 2);
                            removeGroup( (YandexTaskInfoGroup)curGroupWifi);
                        }
                    }

                }
            }
            else {
                if ( sizeTaskInfoGroup > 0 ) {
                    for (int i = sizeTaskInfoGroup - 1; i >= 0; i--) {
                        YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                        String taskAccountName = curGroup.getAccountName();
                        if ( isContainsAccountName(yAccount, taskAccountName) ) {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:" + taskAccountName);
                        } else {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + taskAccountName);
                            // Only a current task on the removed account is cancelled; other
                            // groups are simply removed.
                            if ( ( mCurTask == null ) ||
                                        (!( mCurTask.getGroup().getAccountName().equals(taskAccountName) )) ) {
                            }
                            else {
                                bFound = true;
                                if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempfile.delete();
                                    if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                }
                            }                            
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }

                if ( sizeOnlyWifiGroups > 0 ) {
                    for (int i = sizeOnlyWifiGroups - 1; i >= 0; i--) {
                        YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        String taskAccountName = curGroup.getAccountName();
                        if ( isContainsAccountName(yAccount, taskAccountName) ) {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount contains accountName:" + taskAccountName);
                        } else {
                            if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + taskAccountName);
                            if ( ( mCurTask == null ) ||
                                        (!( mCurTask.getGroup().getAccountName().equals(taskAccountName) )) ) {
                            }
                            else {
                                bFound = true;
                                if (DBG) Log.d("Yandex.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempfile.delete();
                                    if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                }
                            }                            
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
                // After the current task's group was removed, the head of the regular list, or
                // else of the Wi-Fi-only list, becomes current and runs unless paused.
                if (bFound) {
                    YandexTaskInfoGroup newGroup = null;
                    if (mTaskInfoGroupsList.size() > 0) {
                        newGroup = mTaskInfoGroupsList.get(0);
                    } else if (mOnlyWifiGroupsList.size() > 0) {
                        newGroup = mOnlyWifiGroupsList.get(0);
                    }
                    if (newGroup != null) {
                        mCurTask = new YandexIOTask( newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                        if ( !mCurTask.isPause() ) {
                            executeTask( mCurTask, false);
                        }
                    } else {
                        mCurTask = null;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e("Yandex.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Drops groups whose local side is on a removed card: the destination of a download or the
     * source of an upload, checked on each group's current task by isRemoveGroup. Each dropped
     * group is reported as cancelled. If the current task's group was dropped, the head of the
     * regular list, or else the Wi-Fi-only list, runs next.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if (DBG) Log.d("Yandex.java", "----- [onSdcardRemoved] start ------");
        if (DBG) Log.d("Yandex.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        boolean bFound = false;
        if (DBG) {
            if( mCurTask != null) {
                Log.d("Yandex.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }
            else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        
        // Search in task list queue
        if ( mTaskInfoGroupsList.size() > 0 ) {
            // Walks backwards so removals do not shift the entries still to visit.
            for ( int i = mTaskInfoGroupsList.size() - 1; i >= 0; i-- ) {
                YandexTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath ;
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    // If the tasks in group is executed by task, delete task.
                    // Otherwise, just delete group.
                    if (( mCurTask == null ) || (!( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ))) {
                    }
                    else {
                        if (DBG) Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        bFound = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempfile.delete();
                            if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                        }
                    }
                    
                    sendOnTaskStateChanged( curGroup.currentTask(), 2);
                    removeGroup( curGroup);
                } 
                else {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if ( mOnlyWifiGroupsList.size() > 0 ) {
            for ( int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i-- ) {
                YandexTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath ;
                if (curGroup.currentTask().getTaskType() == 0)
                    destPath = curGroup.currentTask().dstPath;
                else
                    destPath = curGroup.currentTask().srcPath;
                if (isRemoveGroup(mRemovedSdcardList, destPath)) {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
                    // If the tasks in group is executed by task, delete task.
                    // Otherwise, just delete group.
                    if ( ( mCurTask == null ) || (!( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) )) ) {
                    }
                    else {
                        if (DBG) Log.d("Yandex.java", "onSdcardRemoved remove mCurTask");
                        bFound = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = tempfile.delete();
                            if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                        }
                    }

                    sendOnTaskStateChanged( curGroup.currentTask(), 2);
                    removeGroup( curGroup);
                } 
                else {
                    if (DBG) Log.d("Yandex.java", "onSdcardRemoved not contains destPath:" + destPath);
                }
            }
        }

        if (DBG)Log.d("Yandex.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
           "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + bFound);
        // If current task is contained in removed group, start new task
        if (mTaskInfoGroupsList.size() > 0 ) {
            if (bFound) {
                YandexTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new YandexIOTask( newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG) Log.d("Yandex.java","  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("Yandex.java","  task status = " + mCurTask.taskInfo.getStatus());
                if ( !mCurTask.isPause() ) {
                    executeTask( mCurTask, false);
                }
            } else {
                if (DBG) Log.d("Yandex.java", "don't need to start new task!");
            }
        } 
        else if (mOnlyWifiGroupsList.size() > 0) {
            if (bFound) {
                YandexTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new YandexIOTask( newGroup.getContext(), (YandexTaskInfo) newGroup.currentTask());
                if (DBG) Log.d("Yandex.java","  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("Yandex.java","  task status = " + mCurTask.taskInfo.getStatus());
                if ( !mCurTask.isPause() ) {
                    executeTask( mCurTask, false);
                }
            } else {
                if (DBG) Log.d("Yandex.java", "don't need to start new task!");
            }
        } else {
            // With both lists empty the current task is cleared.
            mCurTask = null;
        }
        if (DBG) Log.d("Yandex.java", "----- [onSdcardRemoved] end ------");
    }
  
    /**
     * Cancels the group that contains taskId. The matching task is reported as cancelled (state 2)
     * and its whole group goes. For the current task's group the transfer is stopped, a download's
     * temporary file deleted and the next group started; any other group is just removed. Only the
     * first matching group is handled, regular list first.
     */
    @Override
    void cancel( String taskId) {

        if (DBG) Log.d("Yandex.java", "----- [cancel] start ------");
        if (DBG) Log.d("Yandex.java", "  taskId = " + taskId);
        if (DBG) {
            if(mCurTask != null){
                Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            }else{
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        boolean bFound = false;
        // Search in task list queue
        if ( mTaskInfoGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
            for ( int i = 0; i < mTaskInfoGroupsList.size(); i++ ) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for ( int j = 0; j < curGroup.getCount(); j++ ) {
                    if (DBG)Log.d("Yandex.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                    if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                    // Any task of a group can match, not only its current one.
                    if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                        if (DBG)Log.d("Yandex.java","cancel notify cancel action");
                        sendOnTaskStateChanged( curGroup.getChildAt(j), 2);

                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if (DBG)Log.d("Yandex.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                    // If the tasks in group is executed by task, delete task.
                    // Otherwise, just delete group.
                    if ( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ) {
                        if (DBG) Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                        // Cancel this task
                        if(mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = tempfile.delete();
                                if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                            }
                        }

                        // Remove from task group list and create a new task
                        removeGroupAndStartNewOne( (YandexTaskInfoGroup)curGroup);
                        // break leaves the group loop, so later groups are not searched.
                        break;
                    }
                    else {
                        if (DBG) Log.d("Yandex.java", "cancel removeGroup");
                        // Remove from task group list
                        removeGroup( (YandexTaskInfoGroup)curGroup);
                        break;
                    }
                } 
                else {
                    if (DBG)Log.d("Yandex.java","  bFound == false");
                }
            }
        }

        // The Wi-Fi-only list is searched only when no regular group matched.
        if ( !bFound ) { 
            if ( mOnlyWifiGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
                for ( int i = 0; i < mOnlyWifiGroupsList.size(); i++ ) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for ( int j = 0; j < curGroup.getCount(); j++ ) {
                        if (DBG)Log.d("Yandex.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                            if (DBG)Log.d("Yandex.java","cancel notify cancel action");
                            sendOnTaskStateChanged( curGroup.getChildAt(j), 2);

                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)Log.d("Yandex.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        // If the tasks in group is executed by task, delete task.
                        // Otherwise, just delete group.
                        if ( mCurTask.getGroup().getUuid().equals(curGroup.getUuid()) ) {
                            if (DBG) Log.d("Yandex.java", "cancel removeGroupAndStartNewOne");
                            // Cancel this task
                            if(mCurTask != null) {
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tempfile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tempfile.delete();
                                    if (DBG) Log.d("Yandex.java", "isSuccess:" + isSuccess);
                                }
                            }
    
                            // Remove from task group list and create a new task
                            removeGroupAndStartNewOne( (YandexTaskInfoGroup)curGroup);
                            break;
                        }
                        else {
                            if (DBG) Log.d("Yandex.java", "cancel removeGroup");
                            // Remove from task group list
                            removeGroup( (YandexTaskInfoGroup)curGroup);
                            break;
                        }
                    } 
                    else {
                        if (DBG)Log.d("Yandex.java","  bFound == false");
                    }
                }
            }
        }
        if (DBG) Log.d("Yandex.java", "----- [cancel] end ------");
    }
   
    /**
     * Pauses by task id. If it is the current task and not already paused, its work stops and
     * status 3 is reported. Otherwise the group holding the id is found and its current task, not
     * necessarily the matching one, gets status 3 silently and stays queued.
     */
    @Override
    void pause(String taskId) {

        if (DBG) Log.d("Yandex.java", "----- [pause] start ------");
        if (DBG) Log.d("Yandex.java", "  taskId = " + taskId);
        if (DBG) {
            if( mCurTask != null) {
                Log.d("Yandex.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("Yandex.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("Yandex.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("Yandex.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
            }
            else {
                Log.d("Yandex.java", "  mCurTask = null");
            }
        }
        
        if ( (mCurTask != null) && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause() ) {
            if (DBG) Log.d("Yandex.java", " @@ found @@ ");
            mCurTask.pause();
            // Callbacks still finishing for the old object see its paused status and exit, while a
            // later resume works on the fresh clone placed at the group's progress index.
            if( mCurTask.isDownLoadTask() ) {
                // Replace the paused task with a clone held by a new task
                YandexTaskInfo taskInfo = (YandexTaskInfo)mCurTask.taskInfo.clone();
                mCurTask.taskInfo.getGroup().replaceTask( mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new YandexIOTask( mCurTask.context, taskInfo);
            }
        } else {
            boolean bFound = false;
            // Search in task list queue
            if ( mTaskInfoGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
                for ( int i = 0; i < mTaskInfoGroupsList.size(); i++ ) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for ( int j = 0; j < curGroup.getCount(); j++ ) {
                        if (DBG)Log.d("Yandex.java","taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                        if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                        if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                            bFound = true;
                            break;
                        }
                    }
                    if (bFound) {
                        if (DBG)Log.d("Yandex.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                        // A throwaway wrapper only sets and stores the status of the group's
                        // current task; mCurTask is unchanged.
                        YandexIOTask mTask = new YandexIOTask( curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
                        mTask.setStatus( 3, false);
                        break;
                    } 
                    else {
                        if (DBG)Log.d("Yandex.java","  bFound == false  @@ not found @@ ");
                    }
                }
            }
            if ( !bFound ) { 
                if ( mOnlyWifiGroupsList.size() > 0  && taskId != null && taskId.length() > 0 ) {
                    for ( int i = 0; i < mOnlyWifiGroupsList.size(); i++ ) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        for ( int j = 0; j < curGroup.getCount(); j++ ) {
                            if (DBG)Log.d("Yandex.java","mOnlyWifiGroupsList taskId="+taskId+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                            if (DBG)Log.d("Yandex.java","taskid:"+curGroup.getChildAt(j).getTaskId()+" name:"+curGroup.getChildAt(j).getFileName());
                            if ( curGroup.getChildAt(j).getTaskId().equals(taskId) ) {
                                bFound = true;
                                break;
                            }
                        }
                        if (bFound) {
                            if (DBG)Log.d("Yandex.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                            YandexIOTask mTask = new YandexIOTask( curGroup.getContext(), (YandexTaskInfo) curGroup.currentTask());
                            mTask.setStatus( 3, false);
                            break;
                        } 
                        else {
                            if (DBG)Log.d("Yandex.java","  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }
        if (DBG) Log.d("Yandex.java", "----- [pause] end ------");
    }

	/**
	 * Resumes by task id. If it is the current task and neither cancelled nor running, it gets
	 * status 4, which is reported, and runs through executeTask with a toast. Otherwise the group
	 * holding the id has its current task set to 4 silently; it runs when that group reaches the
	 * head of a list.
	 */
	@Override
	void resume(String taskId) {
		if (DBG) {
			Log.d("Yandex.java", "----- [resume] start ------");
			Log.d("Yandex.java", "  taskId = " + taskId);
			if (null != mCurTask) {
				Log.d("Yandex.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
				Log.d("Yandex.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
				Log.d("Yandex.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
				Log.d("Yandex.java", "  mCurTask progress = " + mCurTask.taskInfo.getProgress());
			} else {
				Log.d("Yandex.java", "  mCurTask = null");
			}
		}

		// The download retry path also calls this for the current task after setting status 6
		// silently.
		boolean bIsResumeCurrTask = mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && ! mCurTask.isCancel() && ! mCurTask.isRunning();

		if (bIsResumeCurrTask) {
			mCurTask.resume();
			executeTask(mCurTask, true);
		} else {
			boolean bFound = false;
			TaskInfoGroup curGroup = null;

			if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					curGroup = mTaskInfoGroupsList.get(i);

					for (int j = 0; j < curGroup.getCount(); j++) {

						if (DBG) {
							Log.d("Yandex.java","taskId=" + taskId
									+ " curGroup.getCount():" + curGroup.getCount()
									+ " curGroup.getUuid:" + curGroup.getUuid());
						}
						if (DBG) {
							Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
									+ " name:" + curGroup.getChildAt(j).getFileName());
						}

						if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
							bFound = true;
							break;
						}
					}

					if (bFound) {
						if (DBG) {
							Log.d("Yandex.java"," bFound == true " + "mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());
						}
						YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
						// Status 4 is stored but not reported, and no transfer starts.
						mTask.setStatus(4,false);
						break;
					} else {
						if (DBG) {
							Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
						}
					}
				}
			}

			if (!bFound) {
				if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
					for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
						curGroup = mOnlyWifiGroupsList.get(i);

						for (int j = 0; j < curGroup.getCount(); j++) {

							if (DBG) {
								Log.d("Yandex.java","mOnlyWifiGroupsList taskId=" + taskId
										+ " curGroup.getCount():" + curGroup.getCount()
										+ " curGroup.getUuid:" + curGroup.getUuid());
							}

							if (DBG) {
								Log.d("Yandex.java", "taskid:" + curGroup.getChildAt(j).getTaskId()
										+ " name:" + curGroup.getChildAt(j).getFileName());
							}

							if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
								bFound = true;
								break;
							}
						}

						if (bFound) {
							if (DBG) {
								Log.d("Yandex.java"," bFound == true " + "mCurTask.getGroup().getUuid():"+ mCurTask.getGroup().getUuid());
							}
							YandexIOTask mTask = new YandexIOTask(curGroup.getContext(),(YandexTaskInfo)curGroup.currentTask());
							mTask.setStatus(4,false);
							break;
						} else {
							if (DBG) {
								Log.d("Yandex.java", "  bFound == false  @@ not found @@ ");
							}
						}
					}
				}
			}
		}

		if (DBG) {
			Log.d("Yandex.java", "----- [resume] end ------");
		}
	}

	/**
	 * Writes the task's current status to its row; newStatus is only logged. For paused (3) or
	 * failed (6) tasks the progress and upload url are saved too, which is what a reload reads
	 * back. setStatus runs it on mAddTaskExecutor.
	 */
	private void updateTaskStatus(YandexIOTask task, int newStatus) {
		if (mDBProvider != null) {
			String selection = "(task_id = ?)";
			String[] selectionArgs = { task.taskInfo.getTaskId() };

			ContentValues values = new ContentValues();
			values.put("task_state", task.taskInfo.status);
			if (DBG) {
				Log.d("Yandex.java", "updateTaskStatus task.taskInfo.status:" + task.taskInfo.status);
			}

			if (task.taskInfo.status == 6
					|| task.taskInfo.status == 3) {
				if (DBG) {
					Log.d("Yandex.java", "updateTaskStatus task.taskInfo.progress:" + task.taskInfo.progress);
				}

				values.put("task_progress", task.taskInfo.progress);
				values.put("task_upload_url", task.taskInfo.uploadUrl);
			}

			int d = mDBProvider.update("yandex_resume_table", values, selection, selectionArgs);
			if (d == 0) {
				Log.e("Yandex.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
			}
		}
	}

	/**
	 * Saves the task's current tmpPath to its row on mAddTaskExecutor after a storage provider
	 * renamed the temporary file.
	 */
	private void updateTaskInfo(final YandexIOTask task) {

		mAddTaskExecutor.execute (new Runnable() {
			public void run() {
				if (mDBProvider != null) {
					String selection = "(task_id = ?)";
					String[] selectionArgs = { task.taskInfo.getTaskId() };

					ContentValues values = new ContentValues();
					values.put("file_tmp_path", task.taskInfo.tmpPath);

					int d = mDBProvider.update("yandex_resume_table", values, selection, selectionArgs);

					if (d == 0) {
						Log.e("Yandex.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
					}
				}
			}});
	}

	/**
	 * Inserts the group row, or updates it if a row with this uuid exists. The fields are those
	 * readTaskGroupFromDB reads back by column position.
	 */
	private void writeGroupToDB(final YandexTaskInfoGroup group) {

		if (DBG) {
			Log.d("Yandex.java", "---- writeGroupToDB() start ----");
		}

		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { group.getUuid() };

			Cursor cur = mDBProvider.query("yandex_task_group_table", ConstantValue.COLS_YANDEX_TASK_GROUP, selection, selectionArgs, null, null, null);
			boolean hasExit = false;

			// The cursor only tells whether the uuid exists and is closed before writing.
			if (cur != null) {
				if (cur.moveToNext()) {
					hasExit = true;
				}

				if (cur != null) {
					cur.close();
				}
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

			if (DBG) {
				Log.d("Yandex.java", "  group.getId()    =" + group.getUuid());
				Log.d("Yandex.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
				Log.d("Yandex.java", "  group.getAppName() =" + group.getAppName());
				Log.d("Yandex.java", "  group.getAppType() =" + group.getAppType());
				Log.d("Yandex.java", "  group.getNetType() =" + group.getNetType());
				Log.d("Yandex.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

			}
			if (!hasExit) {
				long l = mDBProvider.insert("yandex_task_group_table", values);
				if (l < 0) {
					Log.e("Yandex.java", "writeGroupToDB, insert db fail");
					return;
				}
			} else {
				int d = mDBProvider.update("yandex_task_group_table", values, selection, selectionArgs);
				if (d == 0) {
					Log.e("Yandex.java", "writeGroupToDB, update db fail");
					return;
				}
			}
		}

		if (DBG) {
			Log.d("Yandex.java", "---- writeGroupToDB() end ----");
		}
	}

	private void writeTaskToDB(final YandexTaskInfoGroup group) {
		if (mDBProvider != null) {
			// One writable database serves all inserts; on the first failed insert the method
			// returns, leaving the rows already inserted.
			SQLiteDatabase db = mDBProvider.getWritableDatabase();
			if (db != null) {
				for (int i = 0; i < group.getCount(); i++) {
					YandexTaskInfo taskInfo = ((YandexTaskInfo) group.getChildAt(i));
					ContentValues values = new ContentValues();

					values.put("task_id", taskInfo.taskId);
					values.put("task_state", taskInfo.status);
					values.put("task_type", taskInfo.taskType);
					// Booleans are stored as 1 or 0.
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
					values.put("task_upload_url", taskInfo.uploadUrl);

					values.put("file_dst_path", taskInfo.dstPath);

					long l = mDBProvider.insert(db, "yandex_resume_table", values);
					if (l < 0) {
						Log.e("Yandex.java", "insert db fail");
						return;
					}
				}
			}
		}
	}

	/**
	 * Deletes a group row by its row id; used for invalid rows whose uuid may be missing.
	 */
	private void removeGroupFomeDbByID(int groupID) {
		if (DBG) {
			Log.d("Yandex.java", "removeGroupFomeDbByID for " + groupID);
		}

		if (mDBProvider != null) {
			String selection = "(_id = ?)";
			String[] selectionArgs = { "" + groupID };

			int lines = mDBProvider.delete("yandex_task_group_table", selection, selectionArgs);
			if (DBG) {
				Log.d("Yandex.java", "removeGroupFomeDbByID lines = " + lines);
			}
		}
	}

	/**
	 * Deletes the group row with this uuid; its task rows are removed separately by
	 * removeTaskByGroupUUId.
	 */
	private void removeGroupFomeDbByUUID(String uuid) {
		if (DBG) {
			Log.d("Yandex.java", "removeGroupFomeDbByUUID for " + uuid);
		}

		if (mDBProvider != null) {
			String selection = "(group_uuid = ?)";
			String[] selectionArgs = { uuid };

			int lines = mDBProvider.delete("yandex_task_group_table", selection, selectionArgs);
			if (DBG) {
				Log.d("Yandex.java", "removeGroupFomeDbByUUID lines = " + lines);
			}
		}
	}

	/**
	 * Deletes every task row that belongs to the group.
	 */
	private void removeTaskByGroupUUId(String uuid) {
		if (DBG) {
			Log.d("Yandex.java", "removeTaskByGroupId for " + uuid);
		}

		if (mDBProvider != null) {
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = { uuid };

			int lines = mDBProvider.delete("yandex_resume_table", selection, selectionArgs);
			if (DBG) {
				Log.d("Yandex.java", "removeTaskByGroupId lines = " + lines);
			}
		}
	}

	/**
	 * Rebuilds saved groups with their tasks. A row without uuid or token, or with no tasks left
	 * after readTaskFromDB, is invalid; it is collected and deleted with its task rows after the
	 * cursor is closed. Columns are read by position, so the order of
	 * ConstantValue.COLS_YANDEX_TASK_GROUP must not change.
	 */
	private ArrayList<YandexTaskInfoGroup> readTaskGroupFromDB(Context context) {
		ArrayList<YandexTaskInfoGroup> taskInfoGroups = new ArrayList<YandexTaskInfoGroup>();

		if (mDBProvider != null) {
			Cursor cur = mDBProvider.query("yandex_task_group_table", ConstantValue.COLS_YANDEX_TASK_GROUP, null, null, null, null, null);
			YandexTaskInfoGroup newGroup;
			ArrayList<Integer> invalidGroups 	= new ArrayList<Integer>();
			ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();

			if (cur != null) {
				while (cur.moveToNext()) {
					int id 				= cur.getInt(0);
					String uuid         = cur.getString(1);
					String token        = cur.getString(2);
					long totalFileSize  = cur.getLong(3);

					String appName      = cur.getString(4);
					int appType         = cur.getInt(5);
					int netType         = cur.getInt(6);
					String accountName  = cur.getString(7);
					boolean isExternalSdcard = cur.getInt(8) == 1 ? true : false;

					// group is valid only with a uuid and a token
					if (null != uuid && uuid.length() != 0 && null != token && token.length() != 0) {
						// The stored uuid is reused, so task rows linked by task_group_uuid still
						// match the group.
						newGroup = new YandexTaskInfoGroup(context, uuid, token);

						newGroup.setTotalFileSize(totalFileSize);
						newGroup.setAppName(appName);
						newGroup.setAppType(appType);
						newGroup.setNetType(netType);
						newGroup.setAccountName(accountName);
						newGroup.setExternalSdcard(isExternalSdcard);

						// read group task
						readTaskFromDB(newGroup);

						if (newGroup.getCount() > 0) {
							taskInfoGroups.add(newGroup);
						} else {
							invalidGroups.add(id);
							invalidGroupsUUIDs.add(uuid);
							Log.e("Yandex.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
						}
					} else {
						Log.e("Yandex.java", "readTaskGroupFromDB(), invalid group");
						invalidGroups.add(id);
						invalidGroupsUUIDs.add(uuid);
					}
				}
			}

			if (cur != null) {
				cur.close();
			}

			if (DBG) {
				Log.d("Yandex.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroups.size());
			}
			// Deletes only after the cursor loop, so rows are not removed while being read.
			if (invalidGroups.size() > 0) {
				for (int i = 0; i < invalidGroups.size(); i++) {
					int id = invalidGroups.get(i);
					String uuid = invalidGroupsUUIDs.get(i);
					if (DBG) {
						Log.d("Yandex.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
					}
					removeGroupFomeDbByID(id);
					if (uuid != null && uuid.length() > 0) {
						removeTaskByGroupUUId(uuid);
					}
				}
			}
		}

		return taskInfoGroups;
	}

	/**
	 * Loads a group's tasks in query order and derives its progress from finished tasks. Example:
	 * statuses 5, 5, 1, 0 with file sizes 10, 20, 30, 40 give progress index 2 and progress size
	 * 30. A status of 2 in any row empties the group, which makes readTaskGroupFromDB delete it.
	 */
	private void readTaskFromDB(YandexTaskInfoGroup group) {
		if (mDBProvider != null && group != null 
		        && group.getUuid() != null && group.getUuid().length() > 0) {
			// only read the tasks of this group
			String selection = "(task_group_uuid = ?)";
			String[] selectionArgs = {group.getUuid()};
			Cursor cur = mDBProvider.query("yandex_resume_table", ConstantValue.COLS_YANDEX, selection, selectionArgs, null, null, null);

			if (cur != null) {
				YandexTaskInfo taskInfo;
				boolean isDir;
				int progressIndex = 0;
				long progressSize = 0;

				while (cur.moveToNext()) {
					// Columns by position in ConstantValue.COLS_YANDEX: 1 task id, 2 state, 3
					// type, 4 folder flag, 5 to 11 paths, size, name and file id, 13 message id,
					// 14 progress, 15 upload url.
					int tasktype = cur.getInt(3);

					taskInfo = new YandexTaskInfo(tasktype, group);
					taskInfo.taskId 	= cur.getString(1);
					taskInfo.status 	= cur.getInt(2);
					isDir 				= cur.getInt(4) != 0;
					taskInfo.isDirectory = isDir;

					taskInfo.srcPath 	= cur.getString(5);
					taskInfo.tmpPath 	= cur.getString(6);
					taskInfo.parentPath = cur.getString(7);
					taskInfo.dstPath 	= cur.getString(8);
					taskInfo.size 		= cur.getLong(9);
					taskInfo.fileName 	= cur.getString(10);
					taskInfo.fileId 	= cur.getString(11);

					taskInfo.msgId      = cur.getString(13);
					taskInfo.progress	= cur.getLong(14);
					taskInfo.uploadUrl  = cur.getString(15);


					if (DBG) {
						Log.d("Yandex.java", "----- [readTaskFromDB]  start ------");
						Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
						Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
						Log.d("Yandex.java", "----- [readTaskFromDB]  end ------");
					}

					if (taskInfo.status == 2) {
						if (DBG) {
							Log.w("Yandex.java", "group is canceled");
						}

						group.removeAll();
						cur.close();
						return;
					}

					// count progress size
					if (taskInfo.status == 5) {
						// Every finished task counts, wherever it sits in the query order, and
						// only files add to the size.
						progressIndex++;
						if (!taskInfo.isDirectory()) {
							progressSize += taskInfo.getSize();
						}
					}

					group.addTask(taskInfo);
				}

				if (group.getCount() > 0) {
					// set progress index and progress size
					group.setProgressIndex(progressIndex);
					group.setProgressSize(progressSize);
				}

				if (DBG) {
					Log.d("Yandex.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex()
							+ " ProgressSize=" + group.getProgressSize());
				}
			}

			if (cur != null) {
				cur.close();
			}
		}
	}  //for Add Task

    // Maps a Yandex client exception to a task error code; unmapped or null gives 999.
    private int transformErrorCode(Exception e) {
        // The instanceof chain is tested in order and the first match wins. Cancellations,
        // duplicate folders, not-modified, interruptions and sharing errors keep 999. No space
        // gives 3, limits 301, missing folder 103, precondition or range 5, not found 104, server
        // errors 205, media type 204, client setup or forbidden 203, user or authorization 2,
        // WebDAV I/O 206. Codes 2 and 5 make the failure paths drop the group.
        int status = 999;
        if (e == null) {
            return status;
        }

        if (e instanceof CancelledDownloadException) {
            Log.e("Yandex.java", "transformErrorCode CancelledDownloadException");
        } else if (e instanceof CancelledPropfindException) {
            Log.e("Yandex.java", "transformErrorCode CancelledPropfindException");
        } else if (e instanceof CancelledUploadingException) {
            Log.e("Yandex.java", "transformErrorCode CancelledUploadingException");
        } else if (e instanceof DownloadNoSpaceAvailableException) {
            status = 3;
            Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
        } else if (e instanceof DownloadNoSpaceAvailableException) {
            status = 3;
            Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
        } else if (e instanceof DuplicateFolderException) {
            Log.e("Yandex.java", "transformErrorCode DuplicateFolderException");
        } else if (e instanceof FileNotModifiedException) {
            Log.e("Yandex.java", "transformErrorCode FileNotModifiedException");
        } else if (e instanceof FilesLimitExceededServerException) {
            Log.e("Yandex.java", "transformErrorCode FilesLimitExceededServerException");
            status = 301;
        } else if (e instanceof FileTooBigServerException) {
            Log.e("Yandex.java", "transformErrorCode FileTooBigServerException");
            status = 301;
        } else if (e instanceof InsufficientStorageException) {
            status = 3;
            Log.e("Yandex.java", "transformErrorCode InsufficientStorageException");
        } else if (e instanceof IntermediateFolderNotExistException) {
            Log.e("Yandex.java", "transformErrorCode IntermediateFolderNotExistException");
            status = 103;
        } else if (e instanceof PreconditionFailedException) {
            Log.e("Yandex.java", "transformErrorCode PreconditionFailedException");
            status = 5;
        } else if (e instanceof RangeNotSatisfiableException) {
            Log.e("Yandex.java", "transformErrorCode RangeNotSatisfiableException");
            status = 5;
        } else if (e instanceof RemoteFileNotFoundException) {
            Log.e("Yandex.java", "transformErrorCode RemoteFileNotFoundException");
            status = 104;
        } else if (e instanceof RequestInterruptedException) {
            Log.e("Yandex.java", "transformErrorCode RequestInterruptedException");
        } else if (e instanceof ServerException) {
            Log.e("Yandex.java", "transformErrorCode ServerException");
            status = 205;
        } else if (e instanceof ServerWebdavException) {
            Log.e("Yandex.java", "transformErrorCode ServerWebdavException");
            status = 205;
        } else if (e instanceof ServiceUnavailableWebdavException) {
            Log.e("Yandex.java", "transformErrorCode ServiceUnavailableWebdavException");
            status = 205;
        } else if (e instanceof SharingException) {
            Log.e("Yandex.java", "transformErrorCode SharingException");
        } else if (e instanceof UnknownServerWebdavException) {
            Log.e("Yandex.java", "transformErrorCode UnknownServerWebdavException");
            status = 205;
        } else if (e instanceof UnsupportedMediaTypeException) {
            Log.e("Yandex.java", "transformErrorCode UnsupportedMediaTypeException");
            status = 204;
        } else if (e instanceof WebdavClientInitException) {
            Log.e("Yandex.java", "transformErrorCode WebdavClientInitException");
            status = 203;
        } else if (e instanceof WebdavFileNotFoundException) {
            Log.e("Yandex.java", "transformErrorCode WebdavFileNotFoundException");
            status = 104;
        } else if (e instanceof WebdavForbiddenException) {
            Log.e("Yandex.java", "transformErrorCode WebdavForbiddenException");
            status = 203;
        } else if (e instanceof WebdavInvalidUserException) {
            Log.e("Yandex.java", "transformErrorCode WebdavInvalidUserException");
            status = 2;
        } else if (e instanceof WebdavIOException) {
            Log.e("Yandex.java", "transformErrorCode WebdavIOException");
            status = 206;
        } else if (e instanceof WebdavNotAuthorizedException) {
            Log.e("Yandex.java", "transformErrorCode WebdavNotAuthorizedException");
            status = 2;
        } else if (e instanceof WebdavSharingForbiddenException) {
            Log.e("Yandex.java", "transformErrorCode WebdavSharingForbiddenException");
        } else if (e instanceof WebdavUserNotInitialized) {
            Log.e("Yandex.java", "transformErrorCode WebdavUserNotInitialized");
            status = 203;
        }
        return status;
    }


    /**
     * Pairs a task info with the AsyncTasks running for it, so pause and cancel can stop whichever
     * step is active. Status lives in taskInfo, so a new wrapper over the same info sees the same
     * status.
     */
    class YandexIOTask {
        Context context;
        YandexTaskInfo taskInfo;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;

        YandexIOTask(Context c, YandexTaskInfo info) {
            context = c;
            taskInfo = info;
        }

        public YandexTaskInfoGroup getGroup() { return (YandexTaskInfoGroup)taskInfo.getGroup(); }
        public String getGroupToken() { return getGroup().getToken(); }

        /**
         * Does nothing once the task is cancelled, so status 2 is final. A change is stored on
         * mAddTaskExecutor and reported if notify is true; setting the same status again reports
         * only a pause (3), so callers can re-announce it.
         */
        void setStatus(final int newState, boolean notify) {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] setStatus start ------");
                Log.d("Yandex.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  last status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  new  status = " + newState);
                Log.d("Yandex.java", "----- [YandexIOTask] setStatus end ------");
            }
            if (isCancel()) {
                return;
            }

            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);

                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(YandexIOTask.this, newState);
                    }
                });

                if (notify) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else {
                if (taskInfo.getStatus() == 3 && notify) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            }
        }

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
                Log.d("Yandex.java", "----- [YandexIOTask] cancel start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] cancel end ------");
            }

            // Stops each stored operation for the task's direction, but only while the task is
            // running; cancel(true) also interrupts the worker thread. The task is marked
            // cancelled either way.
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
                Log.d("Yandex.java", "----- [YandexIOTask] pause start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  progress = " + taskInfo.getProgress());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] pause end ------");
            }

            // Also pauses a task still in status 0. A task in any other state that is not running
            // is left as it is and nothing is reported.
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
                setStatus(3, true);
            }
        }

        void resume() {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] resume start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] resume end ------");
            }

            // Sets status 4 and reports it unless the task is cancelled; it starts no transfer
            // itself.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Adds the local parent path, which upload and updateDirectory use to link files to their
     * remote folders, and an upload url kept in the resume row.
     */
    final class YandexTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;

        private String uploadUrl = null;

        public YandexTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, Yandex.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Builds a new task of the same type in the same group and copies the listed fields.
         * Object fields such as msgObj, replyto, copyDir and copyfile are shared references, not
         * copies.
         */
        @Override
        protected Object clone() {
            YandexTaskInfo newTaskInfo = new YandexTaskInfo(getTaskType(), getGroup());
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
            newTaskInfo.uploadUrl = uploadUrl;

            return newTaskInfo;
        }
    }}
