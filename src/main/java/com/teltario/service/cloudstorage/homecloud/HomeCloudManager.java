/*
 * Holds one process-wide manager that ties a signed-in user's session to the home-cloud task queue
 * and turns transfer and query requests into queued tasks. Callers must first call initAppContext
 * with an application Context and then call init with a user id and token. init parses the token,
 * creates or reuses the UserContext, and hands the token to TunnelConnectionManager. Each request
 * method then looks up the device's connection, builds a task, adds it to the user's task manager,
 * and returns a HomeCloudOperation that can later remove that task. When HcConstants.isEnable() is
 * false, the setup calls do nothing and every request fails through its listener.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.teltario.service.cloudstorage.CloudStorageService;
import com.teltario.service.cloudstorage.asuswebstorage.net.yostore.aws.entity.FsInfo;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.usertask.Download;
import com.teltario.service.cloudstorage.homecloud.usertask.GetDownloadInfo;
import com.teltario.service.cloudstorage.homecloud.usertask.GetFileLastModifiedTime;
import com.teltario.service.cloudstorage.homecloud.usertask.SendLogHelper;
import com.teltario.service.cloudstorage.homecloud.usertask.Upload;
import com.teltario.service.cloudstorage.homecloud.usertask.UserTasks;

import java.io.File;
import java.util.ArrayList;

public class HomeCloudManager {
	private boolean DBG=true;
	/**
	 * Assigned by each init call that gets past the argument checks, before the token's validity
	 * is tested; the same object is handed to TunnelConnectionManager and the UserContext.
	 */
	private AppToken mAppToken = null;
	/**
	 * Session of the current user, null until init succeeds; isInited checks whether it exists,
	 * and the getter, the setter and init all access it under this object's lock.
	 */
	private UserContext mUserContext = null;
	/**
	 * Task queue taken from the current UserContext whenever a context is built; every request
	 * method adds its task here.
	 */
	private ITaskMananger mUserTaskManager = null;
	private Context mContext = null;
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static HomeCloudManager manager = null;
    /**
     * Version name read by initAppContext; stays null if the package lookup fails.
     */
    public static String mVersionName = null;
    
    private HomeCloudManager(){
        
    }
    public static HomeCloudManager getInstance(){
        if (manager == null)
        {
            manager = new HomeCloudManager();
        }
        return manager;
    }
	
	public UserContext getUserContext() {
		synchronized (this) {
			return this.mUserContext;
		}
	}
	
	public void setUserContext(UserContext user) {
		// Ignored when the feature is disabled, so the stored context can't be replaced or cleared
		// then.
		if (HcConstants.isEnable() == false) return;
		
		synchronized (this) {
			this.mUserContext = user;
		}
	}
	
	public void initAppContext(Context appContext)
	{
		if (HcConstants.isEnable() == false) return;
		
		// init refuses to run while this is null, and getVersionName on the next line reads it, so
		// it must be assigned first.
		mContext = appContext;
		
		mVersionName = getVersionName();
		//init for send log
		SendLogHelper.getSendLogHelperInstance().init(appContext);
	}
	
	private String getVersionName()
    {
		String name = null;
		try {
			// Looks up the package named by CloudStorageService.PACKAGE_NAME; if it isn't
			// installed, the stack trace is printed and null is returned.
			name = mContext.getPackageManager().getPackageInfo(CloudStorageService.PACKAGE_NAME, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
    }
	
	public boolean isInited(){
		if (HcConstants.isEnable() == false) return false;
		
		// True only when the feature is enabled and a UserContext exists; every request method
		// checks this before queuing work.
		return (getUserContext() != null);
	}
	
	/**
	 * Returns true once a UserContext for userId exists and holds the new token. Returns false if
	 * the feature is disabled, no app context is set, userId or token is null or empty, or the
	 * token can't be parsed or is invalid.
	 */
	public boolean init(String userId, String token, Handler serviceHandler){
		
		if (HcConstants.isEnable() == false) {
			Log.e("HomeCloudService", "init(), HcConstants.isEnable() is false");
			return false;
		}
		
		String userTicket;
        // The whole setup runs under this object's lock, so getUserContext and setUserContext
        // calls from other threads wait until the context has been switched.
        synchronized (this){
        	if (mContext == null) { //must call initAppContext() before
        		Log.e("HomeCloudService", "init(), mContext is null");
        		return false;
        	}
        	
        	if ((userId == null) || (userId.length() == 0))
        		return false;
        	
        	if ((token == null) || (token.length() == 0))
        		return false;
        	
        	String tmp_user_id = userId;
        	
        	mAppToken = AppToken.parse(token);
        	// A bad token is also reported to the service handler as a message with what 123, so
        	// serviceHandler must be non-null on this path.
        	if ((mAppToken == null) || (!mAppToken.isValid())) {
        		Message msg = Message.obtain(null, 123 , null);
            	serviceHandler.sendMessage(msg);
            	return false;
        	}
        	// The ticket passed to UserContext is the token's password field.
        	userTicket = mAppToken.getPassWord();

        	String lastUserId;
        	
        	lastUserId = tmp_user_id;
        	
        	// First sign-in builds a fresh context, gives it the raw token and the handler, and
        	// caches its task manager.
        	if (mUserContext == null) {
        		mUserContext = new UserContext(mContext, tmp_user_id, userTicket, mAppToken);
        		mUserContext.setToken(token);
        		mUserContext.setmRemoteStorageServiceMessenger(serviceHandler);
        		mUserTaskManager = mUserContext.getTaskMananger();
        		TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
        		return true;
        	} else {
    			// For a different user, the old context and the tunnel are shut down and cleared
    			// before a new context is built, so no tasks carry over. Example: a context exists
    			// for "a" and init is called with "b"; then "a" exits, the tunnel exits, and a new
    			// context for "b" is created.
    			if (!mUserContext.getUserId().equals(lastUserId)) {
        			if (DBG) Log.d("HomeCloudService", "a new user...");
        			getUserContext().exit();
        			TunnelConnectionManager.INSTANTCE.exit();
        			setUserContext(null);
        			
        			mUserContext = new UserContext(mContext, tmp_user_id, userTicket, mAppToken);
        			mUserContext.setToken(token);
        			mUserContext.setmRemoteStorageServiceMessenger(serviceHandler);
        			mUserTaskManager = mUserContext.getTaskMananger();
        			TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
        			return true;
        		}
        	}

        	// For the same user, the existing context and its queued tasks are kept. The token is
        	// always refreshed on the tunnel manager, but on the context only when it differs.
        	TunnelConnectionManager.INSTANTCE.setAppToken(mAppToken);
        	if (!mUserContext.getAppToken().equals(mAppToken)) {
        		mUserContext.setAppToken(mAppToken);
        	}
        	
        	return true;
        }
	}
	
	public interface HomeCloudDownloadOpertationListener {
		void onDownloadFailed(int errno, String error);
		void onDownloadCompleted();
		void onDownloadProgress(long bytes);
		void onDownloadTaskInfo(String transId);
	}
	
	/**
	 * Not initialised: reports code 6004 to d, if d is present, and returns null. Otherwise it
	 * queues a Download task bound to the device's connection and returns a handle to it; progress
	 * and results reach d from the task.
	 */
	public HomeCloudOperation download(Context retContext, String deviceId, File download_file_path,
			String remote_file_path, long remote_file_size, boolean IsSdcardDownload,
			String transtaskInfo,
			HomeCloudDownloadOpertationListener d) {
		if (DBG) Log.d("HomeCloudService", "HomeCloudManager::download start");
		
		// check the mUserContext whethered initialized
		if (!isInited()) {
			if (d != null) {
				d.onDownloadFailed(6004, "the connection has been canceled.");
			}
		 	return null;
		}
		
		// The connection comes from the current user's connection manager for this device id, and
		// the task keeps it for its whole run.
		HcConnection connection = mUserContext.getConnectionManager().getHcConnection(deviceId);
		UserTasks download = new Download(mUserContext, retContext, download_file_path, remote_file_path,
    			remote_file_size, IsSdcardDownload, transtaskInfo, d, connection);
        mUserTaskManager.addTask(download);
        // The cast needs the context's task manager to be a UserTaskManager; otherwise
        // ClassCastException is thrown after the task has already been added.
        HomeCloudOperation HomeCloudMethod = new HomeCloudOperation((UserTaskManager)mUserTaskManager, download);
		return HomeCloudMethod;
	}
	
	public interface HomeCloudUploadOperationListener {
        void onUploadProgress(long upload_bytes);
        void onUploadCompleted(String remote_file_path);
        void onUploadFailed(int errno, String error, String host_ip, String new_file);
        void onSaveTaskInfo(String host_ip, String new_file);        
    }
	
	public HomeCloudOperation upload(String deviceId, File upload_file_path, String host_ip, long upload_progress, String new_file,
			long upload_file_size, String host_folder_path, boolean IsPhotoFile, String taskInfo, String old_file,HomeCloudUploadOperationListener q) {
		if (DBG) Log.d("HomeCloudService", "HomeCloudManager::upload start");
		if (!isInited()) {
			if (q != null) {
				// In this failure path, the last two arguments passed to the callback are taskInfo
				// and old_file.
				q.onUploadFailed(6004, "the connection has been canceled.", taskInfo, old_file);
			}
		 	return null;
		}
		
		HcConnection connection = mUserContext.getConnectionManager().getHcConnection(deviceId);
		// Queued the same way as download; the task gets the connection, the resume offset
		// upload_progress and the listener q.
		UserTasks upload = new Upload(mUserContext, upload_file_path, host_ip, upload_progress, new_file, upload_file_size, 
				host_folder_path, IsPhotoFile, taskInfo, old_file, q, connection);
        mUserTaskManager.addTask(upload);
        HomeCloudOperation HomeCloudOperationMethod = new HomeCloudOperation((UserTaskManager)mUserTaskManager, upload);
		return HomeCloudOperationMethod;
	}
	
	public interface HomeCloudGetFileModifiedTimeOpertationListener {
        
        void onCompleted(String time);

        void onFailed(int error_code, String err_msg);
    }
	
	public HomeCloudOperation getModifiedTime(String deviceId, String id, boolean isFolderOperation, int opType,
			HomeCloudGetFileModifiedTimeOpertationListener listener) {
        if (DBG) Log.d("HomeCloudService", "HomeCloudManager:getModifiedTime start");
        if (!isInited()) {
            if (listener != null) {
                listener.onFailed(6004, "the connection has been canceled.");
            }
            return null;
        }
        
        HcConnection connection = mUserContext.getConnectionManager().getHcConnection(deviceId);
        // The task carries id, isFolderOperation and opType, and the time comes back as a string
        // through onCompleted.
        UserTasks getmodifytime = new GetFileLastModifiedTime(mUserContext, connection, id, isFolderOperation, opType, listener);
        mUserTaskManager.addTask(getmodifytime);
        HomeCloudOperation HomeCloudOperationMethod = new HomeCloudOperation((UserTaskManager)mUserTaskManager, getmodifytime);
        return HomeCloudOperationMethod;
    }
	
	public interface HomeCloudGetDownloadInfoOpertationListener {
	        
	        void onCompleted(ArrayList<FsInfo> results);

	        void onFailed(int error_code, String err_msg);
	}
	
	public HomeCloudOperation getDownloadInfo(String deviceId, MsgObj obj, HomeCloudGetDownloadInfoOpertationListener listener) {
	        if (DBG) Log.d("HomeCloudService", "HomeCloudManager:getDownloadInfo start");
	        if (!isInited()) {
	            if (listener != null) {
	                listener.onFailed(6004, "the connection has been canceled.");
	            }
	            return null;
	        }
	        
	        HcConnection connection = mUserContext.getConnectionManager().getHcConnection(deviceId);
	        // The result comes back as a list of FsInfo through onCompleted, or as an error code
	        // and message through onFailed.
	        UserTasks getmodifytime = new GetDownloadInfo(mUserContext, connection, obj, listener);
	        mUserTaskManager.addTask(getmodifytime);
	        HomeCloudOperation homeCloudOperation = new HomeCloudOperation((UserTaskManager)mUserTaskManager, getmodifytime);
	        return homeCloudOperation;
	}
	
	/**
	 * Handle returned by each request method; it pairs the queued task with the manager that holds
	 * it so the caller can withdraw the task later.
	 */
	public class HomeCloudOperation {


        private HomeCloudOperation(UserTaskManager manager, UserTasks upTasks) {
            this.homeCloudUpTasks = upTasks;          
            this.taskManager = manager;
        }
        
        UserTaskManager taskManager;
        UserTasks homeCloudUpTasks;

        public void cancel(boolean mayInterruptIfRunning) {
            // Only a true argument does anything, by removing the task from the manager; false
            // leaves the task untouched.
            if(mayInterruptIfRunning == true)
            {
            	taskManager.removeTask(this.homeCloudUpTasks);
            }
        }

    }
}
