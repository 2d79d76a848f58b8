package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.ApiConfig;

public class AsusWebStorage extends CloudBase {
	private static final boolean DBG = MgrLog.DBG;
	private AsusWebStorageIOTask mCurTask = null;
	/**
	 * Read on the add-task thread and written on the main thread.
	 */
	private volatile ArrayList<String> canceList = new ArrayList<String>();
	private ArrayList<AsusWebStorageTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	private ArrayList<AsusWebStorageTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<AsusWebStorageTaskInfoGroup>();
	/**
	 * A single thread runs add requests and DB removals one at a time, in submit order.
	 */
	private ExecutorService mAddTaskExecutor = Executors
			.newSingleThreadExecutor();

	final class AsusWebStorageTaskInfoGroup extends TaskInfoGroup {

		private String token = null;
		public AsusWebStorageTaskInfoGroup(Context context,
				String uuid, String token) {
			
			super(context, getCloudType(), uuid);
			
			this.token = token;
		}
		
		public String getToken() {
			return token;
		}
	}

	@Override
	void download(Context context, Message msg) {
		Log.d("AsusWebStorage.java", "download");
		Bundle data = msg.getData();
		// Without the app class loader the Bundle cannot unmarshal the MsgObj parcelable.
		data.setClassLoader(MsgObj.class.getClassLoader());
		final Context this_context = context;
		final Messenger replyto = msg.replyTo;
		final MsgObj msgObj = (MsgObj) data.getParcelable("bundle_key_msgobj");

		if (msgObj == null) {
			Log.e("AsusWebStorage.java", "" + "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid MsgObj");
			return;
		}

		final String account = (String) msgObj.getStorageObj().getAccount();

		ApiConfig apiCfg = createApiConfig(account);
		if (apiCfg == null) {
			Log.e("AsusWebStorage.java", "" + "apiCfg == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid token");
			return;
		}

		final ApiConfig this_apiCfg = apiCfg;

		if (msgObj.getFileObjFiles() == null
				|| msgObj.getFileObjFiles().length == 0) {
			Log.e("AsusWebStorage.java", "" + "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getFileObjPath() == null) {
			Log.e("AsusWebStorage.java", "" + "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		if (msgObj.getStorageObj().getStorageName() == null
				|| msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("AsusWebStorage.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 0,
					5, "Invalid fileObj");
			return;
		}

		AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup> addTask = new AsyncTask<Void, Void, AsusWebStorageTaskInfoGroup>() {

			private int errorCode;
			private String errorString;
			private volatile String msgId;

			@Override
			protected AsusWebStorageTaskInfoGroup doInBackground(
					Void... params) {
				msgId = msgObj.getMsgId();
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId) == true) {
					Log.e("AsusWebStorage.java", "" + "cancel task!!");
					return null;
				}

				AsusWebStorageTaskInfoGroup newGroup = new AsusWebStorageTaskInfoGroup(
						this_context, TaskInfoGroup.createGroupId(), account);

				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(this_context,
						msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				newGroup.setThumbnailType(msgObj.getThumbnailType());
				if (DBG)
					Log.d("AsusWebStorage.java", "download appName:" + msgObj.getAppName()
							+ ", appType:" + newGroup.getAppType()
							+ ", netType:" + newGroup.getNetType()
							+ ", isShowNotification:"
							+ msgObj.isShowNotificationBar()
							+ ", msgObj.getThumbnailType():" + msgObj.getThumbnailType());

				MsgObj.FileObj copyDir = msgObj.getFileObjPath();
				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
				long totalFileSize = 0;

				// A non-writable folder is still accepted when external-sdcard write access is
				// granted; otherwise the request fails with errorCode 0.
				if (!isFolderWritable(copyDir.getFullPath())) {
					if(SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(copyDir.getFullPath())) {
						Log.d("AsusWebStorage.java", "download setExternalSdcard=true");
						newGroup.setExternalSdcard(true);
					} else {
						Log.e("AsusWebStorage.java", "download !isFolderWritable(copyDir.getFullPath())");
						return null;
					}
						
				}

				try {
					// expand download request
					ArrayList<AsusWebStorageTaskInfo> taskInfoList = expandFiles(
							this_apiCfg, copyFileObj, newGroup);
					for (AsusWebStorageTaskInfo taskInfo : taskInfoList) {
						String dstPath = taskInfo.getDstPath();
						// An entry whose relative path escapes the target folder is skipped alone;
						// the rest of the request still downloads.
						if (!isInsideFolder(copyDir.getFullPath(), copyDir.getFullPath() + dstPath)) {
							Log.e("AsusWebStorage.java", "download, destination outside target folder: " + dstPath);
							continue;
						}
						taskInfo.setDstPath(copyDir.getFullPath() + dstPath);
						SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
						// The temp file sits next to the full destination path with a time suffix,
						// e.g. 14:05:09 gives "<dst>_140509.tmp".
						taskInfo.setTmpPath(taskInfo.dstPath + "_"
								+ df.format(new Date()).replaceAll(":", "")
								+ ".tmp");
						taskInfo.setReplyto(replyto);
						taskInfo.setCopyDir(copyDir);
						taskInfo.setCopyfile(copyFileObj);
						taskInfo.setMsgId(msgId);
						taskInfo.setMsgObj(msgObj);
						newGroup.addTask(taskInfo);
						totalFileSize += taskInfo.getSize();
					}

				} catch (IOException e) {
					try{
					  // The IOException message is expected to be a numeric server code. Anything
					  // non-numeric maps to 206.
					  errorCode = awsErrorConvert(Integer.valueOf(e.getMessage()));
					}catch (Exception ex) { 
						errorCode = 206;
					}					
					errorString = e.getMessage();
				} catch (Exception ex) {
					Log.e("AsusWebStorage.java", ex.toString());
					errorCode = 999;
					errorString = ex.getMessage();
				}

				Log.d("AsusWebStorage.java", "download(), newGroup.getCount() = "
						+ newGroup.getCount());
				
				// Checked again because a cancel can arrive while the file list is being expanded.
				// The msgId stays in canceList until onPostExecute removes it.
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId) == true) {
					Log.e("AsusWebStorage.java", "11 cancel task!!");
					return null;
				}

				// An empty group returns null. With no exception, errorCode stays 0 and
				// errorString stays null.
				if (newGroup.getCount() > 0) {
					// Only the first child is checked, since every destination lies under the same
					// copyDir.
					if (isExternalSdcardRemoved(this_context, newGroup.getChildAt(0).dstPath)) {
						Log.e("AsusWebStorage.java", "download, external sdcard is Removed!");
						return null;
					}
					
					// The cursor is reset before the group and its tasks are saved, so the stored
					// state starts at the first task.
					newGroup.moveToFrist();
					newGroup.setTotalFileSize(totalFileSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
					return newGroup;
				}

				return null;
			}

			@Override
			protected void onPostExecute(AsusWebStorageTaskInfoGroup result) {
				if (result == null) {
					Log.e("AsusWebStorage.java", "download, result is null");
					if (msgId != null && msgId.length() > 0
							&& canceList.contains(msgId) == true) {
						if (DBG)
							Log.d("AsusWebStorage.java", "onPostExecute cancel msgId:" + msgId);
						canceList.remove(msgId);
					}
					sendOnAddTaskError(msgObj, replyto, 0,
							errorCode, errorString);
					return;
				}

				if (isLoginAccountRemoved(result.getContext(),
						result.getAccountName())) {
					// DB cleanup is queued on the single add-task thread, which keeps it ordered
					// with the inserts of other add requests.
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							999, "account is removed");
					return;
				}
				
				if (msgId != null && msgId.length() > 0
						&& canceList.contains(msgId) == true) {
					if (DBG)
						Log.d("AsusWebStorage.java", "onPostExecute cancel task!!");
					canceList.remove(msgId);
					mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
							removeTaskByGroupUUId(result.getUuid());
						}
					});
					sendOnAddTaskError(msgObj, replyto, 0,
							errorCode, errorString);
					return;
				}

				// Captured before the new group is queued: a queue starts work only if it was
				// empty until now.
				boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true
						: false;
				boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0) ? true
						: false;

				Log.d("AsusWebStorage.java", "download bShouldRun:" + bShouldRun
						+ ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
				
				// net type 1: only over Wi-Fi
				if(result.getNetType() == 1)
				  mOnlyWifiGroupsList.add(result);
			    else
			      mTaskInfoGroupsList.add(result);
				

				// This is true only when the new group went into the general list. A Wi-Fi-only
				// group arriving while the general list is empty falls to the next branch.
				if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
					mCurTask = new AsusWebStorageIOTask(this_context,
							(AsusWebStorageTaskInfo) result
							.currentTask());
					Log.d("AsusWebStorage.java", "download !mCurTask.isPause():" + (!mCurTask.isPause() ? true : false) + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
					// A paused task is not started; it only reports status 3.
					if (!mCurTask.isPause())
                       executeDownLoadTask(mCurTask);
					else
					    mCurTask.setStatus(3, true);
				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
					mCurTask = new AsusWebStorageIOTask(this_context,
							(AsusWebStorageTaskInfo) result
									.currentTask());
					Log.d("AsusWebStorage.java", "download !mCurTask.isPause():" + (!mCurTask.isPause() ? true : false) + " mCurTask.taskInfo.fileName:"+mCurTask.taskInfo.fileName);
					if(!mCurTask.isPause()) {
					  // A Wi-Fi-only task with no Wi-Fi is left queued, and the user gets a toast.
					  if(DownloadAndUploadManager.getInstance().isWifiConnected())
					   executeDownLoadTask(mCurTask);
					  else
					   DownloadAndUploadManager.getInstance().showToast();
					}
					else {
						mCurTask.setStatus(3, true);
					}
				} else {
					Log.d("AsusWebStorage.java", "download add new task");
					// The group is only queued behind running work. The current task is retried if
					// it failed, or its paused status is sent again.
					sendOnTaskStateChanged((AsusWebStorageTaskInfo) result
							.currentTask(), 7);
					if(mCurTask != null && mCurTask.taskInfo.isError())
				      executeTask(mCurTask, true);
				    else if(mCurTask != null && mCurTask.taskInfo.status == 3)
				      mCurTask.setStatus(3, true);
				}
			}
		};

		addTask.executeOnExecutor(mAddTaskExecutor);
	}

	/**
	 * Both paths are made canonical so that ".." segments and symlinks are resolved before
	 * comparing. The trailing separator stops "/a/b" from matching "/a/bc". A path equal to the
	 * folder itself, or one that cannot be resolved, counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private boolean isLoginAccountRemoved(Context context,
			String accountName) {

		// A missing name is treated as a removed account.
		if (accountName == null || accountName.length() == 0) {
			return true;
		}

		Account[] asusAccount = AccountManager.get(context).getAccountsByType(
				"com.teltario.account.asusservice");

		if (asusAccount.length == 0) {
			Log.d("AsusWebStorage.java", "isLoginAccountRemoved asusAccount.length == 0 remove aws data!");

			return true;
		}

		if (DBG)
			Log.d("AsusWebStorage.java", "isLoginAccountRemoved asusAccount");
		
		for (int i = 0; i < asusAccount.length; i++) {
			if (accountName.equals(asusAccount[i].name)) {
				return false;
			}
		}

		return true;
	}

	private void executeDownLoadTask(AsusWebStorageIOTask task) {
		if (task.getGroup().isExternalSdcard()) {
			if(SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
				Log.d("AsusWebStorage.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:" + task.taskInfo.counterForShowPermissionDialog);
				// The permission activity is launched at most three times (counter 0, 1, 2). After
				// that the task gets status 6 and its group is dropped so the next one can start.
				if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
					mCurTask.setStatus(8, false);
					task.taskInfo
							.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
					Bundle options = new Bundle();
					options.putInt("storagetype", task.taskInfo.storageType);
					Intent intent = new Intent();
					String packageName = task.context.getPackageName();
					intent.setClassName(packageName,
							"com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
					// NEW_TASK is required because the context here need not be an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.putExtras(options);
					task.context.startActivity(intent);
				} else {
					task.setStatus(6, true);
					removeGroupAndStartNewOne(task.getGroup());
				}
			} else { 
				Log.d("AsusWebStorage.java", "executeDownLoadTask, don't need to get right, and download directly!");
				downLoadTask(task);
			}

		} else {
			downLoadTask(task);
		}
	}
	
	@Override
	public void runDownload() {
		Log.d("AsusWebStorage.java", "runDownload");
		// This resumes only an existing task that is neither cancelled nor running. It calls
		// downLoadTask directly, without the sdcard permission step.
		if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
			mCurTask.resume();
			downLoadTask(mCurTask);
		}
	}
}
