package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.baidu.pcs.BaiduPCSActionInfo;
import com.baidu.pcs.BaiduPCSClient;
import com.baidu.pcs.BaiduPCSStatusListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiDuPCS extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    private BaiduPCSClient mBaiduPCSClient = null;

    /**
     * The two lists are queues whose head is always the next group to run. Groups with netType 1
     * go in mOnlyWifiGroupsList, and all others go in mTaskInfoGroupsList.
     */
    private ArrayList<BaiDuPCSTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    private ArrayList<BaiDuPCSTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<BaiDuPCSTaskInfoGroup>();
    private BaiDuPCSIOTask mCurTask;

    /**
     * Both executors are single-threaded. Upload work runs one task at a time, and group database
     * work is serialized separately from it.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Carries the account message that createBaiduPcsTokens parses before each upload.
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

    private void executeUploadTask(final BaiDuPCSIOTask task) {
        final File file = new File(task.taskInfo.getSrcPath());
        String desPath;
        // Avoids a double slash when the target is the root, e.g. "/" with "x" gives "/x", while
        // "/docs" with "x" gives "/docs/x".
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

        // Fails with 104 when the source is missing or shorter than the progress already recorded.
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
        // Only one trailing '.' is removed, e.g. "/a." becomes "/a", but "/a.." becomes "/a.".
        if(desPath.endsWith(".")) {
            desPath = desPath.substring(0, desPath.lastIndexOf("."));
        }
        if (DBG) Log.d("BaiDuPCS.java", "after dest_Path:"+desPath);
        final String destPath = desPath;

        // A removed card is reported through sendOnTaskStateChanged, not as a task error, and the
        // group is still dropped.
        if(isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())){
            Log.e("BaiDuPCS.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // The status is set before the AsyncTask is queued, so listeners see the task as started
        // while it waits on mIOTaskExecutor.
        task.setStatus(1, true);
	
        task.uploadOperation = new AsyncTask<Void, Long, Boolean>(){
            private int     errorCode;
            private String  errorString;
            private boolean result = false;
            private long curProcess = 0;
            private long lastProcess = 0;

            protected Boolean doInBackground(Void... params)  {
                try {
                	String token = createBaiduPcsTokens(task.getGroupToken());
        		    if(token == null) {
        		    	errorCode = 4;
        		    	errorString = "TOKEN_IS_INVALIDATE";
        		        return result;
        		    }
                    // The client is a shared field that is replaced on every upload. Only one
                    // upload runs at a time because mIOTaskExecutor is single-threaded.
                    mBaiduPCSClient = getBaiduPCSClient();
                    mBaiduPCSClient.setAccessToken(token);
                    if (mBaiduPCSClient != null) {
                        if(task.taskInfo.isDirectory) {
                            // Every cloud path is placed under "/apps/asus". A directory task
                            // counts as done once makeDir returns without throwing.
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
                            // Shifting by 20 turns bytes into whole MiB, e.g. 2,147,483,648 >> 20
                            // = 2048. Both sides of the check below are truncated, so a file under
                            // 1 MiB counts as 0 MiB.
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
                                    // The client polls this. Returning false stops the transfer,
                                    // and the upload then reports failure.
                                    if(isCancelled()) {
                                        result = false;
                                        return false;
                                    }
                                    return true;
                                }
                            };

                            BaiduPCSActionInfo.PCSFileInfoResponse response;
                            if(file.length() < 256 * 1024) { // files under 256K are uploaded directly, larger ones are matched on the cloud first
                            	if(file.length() == 0) {
                            		// empty files are not uploaded
                            		return true;
                            	}
                                response = mBaiduPCSClient.uploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + destPath, listener);
                            } else {
                                response = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + destPath, listener);
                            }

                            // A nonzero errorCode means the upload failed. 31061 is handled below
                            // by storing the file under a new name.
                            BaiduPCSActionInfo.PCSSimplefiedResponse responseCode = response.status;
                            Log.d("BaiDuPCS.java", "11 responseCode.errorCode=" + responseCode.errorCode);
                            Log.d("BaiDuPCS.java", "11 responseCode.message=" + responseCode.message);
                            if (responseCode.errorCode != 0) {
                                // file exists on cloud.
                                if (responseCode.errorCode == 31061){
                                    if (DBG) Log.d("BaiDuPCS.java", "in executeUploadTask,file has existed on cloud,try to change name.");
                                    SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                    // Builds the retry name by putting the current time before the
                                    // last '.', e.g. "/docs/a.txt" at 14:05:09 becomes
                                    // "/docs/a_140509.txt". A path with no '.' makes substring
                                    // throw, and the catch below turns that into error 999.
                                    String newfilename = destPath.substring(0,destPath.lastIndexOf('.')) +"_"+ df.format(new Date()).replaceAll(":", "")+ destPath.substring(destPath.lastIndexOf('.'));
                                    if(DBG) Log.d("BaiDuPCS.java", "newfilename:/apps/asus" + newfilename);
                                    if(file.length() < 256 * 1024) {
                                        if(file.length() == 0) {
                                            return true;
                                        }
                                         responseCode = mBaiduPCSClient.uploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + newfilename, listener).status;
                                    } else {
                                         responseCode = mBaiduPCSClient.cloudMatchAndUploadFile(task.taskInfo.getSrcPath(), "/apps/asus" + newfilename, listener).status;
                                    }
                                    // A second 31061 on the renamed path is also treated as
                                    // success, so at most one rename is tried.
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
                // After any caught exception, result is still false, so onPostExecute takes the
                // failure branch with the error code set above.
                return result;
            }
            
            protected void onProgressUpdate(Long... values) { 
                // Progress that arrives after a cancel or pause is dropped, so the stored progress
                // stays where the task stopped.
                if(task.isCancel() || task.isPause()) return;            
                curProcess = values[0];
                task.taskInfo.progress = curProcess;
                // Progress is reported only after it advances by more than 1% of the total or more
                // than 512 KiB, whichever comes first. For 10 MB the 1% step (about 100 KB)
                // applies, and for 100 MB the 512 KiB step applies.
                if((curProcess - lastProcess > values[1] * 0.01) || (curProcess - lastProcess > 512*1024)) {
                    sendOnTaskProcess(task.taskInfo, values[1], curProcess);
                    lastProcess = curProcess;  
                }                    
            }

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
                // A cancelled or paused task gets no status change here, and no next task is
                // started from it.
                if(task.isCancel() || task.isPause()) return;

                // On success, progress is pushed to 100% before the status changes and the next
                // task of the group is started.
                if (result){
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    // The file id is always destPath, even when the 31061 retry stored the file
                    // under the timestamped name.
                    task.taskInfo.setFileId(destPath);
                    task.setStatus(5, true);
                    if(task.taskInfo.isDirectory()) updateDirectory(task,destPath);
                    startNewTask(task);
                }else{
                    // Results 0 and 2 drop the whole group and move on to the next one. Any other
                    // result only marks this task failed and leaves the queue untouched.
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
     * The account message must be a String holding JSON with an "ASUS_BAIDUPCS_TOKEN" key. A null
     * message, a non-String value, bad JSON, a missing key or a non-String value under the key all
     * yield null.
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
	 * Moves on to the next task of the same group. When the group has none left, the group is
	 * removed and the next group is started.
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
     * Takes the group out of the list matching its netType. The database cleanup runs on
     * mAddTaskExecutor, so it happens off the calling thread and in order with other work queued
     * there.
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
     * Drops the group from its list and the database, then starts the head of the lists. After a
     * netType 1 group, other netType 1 groups go first. Otherwise the general list goes first. If
     * the chosen task is paused, it becomes mCurTask but is not started. If both lists are empty,
     * mCurTask is cleared.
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
        // The running task is cancelled only when it belongs to the group being removed and that
        // group's current task is in error.
        if(mCurTask != null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()) {
            if (DBG) Log.d("BaiDuPCS.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        } 
        if (DBG) Log.d("BaiDuPCS.java", "mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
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
}
