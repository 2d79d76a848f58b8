package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * These lists are changed only in onPostExecute, which runs on the main thread. Groups with
     * net type 1 go to mOnlyWifiGroupsList, and all others go here.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();

    private SkyDriveIOTask mCurTask;
    /**
     * Both executors are single-threaded. Add requests run in order, and move tasks never overlap
     * one another.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Each group keeps the account token string it was created with.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, SkyDrive.this.getCloudType(), groupId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
    
    @Override
    void upload(final Context context, Message msg) {
        Bundle bundle = msg.getData();
        // The class loader must be set before getParcelable, or MsgObj cannot be unmarshalled from
        // the bundle.
        bundle.setClassLoader(MsgObj.class.getClassLoader());
        final MsgObj msgObj = (MsgObj) bundle.getParcelable("bundle_key_msgobj");
        final Messenger replyto = msg.replyTo;
        final Object[] tokens;
        if (msgObj == null) {
            Log.e("SkyDrive.java", "msgObj == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid MsgObj");
            return;
        }

        // The account must be a non-null String, because it is used as the token string.
        if (msgObj.getStorageObj().getAccount() == null
                || !(msgObj.getStorageObj().getAccount() instanceof String)) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getAccount() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }

        final String tokenString = (String) msgObj.getStorageObj().getAccount();
        tokens = createSkyDriveTokens(tokenString);
        if (tokens == null) {
            Log.e("SkyDrive.java", "tokens == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid token");
            return;
        }

        // A null or empty file list is rejected before any group is built.
        if (msgObj.getFileObjFiles() == null || msgObj.getFileObjFiles().length == 0) {
            Log.e("SkyDrive.java", "msgObj.getFileObjFiles() == null");
            sendOnAddTaskError(msgObj, replyto, 1, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getFileObjPath() == null) {
            Log.e("SkyDrive.java", "msgObj.getFileObjPath() == null");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }

        if (msgObj.getStorageObj().getStorageName() == null
                || msgObj.getStorageObj().getStorageName().length() == 0) {
            Log.e("SkyDrive.java", "msgObj.getStorageObj().getStorageName() == null" +
                    "||msgObj.getStorageObj().getStorageName().length() == 0");
            sendOnAddTaskError(msgObj, replyto, 0, 5, "Invalid fileObj");
            return;
        }
        
        AsyncTask<Void, Void, SkyDriveTaskInfoGroup> addTask = new AsyncTask<Void, Void, SkyDriveTaskInfoGroup>() {
            @Override
            protected SkyDriveTaskInfoGroup doInBackground(Void... params) {
            	String topDstDir = msgObj.getFileObjPath().getFileId();
            	// The id "root" is mapped to the top folder path used as the destination.
            	if("root".equals(topDstDir)){
            		topDstDir = "me/skydrive";
            	}
                SkyDriveTaskInfoGroup newGroup = new SkyDriveTaskInfoGroup(context,
                        TaskInfoGroup.createGroupId(), tokenString);
                newGroup.setAppName(msgObj.getAppName());
                newGroup.setAppType(CloudFactory.getAppType(context, msgObj.getAppName()));
                newGroup.setNetType(msgObj.getNetType());
                newGroup.setAccountName(msgObj.getStorageObj().getStorageName());
                newGroup.setShowNotificationBar(msgObj.isShowNotificationBar());
                if (DBG) {
                    Log.d("SkyDrive.java", "upload appName:" + msgObj.getAppName() + ", appType:" + newGroup.getAppType() 
                    		+ ", isShowNotification:" + msgObj.isShowNotificationBar() + ", msgObj.getNetType():" + msgObj.getNetType());
                }
                MsgObj.FileObj[] copyFileObj = msgObj.getFileObjFiles();
                MsgObj.FileObj targetfile = msgObj.getFileObjPath();
                ExpandLocalFile.ExpandLocalFilesInfo expandFilesInfo = ExpandLocalFile.expandLocalFiles(copyFileObj,msgObj.getIsAlreadyExpanded());
                String msgId = msgObj.getMsgId();
                // Only tasks whose parent equals the first expanded file's parent get topDstDir.
                // For example, selecting /sdcard/a.txt and /sdcard/dir gives a.txt and dir the top
                // destination, while /sdcard/dir/b.txt (parent /sdcard/dir) gets no destination
                // path here.
                String topFileParentPath = expandFilesInfo.expandfiles.get(0).getParent();
                for (File file : expandFilesInfo.expandfiles) {
                    // Task type 1 marks an upload. Directories also become tasks.
                    SkyDriveTaskInfo taskInfo = new SkyDriveTaskInfo(1, newGroup);
                    taskInfo.setFileName(file.getName());
                    taskInfo.setSrcPath(file.getAbsolutePath());
                    taskInfo.setDirectory(file.isDirectory());
                    taskInfo.setParentPath(file.getParent());
                    taskInfo.setMsgObj(msgObj);
                    taskInfo.setCopyDir(targetfile);
                    taskInfo.setCopyfile(copyFileObj);
                    taskInfo.setMsgId(msgId);
                    taskInfo.setReplyto(replyto);
                    if(taskInfo.getParentPath().equals(topFileParentPath)) {
                    	taskInfo.setDstPath(topDstDir);
                    }
                    taskInfo.setSize(file.length());
                    taskInfo.setTmpPath(context.getCacheDir().getAbsolutePath());
                    newGroup.addTask(taskInfo);                        
                }
                // An empty group, or one whose first source lies on a removed external SD card,
                // returns null. onPostExecute reports this as "empty group".
                if(newGroup.getCount() > 0) {
                	if (isExternalSdcardRemoved(context, newGroup.getChildAt(0).srcPath)) {
                		Log.e("SkyDrive.java", "upload, external sdcard is Removed!");
                		newGroup = null;
                	} else {
                		// The cursor is reset before currentTask() is read in onPostExecute. The
                		// task rows are written before the group row.
                		newGroup.moveToFrist();
                		// The total size comes from the expansion, not from a sum of the per-task
                		// sizes.
                		newGroup.setTotalFileSize((long) expandFilesInfo.totalSize);
                		writeTaskToDB(newGroup);
                		writeGroupToDB(newGroup);
                	}
                } else {
                	newGroup = null;
                }                 
                return newGroup;
            }
            protected void onPostExecute(final SkyDriveTaskInfoGroup result) {
                if(null == result) {
                	Log.e("SkyDrive.java", "upload, result is null");
                	sendOnAddTaskError(msgObj, replyto, 1, 999, "empty group");
                }else if(isLoginAccountRemoved(result.getContext(), result.getAccountName())) {
                	mAddTaskExecutor.execute(new Runnable() {
						@Override
						public void run() {
							removeGroupFomeDbByUUID(result.getUuid());
		                	removeTaskByGroupUUId(result.getUuid());							
						}
					});
                	sendOnAddTaskError(msgObj, replyto, 1, 999, "account is removed");
                }else {
                	// Both emptiness flags are taken before the new group is added. A group starts
                	// at once only when the list it joins was empty, meaning nothing of that kind
                	// was queued; otherwise it waits behind the running group.
                	boolean bShouldRun = (mTaskInfoGroupsList.size() == 0) ? true : false;
                	boolean bShouldRun_onlyWifi = (mOnlyWifiGroupsList.size() == 0) ? true : false;
                	Log.d("SkyDrive.java", "upload bShouldRun:" + bShouldRun + ", bShouldRun_onlyWifi:" + bShouldRun_onlyWifi);
                	
                	// net type 1: wifi only
                	if(result.getNetType() == 1) {
                		mOnlyWifiGroupsList.add(result);                	
                	} else{
                		mTaskInfoGroupsList.add(result);                	
                	}
                	
                	// The size check tells which list received the new group. When the general
                	// list was empty and the new group went to the wifi-only list, this list stays
                	// empty and the wifi-only branch is tried instead.
                	if(bShouldRun && mTaskInfoGroupsList.size() > 0) {
                        mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        // A paused task is not started, and its status 3 is only re-sent.
                        if (!mCurTask.isPause()) {
                            executeUploadTask(mCurTask);
                        } else{
                        	mCurTask.setStatus(3, true);
                        }                	
                	} else if(bShouldRun_onlyWifi && mOnlyWifiGroupsList.size() > 0) {
                		mCurTask = new SkyDriveIOTask(context, (SkyDriveTaskInfo) result.currentTask());
                        Log.d("SkyDrive.java", "upload !mCurTask.isPause():" + !mCurTask.isPause() + " mCurTask.taskInfo.fileName:" + mCurTask.taskInfo.fileName);
                        if (!mCurTask.isPause()) {
                        	// A wifi-only group starts only while wifi is connected. Otherwise a
                        	// toast is shown and the group stays queued.
                        	if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
                        		executeUploadTask(mCurTask);
                        	}else {
                        		DownloadAndUploadManager.getInstance().showToast();
                        	}
                        }else {
                        	mCurTask.setStatus(3, true);                        	
                        }                		
                	} else {
                		Log.d("SkyDrive.java", "upload add new task");
                		// The new group is queued and reported with state 7. A current task in
                		// error is retried with a toast.
                		sendOnTaskStateChanged((SkyDriveTaskInfo) result.currentTask(), 7);
                		if(mCurTask != null && mCurTask.taskInfo.isError()) {
                			executeTask(mCurTask, true);
                		} else if(mCurTask != null && mCurTask.taskInfo.status == 3) {
                			mCurTask.setStatus(3, true);
                		}
                	}            	

                }
            }
        };

        // The add executor has a single thread, so upload requests are expanded and stored one at
        // a time, in arrival order, off the main thread.
        addTask.executeOnExecutor(mAddTaskExecutor);

    }
    
    /**
     * Dispatches by task type and net type. A wifi-only task without wifi is not run, and the
     * toast appears only when isShowToast is set. Task types other than 0 and 1 do nothing.
     */
    private void executeTask(SkyDriveIOTask task, boolean isShowToast) {
    	if(DBG) {
    		Log.d("SkyDrive.java", "----- [executeTask] start ------");        		
    		Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
    		Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
    		Log.d("SkyDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
    		Log.d("SkyDrive.java", "  netType = " + task.getGroup().getNetType());
    		Log.d("SkyDrive.java", "----- [executeTask] end ------");        		
    	}
    	
    	try {
    		// task type 1: upload, 0: download; net type 1: wifi only
    		if(task.taskInfo.getTaskType() == 1) {
    			if(task.getGroup().getNetType() == 1) {
    				if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
    					executeUploadTask(task);
    				}else if(isShowToast) {
    					DownloadAndUploadManager.getInstance().showToast();
    				}
    			}else {
    				executeUploadTask(task);
    			}        		
    		} else if(task.taskInfo.getTaskType() == 0) {
    			if(task.getGroup().getNetType() == 1) {
    				if(DownloadAndUploadManager.getInstance().isWifiConnected()) {
    					executeDownLoadTask(task);
    				}else if(isShowToast) {
    					DownloadAndUploadManager.getInstance().showToast();
    				}
    			}else {
    				executeDownLoadTask(task);
    			}        		
    		}
    	}catch(Exception e) {}
    }
    

    /**
     * Moves oriFile to dstFile on the IO executor without overwriting an existing file. Rename is
     * tried first, then copy and delete.
     */
    private void executeMoveTask(final SkyDriveIOTask task, final File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private File destFile;
            private int errorCode;
            private String errorString;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                // pick the next available file name so an existing file is not overwritten
                if (destFile.exists()) {
                    // The next available name may exist as well, so new names are generated until
                    // a free one is found.
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                    	destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("SkyDrive.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    // When the destination name changed, the matching FileObj gets the new name so
                    // the stored copy list reports the name actually used.
                    MsgObj.FileObj[] copyFileObj = task.taskInfo.getCopyfile();
                    if(copyFileObj != null) {
                    	for(MsgObj.FileObj fileObj: copyFileObj) {
                    		if(fileObj.getFileId().equals(task.taskInfo.getFileId())) {
                    			if (DBG) Log.d("SkyDrive.java", "executeMoveTask equals");                    			
                    			fileObj.setFileName(destFile.getName());
                    		}
                    	}
                    	task.taskInfo.setCopyfile(copyFileObj);
                    }                    
                }                
                // The destination path is recorded before the move, even if the move then fails.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());

                boolean success;
                // Files on the external SD card are handled through SAF DocumentFile instead of
                // java.io.File.
                if(task.getGroup().isExternalSdcard()) {
                	DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                    success = docFile.renameTo(destFile.getName());
                }else {                	
                    success = oriFile.renameTo(destFile);
                }
                
                if (DBG) Log.d("SkyDrive.java", "executeMoveTask renameSuccess:" + success);
                
                // Rename can fail, for example across file systems, so the file is copied and the
                // source deleted instead. A failed delete is only logged, and the move still
                // counts as a success.
                if (!success) {
                    success = copyFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                    if (success) {
                        try {
                            boolean isDelete;
                            if(task.getGroup().isExternalSdcard()) {
                            	DocumentFile docFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());                            	
                            	isDelete = docFile.delete();
                            }else {
                            	isDelete = oriFile.delete();
                            }
                            
                            if (DBG) Log.d("SkyDrive.java", "executeMoveTask isDelete:" + isDelete);
                        } catch (Exception e) {
                        }
                    } else {
                        success = false;
                        errorCode = 206;
                        errorString = "copy error!";
                    }
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("SkyDrive.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("SkyDrive.java", "----- [executeMoveTask] onPostExecute end ------");
                }

                // A cancelled or paused task gets no status change, and the next task is not
                // started.
                if (task.isCancel() || task.isPause()) return;

                if (DBG) Log.d("SkyDrive.java", "executeMoveTask, result:" + result);
                if (result) {
                	DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(),
                			task.taskInfo.getTaskId(), task.taskInfo.getFileId(), task.taskInfo.getSize(),
                    				task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                    task.taskInfo.setFileName(destFile.getName());
                    // Only a successful move advances the queue through startNewTask. On failure
                    // the task is set to status 6 with error code and message, and nothing new is
                    // started.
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


}
