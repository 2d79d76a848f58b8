package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Xml;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.HomeCloudManager;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.yostore.aws.api.entity.B_FileInfo;
import net.yostore.aws.api.entity.B_FolderInfo;

import org.xmlpull.v1.XmlSerializer;

/**
 * Upload manager for this cloud type. Task groups wait in two first-in-first-out lists, general
 * and Wi-Fi-only, and at most one task, mCurTask, is held as current across both.
 */
public class HomeCloud extends CloudBase {
	
    private static final boolean DBG = MgrLog.DBG;
	
	private DBProvider mDBProvider;
	private HomeCloudManager mHomeCloudManager;
	private HomeCloudIOTask mCurTask;
	private volatile ArrayList<String> canceList = new ArrayList<String>();
	private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
	private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
	/**
	 * Both AsyncTasks in this class run on this single-thread executor. An upload's background
	 * step therefore waits until initDb has finished loading, and each group's database writes
	 * finish before the next group is built.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	
	public HomeCloud() {
		super(false, false);
		
		mHomeCloudManager = HomeCloudManager.getInstance();
	}
	
	/**
	 * Fixed type passed to every task group created in this class.
	 */
	public int getCloudType() {
		return 6;
	}
	
	// Loads pending task groups from the database once and resumes the first runnable task.
	@Override
	void initDb(final Context context, final Handler cfsMessenger) {
		// Only the first call builds the provider and loads from the database. Later calls just
		// re-apply status 3 to the current task and return, so stored groups are never added to
		// the lists twice.
		if (mDBProvider == null) {
			mDBProvider = new DBProvider(context);
		} else {
			
			if (mCurTask != null && mCurTask.taskInfo.status == 3) {
	        	mCurTask.setStatus(3, true);
	        }
			
			return;
		}
		
	    new AsyncTask<Void, Void, ArrayList<HomeCloudTaskInfoGroup>>() {
			@Override
			protected ArrayList<HomeCloudTaskInfoGroup> doInBackground(Void... params) {
				ArrayList<HomeCloudTaskInfoGroup> ret = readTaskGroupFromDB(context);
				// The manager is set up only when stored groups exist, using the first account of
				// the given type. blockingGetAuthToken blocks, so it must stay in doInBackground,
				// off the main thread. Any failure returns null, and onPostExecute then does
				// nothing.
				if (ret.size() > 0 && !mHomeCloudManager.isInited()) {
		        	try {
		        		AccountManager am = AccountManager.get(context);
		        		Account[] accountsList = am.getAccountsByType("com.teltario.account.asusservice");
		        		if (accountsList != null && accountsList.length > 0) {
			        		String userId = accountsList[0].name;
							String token = am.blockingGetAuthToken(accountsList[0], "com.teltario.asusservice.aae", true);
			        		if (DBG) Log.d("HomeCloud.java", "init mHomeCloudManager , userId=" + userId);
			        		mHomeCloudManager.init(userId, token, cfsMessenger);
		        		}
		        	} catch(Exception e) {
		        		Log.e("HomeCloud.java", "initDb Exception:"+e.toString());
		        		return null;
		        	}
				}
				
				// Without a set-up manager the stored tasks are cancelled for the login account
				// and nothing is resumed.
				if (!mHomeCloudManager.isInited()) {
					cancelAllTaskByLoginAccount(context);
					ret = null;
				}
				
				return ret;
			}
		
			@Override
			protected void onPostExecute(final ArrayList<HomeCloudTaskInfoGroup> result) {
				if (result != null && result.size() > 0) {
					Log.d("HomeCloud.java", "initDb before mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()
							   + ", mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size());
					
					// Both flags are read before the loaded groups are added. An empty list means
					// nothing from it was running, so its head may be started. The general list is
					// tried before the Wi-Fi-only list.
					boolean bShouldRun = false;
					boolean bShouldRun_onlyWifi = false;
					if(mTaskInfoGroupsList.size() == 0)
						bShouldRun = true;
					
					if(mOnlyWifiGroupsList.size() == 0)
						bShouldRun_onlyWifi = true;
					
					addToGroupList(result);
					
					cancelAllTaskByLoginAccount(context);
					
		        	Log.d("HomeCloud.java", "initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
		        	Log.d("HomeCloud.java", "initDb after mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
						mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) curTaskInfoGroup.currentTask());
						Log.d("HomeCloud.java", "fileName:"+mCurTask.taskInfo.fileName 
		        				+ " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
		        				+ " mCurTask.isPause():" + mCurTask.isPause());
						
						if(!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						} else {
							Log.d("HomeCloud.java", "initDb 1111111");
							mCurTask.setStatus(3, true);
						}
					} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
						HomeCloudTaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(0);
						mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) curTaskInfoGroup.currentTask());
						Log.d("HomeCloud.java", "fileName:"+mCurTask.taskInfo.fileName 
		        				+ " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
		        				+ " mCurTask.isPause():" + mCurTask.isPause());
						
						if (!mCurTask.isPause()) {
							executeTask(mCurTask, false);
						} else {
							Log.d("HomeCloud.java", "initDb 1111111");
							mCurTask.setStatus(3, true);
						}
					} else {
						// No list head is started here. A current task in error is re-executed,
						// and one with status 3 has that status re-applied.
						if (mCurTask != null && mCurTask.taskInfo.isError()) {
							Log.d("HomeCloud.java", "initDb 22222");
							executeTask(mCurTask, false);
						}else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
							Log.d("HomeCloud.java", "initDb 33333");
							mCurTask.setStatus(3, true);
						}
					}
				}
			}
		}.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * Groups keep their input order within each list. Any net type other than 1 goes to the
	 * general list.
	 */
	private void addToGroupList(ArrayList<HomeCloudTaskInfoGroup> result) {
		for (int i = 0; i < result.size(); i++) {
			HomeCloudTaskInfoGroup curTaskInfoGroup = result.get(i);
			int netType = curTaskInfoGroup.getNetType();
			// net type 1 means Wi-Fi only
			if(netType == 1)
				mOnlyWifiGroupsList.add(curTaskInfoGroup);
			else
				mTaskInfoGroupsList.add(curTaskInfoGroup);
		}
	}
	
	@Override
	void upload(final Context context, final Message msg) {
		Log.d("HomeCloud.java", "upload start "+" time:"+new Date(System.currentTimeMillis()));
		final Bundle data = msg.getData();
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		
		// Validation runs on the caller's thread before any background work. Each failure replies
		// with an add-task error and queues nothing.
		if (msgObj == null) {
			Log.e("HomeCloud.java", "msgObj == null");
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
			return;
		}

		final String account = (String) msgObj.getStorageObj().getAccount();
		if(account == null) {
			Log.e("HomeCloud.java", "account == null");
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid account");
			return;
		}
		
		if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
			Log.e("HomeCloud.java", "msgObj.getFileObjFiles() == null");
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
			return;
		}
		
		if (msgObj.getFileObjPath() == null) {
			Log.e("HomeCloud.java", "msgObj.getFileObjPath() == null");
			sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
			return;
		}
		
		if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
			Log.e("HomeCloud.java", "msgObj.getAccountName() == null || msgObj.getAccountName().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
			return;
		}
		
		if (msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0) {
			Log.e("HomeCloud.java", "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
			return;
		}
		
		new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
			private int errorCode;
			private String errorString;
			
			@Override
			protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
				if (DBG) Log.d("HomeCloud.java", "upload doInBackground start");

				// The account string is passed as the group's token argument.
				HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(context, TaskInfoGroup.createGroupId(), account);

				newGroup.setAppName(msgObj.getAppName());
				newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
				newGroup.setNetType(msgObj.getNetType());
				newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
				newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
				Log.d("HomeCloud.java", "upload appName:" + msgObj.getAppName() 
						+ ", appType:" + newGroup.getAppType()
						+ ", isShowNotification:" +msgObj.isShowNotificationBar()
						+",msgObj.getNetType():" +msgObj.getNetType());

				int type = 1;
				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();				
				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				String msgId = msgObj.getMsgId();
				String deviceId = msgObj.getStorageObj().getDeviceId();

				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());

				String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
				
				for (File file : expandFilesInfo.expandfiles) {
					if (DBG) Log.d("HomeCloud.java", "java.io.File file : expandFilesInfo.expandfiles "+" time:"+new Date(System.currentTimeMillis()));
					HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(type, newGroup);
					if (file.isDirectory()) {
						if (DBG) Log.d("HomeCloud.java", "isDirectory file.getName():"+file.getName());
						B_FolderInfo fo = new B_FolderInfo();
						fo.setId(file.getAbsolutePath());
						fo.setDisplay(file.getName());
						fo.setCreatedtime(String.valueOf(file.lastModified()));
					} else {
						if (DBG) Log.d("HomeCloud.java", "not dir file.getName():"+file.getName());
						B_FileInfo fo = new B_FileInfo();
						fo.setId(file.getAbsolutePath());
						fo.setDisplay(file.getName());
						fo.setSize((long) (file.length()));
						fo.setCreatedtime(String.valueOf(file.lastModified()));
						taskInfo.setAttribute(toXml(file));
					}

					taskInfo.setFileName(file.getName());
					taskInfo.setSrcPath(file.getAbsolutePath());
					taskInfo.setDirectory(file.isDirectory());
					taskInfo.setParentPath(file.getParent());
					taskInfo.setMsgObj(msgObj);
					taskInfo.setCopyDir(targetfile);
					taskInfo.setCopyfile(copyFileObj);
					taskInfo.setMsgId(msgId);
					taskInfo.setDeviceId(deviceId);
					taskInfo.setReplyto(replyto);
					taskInfo.setLastModifidTime(String.valueOf(file.lastModified()));
	
					// Only entries that share the first expanded file's parent, the top level of
					// the selection, get the target folder's id as destination. Nested entries get
					// none here. For example, if expanding /sdcard/A yields /sdcard/A first and
					// then /sdcard/A/b.txt, only the folder matches: its parent is /sdcard, while
					// the file's parent is /sdcard/A.
					if (taskInfo.getParentPath().equals(topFileParentPath)) {						
						taskInfo.setDstPath(targetfile.getFileId());
					}

					// Directories get no size and no XML attribute; only files carry them.
					if (!file.isDirectory()) {
						taskInfo.setSize(file.length());
					}
					
					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
					newGroup.addTask(taskInfo);
				}

				if (DBG) Log.d("HomeCloud.java", "upload doInBackground end "+" time:"+new Date(System.currentTimeMillis()));
				// A group with no tasks becomes null and is reported as an add-task error. Task
				// rows are written before the group row.
				if (newGroup.getCount() > 0) {
					if(isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
						Log.e("HomeCloud.java", "upload, external sdcard is Removed!");
						return null;
					}		
					
					newGroup.moveToFrist();
					newGroup.setTotalFileSize((long)expandFilesInfo.totalSize);
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
				} else {
					newGroup = null;
				}
				return newGroup;
			}	
			
			@Override // run on UI thread
			protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
				Log.d("HomeCloud.java", "upload onPostExecute result" + result + ", time:"+new Date(System.currentTimeMillis()));
				
				if (result == null) {
					sendOnAddTaskError(msgObj, replyto, 1, errorCode, errorString);
					return;
				}
				
				/* Login account was removed while the task was being added. */
				if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
					// The database removal is queued on the same single-thread executor, so it
					// runs off the UI thread and in order with other add-task work.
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
				
				boolean bShouldRun = false;
				boolean bShouldRun_onlyWifi = false;
				
				if(mTaskInfoGroupsList.size() == 0) 
					bShouldRun = true;
				
				if(mOnlyWifiGroupsList.size() == 0)
					bShouldRun_onlyWifi = true;

				Log.d("HomeCloud.java", "upload bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
				/* Add to ArrayList, first in first out. */
				if(result.getNetType() == 1)
					mOnlyWifiGroupsList.add(result);
				else
					mTaskInfoGroupsList.add(result);
				
				if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
					mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) result.currentTask());
					Log.d("HomeCloud.java", "upload !mCurTask.isPause():"+ !mCurTask.isPause()
							+ " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
					
					if(!mCurTask.isPause()) {
						executeUploadTask(mCurTask);
					} else {
						mCurTask.setStatus(3, true);
					}
				} else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
					mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) result.currentTask());
					Log.d("HomeCloud.java", "upload !mCurTask.isPause():"+ !mCurTask.isPause()
							+ " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
					
					if (!mCurTask.isPause()) {
						// A Wi-Fi-only group starts only when Wi-Fi is connected. Otherwise a
						// toast is shown, and the group stays in its list with mCurTask assigned
						// but not executed.
						if(DownloadAndUploadManager.getInstance().isWifiConnected())
							executeUploadTask(mCurTask);
						else
							DownloadAndUploadManager.getInstance().showToast();
					} else {
						mCurTask.setStatus(3, true);
					}
				} else {
			        // A group was already queued, so the new group is only announced with state 7.
			        // A current task in error is restarted, and one with status 3 has that status
			        // re-applied.
			        Log.d("HomeCloud.java", "upload add new task");
					sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(), 7);
					if(mCurTask != null && mCurTask.taskInfo.isError()) {		        		
						executeTask(mCurTask, true);
					}else if(mCurTask != null && mCurTask.taskInfo.status == 3){
						mCurTask.setStatus(3, true);
					}
				}	
			}
		}.executeOnExecutor(mAddTaskExecutor);
	}
	
	/**
	 * Builds the timestamp attribute for a file. All three elements hold lastModified in
	 * milliseconds. Returns an empty string if serialising throws.
	 */
	private String toXml(File file) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String attribute = "";
        try {
           
            serializer.setOutput(writer);
            serializer.startTag("", "creationtime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "creationtime");
	    serializer.startTag("", "lastaccesstime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "lastaccesstime");
	    serializer.startTag("", "lastwritetime");
            serializer.text(file.lastModified()+"");
            serializer.endTag("", "lastwritetime");
            serializer.endDocument();
            
            attribute = writer.toString();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attribute;
    }

	// The task group to manage task
	final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
		
		private String token = null;
		
		public HomeCloudTaskInfoGroup(Context context, String groupId, String token) {
			super(context, getCloudType(), groupId);
			this.token = token;
		}
		
		public String getToken() {
			return token;
		}
	}
}
