/*
 * Queues and runs Google Drive uploads and downloads for requests that arrive as Android Messages,
 * and stores every task in SQLite so the queues can be rebuilt later. upload and download check
 * the request, then build a task group on mAddTaskExecutor with one GoogleDriveTaskInfo per file
 * or folder, and write it to two tables. Back on the main thread, each group is appended to
 * mTaskInfoGroupsList, or to mOnlyWifiGroupsList when its net type is 1. Only the task held in
 * mCurTask is driven: executeTask sends it to the upload or download path, whose AsyncTasks run
 * one after another on mIOTaskExecutor and end by calling startNewTask or
 * removeGroupAndStartNewOne to pick the next task. Status changes go through
 * GoogleDriveIOTask.setStatus, which also persists them; initDb restores both queues, and cancel,
 * pause, resume, network, account and SD-card events adjust the queues and mCurTask.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import android.os.Messenger;
import com.teltario.service.cloudstorage.FileUtility;
import java.io.File;
import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ParentReference;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import android.content.ContentValues;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.model.FileList;
import android.accounts.AccountManager;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import android.os.ParcelFileDescriptor;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Drive-backed CloudBase whose getCloudType is 2. It keeps two FIFO queues of task groups and one
 * current task. The head of a queue (index 0) is the group that is picked next.
 */
public class GoogleDrive extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	/**
	 * Null until the first initDb call. Every database helper below checks it and quietly does
	 * nothing while it is null, so tasks added before initDb are not persisted.
	 */
	private DBProvider mDBProvider;
	/**
	 * The single task being transferred, waiting for Wi-Fi or permission, or paused. It is
	 * replaced whenever a new task is picked and set to null when both queues are empty. upload
	 * and download treat a null or idle value as permission to start a new group at once.
	 */
	private GoogleDriveIOTask mCurTask;
    /**
     * Message ids cancelled through cancelTaskByMsgId. Only download's background stage and its
     * onPostExecute consult the list, and an id is removed once one of those checks has acted on
     * it. volatile covers only the reference, not the list contents.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    /**
     * Groups whose net type is not 1, kept in arrival order. Removal goes through removeGroup or
     * removeGroupAndStartNewOne, which pick the list by the group's net type.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    /**
     * Groups with net type 1. Their tasks are started only while DownloadAndUploadManager reports
     * Wi-Fi as connected.
     */
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
	/**
	 * Single-thread executor. Group building, reading the saved queues and most database writes
	 * run here one after another, so database updates are applied in the order they were
	 * submitted.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Single-thread executor for transfers, hashing, copying and moving. At most one of these
     * AsyncTasks runs at a time, and the others wait in submission order.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Task group that also carries a token. In upload and download the token is the storage
	 * account name. GoogleDriveIOTask.getGroupToken turns it into the Account used to build the
	 * Drive client, and writeGroupToDB stores it as group_token.
	 */
	final class GoogleDriveTaskInfoGroup extends TaskInfoGroup{
		private String token = null;
		public GoogleDriveTaskInfoGroup(Context mContext, String uuid, String token) {
			super(mContext, GoogleDrive.this.getCloudType(), uuid);
			this.token = token;
		}
		public String getToken(){
			return this.token;
		}
	}
    public GoogleDrive(){
    	super(false, false);
    }

	/**
	 * Cloud type 2 is passed to the group and task-info constructors, so every task created here
	 * is tagged with it.
	 */
	public int getCloudType() {
		return 2;
	}

	/**
	 * Only records the message id. It neither stops a running transfer nor removes queued groups.
	 * The id matters only while a download request is still being expanded; upload never reads the
	 * list. Adding the same id twice leaves two entries, and a single remove in download's
	 * onPostExecute takes out just one of them.
	 */
	@Override
	void cancelTaskByMsgId(String msgId) {
		Log.d("GoogleDrive.java", "addCancelList msgId:" + msgId);
		canceList.add(msgId);
	}
	/**
	 * Looks only at each group's current task, not at every child, and searches the general queue
	 * before the Wi-Fi queue. It returns the first task whose msgId equals msgId, or null. msgId
	 * must be non-null whenever any group is queued, because equals is called on it.
	 */
	@Override
	TaskInfo getTaskId(Context mContext, String msgId) {
		
		if(mTaskInfoGroupsList != null){
			if (DBG) Log.d("GoogleDrive.java", "getTaskId mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size() +" msgId:" + msgId);
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();
				if (DBG) Log.d("GoogleDrive.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				if (DBG) Log.d("GoogleDrive.java", "msgId:"+mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
				// Comparison is case-sensitive String equality. Two groups started from the same
				// message would both match, and the first one in queue order wins.
				if (msgId.equals(mCurTaskInfo.msgId)) {
					return mCurTaskInfo;
				}
			}
		}
		
		if(mOnlyWifiGroupsList != null){
			if (DBG) Log.d("GoogleDrive.java", "getTaskId mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size() +" msgId:" + msgId);
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();
				 
				if (DBG) Log.d("GoogleDrive.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				if (DBG) Log.d("GoogleDrive.java", "msgId:"+mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
				if (msgId.equals(mCurTaskInfo.msgId)) {
					return mCurTaskInfo;
				}
			}
		}
		
		return null;
	}
	/**
	 * Reports every queued group's current task with its stored progress, general queue first.
	 * Nothing is sent when both queues are empty.
	 */
	@Override
	void onGetUnfinishTask(Context mContext) {
		if(mTaskInfoGroupsList != null){
			if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();
				
				if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);

			}
		}
		
		if(mOnlyWifiGroupsList != null){
			if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
			for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();

				if (DBG) Log.d("GoogleDrive.java", "onGetUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
			} 
		}
	}

	/**
	 * Answers a query by filling msgObj with one UnFinishTaskObj per queued group and sending it
	 * back to msg.replyTo. The reply is sent even when nothing is queued, in which case the array
	 * is simply not set.
	 */
	@Override
	void onQueryUnfinishTask(Context mContext, Message msg) {
		Bundle	bundle		= msg.getData();
		// A Bundle needs the class loader that knows MsgObj before getParcelable can rebuild that
		// custom Parcelable. Without this line the lookup can fail when the message crosses
		// processes.
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj	msgObj		= bundle.getParcelable("bundle_key_msgobj");
		if (msgObj == null) {
			Log.e("GoogleDrive.java", "onQueryUnfinishTask msgObj == null");
		} else {
			int taskInfoLen = mTaskInfoGroupsList.size();
			int onlyWifiLen = mOnlyWifiGroupsList.size();
			// Sizes one array for both queues. For example, with 2 general groups and 1 Wi-Fi
			// group, len is 3: the general groups fill slots 0 and 1, and the Wi-Fi group goes
			// into slot taskInfoLen + 0 = 2.
			int len = taskInfoLen + onlyWifiLen;
			if (len > 0) {
				if(DBG) Log.d("GoogleDrive.java", "onQueryUnfinishTask len:" + len);
				MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];
				
				for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
					GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
					GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();
					
					if (DBG) Log.d("GoogleDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
					
					unFinishTasks[i] = new MsgObj.UnFinishTaskObj();
					unFinishTasks[i].setStorageType(mCurTaskInfo.storageType);
					// Net type and app name come from the owning group, while the remaining fields
					// come from that group's current task.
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
					GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
					GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();
					
					if (DBG) Log.d("GoogleDrive.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
					
					// Wi-Fi entries are offset by taskInfoLen so they follow the general entries
					// without overwriting them.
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
			// replyTo is the Messenger of the requester, so the answer goes back to whoever asked.
			sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
		}
	}

	/**
	 * Re-sends the current task's progress so the notification can be refreshed. Nothing happens
	 * while mCurTask is null.
	 */
	@Override
	void onUpdateNotificationBar(Context mContext) {
		if(mCurTask != null){
			if(DBG) Log.d("GoogleDrive.java", "onUpdateNotificationBar");
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
		}
	}
	/**
	 * The first call creates the provider and loads saved groups in the background. Later calls
	 * only re-report a paused current task. The saved queues are merged in onPostExecute on the
	 * main thread, and a task is started there only if a queue was empty before the merge.
	 */
	@Override
	void initDb(final Context context, Handler cfsMessenger) {
		// Already initialised: the database is not read a second time. A current task that is
		// paused (status 3) is re-announced through setStatus, which sends a callback even when
		// the status does not change.
		if(mDBProvider != null){
			if ( mCurTask!= null && mCurTask.taskInfo.status == 3 ) {
	    		mCurTask.setStatus(3, true);
			}
			return;
		}
		// Created before the background read starts, so readTaskGroupFromDB and every later helper
		// find a non-null provider.
		mDBProvider = new DBProvider(context);
		
		new AsyncTask<Void, Void, ArrayList<GoogleDriveTaskInfoGroup>>(){

			@Override
			protected ArrayList<GoogleDriveTaskInfoGroup> doInBackground(Void... params) {

				// Runs on mAddTaskExecutor. It reads both tables and deletes any group rows it
				// finds invalid or empty.
				ArrayList<GoogleDriveTaskInfoGroup> resultInfoGroups = GoogleDrive.this.readTaskGroupFromDB(context);
				return resultInfoGroups;
			}

			@Override
			protected void onPostExecute(
					ArrayList<GoogleDriveTaskInfoGroup> resultInfoGroups) {
				// Runs on the main thread. When the database held no usable groups, nothing here
				// changes, and tasks already in memory stay as they are.
				if(resultInfoGroups != null && resultInfoGroups.size() > 0){
					Log.d("GoogleDrive.java", "initDb before mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
					boolean bShouldRun = false;
					boolean bShouldRun_onlyWifi = false;
					// Emptiness is captured before the merge. If upload or download had already
					// queued a group before this load finished, that queue counts as busy and no
					// restored group is auto-started from it.
					bShouldRun = (mTaskInfoGroupsList.size()==0?true:false);
					bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size()==0?true:false);
					addToGroupList(resultInfoGroups);
					
					// Called after the merge so that restored groups whose account has since left
					// the device are dropped too. It may itself cancel mCurTask and start another
					// group.
					cancelAllTaskByLoginAccount(context);
					

					Log.d("GoogleDrive.java", "initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
					Log.d("GoogleDrive.java", "initDb after mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					// The general queue is preferred. The Wi-Fi queue is used only when the
					// general queue was busy before the merge or is still empty after it.
					if (bShouldRun && mTaskInfoGroupsList.size()>0) {
						GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
						mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask()) ;

						if(DBG) Log.d("GoogleDrive.java", "fileName:"+mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
						if (!mCurTask.isPause()) {
							// Passing false suppresses the Wi-Fi toast. A Wi-Fi-only group
							// restored while off Wi-Fi just stays current until
							// onNetworkConnection retries it.
							executeTask(mCurTask, false);		
						} else {
							if(DBG) Log.d("GoogleDrive.java", "initDb 1111111");
							// A task saved as paused (isPause, status 3) is not restarted. Its
							// pause state is re-sent so listeners show it as paused.
							mCurTask.setStatus(3, true);
						}
					} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size()>0) {
						GoogleDriveTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
						mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask()) ;

						if(DBG) Log.d("GoogleDrive.java", "mOnlyWifiGroupsList fileName:"+mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);		
						} else {
							if(DBG) Log.d("GoogleDrive.java", "initDb 1111111");
							mCurTask.setStatus(3, true);
						}
					}else{
			    		// No restored group was started: a current task left in error is retried,
			    		// or a paused one re-announces its state.
			    		if ( mCurTask!= null && mCurTask.taskInfo.isError() ) {
			    			if(DBG) Log.d("GoogleDrive.java", "initDb 22222");
			    			executeTask(mCurTask, false);		
			    		}else if ( mCurTask!= null && mCurTask.taskInfo.status == 3 ) {
			    			if(DBG) Log.d("GoogleDrive.java", "initDb 33333");
				    		mCurTask.setStatus(3, true);
						}
					}
				}
			}
			
		}.executeOnExecutor(mAddTaskExecutor);
	
	}
	/**
	 * Splits the restored groups between the two queues by net type, keeping their database order.
	 * Net type 1 goes to the Wi-Fi queue and any other value to the general queue.
	 */
	private void addToGroupList(
			ArrayList<GoogleDriveTaskInfoGroup> resultInfoGroups) {
		for (int i = 0; i < resultInfoGroups.size(); i++) {
			GoogleDriveTaskInfoGroup curTaskInfoGroup = resultInfoGroups.get(i);
			// net type 1 means the group may only run on Wi-Fi
			if(curTaskInfoGroup.getNetType() == 1){
				mOnlyWifiGroupsList.add(curTaskInfoGroup);
			}else{
				mTaskInfoGroupsList.add(curTaskInfoGroup);
			}
		}
	}

	/**
	 * Builds a Drive v2 client authorised by OAuth2 for the given device account. No network call
	 * is made here; tokens are fetched when a request runs, which is why callers catch auth
	 * exceptions around execute() and not around this method.
	 */
	private Drive createGoogleDriveDevice(Context context, String name) {
		GoogleAccountCredential credential_n;
		credential_n = GoogleAccountCredential.usingOAuth2(
				context, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
		if(DBG) Log.d("GoogleDrive.java", "credential_n.getScope()="+ credential_n.getScope());
		// The name must match an account on the device. The callers pass the group token or
		// storage name.
		credential_n.setSelectedAccountName(name);

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		
		Drive drive = new Drive.Builder(transport, jsonFactory, credential_n)
				.setRootUrl(System.getProperty("host.www.googleapis.com", Drive.DEFAULT_ROOT_URL)).build();
		
		return drive;
	}

    /**
     * Validates the message, builds and persists an upload group on mAddTaskExecutor, then queues
     * it on the main thread and starts it if the transfer slot is free. Every early return replies
     * through sendOnAddTaskError and queues nothing.
     */
    @Override
    void upload(final Context context, Message msg) {
        Log.d("GoogleDrive.java", "upload");
        Bundle b = msg.getData();
        b.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = b.getParcelable("bundle_key_msgobj");
        // replyTo is captured as a final local so the background stage and onPostExecute can send
        // their replies to the same Messenger.
        final Messenger replyto = msg.replyTo;

        if (msgObj == null) {
            Log.e("GoogleDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid MsgObj");
            return;
        }
        // The storage name is used both as the group token and as the account name for the Drive
        // credential.
        final String storageName = msgObj.getStorageObj().getStorageName();
        if (storageName == null) {
            Log.e("GoogleDrive.java", "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid token");
            return;
        }

        // An empty file array is rejected just like a null one, since there would be nothing to
        // expand.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        // A null name has already returned above; this check adds the empty-string case, which
        // also could not select an account.
        if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("GoogleDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>() {

            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
                // Runs on mAddTaskExecutor. A fresh group id is created for each request, so two
                // identical requests give two separate groups.
                GoogleDriveTaskInfoGroup mGroup = new GoogleDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), storageName);
                mGroup.setAppName(msgObj.getAppName());
                mGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                mGroup.setNetType(msgObj.getNetType());
                mGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                mGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("GoogleDrive.java", "upload appName:" + msgObj.getAppName() + ", appType:"
                        + mGroup.getAppType() + ", isShowNotification:"
                        + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());

                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                // The target FileObj's file id is the Drive id of the destination folder. It
                // becomes the parent of every top-level entry.
                String topDstDir = targetfile.getFileId();
                String msgId = msgObj.getMsgId();
                // Expands the requested local paths into one list of files and folders. Entries
                // whose dstPath is left null get their Drive parent later from updateDirectory,
                // which only looks at entries after their folder's entry, so such entries must
                // come after that folder here.
                FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
                // The first entry's parent directory defines what counts as top level. Every entry
                // with the same parent is uploaded straight into the target folder.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                if (DBG) Log.d("GoogleDrive.java", "upload topFileParentPath:" + topFileParentPath);
                for (File f : expandFilesInfo.expandfiles) {
                    // Task type 1 is the upload type that executeTask checks for.
                    GoogleDriveTaskInfo info = new GoogleDriveTaskInfo(1, mGroup);
                    info.setFileName(f.getName());
                    info.setSrcPath(f.getAbsolutePath());
                    info.setDirectory(f.isDirectory());
                    // parentPath is later matched against a folder task's srcPath in
                    // updateDirectory to hand children their Drive parent id.
                    info.setParentPath(f.getParent());
                    info.setMsgObj(msgObj);
                    info.setCopyDir(targetfile);
                    info.setCopyfile(copyFileObj);
                    info.setMsgId(msgId);
                    info.setReplyto(replyto);
                    if (DBG) Log.d("GoogleDrive.java", "upload taskInfo.getPath():" + f.getPath()
                        + " getAbsolutePath:" + f.getAbsolutePath());
                    if (DBG) Log.d("GoogleDrive.java", "upload taskInfo.getParentPath():" + info.getParentPath()
                        + " topFileParentPath:" + topFileParentPath);
                    // Example: if the first entry is /sdcard/A, topFileParentPath is /sdcard. A
                    // then gets the target folder id, while /sdcard/A/b.txt has parent /sdcard/A,
                    // keeps a null dstPath, and receives A's new Drive id once A has been created.
                    if (info.getParentPath().equals(topFileParentPath)) {
                        info.setDstPath(topDstDir);
                    }
                    // Folders keep size 0, so they add nothing to the quota check or progress
                    // totals.
                    if (!f.isDirectory()) {
                        info.setSize(f.length());
                    }
                    if (DBG) Log.d("GoogleDrive.java", "upload file.getName():" + f.getName() + " isdir:"
                        + f.isDirectory() + " taskInfo.getDstPath():" + info.getDstPath());
                    info.setTmpPath(context.getCacheDir().getAbsolutePath());
                    mGroup.addTask(info);
                }

                // A request that expanded to no entries replies "empty group" in onPostExecute.
                if (mGroup.getCount() > 0) {
                    // external SD card removed
                    boolean fakeError = isExternalSdcardRemoved(context, mGroup.getChildAt(0).srcPath);
                    if(fakeError) {
                        Log.e("GoogleDrive.java", "upload, external sdcard is Removed!");
                        mGroup = null;
                    } else {
                        mGroup.moveToFrist();
                        mGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                        // Task rows are written before the group row, and both writes happen here
                        // on mAddTaskExecutor before onPostExecute queues the group.
                        writeTaskToDB(mGroup);
                        writeGroupToDB(mGroup);
                    }
                } else {
                    mGroup = null;
                }
                return mGroup;
            }

            // Runs on the main thread, so the queues and mCurTask are changed only here and in
            // other main-thread callbacks.
            @Override
            protected void onPostExecute(final GoogleDriveTaskInfoGroup result) {
                if(result == null) {
                    Log.e("GoogleDrive.java", "upload, result is null");
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                    return;
                }
                // if account which group belongs to is removed, remove all info on db
                if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                    return;
                }
                // add group to mainlist
                boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                // Both flags are computed before the new group is added. For example, with an
                // empty general queue and an idle slot, a general group starts at once; a Wi-Fi
                // group added while the general queue holds a paused group still starts, because
                // only the Wi-Fi queue has to be empty.
                boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                Log.d("GoogleDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                if(result.getNetType() == 1) {
                    mOnlyWifiGroupsList.add(result);
                } else {
                    mTaskInfoGroupsList.add(result);
                }

                // to consider run new task instantly
                if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) result.currentTask());
                    Log.d("GoogleDrive.java","upload !mCurTask.isPause():"+ !mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName );
                    if (!mCurTask.isPause()) {
                        // Calls executeUploadTask directly, skipping executeTask, because the
                        // group was just built as an upload.
                        executeUploadTask(mCurTask);
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                    mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) result.currentTask());
                    Log.d("GoogleDrive.java","upload !mCurTask.isPause():"+ !mCurTask.isPause()+" mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName );
                    if (!mCurTask.isPause()) {
                        // Off Wi-Fi, the new task stays current but does not start;
                        // onNetworkConnection retries it later.
                        if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
                            executeUploadTask(mCurTask);
                        } else {
                            DownloadAndUploadManager.getInstance().showToast();
                        }
                    } else {
                        mCurTask.setStatus(3, true);
                    }
                } else {
                    Log.d("GoogleDrive.java", "upload add new task");
                    // Reports state 7 for the new group's first task without calling setStatus, so
                    // the stored status of that task is left as it was.
                    sendOnTaskStateChanged((GoogleDriveTaskInfo) result.currentTask(), 7);
                    // The new group waits in its queue. A current task left in error is retried
                    // now, and a paused one re-sends its state.
                    if (mCurTask != null && mCurTask.taskInfo.isError()) {
                        executeTask(mCurTask, true);
                    } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                        mCurTask.setStatus(3, true);
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);
    }



    /**
     * Starts one upload for task on mIOTaskExecutor. It fails the task up front when the
     * destination id is missing, the source is gone, or the source is shorter than the recorded
     * progress. On finish it moves to the next task, drops the group, or schedules a retry.
     */
    private void executeUploadTask(final GoogleDriveIOTask task){

        final java.io.File file = new java.io.File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();

        if(DBG) Log.d("GoogleDrive.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:"+task.taskInfo.getSrcPath() + ", filename:" + task.taskInfo.getFileName());
        // Example: progress 5000 with a local file that is now 4000 bytes would make the resume
        // offset point past the end, so the task fails with 104 and status 6, and the whole group
        // is removed.
        if(desPath == null || desPath.length() == 0 || file == null || file.exists() == false || file.length() < task.taskInfo.progress){
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("GoogleDrive.java", "  desPath= " + desPath);
            Log.e("GoogleDrive.java", "  file.exists() = " + file.exists());
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        else {
            // A source on a removed SD card only reports state 2 and drops the group; the task's
            // own status is not changed here.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath()) ) {
                Log.e("GoogleDrive.java", "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            } else {
                // Status 1 is stored and announced before the background work is queued, so the
                // task counts as started while it waits behind other work on mIOTaskExecutor.
                task.setStatus(1, true);
                // The handle is kept on the IO task so cancel() and pause() can stop this
                // AsyncTask.
                task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
                    // errorCode and errorString are written in doInBackground and read in
                    // onPostExecute on the main thread. errorCode starts at 0.
                    private volatile int errorCode;
                    private volatile String errorString;
                    String copyArgument = "0";
                    // The group token is the account name, and com.google is the account type
                    // Android uses for Google accounts.
                    Account mAccount = new Account(task.getGroupToken(), "com.google");
                    // The Drive id of the item this task created. It is set on the worker thread
                    // and becomes the task's fileId, and for a folder it becomes the parent of its
                    // children.
                    private volatile String folderId;
                    // Throttling state for onProgressUpdate, touched only on the main thread.
                    private long curProcess = 0;
                    private long lastProcess = 0;
                    @Override
                    protected Boolean doInBackground(Void... params) {

                        boolean success = false;
                        double copySize = 0;

                        ArrayList<File> deleteFolders = new ArrayList<File>();
                        try {
                            Drive service = createGoogleDriveDevice(task.context, mAccount.name);
                                if (service != null) {
                                    // One about() call per attempt fetches quota and usage, so
                                    // every retry checks free space again.
                                    About about = service.about().get().execute();
                                    long quota = about.getQuotaBytesTotal();
                                    long used = about.getQuotaBytesUsed();
                                    if(DBG) Log.d("GoogleDrive.java", "quota:" + quota + " used:" + used);


                                        // Only the bytes not yet sent are compared with free
                                        // space. Example: size 10 MiB and progress 4 MiB need 6
                                        // MiB; with only 5 MiB free the upload stops with error 3,
                                        // which isRemovedByErrorCode treats as final.
                                        if ((task.taskInfo.size - task.taskInfo.progress) > (quota - used)) {
                                            Log.e("GoogleDrive.java", "executeUploadTask resume insufficient storage");
                                            errorCode = 3;
                                            errorString = "insufficient storage";
                                            return Boolean.valueOf(success);
                                        }
                                    String mimeType;
                                    // A folder is created by inserting metadata with the Drive
                                    // folder MIME type, the same string isGoogleDirectory tests
                                    // for.
                                    if (file.isDirectory()) {
                                        mimeType = "application/vnd.google-apps.folder";
                                    } else {
                                        mimeType = FileUtility.getMimeType(file);
                                    }
                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                    body.setTitle(file.getName());

                                    if(DBG) Log.d("GoogleDrive.java", "mimeType:" + mimeType + " Name: " + file.getName() + " desPath:" + desPath);
                                    // desPath is a Drive folder id, either the request's target
                                    // folder or one set by updateDirectory.
                                    body.setParents(Arrays.asList(new ParentReference().setId(desPath)));
                                    // Folders carry no content, so only metadata is inserted. The
                                    // new id is kept in folderId so onPostExecute can pass it to
                                    // the entries inside this folder.
                                    if (file.isDirectory()) {
                                        if(DBG) Log.d("GoogleDrive.java", "file is directory: " + file.getName());
                                        body.setMimeType(mimeType);

                                        com.google.api.services.drive.model.File insertFile = null;
                                        Exception ex = null;
                                        try {
                                            insertFile = service.files().insert(body).execute();
                                        } catch (Exception e) {
                                            ex = e;
                                        }
                                        // Any failure is rethrown so the outer catches below map
                                        // it to an error code.
                                        if ((insertFile == null) || (ex != null)) {
                                            Log.e("GoogleDrive.java", "uploadOperation - insert folder error: " + file.getPath());
                                            throw ex;
                                        }
                                        if(DBG) Log.d("GoogleDrive.java", "insertFile isdir: " + GoogleFileUtility.isGoogleDirectory(insertFile) + " insertFile.getId():" + insertFile.getId());
                                        folderId = insertFile.getId();
                                        deleteFolders.add(file);

                                    }  else if (task.taskInfo.size == 0){
                                        if(DBG) Log.d("GoogleDrive.java", "task.taskInfo.size == 0 file: " + file.getName());
                                        body.setMimeType(mimeType);
                                        body.setFileSize(file.length());
                                        try{
                                            com.google.api.services.drive.model.File insertFile = service.files().insert(body).execute();
                                            if(insertFile!=null){
                                                if(DBG) Log.d("GoogleDrive.java", "insertFile insertFile.getId():" + insertFile.getId());
                                                folderId = insertFile.getId();
                                                deleteFolders.add(file);
                                            }
                                        }catch(Exception e){
                                            Log.e("GoogleDrive.java", "task.taskInfo.size == 0 exception");
                                            // The cause is wrapped in a plain Exception, so this
                                            // failure lands in the final catch as 999, which
                                            // isRemovedByErrorCode sends to the retry branch.
                                            throw new Exception("uploadOperation - insert folder error: " + file.getPath());
                                        }
                                    } else {
                                        if(DBG) Log.d("GoogleDrive.java", "task.taskInfo.progress == " + task.taskInfo.progress + "file: " + file.getName());
                                        BufferedInputStream stream = null;
                                        // Content goes through a buffered stream over the local
                                        // file, and on a retry it is skipped forward by the bytes
                                        // already counted as sent.
                                        stream = new BufferedInputStream(new FileInputStream(file));
                                        // resume from the bytes already uploaded
                                        if (task.taskInfo.progress > 0L)
                                            stream.skip(task.taskInfo.progress);
                                        // The content length is the full file length, while the
                                        // saved upload URL and the byte count from the last
                                        // attempt are handed to the uploader below.
                                        InputStreamContent mediaContent = new InputStreamContent(mimeType, stream);
                                        mediaContent.setLength(file.length());
                                        Drive.Files.Insert insert = service.files().insert(body, mediaContent);
                                        MediaHttpUploader uploader = insert.getMediaHttpUploader();
                                        // uploadUrl is null on the first attempt and is filled in
                                        // by the UPLOAD_URL_GENERATED case below. updateTaskStatus
                                        // stores it when the status becomes 6 or 3, so a retry or
                                        // resume can pass it back here.
                                        uploader.setResumableUploadUrl(task.taskInfo.uploadUrl);
                                        uploader.setTotalBytesServerReceived(task.taskInfo.progress);
                                        // The listener is called from within insert.execute() on
                                        // this worker thread, so it hands progress to the main
                                        // thread through publishProgress.
                                        uploader.setProgressListener(new MediaHttpUploaderProgressListener(){

                                            @Override
                                            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                                 switch (uploader.getUploadState()) {
                                                     case INITIATION_STARTED:
                                                         if(DBG) Log.d("GoogleDrive.java", "Initiation has started!");
                                                         break;
                                                     case INITIATION_COMPLETE:
                                                         if(DBG) Log.d("GoogleDrive.java", "Initiation is complete!");
                                                         break;
                                                     case MEDIA_IN_PROGRESS:
                                                         long curProcess = uploader.getNumBytesUploaded();
                                                         // Sends bytes sent and total size to
                                                         // onProgressUpdate, which throttles how often they
                                                         // are reported.
                                                         publishProgress(new Long[]{
                                                                 Long.valueOf(curProcess),
                                                                 Long.valueOf(task.taskInfo.size)});

                                                         // cancel(true) on this AsyncTask sets isCancelled.
                                                         // The byte count is saved first, then the
                                                         // IOException aborts execute(). For a cancelled
                                                         // AsyncTask, onCancelled runs instead of
                                                         // onPostExecute, so the 206 set by the catch below
                                                         // is never acted on.
                                                         if (isCancelled()) {
                                                             task.taskInfo.progress = curProcess;
                                                             // Unlike other status writes, this database update
                                                             // runs directly on the IO thread instead of being
                                                             // queued on mAddTaskExecutor.
                                                             updateTaskStatus(task, task.taskInfo.getStatus());
                                                             throw new IOException("cancelled");
                                                         }
                                                        break;
                                                     case MEDIA_COMPLETE:
                                                         if(DBG) Log.d("GoogleDrive.java", "Upload is complete!");
                                                         break;
                                                     case NOT_STARTED:
                                                         if(DBG) Log.d("GoogleDrive.java", "Upload is not started!");
                                                         break;

                                                     case UPLOAD_URL_GENERATED:
                                                         // The session URL is kept only in memory here;
                                                         // updateTaskStatus persists it when the status
                                                         // becomes 6 or 3.
                                                         task.taskInfo.uploadUrl = uploader.getResumableUploadUrl();
                                                         if(DBG) Log.d("GoogleDrive.java", "UPLOAD_URL_GENERATED url = " + task.taskInfo.uploadUrl);
                                                         break;
                                                 }
                                            }
                                        });
                                        // Progress callbacks arrive once per chunk, so with 1 MiB
                                        // chunks (1048576 bytes) the reported count moves in steps
                                        // of up to that size.
                                        uploader.setChunkSize(1048576);
                                        // Blocks until the whole file is sent or an exception ends
                                        // the attempt.
                                        com.google.api.services.drive.model.File insertFile = insert.execute();
                                        copySize = copySize + file.length();
                                        // The returned Drive id replaces the task's fileId in
                                        // onPostExecute.
                                        folderId = insertFile.getId();
                                        if(DBG) Log.d("GoogleDrive.java", "folderId:" + folderId);
                                        if ("1".equals(copyArgument) && !file.delete()) {
                                            throw new Exception("copyFilesToRemote - delete local file error: " + file.getPath());
                                        }
                                    }
                                    int i;
                                    if ("1".equals(copyArgument)) {
                                        for (i = deleteFolders.size() - 1; i >= 0; i--) {
                                            if (deleteFolders.get(i).exists() && !deleteFolders.get(i).delete()) {
                                                throw new Exception("copyFilesToRemote - delete local folder error: " + ((File) deleteFolders.get(i)).getPath());
                                            }
                                        }
                                    }
                                }
                           // Reached only when no exception was thrown on the way.
                           success = true;
                        } catch (UserRecoverableAuthIOException userAuthException) {
                            // UserRecoverableAuthIOException is an IOException, so it is caught
                            // before the general IOException handler. Code 2 means the user has to
                            // act, and isRemovedByErrorCode ends the group for it.
                            Log.e("GoogleDrive.java", userAuthException.toString());
                            errorCode = 2;
                            errorString = userAuthException.getMessage();
                        } catch (GoogleAuthException googleAuthException) {
                            Log.e("GoogleDrive.java", googleAuthException.toString());
                            errorCode = 2;
                            errorString = googleAuthException.getMessage();
                        } catch (GoogleJsonResponseException e) {
                            // GoogleJsonResponseException is also an IOException subclass and must
                            // come first. getErrMsg maps its HTTP code: for example, 404 becomes
                            // 201, which is a final failure, while an unlisted code becomes 999,
                            // which is retried.
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = getErrMsg(e);
                            errorString = e.getMessage();
                        } catch (OperationCanceledException e) {
                            // Account-manager failures get 206, the same code as network errors,
                            // so they go down the retry path.
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                        } catch (AuthenticatorException e) {
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                        }catch (IOException e) {
                            // All other I/O errors, including the "cancelled" exception thrown in
                            // the listener, map to 206 and are retried.
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                        } catch (Exception e){
                            // Anything else maps to 999, which is retried.
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 999;
                            errorString = e.getMessage();
                        }


                        return Boolean.valueOf(success);
                    }

                    // Runs on the main thread. A report is sent when progress moved more than 1%
                    // of the total or more than 512 KiB since the last report. Example: for a
                    // 2,000,000-byte file, 1% is 20,000 bytes, so every 1 MiB chunk produces a
                    // report.
                    protected void onProgressUpdate(Long... values) {
                        // Progress arriving after a pause or cancel is ignored, so it cannot
                        // overwrite the value saved at that moment.
                        if(task.isCancel() || task.isPause())
                            return;
                        curProcess = values[0].longValue();
                        task.taskInfo.progress = curProcess;
                        if (((double)(curProcess - lastProcess) > ((double)(values[1].longValue() * 0.01)))
                                || (curProcess - lastProcess > 512*1024)){
                            sendOnTaskProcess(task.taskInfo, values[1].longValue(), curProcess);
                            lastProcess = curProcess;
                        }
                    }

                    // Runs instead of onPostExecute after cancel(true). The retry counter is reset
                    // so a later resume starts with the full retry budget.
                    protected void onCancelled() {
                        Log.d("GoogleDrive.java", "uploadOperation onCancelled");
                        task.taskInfo.setTryCounter(0);
                        super.onCancelled();
                    }

                    // Runs on the main thread once doInBackground returns without being cancelled.
                    protected void onPostExecute(final Boolean result) {
                        if(DBG){
                            Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute start ------");
                            Log.d("GoogleDrive.java", "  result = " + result);
                            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                            Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                            Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
                            Log.d("GoogleDrive.java", "  errorString = " + errorString);
                            Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute end ------");
                        }
                        // The handle is cleared first so that a later cancel() or pause() does not
                        // try to cancel a finished operation.
                        task.uploadOperation = null;
                        // A pause or cancel that arrived while the upload was finishing wins, and
                        // the result is dropped.
                        if(task.isCancel() || task.isPause())
                            return;

                        if(result){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setFileId(folderId);

                            // Reports 100% before status 5 is stored and the next task starts.
                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                            task.setStatus(5, true);
                            if(task.taskInfo.isDirectory()){
                                // The new folder id is passed to this folder's children before
                                // startNewTask runs one of them.
                                updateDirectory(task, folderId);
                            }
                            startNewTask(task);
                        }else{
                            // Results 0 and 2 are both final: the error is stored, status 6 is
                            // announced, and the whole group is removed so the next one can start.
                            if(isRemovedByErrorCode(errorCode) == 0){
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            }else if (isRemovedByErrorCode(errorCode) == 2) {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            } else {
                                // Retryable failure. Each failure adds one to the counter; once it
                                // passes 100, or the network is down, the error is stored with
                                // status 6 and the group stays queued without being restarted
                                // here.
                                task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                                if(DBG) Log.d("GoogleDrive.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                                // give up after 100 retries or when the network is gone
                                if(!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100){
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    return;
                                }
                                // Status 6 is stored without a callback, then resume() looks up
                                // mCurTask's task id, sets status 4 and calls executeTask again.
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                        }
                    }

                }.executeOnExecutor(mIOTaskExecutor);
            }
        }

    }

    /**
     * Advances within the task's group: the next child becomes mCurTask and runs with toasts
     * enabled. When there is no next child, the finished group is dropped and the next queued
     * group starts.
     */
    private void startNewTask(final GoogleDriveIOTask task){
        if(task.getGroup().hasNext()){
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new GoogleDriveIOTask(task.context, (GoogleDriveTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        }else{
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Removes the group from its queue and deletes its rows, but does not touch mCurTask or start
     * anything. Callers must deal with the current task themselves.
     */
    private void removeGroup(final GoogleDriveTaskInfoGroup group) {
        if(DBG) {
            Log.d("GoogleDrive.java", "----- [removeGroup] start ------");
            Log.d("GoogleDrive.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        }

        // net type 1: Wi-Fi only
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        // Deletes run on mAddTaskExecutor after any status writes already queued there, so a late
        // status update cannot bring back rows for a removed group.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if(DBG) {
            Log.d("GoogleDrive.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Drops a finished or failed group and picks the next task. The current task is cancelled only
     * when it belongs to this group and is in error. The same-kind queue is tried first: after a
     * Wi-Fi group, the Wi-Fi head is preferred; otherwise the general head.
     */
    private void removeGroupAndStartNewOne(final GoogleDriveTaskInfoGroup group){
        if(DBG) {
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("GoogleDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("GoogleDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }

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
        if(DBG) Log.d("GoogleDrive.java", "group.currentTask().isError():" + group.currentTask().isError());
        // A group that completed normally has no error, so its current task is left alone;
        // cancel() would set status 2, and setStatus then ignores every later change.
        if(mCurTask!= null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()){
            if(DBG) Log.d("GoogleDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }
        if(DBG) Log.d("GoogleDrive.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused head becomes mCurTask but is not executed, so resume(taskId) can find
                // it as the current task.
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else if (mTaskInfoGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else {
                // With both queues empty the slot is cleared, and the next upload or download sees
                // it as idle.
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else if (mOnlyWifiGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else {
                mCurTask = null;
            }
        }

        if(DBG) Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
    }

    /**
     * Gives a newly created Drive folder's id to its direct children. Only entries after the
     * group's progress index are scanned, and each one whose parentPath equals this folder's local
     * path gets the id as its dstPath. Example: folder /sdcard/A created as X means
     * /sdcard/A/b.txt gets dstPath X.
     */
    private void updateDirectory(final GoogleDriveIOTask task, final String fileId) {

        if (DBG) Log.d("GoogleDrive.java", "updateDirectory fileId:"+fileId+" task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final GoogleDriveTaskInfo item = (GoogleDriveTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) Log.d("GoogleDrive.java", "item.taskInfo.getParentPath():"+item.getParentPath()+" getFileName:"+item.getFileName());
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) Log.d("GoogleDrive.java", "updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The new destination is also written to the database, so a restored queue still
                // knows where each child goes.
                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    /**
     * Stores a task's destination by task_id. A zero-row update is only logged, leaving the
     * database out of step with memory.
     */
    private void updateTaskDstPath(GoogleDriveTaskInfo item, String dstPath) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = new String[] {
                item.getTaskId()
            };
            ContentValues cv = new ContentValues();
            cv.put("file_dst_path", dstPath);

            int result = mDBProvider.update("googledrive_resume_table", cv, whereClause, whereArgs);
            if (result == 0) {
                Log.e("GoogleDrive.java", "updateTaskDstPath failed, filename = " + item.fileName +
                            " dstPath = " + dstPath);
            }
        }
    }

    /**
     * Starts a task by type: 1 goes to executeUploadTask and 0 to executeDownLoadTask. A
     * Wi-Fi-only group (net type 1) starts only while Wi-Fi is connected; otherwise a toast is
     * shown only when isShowToast is true, and the task stays current. Exceptions thrown while
     * starting are caught here and not reported.
     */
    private void executeTask(GoogleDriveIOTask task, boolean isShowToast) {

        if (DBG) {
            Log.d("GoogleDrive.java", "----- [executeTask] start ------");
            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("GoogleDrive.java", "  netType = " + task.getGroup().getNetType());
            Log.d("GoogleDrive.java", "----- [executeTask] end ------");
        }
        try {
            // task type 1 is upload, 0 is download; net type 1 requires Wi-Fi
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
        } catch (Exception e) {

        }
    }

    /**
     * A Drive item counts as a folder only by its MIME type; anything else is treated as a file.
     */
    private boolean isGoogleDirectory(com.google.api.services.drive.model.File file) {
        return "application/vnd.google-apps.folder".equals(file.getMimeType());
    }

    /**
     * Fetches the metadata of every requested Drive id with one files().get call each, then walks
     * the whole tree. The first failed lookup is logged and rethrown, so callers get either a full
     * list or an exception.
     */
    public ArrayList<GoogleDriveTaskInfo> expandFiles(final Drive drive, final MsgObj.FileObj[] copyFileObj,
            final String parentPath, final GoogleDriveTaskInfoGroup group) throws Exception {

        ArrayList<GoogleDriveTaskInfo> taskInfos = new ArrayList<GoogleDriveTaskInfo>();
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) Log.d("GoogleDrive.java", "expandFiles  fileObj.getFileId():"+fileObj.getFileId());
            com.google.api.services.drive.model.File file = null;
            try {
                Drive.Files.Get myGet = drive.files().get(fileObj.getFileId());
                if (DBG) Log.d("GoogleDrive.java", "expandFiles myGet");
                file = myGet.execute();
                Log.d("GoogleDrive.java", "expandFiles file");
            } catch (UserRecoverableAuthIOException urae) {
                Log.e("GoogleDrive.java", "expandFiles UserRecoverableAuthIOException");
                throw urae;
            } catch (GoogleJsonResponseException gre) {
                // The JSON error details are only logged here; callers map the exception again
                // with getErrMsg.
                GoogleJsonError error = gre.getDetails();
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                Log.e("GoogleDrive.java", "expandFiles GoogleJsonResponseException, errCode: "+errCode+"; errMsg: "+errMsgString);
                throw gre;
            } catch (HttpResponseException hre) {
                int errCode = hre.getStatusCode();
                String errMsgString = hre.getMessage();
                Log.e("GoogleDrive.java", "expandFiles HttpResponseException, errCode: "+errCode+"; errMsg: "+errMsgString);
                throw hre;
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles IOException");
                throw e;
            } catch (Exception e) {
               e.printStackTrace();
               Log.e("GoogleDrive.java", "expandFiles Exception");
               throw e;
            }

            // A failed lookup is logged and rethrown, so no null entry is added.
            files.add(file);
        }
        // Starts the recursive walk with an empty result list and the given path prefix.
        return expandFiles(drive, files, taskInfos, parentPath, group);
    }

    /**
     * Depth-first, pre-order walk: each folder's entry is appended before its children, so during
     * a download the local folder is created before the files inside it. dstPath is the path
     * relative to the download root. Example: folder Photos holding a.jpg gives /Photos, then
     * /Photos/a.jpg.
     */
    private ArrayList<GoogleDriveTaskInfo> expandFiles(final Drive drive,
            final ArrayList<com.google.api.services.drive.model.File> files, final ArrayList<GoogleDriveTaskInfo> taskInfos,
            final String parentPath, final GoogleDriveTaskInfoGroup group) throws Exception {
        if (files != null && files.size() > 0) {

            if (DBG) Log.d("GoogleDrive.java", "files.size():"+files.size());
            for (com.google.api.services.drive.model.File file : files) {
                // Skipping the entry also skips its subtree, because the recursion below is never
                // reached for it.
                if (containsParentReference(file.getTitle())) {
                    Log.e("GoogleDrive.java", "expandFiles skip file with invalid title, id:" + file.getId());
                    continue;
                }
                // Titles become path segments as they are; the download stage rejects any
                // resulting path that leaves the target folder.
                String path = parentPath + "/" + file.getTitle();
                String downloaderUrl = file.getDownloadUrl();

                // Google Docs files have no download URL; use the first export link instead
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    // Picks the first entry of the export-link map, so the map's iteration order
                    // decides which export format is downloaded.
                    downloaderUrl = file.getExportLinks().entrySet().iterator().next().getValue();
                    if (DBG) Log.d("GoogleDrive.java", "jdoe mime : "+file.getExportLinks().entrySet().iterator().next().getKey());
                }


                GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(0, group);
                // The modification time in milliseconds is stored as a string and later used with
                // the file id as the download cache key.
                newTaskInfo.setLastModifidTime(""+file.getModifiedDate().getValue());
                newTaskInfo.setFileName(file.getTitle());
                newTaskInfo.setFileId(file.getId());
                newTaskInfo.setDstPath(path);
                newTaskInfo.setDirectory(isGoogleDirectory(file));
                // For downloads, srcPath holds a URL, not a local path.
                newTaskInfo.setSrcPath(downloaderUrl);
                // Folders keep size 0, and a file whose size Drive does not report also counts as
                // 0.
                if (!isGoogleDirectory(file))
                    newTaskInfo.setSize(file.getFileSize() == null ? 0 : file.getFileSize());
                if (DBG) Log.d("GoogleDrive.java", "file.getId():"+file.getId()+" file.getTitle():"+file.getTitle()+" srcpath:"
                        +downloaderUrl+" isdir:"+(isGoogleDirectory(file)));
                if (DBG) Log.d("GoogleDrive.java", "file.getModifiedDate().getValue(): despath:"+path);
                taskInfos.add(newTaskInfo);

                if (isGoogleDirectory(file)) {
                    // Each folder costs at least one list request, and its children are appended
                    // straight after the folder's own entry.
                    expandFiles(drive, childList(drive, file.getId()), taskInfos, path, group);
                }
            }
        } else {
            // An empty folder reaches here through the recursion; its own entry was already added
            // by the caller.
            Log.e("GoogleDrive.java", "files == null || && files.size() = 0");
        }

        return taskInfos;
    }

    /**
     * Splits a title on / and \ and returns true only if some segment is exactly "..". Examples:
     * "a/../b" and ".." give true, while "..foo", "..." and null give false.
     */
    private static boolean containsParentReference(String title) {
        if (title == null) {
            return false;
        }
        for (String part : title.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the non-trashed children of a folder, requesting up to 200 items per call and
     * following page tokens. Example: 450 children take three requests returning 200, 200 and 50.
     */
    private ArrayList<com.google.api.services.drive.model.File> childList(Drive drive,
            final String fileID) throws IOException {

        if (DBG) Log.d("GoogleDrive.java", "childList fileID="+fileID);
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
        // The folder id is placed inside single quotes in the query string, so it must not contain
        // a quote.
        String query = "trashed = false and '" + fileID + "' in parents";
        com.google.api.services.drive.Drive.Files.List request = drive.files().list().setQ(query);
        request.setMaxResults(200);

        // page through the children until no next page token is returned
        do {
            FileList fileList = request.execute();
            // A page without items ends the paging and returns what has been collected so far.
            if (fileList == null || fileList.getItems() == null) {
                if (DBG) Log.d("GoogleDrive.java", " get null and break");
                break;
            }

            if (DBG) Log.d("GoogleDrive.java", "childList children size ="
                    + fileList.getItems().size());

            result.addAll(fileList.getItems());
            for (com.google.api.services.drive.model.File children:fileList.getItems()) {
                if (children != null) {

                    if (DBG) Log.d("GoogleDrive.java", "   children.getItems() file name ="
                            + children.getTitle());
                }
            }
            String strNextPageToken = fileList.getNextPageToken();
            if (DBG) Log.d("GoogleDrive.java", "fileList.getNextPageToken() != null is "
                    + (strNextPageToken != null));
            // An empty token ends the loop just like a missing one.
            if ((strNextPageToken == null) || (strNextPageToken.length() <= 0)) {
                break;
            }
            request.setPageToken(strNextPageToken);
        } while (true);
        return result;
    }

    /**
     * Tests whether files can be created under fullPath. A probe subfolder is created there if
     * missing, its canWrite() result is checked, and then it is deleted. An existing probe is only
     * tested. Any exception counts as not writable.
     */
    private boolean isFolderWritable(String fullPath) {
        String path;
        boolean flag = false;

        try {
            if (DBG) Log.d("GoogleDrive.java", "download fullPath:"+fullPath);
            path = fullPath + File.separator + "jdoe";
            if (DBG) Log.d("GoogleDrive.java", "download path:"+path);
            File file = new File(path);
            if (!file.exists()) {
                // mkdirs also creates fullPath itself when it does not exist yet.
                file.mkdirs();
                if (file.canWrite()) {
                    if (DBG) Log.d("GoogleDrive.java", "download file.canWrite()");
                    file.delete();
                } else {
                    if (DBG) Log.d("GoogleDrive.java", "download file.canWrite():"+file.canWrite());
                    return flag;
                }
            } else if(!file.canWrite()){
                if (DBG) Log.d("GoogleDrive.java", "download !file.canWrite()");
                return flag;
            }
            flag = true;
        }catch (Exception e)
        {
            Log.e("GoogleDrive.java", "download exception");
            flag = false;
        }
        return flag;
    }

    /**
     * Maps the HTTP status in a Drive JSON error to this class's error codes. A missing exception
     * or missing details gives 999.
     */
    private int getErrMsg(GoogleJsonResponseException e){
        int errMsgWhat = 999;
        if (e != null) {
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                Log.d("GoogleDrive.java", "getErrMsg error.getCode()="+errCode);
                // map HTTP status codes to internal error codes
                switch (errCode) {
                    // 401 Unauthorized becomes 2, the same code the auth exceptions use, so
                    // isRemovedByErrorCode treats it as final.
                    case 401:
                        errMsgWhat = 2;
                        break;
                    // 403 Forbidden becomes 209 and 404 Not Found becomes 201; both are final
                    // failures.
                    case 403:
                        errMsgWhat = 209;
                        break;
                    case 404:
                        errMsgWhat = 201;
                        break;
                    // 400 Bad Request becomes 5, which is also final.
                    case 400:
                        errMsgWhat = 5;
                        break;
                    default:
                        errMsgWhat = 999;
                        break;
                }
            }
        }
        return errMsgWhat;
    }

    /**
     * Sorts an error code for the transfer callbacks: 2 returns 2, the listed codes return 0, and
     * everything else returns 1. Callers treat 0 and 2 as final and 1 as retryable. Example: 206
     * gives 1 and is retried, while 209 gives 0 and ends the group.
     */
    private int isRemovedByErrorCode(int errorCode){
        Log.d("GoogleDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
        int result = 1;
        switch (errorCode) {
            case 2:
                result = 2;
                break;

            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                result = 0;
                break;

            default:
                result = 1;
                break;
        }
        return result;
    }

    /**
     * Validates the message, then on mAddTaskExecutor checks for cancellation, checks the target
     * folder, expands the Drive tree into local paths and persists the group. onPostExecute queues
     * it and starts it if the slot is free. Each early validation failure replies through
     * sendOnAddTaskError and queues nothing.
     */
    @Override
    void download(Context context, Message msg){
        Log.d("GoogleDrive.java", "download");
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj)bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        if(msgObj == null){
            Log.e("GoogleDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid MsgObj");
            return;
        }

        final String storageName = msgObj.getStorageObj().getStorageName();
        if(storageName == null){
            Log.e("GoogleDrive.java", "storageName == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid token");
            return;
        }

        if(msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0){
            Log.e("GoogleDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 999, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("GoogleDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if(msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0){
            Log.e("GoogleDrive.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        AsyncTask<Void, Void, GoogleDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, GoogleDriveTaskInfoGroup>(){
            private volatile int errorCode;
            private volatile String msgId;
            private volatile String errorString;

            @Override
            protected GoogleDriveTaskInfoGroup doInBackground(Void... params) {
                // msgId is written on the worker thread and read again in onPostExecute, hence the
                // volatile field.
                msgId = msgObj.getMsgId();
                if(msgId != null && msgId.length() > 0){
                    // Cancelled before any work: returning null makes onPostExecute drop the id
                    // and reply with errorCode, which is still 0.
                    if(canceList.contains(msgId)){
                        Log.e("GoogleDrive.java", "cancel task!!");
                        return null;
                    }
                }
                if (DBG) {
                    Log.d("GoogleDrive.java",
                            "download(), start at = " + System.currentTimeMillis());
                }

                GoogleDriveTaskInfoGroup taskInfoGroup = new GoogleDriveTaskInfoGroup(context, TaskInfoGroup.createGroupId(), storageName);
                taskInfoGroup.setAppName(msgObj.getAppName());
                taskInfoGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                taskInfoGroup.setNetType(msgObj.getNetType());
                taskInfoGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                taskInfoGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                // Only downloads record a thumbnail type on the group.
                taskInfoGroup.setThumbnailType(msgObj.getThumbnailType());

                if (MgrLog.DBG) {
                    Log.d("GoogleDrive.java", "download appName:" + msgObj.getAppName() + ", appType:"
                            + taskInfoGroup.getAppType() + ", isShowNotification:"
                            + msgObj.isShowNotificationBar() + ", msgObj.getThumbnailType():" + msgObj.getThumbnailType()
                            + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                // Only the account name is used; it selects the credential for the Drive client.
                Account account = new Account(msgObj.getStorageObj().getStorageName(), "com.google");
                Drive drive = createGoogleDriveDevice(context, account.name);
                if (drive != null) {
                    MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                    MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                    final String targetFolder = copyDir.getFullPath();
                    long totalFileSize = 0;
                    // When the target cannot be written directly but the SAF helper allows writing
                    // there, the group is marked as external SD card, and every later write goes
                    // through DocumentFile. Otherwise the request ends with null and error code 0.
                    if (!isFolderWritable(copyDir.getFullPath())) {
                        if (!SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
                            Log.e("GoogleDrive.java", "download !isFolderWritable(copyDir.getFullPath())");
                            return null;
                        } else {
                            Log.d("GoogleDrive.java", "download setExternalSdcard=true");
                            taskInfoGroup.setExternalSdcard(true);
                        }
                    }

                    try {
                        // An empty prefix gives relative paths such as /Photos/a.jpg, which are
                        // joined to the target folder below.
                        ArrayList<GoogleDriveTaskInfo> files = expandFiles(drive,copyFileObj, "", taskInfoGroup);

                        for (GoogleDriveTaskInfo taskInfo : files) {
                            String tmpPath = taskInfo.getDstPath();
                            StringBuilder sb = new StringBuilder();
                            sb.append(targetFolder);
                            sb.append(tmpPath);
                            // Example: target /storage/emulated/0/Download with entry
                            // /Photos/a.jpg gives /storage/emulated/0/Download/Photos/a.jpg, which
                            // is accepted. A path that resolves outside the target is skipped, and
                            // the entry is not added to the group.
                            if (!isPathInsideFolder(targetFolder, sb.toString())) {
                                Log.e("GoogleDrive.java", "download, skip entry outside target folder: " + tmpPath);
                                continue;
                            }
                            taskInfo.setDstPath(sb.toString());

                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            // The temporary file sits next to the final file. Example: .../a.jpg
                            // at 14:03:07 gets .../a.jpg_140307.tmp. Keeping it in the same folder
                            // lets executeMoveTask finish with a rename.
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");

                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgId);
                            taskInfo.setMsgObj(msgObj);
                            taskInfoGroup.addTask(taskInfo);

                            // Folders add 0, so the total counts file bytes only.
                            totalFileSize += taskInfo.getSize();
                        }

                    } catch (UserRecoverableAuthIOException e) {
                        // These handlers only record the error. expandFiles threw before
                        // returning, so the group stays empty, the count check below fails, and
                        // null is returned with this code for onPostExecute to report.
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 2;
                        errorString = e.getMessage();
                    } catch (GoogleAuthException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 2;
                        errorString = e.getMessage();
                    } catch (GoogleJsonResponseException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = getErrMsg(e);
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        // IOException is caught after the JSON and auth cases because they are its
                        // subclasses; this branch returns at once.
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                        return null;
                    } catch(Exception e){
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                        return null;
                    }

                    Log.d("GoogleDrive.java",
                            "download(), newGroup.getCount() = " + taskInfoGroup.getCount());

                    // A second check catches a cancel that arrived during the slow Drive
                    // traversal, before anything is written.
                    if(msgId != null && msgId.length() > 0){
                        if(canceList.contains(msgId)){
                            Log.e("GoogleDrive.java", "11 cancel task!!");
                            return null;
                        }
                    }
                    if (taskInfoGroup.getCount() > 0) {
                        // Only the first entry's destination is checked for a removed SD card.
                        if (isExternalSdcardRemoved(context, taskInfoGroup.getChildAt(0).dstPath)) {
                            Log.e("GoogleDrive.java", "download, external sdcard is Removed!");
                            return null;
                        }
                        taskInfoGroup.moveToFrist();
                        taskInfoGroup.setTotalFileSize(totalFileSize);

                        if (DBG) {
                            Log.d("GoogleDrive.java",
                                    "download(), start write db = " + System.currentTimeMillis());
                        }
                        // Tasks are written before the group row, as in upload.
                        writeTaskToDB(taskInfoGroup);
                        writeGroupToDB(taskInfoGroup);
                        if (DBG) {
                            Log.d("GoogleDrive.java",
                                    "download(), end write db = " + System.currentTimeMillis());
                        }
                        return taskInfoGroup;
                    }
                } else {
                    Log.e("GoogleDrive.java", "drive == null");
                }

                // Reached when the client is missing or nothing was collected; errorCode keeps
                // whatever value was recorded above, and 0 if none was.
                return null;
            }

            @Override
            protected void onPostExecute(GoogleDriveTaskInfoGroup result) {
                // Runs on the main thread. A null result is reported as an add error.
                if (result == null) {
                    Log.e("GoogleDrive.java", "download, result is null");
                    // The cancelled id is consumed here, so a later request with the same id is
                    // not blocked. remove takes out only one occurrence.
                    if(msgId != null && msgId.length() > 0 && canceList.contains(msgId)){
                        if (MgrLog.DBG) Log.d("GoogleDrive.java", "onPostExecute cancel msgId:" + msgId);
                        canceList.remove(msgId);
                    }
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                }else
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    // Cancelled after the group was persisted: its rows are deleted, and an error
                    // is sent back in place of a queued group.
                    if (MgrLog.DBG) Log.d("GoogleDrive.java", "onPostExecute cancel task!!");
                    canceList.remove(msgId);
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }
                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else{
                    // Queue emptiness is read before the new group is added, so a group starts at
                    // once only when its own queue was empty and no task is running; otherwise it
                    // waits behind the groups already queued.
                    boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                    // Both flags are computed before the add, with the same rules as in upload.
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                    Log.d("GoogleDrive.java", "download bShouldRun:" + bShouldRun
                            + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                    // Net type 1 sends the group to the Wi-Fi queue.
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo)result.currentTask());
                        Log.d("GoogleDrive.java", "download !mCurTask.isPause():"
                                + (!mCurTask.isPause()) +
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // Called directly, bypassing executeTask, because this group was just
                            // built for downloading.
                            executeDownLoadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo)result.currentTask());
                        Log.d("GoogleDrive.java", "download !mCurTask.isPause():"
                                + (!mCurTask.isPause()) +
                                " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                            // Off Wi-Fi the task stays current and unstarted; onNetworkConnection
                            // retries it later.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("GoogleDrive.java", "download add new task");
                        // Announces state 7 for the queued group without changing its stored
                        // status.
                        sendOnTaskStateChanged((GoogleDriveTaskInfo)result.currentTask(), 7);
                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) { //stop
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }
        };
        addTask.executeOnExecutor(mAddTaskExecutor);

    }


    /**
     * Returns true, if the path resolves to the folder itself or to a location below it.
     */
    private static boolean isPathInsideFolder(String folder, String path) throws IOException {
        // getCanonicalPath resolves "..", "." and symbolic links, so the comparison is made on the
        // real locations.
        String base = new File(folder).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Appending the separator stops prefix tricks: /data/out2/x does not start with
        // /data/out/, so it is rejected even though it starts with /data/out.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Returns true, if the account has removed or not login.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        // A group without an account name is treated as orphaned.
        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        AccountManager accountManagement = AccountManager.get(context);
        Account[] googledriveAccountList = accountManagement
                .getAccountsByType("com.google");
        // With no com.google accounts on the device, every account counts as removed.
        if (googledriveAccountList.length == 0){
            if (MgrLog.DBG) Log.d("GoogleDrive.java", "isLoginAccountRemoved googledriveAccountList.length == 0 remove googledrive data!");
            return true;
        }
        if (MgrLog.DBG) Log.d("GoogleDrive.java", "isLoginAccountRemoved googledriveAccountList");
        int size = googledriveAccountList.length;
        // Case-sensitive match against the names of the device's Google accounts.
        for (int i = 0; i < size; i++) {
            if (accountName.equals(googledriveAccountList[i].name)) {
                if (MgrLog.DBG) Log.d("GoogleDrive.java", "accountName.equals(googledriveAccountList[i].name)");
                return false;
            }
        }
        return true;
    }

    /**
     * Download entry point that first checks storage permission for external SD card groups. While
     * the SAF helper asks for permission, SAFActivity is launched up to three times per task, with
     * status 8 stored silently. On the fourth attempt the task fails with status 6 and its group
     * is removed. Example: counter 0, 1 and 2 each launch the activity, and 3 fails.
     */
    private void executeDownLoadTask(GoogleDriveIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("GoogleDrive.java", "executeDownLoadTask, need to get right to visit the external sdcard!" + " counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    // Status 8 is what isGetPermission checks, so upload and download do not see
                    // the slot as idle while the dialog is pending.
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent intent = new Intent();
                    String packageName = task.context.getPackageName();
                    intent.setClassName(packageName, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
                    // Context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(bundle);
                    task.context.startActivity(intent);

                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("GoogleDrive.java", "executeDownLoadTask, don't need to get right, and download directly!");

                // Permission is already in place, so the transfer starts straight away.
                downLoadTask(task);
            }

        } else {
            downLoadTask(task);
        }
    }

    /**
     * Resumes the current task and starts its download directly, bypassing executeTask's Wi-Fi
     * check and executeDownLoadTask's permission step.
     */
    @Override
    public void runDownload() {
        Log.d("GoogleDrive.java", "runDownload");
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            // Sets status 4, unless the task was cancelled in the meantime.
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    /**
     * Runs one download task. A folder task creates its local folder and completes at once. A file
     * task is marked as started, then either copied from the download cache or fetched from Drive,
     * depending on the cache entry and the file size.
     */
    private void downLoadTask(GoogleDriveIOTask task) {
        String path = task.taskInfo.getDstPath();
        if (DBG)
            Log.d("GoogleDrive.java", "executeDownLoadTask DstPath : " + path);
        if (DBG)
            Log.d("GoogleDrive.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);

        // A missing destination fails the task with 104 and drops the group, as in upload.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // A destination on a removed card only reports state 2 and drops the group.
        if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("GoogleDrive.java", "executeDownLoadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        File file = new File(path);
        String parent_file = file.getParent();
        File parentFile = new File(parent_file);
        // The parent folder is created up front, through SAF for external SD cards, so later steps
        // can create files in it.
        if (!parentFile.exists()) {
            if (task.getGroup().isExternalSdcard()) {
                Log.d("GoogleDrive.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                createExternalSdcardFolders(parentFile);

            } else {
                parentFile.mkdirs();
            }
        }
        if (task.taskInfo.isDirectory) {
            if (DBG) {
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("GoogleDrive.java", "  file.exists() = " + file.exists());
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
            }
            // Create the folder locally
            if (!file.exists()) {
                // On an external card the folder is created as a child of the parent's
                // DocumentFile, because plain File calls cannot write there.
                if (task.getGroup().isExternalSdcard()) {
                    DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                    if (docFile != null) {
                        boolean isSuccess = docFile.createDirectory(task.taskInfo.getFileName()) != null;
                        if (DBG)
                            Log.d("GoogleDrive.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                    }

                } else {
                    boolean isSuccess = file.mkdirs();
                    if (DBG)
                        Log.d("GoogleDrive.java", "executeDownLoadTask isSuccess:" + isSuccess);
                }
            } else {
                if (DBG)
                    Log.d("GoogleDrive.java", "executeDownLoadTask file.exists()");
            }
            // The folder task counts as done whether or not creation succeeded, and the group
            // moves on to the next entry.
            task.setStatus(5, true);
            startNewTask(task);
        } else {
            if (DBG) {
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("GoogleDrive.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
            }
            // Status 1 is stored first, so that a cancelled or paused task, which setStatus leaves
            // unchanged, is caught by the check below.
            task.setStatus(1, true);
            if (task.isCancel() || task.isPause()) {
                return;
            }
            // Cache entries are keyed by Drive file id, modification time and storage type, so a
            // file changed on Drive misses the cache.
            CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(task.taskInfo.getFileId(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType());
            if (DBG)
                Log.d("GoogleDrive.java", "executeDownLoadTask getCacheFilePath end");

            // The client is built before the branch because every path below may end up
            // downloading from Drive.
            Account account = new Account(task.getGroupToken(), "com.google");
            Drive drive = createGoogleDriveDevice(task.context, account.name);
            // No cache entry, so the file is downloaded from Drive.
            if (cacheData == null) {
                Log.d("GoogleDrive.java", "cacheData == null, begin to download");
                executeDownloadFile(task, drive);
            } else {
                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  cachePath = " + cacheData.cachePath);
                    Log.d("GoogleDrive.java", "  time = " + task.taskInfo.getLastModifidTime());
                    Log.d("GoogleDrive.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                }
                // Files larger than 20 MB
                if (task.taskInfo.size > 20971520L) {
                    // Files over 20971520 bytes (20 MiB) check the cache file's digest first and
                    // copy it only if it matches, otherwise they download. Example: a 30 MiB file
                    // with a cache entry goes here.
                    executeDownLoad(task, drive, cacheData);
                } else {
                    // A smaller file whose cached copy exists compares the destination file
                    // against the cached digest; without a cached copy it is downloaded.
                    if (cacheData.cachePath != null && cacheData.cachePath.length() > 0 && new File(cacheData.cachePath).exists()) {
                        executeCheckDownLoad(task, cacheData);

                    } else {
                        executeDownloadFile(task, drive);
                    }
                }

            }

        }
    }

    // Checks whether the destination file already matches the cached checksum;
    // if so the task completes, otherwise the cached file is copied over.
    private void executeCheckDownLoad(final GoogleDriveIOTask task, final CacheData cacheData) {
        // The handle lets cancel() and pause() stop the hashing.
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                DigestInputStream digestInputStream = null;
                // This hashes the existing destination file, not the cache file, to see if it
                // already holds the cached content.
                File f = new File(task.taskInfo.getDstPath());
                Log.d("GoogleDrive.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + f.getAbsolutePath());
                String md5 = null;
                if(f.exists()) {
                    try {
                        // The digest is SHA-512 even though the variable is named md5.
                        // cacheData.md5 must hold the same digest in the hex form byteArrayToHex
                        // produces, or it will never match.
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(f), md);
                        // Reads in 256 KiB blocks; DigestInputStream feeds each block into the
                        // digest as it passes.
                        byte[] buff = new byte[256 * 1024];
                        // The loop stops early on cancel. The partial digest is then ignored,
                        // because a cancelled AsyncTask gets onCancelled instead of onPostExecute.
                        while (digestInputStream.read(buff) > 0)
                            if (isCancelled()) {
                                if(DBG) Log.d("GoogleDrive.java", "222");
                                break;
                            }
                        md5 = byteArrayToHex(digestInputStream.getMessageDigest().digest());
                        if(DBG) Log.d("GoogleDrive.java", "md5:"+md5);

                    } catch (NoSuchAlgorithmException e) {
                        Log.e("GoogleDrive.java", "NoSuchAlgorithmException:" + e.toString());
                        return false;
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", "IOException:" + e.toString());
                        return false;
                    } catch (Exception e){
                        Log.e("GoogleDrive.java", "Exception:" + e.toString());
                        return false;
                    } finally {
                        try {digestInputStream.close();} catch (Exception e) {}
                    }

                    // A missing or empty cached digest never matches, so the cache file is copied
                    // over the destination.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0
                            && cacheData.md5.equals(md5) )
                        return true;
                }

                // No destination file counts as a mismatch, which leads to a copy from the cache.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("GoogleDrive.java", "executeCheckDownLoad result:" + result);
                task.executeCheckDownloadOperation = null;
                // A pause or cancel that arrived during hashing wins, and nothing further happens.
                if(task.isCancel() || task.isPause()) return;

                // The destination already matches: the task completes without copying, and its
                // dstPath stays unchanged.
                if(result) {
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5,true);
                    startNewTask(task);
                } else {
                    // On a mismatch the cached file is copied; executeCopyTask picks a new name if
                    // the destination exists.
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    // Reuses the cached file when its checksum matches; otherwise downloads from Drive.
    private void executeDownLoad(final GoogleDriveIOTask task, final Drive drive, final CacheData cacheData) {
        // Hashes the cache file itself. A match copies it to the destination; a mismatch, or a
        // missing cache file, downloads from Drive.
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                DigestInputStream digestInputStream = null;
                // A missing cache file skips hashing and returns false, which leads to a download.
                if(cacheData.cachePath != null
                        && cacheData.cachePath.length() > 0
                        && new File(cacheData.cachePath).exists()) {
                    Log.d("GoogleDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    String md5 = null;
                    try {
                        // Same SHA-512 and hex comparison as executeCheckDownLoad.
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buff = new byte[256 * 1024];
                        while (digestInputStream.read(buff) > 0)
                            if (isCancelled())
                                break;
                        md5 = byteArrayToHex(digestInputStream.getMessageDigest().digest());
                        if (DBG) Log.d("GoogleDrive.java", "md5:" + md5);

                    } catch (NoSuchAlgorithmException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        return false;
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        return false;
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", e.toString());
                        return false;
                    } finally {
                        try {
                            digestInputStream.close();
                        } catch (Exception e) {
                        }
                    }

                    // The cache file is trusted only when its digest equals the stored one.
                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5))
                        return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("GoogleDrive.java", "executeDownLoad result:"+result);
                task.executeDownloadOperation = null;
                // A pause or cancel during hashing wins, and nothing further happens.
                if(task.isCancel() || task.isPause()) return;
                // A verified cache file is copied; anything else is downloaded from Drive.
                if(result)
                    executeCopyTask(task, cacheData.cachePath);
                else
                    executeDownloadFile(task, drive);
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }


    /**
     * Downloads srcPath into the task's temporary file with an HTTP Range request, continuing from
     * the temporary file's current length. On success the file is moved to the destination by
     * executeMoveTask; on failure the error is sorted into final or retryable.
     */
    private void executeDownloadFile(GoogleDriveIOTask task, Drive drive) {
        // The temporary path is read once here. If SAF renames the file, taskInfo.tmpPath is
        // updated, and onPostExecute reads it again from taskInfo.
        final File tmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() start ------");
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  constTmpFile = " + tmpFile.getAbsolutePath());
            Log.d("GoogleDrive.java", "  task.taskInfo.getProgress() = " + task.taskInfo.getProgress());
            Log.d("GoogleDrive.java", "----- [executeDownloadFile] connectClient.downloadAsync() end ------");
        }
        Log.d("GoogleDrive.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        task.downloadOperation = new AsyncTask<Void, Long, Boolean>() {
            // Throttling state used only by onProgressUpdate on the main thread.
            long curProcess = 0, lastProcess = 0;
            private volatile String errorString;
            private volatile int errorCode;

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isDownloadSuccess = false;
                try {
                    long progress = 0;
                    long total = 0;
                    if (DBG) Log.d("GoogleDrive.java", "downloadOperation  task.taskInfo.fileId:" + task.taskInfo.fileId + " task.taskInfo.srcPath:" + task.taskInfo.srcPath);
                    // An entry with no download URL downloads nothing and returns false with
                    // errorCode still 0, which isRemovedByErrorCode sorts into the retry branch.
                    if (task.taskInfo.srcPath != null && task.taskInfo.srcPath.length() > 0) {
                        RandomAccessFile raf = null;
                        InputStream inputStream = null;
                        BufferedOutputStream bufferedOutputStream = null;
                        ParcelFileDescriptor pfd = null;
                        DocumentFile tmpSafHelperFile = null;
                        File parentFile = tmpFile.getParentFile();
                        // External SD card: the temporary file is created or found through SAF,
                        // and its length is the resume offset.
                        if (task.getGroup().isExternalSdcard()) {
                            if (!parentFile.exists()) {
                                createExternalSdcardFolders(parentFile);
                                DocumentFile externalFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile mimeType:" + mimeType);
                                tmpSafHelperFile = externalFile.createFile(mimeType, tmpFile.getName());
                            } else {
                                if (!tmpFile.exists()) {
                                    String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile createFile mimeType:" + mimeType);
                                    DocumentFile externalFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                    tmpSafHelperFile = externalFile.createFile(mimeType, tmpFile.getName());
                                } else
                                    tmpSafHelperFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                            }
                            if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile docFile.getName():" + tmpSafHelperFile.getName() + ", constTmpFile.getName():" + tmpFile.getName());
                            // The document provider may pick another name for the new file. The
                            // stored tmpPath is changed to match it, in memory and in the
                            // database, so the move step and later resumes find the file.
                            if (!tmpSafHelperFile.getName().equals(tmpFile.getName())) {
                                task.taskInfo.setTmpPath(tmpFile.getParentFile().getAbsolutePath() + File.separator + tmpSafHelperFile.getName());
                                Log.d("GoogleDrive.java", "tmpPath change to: " + task.taskInfo.tmpPath);
                                updateTaskInfo(task);
                            }

                            progress = tmpSafHelperFile.length();
                            if (DBG) Log.d("GoogleDrive.java", "executeDownloadFile isExternalSdcard progress:" + progress);
                        } else {
                            if (!parentFile.exists()) parentFile.mkdirs();
                            // Mode "rw" creates the file if needed. Its length is the number of
                            // bytes already fetched, and seeking there appends new data after
                            // them.
                            raf = new RandomAccessFile(tmpFile, "rw");
                            progress = raf.length();
                            raf.seek(progress);
                        }
                        if (DBG) Log.d("GoogleDrive.java", "seek progress:" + progress + " task.taskInfo.progress:" + task.taskInfo.progress);
                        // Remaining bytes are shifted right by 10 to get KiB. Example: size
                        // 10,485,760 with 4,194,304 already on disk leaves 6,291,456 bytes, which
                        // is 6144 KiB, compared with getAvailSpace.
                        long fileSize = (task.taskInfo.size - progress) >> 10; // KB
                        // Too little space fails with 3, a final error that deletes the temporary
                        // file in onPostExecute.
                        if (fileSize > getAvailSpace(task.context, task.taskInfo.dstPath)) {
                            errorCode = 3;
                            errorString = "insufficient storage";
                            Log.e("GoogleDrive.java", "executeDownloadFile insufficient storage");
                            if (raf != null) {
                                try {
                                    raf.close();
                                } catch (Exception e) { }
                            }
                            return false;
                        }
                        HttpHeaders newHeader = new HttpHeaders();
                        // HTTP Range "bytes=N-" asks for the content from byte N to the end.
                        // Example: 4194304 already on disk sends "bytes=4194304-".
                        newHeader.setRange("bytes=" + progress + "-");
                        GenericUrl downloadUrl = new GenericUrl(task.taskInfo.srcPath);
                        // The Drive client's request factory adds its OAuth credential, so the
                        // download or export URL is fetched as the signed-in account.
                        HttpRequest request = drive.getRequestFactory().buildGetRequest(downloadUrl);
                        request.setHeaders(newHeader);
                        inputStream = request.execute().getContent();
                        if (inputStream != null) {
                            try {
                                // resume counting from the bytes already on disk
                                if (progress != 0) total = progress;
                                // Copies in 10 KiB blocks and publishes progress after each one.
                                byte[] buf = new byte[1024*10];
                                int len;
                                if (task.getGroup().isExternalSdcard()) {
                                    // The SAF file is opened in "rw" mode and positioned at the
                                    // resume offset, so new bytes go after the ones already there.
                                    pfd = task.context.getContentResolver().openFileDescriptor((tmpSafHelperFile.getUri()), "rw");
                                    pfd.seekTo(progress);
                                    FileOutputStream fos = new FileOutputStream(pfd.getFileDescriptor());
                                    bufferedOutputStream = new BufferedOutputStream(fos);
                                    while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                                        bufferedOutputStream.write(buf, 0, len);
                                        total += len;
                                        // Every block is published; onProgressUpdate decides which
                                        // ones are reported.
                                        publishProgress(total, task.taskInfo.size);
                                        // Checked after each block so a pause or cancel stops the
                                        // copy within one read.
                                        if (isCancelled()) {
                                            inputStream.close();
                                            raf.close();
                                            return false;
                                        }
                                    }
                                } else {
                                    while ((len = inputStream.read(buf, 0, buf.length)) > 0) {
                                        raf.write(buf, 0, len);
                                        total += len;
                                        publishProgress(total, task.taskInfo.size);
                                        if (isCancelled()) {
                                            inputStream.close();
                                            raf.close();
                                            return false;
                                        }
                                    }
                                }
                                if (DBG) Log.d("GoogleDrive.java", "nRead:" + len + " total:" + total + " task.taskInfo.size:" + task.taskInfo.size);
                                // The stream ended before the expected size, so the attempt fails
                                // with errorCode 0 and is retried. Example: size 1000 with 800
                                // received fails. When the size is 0, as for entries Drive
                                // reported without a size, any length counts as complete.
                                if (len == -1 && total < task.taskInfo.size) {
                                    inputStream.close();
                                    raf.close();
                                    return false;
                                }
                            } finally {
                                // Every stream and descriptor is closed on the way out, whatever
                                // the outcome.
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception e) { }
                                }
                                if (raf != null){
                                    try {
                                        raf.close();
                                    } catch (Exception e) { }
                                }
                                if (bufferedOutputStream != null) {
                                    try {
                                        bufferedOutputStream.close();
                                    } catch (IOException e) { }
                                }
                                if (pfd != null) {
                                    try {
                                        pfd.close();
                                    } catch (Exception e) { }
                                }
                            }
                            // Success needs a non-null stream and a read loop that ended without a
                            // short count.
                            isDownloadSuccess = true;
                        } else {
                            if (DBG) Log.d("GoogleDrive.java", "downloadOperation - inputStream is null");
                        }
                    }
                } catch (UserRecoverableAuthIOException ex) {
                    // Auth errors that need user action give 2, which is final.
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 2;
                    errorString = ex.getMessage();
                } catch (GoogleJsonResponseException ex) {
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = getErrMsg(ex);
                    errorString = ex.getMessage();
                } catch (FileNotFoundException ex) {
                    // FileNotFoundException is an IOException subclass, so it is caught first and
                    // gets 104, which isRemovedByErrorCode treats as retryable.
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 104;
                    errorString = ex.getMessage();
                } catch (IOException ex) {
                    // Other I/O failures give 206 and are retried.
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 206;
                    errorString = ex.getMessage();
                } catch (Exception ex) {   // unknown exception
                    Log.e("GoogleDrive.java", ex.toString());
                    errorCode = 999;
                    errorString = ex.getMessage();
                }
                return isDownloadSuccess;
            }

            @Override
            protected void onProgressUpdate(Long... progress) {
                // Ignores progress after a pause or cancel, then reports with the same
                // 1%-or-512-KiB rule as the upload.
                if (task.isCancel() || task.isPause()) return;
                curProcess = progress[0];
                task.taskInfo.progress = curProcess;
                // mCurTask is updated as well as task, so the current slot shows the same progress
                // when both point at this task.
                mCurTask.taskInfo.progress = curProcess;
                if ((curProcess - lastProcess) > (progress[1] * 0.01) || curProcess - lastProcess > 512*1024) {
                    sendOnTaskProcess(task.taskInfo, progress[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onCancelled() {
                // Runs instead of onPostExecute after cancel(true); the retry counter is reset.
                Log.d("GoogleDrive.java", "downloadOperation onCancelled");
                task.taskInfo.setTryCounter(0);
                super.onCancelled();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted start ------");
                    Log.d("GoogleDrive.java", "  result = " + result);
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  isfirst = " +  (task.taskInfo == task.getGroup().getChildAt(0) ));
                    Log.d("GoogleDrive.java", "----- [executeDownloadFile] onDownloadCompleted end ------");
                }
                // The handle is cleared first so a later cancel() does not touch a finished
                // operation.
                task.downloadOperation = null;
                // A pause or cancel that arrived while the download was finishing wins.
                if (task.isCancel() || task.isPause()) return;

                // On success the parent folder is made sure to exist before the temporary file is
                // moved onto the destination.
                if (result) { // succeed
                    task.taskInfo.setTryCounter(0);
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    File parentFolder = dstFile.getParentFile();
                    if (!parentFolder.exists()) {
                        if (task.getGroup().isExternalSdcard()) {
                            createExternalSdcardFolders(parentFolder);
                        } else
                            parentFolder.mkdirs();
                    }
                    executeMoveTask(task, new File(task.taskInfo.getTmpPath()), dstFile);
                } else { // error
                    // Result 0: the temporary file is deleted, so a later attempt starts again
                    // from byte 0, and the group is removed.
                    if (isRemovedByErrorCode(errorCode) == 0) { // failed without retry
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        File tmpFile = new File(task.taskInfo.getTmpPath());
                        boolean isSuccess = true;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile deleteFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tmpFile.getAbsolutePath());
                            isSuccess = deleteFile.delete();
                        } else
                            isSuccess = tmpFile.delete();
                        if (DBG) Log.d("GoogleDrive.java", "isSuccess:" + isSuccess);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) { // failed without retry
                        // Result 2 (auth) ends the group but keeps the temporary file.
                        task.taskInfo.setTryCounter(0);
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else { // failed with retry
                        // Retryable failure, with the same counting as the upload: while the
                        // network is up and the counter is at most 100, status 6 is stored
                        // silently and resume() restarts the current task.
                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                        if (DBG) Log.d("GoogleDrive.java", "downloadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                        if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 100) {
                            task.setStatus(6, false);
                            resume(mCurTask.taskInfo.taskId);
                        } else {
                            // Out of retries or offline: the error is stored and announced, and
                            // the group stays queued without being restarted here.
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorString);
                            task.setStatus(6, true);
                        }
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }
    
    /**
     * Turns the finished temporary file into the destination file. If the destination exists, the
     * next free name is used. A rename is tried first, and if it fails the file is copied and the
     * temporary file deleted. On success the result is recorded in the download cache.
     */
    private void executeMoveTask(final GoogleDriveIOTask task, final File oriFile, final File dstFile) {

        new AsyncTask<File, Void, Boolean>() {

            // Chosen on the worker thread and read in onPostExecute for the file name and logging.
            private File destFile;
            private volatile int errorCode;
            private volatile String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                int i;
                // The destination comes in as the executeOnExecutor argument.
                destFile = params[0];
                // An existing file is never overwritten: getNextAvailableFileName is applied until
                // the name is free.
                if(destFile.exists()) {
                    String destFileName = destFile.getAbsolutePath();
                    destFileName = FileUtility.getNextAvailableFileName(destFileName);
                    destFile = new File(destFileName);
                    while (destFile.exists()) {
                        destFileName = destFile.getAbsolutePath();
                        destFileName = FileUtility.getNextAvailableFileName(destFileName);
                        destFile = new File(destFileName);
                    }
                    Log.d("GoogleDrive.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    // Requested entries with this file id are given the new name, so replies built
                    // from copyfile show the name actually used.
                    MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                    int copyfileSize = 0;
                    if(null != copyfile) {
                        copyfileSize = copyfile.length;
                        for (i = 0; i < copyfileSize; i++) {
                            if(copyfile[i].getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("GoogleDrive.java", "executeMoveTask equals");
                                copyfile[i].setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfile);
                    }
                }
                // The final path is stored before the rename, so it matches the cache entry
                // written in onPostExecute.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess;
                if(task.getGroup().isExternalSdcard()) {
                    DocumentFile exFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    // A DocumentFile rename takes only a name and keeps the file in its folder;
                    // this works because the temporary file was created next to the destination.
                    renameSuccess = exFile.renameTo(destFile.getName());
                } else {
                    // File.renameTo can fail, for example across filesystems, so the copy fallback
                    // below exists.
                    renameSuccess = oriFile.renameTo(destFile);
                }
                if(DBG) Log.d("GoogleDrive.java", "executeMoveTask renameSuccess:"+renameSuccess);
                if (!renameSuccess) {
                    // Falls back to copying; a failed copy gives 206.
                    boolean success = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                    if(success) {
                        try {
                            boolean isDelete;
                            if(task.getGroup().isExternalSdcard()) {
                                DocumentFile exFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = exFile.delete();
                            } else {
                                isDelete = oriFile.delete();
                            }
                            if (DBG) Log.d("GoogleDrive.java", "executeMoveTask isDelete:"+isDelete);
                        } catch (Exception e) {

                        }  
                        // The move counts as done even if deleting the temporary file failed.
                        return true;
                    } else {
                        errorCode = 206;
                        errorString = "copy error!";
                        return false;
                    }
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if(destFile!=null)
                        Log.d("GoogleDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
                    Log.d("GoogleDrive.java", "  errorString = " + errorString);
                    Log.d("GoogleDrive.java", "  task.isCancel():"+task.isCancel()+" task.isPause():"+task.isPause());
                    Log.d("GoogleDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A pause or cancel that arrived during the move wins.
                if(task.isCancel() || task.isPause()) {
                    return;
                }

                if(DBG) Log.d("GoogleDrive.java", "executeMoveTask result:"+result);
                if (result) {
                    // Records the finished file in the download cache under its Drive id and
                    // modification time, so later downloads of the same version can be served from
                    // it.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                    // The task's name is updated to the name actually written.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    // A failed move stores status 6 but neither removes the group nor starts
                    // another task.
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }
    
    /**
     * Copies a verified cache file to the task's destination, with the same free-name rule and SAF
     * handling as the download path, and reports progress. Success completes the task and moves
     * on; failure stores status 6 and leaves the group in place.
     */
    private void executeCopyTask(final GoogleDriveIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {

            private volatile int errorCode;
            private volatile String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... params) {
                // Compares the file size in KiB (size >> 10) with the free space, as the download
                // path does.
                if (task.taskInfo.size >> 10 > (getAvailSpace(task.context, task.taskInfo.dstPath))) {
                    Log.e("GoogleDrive.java", "executeCopyTask insufficient storage");
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return false;
                } else {
                    int i ;
                    String dstFileName;
                    File srcFile = new File(cachePath);
                    File dstFile = new File(task.taskInfo.getDstPath());
                    // An existing destination is not overwritten: the next free name is chosen.
                    if (dstFile.exists()) {
                        dstFileName = dstFile.getAbsolutePath();
                        dstFileName = FileUtility.getNextAvailableFileName(dstFileName);
                        dstFile = new File(dstFileName);
                        while (dstFile.exists()) {
                            dstFileName = dstFile.getAbsolutePath();
                            dstFileName = FileUtility.getNextAvailableFileName(dstFileName);
                            dstFile = new File(dstFileName);
                        }
                        Log.d("GoogleDrive.java", "executeCopyTask dstFile.getName():"+dstFile.getName());
                        MsgObj.FileObj[] copyfile = task.taskInfo.getCopyfile();
                        int copyfileSize = 0;
                        if(null != copyfile) {
                            copyfileSize = copyfile.length;
                            for (i = 0; i < copyfileSize; i++) {
                                if(copyfile[i].getFileId().equals(task.taskInfo.getFileId())) {
                                    if (DBG) Log.d("GoogleDrive.java", "executeCopyTask equals");
                                    copyfile[i].setFileName(dstFile.getName());
                                }
                            }
                            task.taskInfo.setCopyfile(copyfile);
                        }
                    }
                    // Path and name are updated before copying, so every later report uses the
                    // final name.
                    task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                    task.taskInfo.setFileName(dstFile.getName());

                    DocumentFile exFile = null;
                    File parentFile = dstFile.getParentFile();
                    // On an external card the target DocumentFile is found or created through SAF;
                    // a plain File cannot be written there.
                    if (task.getGroup().isExternalSdcard()) {
                        try {
                            //parentFile is nonexistent
                            if (!parentFile.exists()) {
                                createExternalSdcardFolders(parentFile);
                                DocumentFile expFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(parentFile.getAbsolutePath());
                                String mime = FileUtility.getMimeType(task.taskInfo.fileName);
                                if (DBG) Log.d("GoogleDrive.java", "executeCopyTask mimeType:"+mime);
                                exFile = expFile.createFile(mime, dstFile.getName());
                            } else {
                                if (!dstFile.exists()) {
                                    String mime = FileUtility.getMimeType(task.taskInfo.fileName);
                                    if (DBG) Log.d("GoogleDrive.java", "executeCopyTask createFile mimeType:"+mime);
                                    DocumentFile expFile = SAFUtils.getSAFUtilsInstance()
                                            .getDocFileFromPath(parentFile.getAbsolutePath());
                                    exFile = expFile.createFile(mime, dstFile.getName());
                                } else {
                                    exFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                                }
                            }
                            if (DBG) Log.d("GoogleDrive.java", "executeCopyTask docFile.getName():"+exFile.getName()+", dstFile.getName():"+dstFile.getName());

                            // the document provider may have picked another name for the new file
                            if (!exFile.getName().equals(dstFile.getName())) {
                                task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + exFile.getName());
                                Log.d("GoogleDrive.java", "dstPath change to: " + task.taskInfo.dstPath);
                                updateTaskInfo(task);
                            }
                        } catch (Exception e) {
                            // Failures here are only logged. If exFile stays null, the getUri()
                            // call below throws, and the copy ends with 999.
                            Log.e("GoogleDrive.java", "executeCopyTask Exception:"+e.toString());
                        }
                    } else {
                        // Local destinations just need their parent folders to exist.
                        parentFile.mkdirs();
                    }

                    BufferedInputStream inBuff = null;
                    BufferedOutputStream outBuff = null;
                    ParcelFileDescriptor pfd = null;
                    boolean success = false;

                    try {
                        inBuff = new BufferedInputStream(new FileInputStream(srcFile));
                        // Files on external SD cards are written through a "rwt" descriptor on the
                        // DocumentFile's Uri. Other destinations are written directly through the
                        // File.
                        if (task.getGroup().isExternalSdcard()) {
                            // Mode "rwt" truncates the document, so an existing longer file cannot
                            // keep stale trailing bytes after the copy.
                            pfd = task.context.getContentResolver().openFileDescriptor(exFile.getUri(), "rwt");
                            outBuff = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                        } else {
                            outBuff = new BufferedOutputStream(new FileOutputStream(dstFile));
                        }
                        // Copies in 32 KiB blocks and reports progress against the cache file's
                        // length.
                        byte[] buffer = new byte[32768];
                        long byteProcess = 0;
                        long length = srcFile.length();
                        int len;
                        // The loop also stops when the AsyncTask is cancelled; then onCancelled
                        // runs and the result is not used.
                        while ((len = inBuff.read(buffer)) != -1 && !isCancelled()) {
                            outBuff.write(buffer, 0, len);
                            byteProcess += len;
                            publishProgress(byteProcess, length);
                        }
                        outBuff.flush();
                        success = true;
                    } catch (FileNotFoundException e) {
                        // A missing source or destination gives 104; other I/O failures give 206,
                        // and anything else 999.
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 104;
                        errorString = e.getMessage();
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 206;
                        errorString = e.getMessage();
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", e.toString());
                        errorCode = 999;
                        errorString = e.getMessage();
                    } finally {
                        if (inBuff != null) {
                            try {
                                inBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        if (outBuff != null) {
                            try {
                                outBuff.close();
                            } catch (Exception e) {
                            }
                        }
                        if (pfd != null) {
                            try {
                                pfd.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    return success;
                }
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Throttled with the same 1%-or-512-KiB rule as the transfers.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                curProcess = values[0];
                if (DBG) Log.d("GoogleDrive.java", "executeCopyTask curProcess:"+curProcess+" values[1]:"+values[1]);
                task.taskInfo.progress = curProcess;
                if (curProcess - lastProcess > (values[1] * 0.01) ||
                        curProcess - lastProcess > 512 * 1024) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) {
                    Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("GoogleDrive.java", "  cachePath = " + cachePath);
                    Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("GoogleDrive.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                // The handle is cleared and a pause or cancel that arrived meanwhile is honoured
                // before acting on the result.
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
    }

    /**
     * Called when connectivity returns. The work is posted to the main thread, and the current
     * task is restarted only if it is not cancelled, paused, running or waiting for permission.
     * Its retry counter is reset so it gets the full retry budget again.
     */
    @Override
    void onNetworkConnection() {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isPause() && !mCurTask.isRunning()
                        && !mCurTask.isGetPermission()) {
                    mCurTask.taskInfo.setTryCounter(0);
                    // No toast, since this is a background event. A Wi-Fi-only task still waits if
                    // the new network is not Wi-Fi.
                    executeTask(mCurTask, false);
                }
            }
        });
    }

    /**
     * Drops queued groups whose account no longer exists on the device. With no com.google
     * accounts at all, every group is dropped. Lists are walked from the end so removing an
     * element does not shift entries still to be visited. If the current task belonged to a
     * dropped account, the head of a queue is started, general queue first.
     */
    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        try {
            AccountManager accMgr = AccountManager.get(context);
            final Account[] googledriveAccount = accMgr.getAccountsByType("com.google");
            int taskInfoGroupsListSize = mTaskInfoGroupsList.size();
            int onlyWifiGroupsListSize = mOnlyWifiGroupsList.size();
            boolean isStartNewTask = false;

            if (googledriveAccount.length == 0) {
                // Nothing is queued, so there is nothing to cancel.
                if (taskInfoGroupsListSize <= 0 && onlyWifiGroupsListSize <= 0) {
                    return;
                }
                // The current task is cancelled (status 2), and for a download (type 0) its
                // temporary file is deleted so no partial data is left behind.
                if (mCurTask != null) {
                    mCurTask.cancel();
                    if (mCurTask.taskInfo.getTaskType() == 0) {
                        File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                        boolean isSuccess = tmpFile.delete();
                        if(DBG) Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
                    }
                }
                if (taskInfoGroupsListSize > 0) {
                    for (int i = taskInfoGroupsListSize - 1; i >= 0; i--) {
                        TaskInfoGroup currentGroup = mTaskInfoGroupsList.get(i);
                        // Each dropped group's current task is reported as state 2 before its rows
                        // are deleted.
                        sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                        removeGroup((GoogleDriveTaskInfoGroup) currentGroup);
                    }
                }
                if (onlyWifiGroupsListSize > 0) {
                    for (int i = onlyWifiGroupsListSize - 1; i >= 0; i--) {
                        TaskInfoGroup currentGroup = mOnlyWifiGroupsList.get(i);
                        sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                        removeGroup((GoogleDriveTaskInfoGroup) currentGroup);
                    }
                }
            } else {
                if (taskInfoGroupsListSize > 0) {
                    for (int i = taskInfoGroupsListSize - 1; i >= 0; i--) {
                        GoogleDriveTaskInfoGroup currentGroup = mTaskInfoGroupsList.get(i);
                        String accountName = currentGroup.getAccountName();
                        // The group's account is still on the device, so it is kept.
                        if(isContainsAccountName(googledriveAccount, accountName)) {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
                        } 
                        else {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                            // Only a current task that belongs to a removed account is cancelled
                            // and causes a restart below.
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                isStartNewTask = true;
                                if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tmpFile.delete();
                                    if(DBG) Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                            removeGroup(currentGroup);
                        }
                    }
                }
                if (onlyWifiGroupsListSize > 0) {
                    for (int i = onlyWifiGroupsListSize - 1; i >= 0; i--) {
                        GoogleDriveTaskInfoGroup currentGroup = mOnlyWifiGroupsList.get(i);
                        String accountName = currentGroup.getAccountName();
                        if(isContainsAccountName(googledriveAccount, accountName)) {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount contains accountName:"+accountName);
                        }
                        else {
                            if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);
                            if(mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                isStartNewTask = true;
                                if(DBG) Log.d("GoogleDrive.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                mCurTask.cancel();
                                if (mCurTask.taskInfo.getTaskType() == 0) {
                                    File tmpFile = new File(mCurTask.taskInfo.getTmpPath());
                                    boolean isSuccess = tmpFile.delete();
                                    if(DBG) Log.d("GoogleDrive.java", "isSuccess:"+isSuccess);
                                }
                            }
                            sendOnTaskStateChanged(currentGroup.currentTask(), 2);
                            removeGroup(currentGroup);
                        }
                    }                
                }
                // The general head is preferred. With both queues empty the slot is cleared.
                if (isStartNewTask) {
                    GoogleDriveTaskInfoGroup newGroup = null;
                    if (mTaskInfoGroupsList.size() > 0) {
                        newGroup = mTaskInfoGroupsList.get(0);
                    } else if (mOnlyWifiGroupsList.size() > 0) {
                        newGroup = mOnlyWifiGroupsList.get(0);
                    }
                    if (newGroup != null) {
                        mCurTask = new GoogleDriveIOTask(newGroup.getContext(), (GoogleDriveTaskInfo)newGroup.currentTask());
                        if(!mCurTask.isPause()) {
                            executeTask(mCurTask,false);
                        }
                    } else {
                        mCurTask = null;
                    }
                }
            }   
        } catch (Exception e) {
            // Any exception stops the sweep halfway; groups already removed stay removed.
            Log.e("GoogleDrive.java", "cancelAllTaskByLoginAccount Exception:"+e.toString());
            return;
        }              
    }
    
    /**
     * Linear search for an exact, case-sensitive account-name match.
     */
    private boolean isContainsAccountName(Account[] accounts, String accountName){
    	for(int i=0;i<accounts.length;i++){
    		if(accountName.equals(accounts[i].name))
    		{
    			return true;
    		}
    	}
    	return false;
    }
    
	/**
	 * Drops every group whose current task uses a path on one of the removed cards: the
	 * destination for downloads (type 0), the source for uploads. Only the current task's path is
	 * checked. A new task starts only if the current one was dropped; when both queues are empty
	 * the slot is cleared.
	 */
	@Override
	void onSdcardRemoved(Context context, ArrayList<String> sdcards) {
		if(DBG)Log.d("GoogleDrive.java","----- [onSdcardRemoved] start ------");
		if(DBG)Log.d("GoogleDrive.java","mRemovedSdcardList.size:"+sdcards.size());
		if(DBG){
		    if(mCurTask != null) {
		        Log.d("GoogleDrive.java","  mCurTask uuid = " + mCurTask.getGroup().getUuid());
		        Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
		        Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
		    } else {
		        Log.d("GoogleDrive.java","  mCurTask = null");
		    }
		}
		boolean isNeedStartNewTask = false;
		if(mTaskInfoGroupsList.size() > 0) {
			for(int i=mTaskInfoGroupsList.size()-1;i>=0;i--)
			{
				GoogleDriveTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
				// Type 0 (download) writes to dstPath, while uploads read from srcPath, so the
				// path checked is the one on local storage.
				String destPath = (curGroup.currentTask().getTaskType()==0)?curGroup.currentTask().dstPath:curGroup.currentTask().srcPath;
				if(isRemoveGroup(sdcards, destPath)){
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					// The current task is cancelled before its group is removed, and a download's
					// temporary file is deleted.
					if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved remove mCurTask");
						isNeedStartNewTask = true;
						mCurTask.cancel();
			            if(mCurTask.taskInfo.getTaskType() == 0) {
			                File file = new File(mCurTask.taskInfo.getTmpPath());
			                boolean isSuccess = file.delete();
			                if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
			            }	
					}
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
				}else{
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved not contains destPath:"+ destPath);
				}
			}
		}
		if(mOnlyWifiGroupsList.size() > 0){
			for(int i=mOnlyWifiGroupsList.size()-1;i>=0;i--)
			{
				GoogleDriveTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
				String destPath = (curGroup.currentTask().getTaskType()==0)?curGroup.currentTask().dstPath:curGroup.currentTask().srcPath;
				if(isRemoveGroup(sdcards, destPath)){
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
					if(mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
						if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved remove mCurTask");
						isNeedStartNewTask = true;
						mCurTask.cancel();
			            if(mCurTask.taskInfo.getTaskType() == 0) {
			                File file = new File(mCurTask.taskInfo.getTmpPath());
			                boolean isSuccess = file.delete();
			                if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
			            }	
					}
					sendOnTaskStateChanged(curGroup.currentTask(), 2);
					removeGroup(curGroup);
				}else{
					if(DBG)Log.d("GoogleDrive.java","onSdcardRemoved not contains destPath:"+ destPath);
				}
			}
		}
		if(DBG)Log.d("GoogleDrive.java","  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()+
		            "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size() +
		            " isStartNewTask:" + isNeedStartNewTask);
		// The general head is preferred for the restart, and the Wi-Fi head is used only when the
		// general queue is empty.
		if(mTaskInfoGroupsList.size() > 0) {
	        if(isNeedStartNewTask){
	            GoogleDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
	            mCurTask = new GoogleDriveIOTask(newGroup.getContext(), (GoogleDriveTaskInfo)newGroup.currentTask());
			    if(DBG) Log.d("GoogleDrive.java","  task file name = " + mCurTask.taskInfo.getFileName());
			    if(DBG) Log.d("GoogleDrive.java","  task status = " + mCurTask.taskInfo.getStatus());
			    if(!mCurTask.isPause()) {
			        executeTask(mCurTask,false);
			    }
	        }else{
	            if(DBG)Log.d("GoogleDrive.java","don't need to start new task!");
	        }
		} else if(mOnlyWifiGroupsList.size() > 0) {
		    if(isNeedStartNewTask){
                GoogleDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(newGroup.getContext(), (GoogleDriveTaskInfo)newGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java","  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java","  task status = " + mCurTask.taskInfo.getStatus());
                if(!mCurTask.isPause()) {
                    executeTask(mCurTask,false);
                }
		    }else{
		        if(DBG)Log.d("GoogleDrive.java","don't need to start new task!");
		    }
		} else {
	        // Both queues are empty, so the slot is cleared even if the current task was not on a
	        // removed card.
	        mCurTask = null;
		}
       if(DBG)Log.d("GoogleDrive.java","----- [onSdcardRemoved] end ------");
	}

	/**
	 * Cancels the whole group that contains taskid as any child, searching the general queue first
	 * and stopping at the first match. The matched child is reported as state 2. If that group
	 * owns the current task, the task is cancelled, a download's temporary file is deleted, and
	 * the next group starts; otherwise the group is just removed. A null or empty id does nothing.
	 */
	@Override
	void cancel(String taskid) {
	    if(DBG)Log.d("GoogleDrive.java","----- [cancel] start ------");
	    if(DBG)Log.d("GoogleDrive.java","  taskId = " + taskid);
	   if(DBG){
	        if(mCurTask != null) {
	            Log.d("GoogleDrive.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
	            Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
	            Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
	        } else {
	            Log.d("GoogleDrive.java","  mCurTask = null");
	        }
	    }
	    boolean bFound = false;
	    if(mTaskInfoGroupsList.size()>0)
	    {
	    	if(taskid!=null && taskid.length()>0)
	    	{
	    		for(int j=0;j<mTaskInfoGroupsList.size();j++)
	            {
	          	TaskInfoGroup curGroup=mTaskInfoGroupsList.get(j);
	            // Every child is scanned, not only the current one, so any task id in the group
	            // cancels the whole group.
	            for(int i=0;i<curGroup.getCount();i++) {
	                if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                    if(DBG)Log.d("GoogleDrive.java","cancel notify cancel action");
	                    sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
	                	bFound = true;
	                	break;
	                }
	            }
	            if(bFound){
	                if(DBG)Log.d("GoogleDrive.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	            	// The current task's group is compared by uuid to decide whether a replacement
	            	// must be started.
	            	if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
	                    if(DBG)Log.d("GoogleDrive.java","cancel removeGroupAndStartNewOne");
	                    if(mCurTask!=null) {
	                        mCurTask.cancel();
	    		            if(mCurTask.taskInfo.getTaskType() == 0) {
	    		                File file = new File(mCurTask.taskInfo.getTmpPath());
	    		                boolean isSuccess = file.delete();
	    		                if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
	    		            }
	                    }
	            		removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup)curGroup);
	            	} else  {
	                    if(DBG)Log.d("GoogleDrive.java","cancel removeGroup");
	                    removeGroup((GoogleDriveTaskInfoGroup)curGroup);
	            	}
	            	break;
	            } else {
	                if(DBG)Log.d("GoogleDrive.java","  bFound == false");
	            }
	            }
	    	}
	    }
	    // The Wi-Fi queue is searched only when the general queue had no match.
	    if(bFound == false)
	    {
	        if(mOnlyWifiGroupsList.size()>0)
	        {
	            if(taskid!=null && taskid.length()>0)
	            {
	                for(int j=0;j<mOnlyWifiGroupsList.size();j++)
	                {
	                    TaskInfoGroup curGroup=mOnlyWifiGroupsList.get(j);
	                    for(int i=0;i<curGroup.getCount();i++) {
	                        if(DBG)Log.d("GoogleDrive.java","mOnlyWifiGroupsList taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                        if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                        if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                            if(DBG)Log.d("GoogleDrive.java","cancel notify cancel action");
	                            sendOnTaskStateChanged(curGroup.getChildAt(i), 2);
	                            bFound = true;
	                            break;
	                        }
	                    }
	                    if(bFound){
	                        if(DBG)Log.d("GoogleDrive.java","  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	                        if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
	                            if(DBG)Log.d("GoogleDrive.java","cancel removeGroupAndStartNewOne");
	                            if(mCurTask!=null) {
	                                mCurTask.cancel();
	                                if(mCurTask.taskInfo.getTaskType() == 0) {
	                                    File file = new File(mCurTask.taskInfo.getTmpPath());
	                                    boolean isSuccess = file.delete();
	                                    if(DBG)Log.d("GoogleDrive.java","isSuccess:"+isSuccess);
	                                }
	                            }
	                            removeGroupAndStartNewOne((GoogleDriveTaskInfoGroup)curGroup);
	                        } else  {
	                            if(DBG)Log.d("GoogleDrive.java","cancel removeGroup");
	                            removeGroup((GoogleDriveTaskInfoGroup)curGroup);
	                        }
	                        break;
	                    } else {
	                        if(DBG)Log.d("GoogleDrive.java","  bFound == false");
	                    }
	                }
	            }
	        }
	    }
	    if(DBG)Log.d("GoogleDrive.java","----- [cancel] end ------");
	}

	 /**
	  * Pauses the current task when its id matches and it is not already paused. Otherwise the
	  * group containing taskid gets its current task marked paused (status 3) without a callback,
	  * so that group is skipped when it reaches the head of the queue.
	  */
	 @Override
	 void pause(String taskid){
	    if(DBG)Log.d("GoogleDrive.java","----- [pause] start ------");
	    if(DBG)Log.d("GoogleDrive.java","  taskId = " + taskid);
	   if(DBG){
	        if(mCurTask != null) {
	            Log.d("GoogleDrive.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
	            Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
	            Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
	            Log.d("GoogleDrive.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
	        } else {
	            Log.d("GoogleDrive.java","  mCurTask = null");
	        }
	    }
       if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskid)&&!mCurTask.isPause()) {
            if(DBG)Log.d("GoogleDrive.java",  " @@ found @@ ");
           mCurTask.pause();
            // a paused download continues later from a fresh task built on a copy of its info
            if(mCurTask.isDownLoadTask()) {
                GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo)mCurTask.taskInfo.clone();
                // The group and mCurTask switch to a copy of the task info, while the cancelled
                // operations keep their references to the old objects. Writes they make after the
                // pause therefore do not reach the task that will be resumed.
                mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), taskInfo);
                mCurTask = new GoogleDriveIOTask(mCurTask.context,  taskInfo);
            }
	    } else {
	    	boolean bFound =false;
		    if(mTaskInfoGroupsList.size()>0)
		    {
		    	if(taskid!=null && taskid.length()>0)
		    	{
		    		for(int j=0;j<mTaskInfoGroupsList.size();j++)
		            {
		          	TaskInfoGroup curGroup=mTaskInfoGroupsList.get(j);
	                for(int i=0;i<curGroup.getCount();i++) {
	                    if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                    if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                    if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                        bFound = true;
	                        break;
	                    }
	                }
	                if(bFound){
                        if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	                	// Marks the group's current task, which may be a different child than
	                	// taskid, with the status stored in the database.
	                	GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
	                	mTask.setStatus(3,false);
	                	break;
	                } else {
                        if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
	                }
		        }
	         }
	       }
        if(bFound == false) {
            if(mOnlyWifiGroupsList.size()>0) {
                if(taskid!=null && taskid.length()>0) {
                    for(int j=0;j<mOnlyWifiGroupsList.size();j++) {
                        TaskInfoGroup curGroup=mOnlyWifiGroupsList.get(j);
                        for(int i=0;i<curGroup.getCount();i++) {
                            if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
                            if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
                            if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
                                bFound = true;
                                break;
                            }
                        }
                        if(bFound){
                            if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                            GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
                            mTask.setStatus(3,false);
                            break;
                        } else {
                            if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
                        }
                    }
                }
            }
        }
       }
		 if(DBG)Log.d("GoogleDrive.java","----- [pause] end ------");
	}

	 /**
	  * Resumes the current task when its id matches and it is neither cancelled nor running:
	  * status 4 is set and the task is started with toasts enabled. For a task in another group,
	  * that group's current task is marked 4 silently and starts only when its group becomes
	  * current.
	  */
	 @Override
	 void resume(String taskid){
	        if(DBG)Log.d("GoogleDrive.java","----- [resume] start ------");
	        if(DBG)Log.d("GoogleDrive.java","  taskId = " + taskid);
	        if(DBG){
	            if(mCurTask != null) {
	                Log.d("GoogleDrive.java","  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
	                Log.d("GoogleDrive.java","  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
	                Log.d("GoogleDrive.java","  mCurTask status = " + mCurTask.taskInfo.getStatus());
	                Log.d("GoogleDrive.java","  mCurTask progress = " + mCurTask.taskInfo.getProgress());
	            } else {
	                Log.d("GoogleDrive.java","  mCurTask = null");
	            }
	        }
	       if(mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskid)&&!mCurTask.isCancel() && !mCurTask.isRunning()) {
	            mCurTask.resume();
	        	executeTask(mCurTask,true);
	        }else{
	        	boolean bFound =false;
		        if(mTaskInfoGroupsList.size()>0)
		        {
		        	if(taskid!=null && taskid.length()>0)
		        	{
		        		for(int j=0;j<mTaskInfoGroupsList.size();j++)
		                {
		                	TaskInfoGroup curGroup=mTaskInfoGroupsList.get(j);
			                for(int i=0;i<curGroup.getCount();i++)
			                {
			                    if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
			                    if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
		                        if(curGroup.getChildAt(i).getTaskId().equals(taskid))
		                        {
		                        	bFound = true;
		                        	break;
		                        }
		                    }
			                if(bFound)
			                {
		                        if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
		                    	// Only the status is changed; nothing is executed until this group
		                    	// is picked.
		                    	GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
		                    	mTask.setStatus(4,false);
		                    	break;
			                }
			                else
			                {
		                        if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
			                }
		                }
		        	}
		        }
	            if(bFound == false) {
	                if(mOnlyWifiGroupsList.size()>0) {
	                    if(taskid!=null && taskid.length()>0) {
	                        for(int j=0;j<mOnlyWifiGroupsList.size();j++) {
	                            TaskInfoGroup curGroup=mOnlyWifiGroupsList.get(j);
	                            for(int i=0;i<curGroup.getCount();i++) {
	                                if(DBG)Log.d("GoogleDrive.java","taskId="+taskid+" curGroup.getCount():"+curGroup.getCount()+" curGroup.getUuid:"+curGroup.getUuid());
	                                if(DBG)Log.d("GoogleDrive.java","taskid:"+curGroup.getChildAt(i).getTaskId()+" name:"+curGroup.getChildAt(i).getFileName());
	                                if(curGroup.getChildAt(i).getTaskId().equals(taskid)){
	                                    bFound = true;
	                                    break;
	                                }
	                            }
	                            if(bFound){
	                                if(DBG)Log.d("GoogleDrive.java"," bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
	                                GoogleDriveIOTask mTask= new GoogleDriveIOTask(curGroup.getContext(),(GoogleDriveTaskInfo)curGroup.currentTask());
	                                mTask.setStatus(4,false);
	                                break;
	                            } else {
	                                if(DBG)Log.d("GoogleDrive.java",  "  bFound == false" + "  @@ not found @@ ");
	                            }
	                        }
	                    }
	                }
	            }
	       }
	        if(DBG)Log.d("GoogleDrive.java","----- [resume] end ------");
	}

     /**
      * Writes the task's current in-memory status to its row. newStatus appears only in the log.
      * Because this usually runs later on mAddTaskExecutor, two quick changes such as 3 then 4
      * both write whatever status the task holds when each update runs.
      */
     private void updateTaskStatus(GoogleDriveIOTask task, int newStatus) {
        if(mDBProvider != null) {
            String taskselection = "(task_id = ?)";
            String[] taskid_arg = new String[] {
                task.taskInfo.getTaskId()
            };
            ContentValues values = new ContentValues();
            values.put("task_state", Integer.valueOf(task.taskInfo.status));
            if(DBG)Log.d("GoogleDrive.java","updateTaskStatus task.taskInfo.status:"+task.taskInfo.status);
            // progress and upload url are kept so the transfer can be continued
            if(task.taskInfo.status == 6 ||
	            task.taskInfo.status == 3) 
            {
                if(DBG)Log.d("GoogleDrive.java","updateTaskStatus task.taskInfo.progress:"+task.taskInfo.progress);
                // Progress and the upload session URL are written only for status 6 or 3, the
                // states from which a transfer is continued.
                values.put("task_progress", Long.valueOf(task.taskInfo.progress));
                values.put("task_upload_url", task.taskInfo.uploadUrl);
            }

            // A zero-row update is only logged; memory and database then differ until the next
            // write.
            int d = mDBProvider.update("googledrive_resume_table", values, taskselection, taskid_arg);
            if(d == 0) {
                Log.e("GoogleDrive.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName + " newstatus = " + newStatus);
            }            
        }
	}
	 
	 //--------------------------Google Drive Group Operation----------------------------------------
	    private void updateTaskInfo(final GoogleDriveIOTask task) {
	        // Only the temporary path is persisted, on mAddTaskExecutor, after SAF picked a
	        // different file name.
	        this.mAddTaskExecutor.execute(new Runnable() {
	            public void run() {
	                if (GoogleDrive.this.mDBProvider != null) {
	                    String selection = "(task_id = ?)";
	                    String[] selectionArgs = new String[]{task.taskInfo.getTaskId()};
	                    ContentValues values = new ContentValues();
	                    values.put("file_tmp_path", task.taskInfo.tmpPath);
	                    if (GoogleDrive.this.mDBProvider.update("googledrive_resume_table", values, selection, selectionArgs) == 0) {
	                        Log.e("GoogleDrive.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName + " tmpPath = " + task.taskInfo.tmpPath);
	                    }
	                }
	            }
	        });
	    }
	 /**
	  * Inserts the group row, or updates it when a row with the same uuid already exists.
	  */
	 private void writeGroupToDB(GoogleDriveTaskInfoGroup mGroup){
		 if(DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() start ----");
		 
		 if(mDBProvider!=null){
			 long insertID =0;
			 boolean hasExit = false;
			 String selection = "(group_uuid = ?)";
			 String[] selectionArgs = new String[]{mGroup.getUuid()};
			 // The cursor is used only to test whether the row exists, and is closed at once.
			 Cursor cur = mDBProvider.query("google_task_group_table", ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, selection, selectionArgs, null, null, null);
			 if(cur!=null){
				 if(cur.moveToNext()) hasExit=true;
				 if(cur!=null) cur.close();
				 cur = null;
			 }
			 ContentValues values = new ContentValues();
			 values.put("group_uuid", mGroup.getUuid());
			 values.put("group_token", mGroup.getToken());
			 values.put("group_file_size", mGroup.getTotalFileSize(false));
			 values.put("group_app_name", mGroup.getAppName());
			 values.put("group_app_type", mGroup.getAppType());
			 values.put("group_net_type", mGroup.getNetType());
			 values.put("group_account_name",mGroup.getAccountName());
			 values.put("group_externa_sdcard", (mGroup.isExternalSdcard() ? 1 : 0));
			 
			 if(DBG) Log.d("GoogleDrive.java", "  group.getId()    ="+ mGroup.getUuid());
			 if(DBG) Log.d("GoogleDrive.java", "  group.getTotalFileSize(false) ="+mGroup.getTotalFileSize(false));
			 if(DBG) Log.d("GoogleDrive.java", "  group.getAppName() ="+mGroup.getAppName());
			 if(DBG) Log.d("GoogleDrive.java", "  group.getAppType() ="+mGroup.getAppType());
			 if(DBG) Log.d("GoogleDrive.java", "  group.getNetType() ="+mGroup.getNetType());
			 if(DBG) Log.d("GoogleDrive.java", "  group.isExternalSdcard() ="+mGroup.isExternalSdcard());
			 
			 // Insert and update failures are logged and nothing more is done.
			 if(!hasExit){
				 insertID = mDBProvider.insert("google_task_group_table", values);
				 if(insertID <0){
					 Log.e("GoogleDrive.java", "writeGroupToDB, insert db fail");
					 return;
				 }
			 }else{
				 int lines = mDBProvider.update("google_task_group_table", values, selection, selectionArgs);
				 if(lines==0){
					Log.e("GoogleDrive.java", "writeGroupToDB, update db fail");
					return;
				 }
			 }
		 }
		 if(DBG) Log.d("GoogleDrive.java", "---- writeGroupToDB() end ----");
	 }
	 /**
	  * Inserts one row per child through one writable database handle. The first failed insert
	  * stops the loop, and rows written before it are kept.
	  */
	 private void writeTaskToDB(GoogleDriveTaskInfoGroup mGroup){
			if(mDBProvider!=null){
				 SQLiteDatabase db = mDBProvider.getWritableDatabase();
				 if(db!=null){

					 for(int i=0;i<mGroup.getCount();i++){
						 GoogleDriveTaskInfo taskInfo = (GoogleDriveTaskInfo)mGroup.getChildAt(i);
						 ContentValues cv = new ContentValues();
							cv.put("task_id", taskInfo.taskId);
							cv.put("task_state", taskInfo.status);
							cv.put("task_type", taskInfo.taskType);

							cv.put("directory", taskInfo.isDirectory ? 1 :0);
							cv.put("file_scr_path", taskInfo.srcPath);
							cv.put("file_tmp_path", taskInfo.tmpPath);
							cv.put("file_parent_path", taskInfo.parentPath);

							cv.put("file_size", taskInfo.size);
							cv.put("file_name", taskInfo.fileName);
							cv.put("file_id", taskInfo.fileId);
							cv.put("task_group_uuid", taskInfo.getGroup().getUuid());
							cv.put("task_msg_id", taskInfo.msgId );
							// Progress and upload URL are stored from the start, so a restored
							// task can continue from them.
							cv.put("task_progress", taskInfo.progress );
							
							cv.put("task_upload_url", taskInfo.uploadUrl);
							
							cv.put("file_dst_path",  taskInfo.dstPath);
							
							long insertID = mDBProvider.insert(db, "googledrive_resume_table", cv);
			                if (insertID < 0) {
				                Log.e("GoogleDrive.java", "insert db fail");
				                return;
			                }
					 }
				 }
			}
	 }
	 /**
	  * Deletes a group row by its _id, which works even for invalid rows whose uuid is empty.
	  */
	 private void removeGroupFomeDbByID(int id){
		if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID for "+id);
		if(mDBProvider!=null){
			 String selection = "(_id = ?)";
			 String[] selectionArgs = new String[]{id+""};
			 int lines = mDBProvider.delete("google_task_group_table", selection, selectionArgs);
			 if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByID lines = "+lines);
		}
	 }
	 
	 /**
	  * Deletes the group row by uuid; its task rows are removed separately with
	  * removeTaskByGroupUUId.
	  */
	 private void removeGroupFomeDbByUUID(String uuid){
			if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID for "+uuid);
			if(mDBProvider!=null){
				 String selection = "(group_uuid = ?)";
				 String[] selectionArgs = new String[]{uuid};
				 int lines = mDBProvider.delete("google_task_group_table", selection, selectionArgs);
				 if(DBG) Log.d("GoogleDrive.java", "removeGroupFomeDbByUUID lines = "+lines);
			}
    }
	 
	 /**
	  * Deletes every task row that points at the group uuid.
	  */
	 private void removeTaskByGroupUUId(String uuid){
		if(DBG) Log.d("GoogleDrive.java", "removeTaskByGroupId for "+uuid);
		if(mDBProvider!=null){
			 String selection = "(task_group_uuid = ?)";
			 String[] selectionArgs = new String[]{uuid};
			 int lines = mDBProvider.delete("googledrive_resume_table", selection, selectionArgs);
			 if(DBG) Log.d("GoogleDrive.java", "removeTaskByGroupId lines = "+lines);
		}
	 }
	 
	    /**
	     * Rebuilds the saved groups. Invalid rows (empty uuid or token) and groups with no usable
	     * tasks are collected, then deleted after the cursor is closed. Columns are read by
	     * position, so the order of ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP must match indexes 0
	     * to 8.
	     */
	    private ArrayList<GoogleDriveTaskInfoGroup> readTaskGroupFromDB(Context context) {
	        ArrayList<GoogleDriveTaskInfoGroup> taskInfoGroups = new ArrayList();
	        if (this.mDBProvider != null) {
	            Cursor cur = this.mDBProvider.query("google_task_group_table", ConstantValue.COLS_GOOGLEDRIVE_TASK_GROUP, null, null, null, null, null);
	            ArrayList<Integer> invalidGroupIds = new ArrayList();
	            ArrayList<String> invalidGroupsUUIDs = new ArrayList();
	            if (cur != null) {
	                while (cur.moveToNext()) {
	                    // Column 0 is the row id, used to delete invalid rows that have no uuid.
	                    int id = cur.getInt(0);
	                    String uuid = cur.getString(1);
	                    String token = cur.getString(2);
	                    long totalFileSize = cur.getLong(3);
	                    String appName = cur.getString(4);
	                    int appType = cur.getInt(5);
	                    int netType = cur.getInt(6);
	                    String accountName = cur.getString(7);
	                    boolean isExternalSdcard = cur.getInt(8) == 1;
	                    // Without a uuid the group's tasks cannot be found, and without a token no
	                    // Drive client can be built, so the row is discarded.
	                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
	                        Log.e("GoogleDrive.java", "readTaskGroupFromDB(), invalid group");
	                        invalidGroupIds.add(Integer.valueOf(id));
	                        invalidGroupsUUIDs.add(uuid);
	                    } else {
	                        GoogleDriveTaskInfoGroup newGroup = new GoogleDriveTaskInfoGroup(context, uuid, token);
	                        newGroup.setTotalFileSize(totalFileSize);
	                        newGroup.setAppName(appName);
	                        newGroup.setAppType(appType);
	                        newGroup.setNetType(netType);
	                        newGroup.setAccountName(accountName);
	                        newGroup.setExternalSdcard(isExternalSdcard);
	                        // A group with any cancelled task comes back empty and is discarded
	                        // along with its tasks.
	                        readTaskFromDB(newGroup);
	                        if (newGroup.getCount() > 0) {
	                            taskInfoGroups.add(newGroup);
	                        } else {
	                            invalidGroupIds.add(Integer.valueOf(id));
	                            invalidGroupsUUIDs.add(uuid);
	                            Log.e("GoogleDrive.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
	                        }
	                    }
	                }
	            }
	            if (cur != null) {
	                cur.close();
	            }
	            if (DBG) {
	                Log.d("GoogleDrive.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
	            }
	            // Deletion waits until the cursor is closed, so rows are not removed while they
	            // are still being read.
	            if (invalidGroupIds.size() > 0) {
	                for (int i = 0; i < invalidGroupIds.size(); i++) {
	                    int id = ((Integer) invalidGroupIds.get(i)).intValue();
	                    String uuid = (String) invalidGroupsUUIDs.get(i);
	                    if (DBG) {
	                        Log.d("GoogleDrive.java", "invalidGroup " + i + " id=" + id + " uuid=" + uuid);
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
	     * Loads a group's task rows by position, skipping column 12. Rows with status 5 add to the
	     * progress index and, for files, to the completed byte count. Example: statuses 5, 5, 1
	     * give progress index 2, which points at the third task. The query passes no ordering, so
	     * this count matches the resume position only when completed rows come back first.
	     */
	    private void readTaskFromDB(GoogleDriveTaskInfoGroup group) {
	        if (this.mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
	            Cursor cur = this.mDBProvider.query("googledrive_resume_table", ConstantValue.COLS_GOOGLEDRIVE, "(task_group_uuid = ?)", new String[]{group.getUuid()}, null, null, null);
	            if (cur != null) {
	                int progressIndex = 0;
	                long progressSize = 0;
	                while (cur.moveToNext()) {
	                    // The task type must be known first, because it is a constructor argument.
	                    int tasktype = cur.getInt(3);
	                    GoogleDriveTaskInfo taskInfo = new GoogleDriveTaskInfo(tasktype, group);
	                    taskInfo.taskId = cur.getString(1);
	                    taskInfo.status = cur.getInt(2);
	                    taskInfo.isDirectory = cur.getInt(4) != 0;
	                    taskInfo.srcPath = cur.getString(5);
	                    taskInfo.tmpPath = cur.getString(6);
	                    taskInfo.parentPath = cur.getString(7);

	                    taskInfo.dstPath = cur.getString(8);

	                    taskInfo.size = cur.getLong(9);
	                    taskInfo.fileName = cur.getString(10);
	                    taskInfo.fileId = cur.getString(11);
	                    taskInfo.msgId = cur.getString(13);
	                    taskInfo.progress = cur.getLong(14);
	                    taskInfo.uploadUrl = cur.getString(15);
	                    if (DBG) {
	                        Log.d("GoogleDrive.java", "----- [readTaskFromDB]  start ------");
	                        Log.d("GoogleDrive.java", "  fileName = " + taskInfo.getFileName());
	                        Log.d("GoogleDrive.java", "  status = " + taskInfo.getStatus());
	                        Log.d("GoogleDrive.java", "----- [readTaskFromDB]  end ------");
	                    }
	                    // One cancelled task (status 2) empties the whole group, and the caller
	                    // then deletes it.
	                    if (taskInfo.status == 2) {
	                        if (DBG) {
	                            Log.w("GoogleDrive.java", "group is canceled");
	                        }
	                        group.removeAll();
	                        cur.close();
	                        return;
	                    }
	                    if (taskInfo.status == 5) {
	                        progressIndex++;
	                        if (!taskInfo.isDirectory()) {
	                            progressSize += taskInfo.getSize();
	                        }
	                    }
	                    group.addTask(taskInfo);
	                }
	                // Progress is set only for non-empty groups, leaving an empty group untouched
	                // for the caller to discard.
	                if (group.getCount() > 0) {
	                    group.setProgressIndex(progressIndex);
	                    group.setProgressSize(progressSize);
	                }
	                if (DBG) {
	                    Log.d("GoogleDrive.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
	                }
	            }
	            if (cur != null) {
	                cur.close();
	            }
	        }
	    }
	    /**
	     * Pairs one GoogleDriveTaskInfo with the handles of the AsyncTasks working on it, so
	     * cancel and pause can stop whichever is active. The status helpers read the task info,
	     * and setStatus persists changes through the outer class.
	     */
	    class GoogleDriveIOTask {
	        /**
	         * Each handle is set when its operation starts and cleared in that operation's
	         * onPostExecute, or when cancel or pause stops it.
	         */
	        AsyncTask<Void, Long, Boolean> copyOperation;
	        Context context;
	        AsyncTask<Void, Long, Boolean> downloadOperation;
	        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
	        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
	        GoogleDriveTaskInfo taskInfo;
	        AsyncTask<Void, Long, Boolean> uploadOperation;

	        GoogleDriveIOTask(Context context, GoogleDriveTaskInfo taskInfo) {
	            this.context = context;
	            this.taskInfo = taskInfo;
	        }

	        public GoogleDriveTaskInfoGroup getGroup() {
	            return (GoogleDriveTaskInfoGroup) this.taskInfo.getGroup();
	        }

	        public String getGroupToken() {
	            return getGroup().getToken();
	        }

	        /**
	         * Once a task is cancelled (status 2) it ignores every later change. A real change
	         * updates memory, queues a database write, and sends a callback when asked. Asking for
	         * the same status only sends a callback when that status is 3. Example: a paused task
	         * given setStatus(3, true) just re-announces the pause, with no database write.
	         */
	        void setStatus(final int newState, boolean sendCallback) {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus start ------");
	                Log.d("GoogleDrive.java", "  fileName    = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  last status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  new  status = " + newState);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] setStatus end ------");
	            }
	            if (!isCancel()) {
	                if (this.taskInfo.getStatus() != newState) {
	                    this.taskInfo.setStatus(newState);
	                    // The database write runs later on mAddTaskExecutor and stores the status
	                    // the task holds at that moment.
	                    GoogleDrive.this.mAddTaskExecutor.execute(new Runnable() {
	                        public void run() {
	                            GoogleDrive.this.updateTaskStatus(GoogleDriveIOTask.this, newState);
	                        }
	                    });
	                    if (sendCallback) {
	                        GoogleDrive.this.sendOnTaskStateChanged(this.taskInfo, newState);
	                    }
	                } else if (this.taskInfo.getStatus() == 3 && sendCallback) {
	                    GoogleDrive.this.sendOnTaskStateChanged(this.taskInfo, newState);
	                }
	            }
	        }

	        /**
	         * Status 2 is the cancelled state that setStatus refuses to leave.
	         */
	        boolean isCancel() {
	            if (this.taskInfo.getStatus() == 2) {
	            	return true;
	            }else
	            	return false;
	        }

	        /**
	         * Status 3 marks a paused task; executeTask callers skip paused tasks.
	         */
	        boolean isPause() {
	            if (this.taskInfo.getStatus() == 3) {
	            	return true;
	            }else
	            	return false;
	        }

	        /**
	         * Status 8 is set while SAFActivity asks for storage permission.
	         */
	        boolean isGetPermission() {
	            if (this.taskInfo.getStatus() == 8) {
	            	return true;
	            }else
	            	return false;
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

	        /**
	         * Stops active operations only while the task counts as running, then sets status 2
	         * and announces it in every case. cancel(true) also interrupts the worker thread, and
	         * the AsyncTask then calls onCancelled instead of onPostExecute.
	         */
	        void cancel() {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel start ------");
	                Log.d("GoogleDrive.java", "  fileName = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
	                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
	                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] cancel end ------");
	            }
	            if (isRunning()) {
	                if (isDownLoadTask()) {
	                    if (this.downloadOperation != null) {
	                        this.downloadOperation.cancel(true);
	                        this.downloadOperation = null;
	                    }
	                    if (this.copyOperation != null) {
	                        this.copyOperation.cancel(true);
	                        this.copyOperation = null;
	                    }
	                    if (this.executeDownloadOperation != null) {
	                        this.executeDownloadOperation.cancel(true);
	                        this.executeDownloadOperation = null;
	                    }
	                    if (this.executeCheckDownloadOperation != null) {
	                        this.executeCheckDownloadOperation.cancel(true);
	                        this.executeCheckDownloadOperation = null;
	                    }
	                } else if (isUpLoadTask()) {
	                    if (this.uploadOperation != null) {
	                        this.uploadOperation.cancel(true);
	                        this.uploadOperation = null;
	                    }
	                }
	            }
	            // Done last so the status writes and callbacks of the stopped operations, which
	            // check isCancel, are ignored afterwards.
	            setStatus(2, true);
	        }

	        void pause() {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause start ------");
	                Log.d("GoogleDrive.java", "  fileName = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  progress = " + this.taskInfo.getProgress());
	                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
	                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
	                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] pause end ------");
	            }
	            // A task with status 0 can also be paused, as well as a running one. Any other
	            // state is left as it is, with no callback.
	            if (isRunning() || this.taskInfo.getStatus() == 0) {
	                if (isDownLoadTask()) {
	                    if (this.downloadOperation != null) {
	                        this.downloadOperation.cancel(true);
	                        this.downloadOperation = null;
	                    }
	                    if (this.copyOperation != null) {
	                        this.copyOperation.cancel(true);
	                        this.copyOperation = null;
	                    }
	                    if (this.executeDownloadOperation != null) {
	                        this.executeDownloadOperation.cancel(true);
	                        this.executeDownloadOperation = null;
	                    }
	                    if (this.executeCheckDownloadOperation != null) {
	                        this.executeCheckDownloadOperation.cancel(true);
	                        this.executeCheckDownloadOperation = null;
	                    }
	                } else if (isUpLoadTask()) {
	                    if (this.uploadOperation != null) {
	                        this.uploadOperation.cancel(true);
	                        this.uploadOperation = null;
	                    }
	                }
	                setStatus(3, true);
	            }
	        }

	        /**
	         * Only sets status 4 (unless cancelled); the caller must start the transfer itself,
	         * for example through executeTask.
	         */
	        void resume() {
	            if (GoogleDrive.DBG) {
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume start ------");
	                Log.d("GoogleDrive.java", "  fileName = " + this.taskInfo.getFileName());
	                Log.d("GoogleDrive.java", "  status = " + this.taskInfo.getStatus());
	                Log.d("GoogleDrive.java", "  isRunning() = " + isRunning());
	                Log.d("GoogleDrive.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + this.downloadOperation);
	                Log.d("GoogleDrive.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + this.uploadOperation);
	                Log.d("GoogleDrive.java", "----- [GoogleDriveIOTask] resume end ------");
	            }
	            if (!isCancel()) {
	                setStatus(4, true);
	            }
	        }
	     }
	    /**
	     * Task info for this cloud, adding the local parent folder of an upload source, which
	     * updateDirectory matches, and the resumable upload session URL. Tasks are created with
	     * this outer object's cloud type.
	     */
	    final class GoogleDriveTaskInfo extends TaskInfo implements Cloneable {
	        private String parentPath = null;
	        /**
	         * Null until the uploader reports a session URL; it is saved for status 6 or 3 and
	         * read back by readTaskFromDB.
	         */
	        private String uploadUrl = null;

	        public GoogleDriveTaskInfo(int taskType, TaskInfoGroup group) {
	            super(taskType, GoogleDrive.this.getCloudType(), group);
	        }

	        public String getParentPath() {
	            return this.parentPath;
	        }

	        public void setParentPath(String parentPath) {
	            this.parentPath = parentPath;
	        }

	        /**
	         * Builds a new task info from the fields listed; fields not set here, such as
	         * errorCode and tryCounter, keep the values the constructor gives. Object references
	         * like msgObj, replyto and the copyfile array are shared with the original, not
	         * copied.
	         */
	        protected Object clone() {
	            GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(getTaskType(), getGroup());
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
	            newTaskInfo.uploadUrl = this.uploadUrl;
	            return newTaskInfo;
	        }
	    }}
