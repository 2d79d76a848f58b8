package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private BaiDuPCSIOTask mCurTask;
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    private List<String> md5 = new ArrayList<String>();

    /**
     * An empty or null name counts as removed. Otherwise the name must exactly match an account of
     * this type on the device.
     */
    private boolean isLoginAccountRemoved(Context context, String accountName) {

        if (accountName == null || accountName.length() == 0) {
            return true;
        }
        // The account may have been removed from the system while its data is still held here.
        Account[] mAccountList = AccountManager.get(context).getAccountsByType("com.teltario.account.baidupcs");
        // With no accounts of this type left, any name is treated as removed.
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
     * Only external SD card groups need write permission through the storage access helper. Other
     * destinations go straight to the download.
     */
    private void executeDownLoadTask(final BaiDuPCSIOTask task) {
    	
		if (task.getGroup().isExternalSdcard()) {
			if (SAFUtils.getSAFUtilsInstance().isShowPermissionDialog()) {
				Log.d("BaiDuPCS.java",
						"executeDownLoadTask, need to get right to visit the external sdcard! counterForShowPermissionDialog:"+task.taskInfo.counterForShowPermissionDialog);
				// The permission screen is opened for a task at most three times. After that the
				// task ends with status 6 and its group is dropped so the next group can start.
				if (task.taskInfo.getCounterForShowPermissionDialog() < 3) {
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
    
	@Override
	public void runDownload() {

		Log.d("BaiDuPCS.java", "runDownload");
		// This does nothing without a current task, or when that task is cancelled or already
		// running, so a repeated call cannot start the same task twice.
		if (mCurTask == null || mCurTask.isCancel() || mCurTask.isRunning()) {
			return;
		}
		mCurTask.resume();
		downLoadTask(mCurTask);
	}
    
	private void downLoadTask(final BaiDuPCSIOTask task) {
    	
		String path = task.taskInfo.getDstPath();

	    if(DBG) {
	    Log.d("BaiDuPCS.java", "executeDownLoadTask DstPath : " + path);
	    }
	    
	    if(DBG) {
	    Log.d("BaiDuPCS.java", "executeDownLoadTask srcpath : " + task.taskInfo.srcPath);
	    }
	    
	    // An empty destination ends the task with error 104. Removing the group lets the queue
	    // move on instead of stalling.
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
				// The parent folder has to exist before a file or subfolder is written into it.
				if (!parentFile.exists()) {
					if (task.getGroup().isExternalSdcard()) {
						Log.d("BaiDuPCS.java",
								"executeDownLoadTask createExternalSdcardFolders parentFile:"+parentFile.getAbsolutePath());
						createExternalSdcardFolders(parentFile);
					} else {
						parentFile.mkdirs();
					}

				}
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
					// The folder task is marked with status 5 and the queue advances even if
					// creating the folder failed. The result is only logged.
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
					task.setStatus(1, true);
					// Cancel and pause are checked only after status 1 is set, so a task stopped
					// at this point returns before any cache or network work.
					if (task.isCancel() || task.isPause()) {
						return;
					}
					// The cache entry is keyed by file id, last-modified time and storage type, so
					// a newer remote version will not match an older cached copy.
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
							// Files over 20971520 bytes (20 × 1024 × 1024, 20 MB) skip the
							// destination check. The cache file is hashed and copied if it
							// matches, and otherwise the file is downloaded again.
							executeDownLoad(task, cacheData);
						}
						else if (cacheData.cachePath != null
								&& cacheData.cachePath.length() > 0
								&& new File(cacheData.cachePath).exists()) {
							// For smaller files the existing destination is hashed first. A match
							// finishes the task without copying.
							executeCheckDownLoad(task, cacheData);
						} else {
							executeDownloadFile(task);
						}
					}
				}
			}
	    }			
	}
	
	private void executeCheckDownLoad(final BaiDuPCSIOTask task,
			final CacheData cacheData) {
		// The hash is SHA-512 even though the variable is named md5. The value stored in the cache
		// must be a hex SHA-512 digest for the comparison to succeed.
		task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				File dstFile = new File(task.taskInfo.getDstPath());
				Log.d("BaiDuPCS.java",
						"executeCheckDownLoad dstFile.getAbsolutePath():"+dstFile.getAbsolutePath());
				// A missing destination counts as a mismatch, so the cache copy is used.
				if (!dstFile.exists()) {
					return false;
				}
				String md5 = null;
				DigestInputStream dis = null;
				try {
					MessageDigest md = MessageDigest.getInstance("SHA-512");
					dis = new DigestInputStream(new FileInputStream(
							dstFile), md);
					byte[] buff = new byte[262144];
					// Reading stops when read returns 0 or less. A cancel stops early, and the
					// digest then covers only part of the file.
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
						// If the stream was never opened, dis is null. The exception from close is
						// swallowed here.
						dis.close();
					} catch (Exception e) {
					}

				}

				// A null or empty cached digest never matches, so the task falls back to copying.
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
				// The field is cleared before the pause check, so a paused or cancelled task holds
				// no finished operation.
				task.executeCheckDownloadOperation = null;
				if (task.isCancel() || task.isPause()) {
					return;
				}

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
		// The executor is single-threaded, so hashing jobs run one at a time in submission order.
		task.executeCheckDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
	
	private void executeDownLoad(final BaiDuPCSIOTask task,
			final CacheData cacheData) {
		task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// A missing cache file counts as a failed check, and the file is downloaded from
				// the server instead.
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
					// A matching cache file is copied to the destination. A mismatch is downloaded
					// again.
					executeCopyTask(task, cacheData.cachePath);
				} else {
					executeDownloadFile(task);
				}
			}

		};

		task.executeDownloadOperation.executeOnExecutor(mIOTaskExecutor);
	}
    
}
