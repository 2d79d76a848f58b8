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
import android.os.Messenger;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSStatusListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import android.content.ContentValues;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.os.ParcelFileDescriptor;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.SSLContext;
import org.apache.http.HttpResponse;
import java.io.BufferedInputStream;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Message ids whose add request was cancelled before its group was ready. download checks this
     * list before contacting the server, again after expanding the remote files, and in its
     * completion callback, where it also removes the id. The volatile keyword covers the field
     * reference only, not the list's contents.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * Created lazily by getBaiduPCSClient and shared by uploads and by remote file expansion. Each
     * user sets the access token from its own group just before making calls, so whichever token
     * was set last is the one in force. The network download fallback builds a separate client of
     * its own.
     */
    private BaiduPCSClient mBaiduPCSClient = null;

    /**
     * Queued groups whose net type is not 1. Element 0 is the group chosen whenever scheduling
     * starts from this list. A group stays here until it completes, is removed after an error, or
     * is cancelled.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    /**
     * Queued groups with net type 1, which may run only while Wi-Fi is connected. These are
     * consulted after the general list, except when the group that just ended was itself
     * Wi-Fi-only.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();

    /**
     * A single thread, so group building, database reads, status writes and group deletions run in
     * the order they are submitted. For example, a status update queued by setStatus is always
     * written before a later removeGroup deletes that group's rows.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * A single thread for every transfer AsyncTask, so a cache check, a network download, a move
     * and a copy never overlap, even when a second one is queued before the first ends.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * The one task the scheduler is driving. It is null once both lists are empty. It is replaced
     * by a new BaiDuPCSIOTask, never reset, each time another task starts or a paused download is
     * cloned in pause.
     */
    private BaiDuPCSIOTask  mCurTask;
    /**
     * Created once by initDb. Every database helper below does nothing while this is null, so
     * groups built before initDb runs live only in memory.
     */
    private DBProvider mDBProvider;
    private List<String> md5 = new ArrayList<String>();

    public BaiDuPCS() {
        super(false, false);
    }

    public int getCloudType() {
        return 7;
    }

    /**
     * Only records the message id. It does not stop a transfer that is already running. download
     * checks the list while it builds the group for that id, and drops the group if the id is
     * present.
     */
    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("BaiDuPCS.java", "addCancelList msgId:" + msgId);
        canceList.add(msgId);
    }

    /**
     * Looks for the task of a message id by comparing only the msgId of each group's current task,
     * general list first, then the Wi-Fi list. Returns null when no current task matches,
     * including when the id belongs to a child that is not yet its group's current task.
     */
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

    /**
     * Sends one unfinished-task callback per queued group, using the group's current task and its
     * in-memory progress. General groups go first, then Wi-Fi-only groups.
     */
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

    /**
     * Answers a status query with a snapshot of each queued group's current task. The reply goes
     * to the message's replyTo. Without a MsgObj it returns without any reply.
     */
    @Override
    void onQueryUnfinishTask(Context context, Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj)data.getParcelable("bundle_key_msgobj");

        if (msgObj == null) {
            Log.e("BaiDuPCS.java", "onQueryUnfinishTask msgObj == null");
            return;
        }

        int taskInfoLen = mTaskInfoGroupsList.size();
        int onlyWifiLen = mOnlyWifiGroupsList.size();
        int len = taskInfoLen + onlyWifiLen;
        if (len > 0) {
            if (DBG) Log.d("BaiDuPCS.java", "onQueryUnfinishTask len:" + len);
            // The array is sized from both list lengths read just above. General groups fill slots
            // 0 to n-1 and Wi-Fi-only groups follow: with 2 general groups and 1 Wi-Fi group they
            // land at 0, 1 and 2. With both lists empty the MsgObj is sent back without an
            // unfinished-task array.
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
        sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
    }

    /**
     * Only the current task is reported, with its stored progress. Nothing is sent when no task is
     * current.
     */
    @Override
    void onUpdateNotificationBar(Context context) {
        if (mCurTask != null) {
            if (DBG) Log.d("BaiDuPCS.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    /**
     * The first call creates the database provider and restores saved groups on the add executor.
     * Later calls only re-announce a paused current task: setStatus(3, true) on a task already in
     * status 3 resends the callback without writing the database again.
     */
    @Override
    void initDb(final Context context, Handler cfsMessenger) {
        if (mDBProvider != null) {
            if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                mCurTask.setStatus(3, true);
            }
            return;
        }

        // Created before the background read is queued, because readTaskGroupFromDB returns an
        // empty list while the provider is null.
        mDBProvider = new DBProvider(context);

        new AsyncTask<Void, Void, ArrayList<BaiDuPCSTaskInfoGroup>>() {
            @Override
            protected ArrayList<BaiDuPCSTaskInfoGroup> doInBackground(Void... params) {
                return readTaskGroupFromDB(context);
            }

            @Override
            protected void onPostExecute(ArrayList<BaiDuPCSTaskInfoGroup> result) {
                // Runs on the main thread. An empty or null result leaves the lists and mCurTask
                // as they were.
                if (result != null && result.size() > 0) {
                    Log.d("BaiDuPCS.java", "initDb before mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
                    // Both flags are read before the restored groups are merged in. Restored
                    // groups therefore start only when their list was empty. Otherwise they queue
                    // behind whatever is already there.
                    boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
                    boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
                    addToGroupList(result);
                    // Groups whose account is no longer on the device are dropped, and the current
                    // task is cancelled if it belongs to one of them, before the code picks what
                    // to start.
                    cancelAllTaskByLoginAccount(context);
                    Log.d("BaiDuPCS.java", "initDb after mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " bShouldRun:" + bShouldRun);
                    Log.d("BaiDuPCS.java", "initDb after mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // The general list is preferred. A restored task saved in status 3, which
                    // isPause tests, is not executed; its paused state is sent out again instead.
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
        // Keeps the database order within each list. This runs only from initDb's completion
        // callback, on the main thread.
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
     * A task group that also keeps the raw account string it was created with.
     * createBaiduPcsTokens parses that string as JSON to get the access token before each
     * transfer. The string is also saved as group_token, so restored groups can still sign their
     * requests.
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

	/**
	 * Checks the request on the calling thread and replies with an add-task error at the first
	 * check that fails. It then builds the upload group on the add executor and schedules it in
	 * onPostExecute. Each expanded local file or folder becomes one task of type 1, which the
	 * comment in executeTask marks as upload.
	 */
	@Override
	void upload(final Context context, Message message)
    {
    	Log.d("BaiDuPCS.java", "upload");
    	Bundle bundle = message.getData();
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj msgObj = bundle.getParcelable("bundle_key_msgobj");
		final Messenger replyto = message.replyTo;
		if (msgObj == null) {
			Log.e("BaiDuPCS.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
			return;
		}

		// The account object is cast to String. It is the text later handed to
		// createBaiduPcsTokens, not the bare token.
		final String token = (String) msgObj.getStorageObj().getAccount();
		if(token == null){
			Log.e("BaiDuPCS.java", "token == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
			return;
		}

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("BaiDuPCS.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
			return;
		}
		if (msgObj.getFileObjPath() == null) {
			Log.e("BaiDuPCS.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("BaiDuPCS.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}

		// Expanding local folders and writing the database are kept off the main thread. The
		// scheduling decision is made in onPostExecute, back on the main thread.
		AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup> addTask = new AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup>(){
			@Override
			protected BaiDuPCSTaskInfoGroup doInBackground(Void... params) {
				BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context, TaskInfoGroup.createGroupId(), token);
				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				if(DBG){
					Log.d("BaiDuPCS.java","upload appName:"+msgObj.getAppName()+", appType:"+newGroup.getAppType()+", isShowNotification:"+msgObj.isShowNotificationBar()+", netType:"+newGroup.getNetType());
				}

				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				String topDstDir = targetfile.getFullPath();
				if(DBG){
					Log.d("BaiDuPCS.java","topDstDir="+topDstDir);
				}

				String msgId = msgObj.getMsgId();
				ArrayList<File> allSubFiles;

				// The parent of the first expanded entry is taken as the top level. Only entries
				// directly inside it get the request's target folder as dstPath now.
				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
				allSubFiles = expandFilesInfo.expandfiles;
				// Deeper entries get their dstPath later, from updateDirectory, once the folder
				// above them has been created in the cloud.
				String topFileParentPath = allSubFiles.get(0).getParent();
				if(DBG){
					Log.d("BaiDuPCS.java","upload topFileParentPath:"+topFileParentPath);
				}

				for(File file:allSubFiles){
					BaiDuPCSTaskInfo taskInfo = new BaiDuPCSTaskInfo(1, newGroup);
					taskInfo.setFileName(file.getName());
					taskInfo.setSrcPath(file.getAbsolutePath());
					taskInfo.setDirectory(file.isDirectory());
					taskInfo.setParentPath(file.getParent());
					taskInfo.setMsgObj(msgObj);
					taskInfo.setCopyDir(targetfile);
					taskInfo.setCopyfile(copyFileObj);
					taskInfo.setMsgId(msgId);
					taskInfo.setReplyto(replyto);
					if(DBG){
						Log.d("BaiDuPCS.java", "upload taskInfo.getPath():"+file.getPath()+" getAbsolutePath:"+file.getAbsolutePath());
					}
					if(DBG){
						Log.d("BaiDuPCS.java", "upload taskInfo.getParentPath():"+taskInfo.getParentPath()+" topFileParentPath:"+topFileParentPath);
					}
					// For example, selecting /sdcard/Pics with target /backup gives the Pics task
					// the dstPath /backup. /sdcard/Pics/a.jpg gets no dstPath until the Pics
					// directory task succeeds.
					if(taskInfo.getParentPath().equals(topFileParentPath)){
						taskInfo.setDstPath(topDstDir);
					}
					// Only files record their length. The group's total size comes from
					// expandFilesInfo.totalSize instead.
					if(!file.isDirectory()){
						taskInfo.setSize(file.length());
					}
					if(DBG){
						Log.d("BaiDuPCS.java", "upload file.getName():"+file.getName()+" isdir:"+file.isDirectory()+" taskInfo.getDstPath():"+taskInfo.getDstPath());
					}
					// Upload tasks store the app cache directory as their temporary path.
					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
					newGroup.addTask(taskInfo);
				}
				// Only the first child's source path is checked for a removed SD card. An empty or
				// rejected group becomes null, and onPostExecute answers it with an empty-group
				// error.
				if(newGroup.getCount() > 0){
					if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).srcPath)){
						Log.e("BaiDuPCS.java", "upload, external sdcard is Removed!");
						newGroup = null;
					}else{
						// Task rows are inserted before the group row, all on this add-executor
						// thread, so both exist before onPostExecute can queue or start the group.
						newGroup.moveToFrist();
						newGroup.setTotalFileSize((long)expandFilesInfo.totalSize);
						writeTaskToDB(newGroup);
						writeGroupToDB(newGroup);
					}
				}else{
					newGroup = null;
				}
				return newGroup;
			}

			@Override
			protected void onPostExecute(BaiDuPCSTaskInfoGroup result) {
				if(result == null){
					Log.e("BaiDuPCS.java", "upload, result is null");
					sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
				}else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())){
					mAddTaskExecutor.execute(new Runnable(){
						@Override
						public void run(){
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
				}else{
					// Both queue sizes are read before the new group is added, so only a group
					// that arrives at an empty queue while no task runs starts a transfer here.
					// Later groups wait behind the running one.
					boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
					boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
					boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
					Log.d("BaiDuPCS.java", "upload bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					// net type 1: the group may only run on Wi-Fi
					if(result.getNetType() == 1){
						mOnlyWifiGroupsList.add(result);
					}else{
						mTaskInfoGroupsList.add(result);
					}
					if(bShouldRun && mTaskInfoGroupsList.size() > 0){
						mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo)result.currentTask());
						Log.d("BaiDuPCS.java", "upload !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
						if(!mCurTask.isPause()){
							executeUploadTask(mCurTask);
						}else {
							mCurTask.setStatus(3, true);
						}
					}else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0){
						mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo)result.currentTask());
						Log.d("BaiDuPCS.java", "upload !mCurTask.isPause():"+(!mCurTask.isPause())+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
						if(!mCurTask.isPause()){
					    	if(DownloadAndUploadManager.getInstance().isWifiConnected()){
					    		executeUploadTask(mCurTask);
					    	}else{
					    		DownloadAndUploadManager.getInstance().showToast();
					    	}
						}else {
							mCurTask.setStatus(3, true);
						}
					}else{
						Log.d("BaiDuPCS.java", "upload add new task");
						// The new group waits, and its current task is reported with state 7. An
						// errored current task gets another try with tryAgain true, which may show
						// the Wi-Fi toast. A paused current task has its paused state
						// re-announced.
						sendOnTaskStateChanged((BaiDuPCSTaskInfo)result.currentTask(), 7);
						if(mCurTask != null && mCurTask.taskInfo.isError()){
							executeTask(mCurTask, true);
						}else if(mCurTask != null && mCurTask.taskInfo.status == 3){
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		};
		addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Works out the remote path, checks the local source, then runs the upload as an AsyncTask on
     * the I/O executor. The completion callback moves on to the next task or ends the group.
     */
    private void executeUploadTask(final BaiDuPCSIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath;
        // Joins without a double slash: a dstPath of "/" and the file a.txt give "/a.txt", while a
        // dstPath of "/backup" gives "/backup/a.txt".
        if("/".equals(task.taskInfo.getDstPath())){
            desPath = task.taskInfo.getDstPath() + task.taskInfo.fileName;
        }else{
            desPath = task.taskInfo.getDstPath() + "/" + task.taskInfo.fileName;
        }

        if (DBG) Log.d("BaiDuPCS.java", "executeUploadTask desPath:"+desPath+", getSrcPath:" +task.taskInfo.getSrcPath()
                    + ",filename:" + task.taskInfo.getFileName());

        if (DBG) {     
            Log.d("BaiDuPCS.java", "desPath.length()=" + desPath.length());
            Log.d("BaiDuPCS.java", "file=" + file);
            Log.d("BaiDuPCS.java", "file.exists()=" + file.exists());
            Log.d("BaiDuPCS.java", "file.length()=" + file.length());
            Log.d("BaiDuPCS.java", "task.taskInfo.progress=" + task.taskInfo.progress);
        }

        // The source must exist and be at least as long as the recorded progress. For example, a
        // progress of 500 bytes against a file now 200 bytes long fails with error 104 and status
        // 6, and the whole group is dropped.
        if(desPath == null || desPath.length() == 0 || file == null || !file.exists() || (file.length() < task.taskInfo.progress)) {
            Log.e("BaiDuPCS.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.e("BaiDuPCS.java", "  desPath= " + desPath);
            Log.e("BaiDuPCS.java", "  file.exists() = " + file.exists());
            Log.e("BaiDuPCS.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        if (DBG) Log.d("BaiDuPCS.java", "before dest_Path:"+desPath);
        // A trailing dot is cut off the remote path, so "/backup/notes." becomes "/backup/notes".
        if(desPath.endsWith(".")) {
            desPath = desPath.substring(0, desPath.lastIndexOf("."));
        }
        if (DBG) Log.d("BaiDuPCS.java", "after dest_Path:"+desPath);
        final String destPath = desPath;

        // Only the state-changed callback with 2 is sent here, not setStatus, so the task's stored
        // status is not rewritten before its group rows are deleted.
        if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())){
            Log.e("BaiDuPCS.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // Status 1 is set and queued for the database before the upload work is queued on the I/O
        // executor.
        task.setStatus(1, true);
	
        // The fields belong to this one upload run. result starts false, so any path that does not
        // set it reports failure.
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>(){
            private int     errorCode;
            private String  errorString;
            private boolean result = false;
            private long curProcess = 0;
            private long lastProcess = 0;

            protected Boolean doInBackground(Void... params)  {
                try {
                	// The token is parsed again on every run from the group's account string, so a
                	// restored group uses the value saved with it.
                	String token = createBaiduPcsTokens(task.getGroupToken());
        		    if(token == null) {
        		    	errorCode = 4;
        		    	errorString = "TOKEN_IS_INVALIDATE";
        		        return result;
        		    }
                    mBaiduPCSClient = getBaiduPCSClient();
                    mBaiduPCSClient.setAccessToken(token);
                    if (mBaiduPCSClient != null) {
                        if(task.taskInfo.isDirectory) {
                            // A directory task only creates the folder under the remote root
                            // prefix and counts as done. onPostExecute then gives destPath to the
                            // children inside that folder.
                            mBaiduPCSClient.makeDir("/apps/asus" + destPath);
                            if (DBG) {
                                Log.d("BaiDuPCS.java", "task.taskInfo.isDirectory=" + task.taskInfo.isDirectory);
                                Log.d("BaiDuPCS.java", "mbRootPath=/apps/asus");
                                Log.d("BaiDuPCS.java", "task.taskInfo.dstPath=" + task.taskInfo.dstPath);
                                Log.d("BaiDuPCS.java", "task.taskInfo.parentPath=" + task.taskInfo.parentPath);
                                Log.d("BaiDuPCS.java", "task.taskInfo.copyDir=" + task.taskInfo.copyDir);
                            }
                            result = true;
                        } else {
                            BaiduPCSActionInfo.PCSQuotaResponse accountInfo = mBaiduPCSClient.quota();
                            // Shifting by 20 turns bytes into whole MiB, rounding down. For
                            // example, a 314,572,800-byte file is 300 MiB; with 2,147,483,648
                            // bytes total and 1,992,294,400 used, 148 MiB are free, so the upload
                            // stops with error code 3.
                            long totalSpace = accountInfo.total >> 20;
                            long usedSpace = accountInfo.used >> 20;
                            Log.d("BaiDuPCS.java", "account info totalSpace:"+totalSpace+"MB, used:"+usedSpace+"MB");
                            if((task.taskInfo.size >> 20) > totalSpace-usedSpace) {
                                Log.e("BaiDuPCS.java", "executeUploadTask directupload insufficient storage");
                                errorCode = 3;
                                errorString = "insufficient storage";
                                return false;
                            }

                            Log.d("BaiDuPCS.java", "task.taskInfo.getSrcPath()=" + task.taskInfo.getSrcPath() + "mbRootPath+destPath=/apps/asus"+destPath);
                            // The listener sends each SDK progress report through publishProgress.
                            // It also tells the SDK to stop once this AsyncTask is cancelled,
                            // leaving result false.
                            BaiduPCSStatusListener listener = new BaiduPCSStatusListener() {
                                @Override
                                public void onProgress(long bytes, long total) {
                                    Long vals[] = new Long[2];
                                    vals[0] = bytes;
                                    vals[1] = total;
                                    publishProgress(vals);
                                }
                                @Override
                                public long progressInterval() {
                                    return 1000;
                                }

                                @Override
                                public boolean toContinue() {
                                    if(isCancelled()) {
                                        result = false;
                                        return false;
                                    }
                                    return true;
                                }
                            };

                            BaiduPCSActionInfo.PCSFileInfoResponse response;
                            // The cut-off is 262,144 bytes. A 262,143-byte file goes through
                            // uploadFile, while a 262,144-byte file goes through
                            // cloudMatchAndUploadFile.
                            if(file.length() < 256 * 1024) { // files under 256K are uploaded directly, larger ones are matched on the cloud first
                            	if(file.length() == 0) {
                            		// empty files are not uploaded
                            		return true;
                            	}
                                response = mBaiduPCSClient.uploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + destPath, listener);
                            } else {
                                response = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + destPath, listener);
                            }

                            BaiduPCSActionInfo.PCSSimplefiedResponse responseCode = response.status;
                            Log.d("BaiDuPCS.java", "11 responseCode.errorCode=" + responseCode.errorCode);
                            Log.d("BaiDuPCS.java", "11 responseCode.message=" + responseCode.message);
                            // Any non-zero SDK error fails the task, except 31061. That one gets a
                            // single retry under a time-stamped name.
                            if (responseCode.errorCode != 0) {
                                // file exists on cloud.
                                if (responseCode.errorCode == 31061){
                                    if (DBG) Log.d("BaiDuPCS.java", "in executeUploadTask,file has existed on cloud,try to change name.");
                                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                    // Builds the retry name by putting the current time before the
                                    // last '.' of the file name, e.g. "/docs/a.txt" at 14:05:09 becomes
                                    // "/docs/a_140509.txt". A file name with no '.' gets the time
                                    // appended at its end.
                                    int dot = destPath.lastIndexOf('.');
                                    if (dot <= destPath.lastIndexOf('/')) dot = destPath.length();
                                    String newfilename = destPath.substring(0,dot) +"_"+ df.format(new Date()).replaceAll(":", "")+ destPath.substring(dot);
                                    if(DBG) Log.d("BaiDuPCS.java", "newfilename:/apps/asus" + newfilename);
                                    if(file.length() < 256 * 1024) {
                                        if(file.length() == 0) {
                                            return true;
                                        }
                                         responseCode = mBaiduPCSClient.uploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + newfilename, listener).status;
                                    } else {
                                         responseCode = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + newfilename, listener).status;
                                    }
                                    // A second 31061 on the renamed upload is also treated as
                                    // success. Any other non-zero code is mapped through
                                    // parseErrMsg.
                                    if (responseCode.errorCode != 0 && responseCode.errorCode != 31061) {
                                        Log.e("BaiDuPCS.java", "11  responseCode.errorCode:" + responseCode.errorCode );
                                        errorCode = parseErrMsg(responseCode.errorCode);
                                        errorString = responseCode.message;
                                        return false;
                                    }
                                    return true;
                                } else {
                                    Log.e("BaiDuPCS.java", "task.taskInfo.size == 0 upload fail!");
                                    errorCode = parseErrMsg(responseCode.errorCode);
                                    errorString = responseCode.message;
                                    return false;
                                }
                            }

                            result = true;
                        }
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "task.taskInfo.isDirectory=" + task.taskInfo.isDirectory);
                            Log.d("BaiDuPCS.java", "mbRootPath=/apps/asus");
                            Log.d("BaiDuPCS.java", "destPath=" + destPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.dstPath=" + task.taskInfo.dstPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.parentPath=" + task.taskInfo.parentPath);
                            Log.d("BaiDuPCS.java", "task.taskInfo.copyDir=" + task.taskInfo.copyDir);
                        }
                    }
                }  catch (FileNotFoundException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (JSONException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }
                return result;
            }
            
            // Only every step of more than 1% of the total, or more than 512 KiB, is reported. For
            // a 10,000,000-byte file that is about every 100,000 bytes; for 200,000,000 bytes the
            // 524,288-byte limit is reached first.
            protected void onProgressUpdate(Long... values) { 
                if(task.isCancel() || task.isPause()) return;            
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                if((curProcess - lastProcess > values[1] * 0.01) || (curProcess - lastProcess > 512*1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;  
                }                    
            }

            // AsyncTask calls onCancelled instead of this method once cancel(true) has run, so
            // this runs only for uploads that were not cancelled. Late results for a task already
            // set to cancel or pause are ignored.
            @Override
            protected void onPostExecute(Boolean result) {
            	if (DBG) {
              		Log.d("BaiDuPCS.java", "----- [uploadOperation] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  result =" + result);
            		Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
            		Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            		Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
            		Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
            		Log.d("BaiDuPCS.java", "  errorString = " + errorString);
            		Log.d("BaiDuPCS.java", "----- [uploadOperation] onPostExecute end ------");
            	}
                task.uploadOperation = null;
                if(task.isCancel() || task.isPause()) return;

                // On success the full size is reported, destPath is stored as the fileId, status 5
                // is set, folder children get their destination, and the next task starts.
                if (result){
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.taskInfo.setFileId(destPath);
                    task.setStatus(5, true);
                    if(task.taskInfo.isDirectory()) updateDirectory(task,destPath);
                    startNewTask(task);
                }else{
                    // Codes 0 and 2 from isRemovedByErrorCode end the group and start the next
                    // one. Any other code leaves the task in status 6 with its group still queued
                    // and nothing else started. For example, an IOException sets 206, which
                    // isRemovedByErrorCode maps to 1, so the group stays.
                    if(isRemovedByErrorCode(errorCode) == 0) {
                    	task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    }else if(isRemovedByErrorCode(errorCode) == 2) {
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
        }.executeOnExecutor(mIOTaskExecutor, new Void[]{});
    }
    
    /**
     * Returns null for a null or non-String account, for text that is not JSON, and for JSON
     * without the token key. Parse errors are only printed.
     */
    private String createBaiduPcsTokens(Object accountMsg) {
        if (accountMsg == null) {
            return null;
        }
        String accountMsgString = null;
        String token = null;
        if (accountMsg instanceof String) {
            try {
                accountMsgString = (String)accountMsg;
                JSONObject root = new JSONObject(accountMsgString);
                if (root != null) {
                    if (root.has("ASUS_BAIDUPCS_TOKEN")) {
                        token = (String)root.get("ASUS_BAIDUPCS_TOKEN");
                    }

                    if (token == null) { 
                        return null;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return token;
    }

	/**
	 * Moves to the next child of the same group and executes it with tryAgain true. Once the group
	 * has no next child, the whole group is removed and the scheduler moves on.
	 */
	private void startNewTask(BaiDuPCSIOTask task){
		if(task.getGroup().hasNext()) {
			BaiDuPCSTaskInfo info = (BaiDuPCSTaskInfo)task.taskInfo.getGroup().nextTask();
			mCurTask = new BaiDuPCSIOTask(task.context, info);
			executeTask(mCurTask, true);
		}else{
			removeGroupAndStartNewOne(task.getGroup());
		}
	}
	
    /**
     * Takes the group out of its list right away and queues deletion of its database rows on the
     * add executor, so status writes already queued for it run first. It never changes mCurTask;
     * callers do that themselves.
     */
    private void removeGroup(final BaiDuPCSTaskInfoGroup group){
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [removeGroup] start ------");
            Log.d("BaiDuPCS.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("BaiDuPCS.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():"+group.getNetType());
        }
        if (group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
      }
        });

        if (DBG) {
            Log.d("BaiDuPCS.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("BaiDuPCS.java", "----- [removeGroup] end ------");
        }
    }

    
    /**
     * Like removeGroup, but also picks and starts the next group. The new current task is built
     * from the first group in the preferred list and executed unless it is paused.
     */
    private void removeGroupAndStartNewOne(final BaiDuPCSTaskInfoGroup group){
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("BaiDuPCS.java", "  group.getId() = " + group.getUuid());
            Log.d("BaiDuPCS.java", "  group.getNetType() = " + group.getNetType());
        }
        
        if (group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        mAddTaskExecutor.execute(new Runnable() {
        @Override
        public void run() {
        	removeGroupFomeDbByUUID(group.getUuid());
        	removeTaskByGroupUUId(group.getUuid());
        }
        });
        
        if (DBG) Log.d("BaiDuPCS.java", "group.currentTask().isError():" + group.currentTask().isError());
        // The running task is cancelled only when it belongs to the removed group and that group's
        // current task reports an error.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) Log.d("BaiDuPCS.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        } 
        if (DBG) Log.d("BaiDuPCS.java", "mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        // When the group that ended was Wi-Fi-only, other Wi-Fi-only groups go first. Otherwise
        // general groups go first. With both lists empty, mCurTask becomes null.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0 ){
                BaiDuPCSTaskInfoGroup newTaskgroup = (BaiDuPCSTaskInfoGroup)mOnlyWifiGroupsList.get(0);
                mCurTask = new BaiDuPCSIOTask(newTaskgroup.getContext(), (BaiDuPCSTaskInfo)newTaskgroup.currentTask());
                if (DBG) Log.d("BaiDuPCS.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if(mTaskInfoGroupsList.size() > 0) {
                BaiDuPCSTaskInfoGroup newTaskgroup = (BaiDuPCSTaskInfoGroup)mTaskInfoGroupsList.get(0);
                mCurTask = new BaiDuPCSIOTask(newTaskgroup.getContext(), (BaiDuPCSTaskInfo)newTaskgroup.currentTask());
                if (DBG) Log.d("BaiDuPCS.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());            
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else { // For general data, firstly deal with non-wifi only 
            if(mTaskInfoGroupsList.size() > 0) {
                BaiDuPCSTaskInfoGroup newTaskgroup = (BaiDuPCSTaskInfoGroup)mTaskInfoGroupsList.get(0);
                mCurTask = new BaiDuPCSIOTask(newTaskgroup.getContext(), (BaiDuPCSTaskInfo)newTaskgroup.currentTask());
                if (DBG) Log.d("BaiDuPCS.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if( mOnlyWifiGroupsList.size() > 0 ) {
                BaiDuPCSTaskInfoGroup newTaskgroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new BaiDuPCSIOTask(newTaskgroup.getContext(), (BaiDuPCSTaskInfo)newTaskgroup.currentTask());
                if (DBG) Log.d("BaiDuPCS.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }     
        }
        if (DBG) Log.d("BaiDuPCS.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * Gives a finished folder's remote path to every later task in the group whose parentPath
     * equals the folder's local path. For example, the folder /sdcard/Pics uploaded as
     * /backup/Pics gives its child a.jpg the dstPath /backup/Pics, so a.jpg goes to
     * /backup/Pics/a.jpg.
     */
    private void updateDirectory(BaiDuPCSIOTask task, String fileId) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "updateDirectory fileId:" + fileId + " task.taskInfo.getSrcPath():" + task.taskInfo.getSrcPath());
        }
        int progressIndex = task.taskInfo.getGroup().getProgressIndex();
        // Only tasks after the current progress index are scanned, so this relies on a folder's
        // task coming before its contents in the group.
        for (int i = progressIndex + 1; i < task.getGroup().getCount(); i++) {
            BaiDuPCSTaskInfo baiDuPCSTaskInfo = (BaiDuPCSTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("BaiDuPCS.java", "item.taskInfo.getParentPath():" + baiDuPCSTaskInfo.getParentPath() + " getFileName:" + baiDuPCSTaskInfo.getFileName());
            }
            if (baiDuPCSTaskInfo.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "updateDirectory  task.taskInfo.getFileName():" + task.taskInfo.getFileName());
                }
                baiDuPCSTaskInfo.setDstPath(fileId);
                baiDuPCSTaskInfo.setFileId(fileId);
                // The new path is set in memory at once, and the database copy is written on the
                // add executor so a resumed group keeps it.
                this.mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(baiDuPCSTaskInfo, fileId);
                    }
                });
            }
        }
    }

    /**
     * Rewrites file_dst_path for one task row, keyed by task id. A zero update count is only
     * logged.
     */
    private void updateTaskDstPath(BaiDuPCSTaskInfo taskInfo, String filePath) {
        if (this.mDBProvider != null) {
            String where = "(task_id = ?)";
            String[] selectionArgs = {taskInfo.getTaskId()};
            ContentValues value = new ContentValues();
            value.put("file_dst_path", filePath);
            int result = this.mDBProvider.update("baidupcs_resume_table", value, where, selectionArgs);
            if (result == 0) {
                Log.e("BaiDuPCS.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + filePath);
            }
        }
    }

    /**
     * Sends the task down the upload or download path. A Wi-Fi-only task with no Wi-Fi does
     * nothing; with tryAgain true a toast is also shown. The task stays current until
     * onNetworkConnection or resume runs it again.
     */
    private void executeTask(BaiDuPCSIOTask task, boolean tryAgain) {
        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [executeTask] start ------");
            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.d("BaiDuPCS.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("BaiDuPCS.java", "  netType = " + task.getGroup().getNetType());
            Log.d("BaiDuPCS.java", "----- [executeTask] end ------");
        }
        try {
            // task type 1: upload, 0: download; net type 1: Wi-Fi only
            if (task.taskInfo.getTaskType() == 1) {
                // For Wi-Fi-only groups the connection is checked at every start, not only when
                // the group was queued.
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if (tryAgain) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
                else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else if (tryAgain) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                }
                else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up current metadata for each selected remote entry with a meta call, then expands
     * folders into one download task per file or folder, depth first.
     */
    public ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient api, MsgObj.FileObj[] copyFileObj, String rootDst, BaiDuPCSTaskInfoGroup taskInfoGroup) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "expandFiles");
        }
        ArrayList<BaiDuPCSTaskInfo> taskGroup = new ArrayList();
        ArrayList<MsgObj.FileObj> fileObjList = new ArrayList();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            MsgObj.FileObj fileObjInfo = getFileInfo(api, fileObj);
            fileObjList.add(fileObjInfo);
        }
        return expandFiles(api, fileObjList, taskGroup, rootDst, taskInfoGroup);
    }

    /**
     * Each entry's task is added before the tasks of its children. A folder therefore comes ahead
     * of its contents, so downLoadTask can create the folder before any file inside it runs.
     */
    private ArrayList<BaiDuPCSTaskInfo> expandFiles(BaiduPCSClient api, ArrayList<MsgObj.FileObj> copyFileObj, ArrayList<BaiDuPCSTaskInfo> taskGroup, String rootDst, BaiDuPCSTaskInfoGroup taskInfoGroup) throws Exception {
        if (DBG) {
            Log.d("BaiDuPCS.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles");
        }
        if (copyFileObj != null && copyFileObj.size() > 0) {
            if (DBG) {
                Log.d("BaiDuPCS.java", "files.size():" + copyFileObj.size());
            }
            for (MsgObj.FileObj fileInfo : copyFileObj) {
                // With an empty rootDst, top-level entries get "/name" and children get
                // "/folder/name". download later puts the target folder in front of these paths.
                String dest = rootDst + "/" + fileInfo.getFileName();
                String SourceUri = "/apps/asus" + fileInfo.getFileId();
                if (DBG) {
                    Log.d("BaiDuPCS.java", "fileInfo.getSourceUri()=" + SourceUri);
                    Log.d("BaiDuPCS.java", "fileInfo.getLastModified()=" + fileInfo.getLastModified());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileName()=" + fileInfo.getFileName());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileId()=" + fileInfo.getFileId());
                    Log.d("BaiDuPCS.java", "destPath=" + dest);
                    Log.d("BaiDuPCS.java", "fileInfo.getIsDirectory()" + fileInfo.getIsDirectory());
                    Log.d("BaiDuPCS.java", "fileInfo.getFileSize()=" + fileInfo.getFileSize());
                }
                BaiDuPCSTaskInfo InfoItem = new BaiDuPCSTaskInfo(0, taskInfoGroup);
                InfoItem.setLastModifidTime("" + fileInfo.getLastModified());
                InfoItem.setFileName(fileInfo.getFileName());
                InfoItem.setFileId(fileInfo.getFileId());
                InfoItem.setDstPath(dest);
                InfoItem.setDirectory(fileInfo.getIsDirectory());
                InfoItem.setSrcPath(SourceUri);
                InfoItem.setSize((long) fileInfo.getFileSize());
                taskGroup.add(InfoItem);
                if (fileInfo.getIsDirectory()) {
                    expandFiles(api, childList(api, SourceUri), taskGroup, dest, taskInfoGroup);
                }
            }
        } else {
            Log.e("BaiDuPCS.java", "files == null || && files.size() = 0");
        }
        return taskGroup;
    }

    /**
     * Copies getFolderList's array into a list so the recursive expandFiles can walk it.
     */
    private ArrayList<MsgObj.FileObj> childList(BaiduPCSClient api, String path) {
        Log.d("BaiDuPCS.java", "childList path =" + path);
        MsgObj.FileObj[] returnFiles = getFolderList(api, path);
        ArrayList<MsgObj.FileObj> result = new ArrayList();
        for (MsgObj.FileObj fileObj : returnFiles) {
            result.add(fileObj);
        }
        return result;
    }

    /**
     * Tests a folder by creating a fixed-name probe directory inside it and deleting the probe
     * again. If the probe already exists, it only checks that the probe is writable. Any exception
     * gives false.
     */
    private boolean isFolderWritable(String folder) {
        boolean result = false;
        try {
            if (DBG) {
                Log.d("BaiDuPCS.java", "download fullPath:" + folder);
            }
            if (DBG) {
                Log.d("BaiDuPCS.java", "download path:" + (folder + File.separator + "ganxin"));
            }
            File temp = new File(folder + File.separator + "ganxin");
            if (!temp.exists()) {
                temp.mkdirs();
                if (temp.canWrite()) {
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "download file.canWrite()");
                    }
                    temp.delete();
                } else {
                    Log.e("BaiDuPCS.java", "download file.canWrite():" + temp.canWrite());
                    return false;
                }
            } else if (!temp.canWrite()) {
                Log.e("BaiDuPCS.java", "download !file.canWrite()");
                return false;
            }
            result = true;
        } catch (Exception e) {
            Log.e("BaiDuPCS.java", "download exception");
        }
        return result;
    }

    /**
     * Checks the request, then builds the download group on the add executor by expanding the
     * remote selection through the PCS API, and schedules it in onPostExecute. Each remote file or
     * folder becomes one task of type 0 whose dstPath is the local target folder followed by the
     * remote relative path.
     */
    @Override
    void download(final Context context, final Message msg) {
        Log.d("BaiDuPCS.java", "download");
        Bundle b = (Bundle) msg.getData();
        b.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = b.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("BaiDuPCS.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        if (tokenString == null) {
            Log.e("BaiDuPCS.java", "tokenString == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("BaiDuPCS.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("BaiDuPCS.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("BaiDuPCS.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj()" +
                    ".getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, BaiDuPCSTaskInfoGroup> addTask = new AsyncTask<Void, Void,
                BaiDuPCSTaskInfoGroup>() {
            // errorCode stays 0 unless a step sets it. onPostExecute passes that value to
            // sendOnAddTaskError either way.
            private int errorCode;
            private String errorString;
            private volatile String msgId;

            @Override
            protected BaiDuPCSTaskInfoGroup doInBackground(Void... voids) {

                msgId = msgObj.getMsgId();
                // A cancellation that arrived before the work began skips all network calls. The
                // id is removed from the list later, in onPostExecute.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("BaiDuPCS.java", "cancel task!!");
                    return null;
                }

                if (DBG) Log.d("BaiDuPCS.java", "download(), start at = " + System.currentTimeMillis());
                BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);

                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                newGroup.setThumbnailType(msgObj.getThumbnailType());
                if (DBG)
                    Log.d("BaiDuPCS.java", "download appName:" + msgObj.getAppName() + ", appType:" + newGroup
                            .getAppType() + ", isShowNotification:" + msgObj.isShowNotificationBar() +
                            ", msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", netType:" +
                            newGroup.getNetType());
                String token = createBaiduPcsTokens(tokenString);
                if (token == null) {
                    errorCode = 4;
                    errorString = "TOKEN_IS_INVALIDATE";
                    return null;
                }

                mBaiduPCSClient = getBaiduPCSClient();
                mBaiduPCSClient.setAccessToken(token);
                if (mBaiduPCSClient != null) {
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyFileObjs = msgObj.getFileObjFiles();

                    String targetFolder = copyDir.getFullPath();
                    long totalFileSize = 0;

                    // When the target folder cannot be written directly, the group is allowed only
                    // if SAF reports access to it, and it is then marked as external SD card.
                    // Every later file step for such a group goes through DocumentFile and
                    // ParcelFileDescriptor.
                    if(!isFolderWritable(copyDir.getFullPath())){
                        //external sdcard
                        if(!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())){
                            Log.e("BaiDuPCS.java", "download !isFolderWritable(copyDir.getFullPath())");
                            return null;
                        }
                        Log.d("BaiDuPCS.java", "download setExternalSdcard=true");
                        newGroup.setExternalSdcard(true);
                    }

                    try {
                        ArrayList<BaiDuPCSTaskInfo> taskInfoList = expandFiles(mBaiduPCSClient,
                                copyFileObjs, "", newGroup);
                        for (BaiDuPCSTaskInfo taskInfo : taskInfoList) {
                            String dstPath = taskInfo.getDstPath();
                            taskInfo.setDstPath(targetFolder + dstPath);
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");//设置日期格式
                            // The temporary file sits beside its destination, with the start time
                            // added. For example, /sdcard/Download/a.txt started at 14:05:09 gets
                            // /sdcard/Download/a.txt_140509.tmp. Being in the same folder lets the
                            // move step rename by name only.
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date())
                                    .replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObjs);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            newGroup.addTask(taskInfo);
                            totalFileSize += taskInfo.getSize();
                        }
                    } catch (IOException e) {
                        Log.e("BaiDuPCS.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch (Exception e) {
                        Log.e("BaiDuPCS.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }

                    Log.d("BaiDuPCS.java", "download(), newGroup.getCount() = " + newGroup.getCount());
                    // Expanding a large folder can take long, so the cancel list is checked again
                    // before anything is written to the database.
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) Log.d("BaiDuPCS.java", "11 cancel task!!");
                        return null;
                    }
                    if (newGroup.getCount() > 0) {
                        // Only the first child's destination is checked for a removed SD card.
                        if(isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)){
                            Log.e("BaiDuPCS.java", "download, external sdcard is Removed!");
                            return null;
                        }
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(totalFileSize);
                        //write to db
                        if (DBG) Log.d("BaiDuPCS.java", "download(), start write db = " + System.currentTimeMillis());
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                        //end write to db
                        if (DBG)
                            Log.d("BaiDuPCS.java", "download(), end write db = " + System.currentTimeMillis());
                        return newGroup;
                    }

                } else {
                    Log.e("BaiDuPCS.java", "drive == null");
                }
                return null;
            }

            @Override
            protected void onPostExecute(final BaiDuPCSTaskInfoGroup result) {
                // A null result covers cancellation, a bad token, an unwritable folder, a removed
                // card, an empty selection and expansion errors. Each of these replies with an
                // add-task error carrying the recorded code and text, and a cancelled id is taken
                // off the list.
                if (result == null) {
                    if(isRemovedByErrorCode(errorCode) == 2){
                        if (DBG) Log.d("BaiDuPCS.java", "download, result is null ConstantValue.REFRESH_TOKEN");
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) Log.d("BaiDuPCS.java", "onPostExecute cancel msgId:" + msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {

                        if (DBG) Log.d("BaiDuPCS.java", "download, result is null");
                        if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                            if (DBG) Log.d("BaiDuPCS.java", "onPostExecute cancel msgId:" + msgId);
                            canceList.remove(msgId);
                        }
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }
                    return;
                }

                if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // the account is removed, so drop this group and its tasks from the db.
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });

                    sendOnAddTaskError(msgObj, replyto, 0, 999,
                            "account is removed");
                } else {
                    /**
                     * Important! if it is cancelled, the task is not executed
                     */
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) Log.d("BaiDuPCS.java", "onPostExecute cancel task!!");
                        canceList.remove(msgId);
                        // The group was built after a cancel request for its message id. Its saved
                        // rows are deleted on the add executor and the add is answered as an error
                        // instead of being queued.
                        mAddTaskExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                removeGroupFomeDbByUUID(result.getUuid());
                                removeTaskByGroupUUId(result.getUuid());
                            }
                        });

                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    } else {
                        // A group starts at once only if its list was empty before it was added
                        // and no task runs. Both flags are read before the add so the add cannot change them.
                        boolean bShouldRun = false;
                        boolean bShouldRun_onlyWifi = false;
                        boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                        if (mTaskInfoGroupsList.size() == 0 && bIdle) {
                            bShouldRun = true;
                        }
                        if (mOnlyWifiGroupsList.size() == 0 && bIdle) {
                            bShouldRun_onlyWifi = true;
                        }
                        Log.d("BaiDuPCS.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                        if (result.getNetType() == 1) {
                            mOnlyWifiGroupsList.add(result);
                        } else {
                            mTaskInfoGroupsList.add(result);
                        }
                        if (bShouldRun == true && mTaskInfoGroupsList.size() > 0) {
                            mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) result
                                    .currentTask());
                            Log.d("BaiDuPCS.java", "download !mCurTask.isPause():" + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);

                            // A task that is new here normally starts right away. Only a paused
                            // one is re-announced.
                            if (!mCurTask.isPause()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                mCurTask.setStatus(3, true);
                            }
                        } else if (bShouldRun_onlyWifi == true && mOnlyWifiGroupsList.size() > 0) {
                            mCurTask = new BaiDuPCSIOTask(context, (BaiDuPCSTaskInfo) result
                                    .currentTask());
                            Log.d("BaiDuPCS.java", "download !mCurTask.isPause():" + !mCurTask.isPause()
                                    + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);

                            if (!mCurTask.isPause()) {
                                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                    //Execute task run
                                    executeDownLoadTask(mCurTask);
                                } else {
                                    // Need pop message;
                                    DownloadAndUploadManager.getInstance().showToast();
                                }
                            } else {
                                mCurTask.setStatus(3, true);
                            }
                        } else {
                            Log.d("BaiDuPCS.java", "download add new task");
                            // The new group waits. An errored current task is retried and a paused
                            // one is re-announced, the same as in upload.
                            sendOnTaskStateChanged((BaiDuPCSTaskInfo) result.currentTask(), 7);
                            if (mCurTask != null && mCurTask.taskInfo.isError()) {
                                executeTask(mCurTask, true);
                            } else if ( mCurTask != null && mCurTask.taskInfo.status == 3) {
                                mCurTask.setStatus(3, true);
                            }
                        }
                    }
                }

            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    // business interface =====>
    private BaiduPCSClient getBaiduPCSClient() {
        // A single client instance is kept and reused. Callers set the access token on it before
        // each use.
        if (mBaiduPCSClient == null) {
            mBaiduPCSClient = new BaiduPCSClient();
        }
        return mBaiduPCSClient;
    }

    /**
     * Returns a FileObj built from one meta call, or null when the call fails. Times are
     * multiplied by 1000, and the path is stored without the remote root prefix, both as fileId
     * and as the source of the name and parent.
     */
    private MsgObj.FileObj getFileInfo(BaiduPCSClient api, MsgObj.FileObj file) {
        if (DBG) Log.d("BaiDuPCS.java", "getFileInfo");
        long createTime;
        long modifyTime;
        long fileId;
        String filePathString;
        String fileParentPathString;
        long fileSize;
        Boolean isDirectory;
        String fileName = null;

        MsgObj.FileObj returnFileObj = null;
        String path = "/apps/asus";
        // For a file with parent /docs and name a.txt, the lookup path is the remote root prefix
        // followed by /docs/a.txt.
        path = path + file.getFileParentPath() + "/" + file.getFileName();

        BaiduPCSActionInfo.PCSMetaResponse ret = api.meta(path);
        if (ret != null && ret.status.errorCode == 0) {
            BaiduPCSActionInfo.PCSCommonFileInfo fileInfo = ret.commonFileInfo;
            createTime = fileInfo.cTime * 1000L;
            modifyTime = fileInfo.mTime * 1000L;
            fileId = fileInfo.fsId;
            isDirectory = fileInfo.isDir;
            filePathString = fileInfo.path;
            filePathString = filePathString.substring("/apps/asus".length());
            fileSize = fileInfo.size;

            fileName = null;
            fileParentPathString = null;
            if (filePathString != null) {
                // For "/docs/a.txt", split with limit -1 gives "", "docs" and "a.txt". The name is
                // a.txt, and the text before the last a.txt, "/docs/", is the parent, including
                // its trailing slash.
                String[] names = filePathString.split("/", -1);
                if (names != null && names.length != 0) {
                    fileName = names[names.length - 1];
                    int index = filePathString.lastIndexOf(fileName);
                    fileParentPathString = filePathString.substring(0, index);
                } else {
                    fileName = null;
                    fileParentPathString = null;
                }
            }

            returnFileObj = new MsgObj.FileObj(fileName, fileParentPathString, isDirectory, fileSize,
                    modifyTime, (isDirectory ? "DWR"
                    : "-WR"), false);
            returnFileObj.setCreateTime(createTime);
            returnFileObj.setFileId(filePathString);
            returnFileObj.setParentId(fileParentPathString);
            returnFileObj.setSourceUri(path);

            if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName + "; fileId: " + fileId
                    + "; file parent path: " + fileParentPathString + "; isDirectory: "
                    + isDirectory + "; create time: " + createTime + "; modify time: " + modifyTime
                    + "; fileSize: " + fileSize + "; file full path: " + filePathString + "; ret" +
                    ".type: " + ret.type);
        }
        return returnFileObj;
    }

    /**
     * Lists one remote folder sorted by name, ascending, and turns each entry into a FileObj in
     * the same way as getFileInfo. Returns null when the list call fails.
     */
    private MsgObj.FileObj[] getFolderList(BaiduPCSClient api, String path) {
        if (DBG) Log.d("BaiDuPCS.java", "GetFolderList");
        MsgObj.FileObj[] returnFiles = null;
        long createTime;
        long modifyTime;
        long fileId;
        String filePathString;
        String fileParentPathString;
        long fileSize;
        Boolean isDirectory;
        String fileName = null;

        BaiduPCSActionInfo.PCSListInfoResponse ret = api.list(path, "name", "asc");
        if (ret != null && ret.status.errorCode == 0) {
            List<BaiduPCSActionInfo.PCSCommonFileInfo> list = ret.list;
            int size = list.size();
            if (DBG) Log.d("BaiDuPCS.java", "GetFolderList: browse in folder: " + path + "; file num: " + size);
            returnFiles = new MsgObj.FileObj[size];
            int i = 0;
            for (BaiduPCSActionInfo.PCSCommonFileInfo fileInfo : list) {
                createTime = fileInfo.cTime * 1000L;
                modifyTime = fileInfo.mTime * 1000L;
                fileId = fileInfo.fsId;
                isDirectory = fileInfo.isDir;
                filePathString = fileInfo.path;
                filePathString = filePathString.substring("/apps/asus".length());
                fileSize = fileInfo.size;

                fileName = null;
                fileParentPathString = null;
                if (filePathString != null) {
                    String[] names = filePathString.split("/", -1);
                    if (names != null && names.length != 0) {
                        fileName = names[names.length - 1];
                        int index = filePathString.lastIndexOf(fileName);
                        fileParentPathString = filePathString.substring(0, index);
                    } else {
                        fileName = null;
                        fileParentPathString = null;
                    }
                }
                returnFiles[i] = new MsgObj.FileObj(fileName, fileParentPathString, isDirectory, fileSize,
                        modifyTime, isDirectory ? "DWR" :
                        "-WR", false);
                returnFiles[i].setCreateTime(createTime);
                returnFiles[i].setFileId(filePathString);
                returnFiles[i].setParentId(fileParentPathString);

                if (DBG) Log.d("BaiDuPCS.java", "file name: " + fileName + "; fileId: " + fileId
                        + "; file parent path: " + fileParentPathString + "; isDirectory: "
                        + isDirectory + "; create time: " + createTime + "; modify time: "
                        + modifyTime + "; fileSize: " + fileSize + "; file full path: "
                        + filePathString);
                i++;
            }
        }
        return returnFiles;
    }

    /**
     * Counts an account as removed when the name is empty, when no accounts of the Baidu PCS type
     * exist, or when none of them has this exact name.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {

        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        // The account may have been removed from the system while its data is still held here.
        Account[] mAccountList = AccountManager.get(context).getAccountsByType("com.teltario.account.baidupcs");
        if(mAccountList.length == 0){
        	
        	if(DBG){
        		Log.d("BaiDuPCS.java", "isLoginAccountRemoved BaiDuPCSAccountList.length == 0 remove BaiDuPCS data!");
        	}
			return true;
        }
		if (DBG) {
			Log.d("BaiDuPCS.java", "isLoginAccountRemoved BaiDuPCSAccountList");
		}
		for (int i = 0; i < mAccountList.length; i++) {
			if (accountName.equals(mAccountList[i].name)){
				if(DBG){
					Log.d("BaiDuPCS.java", "accountName.equals(BaiDuPCSAccountList[i].name)");
				}
				return false;
			}
		}
		return true;
    }
    
    /**
     * External SD card groups need SAF permission first. A download then goes through downLoadTask
     * directly, without the Wi-Fi check in executeTask, which has already run.
     */
    private void executeDownLoadTask(final BaiDuPCSIOTask task) {
    	
		if (task.getGroup().isExternalSdcard()) {
			if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
				Log.d("BaiDuPCS.java",
						"executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:"+task.taskInfo.counterForShowPermissionDialog);
				// Up to three permission requests per task: counters 0, 1 and 2 each mark the
				// current task as status 8, which isGetPermission tests, and open the SAF
				// activity. At 3 the task gets status 6 and its group is dropped.
				if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
					// Status 8 is set without a callback. The upload and download schedulers then
					// treat the current task as busy, so a new group does not start over it.
					mCurTask.setStatus(8, false);
					task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog+1);
					Bundle bundle = new Bundle();
					bundle.putInt("storagetype",
							task.taskInfo.storageType);
					Intent intent = new Intent();
					String packageName = task.context.getPackageName();
					String className = "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity";
					intent.setClassName(packageName, className);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtras(bundle);
					task.context.startActivity(intent);
				}else{
					task.setStatus(6, true);
					removeGroupAndStartNewOne(task.getGroup());
				}			
			} else {
				Log.d("BaiDuPCS.java",
						"executeDownLoadTask, don't need to get right, and download directly!");
				downLoadTask(task);
			}
		} else {
			downLoadTask(task);
		}
    
	}
    
	/**
	 * Restarts the current task's download without the Wi-Fi or permission checks, provided a task
	 * exists and is neither cancelled nor running. resume() sets status 4 first.
	 */
	@Override
	public void runDownload() {

		Log.d("BaiDuPCS.java", "runDownload");
		if (mCurTask == null || mCurTask.isCancel() || mCurTask.isRunning()) {
			return;
		}
		mCurTask.resume();
		downLoadTask(mCurTask);
	}
    
	/**
	 * Checks the destination, creates the parent folders, completes folder tasks at once, and for
	 * files decides between the download cache and a network download.
	 */
	private void downLoadTask(final BaiDuPCSIOTask task) {
    	
		String path = task.taskInfo.getDstPath();

	    if(DBG) {
	    Log.d("BaiDuPCS.java", "executeDownLoadTask DstPath : " + path);
	    }
	    
	    if(DBG) {
	    Log.d("BaiDuPCS.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
	    }
	    
	    // An empty destination fails with error 104 and status 6, and the whole group is removed.
	    if (path == null || path.length() == 0) {
	        task.taskInfo.setErrorCode(104);
	        task.setStatus(6, true);
	        removeGroupAndStartNewOne(task.getGroup());
	    } else {
	    	
			if (isExternalSdcardRemoved(task.context, path)) {
				Log.e("BaiDuPCS.java",
						"executeDownLoadTask, external sdcard is Removed!");
				sendOnTaskStateChanged(task.taskInfo,
						2);
				removeGroupAndStartNewOne(task.getGroup());
			} else {
				File file = new File(path);
				String parentPath = file.getParent();
				File parentFile = new File(parentPath);
				// External SD card folders must be created through SAF. Plain mkdirs covers
				// internal storage.
				if (!parentFile.exists()) {
					if (task.getGroup().isExternalSdcard()) {
						Log.d("BaiDuPCS.java",
								"executeDownLoadTask createExternalSdcardFolders parentFile:"+parentFile.getAbsolutePath());
						createExternalSdcardFolders(parentFile);
					} else {
						parentFile.mkdirs();
					}

				}
				// A folder task only creates its local folder. The mkdirs or createDirectory
				// result is logged but not checked, and the task is counted as done with status 5.
				if (task.taskInfo.isDirectory) {
					if(DBG) {
				    Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
				    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
				    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
				    Log.d("BaiDuPCS.java", "  file.exists() = " + file.exists());
				    Log.d("BaiDuPCS.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
					}
					if (!file.exists()) {
						if(task.getGroup().isExternalSdcard()){
							DocumentFile documentFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
							if(documentFile!=null){
								DocumentFile dFile = documentFile.createDirectory(task.taskInfo.getFileName());
								boolean isSuccess = true;
								if(dFile==null){
									isSuccess = false;
								}
								if(DBG){
									Log.d("BaiDuPCS.java", "executeDownLoadTask isExternalSdcard isSuccess:"+isSuccess);
								}
							}
						}else{
							boolean isSuccess = file.mkdirs();
							if(DBG){
								Log.d("BaiDuPCS.java", "executeDownLoadTask isSuccess:"+isSuccess);
							}
						}
					}
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					if (DBG) {
						Log.d("BaiDuPCS.java",
								"----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
						Log.d("BaiDuPCS.java", "  fileName = "
								+ task.taskInfo.getFileName());
						Log.d("BaiDuPCS.java", "  status = "
								+ task.taskInfo.getStatus());
						Log.d("BaiDuPCS.java",
								"----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
					}
					// The check right after setting status 1 catches a task that was cancelled or
					// paused while it was waiting.
					task.setStatus(1, true);
					if (task.isCancel() || task.isPause()) {
						return;
					}
					// The cache is looked up by remote file id, last-modified time and storage
					// type. A null result means there is no usable copy and the file is
					// downloaded.
					CacheData cacheData = DownloadAndUploadCache
							.getCacheInstance().getCacheFilePath(
									task.taskInfo.getFileId(),
									task.taskInfo.getLastModifidTime(),
									task.taskInfo.getStorageType());
					if (cacheData == null) {
						Log.d("BaiDuPCS.java",
								"cacheData == null, begin to download");
						executeDownloadFile(task);
					} else {
						if (DBG) {
							Log.d("BaiDuPCS.java",
									"----- [executeDownLoadTask]  getCacheFilePath start ------");
							Log.d("BaiDuPCS.java", "  fileName = "+ task.taskInfo.getFileName());
							Log.d("BaiDuPCS.java", "  status = "+ task.taskInfo.getStatus());
							Log.d("BaiDuPCS.java", "  cachePath = "+ cacheData.cachePath);
							Log.d("BaiDuPCS.java", "  time = "+ task.taskInfo.getLastModifidTime());
							Log.d("BaiDuPCS.java",
									"----- [executeDownLoadTask]  getCacheFilePath end ------");
						}
						//If file size is more than 20MB, after copy, don't check md5!
						if(task.taskInfo.size>20971520L){
							executeDownLoad(task, cacheData);
						}
						else if (cacheData.cachePath != null
								&& cacheData.cachePath.length() > 0
								&& new File(cacheData.cachePath).exists()) {
							executeCheckDownLoad(task, cacheData);
						} else {
							executeDownloadFile(task);
						}
					}
				}
			}
	    }			
	}
	
	/**
	 * Hashes the file already at the destination and compares the digest with the digest stored
	 * with the cache entry. A match means the destination already holds this file and no copy is
	 * needed.
	 */
	private void executeCheckDownLoad(final BaiDuPCSIOTask task,
			final CacheData cacheData) {
		task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				File dstFile = new File(task.taskInfo.getDstPath());
				Log.d("BaiDuPCS.java",
						"executeCheckDownLoad dstFile.getAbsolutePath():"+dstFile.getAbsolutePath());
				// A missing destination gives false, which leads to a copy from the cache.
				if (!dstFile.exists()) {
					return false;
				}
				String md5 = null;
				DigestInputStream dis = null;
				try {
					// The file is read in 256 KiB blocks through a SHA-512 DigestInputStream, and
					// the hex digest goes into the local variable md5.
					MessageDigest md = MessageDigest.getInstance("SHA-512");
					dis = new DigestInputStream(new FileInputStream(
							dstFile), md);
					// A cancel breaks the read early. AsyncTask then calls onCancelled instead of
					// onPostExecute, so the partial digest is never acted on.
					byte[] buff = new byte[262144];
					while (dis.read(buff) > 0) {
						if (isCancelled()) {
							if (DBG)
								Log.d("BaiDuPCS.java", "222");
							break;
						}
					}
					byte[] checksum = dis.getMessageDigest().digest();
					md5 = byteArrayToHex(checksum);
					if (DBG)
						Log.d("BaiDuPCS.java", "md5:" + md5);
				} catch (NoSuchAlgorithmException e) {
					Log.e("BaiDuPCS.java",
							"NoSuchAlgorithmException:" + e.toString());
				} catch (IOException e) {
					Log.e("BaiDuPCS.java", "IOException:" + e.toString());
				} catch (Exception e) {
					Log.e("BaiDuPCS.java", "Exception:" + e.toString());
				} finally {
					try {
						dis.close();
					} catch (Exception e) {
					}

				}

				// A missing or empty stored digest never matches, so such entries always lead to a
				// copy.
				if (cacheData.md5 != null
						&& cacheData.md5.length() > 0
						&& cacheData.md5.equals(md5)) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (DBG)
					Log.d("BaiDuPCS.java", "executeCheckDownLoad result:"+result);
				task.executeCheckDownloadOperation = null;
				if (task.isCancel() || task.isPause()) {
					return;
				}

				// On a match the destination is kept as it is and the task is finished without
				// writing anything.
				if (result) {
					sendOnTaskProcess(task.taskInfo, task.taskInfo.size,
							task.taskInfo.size);
					task.setStatus(5, true);
					startNewTask(task);
				} else {
					executeCopyTask(task, cacheData.cachePath);
				}
			}

		};
		task.executeCheckDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	/**
	 * For large files, hashes the cache file itself and compares it with the digest stored for it.
	 * A match copies the cache into place; anything else, including a missing cache file, falls
	 * back to a network download.
	 */
	private void executeDownLoad(final BaiDuPCSIOTask task,
			final CacheData cacheData) {
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				if (cacheData.cachePath == null
						|| cacheData.cachePath.length() <= 0
						|| !(new File(cacheData.cachePath).exists())) {
					return false;
				}
				Log.d("BaiDuPCS.java",
						"executeDownLoad cacheData.cachePath:"+cacheData.cachePath);
				String md5 = null;
				DigestInputStream dis = null;
				try {
					MessageDigest md = MessageDigest.getInstance("SHA-512");
					dis = new DigestInputStream(new FileInputStream(new File(
							cacheData.cachePath)), md);
					byte[] buff = new byte[262144];
					while (dis.read(buff) > 0) {
						if (isCancelled()) {
							break;
						}
					}
					byte[] checksum = dis.getMessageDigest().digest();
					md5 = byteArrayToHex(checksum);
					if (DBG)
						Log.d("BaiDuPCS.java", "md5:" + md5);
				} catch (NoSuchAlgorithmException e) {
					Log.e("BaiDuPCS.java", e.toString());
				} catch (IOException e) {
					Log.e("BaiDuPCS.java", e.toString());
				} catch (Exception e) {
					Log.e("BaiDuPCS.java", e.toString());
				} finally {
					try {
						dis.close();
					} catch (Exception e) {
					}

				}

				if (cacheData.md5 != null
						&& cacheData.md5.length() > 0
						&& cacheData.md5.equals(md5)) {
					return true;
				} else {
					return false;
				}

			}

			@Override
			protected void onPostExecute(Boolean result) {

				if (DBG)
					Log.d("BaiDuPCS.java", "executeDownLoad result:"+result);
				task.executeDownloadOperation = null;
				if (task.isCancel() || task.isPause()) {
					return;
				}

				if (result) {
					executeCopyTask(task, cacheData.cachePath);
				} else {
					executeDownloadFile(task);
				}
			}

		};

		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}

    /**
     * Downloads to the temporary file, resuming from its current length through an HTTP Range
     * request, then moves it into place in onPostExecute. A failure leads to removal, an error
     * status, or a retry, depending on isRemovedByErrorCode.
     */
    private void executeDownloadFile(final BaiDuPCSIOTask task) {
        File constTmpFile = new File(task.taskInfo.getTmpPath());

        if (DBG) {
            Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
            Log.d("BaiDuPCS.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("BaiDuPCS.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("BaiDuPCS.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("BaiDuPCS.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {

            private boolean result = false;
            private long curProcess = 0;
            private long lastProcess = 0;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(Void... v) {
                HttpHelper httpHelper = new HttpHelper();
                try {
                    RandomAccessFile rf = null;
                    InputStream in = null;
                    BufferedOutputStream bos = null;
                    ParcelFileDescriptor pfd = null;
                    DocumentFile docFile = null;
                    if (DBG) {
                        Log.d("BaiDuPCS.java", "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" + task.taskInfo.srcPath);
                    }
                    // Without a source path nothing is fetched. The step ends with result false
                    // and error code 0, which the completion callback treats as a retryable
                    // failure.
                    if (task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0) {
                        String source = task.taskInfo.srcPath;
                        String target = task.taskInfo.tmpPath;
                        if (DBG) {
                            Log.d("BaiDuPCS.java", "source="+source);
                            Log.d("BaiDuPCS.java", "target="+target);
                            Log.d("BaiDuPCS.java", "task.taskInfo.tmpPath="+task.taskInfo.tmpPath);
                        }

                        long total = 0;
                        String token;
                        // The token always comes from this task's group, whether or not a client
                        // exists.
                        if (mBaiduPCSClient == null) {
                            if (DBG) Log.d("BaiDuPCS.java", "downloadOperation mBaiduPCSClient == null");
                            token = createBaiduPcsTokens(task.getGroupToken());
                        } else {
                            if (DBG) Log.d("BaiDuPCS.java", "downloadOperation mBaiduPCSClient != null");
                            token  = createBaiduPcsTokens(task.getGroupToken());
                        }
                        if (token == null) {
                            Log.e("BaiDuPCS.java", "downloadOperation 111 mBaiduPCSClient == null");
                            errorCode = 4;
                            errorString = "TOKEN_IS_INVALIDATE";
                            return false;
                        }
                        String baseURL = null;
                        // The token is sent in the query string, and the source path is
                        // URL-encoded as UTF-8. The debug log masks the token.
                        baseURL = "https://d.pcs.baidu.com/rest/2.0/pcs/file?"
                                + "method="
                                + "download"
                                + "&access_token="
                                + token
                                + "&path="
                                + URLEncoder.encode(source,
                                "utf-8");
                        if (DBG) { Log.d("BaiDuPCS.java", "before encode baseURL="+baseURL.replace(token, "***")); }

                        long progress = 0;
                        File tmpDirFile = constTmpFile.getParentFile();
                        // On an external card the temporary file is a DocumentFile, created when
                        // missing, and the bytes already in it are the resume offset.
                        if (task.getGroup().isExternalSdcard()) {
                            if (!tmpDirFile.exists()) {
                                createExternalSdcardFolders(tmpDirFile);
                                DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance()
                                        .getDocFileFromPath(tmpDirFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile mimeType:" + mimeType);
                                docFile = parentDocFile
                                        .createFile(mimeType, constTmpFile.getName());
                            } else {
                                if (constTmpFile.exists()) {
                                    docFile = SAFUtils.getSAFUtilsInstance()
                                            .getDocFileFromPath(constTmpFile.getAbsolutePath());
                                } else {
                                    String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                    DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance()
                                            .getDocFileFromPath(tmpDirFile.getAbsolutePath());
                                    docFile = parentDocFile
                                            .createFile(mimeType, constTmpFile.getName());
                                }
                            }
                            if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile docFile.getName():" + docFile.getName() + ", constTmpFile.getName():" + constTmpFile.getName());
                            // The provider may give a new document a different name than the one
                            // asked for. The stored tmpPath is then changed to match and saved, so
                            // the move step finds the real file.
                            if (!docFile.getName().equals(constTmpFile.getName())) {
                                task.taskInfo.setTmpPath(constTmpFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                                Log.d("BaiDuPCS.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                                updateTaskInfo(task);
                            }
                            progress = docFile.length();
                            if (DBG) Log.d("BaiDuPCS.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                        } else {
                            if (!tmpDirFile.exists()) {
                                tmpDirFile.mkdirs();
                            }
                            // Opening in "rw" mode creates the file when missing. Seeking to its
                            // length makes new bytes append to what an earlier run wrote.
                            rf = new RandomAccessFile(target, "rw");
                            progress = rf.length();
                            rf.seek(progress);
                        }
                        if (DBG) Log.d("BaiDuPCS.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress + " task.taskInfo.size:" + task.taskInfo.size);
                        // Only the bytes still to fetch count, shifted into 1024-byte units. For
                        // example, 10,485,760 bytes with 2,097,152 already saved gives 8192, which
                        // is compared with getAvailSpace for the destination.
                        long taskSize = (task.taskInfo.size - progress) >> 10;
                        if (taskSize > getAvailSpace(task.context, task.taskInfo.dstPath)){
                            Log.e("BaiDuPCS.java", "executeDownloadFile insufficient storage");
                            errorCode = 3;
                            errorString = "insufficient storage";
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e) {
                                }
                            }
                            return false;
                        }

                        // set Range for continue download
                        Map<String, String> map = new HashMap<String, String>();
                        // Asks only for the missing tail. With 1,048,576 bytes already saved the
                        // header is "bytes=1048576-", and the code expects a 206 reply.
                        map.put("Range","bytes="+progress+"-");
                        try {
                            // An SSLContext that cannot be set up ends the step with error 999
                            // before any request is made.
                            SSLContext sc = SSLContext.getInstance("SSL");
                            sc.init(null, null, new SecureRandom());
                        } catch (Exception e) {
                            Log.e("BaiDuPCS.java", "download SSLContext Exception");
                            e.printStackTrace();
                            errorCode = 999;
                            errorString = "Initial SSL error:" + e.getMessage();
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e1) {
                                }
                            }
                            return false;
                        }
                        int status;
                        // A zero-size file is only requested, not read. The temporary file stays
                        // empty and the step reports success, so the move step produces an empty
                        // destination.
                        if (task.taskInfo.size == 0) {
                            if (DBG) Log.d("BaiDuPCS.java", "task.taskInfo.size == 0 begin to download");
                            HttpResponse httpResponse = httpHelper.doGet(baseURL);
                            status = httpResponse.getStatusLine().getStatusCode();
                            if (DBG) { Log.d("BaiDuPCS.java", "task.taskInfo.size == 0 status="+status); }
                            if (rf != null) {
                                try {
                                    rf.close();
                                } catch (Exception e) {
                                }
                            }
                            return true;
                        }

                        HttpResponse httpResponse = httpHelper.doGet(baseURL, map);
                        status = httpResponse.getStatusLine().getStatusCode();
                        if (DBG) { Log.d("BaiDuPCS.java", "status="+status); }
                        // A 2xx or 5xx reply other than 206 falls back to the SDK's full-file
                        // downloadFile. Other codes go through parseErrMsg. For example, 404 maps
                        // to 104, which isRemovedByErrorCode treats as retryable, while 416 maps
                        // to 5, which removes the group.
                        if (status != 206) {
                            switch (status/100) {
                                case 2:
                                case 5: {
                                    BaiduPCSStatusListener listener = new BaiduPCSStatusListener() {

                                        @Override
                                        public void onProgress(long bytes, long total) {
                                            publishProgress(bytes, total);
                                        }

                                        @Override
                                        public long progressInterval() {
                                            return 1000L;
                                        }

                                        @Override
                                        public boolean toContinue() {
                                            if (isCancelled()) {
                                                result = false;
                                                return false;
                                            }
                                            return true;
                                        }

                                    };
                                    // The fallback uses a new client with this task's token,
                                    // leaving the shared mBaiduPCSClient alone.
                                    BaiduPCSClient client = new BaiduPCSClient();
                                    client.setAccessToken(token);
                                    BaiduPCSActionInfo.PCSSimplefiedResponse responseCode = client.downloadFile(source,
                                            target, listener);
                                    Log.d("BaiDuPCS.java", "responseCode.errorCode=" + responseCode.errorCode);
                                    Log.d("BaiDuPCS.java", "responseCode.message=" + responseCode.message);
                                    if (responseCode.errorCode != 0) {
                                        Log.e("BaiDuPCS.java", "task.taskInfo.size == 0 upload fail!");
                                        errorCode = BaiDuPCS.parseErrMsg(responseCode.errorCode);
                                        errorString = responseCode.message;
                                        if (rf != null) {
                                            try {
                                                rf.close();
                                            } catch (Exception e) {
                                            }
                                        }
                                        return false;
                                    }
                                    result = true;
                                    break;
                                }
                                default:
                                    errorCode = parseErrMsg(status);
                                    errorString = "status:" + status;
                                    break;
                            }
                        } else {
                            in = httpResponse.getEntity().getContent();
                            if (in != null) {
                                try {
                                    // total starts at the resume offset, so progress counts the
                                    // whole file, not only this run's bytes.
                                    if (progress != 0) {
                                        total = progress;
                                    }
                                    int nRead = 0;
                                    byte[] buffer = new byte[1024 * 1024];
                                    // External card writes go through a ParcelFileDescriptor
                                    // placed at the resume offset, because the file is reached
                                    // through its content URI, not its path.
                                    if (task.getGroup().isExternalSdcard()) {
                                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rw");
                                        pfd.seekTo(progress);
                                        bos = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                                        while ((nRead = in.read(buffer, 0, buffer.length)) > 0) {
                                            bos.write(buffer, 0, nRead);
                                            total += nRead;
                                            publishProgress(total, task.taskInfo.size);
                                            if (isCancelled()) {
                                                in.close();
                                                rf.close();
                                                return false;
                                            }
                                        }
                                    } else {
                                        while ((nRead = in.read(buffer, 0, buffer.length)) > 0) {
                                            rf.write(buffer, 0, nRead);
                                            total += nRead;
                                            publishProgress(total, task.taskInfo.size);
                                            if (isCancelled()) {
                                                in.close();
                                                rf.close();
                                                return false;
                                            }
                                        }
                                    }

                                    if (DBG) { Log.d("BaiDuPCS.java", "nRead:"+ nRead +" total:"+ total +" task.taskInfo.size:" + task.taskInfo.size); }
                                    // A stream that ends short of the expected size fails with
                                    // error code 0. For example, 4,000,000 of 5,000,000 bytes
                                    // leads to a retry that resumes from byte 4,000,000.
                                    if((nRead == -1 && total < task.taskInfo.size)){
                                        in.close();
                                        rf.close();
                                        return false;
                                    } else {
                                        result = true;
                                    }
                                } catch (Exception e) {
                                    Log.e("BaiDuPCS.java", "download exception");
                                    e.printStackTrace();
                                    errorCode = 999;
                                    errorString = "status:" + status;
                                } finally {
                                    if(in != null) {
                                        try {
                                            in.close();
                                        } catch (Exception e) {
                                        }
                                    }
                                    if(rf != null) {
                                        try {
                                            rf.close();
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
                                }
                            } else {
                                if (DBG) Log.d("BaiDuPCS.java", "downloadOperation - inputStream is null");
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    httpHelper.shutDown();
                }
                return result;
            }

            // Uses the same 1% or 512 KiB reporting steps as the upload. The progress is also
            // copied to mCurTask's task info, which readers of mCurTask see.
            @Override
            protected void onProgressUpdate(Long... progress) {
                if (!task.isCancel() && !task.isPause()) {
                    curProcess = progress[0];
                    task.taskInfo.progress = curProcess;
                    mCurTask.taskInfo.progress = curProcess;
                    if ((double)(curProcess - lastProcess) > (double)progress[1] * 0.01 || (curProcess - lastProcess) > 512*1024) {
                        sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                        lastProcess = curProcess;
                    }
                }
            }

            // A cancelled download starts a later attempt with a retry count of zero.
            @Override
            protected void onCancelled() {
                Log.d("BaiDuPCS.java", "downloadOperation onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            // onCancelled replaces this method for cancelled downloads, and a task set to cancel
            // or pause ignores results that arrive late. On success the destination folder is
            // ensured and the temporary file is handed to executeMoveTask.
            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  result = " + result);
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  isfirst = " + (task.taskInfo == task.getGroup().getChildAt(0)));
                    Log.d("BaiDuPCS.java", "----- [executeDownloadFile] onPostExecute end ------");
                }
                task.downloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result) {
                        task.taskInfo.setTryCounter(0);
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        if (DBG) Log.d("BaiDuPCS.java", "task.taskInfo.getDstPath()="+task.taskInfo.getDstPath());
                        File dstFile = new File(task.taskInfo.getDstPath());
                        File tmpDirFile = dstFile.getParentFile();
                        if (!tmpDirFile.exists()) {
                            if (task.getGroup().isExternalSdcard()) {
                                createExternalSdcardFolders(tmpDirFile);
                            } else {
                                tmpDirFile.mkdirs();
                            }
                        }
                        executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                    } else {
                        // Code 0 from isRemovedByErrorCode also deletes the partial temporary file
                        // before dropping the group. For example, an HTTP 403 maps to 108, so the
                        // partial data is thrown away. Code 2, for example from HTTP 401, drops
                        // the group but leaves the temporary file.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            File fileTemp = new File(task.taskInfo.getTmpPath());
                            boolean isSuccess = false;
                            if (task.getGroup().isExternalSdcard()) {
                                DocumentFile docFile = SAFUtils.getSAFUtilsInstance()
                                        .getDocFileFromPath(fileTemp.getAbsolutePath());
                                isSuccess = docFile.delete();
                            } else {
                                isSuccess = fileTemp.delete();
                            }
                            if (DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {
                            // Retryable failures try again while the network is up, up to 100
                            // times in a row. Status 6 is set without a callback, and resume runs
                            // the task again from the bytes already saved. Past that limit, or
                            // offline, the error is reported and the group stays queued.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) Log.d("BaiDuPCS.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            if (isNetworkConnected(task.context)
                                    && task.taskInfo.tryCounter <= 100) {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            } else {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
            }

        };
        task.downloadOperation.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Sorts a mapped error code for the completion callbacks. 2 means drop the group, 0 means drop
     * the group and any partial download, and any other code, 0 itself included, is treated as
     * retryable.
     */
    private int isRemovedByErrorCode(int code) {
        Log.d("BaiDuPCS.java", "isRemovedByErrorCode errorCode:" + code);
        switch (code) {
            case 2:
                return 2;
            case 3:
                return 0;
            case 5:
                return 0;
            case 108:
                return 0;
            case 201:
                return 0;
            case 202:
                return 0;
            case 203:
                return 0;
            case 209:
                return 0;
            default:
                return 1;
        }
    }

    // Maps a Baidu PCS error code to the service's own error code.
    public static int parseErrMsg(int errCode) {
        // Known PCS and HTTP codes are grouped into the service's own codes, and anything unlisted
        // becomes 999. For example, 31061 gives 105, 404 gives 104, 401 gives 2, and 31062 gives
        // 6009.
        switch (errCode) {
            case 3:
                return 202;
            case 4:
            case 5:
            case 6:
            case 403:
            case 31041:
            case 31042:
            case 31043:
            case 31044:
            case 31045:
            case 31046:
            case 31064:
            case 31110:
            case 31113:
            case 31114:
            case 31211:
                return 108;
            case 110:
            case 111:
                return 2;
            case 400:
            case 406:
            case 411:
            case 412:
            case 413:
            case 414:
            case 415:
            case 416:
                return 5;
            case 401:
            case 407:
                return 2;
            case 404:
                return 104;
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
                return 205;
            case 31001:
            case 31002:
            case 31003:
            case 31021:
            case 31022:
                return 205;
            case 31023:
            case 31024:
                return 5;
            case 31025:
                return 205;
            case 31061:
                return 105;
            case 31062:
                return 6009;
            case 31063:
                return 103;
            case 31065:
                return 5;
            case 31066:
                return 104;
            case 31067:
            case 31068:
            case 31069:
            case 31070:
            case 31071:
            case 31072:
            case 31073:
            case 31081:
            case 31082:
            case 31083:
            case 31101:
            case 31102:
            case 31103:
                return 205;
            case 31079:
            case 31202:
            case 31206:
                return 104;
            case 31111:
            case 31112:
                return 5;
            case 31141:
                return 205;
            case 31201:
            case 31203:
            case 31204:
            case 31205:
                return 5;
            case 31207:
            case 31208:
                return 5;
            case 31209:
            case 31210:
                return 205;
            case 31212:
            case 31213:
            case 31214:
            case 31215:
            case 31216:
            case 31217:
                return 205;
            case 31218:
                return 3;
            case 31219:
                return 301;
            case 31220:
                return 302;
            case 31298:
            case 31299:
                return 205;
        }
        return 999;
    }

    /**
     * Renames the finished temporary file to its destination, choosing a new name on a collision.
     * It falls back to copy-and-delete, or to an empty new file for zero-size tasks, and on
     * success records the file in the download cache and moves on.
     */
    private void executeMoveTask(final BaiDuPCSIOTask task, final File oriFile, final File dstFile) {
        new AsyncTask<File, Void, Boolean>() {

            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File[] params) {
                destFile = params[0];

                // FileUtility.getNextAvailableFileName is applied until a free name is found. The
                // matching entry in the request's file list is renamed too, matched by fileId, or
                // by full path when it has no fileId, so the reply carries the final name.
                if (destFile.exists()) {
                    // pick the next free name beside the existing destination
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while(destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("BaiDuPCS.java", "executeMoveTask destFile.getName():" + destFile.getName());

                    MsgObj.FileObj[] folderObj = task.taskInfo.getCopyfile();
                    if (folderObj != null) {
                        for (MsgObj.FileObj mFile : folderObj) {
                            if (mFile.getFileId() != null && mFile.getFileId().length() != 0) {
                                if (mFile.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask fileId equals");
                                    mFile.setFileName(destFile.getName());
                                }
                            } else {
                                if (mFile.getFullPath().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask fullPath  equals");
                                    mFile.setFileName(destFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(folderObj);
                    }
                }

                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean renameSuccess = false;

                // DocumentFile can only rename inside the same folder. This works because the
                // temporary file was placed beside its destination.
                if (task.getGroup().isExternalSdcard()) {
                    DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    renameSuccess = docFile.renameTo(destFile.getName());
                } else {
                    renameSuccess = oriFile.renameTo(destFile);
                }

                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask renameSuccess:" + renameSuccess);
                // When the rename fails, a zero-size task just creates an empty destination.
                // Larger files are copied with copyFile, and the temporary file is deleted after a
                // good copy.
                if (!renameSuccess) {
                    if (task.taskInfo.size == 0) {
                        try {
                            destFile.createNewFile();
                            renameSuccess = true;
                        } catch (IOException e) {
                            Log.e("BaiDuPCS.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                            return false;
                        }
                    } else {
                        boolean copySuccess = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                        if (copySuccess) {
                            renameSuccess = true;
                            try {
                                boolean isDelete;
                                if (task.getGroup().isExternalSdcard()) {
                                    DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                    isDelete = docFile.delete();
                                } else {
                                    isDelete = oriFile.delete();
                                }
                                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask isDelete:" + isDelete);
                            } catch (Exception e) {}
                        } else {
                            renameSuccess = false;
                            errorCode = 206;
                            errorString = "copy error!";
                        }
                    }
                }

                return renameSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("BaiDuPCS.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("BaiDuPCS.java", "  errorCode   = " + errorCode);
                    Log.d("BaiDuPCS.java", "  errorString = " + errorString);
                    Log.d("BaiDuPCS.java", "  task.isCancel()=" + task.isCancel() + " task.isPause()=" + task.isPause());
                    Log.d("BaiDuPCS.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                if (task.isCancel() || task.isPause()) {
                    return;
                }

                if (DBG) Log.d("BaiDuPCS.java", "executeMoveTask result:" + result);

                // Non-empty files are saved to the download cache before the task's file name is
                // changed to the final destination name and status 5 is set.
                if (result) {

                    if (task.taskInfo.size != 0) {
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                                task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                                task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(),
                                task.getGroup().isExternalSdcard());
                    }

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
     * Copies a cached file to the task's destination, choosing a free name on a collision. It
     * reports progress like a download and sets status 5 or 6 at the end.
     */
    private void executeCopyTask(final BaiDuPCSIOTask task, final String cachePath) {

        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Both sides are compared in the same way as in executeDownloadFile: the full size
                // shifted into 1024-byte units against getAvailSpace for the destination.
                long fileSizeKB = task.taskInfo.size >> 10;
                long storageSpaceKB = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (fileSizeKB > storageSpaceKB) {
                    Log.e("BaiDuPCS.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                }

                boolean result = false;
                ParcelFileDescriptor pfd = null;

                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());

                // The same collision handling as in executeMoveTask. The final path and name are
                // stored in the task info before any bytes are written.
                if (dstFile.exists()) {
                    // pick the next free name beside the existing destination
                    dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    while(dstFile.exists()) {
                        dstFile = new File(FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath()));
                    }
                    Log.d("BaiDuPCS.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

                    MsgObj.FileObj[] folderObj = task.taskInfo.getCopyfile();
                    if (folderObj != null) {
                        for (MsgObj.FileObj mFile : folderObj) {
                            if (mFile.getFileId() != null && mFile.getFileId().length() != 0) {
                                if (mFile.getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask fileId equals");
                                    mFile.setFileName(dstFile.getName());
                                }
                            } else {
                                if (mFile.getFullPath().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask fullPath equals");
                                    mFile.setFileName(dstFile.getName());
                                }
                            }
                        }
                        task.taskInfo.setCopyfile(folderObj);
                    }
                }
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                DocumentFile docFile = null;
                File parentFile = dstFile.getParentFile();
                // For external cards the destination document is created, or looked up, through
                // SAF. A provider-chosen name changes dstPath and is saved. Exceptions here are
                // only logged, and the copy below then fails on the missing document.
                if (task.getGroup().isExternalSdcard()) {
                    try {
                        if (!parentFile.exists()) {
                            createExternalSdcardFolders(parentFile);
                            DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask mimeType:" + mimeType);
                            docFile = parentDocFile.createFile(mimeType, dstFile.getName());
                        } else if (!dstFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask createFile mimeType:" + mimeType);
                            DocumentFile parentDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                            docFile = parentDocFile.createFile(mimeType, dstFile.getName());
                        } else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());

                        if (!docFile.getName().equals(dstFile.getName())) {
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath()
                                    + File.separator + docFile.getName());
                            Log.d("BaiDuPCS.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    } catch (Exception e) {
                        Log.e("BaiDuPCS.java", "executeCopyTask Exception:" + e.toString());
                    }
                } else {
                    parentFile.mkdirs();
                }

                BufferedInputStream inBuff = null;
                BufferedOutputStream outBuff = null;

                try {
                    inBuff = new BufferedInputStream(new FileInputStream(srcFile));

                    if (task.getGroup().isExternalSdcard()) {
                        // "rwt" truncates an existing document, so a longer old file leaves no
                        // trailing bytes behind.
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rwt");
                        outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    } else {
                        outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }

                    byte[] buffer = new byte[32 * 1024];
                    int len = -1;
                    long process = 0L;
                    long maxProcess = srcFile.length();

                    // The loop also stops on cancellation. AsyncTask then calls onCancelled
                    // instead of onPostExecute, so the result is not acted on.
                    while ((len = inBuff.read(buffer)) != -1 && !isCancelled()) {
                        outBuff.write(buffer, 0, len);
                        process += len;
                        publishProgress(process, maxProcess);
                    }

                    outBuff.flush();
                    result = true;

                } catch (FileNotFoundException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 104;
                    errorString = e.getMessage();
                } catch (IOException e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 206;
                    errorString = e.getMessage();
                } catch (Exception e) {
                    Log.e("BaiDuPCS.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                } finally {
                    if (inBuff != null) {
                        try {
                            inBuff.close();
                        } catch (Exception e) {}
                    }
                    if (outBuff != null) {
                        try {
                            outBuff.close();
                        } catch (Exception e) {}
                    }
                    if (pfd != null) {
                        try {
                            pfd.close();
                        } catch (Exception e) {}
                    }
                }

                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                if (task.isCancel() || task.isPause()) {
                    return;
                }

                curProcess = values[0];
                if (DBG) Log.d("BaiDuPCS.java", "executeCopyTask curProcess:" + curProcess + " values[1]:" + values[1]);

                task.taskInfo.progress = curProcess;

                // Uses the same 1% or 512 KiB reporting steps as the other transfers, measured
                // against the cache file's length.
                if ((curProcess - lastProcess) > (values[1] * 0.01) || (curProcess - lastProcess) > (512 * 1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {

                if (DBG) {
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("BaiDuPCS.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("BaiDuPCS.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("BaiDuPCS.java", "  cachePath = " + cachePath);
                    Log.d("BaiDuPCS.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("BaiDuPCS.java", "----- [executeCopyTask] onPostExecute end ------");
                }

                task.copyOperation = null;

                if (task.isCancel() || task.isPause()) {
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
        }.executeOnExecutor(mIOTaskExecutor);
    } // current task;

    /**
     * Runs on the main thread through runInMainThread. It restarts the current task only when that
     * task is waiting: not cancelled, paused, running or waiting for permission. The retry count
     * is reset to zero first.
     */
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                // restart the current task if it is waiting and not cancelled, paused or running
                if (mCurTask != null && !mCurTask.isCancel()
                        && !mCurTask.isPause() && !mCurTask.isRunning()
                        && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    executeTask(mCurTask, false);
                }
            }
        });
    }
	
    /**
     * Removes every queued group whose account is gone from AccountManager. If no Baidu PCS
     * account is left, every group is removed. A download being cancelled also loses its temporary
     * file. Exceptions are only logged.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
    	try {
    		String baidupcsAccountType = "com.teltario.account.baidupcs";

    		Account[] BaiDuPCSAccount = AccountManager.get(context).getAccountsByType(baidupcsAccountType);
    		int groupLength = mTaskInfoGroupsList.size();
    		int onlygroupLength = mOnlyWifiGroupsList.size();
    		boolean isStartNewTask = false;
    		if (BaiDuPCSAccount.length == 0) {
        		if (groupLength > 0 || onlygroupLength > 0) {
        			if (mCurTask != null) {
        		        mCurTask.cancel();
        		        if (mCurTask.taskInfo.getTaskType() == 0) {
        		        	File file = new File(mCurTask.taskInfo.getTmpPath());
        		    		boolean isSuccess = file.delete();
        		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
        		        }
        			}
        			
        			if (groupLength > 0) {
        				// The lists are walked from the end because removeGroup removes elements
        				// from the list being walked, which keeps the indexes still to be visited
        				// valid.
        				for (int i = groupLength - 1; i >= 0; i--){
        					BaiDuPCSTaskInfoGroup group = mTaskInfoGroupsList.get(i);
        					sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
        				}
        			}
        			
        			if (onlygroupLength > 0) {
        				for (int i = onlygroupLength - 1; i >= 0; i--){
        					BaiDuPCSTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
        					sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
        				}
        			}
        		}
    		} else {
    			// 1.check group queue
    			if (groupLength > 0) {
    				for (int i = groupLength - 1; i >= 0; i--){
    					BaiDuPCSTaskInfoGroup group = mTaskInfoGroupsList.get(i);
    					String accName = group.getAccountName();
    					// isNeedRemove is true when the account still exists, so only groups whose
    					// account is missing are removed.
    					boolean isNeedRemove = isContainsAccountName(BaiDuPCSAccount, accName);
    					if (isNeedRemove) {
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount contains accountName:" + accName);
    					}else{
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accName);
    						if (mCurTask != null) {
    							if (mCurTask.getGroup().getAccountName().equals(accName)) {
    								isStartNewTask = true;
    								if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount remove mCurTask");
    								mCurTask.cancel();
    								if (mCurTask.taskInfo.getTaskType() == 0) {
    									File file = new File(mCurTask.taskInfo.getTmpPath());
    			    		    		boolean isSuccess = file.delete();
    			    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
    								}
    							}
    						}
    						sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
    					}
    				}
    			}
    			
    			// 2.check only wifi group queue
    			if (onlygroupLength > 0) {
    				for (int i = onlygroupLength - 1; i >= 0; i--){
    					BaiDuPCSTaskInfoGroup group = mOnlyWifiGroupsList.get(i);
    					String accName = group.getAccountName();
    					boolean isNeedRemove = isContainsAccountName(BaiDuPCSAccount, accName);
    					if (isNeedRemove) {
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount contains accountName:" + accName);
    					}else{
    						if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount not contains, begin to remove " + accName);
    						if (mCurTask != null) {
    							if (mCurTask.getGroup().getAccountName().equals(accName)) {
    								isStartNewTask = true;
    								if(DBG) Log.d("BaiDuPCS.java", "cancelAllTaskByLoginAccount remove mCurTask");
    								mCurTask.cancel();
    								if (mCurTask.taskInfo.getTaskType() == 0) {
    									File file = new File(mCurTask.taskInfo.getTmpPath());
    			    		    		boolean isSuccess = file.delete();
    			    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
    								}
    							}
    						}
    						sendOnTaskStateChanged(group.currentTask(), 2);
                            removeGroup(group);
    					}
    				}
    			}
    			// The current task is replaced only when it belonged to a removed account. The
    			// first remaining general group is preferred over Wi-Fi-only ones.
    			if (isStartNewTask) {
    				BaiDuPCSTaskInfoGroup newGroup = null;
    				if (mTaskInfoGroupsList.size() > 0) {
    					newGroup = mTaskInfoGroupsList.get(0);
    				} else if (mOnlyWifiGroupsList.size() > 0) {
    					newGroup = mOnlyWifiGroupsList.get(0);
    				}
    				if (newGroup != null) {
    					mCurTask = new BaiDuPCSIOTask(newGroup.getContext(), (BaiDuPCSTaskInfo)newGroup.currentTask());
    					if (!mCurTask.isPause()) {
    						executeTask(mCurTask, false);
    					}
    				} else {
    					mCurTask = null;
    				}
    			}
    		}
		} catch (Exception e) {
			Log.e("BaiDuPCS.java","cancelAllTaskByLoginAccount Exception:" + e.toString());
		}
    }
    
    private boolean isContainsAccountName(Account[] account, String name){
    	boolean isExisted = false;
		for (int i=0; i < account.length; i++) {
			if (name.equals(account[i].name)){
				isExisted = true;
				break;
			}
		}
    	return isExisted;
    }
    
    /**
     * Drops each queued group whose current task uses a removed card: downloads are checked by
     * destination and uploads by source. If the running task's group was among them, the next
     * group is started.
     */
    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList) {
        if(DBG) Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] start ------");
        if(DBG) Log.d("BaiDuPCS.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        if(DBG){
  		  if (mCurTask != null) {
		       Log.d("BaiDuPCS.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
		       Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
		       Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
		   } else {
		       Log.d("BaiDuPCS.java", "  mCurTask = null");
		   }
        }
        
        boolean isNeedStartNewTask = false;

        // 1.check group queue
		if (mTaskInfoGroupsList.size() > 0) {			
			String destPath = null;
			for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) {
				BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}
		    	boolean isNeedRemove = isRemoveGroup(mRemovedSdcardList, destPath);
		    	if (isNeedRemove) {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
		    		if (mCurTask != null) {
		    			if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
		    				if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved remove mCurTask");
		    				isNeedStartNewTask = true;
		    				mCurTask.cancel();
		    				if (mCurTask.taskInfo.getTaskType() == 0) {
		    					File file = new File(mCurTask.taskInfo.getTmpPath());
		    		    		boolean isSuccess = file.delete();
		    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
		    				}
		    			}
		    		}
		    		sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
		    	} else {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved not contains destPath:" + destPath);
		    	}
			}
		}
		
		// 2.check only wifi group queue
		if (mOnlyWifiGroupsList.size() > 0) {			
			String destPath = null;
			for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i--) {
				BaiDuPCSTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
				if (curGroup.currentTask().getTaskType() == 0) {
					destPath = curGroup.currentTask().dstPath;
				} else {
					destPath = curGroup.currentTask().srcPath;
				}
		    	boolean isNeedRemove = isRemoveGroup(mRemovedSdcardList, destPath);
		    	if (isNeedRemove) {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():" + curGroup.getUuid());
		    		if (mCurTask != null) {
		    			if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
		    				if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved remove mCurTask");
		    				isNeedStartNewTask = true;
		    				mCurTask.cancel();
		    				if (mCurTask.taskInfo.getTaskType() == 0) {
		    					File file = new File(mCurTask.taskInfo.getTmpPath());
		    		    		boolean isSuccess = file.delete();
		    		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
		    				}
		    			}
		    		}
		    		sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
		    	} else {
		    		if(DBG) Log.d("BaiDuPCS.java", "onSdcardRemoved not contains destPath:" + destPath);
		    	}
			}
		}

		if(DBG) Log.d("BaiDuPCS.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() + " isStartNewTask:" + isNeedStartNewTask);
        // A new task starts only when the running one was removed. The general list is preferred,
        // and mCurTask becomes null when both lists are empty.
        if (mTaskInfoGroupsList.size() > 0) {
        	if (isNeedStartNewTask) {
        		BaiDuPCSTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
        		mCurTask = new BaiDuPCSIOTask(curGroup.getContext(), (BaiDuPCSTaskInfo)curGroup.currentTask());
                if(DBG) Log.d("BaiDuPCS.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
				
			} else {
				 if(DBG) Log.d("BaiDuPCS.java", "don't need to start new task!");
			}
		} else if (mOnlyWifiGroupsList.size() > 0) {
			if (isNeedStartNewTask) {
				BaiDuPCSTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
				mCurTask = new BaiDuPCSIOTask(curGroup.getContext(), (BaiDuPCSTaskInfo)curGroup.currentTask());
		        if(DBG) Log.d("BaiDuPCS.java", "mOnlyWifiGroupsList  task file name = " + mCurTask.taskInfo.getFileName());
				if(DBG) Log.d("BaiDuPCS.java", "  task status = " + mCurTask.taskInfo.getStatus());
				if (!mCurTask.isPause()) {
					executeTask(mCurTask, false);
				}
			} else {
				if(DBG) Log.d("BaiDuPCS.java", "don't need to start new task!");
			}
        
        } else {
           mCurTask = null;
        }
        if(DBG) Log.d("BaiDuPCS.java", "----- [onSdcardRemoved] end ------");
    }
	
    /**
     * Finds the group holding a child with this task id, general list first, and reports state 2
     * for that child. The whole group is then dropped: through removeGroupAndStartNewOne when it
     * is the running group, otherwise through removeGroup.
     */
    @Override
    void cancel(String taskId) {
        if(DBG) Log.d("BaiDuPCS.java", "----- [cancel] start ------");

        if(DBG) Log.d("BaiDuPCS.java", "  taskId = " + taskId);
        if (mCurTask != null) {
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
        } else {
            if(DBG) Log.d("BaiDuPCS.java", "  mCurTask = null");
        }
		TaskInfoGroup curGroup = null;
		boolean bFound = false;
		
		//1.check queue
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("BaiDuPCS.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if(DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                    	if(DBG) Log.d("BaiDuPCS.java", "cancel notify cancel action");
                    	sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                    	bFound = true;
                    	break;
                    }
                }
                if (bFound){
            		if(DBG) Log.d("BaiDuPCS.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
            		// When the cancelled group is the running one, the current operation is
            		// cancelled and a download's temporary file is deleted before the next group
            		// starts.
            		if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
            			if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroupAndStartNewOne");
                    	if (mCurTask != null) {
            		        mCurTask.cancel();
            		        if (mCurTask.taskInfo.getTaskType() == 0) {
            		        	File file = new File(mCurTask.taskInfo.getTmpPath());
            		    		boolean isSuccess = file.delete();
            		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
            		        }
            			}
                    	removeGroupAndStartNewOne((BaiDuPCSTaskInfoGroup)curGroup);
                	} else {
                		if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroup");
                  	    removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
                	}
                	break;
                } else {
                	if(DBG) Log.d("BaiDuPCS.java", "  bFound == false");
                }
            }
        }
        
      //2.check only wifi queue
        if (bFound == false && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                curGroup = mOnlyWifiGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("BaiDuPCS.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if(DBG) Log.d("BaiDuPCS.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                    	if(DBG) Log.d("BaiDuPCS.java", "cancel notify cancel action");
                    	sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                    	bFound = true;
                    	break;
                    }
                }
                if (bFound){
                	if(DBG) Log.d("BaiDuPCS.java", "  bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                	if (mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                		if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroupAndStartNewOne");
                    	if (mCurTask != null) {
            		        mCurTask.cancel();
            		        if (mCurTask.taskInfo.getTaskType() == 0) {
            		        	File file = new File(mCurTask.taskInfo.getTmpPath());
            		    		boolean isSuccess = file.delete();
            		    		if(DBG) Log.d("BaiDuPCS.java", "isSuccess:" + isSuccess);
            		        }
            			}
                		removeGroupAndStartNewOne((BaiDuPCSTaskInfoGroup)curGroup);
            		} else {
            			if(DBG) Log.d("BaiDuPCS.java", "cancel removeGroup");
                    	removeGroup((BaiDuPCSTaskInfoGroup)curGroup);
            		}
                	break;
                } else {
                	if(DBG) Log.d("BaiDuPCS.java", "  bFound == false");
                }
            }
        }
         
        if(DBG) Log.d("BaiDuPCS.java", "----- [cancel] end ------");
    }

    /**
     * Pauses the current task when the id matches and it is not already paused. Otherwise it looks
     * for the id among queued groups and marks that group's current task paused without a
     * callback.
     */
    @Override
    void pause(String taskId) {
        if(DBG){
            Log.d("BaiDuPCS.java","----- [pause] start ------");
            Log.d("BaiDuPCS.java","  taskId = "+taskId);
            if(mCurTask != null){
                Log.d("BaiDuPCS.java","  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java","  mCurTask fileName = "
                                    +mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  mCurTask status = "
                                    +mCurTask.taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  mCurTask progress = "
                                    +mCurTask.taskInfo.getProgress());
            }else {
                Log.d("BaiDuPCS.java","  mCurTask = null");
            }
        }
        if(mCurTask != null
            && mCurTask.taskInfo.getTaskId().equals(taskId)
            && !mCurTask.isPause()){
            if(DBG){
                Log.d("BaiDuPCS.java"," @@ found @@ ");
            }
            mCurTask.pause();
            // A paused download swaps in a cloned task info, both in the group and in a new
            // mCurTask. Operations still finishing on the old object see status 3 and return,
            // while the clone is what a later resume runs.
            if(mCurTask.isDownLoadTask()){
                BaiDuPCSTaskInfo i_taskInfo = 
                            (BaiDuPCSTaskInfo) mCurTask.taskInfo.clone();
                mCurTask.taskInfo.getGroup()
                    .replaceTask(
                        mCurTask.taskInfo.getGroup().getProgressIndex(),
                        i_taskInfo);
                //拷贝之后新建一个mCurTask对于。
                mCurTask = new BaiDuPCSIOTask(mCurTask.context,i_taskInfo);
            }
        }else{
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskId="+taskId+" curGroup.getCount():"
                               +curGroup.getCount()+" curGroup.getUuid:"
                               +curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                               +curGroup.getChildAt(j).getTaskId()
                               +" name:"
                               +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j)
                             .getTaskId().equals(taskId)){
                                bFound = true;
                                break;
                        }
                    }
                    if(bFound){
                        if(DBG){
                            Log.d("BaiDuPCS.java"," bFound == true "
                               +"mCurTask.getGroup().getUuid():"
                               +mCurTask.getGroup().getUuid());
                        }
                        // A throwaway BaiDuPCSIOTask around the group's current task is used only
                        // so that setStatus records status 3 in memory and in the database.
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }else{
                       if(DBG) {
                         Log.d("BaiDuPCS.java","  bFound == false " + " @@ not found @@ ");
                       }
                    }
                  }
                }
            }

            if (!bFound && mOnlyWifiGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","mOnlyWifiGroupsList taskId="+taskId
                               +" curGroup.getCount():"+curGroup.getCount()
                               +" curGroup.getUuid:"+curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                               +curGroup.getChildAt(j).getTaskId()
                               +" name:"
                               +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound){
                        if(DBG){
                            Log.d("BaiDuPCS.java"," bFound == true "
                            +"mCurTask.getGroup().getUuid():"
                            +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(3, false);
                        break;
                    }else{
                        if(DBG) {
                          Log.d("BaiDuPCS.java","  bFound == false "+" @@ not found @@ ");
                        }
                    }
                  }
                }
            }
        }
        if(DBG) {
          Log.d("BaiDuPCS.java","----- [pause] end ------");
        }
    }

    /**
     * Resumes the current task when the id matches and it is neither cancelled nor running: status
     * 4 is set, then executeTask with tryAgain true. Otherwise the matching queued group's current
     * task is set to status 4 without a callback, and it runs when the scheduler reaches it.
     */
    @Override
    void resume(String taskId) {
        if(DBG){
            Log.d("BaiDuPCS.java","----- [resume] start ------");
            Log.d("BaiDuPCS.java","  taskId = "+taskId);
            if(mCurTask != null){
                Log.d("BaiDuPCS.java","  mCurTask taskId = "+mCurTask.taskInfo.getTaskId());
                Log.d("BaiDuPCS.java","  mCurTask fileName = "
                    +mCurTask.taskInfo.getFileName());
                Log.d("BaiDuPCS.java","  mCurTask status = "
                    +mCurTask.taskInfo.getStatus());
                Log.d("BaiDuPCS.java","  mCurTask progress = "
                    +mCurTask.taskInfo.getProgress());
            }else {
                Log.d("BaiDuPCS.java","  mCurTask = null");
            }
        }
        // The download retry in executeDownloadFile also comes in here with the current task's own
        // id.
        if(mCurTask != null
            && mCurTask.taskInfo.getTaskId().equals(taskId)
            && !mCurTask.isCancel()
            && !mCurTask.isRunning()){
                mCurTask.resume();
                executeTask(mCurTask,true);
        }else{
            boolean bFound = false;
            if(mTaskInfoGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskId="+taskId+" curGroup.getCount():"
                               +curGroup.getCount()+" curGroup.getUuid:"
                               +curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                            +curGroup.getChildAt(j).getTaskId()
                            +" name:"
                            +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound){
                        if(DBG) {
                            Log.d("BaiDuPCS.java"," bFound == true "
                            +"mCurTask.getGroup().getUuid():"
                            +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }else{
                       if(DBG) {
                         Log.d("BaiDuPCS.java","  bFound == false "+ " @@ not found @@ ");
                       }
                    }
                  }
                }
            }

            if(!bFound && mOnlyWifiGroupsList.size() > 0) {
                if(taskId != null && taskId.length() > 0){
                  for (int i=0; i<mOnlyWifiGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                    for(int j=0;j<curGroup.getCount();j++){
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskId="
                                +taskId+" curGroup.getCount():"
                                +curGroup.getCount()+" curGroup.getUuid:"
                                +curGroup.getUuid());
                        }
                        if(DBG){
                            Log.d("BaiDuPCS.java","taskid:"
                                +curGroup.getChildAt(j).getTaskId()
                                +" name:"
                                +curGroup.getChildAt(j).getFileName());
                        }
                        if(curGroup.getChildAt(j).getTaskId().equals(taskId)){
                            bFound = true;
                            break;
                        }
                    }
                    if(bFound){
                        if(DBG){
                            Log.d("BaiDuPCS.java"," bFound == true "
                                +"mCurTask.getGroup().getUuid():"
                                +mCurTask.getGroup().getUuid());
                        }
                        BaiDuPCSIOTask mTask = new BaiDuPCSIOTask(curGroup.getContext(),
                                       (BaiDuPCSTaskInfo)curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }else{
                        if(DBG){
                          Log.d("BaiDuPCS.java","  bFound == false "+" @@ not found @@ ");
                        }
                    }
                  }
                }
            }
        }
        if(DBG){
           Log.d("BaiDuPCS.java","----- [resume] end ------");
        }
    }

    /**
     * Writes the task info's status as it is when this runs on the add executor; newStatus is used
     * only in the failure log. Progress, upload URL and stored digest are saved only for status 6
     * or 3, the states from which a task can be resumed.
     */
    private void updateTaskStatus(BaiDuPCSIOTask task, int newStatus) {
        if (mDBProvider != null){
            String selection = "(task_id = ?)";
            String[] selectionArgs = {task.taskInfo.getTaskId()};

            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
            if(task.taskInfo.status == 6
                  || task.taskInfo.status == 3){
              if (DBG) Log.d("BaiDuPCS.java", "updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
              values.put("task_progress", task.taskInfo.progress);
              values.put("task_upload_url", task.taskInfo.uploadUrl);
              values.put("file_md5", task.taskInfo.fileMD5);
            }

            int d = mDBProvider.update("baidupcs_resume_table",
                                   values, selection, selectionArgs);
            if (d == 0) {
                Log.e(
                   "BaiDuPCS.java", "updateTaskStatus failed, filename = "
                   +task.taskInfo.fileName + " newstatus = " +newStatus);
            }
        }
    }

    /**
     * Saves the changed temporary path of a task on the add executor, after any earlier queued
     * writes for the same task.
     */
    private void updateTaskInfo(final BaiDuPCSIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDBProvider != null){
                    String selection = "(task_id = ?)";
                    String[] selectionArgs = {task.taskInfo.getTaskId()};

                    ContentValues values = new ContentValues();
                    values.put("file_tmp_path", task.taskInfo.tmpPath);

                    int d = mDBProvider.update("baidupcs_resume_table",
                                           values, selection, selectionArgs);
                    if (d == 0) {
                        Log.e(
                           "BaiDuPCS.java", "updateTaskInfo failed, filename = "
                           +task.taskInfo.fileName + " tmpPath = "
                           +task.taskInfo.tmpPath);
                    }
                }
            }
        });
    }


    /**
     * Inserts or updates the group row keyed by group_uuid, so calling it twice for one group
     * leaves a single row.
     */
    private void writeGroupToDB(BaiDuPCSTaskInfoGroup group) {
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() start ----");
        if (mDBProvider != null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("baidupcs_task_group_table",
                 ConstantValue.COLS_BAIDUPCS_TASK_GROUP,
                 selection, selectionArgs, null, null, null);
            boolean hasExit = false;
            if (cur != null) {
                if (cur.moveToNext()) {
                    hasExit = true;
                }
                if(cur != null){
                   cur.close();
                }
            }
            ContentValues values = new ContentValues();
            //组uuid
            values.put("group_uuid", group.getUuid());
            //key
            values.put("group_token", group.getToken());
            //组的文件总大小
            values.put("group_file_size", group.getTotalFileSize(false));
            //app名字
            values.put("group_app_name", group.getAppName());
            //app类型
            values.put("group_app_type",group.getAppType());
            //用户选择的网络类型
            values.put("group_net_type",group.getNetType());
            //账号名字
            values.put("group_account_name",group.getAccountName());
            //是否是外置SD
            values.put("group_externa_sdcard",group.isExternalSdcard()?1:0);
            if (DBG){
                Log.d("BaiDuPCS.java", "  group.getId()    ="+group.getUuid());
                Log.d("BaiDuPCS.java", "  group.getTotalFileSize(false) ="+group.getTotalFileSize(false));
                Log.d("BaiDuPCS.java", "  group.getAppName() ="+group.getAppName());
                Log.d("BaiDuPCS.java", "  group.getAppType() ="+group.getAppType());
                Log.d("BaiDuPCS.java", "  group.getNetType() ="+group.getNetType());
                Log.d("BaiDuPCS.java", "  group.isExternalSdcard() ="+group.isExternalSdcard());
            }
            if (!hasExit) {
                long d = mDBProvider.insert(
                             "baidupcs_task_group_table", values);
                if (d < 0) {
                    Log.e("BaiDuPCS.java", "writeGroupToDB, insert db fail");
                    return;
                }
            } else {
                int d = mDBProvider.update("baidupcs_task_group_table",
                                                values, selection, selectionArgs);
                if (d == 0) {
                    Log.e("BaiDuPCS.java", "writeGroupToDB, update db fail");
                    return;
                }
            }
        }
        if (DBG) Log.d("BaiDuPCS.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one resume-table row per child using a single writable database. The first failed
     * insert stops the loop, and rows already inserted stay.
     */
    private void writeTaskToDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null){
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
               return;
            }

            for (int i=0; i<group.getCount(); i++) {
                BaiDuPCSTaskInfo taskInfo = (BaiDuPCSTaskInfo) group.getChildAt(i);
                ContentValues values = new ContentValues();
                //任务uuid
                values.put("task_id", taskInfo.taskId);
                //任务状态
                values.put("task_state", taskInfo.status);
                //任务类型，上传，下载
                values.put("task_type", taskInfo.taskType);
                //是否是目录
                values.put("directory",taskInfo.isDirectory?1:0);
                //源路径
                values.put("file_scr_path",taskInfo.srcPath);
                //临时路径
                values.put("file_tmp_path",taskInfo.tmpPath);
                //父路径
                values.put("file_parent_path",taskInfo.parentPath);
                //文件大小
                values.put("file_size",taskInfo.size);
                //文件名
                values.put("file_name",taskInfo.fileName);
                //文件id
                values.put("file_id",taskInfo.fileId);
                //任务组uuid
                values.put("task_group_uuid",taskInfo.getGroup().getUuid());
                //消息id
                values.put("task_msg_id",taskInfo.msgId);
                //进度
                values.put("task_progress",taskInfo.progress);
                //上传url
                values.put("task_upload_url",taskInfo.uploadUrl);
                //目标路径
                values.put("file_dst_path",taskInfo.dstPath);

                long d = mDBProvider.insert(db,
                                "baidupcs_resume_table",values);
                if (d < 0) {
                    Log.e("BaiDuPCS.java", "insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes a group row by its _id. readTaskGroupFromDB uses this for rows whose uuid may be
     * empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByID for "+id);
        if (mDBProvider != null){
            String selection = "(_id = ?)";
            String[] selectionArgs = {id+""};

            int lines = mDBProvider.delete(
                    "baidupcs_task_group_table", selection, selectionArgs);
            if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByID lines = "+lines);
        }
    }

    /**
     * Deletes the group row with this uuid; the caller removes its task rows separately.
     */
    private void removeGroupFomeDbByUUID(String uuid) {
        if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID for "+uuid);
        if (mDBProvider != null){
            String selection = "(group_uuid = ?)";
            String[] selectionArgs = {uuid};

            int lines = mDBProvider.delete(
                    "baidupcs_task_group_table", selection, selectionArgs);
            if (DBG) Log.d("BaiDuPCS.java", "removeGroupFomeDbByUUID lines = "+lines);
        }
    }

    /**
     * Deletes every task row of a group, matched through task_group_uuid.
     */
    private void removeTaskByGroupUUId(String uuid) {
        if (DBG) Log.d("BaiDuPCS.java", "removeTaskByGroupId for "+uuid);
        if (mDBProvider != null){
            String selection = "(task_group_uuid = ?)";
            String[] selectionArgs = {uuid};

            int lines = mDBProvider.delete(
                    "baidupcs_resume_table", selection, selectionArgs);
            if (DBG) Log.d("BaiDuPCS.java", "removeTaskByGroupId lines = "+lines);
        }
    }

    /**
     * Rebuilds every saved group with its tasks. Groups without a uuid or token, and groups left
     * with no tasks, are collected and deleted after the cursor is closed.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<BaiDuPCSTaskInfoGroup> taskInfoGroups = new ArrayList<BaiDuPCSTaskInfoGroup>();
        if (mDBProvider != null){
            Cursor cur = mDBProvider.query("baidupcs_task_group_table",
                    ConstantValue.COLS_BAIDUPCS_TASK_GROUP, null, null, null, null, null);
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null){
                while (cur.moveToNext()) {
                    // Values are read by position, so they depend on the column order of
                    // ConstantValue.COLS_BAIDUPCS_TASK_GROUP.
                    int id = cur.getInt(0);
                    String uuid = cur.getString(1);
                    String token = cur.getString(2);
                    //组的文件总大小
                    long totalFileSize = cur.getLong(3);
                    //app名字
                    String appName = cur.getString(4);
                    //app类型
                    int appType = cur.getInt(5);
                    //用户选择的网络类型
                    int netType = cur.getInt(6);
                    //账号名字
                    String accountName = cur.getString(7);
                    //是否是外置SD
                    boolean isExternalSdcard;
                    if (cur.getInt(8)==1) {
                        isExternalSdcard = true;
                    } else {
                        isExternalSdcard = false;
                    }

                    // A group without a uuid cannot be matched to its tasks, and one without a
                    // token cannot sign requests, so both are discarded.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        continue;
                    }

                    BaiDuPCSTaskInfoGroup newGroup = new BaiDuPCSTaskInfoGroup(context, uuid, token);
                    //设置相关的参数
                    newGroup.setTotalFileSize(totalFileSize);
                    newGroup.setAppName(appName);
                    newGroup.setAppType(appType);
                    newGroup.setNetType(netType);
                    newGroup.setAccountName(accountName);
                    newGroup.setExternalSdcard(isExternalSdcard);
                    //读具体的任务
                    readTaskFromDB(newGroup);

                    if (newGroup.getCount() > 0) {
                        taskInfoGroups.add(newGroup);
                    } else {
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                        Log.e("BaiDuPCS.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                    }
                }
            }
            if (cur != null){
                cur.close();
            }
            if (DBG) Log.d("BaiDuPCS.java", "readTaskGroupFromDB(), invalidGroups.size() = "+invalidGroupIds.size());
            if (invalidGroupIds.size() > 0){
                for (int i=0; i<invalidGroupIds.size(); i++){
                    int id = invalidGroupIds.get(i);
                    String uuid = invalidGroupsUUIDs.get(i);
                    if (DBG) Log.d("BaiDuPCS.java", "invalidGroup "+i+" id="+id+" uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0){
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        }
        return taskInfoGroups;
    }

    /**
     * Loads the task rows of one group in cursor order. A single row with status 2, which isCancel
     * tests, empties the group, which makes readTaskGroupFromDB discard it. Otherwise finished
     * rows set the group's progress.
     */
    private void readTaskFromDB(BaiDuPCSTaskInfoGroup group) {
        if (mDBProvider != null) {
            if (group != null && group.getUuid() != null && group.getUuid().length() > 0) {
                String selection = "(task_group_uuid = ?)";
                String[] selectionArgs = new String[]{group.getUuid()};
                Cursor cur = this.mDBProvider.query("baidupcs_resume_table", ConstantValue.COLS_BAIDUPCS, selection, selectionArgs, null, null, null);
                int progressIndex = 0;
                long progressSize = 0;
                if (cur != null) {
                    while (cur.moveToNext()) {
                        // Columns are read by position from ConstantValue.COLS_BAIDUPCS. Index 12
                        // is not read here.
                        int tasktype = cur.getInt(3);
                        BaiDuPCSTaskInfo taskInfo = new BaiDuPCSTaskInfo(tasktype, group);
                        taskInfo.taskId = cur.getString(1);
                        taskInfo.status = cur.getInt(2);
                        taskInfo.isDirectory = cur.getInt(4) != 0;
                        taskInfo.srcPath = cur.getString(5);
                        taskInfo.tmpPath = cur.getString(6);
                        taskInfo.setParentPath(cur.getString(7));
                        taskInfo.dstPath = cur.getString(8);
                        taskInfo.size = cur.getLong(9);
                        taskInfo.fileName = cur.getString(10);
                        taskInfo.fileId = cur.getString(11);
                        taskInfo.msgId = cur.getString(13);
                        taskInfo.progress = cur.getLong(14);
                        taskInfo.uploadUrl = cur.getString(15);
                        taskInfo.fileMD5 = cur.getString(16);

                        if (DBG){
                            Log.d("BaiDuPCS.java", "----- [readTaskFromDB]  start ------");
                            Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                            Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                            Log.d("BaiDuPCS.java", "----- [readTaskFromDB]  end ------");

                        }
                        if (taskInfo.getStatus() == 2) {
                            if (DBG) Log.d("BaiDuPCS.java", "group is canceled");
                            group.removeAll();
                            cur.close();
                            return;
                        } else {
                            // Rows with status 5 are counted as done. For example, statuses 5, 5,
                            // 1 with file sizes 100 and 200 for the first two give a progress
                            // index of 2 and a progress size of 300. Folders add to the index but
                            // not to the size.
                            if (taskInfo.getStatus() == 5) {
                                ++progressIndex;
                                if (!taskInfo.isDirectory())
                                    progressSize += taskInfo.getSize();
                            }
                            group.addTask(taskInfo);
                        }
                    }
                    if (group.getCount() > 0) {
                        group.setProgressIndex(progressIndex);
                        group.setProgressSize(progressSize);
                    }
                    if (DBG) Log.d("BaiDuPCS.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());

                }
                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Adds three fields that the resume table stores and that clone copies: the local parent
     * folder used to match uploads to their folders, an upload URL, and a stored digest.
     */
    final class BaiDuPCSTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;
        private String uploadUrl = null;
        private String fileMD5 = null;

        public BaiDuPCSTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, BaiDuPCS.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Builds a new task info in the same group and copies the listed fields by assignment, so
         * msgObj, replyto, copyDir and copyfile are shared with the original, not duplicated.
         * pause uses this to swap in a fresh object for a paused download.
         */
        protected Object clone() {
            BaiDuPCSTaskInfo newTaskInfo = new BaiDuPCSTaskInfo(getTaskType(), getGroup());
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
            newTaskInfo.fileMD5 = fileMD5;
            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            newTaskInfo.uploadUrl = uploadUrl;

            return newTaskInfo;
        }
    }

    /**
     * Wraps one task info with the AsyncTask handles of whichever step is in flight, so cancel and
     * pause can stop it. Each step sets its handle to null when it completes.
     */
    class BaiDuPCSIOTask {
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;

        Context context;
        BaiDuPCSTaskInfo taskInfo;

        BaiDuPCSIOTask(Context context, BaiDuPCSTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public BaiDuPCSTaskInfoGroup getGroup() {
            return (BaiDuPCSTaskInfoGroup) this.taskInfo.getGroup();
        }

        public String getGroupToken() {
            return getGroup().getToken();
        }


        /**
         * Once a task has status 2 nothing changes. A new status is set at once, written to the
         * database on the add executor, and reported when sendCallback is true. Setting the same
         * status again writes nothing and reports again only for status 3.
         */
        void setStatus(final int newState, boolean sendCallback) {
            if(DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus start ------");
                Log.d("BaiDuPCS.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  last status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  new  status = " + newState);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] setStatus end ------");
            }
            if(!isCancel()) {

                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    mAddTaskExecutor.execute(new Runnable() {
                        public void run() {
                            updateTaskStatus(BaiDuPCSIOTask.this, newState);
                        }
                    });


                    if (sendCallback)
                        sendOnTaskStateChanged(taskInfo, newState);
                } else {
                    if (taskInfo.getStatus() == 3)
                        if (sendCallback)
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

        /**
         * Cancels whichever step handles are set, download-side or upload-side, and only while the
         * task is running. It then sets status 2 with a callback, after which setStatus ignores
         * every later change.
         */
        void cancel() {

            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] cancel start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  isRunning() = " + isRunning());
                Log.d("BaiDuPCS.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
                Log.d("BaiDuPCS.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] cancel end ------");
            }
            if (isRunning()) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        this.downloadOperation.cancel(true);
                        this.downloadOperation = null;
                    }

                    if (copyOperation != null) {
                        this.copyOperation.cancel(true);
                        this.copyOperation = null;
                    }

                    if (executeDownloadOperation != null) {
                        this.executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if (executeCheckDownloadOperation != null) {
                        this.executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }

                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        this.uploadOperation.cancel(true);
                        this.uploadOperation = null;
                    }
                }
            }
            setStatus(2, true);
        }

        /**
         * Acts only while the task is running or still in status 0. It cancels the in-flight
         * handles and then sets status 3 with a callback; tasks in other states are left as they
         * are.
         */
        void pause() {

            if (DBG) {
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] pause start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  progress = " + taskInfo.getProgress());
                Log.d("BaiDuPCS.java", "  isRunning() = " + isRunning());
                Log.d("BaiDuPCS.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
                Log.d("BaiDuPCS.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] pause end ------");
            }

            if (isRunning() || taskInfo.getStatus() == 0) {
                if (isDownLoadTask()) {
                    if (downloadOperation != null) {
                        this.downloadOperation.cancel(true);
                        this.downloadOperation = null;
                    }

                    if (copyOperation != null) {
                        this.copyOperation.cancel(true);
                        this.copyOperation = null;
                    }

                    if (executeDownloadOperation != null) {
                        this.executeDownloadOperation.cancel(true);
                        executeDownloadOperation = null;
                    }

                    if (executeCheckDownloadOperation != null) {
                        this.executeCheckDownloadOperation.cancel(true);
                        executeCheckDownloadOperation = null;
                    }

                } else if (isUpLoadTask()) {
                    if (uploadOperation != null) {
                        this.uploadOperation.cancel(true);
                        this.uploadOperation = null;
                    }
                }

                setStatus(3, true);
            }
        }

        /**
         * Only marks the task with status 4. Callers such as resume and runDownload start the
         * actual work themselves.
         */
        void resume() {

            if (DBG){
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] resume start ------");
                Log.d("BaiDuPCS.java", "  fileName = " + taskInfo.getFileName());
                Log.d("BaiDuPCS.java", "  status = " + taskInfo.getStatus());
                Log.d("BaiDuPCS.java", "  isRunning() = " + isRunning());
                Log.d("BaiDuPCS.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
                Log.d("BaiDuPCS.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
                Log.d("BaiDuPCS.java", "----- [BaiDuPCSIOTask] resume end ------");
            }

            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }}
