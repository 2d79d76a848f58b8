package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaiDuPCS extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;

	private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
	private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	private BaiDuPCSIOTask mCurTask;

	/**
	 * Holds the token, so every task in the group uploads with the same token.
	 */
	final class BaiDuPCSTaskInfoGroup extends TaskInfoGroup {
		private String token = null;
		public BaiDuPCSTaskInfoGroup(Context context, String uuid, String token){
			super(context, BaiDuPCS.this.getCloudType(), uuid);
			this.token = token;
		}
		public String getToken(){
			return token;
		}
	}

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

		// The storage object's account value is used as the upload token.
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

				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());
				allSubFiles = expandFilesInfo.expandfiles;
				// The parent of the first expanded entry is taken as the top level. For example,
				// if /sdcard/a.txt and /sdcard/dir are expanded, entries whose parent is /sdcard
				// go straight to topDstDir. Entries inside /sdcard/dir do not get a destination
				// here.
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
					if(taskInfo.getParentPath().equals(topFileParentPath)){
						taskInfo.setDstPath(topDstDir);
					}
					// Only files get a size. Directories keep their default size.
					if(!file.isDirectory()){
						taskInfo.setSize(file.length());
					}
					if(DBG){
						Log.d("BaiDuPCS.java", "upload file.getName():"+file.getName()+" isdir:"+file.isDirectory()+" taskInfo.getDstPath():"+taskInfo.getDstPath());
					}
					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
					newGroup.addTask(taskInfo);
				}
				if(newGroup.getCount() > 0){
					// Only the first task's source path is checked. A removed card drops the whole
					// group, and the caller then gets the "empty group" error.
					if(isExternalSdcardRemoved(context,newGroup.getChildAt(0).srcPath)){
						Log.e("BaiDuPCS.java", "upload, external sdcard is Removed!");
						newGroup = null;
					}else{
						// The group is rewound to its first task before it is saved, so the stored
						// state starts from the beginning.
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
					// that arrives at an empty queue starts a transfer here. Later groups wait
					// behind the running one.
					boolean bShouldRun = (mTaskInfoGroupsList.size() == 0);
					boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0);
					Log.d("BaiDuPCS.java", "upload bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					// net type 1: the group may only run on Wi-Fi
					if(result.getNetType() == 1){
						mOnlyWifiGroupsList.add(result);
					}else{
						mTaskInfoGroupsList.add(result);
					}
					// A Wi-Fi-only group never meets this condition, because it went to the other
					// list and this list stays empty. It falls through to the Wi-Fi branch
					// instead.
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
					    	// Without Wi-Fi the task is created but not started, and the user only
					    	// sees a toast.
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
						// This is a queued group. It is reported with state 7, and the current
						// task is restarted if it failed or has its status 3 set again.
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
		// The add work runs on a single-thread executor, so groups are built and written to the DB
		// one at a time. The cleanup at the account-removed branch is queued behind any pending
		// adds.
		addTask.executeOnExecutor(mAddTaskExecutor);
    }

}
