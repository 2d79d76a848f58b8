/*
 * Queues, runs and saves upload and download tasks between local storage and a remote home-cloud
 * device, one file or folder entry at a time. upload() and download() check the request, then on
 * the single-thread add-task executor expand it into a HomeCloudTaskInfoGroup of HomeCloudTaskInfo
 * entries. The group is written to two database tables and appended to one of two
 * first-in-first-out lists: the Wi-Fi-only list for net type 1, the general list otherwise. A
 * single mCurTask wraps the entry being driven; each finished entry calls startNewTask, which
 * moves to the group's next entry or, at the group's end, lets removeGroupAndStartNewOne pick the
 * head of a list. Downloads pass through a modified-time query, a cache check, a temp-file
 * transfer and a move, while uploads hand the file to HomeCloudManager. Every callback checks the
 * task's own cancel and pause state before changing anything, and initDb reloads unfinished groups
 * after a restart.
 */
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
import android.content.ContentValues;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import android.content.Intent;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import java.io.IOException;
import java.text.SimpleDateFormat;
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

/**
 * Builds on CloudBase, whose send*, runInMainThread, isExternalSdcardRemoved, isRemoveGroup,
 * getAvailSpace, copyFile and createExternalSdcardFolders helpers this class calls. All scheduling
 * state is the two group lists plus mCurTask, and every start path goes through replacing
 * mCurTask, so one entry is driven at a time by design.
 */
public class HomeCloud extends CloudBase {
	
    /**
     * Copied from MgrLog. It only gates the verbose logs; error logs and many Log.d calls print
     * whatever its value.
     */
    private static final boolean DBG = MgrLog.DBG;
	
	/**
	 * Created lazily by initDb. Every database helper below checks it for null and does nothing
	 * while it is null, so a group added before initDb has run is kept only in memory.
	 */
	private DBProvider mDBProvider;
	/**
	 * Shared singleton. initDb initializes it with the first account's name and token when it is
	 * not yet inited, and the upload, download, download-info and modified-time requests all go
	 * through it.
	 */
	private HomeCloudManager mHomeCloudManager;
	/**
	 * The entry being driven right now. Start paths replace it with a new HomeCloudIOTask, so
	 * callbacks capture the task object they were started for and test that object's status, while
	 * the retry paths restart whatever mCurTask is at that moment.
	 */
	private HomeCloudIOTask mCurTask;
	/**
	 * Message ids whose download should be dropped before or while its group is built.
	 * cancelTaskByMsgId adds ids; download() and addDownloadTask check them, and addDownloadTask's
	 * onPostExecute removes an id once it has acted on it.
	 */
	private volatile ArrayList<String> canceList = new ArrayList<String>();
	/**
	 * Groups that may run on any network. New groups are appended and index 0 is the one started
	 * when nothing else runs.
	 */
	private ArrayList<HomeCloudTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
	/**
	 * Groups with net type 1. Their entries are only executed while DownloadAndUploadManager
	 * reports Wi-Fi as connected.
	 */
	private ArrayList<HomeCloudTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<HomeCloudTaskInfoGroup>();
	/**
	 * One thread for the add-task AsyncTasks and every database write or delete Runnable. Because
	 * jobs run in submission order, a group's rows are inserted before any later status update or
	 * deletion queued for that group.
	 */
	private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
	/**
	 * One thread for hashing, moving and copying files, so at most one of those jobs runs at a
	 * time and later ones wait their turn.
	 */
	private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
	
	public HomeCloud() {
		super(false, false);
		
		// Only fetches the singleton; the manager is initialized later in initDb once an account
		// token is known.
		mHomeCloudManager = HomeCloudManager.getInstance();
	}
	
	/**
	 * Passed into every group and task info built here, so rows and messages carry this cloud
	 * type.
	 */
	public int getCloudType() {
		return 6;
	}
	
	// Loads pending task groups from the database once and resumes the first runnable task.
	@Override
	void initDb(final Context context, final Handler cfsMessenger) {
		// The first call creates the provider and goes on to load the database. Later calls only
		// re-announce a paused current entry and return, because setStatus with the unchanged
		// status 3 and a callback request sends the pause state again. The database is therefore
		// read once per instance.
		if (mDBProvider == null) {
			mDBProvider = new DBProvider(context);
		} else {
			
			if (mCurTask != null && mCurTask.taskInfo.status == 3) {
	        	mCurTask.setStatus(3, true);
	        }
			
			return;
		}
		
	    // The database read and the blocking token request run off the main thread in
	    // doInBackground; onPostExecute then touches the lists on the main thread.
	    new AsyncTask<Void, Void, ArrayList<HomeCloudTaskInfoGroup>>() {
			@Override
			protected ArrayList<HomeCloudTaskInfoGroup> doInBackground(Void... params) {
				// Reads every stored group with its tasks; rows found invalid are deleted inside
				// readTaskGroupFromDB.
				ArrayList<HomeCloudTaskInfoGroup> ret = readTaskGroupFromDB(context);
				// The manager is only initialized when there is something to resume and it is not
				// inited yet.
				if (ret.size() > 0 && !mHomeCloudManager.isInited()) {
		        	try {
		        		AccountManager am = AccountManager.get(context);
		        		// Uses the first account of the service's account type found on the
		        		// device; with none, the manager stays uninitialized.
		        		Account[] accountsList = am.getAccountsByType("com.teltario.account.asusservice");
		        		if (accountsList != null && accountsList.length > 0) {
			        		String userId = accountsList[0].name;
							// blockingGetAuthToken blocks until the token arrives and must not run
							// on the main thread, which is why this step sits in doInBackground.
							String token = am.blockingGetAuthToken(accountsList[0], "com.teltario.asusservice.aae", true);
			        		if (DBG) Log.d("HomeCloud.java", "init mHomeCloudManager , userId=" + userId);
			        		mHomeCloudManager.init(userId, token, cfsMessenger);
		        		}
		        	} catch(Exception e) {
		        		// Returning null makes onPostExecute do nothing, so the loaded groups stay
		        		// in the database but never enter the lists.
		        		Log.e("HomeCloud.java", "initDb Exception:"+e.toString());
		        		return null;
		        	}
				}
				
				// If the manager is still not inited, the loaded groups are dropped from the
				// result; they were never added to the lists, so they remain only in the database
				// and cancelAllTaskByLoginAccount works on whatever the lists hold now.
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
					
					// The flags are taken before the loaded groups are added, so a list that
					// already had groups keeps its head running and only an empty list causes a
					// loaded group to start.
					boolean bShouldRun = false;
					boolean bShouldRun_onlyWifi = false;
					if(mTaskInfoGroupsList.size() == 0)
						bShouldRun = true;
					
					if(mOnlyWifiGroupsList.size() == 0)
						bShouldRun_onlyWifi = true;
					
					// Routes each loaded group to its list by net type, keeping the database read
					// order.
					addToGroupList(result);
					
					// Runs after the groups are in the lists, so groups whose account is no longer
					// on the device are cancelled and removed, and the current entry may be
					// restarted.
					cancelAllTaskByLoginAccount(context);
					
		        	Log.d("HomeCloud.java", "initDb after mTaskInfoGroupsList.size():"+mTaskInfoGroupsList.size()+" bShouldRun:"+bShouldRun);
		        	Log.d("HomeCloud.java", "initDb after mOnlyWifiGroupsList.size():"+mOnlyWifiGroupsList.size()+" bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
					// The general list is preferred; the Wi-Fi list is only considered when the
					// general list did not qualify.
					if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
						HomeCloudTaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(0);
						mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) curTaskInfoGroup.currentTask());
						Log.d("HomeCloud.java", "fileName:"+mCurTask.taskInfo.fileName 
		        				+ " mCurTask.taskInfo.status:" + mCurTask.taskInfo.status
		        				+ " mCurTask.isPause():" + mCurTask.isPause());
						
						// A paused entry becomes mCurTask but is not executed; its pause state is
						// only announced again.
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
						// Nothing new is started here: a current entry in error is retried, and a
						// paused current entry is re-announced.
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
	 * Sends groups with net type 1 to the Wi-Fi list and all others to the general list, appending
	 * in the order given.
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
	
	/**
	 * Validation runs on the calling thread; expanding the files and writing the database run
	 * later on the add-task executor.
	 */
	@Override
	void upload(final Context context, final Message msg) {
		Log.d("HomeCloud.java", "upload start "+" time:"+new Date(System.currentTimeMillis()));
		final Bundle data = msg.getData();
		// The Bundle needs MsgObj's class loader to unparcel the MsgObj stored under this key.
		data.setClassLoader(MsgObj.class.getClassLoader());
		final MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
		final Messenger replyto = msg.replyTo;
		
		if (msgObj == null) {
			Log.e("HomeCloud.java", "msgObj == null");
			// With a null MsgObj the error reply is still sent, carrying the null object and the
			// reply messenger.
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
			return;
		}

		// This value becomes the group's token (third constructor argument); the group's account
		// name comes from the storage name, and isLoginAccountRemoved and
		// cancelAllTaskByLoginAccount compare that name with device accounts.
		final String account = (String) msgObj.getStorageObj().getAccount();
		if(account == null) {
			Log.e("HomeCloud.java", "account == null");
			sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid account");
			return;
		}
		
		// Each of these checks sends an add-task error and returns before any group or database
		// row exists.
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
		
		// Builds and saves the group in the background and returns null when nothing can be
		// queued; onPostExecute then decides whether to start it.
		new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
			private int errorCode;
			private String errorString;
			
			@Override
			protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
				if (DBG) Log.d("HomeCloud.java", "upload doInBackground start");

				// A fresh group id from TaskInfoGroup.createGroupId, with the account string in
				// the group's token slot.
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

				// Task type 1 marks upload entries; addDownloadTask builds its entries with type
				// 0.
				int type = 1;
				MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();				
				MsgObj.FileObj targetfile = msgObj.getFileObjPath();
				String msgId = msgObj.getMsgId();
				String deviceId = msgObj.getStorageObj().getDeviceId();

				// Expands folders into their contents unless the request says they are already
				// expanded; the result also carries the total size.
				FileUtility.ExpandFilesInfo expandFilesInfo = FileUtility.expandFiles(copyFileObj, msgObj.getIsAlreadyExpanded());

				// The parent of the first expanded entry marks the top level. For a request
				// holding folder /sdcard/A that contains b.txt, this is /sdcard, so /sdcard/A is
				// top-level and b.txt is not.
				String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
				
				for (File file : expandFilesInfo.expandfiles) {
					if (DBG) Log.d("HomeCloud.java", "java.io.File file : expandFilesInfo.expandfiles "+" time:"+new Date(System.currentTimeMillis()));
					// Every expanded path becomes one task info linked to the new group, folders
					// included.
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
						// Only file entries get the XML time attribute; folder entries leave it
						// unset.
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
	
					// Top-level entries upload straight into the target folder id. Deeper entries
					// get no destination here; updateDirectory fills it in with the remote id of
					// their parent folder once that folder's upload completes.
					if (taskInfo.getParentPath().equals(topFileParentPath)) {						
						taskInfo.setDstPath(targetfile.getFileId());
					}

					if (!file.isDirectory()) {
						// Folders keep their default size, so they add nothing here.
						taskInfo.setSize(file.length());
					}
					
					// Upload entries use the app cache directory as their temp path.
					taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
					newGroup.addTask(taskInfo);
				}

				if (DBG) Log.d("HomeCloud.java", "upload doInBackground end "+" time:"+new Date(System.currentTimeMillis()));
				// An empty expansion yields a null group, which onPostExecute reports as an add
				// error.
				if (newGroup.getCount() > 0) {
					// Only the first entry's source is checked for a removed SD card; a removed
					// card drops the whole request.
					if(isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
						Log.e("HomeCloud.java", "upload, external sdcard is Removed!");
						return null;
					}		
					
					// Resets the group's cursor to its first entry before it is saved and started.
					newGroup.moveToFrist();
					newGroup.setTotalFileSize((long)expandFilesInfo.totalSize);
					// Task rows are written before the group row; readTaskGroupFromDB later drops
					// any group row that has no tasks.
					writeTaskToDB(newGroup);
					writeGroupToDB(newGroup);
				} else {
					newGroup = null;
				}
				return newGroup;
			}	
			
			// Runs on the main thread, so the list changes and mCurTask below do not race with the
			// other main-thread handlers.
			@Override // run on UI thread
			protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
				Log.d("HomeCloud.java", "upload onPostExecute result" + result + ", time:"+new Date(System.currentTimeMillis()));
				
				if (result == null) {
					sendOnAddTaskError(msgObj, replyto, 1, errorCode, errorString);
					return;
				}
				
				/* Login account was removed while the task was being added. */
				if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
					// The account was removed while the group was being built: its rows are
					// deleted on the same executor, queued after the insert, and error 999 is
					// reported; the group never enters a list.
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
				// Idle means no current entry, or one that is neither running nor waiting for
				// SD-card permission (status 8).
				boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
				
				// Both flags are taken before the new group is appended, so they are true only if
				// the matching list was empty.
				if(mTaskInfoGroupsList.size() == 0 && bIdle) 
					bShouldRun = true;
				
				if(mOnlyWifiGroupsList.size() == 0 && bIdle)
					bShouldRun_onlyWifi = true;

				Log.d("HomeCloud.java", "upload bShouldRun:"+bShouldRun+", bShouldRun_onlyWifi:"+bShouldRun_onlyWifi);
				/* Add to ArrayList, first in first out. */
				if(result.getNetType() == 1)
					mOnlyWifiGroupsList.add(result);
				else
					mTaskInfoGroupsList.add(result);
				
				// The new group is started at once only when its list was empty and nothing else
				// runs.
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
						// A Wi-Fi-only group with no Wi-Fi just shows a toast and stays queued as
						// mCurTask.
						if(DownloadAndUploadManager.getInstance().isWifiConnected())
							executeUploadTask(mCurTask);
						else
							DownloadAndUploadManager.getInstance().showToast();
					} else {
						mCurTask.setStatus(3, true);
					}
				} else {
			        // Queued behind other work: status 7 is sent for the new group's first entry,
			        // a current entry in error is retried, and a paused one is re-announced.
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
	 * Returns the file's time attribute as three XML elements (creationtime, lastaccesstime,
	 * lastwritetime), each holding lastModified() in milliseconds. For lastModified 1234 that is
	 * <creationtime>1234</creationtime><lastaccesstime>1234</lastaccesstime><lastwritetime>1234</lastwritetime>.
	 */
	private String toXml(File file) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        String attribute = "";
        try {
           
            // No startDocument call is made, so the output has no XML declaration; endDocument
            // closes and flushes the serializer into the writer.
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
            // On any serializer error the empty string set above is returned.
            e.printStackTrace();
        }
        return attribute;
    }

	// The task group to manage task
	final class HomeCloudTaskInfoGroup extends TaskInfoGroup {
		
		/**
		 * Stored in the group row's token column; upload and download fill it from the storage
		 * object's account value.
		 */
		private String token = null;
		
		public HomeCloudTaskInfoGroup(Context context, String groupId, String token) {
			super(context, getCloudType(), groupId);
			this.token = token;
		}
		
		public String getToken() {
			return token;
		}
	}

    /**
     * Checks the entry, sets it running and starts the transfer through HomeCloudManager; the
     * result comes back through the listener, which ends in startNewTask on success.
     */
    private void executeUploadTask(final HomeCloudIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        Log.d("HomeCloud.java", "executeUploadTask desPath:" + desPath
                + ", getSrcPath:" + task.taskInfo.getSrcPath()
                + ",filename:" + task.taskInfo.getFileName() + ", time:" + new Date(System.currentTimeMillis()));

        // A missing destination, for example a child whose parent folder has not uploaded yet, or
        // a missing source file records error 104, sets status 6 and removes the whole group.
        if (desPath == null || desPath.length() == 0 || file == null || !file.exists()) {
            Log.e("HomeCloud.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.e("HomeCloud.java", "  desPath= " + desPath);
            Log.e("HomeCloud.java", "  file.exists() = " + file.exists());
            Log.e("HomeCloud.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            // A removed SD card announces status 2 for the entry and drops its group without
            // recording an error.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
                Log.e("HomeCloud.java", "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
            } else {
                try {
                    // The destination path must be a numeric folder id
                    Long.parseLong(task.taskInfo.getDstPath());
                } catch (Exception ex) {
                    Log.e("HomeCloud.java", "Long.parseLong(task.taskInfo.getDstPath()) exception");
                    task.taskInfo.setErrorCode(5);
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                    return;
                }

                // Status 1 is set with a callback before the network call starts.
                task.setStatus(1, true);

                String deviceId = task.taskInfo.getDeviceId();
                // The stored progress is passed as the pid argument, together with the saved
                // transfer id and checksum.
                long pid = task.taskInfo.progress;
                boolean isDir = task.taskInfo.isDirectory;
                String optionalIndexID = task.taskInfo.fileName;
                String from = task.taskInfo.attribute;
                long totalSize = task.taskInfo.size;
                // translationId and fileCheckSum come from onSaveTaskInfo or from the database
                // row; they are null for a fresh upload and cleared again after a cancel.
                String transId = task.taskInfo.translationId;
                String checkSum = task.taskInfo.fileCheckSum;

                Log.d("HomeCloud.java", "in upload task,transId=" + transId);

                // Seeds lastTime, so the first speed sample measures from the start of this
                // attempt.
                final long startTime = System.currentTimeMillis();

                // The returned handle lets HomeCloudIOTask.cancel and pause cancel the transfer.
                task.uploadOperation = mHomeCloudManager.upload(deviceId, file, optionalIndexID, totalSize, from, pid, desPath, isDir, transId, checkSum,
                        new HomeCloudManager.HomeCloudUploadOperationListener() {
                            // Per-attempt counters used to throttle progress reports and compute
                            // speed in bytes per millisecond.
                            long curProcess = 0;
                            long lastProcess = 0;
                            long curTime = 0;
                            long usedTime = 0;
                            long speed = 0; // B/ms
                            long lastTime = startTime;
                            @Override
                            public void onUploadCompleted(String fileId) {
                                if (DBG) {
                                    Log.d("HomeCloud.java", "task.uploadOperation onUploadCompleted time:" + new Date(System.currentTimeMillis()));
                                    Log.d("HomeCloud.java", "----- [executeUploadTask] onUploadCompleted start ------");
                                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                                    Log.d("HomeCloud.java", "----- [executeUploadTask] onUploadCompleted end ------");
                                }

                                // The 100 percent report goes out from the callback thread, before
                                // the hop to the main thread.
                                sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                                // The remote id is stored before the hop, so updateDirectory can
                                // hand it to this folder's children.
                                task.taskInfo.setFileId(fileId);
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clears the handle and the retry counter whatever
                                        // follows.
                                        task.uploadOperation = null;
                                        task.taskInfo.setTryCounter(0);
                                        // A cancel or pause that arrived during the transfer wins:
                                        // the entry is neither completed nor advanced.
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.setStatus(5, true);
                                        // For a folder, its direct children now receive the
                                        // folder's remote id as their destination.
                                        if (task.taskInfo.isDirectory()) {
                                            updateDirectory(task, task.taskInfo.getFileId());
                                        }
                                        startNewTask(task);
                                    }
                                });
                            }

                            @Override
                            public void onUploadFailed(final int errCode, final String errString, final String translationId, final String fileCheckSum) {
                                Log.e("HomeCloud.java", "task.uploadOperation onUploadFailed,translationId=" + translationId + " fileCheckSum:" + fileCheckSum
                                        + " time:" + new Date(System.currentTimeMillis()));
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        // After a cancel, the transfer id and checksum are dropped
                                        // so a later attempt starts from scratch.
                                        if (task.isCancel()) {
                                            // Cancel case, clear translationId.
                                            task.taskInfo.setTryCounter(0);
                                            task.taskInfo.setTranslationId(null);
                                            task.taskInfo.setFileCheckSum(null);
                                        } else if (task.isPause()) {
                                            // After a pause, the transfer state is kept; pause()
                                            // has already replaced mCurTask with a clone, so the
                                            // state is copied to that clone too, or the resumed
                                            // attempt would lose it.
                                            task.taskInfo.setTryCounter(0);
                                            task.taskInfo.setTranslationId(translationId);
                                            task.taskInfo.setFileCheckSum(fileCheckSum);
                                            if (mCurTask != null) {
                                                if (DBG) Log.d("HomeCloud.java", "mCurTask set translationId");
                                                mCurTask.taskInfo.setTranslationId(translationId);
                                                mCurTask.taskInfo.setFileCheckSum(fileCheckSum);
                                            }
                                        } else {
                                            if (DBG) {
                                                Log.d("HomeCloud.java", "onUploadFailed errCode:" + errCode);
                                            }
                                            // Retries need a network, an error mapped to 999 (any
                                            // raw code not listed in hcErrorCovert) and tryCounter
                                            // below 3. Counters 0, 1 and 2 allow three retries;
                                            // the fourth failure is recorded. The retry restarts
                                            // mCurTask, not the captured task.
                                            if (isNetworkConnected(task.context)
                                                    && hcErrorCovert(errCode) == 999
                                                    && task.taskInfo.tryCounter < 3) {
                                                if (DBG) {
                                                    Log.d("HomeCloud.java", "onUploadFailed tryCounter:" + task.taskInfo.tryCounter);
                                                }
                                                task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                                if (mCurTask != null) {
                                                    if (DBG) {
                                                        Log.d("HomeCloud.java", "onUploadFailed try again!");
                                                    }
                                                    mCurTask.resume();
                                                    executeTask(mCurTask, true);
                                                    return;
                                                }
                                            }
                                            // Records the error with status 6 but keeps the
                                            // transfer state, so a later resume can continue the
                                            // transfer.
                                            task.taskInfo.setTryCounter(0);
                                            task.taskInfo.setErrorCode(errCode);
                                            task.taskInfo.setErrorMsg(errString);
                                            task.taskInfo.setTranslationId(translationId);
                                            task.taskInfo.setFileCheckSum(fileCheckSum);
                                            task.setStatus(6, true);
                                            //if translationId is null and it is fatal error,remove this taskgroup
                                            if (translationId == null) {
                                                // The fatal check uses the raw code from the server,
                                                // not hcErrorCovert's mapping; when a transfer id
                                                // exists, the group stays queued in the error state.
                                                if (isFatalError(errCode)) {
                                                    removeGroupAndStartNewOne(task.getGroup());
                                                }
                                            }
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onUploadProgress(final long process) {
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (task.isCancel()) {
                                            return;
                                        }

                                        if (task.isPause()) {
                                            return;
                                        }

                                        curProcess = process;
                                        curTime = System.currentTimeMillis();
                                        task.taskInfo.progress = process;
                                        // Reports only after more than 1 percent of the size or
                                        // more than 512 KB has arrived since the last report. For
                                        // a 100 MB file, 1 percent is 1,048,576 bytes, so the
                                        // 524,288-byte limit fires first.
                                        if ((curProcess - lastProcess) > (task.taskInfo.size * 0.01) || (curProcess - lastProcess) > (512 * 1024)) { // update task every one percent or 512K Byte.
                                            // Speed is in bytes per millisecond; 600,000 bytes
                                            // over 300 ms gives 2000. A zero interval keeps the
                                            // previous speed.
                                            usedTime = curTime - lastTime;
                                            if (usedTime != 0)
                                                speed = (curProcess - lastProcess) / usedTime; //B/ms
                                            task.taskInfo.speed = speed;
                                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);
                                            lastProcess = curProcess;
                                            lastTime = curTime;
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onSaveTaskInfo(final String fileCheckSum, final String translationId) {
                                task.taskInfo.setTranslationId(translationId);
                                task.taskInfo.setFileCheckSum(fileCheckSum);
                                updateTaskInfo(task);
                            }
                        });
            }
        }
    }

    /**
     * Advances inside the group when it has more entries; otherwise the finished group is removed
     * and the next group is picked.
     */
    private void startNewTask(HomeCloud.HomeCloudIOTask task) {
        if (task.getGroup().hasNext()) {
            // The next entry is wrapped in a new HomeCloudIOTask and executed with toasts enabled.
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new HomeCloudIOTask(task.context, (HomeCloudTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Gives the uploaded folder's remote id to every later entry whose parent path equals the
     * folder's source path.
     */
    private void updateDirectory(final HomeCloudIOTask task, final String fileId) {
        if (DBG) Log.d("HomeCloud.java", "updateDirectory task.taskInfo.getSrcPath() =" + task.taskInfo.getSrcPath()
                + ", fileId =" + fileId);
        // Only entries after the group's progress index are scanned, which relies on expandFiles
        // listing a folder before its contents.
        int startIndex = task.taskInfo.getGroup().getProgressIndex();
        for (int i = startIndex + 1; i < task.getGroup().getCount(); i++) {
            final HomeCloudTaskInfo item = (HomeCloudTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) {
                Log.d("HomeCloud.java", "updateDirectory item.getParentPath() =" + item.getParentPath());
            }
            // Exact path equality covers direct children only; grandchildren get their destination
            // when their own folder finishes.
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                item.setDstPath(fileId);
                // The in-memory destination changes at once; the database copy follows on the
                // add-task executor.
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
     * Writes a new destination for one task row by task id and logs when no row matched.
     */
    private void updateTaskDstPath(HomeCloudTaskInfo taskInfo, String dstPath) {
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            String[] selectionArgs = new String[]{taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_file_dst_path", dstPath);
            int ret = mDBProvider.update("homecloud_task_table", values, selection, selectionArgs);
            if (ret == 0)
                Log.e("HomeCloud.java", "updateTaskDstPath failed, filename = " + taskInfo.fileName + " dstPath = " + dstPath);
        }
    }

    /**
     * Dispatches on task type (1 upload, 0 download). Wi-Fi-only groups run only while Wi-Fi is
     * connected; otherwise the entry stays as it is, with a toast when isShowToast is true.
     */
    private void executeTask(HomeCloudIOTask task, boolean isShowToast) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [executeTask] start ------");
            Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("HomeCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("HomeCloud.java", "  translationId = " + task.taskInfo.getTranslationId());
            Log.d("HomeCloud.java", "  fileCheckSum = " + task.taskInfo.getFileCheckSum());
            Log.d("HomeCloud.java", "  netType = " + task.getGroup().getNetType());
            Log.d("HomeCloud.java", "----- [executeTask] end ------");
        }
        // Any exception while starting is swallowed, leaving the entry's status unchanged.
        try {
            Log.d("HomeCloud.java", "executeTask fileName = " + task.taskInfo.getFileName());
            if (task.taskInfo.getTaskType() == 1) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeUploadTask(task);
                    } else if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                } else {
                    executeUploadTask(task);
                }
            } else if (task.taskInfo.getTaskType() == 0) {
                if (task.getGroup().getNetType() == 1) {
                    if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        executeDownLoadTask(task);
                    } else if (isShowToast) {
                        DownloadAndUploadManager.getInstance().showToast();
                    }
                } else {
                    executeDownLoadTask(task);
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Probes writability by creating a subfolder inside the target and checking canWrite on it.
     */
    private boolean isFolderWritable(String fullPath) {
        try {
            if (DBG) {
                Log.d("HomeCloud.java", "download fullPath:" + fullPath);
            }
            // The probe folder name is fixed; a probe folder that already exists is only checked
            // and is left in place.
            String path = fullPath + File.separator + "ganxin";
            if (DBG) {
                Log.d("HomeCloud.java", "download path:" + path);
            }
            File file = new File(path);
            if (file.exists()) {
                if (!file.canWrite()) {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download !file.canWrite()");
                    }
                    return false;
                }
            } else {
                // A newly created probe is deleted after a successful check; if mkdirs failed,
                // canWrite on the missing folder returns false.
                file.mkdirs();
                if (!file.canWrite()) {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download file.canWrite():" + file.canWrite());
                    }
                    return false;
                } else {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download file.canWrite()");
                    }
                    file.delete();
                }
            }
            return true;
        } catch (Exception ex){
            Log.e("HomeCloud.java", "download exception");
            return false;
        }
    }

    /**
     * Checks the request, decides between direct writes and SAF for the target, then asks the
     * manager for the remote entry list; addDownloadTask builds the group from that list.
     */
    @Override
    void download(Context context, Message msg) {
        Log.d("HomeCloud.java", "download start... time:" + new Date(System.currentTimeMillis()));
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());

        MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
        Messenger replyto = msg.replyTo;
        if (msgObj == null) {
            Log.e("HomeCloud.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid MsgObj");
        } else {
            // Get token
            String token = (String) msgObj.getStorageObj().getAccount();

            // Each failed check below sends an add-task error and creates nothing.
            if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
                Log.e("HomeCloud.java", "msgObj.getFileObjFiles() == null");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0) {
                Log.e("HomeCloud.java", "msgObj.getStorageObj().getStorageName() == null || msgObj.getStorageObj().getStorageName().length() == 0");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getFileObjPath() == null) {
                Log.e("HomeCloud.java", "msgObj.getFileObjPath() == null");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if (msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0) {
                Log.e("HomeCloud.java", "msgObj.getStorageObj().getDeviceId() == null || msgObj.getStorageObj().getDeviceId().length() == 0");
                sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            } else if ((msgObj.getMsgId() != null && msgObj.getMsgId().length() > 0 &&
                    canceList.contains(msgObj.getMsgId()))){
                    Log.e("HomeCloud.java", "cancel task!!");
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
            }else {
                // Create TaskInfoGroup
                final HomeCloudTaskInfoGroup newGroup = new HomeCloudTaskInfoGroup(
                        context, TaskInfoGroup.createGroupId(), token);
                // An unwritable target is accepted only if SAF may write there, and the group is
                // then flagged for external SD-card handling.
                if (!isFolderWritable(msgObj.getFileObjPath().getFullPath())) {
                    if (SAFUtils.getSAFUtilsInstance().isAllowedToWriteExternalSdcard(msgObj.getFileObjPath().getFullPath())) {
                        Log.d("HomeCloud.java", "download setExternalSdcard=true");
                        newGroup.setExternalSdcard(true);
                    } else {
                        Log.e("HomeCloud.java", "download !isFolderWritable(copyDir.getFullPath())");
                        sendOnAddTaskError(msgObj, replyto, 0, 5, "folder not writable");
                        return;
                    }
                }
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) Log.d("HomeCloud.java", "download msgObj.getThumbnailType():" + msgObj.getThumbnailType() + ", msgObj.getNetType():" + msgObj.getNetType());
                newGroup.setThumbnailType(msgObj.getThumbnailType());

                // Asynchronous: the group is only filled in once the manager returns the entries
                // to fetch.
                mHomeCloudManager.getDownloadInfo(msgObj.getStorageObj().getDeviceId(), msgObj, new HomeCloudManager.HomeCloudGetDownloadInfoOpertationListener() {
                    @Override
                    public void onFailed(int errorCode, String errorString) {
                        // Runs on the manager's callback thread and reports the failure directly;
                        // no group or row exists yet.
                        sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                    }

                    @Override
                    public void onCompleted(final ArrayList<FsInfo> list) {
                        // The entry list goes through runInMainThread, and addDownloadTask then
                        // queues its own background work on the add-task executor.
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                addDownloadTask(context, msgObj, replyto, newGroup, list);
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Turns the remote entries into download task infos, saves them, and then queues or starts the
     * group exactly as upload does.
     */
    private void addDownloadTask(final Context context, final MsgObj msgObj, final Messenger replyto, final HomeCloudTaskInfoGroup newGroup,
            final ArrayList<FsInfo> fsInfos) {
        AsyncTask<Void, Void, HomeCloudTaskInfoGroup> addTask = new AsyncTask<Void, Void, HomeCloudTaskInfoGroup>() {
            // Captured when the task is created; the cancel list is checked against it both in the
            // background and again in onPostExecute.
            private volatile String msgId = msgObj.getMsgId();
            private int errorCode;
            private String errorString;

            @Override
            protected HomeCloudTaskInfoGroup doInBackground(Void... params) {
                HomeCloudTaskInfoGroup group = newGroup;
                String storageObjDeviceId = msgObj.getStorageObj().getDeviceId();
                MsgObj.FileObj copyDir = msgObj.getFileObjPath();
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                long totalFileSize = 0l;
                try {
                    if (DBG) {
                        Log.d("HomeCloud.java", "download expandFiles end time:" + new Date(System.currentTimeMillis()));
                    }

                    if (fsInfos != null && fsInfos.size() > 0) {
                        for (FsInfo file : fsInfos) {
                            // An entryType of 1 is treated as a folder; all other types are file
                            // downloads.
                            boolean isDirectory = (file.entryType == 1);
                            if (DBG) {
                                Log.d("HomeCloud.java", "expandFiles path: " + file.parent);
                            }
                            if (DBG) {
                                Log.d("HomeCloud.java", "expandFiles isDirectory: " + isDirectory);
                            }

                            // The remote parent string is appended to the local target; with
                            // target /sdcard/Download and parent /x/a.jpg the destination is
                            // /sdcard/Download/x/a.jpg.
                            String dstPath = copyDir.getFullPath() + file.parent;
                            // Entries whose destination resolves outside the target folder are
                            // skipped, so they never enter the group.
                            if (!isInsideFolder(copyDir.getFullPath(), dstPath)) {
                                Log.e("HomeCloud.java", "expandFiles path is outside the target folder: " + file.parent);
                                continue;
                            }

                            HomeCloudTaskInfo taskInfo = new HomeCloudTaskInfo(0, newGroup);
                            taskInfo.setLastModifidTime(file.attribute.getLastwritetime());
                            taskInfo.setFileName(file.display);
                            taskInfo.setFileId(file.entryId);
                            taskInfo.setDirectory(isDirectory);
                            // Only files carry the XML time attribute and a size; folders keep the
                            // default size.
                            if (!isDirectory) {
                                taskInfo.setAttribute(file.attribute.toXml());
                                taskInfo.setSize(file.size);
                            }
                            taskInfo.setDstPath(dstPath);
                            // The temp file sits next to the destination and is named by the
                            // current time: a.jpg at 14:23:05 gets a.jpg_142305.tmp.
                            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                            taskInfo.setTmpPath(taskInfo.dstPath + "_" + df.format(new Date()).replaceAll(":", "") + ".tmp");
                            taskInfo.setReplyto(replyto);
                            taskInfo.setCopyDir(copyDir);
                            taskInfo.setCopyfile(copyFileObj);
                            taskInfo.setMsgId(msgObj.getMsgId());
                            taskInfo.setMsgObj(msgObj);
                            taskInfo.setDeviceId(storageObjDeviceId);
                            newGroup.addTask(taskInfo);
                            // Sums the entry sizes for the group's total; folders add their
                            // default size.
                            totalFileSize += taskInfo.getSize();
                        }
                    }
                } catch (Exception e) {
                    // Entries added before the exception stay in the group; code 999 is only
                    // reported if the group ends up null.
                    Log.e("HomeCloud.java", e.toString());
                    errorCode = 999;
                    errorString = e.getMessage();
                }

                Log.d("HomeCloud.java", "download(), newGroup.getCount() = " + newGroup.getCount() + " time:"
                        + new Date(System.currentTimeMillis()));

                // A cancel registered while the list was being built wins over everything else and
                // discards the group.
                if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    Log.e("HomeCloud.java", "11 cancel task!!");
                    group = null;
                } else if (newGroup.getCount() > 0) {
                    // Only the first entry's destination is checked for a removed SD card.
                    if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).dstPath)) {
                        Log.e("HomeCloud.java", "download, external sdcard is Removed!");
                        group = null;
                    } else {
                        // Saved only when at least one entry survived; task rows are written
                        // before the group row, as in upload.
                        newGroup.moveToFrist();
                        newGroup.setTotalFileSize(totalFileSize);
                        writeTaskToDB(newGroup);
                        writeGroupToDB(newGroup);
                    }
                } else {
                    group = null;
                }

                return group;
            }

            @Override
            protected void onPostExecute(final HomeCloudTaskInfoGroup result) {
                if (DBG) {
                    Log.d("HomeCloud.java", "download onPostExecute time:" + new Date(System.currentTimeMillis()));
                }

                // A null result clears the message id from the cancel list if it is there, then
                // reports the stored error (code 0 unless the build threw).
                if (result == null) {
                    Log.e("HomeCloud.java", "download, result is null");
                    if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                        if (DBG) {
                            Log.d("HomeCloud.java", "onPostExecute cancel msgId:" + msgId);
                        }
                        canceList.remove(msgId);
                    }

                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else if (isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                    // The account vanished after the rows were written: they are deleted on the
                    // executor and error 999 is reported.
                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }

                    });
                    sendOnAddTaskError(msgObj, replyto, 0, 999, "account is removed");
                } else if (msgId != null && msgId.length() > 0 && canceList.contains(msgId)) {
                    if (DBG) {
                        Log.d("HomeCloud.java", "onPostExecute cancel task!!");
                    }

                    // A cancel registered after the background step: the id is consumed, the saved
                    // rows are deleted and the error is reported, so the group never runs.
                    canceList.remove(msgId);

                    mAddTaskExecutor.execute(new Runnable() {

                        @Override
                        public void run() {
                            removeGroupFomeDbByUUID(result.getUuid());
                            removeTaskByGroupUUId(result.getUuid());
                        }

                    });
                    sendOnAddTaskError(msgObj, replyto, 0, errorCode, errorString);
                } else {
                    // Both flags are taken before the new group is added. They are true only if
                    // the matching list was empty and no task runs or waits for permission.
                    boolean bIdle = mCurTask == null || (!mCurTask.isRunning() && !mCurTask.isGetPermission());
                    boolean bShouldRun = mTaskInfoGroupsList.size() == 0 && bIdle;
                    boolean bShouldRun_onlyWifi = mOnlyWifiGroupsList.size() == 0 && bIdle;
                    Log.d("HomeCloud.java", "download bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);

                    // net type 1: Wi-Fi only
                    if (result.getNetType() == 1) {
                        mOnlyWifiGroupsList.add(result);
                    } else {
                        mTaskInfoGroupsList.add(result);
                    }

                    // Starts at once only when its list was empty and nothing runs; otherwise the
                    // group waits in its list.
                    if (bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) result.currentTask());
                        Log.d("HomeCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            executeDownLoadTask(mCurTask);
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else if (bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                        mCurTask = new HomeCloudIOTask(context, (HomeCloudTaskInfo) result.currentTask());
                        Log.d("HomeCloud.java", "download !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:"
                                + mCurTask.taskInfo.fileName);

                        if (!mCurTask.isPause()) {
                            // A Wi-Fi-only download with no Wi-Fi stays queued as mCurTask and
                            // only shows a toast.
                            if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                                executeDownLoadTask(mCurTask);
                            } else {
                                DownloadAndUploadManager.getInstance().showToast();
                            }
                        } else {
                            mCurTask.setStatus(3, true);
                        }
                    } else {
                        Log.d("HomeCloud.java", "download add new task");
                        // Queued behind other work: status 7 announces the new group's first
                        // entry, and an errored or paused current entry is retried or re-announced
                        // as in upload.
                        sendOnTaskStateChanged((HomeCloudTaskInfo) result.currentTask(), 7);

                        if (mCurTask != null && mCurTask.taskInfo.isError()) {
                            executeTask(mCurTask, true);
                        } else if (mCurTask != null && mCurTask.taskInfo.status == 3) {
                            mCurTask.setStatus(3, true);
                        }
                    }
                }
            }

        };

        addTask.executeOnExecutor(mAddTaskExecutor);
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved before the check.
     */
    private static boolean isInsideFolder(String base, String path) {
        try {
            String basePath = new File(base).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling with a longer name from matching: with base
            // /sdcard/Download, /sdcard/Download2/a passes neither test and /sdcard/Download/../x
            // resolves to /sdcard/x and fails.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside.
            return false;
        }
    }

    /**
     * Returns false only when the name matches a device account of the service's account type. A
     * null or empty name, or no accounts at all, counts as removed.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {
        boolean isRemoved = true;

        if ((accountName != null) && (accountName.length() != 0)) {
            AccountManager am = AccountManager.get(context);
            Account[] asusAccount = am.getAccountsByType("com.teltario.account.asusservice");
            if (asusAccount.length != 0) {
                if (DBG) {
                    Log.d("HomeCloud.java", "isLoginAccountRemoved asusAccount");
                }

                for (int i = 0; i < asusAccount.length; ++i) {
                    if (accountName.equals(asusAccount[i].name)) {
                        isRemoved = false;
                        break;
                    }
                }
            } else {
                Log.d("HomeCloud.java", "isLoginAccountRemoved asusAccount.length == 0 remove homecloud data!");
            }
        }

        return isRemoved;
    }

    /**
     * External SD-card groups may first need SAF permission; every other download goes straight to
     * downLoadTask.
     */
    private void executeDownLoadTask(HomeCloudIOTask task) {
        if (task.getGroup().isExternalSdcard()) {
            if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
                Log.d("HomeCloud.java", "executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:"
                        + task.taskInfo.counterForShowPermissionDialog);
                // Up to three permission requests per entry: counters 0, 1 and 2 launch the
                // dialog, and the fourth call ends the entry with status 6 and removes its group.
                if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
                    // Status 8 is set without a callback; while it is set, the idle checks in
                    // upload and download and onNetworkConnection treat the entry as busy.
                    mCurTask.setStatus(8, false);
                    task.taskInfo.setCounterForShowPermissionDialog(task.taskInfo.counterForShowPermissionDialog + 1);
                    Bundle bundle = new Bundle();
                    bundle.putInt("storagetype", task.taskInfo.storageType);
                    Intent intent = new Intent();
                    String mclassname = task.context.getPackageName();
                    // The permission activity is started by explicit class name in this app's
                    // package, as a new task.
                    intent.setClassName(mclassname, "com.teltario.service.cloudstorage.dumgr.safhepler.SAFActivity");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtras(bundle);
                    task.context.startActivity(intent);
                } else {
                    task.setStatus(6, true);
                    removeGroupAndStartNewOne(task.getGroup());
                }
            } else {
                Log.d("HomeCloud.java", "executeDownLoadTask, don't need to get right, and download directly!");
                downLoadTask(task);
            }
        } else {
            downLoadTask(task);
        }
    }

    /**
     * Restarts the current entry directly through downLoadTask, skipping both the permission
     * branch of executeDownLoadTask and the Wi-Fi check of executeTask.
     */
    @Override
    public void runDownload() {
        Log.d("HomeCloud.java", "runDownload");
        if (mCurTask != null && !mCurTask.isCancel() && !mCurTask.isRunning()) {
            mCurTask.resume();
            downLoadTask(mCurTask);
        }
    }

    /**
     * Ensures the destination folder, finishes folder entries at once, and for files asks the
     * remote modified time before choosing between cache and network.
     */
    private void downLoadTask(final HomeCloudIOTask task) {
        final String path = task.taskInfo.getDstPath();
        Log.d("HomeCloud.java", "executeDownLoadTask DstPath : " + path + ", filename:" + task.taskInfo.getFileName()
                    + ", time:"
                    + new Date(System.currentTimeMillis()));

        // An empty destination records error 104, sets status 6 and removes the group.
        if (path == null || path.length() == 0) {
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else if (isExternalSdcardRemoved(task.context, path)) {
            Log.e("HomeCloud.java", "executeDownLoadTask, external sdcard is Removed!");
            // A removed SD card announces status 2 and drops the group without recording an error.
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            File file = new File(path);
            final String parentPath = file.getParent();
            final File parentFile = new File(parentPath);
            // Creates missing parent folders, through SAF for external SD-card groups and with
            // mkdirs otherwise.
            if (!parentFile.exists()) {
                if (task.getGroup().isExternalSdcard()) {
                    Log.d("HomeCloud.java", "executeDownLoadTask createExternalSdcardFolders parentFile:" + parentFile.getAbsolutePath());
                    createExternalSdcardFolders(parentFile);
                } else {
                    parentFile.mkdirs();
                }
            }

            // Folder entries need no transfer: the folder is created if missing and the entry
            // completes at once.
            if (task.taskInfo.isDirectory) {
                if (DBG) {
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() start ------");
                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("HomeCloud.java", "  file.exists() = " + file.exists());
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] task.taskInfo.isDictionary() end ------");
                }

                if (!file.exists()) {
                    if (task.getGroup().isExternalSdcard()) {
                        DocumentFile suitDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getParentFile().getAbsolutePath());
                        if (suitDocFile != null) {
                            // The result is only logged; the entry is marked done even if the SAF
                            // folder could not be created.
                            DocumentFile resultDocFile = suitDocFile.createDirectory(task.taskInfo.getFileName());
                            boolean isSuccess = true;
                            if (resultDocFile == null) {
                                isSuccess = false;
                            }
                            if (DBG) {
                                Log.d("HomeCloud.java", "executeDownLoadTask isExternalSdcard isSuccess:" + isSuccess);
                            }
                        }
                    } else {
                        boolean isSuccess = file.mkdirs();
                        if (DBG) {
                            Log.d("HomeCloud.java", "executeDownLoadTask isSuccess:" + isSuccess);
                        }
                    }

                } else {
                    if (DBG) {
                        Log.d("HomeCloud.java", "executeDownLoadTask file.exists()");
                    }
                }
                // Status 5 marks the folder entry done and startNewTask moves on.
                task.setStatus(5, true);
                startNewTask(task);
            } else {
                if (DBG) {
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() start ------");
                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("HomeCloud.java", "----- [executeDownLoadTask] !task.taskInfo.isDictionary() end ------");
                }

                // Status 1 is set with a callback before the remote call starts.
                task.setStatus(1, true);
                // The modified time becomes part of the cache key; the retry counter is passed
                // along with the request.
                task.getModifiedTimeOperation = mHomeCloudManager.getModifiedTime(
                        task.taskInfo.getDeviceId(), task.taskInfo.getFileId(), task.taskInfo.isDirectory(), task.taskInfo.getTryCounter(),
                        new HomeCloudManager.HomeCloudGetFileModifiedTimeOpertationListener() {
                    @Override
                    public void onFailed(final int errorCode, final String errorString) {
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("HomeCloud.java", "task.getModifiedTimeOperation onFailed errorCode=" + errorCode);
                                task.getModifiedTimeOperation = null;

                                // A cancelled or paused entry only resets its counter and is
                                // otherwise left alone.
                                if (task.isCancel() || task.isPause()) {
                                    task.taskInfo.setTryCounter(0);
                                } else {
                                    if (DBG) {
                                        Log.d("HomeCloud.java", "getModifiedTimeOperation errorCode:" + errorCode);
                                    }

                                    // Same retry rule as uploads: network up, mapped code 999 and
                                    // fewer than three earlier retries.
                                    if (isNetworkConnected(task.context)
                                            && (hcErrorCovert(errorCode) == 999) && task.taskInfo.tryCounter < 3) {
                                        if (DBG) {
                                            Log.d("HomeCloud.java", "getModifiedTimeOperation tryCounter:" + task.taskInfo.tryCounter);
                                        }

                                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                                        if (mCurTask != null) {
                                            if (DBG) {
                                                Log.d("HomeCloud.java", "getModifiedTimeOperation try again!");
                                            }
                                            mCurTask.resume();
                                            executeTask(mCurTask, true);
                                            return;
                                        }
                                    }

                                    // Nothing was downloaded yet, so only the error is recorded; a
                                    // fatal raw code also removes the group.
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    if (isFatalError(errorCode)) {
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onCompleted(final String modifiedTime) {
                        Log.d("HomeCloud.java", "task.getModifiedTimeOperation onCompleted modifiedTime=" + modifiedTime + " time:"
                                    + new Date(System.currentTimeMillis()));
                        // Stored on the callback thread before the hop, so the cache lookup on the
                        // main thread uses it.
                        task.taskInfo.setLastModifidTime(modifiedTime);
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.getModifiedTimeOperation = null;

                                if (task.isCancel() || task.isPause()) {// pause and cancel
                                    // Do nothing
                                } else {
                                    // The cache is looked up by remote file id, modified time and
                                    // storage type, so a changed remote file misses the cache.
                                    CacheData cacheData = DownloadAndUploadCache.getCacheInstance().getCacheFilePath(
                                            task.taskInfo.getFileId(),
                                            task.taskInfo.getLastModifidTime(),
                                            task.taskInfo.getStorageType());
                                    if (cacheData == null) {
                                        Log.d("HomeCloud.java", "cacheData == null, begin to download");
                                        executeDownloadFile(task);
                                    } else {
                                        if (DBG) {
                                            Log.d("HomeCloud.java", "----- [executeDownLoadTask]  getCacheFilePath start ------");
                                            Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                                            Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                                            Log.d("HomeCloud.java", "  cachePath = " + cacheData.cachePath);
                                            Log.d("HomeCloud.java", "  time = " + task.taskInfo.getLastModifidTime());
                                            Log.d("HomeCloud.java", "----- [executeDownLoadTask]  getCacheFilePath end ------");
                                        }

                                        if (task.taskInfo.size > 20971520L) {
                                            // files over 20 MB are not checked against the cache file
                                            executeDownLoad(task, cacheData);
                                        } else if (cacheData.cachePath == null || cacheData.cachePath.length() <= 0
                                                   || !new File(cacheData.cachePath).exists()) {
                                            // A small file whose cache entry has no usable cache
                                            // file is downloaded in full.
                                            executeDownloadFile(task);
                                        } else {
                                            // For a small file with a cache file, the
                                            // destination's digest is compared with the cached
                                            // digest first, which can skip the copy entirely.
                                            executeCheckDownLoad(task, cacheData);
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Hashes the existing destination file and compares it with the cached digest: a match
     * finishes the entry without writing, a mismatch copies the cache file over.
     */
    private void executeCheckDownLoad(final HomeCloudIOTask task,
                                      final CacheData cacheData) {
        task.executeCheckDownloadOperation =
                new AsyncTask<Void, Long, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... none) {
                        // The destination, not the cache file, is hashed; a missing destination
                        // leaves the result false and leads to a copy.
                        File dstFile = new File(task.taskInfo.getDstPath());
                        Log.d("HomeCloud.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                        boolean checkResult=false;
                        String md5 = null;
                        if (dstFile.exists()) {
                            DigestInputStream dis = null;
                            try {
                                // The digest is SHA-512 even though the result is kept in a
                                // variable named md5; byteArrayToHex turns it into the string
                                // compared with cacheData.md5.
                                MessageDigest md = MessageDigest.getInstance("SHA-512");
                                dis = new DigestInputStream(new FileInputStream(dstFile), md);
                                int size = 256 * 1024;
                                byte[] buff = new byte[size];

                                // The loop only feeds the digest; cancellation breaks out early
                                // with a partial digest.
                                while (dis.read(buff) > 0) {
                                    if (isCancelled()) {
                                        if (DBG) Log.d("HomeCloud.java", "222");
                                        break;
                                    }
                                }

                                byte[] messageDigest = dis.getMessageDigest().digest();
                                md5 = byteArrayToHex(messageDigest);
                                if (DBG) Log.d("HomeCloud.java", "md5:" + md5);
                            } catch (NoSuchAlgorithmException e) {
                                Log.e("HomeCloud.java", "NoSuchAlgorithmException:" + e.toString());
                            } catch (IOException e) {
                                Log.e("HomeCloud.java", "IOException:" + e.toString());
                            } catch (Exception e) {
                                Log.e("HomeCloud.java", "Exception:" + e.toString());
                            } finally {
                                try {
                                    dis.close();
                                } catch (Exception e) {
                                }
                            }
                            // An empty or null cached digest never matches.
                            if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                                checkResult = true;
                            }
                        }
                        return checkResult;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        if (DBG) Log.d("HomeCloud.java", "executeCheckDownLoad result:" + result);
                        task.executeCheckDownloadOperation = null;
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        // A match reports 100 percent and completes without copying.
                        if (result) {
                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                            task.setStatus(5, true);
                            startNewTask(task);
                        } else {
                            executeCopyTask(task, cacheData.cachePath);
                        }
                    }
                };
        // Runs on the IO executor behind any other hashing, move or copy job.
        task.executeCheckDownloadOperation.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Used for files over 20 MB: hashes the cache file itself against its stored digest; a valid
     * cache is copied in, anything else means a fresh download.
     */
    private void executeDownLoad(final HomeCloudIOTask task,
                                      final CacheData cacheData) {
        task.executeDownloadOperation =
                new AsyncTask<Void, Long, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... none) {
                        boolean checkResult=false;
                        // A missing or empty cache path skips hashing, so the result stays false
                        // and the file is downloaded.
                        if(cacheData.cachePath != null && cacheData.cachePath.length()>0 && new File(cacheData.cachePath).exists())
                        {
                            Log.d("HomeCloud.java","executeDownLoad cacheData.cachePath:"+cacheData.cachePath + " time:"+new Date(System.currentTimeMillis()));
                            String md5 = null;
                            DigestInputStream dis = null;
                            try {
                                MessageDigest md = MessageDigest.getInstance("SHA-512");
                                dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                                int size = 256 * 1024;
                                byte[] buff = new byte[size];

                                while (dis.read(buff) > 0) {
                                    if (isCancelled()) {
                                        break;
                                    }
                                }

                                byte[] messageDigest = dis.getMessageDigest().digest();
                                md5 = byteArrayToHex(messageDigest);
                                if (DBG) Log.d("HomeCloud.java", "md5:" + md5);

                            } catch (NoSuchAlgorithmException e) {
                                Log.e("HomeCloud.java", e.toString());
                            } catch (IOException e) {
                                Log.e("HomeCloud.java", e.toString());
                            } catch (Exception e) {
                                Log.e("HomeCloud.java", e.toString());
                            } finally {
                                try {
                                    dis.close();
                                } catch (Exception e) {
                                }
                            }
                            if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5)) {
                                checkResult = true;
                            }
                        }
                        return checkResult;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        Log.d("HomeCloud.java", "executeDownLoad result:" + result+ " time:"+new Date(System.currentTimeMillis()));
                        task.executeDownloadOperation = null;
                        if (task.isCancel() || task.isPause()) {
                            return;
                        }

                        // Copy from cache on a match, otherwise a full network download.
                        if (result) {
                            executeCopyTask(task, cacheData.cachePath);
                        } else {
                            executeDownloadFile(task);
                        }
                    }
            };
        task.executeDownloadOperation.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Downloads into the temp path and, on success, moves the temp file to the destination in
     * executeMoveTask.
     */
    private void executeDownloadFile(final HomeCloudIOTask task) {
        if (DBG) Log.d("HomeCloud.java", "executeDownloadFile start time:"+new Date(System.currentTimeMillis()));

        // The initial temp path; onDownloadTaskInfo may replace it with the manager's own path.
        final File constTmpFile = new File(task.taskInfo.getTmpPath());
        if (DBG) {
            Log.d("HomeCloud.java", "----- [executeDownLoadTask] connectClient.downloadAsync() start ------");
            Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("HomeCloud.java", "  constTmpFile = " + constTmpFile.getAbsolutePath());
            Log.d("HomeCloud.java", "----- [executeDownLoadTask] connectClient.downloadAsync() end ------");
        }
        Log.d("HomeCloud.java", "executeDownloadFile fileName = " + task.taskInfo.getFileName());
        String deviceId = task.taskInfo.getDeviceId();
        if (DBG) Log.d("HomeCloud.java", "deviceId=" + task.taskInfo.getDeviceId());
        final long startTime=System.currentTimeMillis();
        // The external SD-card flag lets the manager write the temp file through SAF.
        task.downloadOperation = HomeCloudManager.getInstance().download(task.context,
                deviceId,
                constTmpFile,
                task.taskInfo.fileId,
                task.taskInfo.size,
                task.getGroup().isExternalSdcard() ,
                task.taskInfo.fileName,
                new HomeCloudManager.HomeCloudDownloadOpertationListener() {
                    // Per-attempt counters for throttled progress and speed, as in the upload
                    // listener.
                    long curProcess = 0;
                    long lastProcess = 0;
                    long curTime = 0;
                    long usedTime = 0;
                    long speed = 0;
                    long lastTime=startTime;

                    @Override
                    public void onDownloadCompleted() {
                        if (DBG) Log.d("HomeCloud.java", "----- [executeDownLoadTask] onDownloadCompleted start ------ time:"+new Date(System.currentTimeMillis()));
                        if (DBG) Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                        if (DBG) Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                        if (DBG) Log.d("HomeCloud.java", "----- [executeDownLoadTask] onDownloadCompleted end ------");

                        // Reports 100 percent from the callback thread before the main-thread
                        // work.
                        sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.downloadOperation = null;
                                task.taskInfo.setTryCounter(0);
                                // A cancel or pause after the transfer finished leaves the temp
                                // file in place and skips the move.
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }

                                // The destination's parent may have been removed meanwhile, so it
                                // is recreated before the move.
                                File recFile = new File(task.taskInfo.getDstPath());
                                File recFileParent = recFile.getParentFile();
                                if (!recFileParent.exists()) {
                                    if (task.getGroup().isExternalSdcard()){
                                        HomeCloud.this.createExternalSdcardFolders(recFileParent);
                                    } else {
                                        recFileParent.mkdirs();
                                    }
                                }

                                // The temp path is read again at this point, so a path set by
                                // onDownloadTaskInfo is the one moved.
                                executeMoveTask(task, new File(task.taskInfo.getTmpPath()), recFile);
                            }
                        });

                    }

                    @Override
                    public void onDownloadFailed(final int errCode, final String errors) {
                        Log.e("HomeCloud.java", "onDownloadFailed  fileName = " + task.taskInfo.getFileName());
                        Log.e("HomeCloud.java", "onDownloadFailed  status = " + task.taskInfo.getStatus());
                        Log.e("HomeCloud.java", "onDownloadFailed  fileId = " + task.taskInfo.getFileId());
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                task.downloadOperation = null;
                                // A cancelled or paused entry only resets its counter.
                                if (task.isCancel() || task.isPause())
                                {
                                    task.taskInfo.setTryCounter(0);
                                    return;
                                }

                                if (DBG) Log.d("HomeCloud.java", "onDownloadFailed errCode:" + errCode);
                                // Retries need a network connection; without one the failure is
                                // recorded at once.
                                if (isNetworkConnected(task.context)) {
                                    // retry up to three times on a general error
                                    if (hcErrorCovert(errCode) == 999 && task.taskInfo.tryCounter < 3) {
                                        if (DBG) Log.d("HomeCloud.java", "onDownloadFailed tryCounter:" + task.taskInfo.tryCounter);
                                        task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);

                                        if (mCurTask != null) {
                                            if (DBG) Log.d("HomeCloud.java", "onDownloadFailed try again!");
                                            mCurTask.resume();
                                            executeTask(mCurTask, true);
                                            return;
                                        }
                                    }
                                }
                                // The error is recorded with status 6; a non-fatal failure keeps
                                // the temp file and the group.
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errCode);
                                task.taskInfo.setErrorMsg(errors);
                                task.setStatus(6, true);

                                // A fatal raw code deletes the temp file, through SAF for external
                                // SD-card groups, and removes the group.
                                if (isFatalError(errCode)) {
                                    File file = new File(task.taskInfo.getTmpPath());
                                    boolean isSuccess = false;
                                    if (task.getGroup().isExternalSdcard()){
                                        DocumentFile fileSdcard = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(file.getAbsolutePath());
                                        isSuccess = fileSdcard.delete();
                                    } else {
                                        isSuccess = file.delete();
                                    }
                                    if (DBG) Log.d("HomeCloud.java", "isSuccess:" + isSuccess);
                                    removeGroupAndStartNewOne(task.getGroup());
                                }
                            }
                        });

                    }

                    @Override
                    public void onDownloadProgress(final long progress) {
                        runInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (task.isCancel() || task.isPause()) {
                                    return;
                                }
                                curProcess = progress;
                                curTime = System.currentTimeMillis();

                                task.taskInfo.progress = curProcess;
                                // Progress is also mirrored to mCurTask, which after a
                                // pause-and-resume is a clone and not the captured task.
                                mCurTask.taskInfo.progress = curProcess;
                                // report only after 1% of the size or 512 KB have arrived
                                if ((curProcess - lastProcess) > task.taskInfo.size * 0.01 || (curProcess - lastProcess) > 512 * 1024) {
                                    usedTime = curTime - lastTime;

                                    if (usedTime != 0) {
                                        speed = (curProcess - lastProcess) / usedTime;
                                    }
                                    task.taskInfo.speed = speed;
                                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, curProcess);

                                    lastProcess = curProcess;
                                    lastTime = curTime;
                                }
                            }
                        });
                    }

                    @Override
                    public void onDownloadTaskInfo(String downloadTmpPath) {
                        task.taskInfo.setTmpPath(downloadTmpPath);
                        updateTaskInfo(task);
                    }
                });
    }

    /**
     * Moves the finished temp file to the destination, picking a free name on collision and
     * falling back to copy-and-delete.
     */
    private void executeMoveTask(final HomeCloudIOTask task, final File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode = 0;
            private String errorString = null;

            @Override
            protected Boolean doInBackground(File... params) {
                boolean result = true;
                // The requested destination, which may be replaced below with a free name.
                destFile = params[0];
                // Keeps asking getNextAvailableFileName until a name that does not exist yet is
                // found.
                if (destFile.exists()){
                    String newFileName = FileUtility.getNextAvailableFileName(destFile.getAbsolutePath());
                    destFile = new File(newFileName);
                    while (destFile.exists()) {
                        newFileName = FileUtility.getNextAvailableFileName(destFile.getAbsolutePath());
                        destFile = new File(newFileName);
                    }
                    Log.d("HomeCloud.java", "executeMoveTask destFile.getName():"+destFile.getName());
                    // Request entries with the same remote file id get the new name, so replies
                    // report the file under its final name.
                    MsgObj.FileObj copyFileObj[] = task.taskInfo.getCopyfile();
                    if(copyFileObj != null) {
                        for (MsgObj.FileObj tmp : copyFileObj) {
                            if (tmp.getFileId().equals(task.taskInfo.getFileId())) {
                                if (DBG) Log.d("HomeCloud.java", "executeMoveTask equals");
                                tmp.setFileName(destFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyFileObj);
                    }
                }

                // The destination is updated before the rename, so even a failed move records the
                // chosen path.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean renameSuccess = false;
                // The SAF rename takes only a name and keeps the file in its current folder; with
                // the temp path built in addDownloadTask, that folder is the destination folder.
                if (task.getGroup().isExternalSdcard()){
                    DocumentFile fileSdcard = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    renameSuccess = fileSdcard.renameTo(destFile.getName());
                } else {
                    renameSuccess = oriFile.renameTo(destFile);
                }

                if (DBG) Log.d("HomeCloud.java", "executeMoveTask renameSuccess:" + renameSuccess);
                // fall back to copy and delete when the rename fails
                if (!renameSuccess) {
                    // If the rename fails the file is copied; a failed delete of the source
                    // afterwards is ignored.
                    boolean copySuccess = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                    if (copySuccess) {
                        try{
                            boolean isDelete = false;
                            if (task.getGroup().isExternalSdcard()){
                                DocumentFile deleteFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                                isDelete = deleteFile.delete();
                            } else {
                                isDelete =  oriFile.delete();
                            }
                            if (DBG) Log.d("HomeCloud.java", "executeMoveTask isDelete:" + isDelete);
                        }catch (Exception e){
                        }
                    } else {
                        // Only a failed copy fails the move, with error 206.
                        result = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) Log.d("HomeCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                if (DBG) Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                if (DBG) Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                if (DBG) Log.d("HomeCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                if (destFile != null)
                    if (DBG) Log.d("HomeCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                if (DBG)
                    Log.d("HomeCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                if (DBG) Log.d("HomeCloud.java", "----- [executeMoveTask] onPostExecute end ------");

                // A cancel or pause after the move leaves the moved file and does not complete the
                // entry.
                if (task.isCancel() || task.isPause()) {
                    return;
                }
                if (DBG) Log.d("HomeCloud.java", " result:" + result);

                if (result) {
                    // Registers the destination in the cache under the remote id and modified
                    // time, passing the file name before it is updated below.
                    DownloadAndUploadCache.getCacheInstance().saveFileToCache(
                            task.taskInfo.getDstPath(),
                            task.taskInfo.getTaskId(),
                            task.taskInfo.getFileId(),
                            task.taskInfo.getSize(),
                            task.taskInfo.getLastModifidTime(),
                            task.taskInfo.getStorageType(),
                            task.taskInfo.getFileName(),
                            task.getGroup().isExternalSdcard());
                    // The entry now carries the final local name, which may differ from the remote
                    // one after a collision.
                    task.taskInfo.setFileName(destFile.getName());
                    task.setStatus(5, true);
                    startNewTask(task);
                } else {
                    task.taskInfo.setErrorCode(errorCode);
                    task.taskInfo.setErrorMsg(errorString);
                    // A failed move records the error but keeps the group queued.
                    task.setStatus(6, true);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, new File[]{dstFile});
    }

    /**
     * Copies a valid cache file to the destination, with a space check, collision renaming and SAF
     * support, reporting progress as it goes.
     */
    private void executeCopyTask(final HomeCloudIOTask task, final String cachePath) {
        task.copyOperation = new AsyncTask<Void, Long, Boolean>() {
            private int errorCode;
            private String errorString;
            private long curProcess = 0;
            private long lastProcess = 0;

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean result = false;
                // The size in KiB: 5,242,880 bytes shifted right by 10 is 5120, compared with what
                // getAvailSpace returns for the destination.
                long fileSize = task.taskInfo.size >> 10;
                long availSize = getAvailSpace(task.context, task.taskInfo.dstPath);
                if (fileSize > availSize) {
                    Log.e("HomeCloud.java", "executeCopyTask insufficient storage");
                    result = false;
                    errorCode = 3;
                    errorString = "insufficient storage";
                    return result;
                }
                File srcFile = new File(cachePath);
                File dstFile = new File(task.taskInfo.getDstPath());
                BufferedInputStream in = null;
                BufferedOutputStream out = null;
                ParcelFileDescriptor pfd = null;
                // Same collision scheme as executeMoveTask, including renaming the matching
                // request entries.
                if (dstFile.exists()) {
                    // pick the next free file name beside the existing one
                    String newname = FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath());
                    dstFile = new File(newname);
                    while (dstFile.exists()) {
                        newname = FileUtility.getNextAvailableFileName(dstFile.getAbsolutePath());
                        dstFile = new File(newname);
                    }
                    Log.d("HomeCloud.java", "executeCopyTask dstFile.getName():" + dstFile.getName());

                    MsgObj.FileObj[] copyfiles = task.taskInfo.getCopyfile();
                    if(copyfiles != null) {
                        for(MsgObj.FileObj f : copyfiles) {
                            if(f.getFileId().equals(task.taskInfo.getFileId())){
                                if(DBG) {
                                    Log.d("HomeCloud.java", "executeCopyTask equals");
                                }
                                f.setFileName(dstFile.getName());
                            }
                        }
                        task.taskInfo.setCopyfile(copyfiles);
                    }
                }
                // The destination and file name are updated before any bytes are written.
                task.taskInfo.setDstPath(dstFile.getAbsolutePath());
                task.taskInfo.setFileName(dstFile.getName());

                File dstFileParent = dstFile.getParentFile();
                DocumentFile docFile = null;
                // For SAF there are three cases: a missing parent is created and the file made in
                // it, a missing file is created in the existing parent, and an existing file is
                // opened as is.
                if(task.getGroup().isExternalSdcard()) {
                    try {
                        if(!dstFileParent.exists()){
                            createExternalSdcardFolders(dstFileParent);
                            DocumentFile dstFileParentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("HomeCloud.java", "executeCopyTask mimeType:" + mimeType);
                            }
                            docFile = dstFileParentDoc.createFile(mimeType, dstFile.getName());
                        }else if(!dstFile.exists()) {
                            String mimeType = FileUtility.getMimeType(task.taskInfo.fileName);
                            if (DBG) {
                                Log.d("HomeCloud.java", "executeCopyTask createFile mimeType:" + mimeType);
                            }
                            DocumentFile dstFileParentDoc = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFileParent.getAbsolutePath());
                            docFile = dstFileParentDoc.createFile(mimeType, dstFile.getName());
                        }else {
                            docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(dstFile.getAbsolutePath());
                        }

                        if (DBG) {
                            Log.d("HomeCloud.java", "executeCopyTask docFile.getName():" + docFile.getName() + ", dstFile.getName():" + dstFile.getName());
                        }
                        // the SAF provider may have renamed the new file
                        if (!docFile.getName().equals(dstFile.getName())) {
                            // The SAF provider may have picked a different name, so the
                            // destination follows the created file and is saved.
                            task.taskInfo.setDstPath(dstFile.getParentFile().getAbsolutePath() + File.separator + docFile.getName());
                            Log.d("HomeCloud.java", "dstPath change to: " + task.taskInfo.dstPath);
                            updateTaskInfo(task);
                        }
                    }catch (Exception e) {
                        // Errors here are only logged; a null docFile then fails when opened below
                        // and ends with code 999.
                        Log.e("HomeCloud.java", "executeCopyTask Exception:" + e.toString());
                    }
                }
                else{
                    // For ordinary storage the parent folders are created directly.
                    dstFileParent.mkdirs();
                }

                try {
                    in = new BufferedInputStream(new FileInputStream(srcFile));
                    if(task.getGroup().isExternalSdcard()) {
                        // The "rwt" mode opens for writing and truncates any existing content.
                        pfd = task.context.getContentResolver().openFileDescriptor(docFile.getUri(), "rwt");
                        out = new BufferedOutputStream(new FileOutputStream(pfd.getFileDescriptor()));
                    }else {
                       out = new BufferedOutputStream(new FileOutputStream(dstFile));
                    }
                    // A 32 KB buffer. When the AsyncTask is cancelled the loop stops, and by
                    // AsyncTask's rules onCancelled, not onPostExecute, then runs, so the partial
                    // copy is never reported as done.
                    byte[] buf = new byte[32768];
                    long downloadLen = 0;
                    long totalLen = srcFile.length();
                    int len = -1;
                    while ((len = in.read(buf)) != -1 && !isCancelled()) {
                        out.write(buf, 0, len);
                        downloadLen += len;
                        // Sends the bytes copied so far and the cache file's length to
                        // onProgressUpdate on the main thread.
                        publishProgress(downloadLen, totalLen);
                    }
                    out.flush();
                    result = true;
                } catch (FileNotFoundException ex) {
                    Log.e("HomeCloud.java", ex.toString());
                    errorCode = 104;
                    errorString = ex.getMessage();
                } catch (IOException ex) {
                    Log.e("HomeCloud.java", ex.toString());
                    errorCode = 206;
                    errorString = ex.getMessage();
                } catch (Exception ex) {
                    Log.e("HomeCloud.java", ex.toString());
                    errorCode = 999;
                    errorString = ex.getMessage();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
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
                return result;
            }

            @Override
            protected void onProgressUpdate(Long... values) {
                // Progress is ignored once the entry is cancelled or paused.
                if (task.isCancel() || task.isPause()) return;
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // report only after 1% of the total or 512 KB of progress
                if(curProcess - lastProcess > (double)values[1] * 0.01 || curProcess - lastProcess > 512 * 1024) {
                    if (!isCancelled()) {
                        sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    }
                    lastProcess = curProcess;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("HomeCloud.java", "----- [executeCopyTask] onPostExecute start ------");
                    Log.d("HomeCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("HomeCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("HomeCloud.java", "  cachePath = " + cachePath);
                    Log.d("HomeCloud.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                    Log.d("HomeCloud.java", "----- [executeCopyTask] onPostExecute end ------");
                }
                task.copyOperation = null;
                if (task.isCancel() || task.isPause()) return;
                // Success reports 100 percent, marks the entry done and moves on; failure records
                // the error and keeps the group.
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
     * Drops the group from its list and deletes its rows on the executor, without touching
     * mCurTask or starting anything.
     */
    private void removeGroup(final HomeCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [removeGroup] start ------");
            Log.d("HomeCloud.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("HomeCloud.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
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

        if (DBG) {
            Log.d("HomeCloud.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() +
                ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("HomeCloud.java", "----- [removeGroup] end ------");
        }
    }


    /**
     * Removes the group, cancels the current entry if it belongs to that group and is in error,
     * then picks a new current entry.
     */
    private void removeGroupAndStartNewOne(final HomeCloudTaskInfoGroup group) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("HomeCloud.java", "  group.getId() = " + group.getUuid());
            Log.d("HomeCloud.java", "  group.getNetType() = " + group.getNetType());
            Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] end ------");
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

        if(DBG){
            Log.d("HomeCloud.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // The group is matched by uuid, so the entry is cancelled only when it belongs to the
        // removed group.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()){
            if(DBG){
                Log.d("HomeCloud.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }

        if(DBG)Log.d("HomeCloud.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        // prefer a group of the same network type as the removed one
        if (group.getNetType() == 1) {
            // After a Wi-Fi-only group the next Wi-Fi group is preferred, then the general list;
            // after a general group the order is reversed.
            if (mOnlyWifiGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                // A paused head still becomes mCurTask but is not executed.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                // With both lists empty nothing is current.
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                HomeCloudTaskInfoGroup tempGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(tempGroup.getContext(), (HomeCloudTaskInfo) tempGroup.currentTask());
                if (DBG) {
                    Log.d("HomeCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask,true);
                }
            } else {
                mCurTask = null;
            }
        }
        if (DBG) {
            Log.d("HomeCloud.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }

    @Override
    void onNetworkConnection() {
        // Resumes the current entry on the main thread when it exists and is not cancelled,
        // paused, running or waiting for permission; executeTask still checks Wi-Fi for Wi-Fi-only
        // groups.
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                if (mCurTask != null &&
                        !mCurTask.isCancel() &&
                        !mCurTask.isPause() &&
                        !mCurTask.isRunning() &&
                        !mCurTask.isGetPermission()) {
                    Log.d("HomeCloud.java", "in onNetworkConnection,resume task.");
                    executeTask(mCurTask, false);
                }
            }
        });
    }

    @Override
    void cancelAllTaskByLoginAccount(Context context) {
        // Removes every group whose account is no longer on the device; with no accounts at all
        // every group goes.
        try {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.teltario.account.asusservice");
            // The sizes are read once, and the loops count down, so removeGroup shrinking a list
            // never shifts an index still to be visited.
            int sizeTaskInfoGroupsList = mTaskInfoGroupsList.size();
            int sizeOnlyWifiGroupsList = mOnlyWifiGroupsList.size();
            boolean isFound = false;
            boolean isStartNewTask = false;

            if (accounts.length == 0) {
                // no account logged in: cancel every task
                if (sizeTaskInfoGroupsList > 0 || sizeOnlyWifiGroupsList > 0) {
                    if (mCurTask != null) {
                        
                        // Only the current entry is cancelled, and for a download its temp file is
                        // deleted; other groups' files are left alone.
                        mCurTask.cancel();
                        // task type 0: download, drop its temp file
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File mFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = mFile.delete();
                            if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                        }
                    }
                    if (sizeTaskInfoGroupsList > 0) {
                        for (int i = sizeTaskInfoGroupsList - 1; i >= 0; i--) {
                            
                            HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            // Status 2 is announced for each group's current entry before the
                            // group is removed.
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                    if (sizeOnlyWifiGroupsList > 0) {
                        for (int i = sizeOnlyWifiGroupsList - 1; i >= 0; i--) {
                            
                            HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            sendOnTaskStateChanged(curGroup.currentTask(), 2);
                            removeGroup(curGroup);
                        }
                    }
                }
            } else {
                // cancel the groups whose account is no longer logged in
                    if (sizeTaskInfoGroupsList > 0) {
                        for (int i = sizeTaskInfoGroupsList - 1; i >= 0; i--) {
                            HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                            String accountName = curGroup.getAccountName();
                            
                            isFound = isContainsAccountName(accounts, accountName);
                            
                            if (isFound)
                            {
                                if (DBG) {
                                    Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                                }
                            } else {
                                Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

                                // If the current entry belongs to the removed account it is
                                // cancelled and a restart is flagged.
                                if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                    isStartNewTask = true;
                                    if (DBG) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                    mCurTask.cancel();

                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = mFile.delete();
                                        if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                                    }
                                }
                                sendOnTaskStateChanged(curGroup.currentTask(),
                                        2);
                                removeGroup(curGroup);

                            }

                        }
                    }
                    // only-WiFi groups
                    if (sizeOnlyWifiGroupsList > 0) {
                        for (int i = sizeOnlyWifiGroupsList - 1; i >= 0; i--) {
                            HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                            String accountName = curGroup.getAccountName();
                            isFound = isContainsAccountName(accounts, accountName);
                            if (isFound) {
                                if (DBG) {
                                    Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount contains accountName:" + accountName);
                                }
                            } else {
                                Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount not contains, begin to remove "+accountName);

                                if (mCurTask != null && mCurTask.getGroup().getAccountName().equals(accountName)) {
                                    isStartNewTask = true;
                                    if (DBG) Log.d("HomeCloud.java", "cancelAllTaskByLoginAccount remove mCurTask");
                                    mCurTask.cancel();

                                    if (mCurTask.taskInfo.getTaskType() == 0) {
                                        File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                        boolean isSuccess = mFile.delete();
                                        if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                                    }
                                }
                                sendOnTaskStateChanged(curGroup.currentTask(),
                                        2);
                                removeGroup(curGroup);
                            }

                        }

                    }
                    // The restart takes the general head first and the Wi-Fi head second; with
                    // both lists empty mCurTask is cleared.
                    if (isStartNewTask) {
                        HomeCloudTaskInfoGroup newGroup = null;
                        if (mTaskInfoGroupsList.size() > 0) {
                            newGroup = mTaskInfoGroupsList.get(0);
                        } else if (mOnlyWifiGroupsList.size() > 0) {
                            newGroup = mOnlyWifiGroupsList.get(0);
                        }
                        if (newGroup != null) {
                            mCurTask = new HomeCloudIOTask(newGroup.getContext(), (HomeCloudTaskInfo) newGroup.currentTask());
                            if (!mCurTask.isPause()) {
                                executeTask(mCurTask, false);
                            }
                        } else {
                            mCurTask = null;
                        }
                    }
            
            }
        } catch (Exception e) {
            // Any exception, such as a group with no account name, is only logged, and the
            // removals done so far stand.
            Log.e("HomeCloud.java", "cancelAllTaskByLoginAccount Exception:" + e.toString());
        }
    }

    /**
     * Linear search by account name; the first match returns true.
     */
    private boolean isContainsAccountName(Account[] account, String accountName) {
        for (int i = 0; i < account.length; i++) {
            if (accountName.equals(account[i].name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    void onSdcardRemoved(Context context, ArrayList<String> mRemovedSdcardList){
        if(DBG) Log.d("HomeCloud.java", "----- [onSdcardRemoved] start ------");
        if(DBG) Log.d("HomeCloud.java", "mRemovedSdcardList.size:" + mRemovedSdcardList.size());
        // Set only when the current entry's group is removed, which is what triggers a restart
        // below.
        boolean isNeedNewTask = false;
        if (DBG) {
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask uuid = " + mCurTask.getGroup().getUuid());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }

        // Normal tasks
        if (mTaskInfoGroupsList.size() > 0) {
            // The loop walks from the end, so removing a group does not skip the next one.
            for (int i = mTaskInfoGroupsList.size() - 1; i >= 0; i--) {
                HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                String destPath = null;
                // Downloads are matched by their destination and uploads by their source, the path
                // that lies on the card.
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;

                } else {
                    destPath = curGroup.currentTask().srcPath;
                }

                // Checks the path against the list of removed cards.
                boolean removeGroupFound = isRemoveGroup(mRemovedSdcardList, destPath);
                if (removeGroupFound) {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved remove mCurTask");
                        isNeedNewTask = true;
                        // The current entry is cancelled, and for a download its temp file is
                        // deleted.
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File mFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = mFile.delete();
                            if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }else {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved not contains destPath:"+destPath);
                }
            }
        }
        // Only Wifi tasks
        if (mOnlyWifiGroupsList.size() > 0) {
            for (int i = mOnlyWifiGroupsList.size() - 1; i >= 0; i--) {
                HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                String destPath = null;
                if (curGroup.currentTask().getTaskType() == 0) {
                    destPath = curGroup.currentTask().dstPath;

                } else {
                    destPath = curGroup.currentTask().srcPath;
                }
                boolean removeGroupFound = isRemoveGroup(mRemovedSdcardList, destPath);
                if (removeGroupFound) {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved contains, begin to remove curGroup.getUuid():"+curGroup.getUuid());
                    if (mCurTask != null && mCurTask.getGroup().getUuid().equals(curGroup.getUuid())) {
                        if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved remove mCurTask");
                        isNeedNewTask = true;
                        mCurTask.cancel();
                        if (mCurTask.taskInfo.getTaskType() == 0) {
                            File mFile = new File(mCurTask.taskInfo.getTmpPath());
                            boolean isSuccess = mFile.delete();
                            if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                        }
                    }
                    sendOnTaskStateChanged(curGroup.currentTask(), 2);
                    removeGroup(curGroup);
                }else {
                    if (DBG) Log.d("HomeCloud.java", "onSdcardRemoved not contains destPath:"+destPath);
                }
                    
            }
        }
        if(DBG) Log.d("HomeCloud.java", "  mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + "  mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size()+" isNeedNewTask:"+isNeedNewTask);
        // start new task
        if (mTaskInfoGroupsList.size() > 0) {
            // A new task starts only if the current entry was removed; otherwise the existing
            // mCurTask carries on.
            if (isNeedNewTask) {
                HomeCloudTaskInfoGroup curGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                if (DBG) Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            }else{
                if(DBG) Log.d("HomeCloud.java", "don't need to start new task!");
            }
        } else if (mOnlyWifiGroupsList.size() > 0) {
            if(isNeedNewTask){
                HomeCloudTaskInfoGroup curGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                if (DBG) Log.d("HomeCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG) Log.d("HomeCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, false);
                }
            }else{
                if(DBG) Log.d("HomeCloud.java", "don't need to start new task!");
            }
        }else{
            // With both lists empty the current entry is cleared.
            mCurTask = null;
        }
        if(DBG) Log.d("HomeCloud.java", "----- [onSdcardRemoved] end ------");
    }

    @Override
    void cancel(String taskId) {
        if(DBG) Log.d("HomeCloud.java", "----- [cancel] start ------");

        if (DBG) {
            Log.d("HomeCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }

        boolean bFound = false;
        // Searches every entry of every group, not just the current one, by task id.
        if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {            
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        Log.d("HomeCloud.java", "cancel notify cancel action");
                        // Status 2 is announced for the matched entry itself.
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if(DBG) Log.d("HomeCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                   // The current group is cancelled, its download temp file deleted, and the next
                   // group started; any other group is simply removed.
                   if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroupAndStartNewOne");
                        if (mCurTask != null) {
                            mCurTask.cancel();
                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = mFile.delete();
                                if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                            }
                        }
                        removeGroupAndStartNewOne((HomeCloudTaskInfoGroup) curGroup);
                    }else {
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroup");
                        removeGroup((HomeCloudTaskInfoGroup) curGroup);
                    }
                    break;
                }else{
                    if(DBG) Log.d("HomeCloud.java", "  bFound == false");
                }
            }
        }
        
        // The Wi-Fi list is only searched when the general list had no match.
        if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                for (int j = 0; j < curGroup.getCount(); j++) {
                    if(DBG) Log.d("HomeCloud.java", "mOnlyWifiGroupsList taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                    if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                    if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                        Log.d("HomeCloud.java", "cancel notify cancel action");
                        sendOnTaskStateChanged(curGroup.getChildAt(j), 2);
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    if(DBG) Log.d("HomeCloud.java", "  bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
                   if(mCurTask.getGroup().getUuid().equals(curGroup.getUuid())){
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroupAndStartNewOne");
                        if (mCurTask != null) {
                            mCurTask.cancel();

                            if (mCurTask.taskInfo.getTaskType() == 0) {
                                File mFile = new File(mCurTask.taskInfo.getTmpPath());
                                boolean isSuccess = mFile.delete();
                                if (DBG) Log.d("HomeCloud.java", "isSuccess:"+isSuccess);
                            }
                        }
                         removeGroupAndStartNewOne((HomeCloudTaskInfoGroup) curGroup);
                    }else {
                        if(DBG) Log.d("HomeCloud.java", "cancel removeGroup");
                        removeGroup((HomeCloudTaskInfoGroup) curGroup);
                    }
                    break;
                }else{
                    if(DBG) Log.d("HomeCloud.java", "  bFound == false");
                }
            }
        }
        if(DBG) Log.d("HomeCloud.java", "----- [cancel] end ------");
    }

    @Override
    void pause(String taskId) {
        if(DBG) Log.d("HomeCloud.java", "----- [pause] start ------");
        if (DBG) {
            Log.d("HomeCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("HomeCloud.java", "  mCurTask translation = " + mCurTask.taskInfo.getTranslationId());
                Log.d("HomeCloud.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }
        // The running or queued current entry is paused by cancelling its operations.
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isPause()) {
            if (DBG) Log.d("HomeCloud.java", " @@ found @@ ");
            mCurTask.pause();

            // keep a fresh copy of the paused task so it can be resumed later
            HomeCloudTaskInfo mClone = (HomeCloudTaskInfo) mCurTask.taskInfo.clone();
            mClone.setProgress(mCurTask.taskInfo.progress);
            // The paused entry is replaced in its group by a clone and a new mCurTask wraps it.
            // Late callbacks still hold the old object, see status 3 there and return, while
            // resume works on the clone.
            mCurTask.taskInfo.getGroup().replaceTask(mCurTask.taskInfo.getGroup().getProgressIndex(), mClone);
            HomeCloudIOTask mTask = new HomeCloudIOTask(mCurTask.context, mClone);
            mCurTask = mTask;
        } else{
            
          // For a queued group, its current entry is marked 3 without a callback and saved,
          // whichever of its entries matched.
          boolean bFound = false;
          if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {            
              for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                  TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                  for (int j = 0; j < curGroup.getCount(); j++) {
                      if(DBG) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                      if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                      if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                          bFound = true;
                          break;
                      }
                  }
                  if (bFound) {
                      if(DBG) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
         
                      HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                      mTask.setStatus(3, false);
                      break;
                  }else{
                      if(DBG) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");                 
                  }
              }
          }
          
          if (!bFound && mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
              for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                  TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                  for (int j = 0; j < curGroup.getCount(); j++) {
                      if(DBG) Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                      if (DBG) Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() +" name:"+curGroup.getChildAt(j).getFileName());
                      if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                          bFound = true;
                          break;
                      }
                  }
                  if (bFound) {
                      if(DBG) Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():"+mCurTask.getGroup().getUuid());
         
                      HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                      mTask.setStatus(3, false);
                      break;
                  }else{
                      if(DBG) Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");                 
                  }
              }
              
          }
            
      }

    }

    @Override
    void resume(String taskId) {
        if (DBG) {
            Log.d("HomeCloud.java", "----- [resume] start ------");
            Log.d("HomeCloud.java", "  taskId = " + taskId);
            if (mCurTask != null) {
                Log.d("HomeCloud.java", "  mCurTask taskId = " + mCurTask.taskInfo.getTaskId());
                Log.d("HomeCloud.java", "  mCurTask fileName = " + mCurTask.taskInfo.getFileName());
                Log.d("HomeCloud.java", "  mCurTask status = " + mCurTask.taskInfo.getStatus());
                Log.d("HomeCloud.java", "  mCurTask translationId = " + mCurTask.taskInfo.getTranslationId());
                Log.d("HomeCloud.java", "  mCurTask fileCheckSum = " + mCurTask.taskInfo.getFileCheckSum());
            } else {
                Log.d("HomeCloud.java", "  mCurTask = null");
            }
        }

        // the current task is paused: resume and run it again
        if (mCurTask != null && mCurTask.taskInfo.getTaskId().equals(taskId) && !mCurTask.isCancel()
                && !mCurTask.isRunning()) {
            // A current entry that is not cancelled and not running is set to status 4 with a
            // callback and executed again; executeTask still applies the Wi-Fi rule.
            mCurTask.resume();
            executeTask(mCurTask, true);
        } else { // otherwise look the task up in the stored groups
            boolean bFound = false;
            if (mTaskInfoGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curGroup = mTaskInfoGroupsList.get(i);
                    for (int j = 0; j < curGroup.getCount(); j++) {
                        if (DBG)
                            Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                        if (DBG)
                            Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                        if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                            bFound = true;
                            break;
                        }
                    }

                    if (bFound) {
                        if (DBG)
                            Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                        // A queued group's current entry is marked 4 without a callback and saved;
                        // it runs when its group reaches the head.
                        HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                        mTask.setStatus(4, false);
                        break;
                    }
                    else {
                        if (DBG)
                            Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
                    }
                }
            }

            if (!bFound) {

                if (mOnlyWifiGroupsList.size() > 0 && taskId != null && taskId.length() > 0) {
                    for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                        TaskInfoGroup curGroup = mOnlyWifiGroupsList.get(i);
                        for (int j = 0; j < curGroup.getCount(); j++) {
                            if (DBG)
                                Log.d("HomeCloud.java", "taskId=" + taskId + " curGroup.getCount():" + curGroup.getCount() + " curGroup.getUuid:" + curGroup.getUuid());
                            if (DBG)
                                Log.d("HomeCloud.java", "taskid:" + curGroup.getChildAt(j).getTaskId() + " name:" + curGroup.getChildAt(j).getFileName());
                            if (curGroup.getChildAt(j).getTaskId().equals(taskId)) {
                                bFound = true;
                                break;
                            }
                        }

                        if (bFound) {
                            if (DBG)
                                Log.d("HomeCloud.java", " bFound == true mCurTask.getGroup().getUuid():" + mCurTask.getGroup().getUuid());
                            HomeCloudIOTask mTask = new HomeCloudIOTask(curGroup.getContext(), (HomeCloudTaskInfo) curGroup.currentTask());
                            mTask.setStatus(4, false);
                            break;
                        }
                        else {
                            if (DBG)
                                Log.d("HomeCloud.java", "  bFound == false  @@ not found @@ ");
                        }
                    }
                }
            }
        }

        if (DBG)
            Log.d("HomeCloud.java", "----- [resume] end ------");
    }

    /**
     * Writes the entry's status and progress as they are when this runs on the executor; newStatus
     * is only used in the log.
     */
    private void updateTaskStatus(HomeCloudIOTask task, int newStatus) {
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = {task.taskInfo.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("task_state", task.taskInfo.status);
            values.put("task_progress", task.taskInfo.progress);

            int d = mDBProvider.update("homecloud_task_table", values, whereClause, whereArgs);
            if (d == 0)
                Log.e("HomeCloud.java", "updateTaskStatus failed, filename = " + task.taskInfo.fileName +
                           " newstatus = " + newStatus);
        }
    }

    /**
     * Saves the checksum, transfer id and temp path on the add-task executor, reading them when
     * the job runs.
     */
    private void updateTaskInfo(final HomeCloudIOTask task) {
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mDBProvider != null) {
                    String whereClause = "(task_id = ?)";
                    String[] whereArgs = {task.taskInfo.getTaskId()};
                    ContentValues values = new ContentValues();
                    values.put("file_check_sum", task.taskInfo.fileCheckSum);
                    values.put("translation_id", task.taskInfo.translationId);
                    values.put("task_file_tmp_path", task.taskInfo.tmpPath);

                    int d = mDBProvider.update("homecloud_task_table", values, whereClause, whereArgs);
                    if (d == 0)
                        Log.e("HomeCloud.java", "updateTaskInfo failed, filename = " + task.taskInfo.fileName +
                                   " fileCheckSum = " + task.taskInfo.fileCheckSum + " translationId:" + task.taskInfo.translationId);
                }
            }
        });
    }

    /**
     * Inserts the group row, or updates it when a row with the same uuid exists.
     */
    private void writeGroupToDB(HomeCloudTaskInfoGroup group) {
        if (DBG)
            Log.d("HomeCloud.java", "---- writeGroupToDB() start ----");

        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = { group.getUuid() };
            boolean hasExit = false;
            Cursor cur = mDBProvider.query("homecloud_task_group_table", null,
                                           whereClause, whereArgs, null, null, null);
            // Any row found for the uuid switches to update mode.
            if (cur != null && cur.moveToNext()) // group already stored, just update it
                hasExit = true;
            if (cur != null)
                cur.close();

            ContentValues values = new ContentValues();
            values.put("group_uuid", group.getUuid());
            values.put("group_token", group.getToken());
            values.put("group_file_size", group.getTotalFileSize(false));
            values.put("group_app_name", group.getAppName());
            values.put("group_app_type", group.getAppType());
            values.put("group_net_type", group.getNetType());
            values.put("group_account_name", group.getAccountName());
            // The external SD-card flag is stored as 1 or 0.
            values.put("group_externa_sdcard", group.isExternalSdcard() ? 1 : 0);
            if (DBG)
                Log.d("HomeCloud.java", "  group.getId()    =" + group.getUuid());
            if (DBG)
                Log.d("HomeCloud.java", "  group.getTotalFileSize(false) =" + group.getTotalFileSize(false));
            if (DBG)
                Log.d("HomeCloud.java", "  group.getAppName() =" + group.getAppName());
            if (DBG)
                Log.d("HomeCloud.java", "  group.getAppType() =" + group.getAppType());
            if (DBG)
                Log.d("HomeCloud.java", "  group.getNetType() =" + group.getNetType());
            if (DBG)
                Log.d("HomeCloud.java", "  group.isExternalSdcard() =" + group.isExternalSdcard());

            // A failed insert or an update that matched no row is logged and ends the method.
            if (!hasExit) {
                long d = mDBProvider.insert("homecloud_task_group_table", values);
                if (d < 0) {
                    Log.e("HomeCloud.java", "writeGroupToDB, insert db fail");
                    return;
                }
            }
            else {
                int d = mDBProvider.update("homecloud_task_group_table", values, whereClause, whereArgs);
                if (d == 0) {
                    Log.e("HomeCloud.java", "writeGroupToDB, update db fail");
                    return;
                }
            } 
         }
        if (DBG)
            Log.d("HomeCloud.java", "---- writeGroupToDB() end ----");
    }

    /**
     * Inserts one row per entry through a single writable database handle.
     */
    private void writeTaskToDB(HomeCloudTaskInfoGroup newGroup) {
        if (mDBProvider != null) {
            SQLiteDatabase db = mDBProvider.getWritableDatabase();
            if (db == null) {
                return;
            }
	
            // One ContentValues is reused; each loop puts every key again, so no value carries
            // over from the previous entry.
            ContentValues values = new ContentValues();
            for (int i = 0; i < newGroup.getCount(); i++) {
                HomeCloudTaskInfo taskInfo = (HomeCloudTaskInfo) newGroup.getChildAt(i);
                values.put("task_id", taskInfo.taskId);
                values.put("task_state", taskInfo.status);
                values.put("task_type", taskInfo.taskType);
                values.put("task_directory", taskInfo.isDirectory ? 1 : 0);
                values.put("task_file_scr_path", taskInfo.srcPath);
                values.put("task_file_tmp_path", taskInfo.tmpPath);
                values.put("task_file_parent_path", taskInfo.parentPath);
                values.put("task_file_dst_path", taskInfo.dstPath);
                values.put("task_file_size", taskInfo.size);
                values.put("task_file_name", taskInfo.fileName);
                values.put("task_file_id", taskInfo.fileId);
                values.put("task_group_uuid", taskInfo.getGroup().getUuid());
                values.put("task_msg_id", taskInfo.msgId);
                values.put("task_progress", taskInfo.progress);
                values.put("task_attribute", taskInfo.attribute);
                values.put("task_file_dst_path", taskInfo.dstPath);
                values.put("task_device_id", taskInfo.deviceId);
                values.put("file_check_sum", taskInfo.fileCheckSum);
                values.put("translation_id", taskInfo.translationId);


                // Stops at the first failed insert; rows already written stay.
                long d = mDBProvider.insert(db, "homecloud_task_table", values);
                if (d < 0) {
                    Log.e("HomeCloud.java", "writeTaskToDB(), insert db fail");
                    return;
                }
            }
        }
    }

    /**
     * Deletes a group row by its numeric row id, used for rows whose uuid may be empty.
     */
    private void removeGroupFomeDbByID(int id) {
        if (DBG)
            Log.d("HomeCloud.java", "removeGroupFomeDbByID for " + id);
        if (mDBProvider != null) {
            String whereClause = "(_id = ?)";
            String[] whereArgs = {"" + id};
            int lines = mDBProvider.delete("homecloud_task_group_table",
                                           whereClause, whereArgs);
            if (DBG)
                Log.d("HomeCloud.java", "removeGroupFomeDbByID lines = " + lines);
        }
    }

    /**
     * Deletes the group row with this uuid.
     */
    private void removeGroupFomeDbByUUID(String groupId) {
        if (DBG)
            Log.d("HomeCloud.java", "removeGroupFomeDbByUUID for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(group_uuid = ?)";
            String[] whereArgs = {groupId};
            int lines = mDBProvider.delete("homecloud_task_group_table",
                                           whereClause, whereArgs);
            if (DBG)
                Log.d("HomeCloud.java", "removeGroupFomeDbByUUID lines = " + lines);
        }
    }

    /**
     * Deletes every task row belonging to the group uuid.
     */
    private void removeTaskByGroupUUId(String groupId) {
        if (DBG)
            Log.d("HomeCloud.java", "removeTaskByGroupId for " + groupId);
        if (mDBProvider != null) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = { groupId };
            int lines = mDBProvider.delete("homecloud_task_table",
                                           whereClause, whereArgs);
            if (DBG)
                Log.d("HomeCloud.java", "removeTaskByGroupId lines = " + lines);
        }
    }

    /**
     * Rebuilds groups with their tasks from the database and deletes rows that cannot be used.
     */
    private ArrayList<HomeCloudTaskInfoGroup> readTaskGroupFromDB(Context context) {
        ArrayList<HomeCloudTaskInfoGroup> taskInfoGroups = new ArrayList<HomeCloudTaskInfoGroup>();
        HomeCloudTaskInfoGroup newGroup;
        if (mDBProvider != null) {
            Cursor cur = mDBProvider.query("homecloud_task_group_table",
            		ConstantValue.COLS_HOMECLOUD_TASK_GROUP, null, null, null, null, null);
            int id, appType, netType;
            long totalFileSize;
            String uuid, token, appName, accountName;
            ArrayList<Integer> invalidGroupIds = new ArrayList<Integer>();
            ArrayList<String> invalidGroupsUUIDs = new ArrayList<String>();
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Columns are read by position in ConstantValue.COLS_HOMECLOUD_TASK_GROUP
                    // order.
                    id = cur.getInt(0);
                    uuid = cur.getString(1);
                    token = cur.getString(2);
                    totalFileSize = cur.getLong(3);
                    appName = cur.getString(4);
                    appType = cur.getInt(5);
                    netType = cur.getInt(6);
                    accountName = cur.getString(7);
                    boolean isExternalSdcard = cur.getInt(8) == 1 ? true : false;

                    // Without a uuid or a token the group cannot be rebuilt and is marked for
                    // deletion.
                    if (uuid == null || uuid.length() == 0 || token == null || token.length() == 0) {
                        Log.e("HomeCloud.java", "readTaskGroupFromDB(), invalid group");
                        invalidGroupIds.add(id);
                        invalidGroupsUUIDs.add(uuid);
                    }
                    else {
                        newGroup = new HomeCloudTaskInfoGroup(context, uuid, token);
                        newGroup.setTotalFileSize(totalFileSize);
                        newGroup.setAppName(appName);
                        newGroup.setAppType(appType);
                        newGroup.setNetType(netType);
                        newGroup.setAccountName(accountName);
                        newGroup.setExternalSdcard(isExternalSdcard);
                        readTaskFromDB(newGroup);

                        // A group left with no tasks, including one emptied because a task was
                        // cancelled, is also deleted.
                        if (newGroup.getCount() > 0)
                            taskInfoGroups.add(newGroup);
                        else {
                            invalidGroupIds.add(id);
                            invalidGroupsUUIDs.add(uuid);
                            Log.e("HomeCloud.java", "readTaskGroupFromDB(), newGroup.getCount() <= 0");
                        }
                    }
                } // end of while (cur.moveToNext())
            } // end of if (cur != null)
            if (cur != null)
                cur.close();

            if (DBG)
                Log.d("HomeCloud.java", "readTaskGroupFromDB(), invalidGroups.size() = " + invalidGroupIds.size());
            // Deletion runs after the cursor is closed, by row id for the group and by uuid for
            // its tasks.
            if (invalidGroupIds.size() > 0) {
                for (int i = 0; i < invalidGroupIds.size(); i++) {
                    id = invalidGroupIds.get(i);
                    uuid = invalidGroupsUUIDs.get(i);
                    if (DBG)
                        Log.d("HomeCloud.java", "invalidGroup " + i + " id="+id+" uuid="+uuid);
                    removeGroupFomeDbByID(id);
                    if (uuid != null && uuid.length() > 0) {
                        removeTaskByGroupUUId(uuid);
                    }
                }
            }
        } // end of if (mDBProvider != null)
        return taskInfoGroups;
    }

    /**
     * Adds the group's task rows in query order and restores its progress index and size.
     */
    private void readTaskFromDB(HomeCloudTaskInfoGroup group) {
        if (mDBProvider != null && group != null && group.getUuid() != null && group.getUuid().length() > 0) {
            String whereClause = "(task_group_uuid = ?)";
            String[] whereArgs = {group.getUuid()};
            Cursor cur = mDBProvider.query("homecloud_task_table",
                                           ConstantValue.COLS_HOMECLOUD_TASK, whereClause, whereArgs,
                                           null, null, null);
            int tasktype;
            HomeCloudTaskInfo taskInfo;
            int progressIndex = 0;
            long progressSize = 0;
	
            if (cur != null) {
                while (cur.moveToNext()) {
                    // Column 3 holds the task type, needed by the constructor before the other
                    // fields are set.
                    tasktype = cur.getInt(3);
                    taskInfo = new HomeCloudTaskInfo(tasktype, group);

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
                    taskInfo.attribute = cur.getString(15);
                    taskInfo.deviceId = cur.getString(16);
                    taskInfo.fileCheckSum = cur.getString(17);
                    taskInfo.translationId = cur.getString(18);
     
                    if (DBG) {
                        Log.d("HomeCloud.java", "----- [readTaskFromDB]  start ------");
                        Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                        Log.d("HomeCloud.java", "  deviceId = " + taskInfo.getDeviceId());
                        Log.d("HomeCloud.java", "  fileCheckSum = " + taskInfo.getFileCheckSum());
                        Log.d("HomeCloud.java", "  translationId = " + taskInfo.getTranslationId());
                        Log.d("HomeCloud.java", "  progress = " + taskInfo.getProgress());
                        Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                        Log.d("HomeCloud.java", "----- [readTaskFromDB]  end ------");
                    }
     

                    // status 2: the whole group was canceled
                    if (taskInfo.status == 2) {
                        if (DBG)
                            Log.d("HomeCloud.java", "group is canceled");
                        // One cancelled row empties the whole group, which readTaskGroupFromDB
                        // then treats as invalid.
                        group.removeAll();
                        cur.close();
                        return;
                    }
                    // status 5: task already done, counts towards the group's progress
                    if (taskInfo.status == 5) {
                        // Row statuses 5, 5 and 0 give a progress index of 2 and a progress size
                        // equal to the two finished files' sizes.
                        progressIndex++;
                        if (!taskInfo.isDirectory()) {
                            progressSize += taskInfo.getSize();
                        }
                    }

                    group.addTask(taskInfo);
                }
	
                // Progress is only applied when at least one task was read.
                if (group.getCount() > 0) {
                    group.setProgressIndex(progressIndex);
                    group.setProgressSize(progressSize);
                }

                if (DBG)
                    Log.d("HomeCloud.java", "readTaskFromDB(), progressIndex=" + group.getProgressIndex() + " ProgressSize=" + group.getProgressSize());
            }
            if (cur != null)
                cur.close();
        }
    }

    @Override
    void onGetUnfinishTask(Context context) {
        // Sends each group's current entry with its progress, general list first.
        if(mTaskInfoGroupsList != null){
            if (DBG)
                Log.d("HomeCloud.java", "onGetUnfinishTask mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size());
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mTaskInfoGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
    
                if (DBG)
                    Log.d("HomeCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }

        if(mOnlyWifiGroupsList != null){
            if (DBG)
                Log.d("HomeCloud.java", "onGetUnfinishTask mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size());
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = mOnlyWifiGroupsList.get(i);
                HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
    
                if (DBG)
                    Log.d("HomeCloud.java", "onGetUnfinishTask mCurTaskInfo.fileName:" + mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());
                sendOnResponseUnFinishTask(mCurTaskInfo, mCurTaskInfo.progress);
            }
        }
    }

    @Override
    void onQueryUnfinishTask(final Context context, Message msg) {
        Bundle bundle = msg.getData();
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
        if (msgObj == null) {
            Log.e("HomeCloud.java", "onQueryUnfinishTask msgObj == null");
        } else {
            // The array is sized for both lists; Wi-Fi entries start after the general ones, so 2
            // general groups and 1 Wi-Fi group fill indexes 0, 1 and 2.
            int taskInfoLen = mTaskInfoGroupsList.size();
            int onlyWifiLen = mOnlyWifiGroupsList.size();
            int len = taskInfoLen + onlyWifiLen;

            if (len > 0) {
                if (DBG) Log.d("HomeCloud.java", "onQueryUnfinishTask len:"+ len);
                MsgObj.UnFinishTaskObj[] unFinishTasks = new MsgObj.UnFinishTaskObj[len];

                for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mTaskInfoGroupsList.get(i);
                    HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) Log.d("HomeCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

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
                    TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mOnlyWifiGroupsList.get(i);
                    HomeCloudTaskInfo mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();
                    if (DBG) Log.d("HomeCloud.java", "onQueryUnfinishTask mCurTaskInfo.fileName:"+ mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():" + curTaskInfoGroup.getUuid());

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
            // The reply is sent even when nothing is unfinished; in that case no task array is
            // set.
            sendOnResponseQueryUnFinishTask(msgObj, msg.replyTo);
        }
    }

    @Override
    void onUpdateNotificationBar(final Context context) {
        // Re-sends the current entry's progress for the notification bar.
        if (mCurTask != null) {
            if (DBG) Log.d("HomeCloud.java", "onUpdateNotificationBar");
            sendOnResponseUpdateNotificationBar(mCurTask.taskInfo, mCurTask.taskInfo.progress);
        }
    }

    @Override
    void cancelTaskByMsgId(String msgId) {
        Log.d("HomeCloud.java", "addCancelList msgId:" + msgId);
        // Only affects download requests still being built; running groups are cancelled through
        // cancel().
        canceList.add(msgId);
    }

    @Override
    TaskInfo getTaskId(Context context, String msgId) {
        HomeCloudTaskInfo mCurTaskInfo;
        if (mTaskInfoGroupsList != null) {
            if (DBG) Log.d("HomeCloud.java", "getTaskId mTaskInfoGroupsList.size():" + mTaskInfoGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mTaskInfoGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mTaskInfoGroupsList.get(i);
                 mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();

                 if (DBG) Log.d("HomeCloud.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                 if (DBG) Log.d("HomeCloud.java", "msgId:"+ mCurTaskInfo.msgId + " taskId:"+ mCurTaskInfo.taskId);
                 // Only each group's current entry is compared, general list first; null means no
                 // match.
                 if (msgId.equals(mCurTaskInfo.msgId)) {
                     return mCurTaskInfo;
                 }
            }
        }

        if (mOnlyWifiGroupsList != null) {
            if (DBG) Log.d("HomeCloud.java", "getTaskId mOnlyWifiGroupsList.size():" + mOnlyWifiGroupsList.size() + " msgId:" + msgId);
            for (int i = 0; i < mOnlyWifiGroupsList.size(); i++) {
                TaskInfoGroup curTaskInfoGroup = (TaskInfoGroup)mOnlyWifiGroupsList.get(i);
                mCurTaskInfo = (HomeCloudTaskInfo) curTaskInfoGroup.currentTask();

                if (DBG) Log.d("HomeCloud.java", "getTaskId fileName:"+mCurTaskInfo.fileName + " curTaskInfoGroup.getUuid():"+curTaskInfoGroup.getUuid());
                if (DBG) Log.d("HomeCloud.java", "msgId:"+ mCurTaskInfo.msgId + " taskId:"+ mCurTaskInfo.taskId);
                if (msgId.equals(mCurTaskInfo.msgId)) {
                     return mCurTaskInfo;
                }
            }
        }
        return null;
    }

    /**
     * Wraps one task info with the handles of whatever operation is running for it, so cancel and
     * pause can stop them.
     */
    class HomeCloudIOTask {
        Context context;
        HomeCloudTaskInfo taskInfo;
        /**
         * One handle per download step and one for uploads; each is cleared when its step finishes
         * or is cancelled.
         */
        HomeCloudManager.HomeCloudOperation getModifiedTimeOperation;
        HomeCloudManager.HomeCloudOperation downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        HomeCloudManager.HomeCloudOperation uploadOperation;

        HomeCloudIOTask(final Context context, final HomeCloudTaskInfo taskInfo) {
            this.context = context;
            this.taskInfo = taskInfo;
        }

        public HomeCloudTaskInfoGroup getGroup() {
            return (HomeCloudTaskInfoGroup)taskInfo.getGroup();
        }

        /**
         * Changes the status, saves it on the executor and optionally notifies the client.
         */
        void setStatus(final int newState, final boolean sendCallback) {
            if (DBG) {
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] setStatus start ------");
                Log.d("HomeCloud.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  last status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  new  status = " + newState);
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] setStatus end ------");
            }

            // Once cancelled (status 2) an entry ignores every later status change.
            if (!isCancel()) {

                if (taskInfo.getStatus() != newState) {
                    taskInfo.setStatus(newState);
                    mAddTaskExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateTaskStatus(HomeCloudIOTask.this, newState);
                        }
                    });

                    if (sendCallback) {
                        // The speed is reset to 0 before a callback, so clients never see a stale
                        // rate.
                        taskInfo.setSpeed(0L);
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
                } else {
                    // status 3 is pause
                    if ((taskInfo.getStatus() == 3) && (sendCallback)) {
                        taskInfo.setSpeed(0L);
                        sendOnTaskStateChanged(taskInfo, newState);
                    }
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
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] cancel start ------");
                Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
                Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation );
                Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation );
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] cancel end ------");
            }

            // Operations are only cancelled while running, but the status always becomes 2.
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
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] pause start ------");
                Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
                Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation );
                Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation );
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] pause end ------");
            }

            // A running entry, or one still at status 0, is paused; other states are left as they
            // are.
            if ((isRunning()) || (taskInfo.getStatus() == 0)) {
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
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] resume start ------");
                Log.d("HomeCloud.java", "  fileName = " + taskInfo.getFileName());
                Log.d("HomeCloud.java", "  status = " + taskInfo.getStatus());
                Log.d("HomeCloud.java", "  translationId = " + taskInfo.getTranslationId());
                Log.d("HomeCloud.java", "  fileCheckSum = " + taskInfo.getFileCheckSum());
                Log.d("HomeCloud.java", "  isRunning() = " + isRunning());
                Log.d("HomeCloud.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation );
                Log.d("HomeCloud.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation );
                Log.d("HomeCloud.java", "----- [HomeCloudIOTask] resume end ------");
            }

            // Status 4 is set with a callback unless the entry was cancelled; the caller restarts
            // the work.
            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Adds the upload folder mapping, the XML time attribute, the device id and the saved transfer
     * state to the shared task fields.
     */
    final class HomeCloudTaskInfo extends TaskInfo implements Cloneable {
        /**
         * The local parent folder of an upload entry, matched by updateDirectory.
         */
        private String parentPath = null;
        // homecloud specific attributes
        private String attribute;
        /**
         * The remote device id used by every manager request.
         */
        private String deviceId = null;
        /**
         * Transfer id and checksum saved mid-upload so a later attempt can continue; they are
         * persisted in the task row.
         */
        private String translationId;
        private String fileCheckSum;

        public HomeCloudTaskInfo(final int taskType, TaskInfoGroup group) {
            super(taskType, HomeCloud.this.getCloudType(), group);
        }

        public String getDeviceId() {
            return deviceId;
        }

        public void setDeviceId(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getTranslationId() {
            return translationId;
        }

        public void setTranslationId(String translationId) {
            this.translationId = translationId;
        }

        public String getFileCheckSum() {
            return fileCheckSum;
        }

        public void setFileCheckSum(String fileCheckSum) {
            this.fileCheckSum = fileCheckSum;
        }

        public void setAttribute(String attribute) {
            this.attribute = attribute;
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        /**
         * Copies the listed fields by hand into a new entry of the same group; fields not listed
         * keep their constructor defaults. pause() relies on it.
         */
        @Override
        protected Object clone() {
            HomeCloudTaskInfo newTaskInfo = new HomeCloudTaskInfo(getTaskType(), this.getGroup());
            newTaskInfo.taskId = this.taskId;
            newTaskInfo.deviceId = this.deviceId;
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

            newTaskInfo.attribute = this.attribute;
            newTaskInfo.translationId = this.translationId;
            newTaskInfo.fileCheckSum = this.fileCheckSum;

            return newTaskInfo;
        }

    }

    // Maps a HomeCloud server error code to the service's own error code.
    private int hcErrorCovert(int errcode) {
        // Any server code not listed maps to 999, the only value that allows a retry.
        int errorCode = 999;
        Log.d("HomeCloud.java", "in hcErrorCovert,errcode=" + errcode);
        // For example 417 maps to 5, 224 to 3 and 250 to 6006.
        switch (errcode) {
            case 0:
                errorCode = 0;
                break;
            case 2:
                errorCode = 2;
                break;
            case 5:
                errorCode = 209;
                break;
            case 404:
            case 417:
            case 12:
            case 1:
            case 3:
                errorCode = 5;
                break;
            case 30:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
                errorCode = 6009;
                break;
            case 200:
                errorCode = 6011;
                break;
            case 216:
            case 218:
            case 223:
                errorCode = 103;
                break;
            case 219:
                errorCode = 104;
                break;
            case 221:
                errorCode = 6013;
                break;
            case 224:
            case 242:
                errorCode = 3;
                break;
            case 225:
            case 227:
            case 233:
            case 234:
            case 235:
            case 236:
            case 243:
            case 249:
            case 251:
            case 252:
            case 259:
            case 260:
            case 416:
                errorCode = 6007;
                break;
            case 226:
            case 245:
                errorCode = 6010;
                break;
            case 229:
                errorCode = 6012;
                break;
            case 250:
                errorCode = 6006;
                break;
            case 403:
                errorCode = 4;
                break;
        }
        return errorCode;
    }

    /**
     * Applied to raw server codes in the failure callbacks; a match removes the whole group
     * instead of leaving it queued.
     */
    private boolean isFatalError(int errorCode) {
        return errorCode == 2
                || errorCode == 3
                || errorCode == 6010
                || errorCode == 4
                || errorCode == 5
                || errorCode == 6007;
    }}
