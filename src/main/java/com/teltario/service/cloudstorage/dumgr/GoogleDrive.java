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

public class GoogleDrive extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private DBProvider mDBProvider;
	private GoogleDriveIOTask mCurTask;
    /**
     * The volatile modifier covers only this field's reference. The list itself is an ArrayList,
     * and cancelTaskByMsgId only ever appends to it.
     */
    private volatile ArrayList<String> canceList = new ArrayList<String>();
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
	/**
	 * This is a single thread, so the initDb database load runs one at a time with anything else
	 * queued on this executor.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

	final class GoogleDriveTaskInfoGroup extends TaskInfoGroup{
		private String token = null;
		public GoogleDriveTaskInfoGroup(Context mContext, String uuid, String token) {
			// The cloud type comes from the enclosing instance, so every group here gets 2.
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

	public int getCloudType() {
		return 2;
	}

	@Override
	void cancelTaskByMsgId(String msgId) {
		Log.d("GoogleDrive.java", "addCancelList msgId:" + msgId);
		canceList.add(msgId);
	}
	@Override
	TaskInfo getTaskId(Context mContext, String msgId) {
		
		if(mTaskInfoGroupsList != null){
			if (DBG) Log.d("GoogleDrive.java", "getTaskId mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size() +" msgId:" + msgId);
			for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
				GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
				// Every group's current task is expected to be a GoogleDriveTaskInfo, or this cast
				// throws.
				GoogleDriveTaskInfo mCurTaskInfo = (GoogleDriveTaskInfo)curTaskInfoGroup.currentTask();
				if (DBG) Log.d("GoogleDrive.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
				if (DBG) Log.d("GoogleDrive.java", "msgId:"+mCurTaskInfo.msgId + " taskId:" + mCurTaskInfo.taskId);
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

	@Override
	void onQueryUnfinishTask(Context mContext, Message msg) {
		Bundle	bundle		= msg.getData();
		// The Bundle needs this class loader to unparcel MsgObj, which the default loader cannot
		// resolve.
		bundle.setClassLoader(MsgObj.class.getClassLoader());
		MsgObj	msgObj		= bundle.getParcelable("bundle_key_msgobj");
		if (msgObj == null) {
			Log.e("GoogleDrive.java", "onQueryUnfinishTask msgObj == null");
		} else {
			// The loops below re-read size(), so the lists must not change between here and the
			// array fill, or indexes will not match len.
			int taskInfoLen = mTaskInfoGroupsList.size();
			int onlyWifiLen = mOnlyWifiGroupsList.size();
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

	@Override
	void onUpdateNotificationBar(Context mContext) {
		if(mCurTask != null){
			if(DBG) Log.d("GoogleDrive.java", "onUpdateNotificationBar");
			sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
		}
	}
	@Override
	void initDb(final Context context, Handler cfsMessenger) {
		if(mDBProvider != null){
			if ( mCurTask!= null && mCurTask.taskInfo.status == 3 ) {
	    		mCurTask.setStatus(3, true);
			}
			return;
		}
		mDBProvider = new DBProvider(context);
		
		// doInBackground reads the database off the main thread. onPostExecute runs on the main
		// thread, so the list merging and task start happen there.
		new AsyncTask<Void, Void, ArrayList<GoogleDriveTaskInfoGroup>>(){

			@Override
			protected ArrayList<GoogleDriveTaskInfoGroup> doInBackground(Void... params) {

				ArrayList<GoogleDriveTaskInfoGroup> resultInfoGroups = GoogleDrive.this.readTaskGroupFromDB(context);
				return resultInfoGroups;
			}

			@Override
			protected void onPostExecute(
					ArrayList<GoogleDriveTaskInfoGroup> resultInfoGroups) {
				if(resultInfoGroups != null && resultInfoGroups.size() > 0){
					Log.d("GoogleDrive.java", "initDb before mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
					boolean bShouldRun = false;
					boolean bShouldRun_onlyWifi = false;
					// A task is started only for a list that was empty before the merge. A list
					// that already had groups keeps its existing head untouched.
					bShouldRun = (mTaskInfoGroupsList.size()==0?true:false);
					bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size()==0?true:false);
					addToGroupList(resultInfoGroups);
					
					// This runs after the merge, so the size checks below see the lists as it
					// leaves them.
					cancelAllTaskByLoginAccount(context);
					

					Log.d("GoogleDrive.java", "initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
					Log.d("GoogleDrive.java", "initDb after mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					// Any-network groups take priority. The Wi-Fi-only head starts only when no
					// any-network task was started, so at most one task is chosen here.
					if (bShouldRun && mTaskInfoGroupsList.size()>0) {
						GoogleDriveTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
						mCurTask = new GoogleDriveIOTask(context, (GoogleDriveTaskInfo) curTaskInfoGroup.currentTask()) ;

						if(DBG) Log.d("GoogleDrive.java", "fileName:"+mCurTask.taskInfo.fileName + " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status + " mCurTask.isPause():" + mCurTask.isPause());
						// A paused task is not executed. It is only marked with status 3, the same
						// value initDb re-applies on later calls.
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);		
						} else {
							if(DBG) Log.d("GoogleDrive.java", "initDb 1111111");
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
			    		// Neither list was newly filled, so an errored current task is run again,
			    		// and one in status 3 has that status re-applied.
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
	 * Appends in the order given, with no duplicate check. Net type 1 goes to the Wi-Fi-only list
	 * and every other value goes to the any-network list.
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
	 * Builds a Drive client for the named account with the full drive scope. The OAuth token is
	 * fetched when a request runs, not here.
	 */
	private Drive createGoogleDriveDevice(Context context, String name) {
		GoogleAccountCredential credential_n;
		credential_n = GoogleAccountCredential.usingOAuth2(
				context, Arrays.asList(new String[]{"https://www.googleapis.com/auth/drive"}));
		if(DBG) Log.d("GoogleDrive.java", "credential_n.getScope()="+ credential_n.getScope());
		credential_n.setSelectedAccountName(name);

		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		JacksonFactory jsonFactory = new JacksonFactory();
		
		Drive drive = new Drive.Builder(transport, jsonFactory, credential_n).build();
		
		return drive;
	}
	
}
