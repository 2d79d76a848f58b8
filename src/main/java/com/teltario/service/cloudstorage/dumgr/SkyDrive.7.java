package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps SkyDrive transfer groups in two lists split by network type and runs at most one IO task
 * at a time. Database work goes through mAddTaskExecutor, so it runs one item after another in the
 * order it was submitted.
 */
public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * Task group that also carries the token it was created with.
     */
    final class SkyDriveTaskInfoGroup extends TaskInfoGroup
    {

        private String token = null;

        public SkyDriveTaskInfoGroup(Context context, String groupId, String token) {
            super(context, getCloudType(), groupId);
            this.token = token;

        }

        public String getToken() {
            return token;
        }
    }

    /**
     * Groups whose net type is not 1. The head of each list is the next group to run.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    /**
     * Groups whose net type is 1.
     */
    private ArrayList<SkyDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<SkyDriveTaskInfoGroup>();
    private SkyDriveIOTask mCurTask;
    /**
     * Both executors are single-threaded. Database writes run in submission order, and IO tasks
     * never overlap.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();


    /**
     * Takes the group out of its list at once but defers the database and task removal to
     * mAddTaskExecutor, so any database work queued earlier runs first. It neither touches
     * mCurTask nor starts another task.
     */
    private void removeGroup(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroup] start ------");
            Log.d("SkyDrive.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid()
                + ", group.getNetType():" + group.getNetType());

        }
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }
        else {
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
            Log.d("SkyDrive.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size()
                + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("SkyDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Removes a finished or failed group, then makes the head of a list the current task. Set the
     * task status before calling, because the cancel check below reads the current task's error
     * flag.
     */
    private void removeGroupAndStartNewOne(final SkyDriveTaskInfoGroup group) {
        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("SkyDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("SkyDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }

        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        }
        else {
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
            Log.d("SkyDrive.java", "group.currentTask().isError():" + group.currentTask().isError());
        }
        // The running task is cancelled only when it belongs to this group and its current task is
        // in error.
        if (mCurTask != null
                && mCurTask.getGroup().getUuid().equals(group.getUuid())
                && group.currentTask().isError()) {
            if(DBG){
                Log.d("SkyDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            }
            mCurTask.cancel();
        }


        if (DBG) {
            Log.d("SkyDrive.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size()
                + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        }
        // Prefer groups of the same network type, then fall back to the other list
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                // A paused task is still kept as mCurTask, so no other group is started in its
                // place.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            }
            else if (mTaskInfoGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                // Both lists are empty, so no task remains current.
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            }
            else if (mOnlyWifiGroupsList.size() > 0) {
                SkyDriveTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new SkyDriveIOTask(newGroup.getContext(), (SkyDriveTaskInfo) newGroup.currentTask());
                if(DBG){
                    Log.d("SkyDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                }
                if (DBG) {
                    Log.d("SkyDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                }

                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            }
            else {
                mCurTask = null;
            }
        }

        if (DBG) {
            Log.d("SkyDrive.java", "----- [removeGroupAndStartNewOne] end ------");
        }
    }
    /**
     * Creates the remote folder for a directory task, then points the folder's children at the new
     * folder id. The request runs on mIOTaskExecutor, and onPostExecute runs on the main thread.
     */
    private void updateDictionary(final SkyDriveIOTask task, final LiveConnectClient connectClient, final File file){
        // Status 1 is set before the request is queued, so it holds while the request waits on the
        // serial executor.
        task.setStatus(1, true);
        AsyncTask<Void, Void, String> newUploadTask = new AsyncTask<Void, Void, String>() {
            private int errorCode;
            private String errorString;

            @Override
            protected String doInBackground(Void... arg0) {

                try {
                        JSONObject body = new JSONObject();
                        body.put("name", file.getName());
                        // Posting a name to the destination path creates a folder there. For
                        // nested folders, this path is the id written into the child by the parent
                        // folder's own call below.
                        LiveOperation operation = connectClient.post(task.taskInfo.getDstPath(), body);
                        JSONObject result = operation.getResult();
                        if (DBG) {
                            Log.d("SkyDrive.java", "doInBackground result:" +result);
                        }
                        if (!result.has("error")) {
                            SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
                            return skyDriveObj.getId();
                        } else if (result.has("error")) {
                            if (DBG) {
                                Log.d("SkyDrive.java", "doInBackground " +operation.getResult().toString() );
                            }
                            JSONObject error = result.optJSONObject("error");
                            // Only one retry is made. For example, "Photos" retried at 14:05:09
                            // becomes "Photos_140509". If that name also clashes, the second error
                            // is reported and the task fails.
                            if(error.optString("code").equals("resource_already_exists")){
                                // Folder name clash: retry with a time suffix appended to the name
                                JSONObject body1 = new JSONObject();
                                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
                                String newfoldername = file.getName() + "_" + df.format(new Date()).replaceAll(":","");
                                if (DBG) {
                                    Log.d("SkyDrive.java", "newfoldername:" + newfoldername);
                                }
                                body1.put("name", newfoldername);
                                operation = connectClient.post(task.taskInfo.getDstPath(), body1);
                                result = operation.getResult();
                                if (DBG) {
                                    Log.d("SkyDrive.java", "result:" +result);
                                }
                                if (result.has("error")) {
                                    Log.e("SkyDrive.java", "doInBackground " +operation.getResult().toString() );
                                    error = result.optJSONObject("error");
                                    // If the error body has no "error" object, errorCode stays 0
                                    // and errorString stays null.
                                    if (null != error) {
                                        errorString = error.optString("message");
                                        String code = error.optString("code");
                                        Log.e("SkyDrive.java", "newUploadTask code:"+ code +" message:"+ errorString);
                                        errorCode = transformErrorCode(code);
                                    } else {
                                        Log.e("SkyDrive.java", "newUploadTask error == null");
                                    }

                                    return null;
                                }
                                SkyDriveFile skyDriveObj = SkyDriveFile.create(operation.getResult());
                                return skyDriveObj.getId();
                            } else{
                                errorString = error.optString("message");
                                String code = error.optString("code");
                                Log.e("SkyDrive.java", "newUploadTask else code:"+ code +" message:"+ errorString);
                                // A name rejected for its first or last characters maps to 6009
                                // instead of the general code mapping.
                                if(null != code && code.length() > 0
                                    && code.equals("request_parameter_invalid") && null!= errorString
                                    && errorString.length() >0 && errorString.contains("A folder name must not start or end with")){
                                    errorCode = 6009;
                                } else {
                                    errorCode = transformErrorCode(code);
                                }
                            }



                        }
                 } catch (LiveOperationException e) {
                    Log.e("SkyDrive.java", "newUploadTask LiveOperationException " + e.toString());
                    errorString = e.getMessage();
                    try {
                         // The exception message may hold the server's JSON error body. If it does
                         // not parse, the code becomes 999 and errorString keeps the raw message.
                         JSONObject jsonObject = new JSONObject(e.getMessage());
                            if (jsonObject.has("error")) {
                                JSONObject error = jsonObject.optJSONObject("error");
                                Log.e("SkyDrive.java", "newUploadTask error:"+ error);
                                if (null != error) {
                                    errorString = error.optString("message");
                                    String code = error.optString("code");
                                    Log.e("SkyDrive.java", "newUploadTask code:"+ code +" message:"+ errorString);
                                    errorCode = transformErrorCode(code);

                                } else {
                                    Log.e("SkyDrive.java", "newUploadTask error == null");
                                }
                          }

                    } catch (Exception e2) {
                        errorCode = 999;
                    }

                } catch (Exception e) {
                    errorCode = 999;
                    errorString = e.getMessage();
                    Log.e("SkyDrive.java", "newUploadTask Exception " + e.toString());
                }

                return null;
            }
            @Override
            protected void onPostExecute(final String result) {
                if (DBG) {
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute start ------");
                    Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("SkyDrive.java", "  status   = " + task.taskInfo.getStatus());
                    Log.d("SkyDrive.java", "  errorCode = " + errorCode);
                    Log.d("SkyDrive.java", "  errorString = " + errorString);
                    Log.d("SkyDrive.java", "  result = " + result);
                    Log.d("SkyDrive.java", "----- [updateDictionary] onPostExecute end ------");
                }

                // A null or empty id means the folder was not created.
                if(null != result && result.length() > 0){
                        task.taskInfo.setFileId(result);
                        task.setStatus(5, true);
                        if (DBG) {
                            Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath start ------");
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java", "  task.taskInfo.getSrcPath() = " + task.taskInfo.getSrcPath());
                        }
                        // Point the remaining children of this folder at the newly created remote folder id
                        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
                             final SkyDriveTaskInfo item = (SkyDriveTaskInfo) ((SkyDriveTaskInfo) task.getGroup().getChildAt(i));
                            if (DBG) {
                                Log.d("SkyDrive.java", "  "+i+"  item.getSrcPath()    = " + item.getSrcPath());
                            }
                            if (DBG) {
                                Log.d("SkyDrive.java", "  "+i+"  item.getParentPath() = " + item.getParentPath());
                            }

                             if (DBG) {
                                Log.d("SkyDrive.java", "  "+i+"  item.getParentPath() == task.taskInfo.getSrcPath() = " + item.getParentPath().equals(task.taskInfo.getSrcPath()));
                            }
                            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                                // The in-memory destination changes at once, and the stored copy
                                // follows later on mAddTaskExecutor.
                                item.setDstPath(result);
                                mAddTaskExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        updateTaskDstPath(item, result);
                                    }
                                });
                            }
                        }
                        if (DBG) {
                            Log.d("SkyDrive.java", "----- [updateDictionary] updateItemDstPath end ------");
                        }

                        // The next task starts only after every matching child has its new
                        // destination in memory.
                        startNewTask(task);
                } else {
                    // Codes 0 and 2 drop the whole group and move on to the next one. Any other
                    // value only marks the task failed with status 6 and leaves the group and
                    // mCurTask in place.
                    if (isRemovedByErrorCode(errorCode) == 0) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                        removeGroupAndStartNewOne(task.getGroup());
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }

        };
        // The serial executor keeps this request from overlapping other IO work.
        newUploadTask.executeOnExecutor(mIOTaskExecutor);
    }

    /**
     * Albums count as directories, so they are expanded and recreated like folders.
     */
    private boolean isSkyDriveDirectory(SkyDriveFile skyDriveFile) {
        return ("folder".equals(skyDriveFile.getType()) || "album".equals(skyDriveFile.getType()));
    }

    /**
     * Sends one metadata request for each selected id, then expands the folders. A failed request
     * aborts the whole expansion with an exception.
     */
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient , MsgObj.FileObj[] copyFileObj, SkyDriveTaskInfoGroup group)
        throws LiveOperationException, IOException, JSONException, IllegalArgumentException {
        ArrayList<SkyDriveTaskInfo> taskInfos = new ArrayList<SkyDriveTaskInfo>();
        ArrayList<SkyDriveFile> files = new ArrayList<SkyDriveFile>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) {
                Log.d("SkyDrive.java", "expandDownloadFiles fileObj.getFileId():" + fileObj.getFileId() +
                " fileObj.getFileName():" +fileObj.getFileName() );
            }
            LiveOperation operation = connectClient.get(fileObj.getFileId());
            final SkyDriveFile skyDriveFile = SkyDriveFile.create(operation.getResult());
            files.add(skyDriveFile);
        }
        // Top-level items get paths like "/Docs", and a file inside that folder becomes
        // "/Docs/a.txt".
        return expandDownloadFiles(connectClient, files, taskInfos, "", group);
    }

    // Recursively flattens the given files and folder contents into download task infos
    private ArrayList<SkyDriveTaskInfo> expandDownloadFiles(LiveConnectClient connectClient, ArrayList<SkyDriveFile> files, ArrayList<SkyDriveTaskInfo> taskInfos, String parentPath, SkyDriveTaskInfoGroup group) throws IOException, LiveOperationException, JSONException{
        // A null or empty list returns the accumulator unchanged.
        if (null != files && files.size() > 0) {
            for (SkyDriveFile file : files) {
                String path = parentPath + "/" + file.getName();
                final SkyDriveTaskInfo newTaskInfo = new SkyDriveTaskInfo(0,group);
                newTaskInfo.setLastModifidTime(file.getUpdatedTime());
                newTaskInfo.setFileName(file.getName());
                newTaskInfo.setFileId(file.getId());
                newTaskInfo.setDstPath(path);

                newTaskInfo.setDirectory(isSkyDriveDirectory(file));
                newTaskInfo.setSrcPath(file.getSource());
                newTaskInfo.setSize(file.getSize());

                // Each folder is added before its contents, so a folder's task always comes before
                // the tasks for its children. Every nested folder costs one more listing request
                // and one more level of recursion.
                taskInfos.add(newTaskInfo);
                if (isSkyDriveDirectory(file)) {
                    expandDownloadFiles(connectClient,
                            childList(connectClient, file.getId()), taskInfos, path,group);
                }
            }
        }
        return taskInfos;
    }


    private ArrayList<SkyDriveFile> childList(LiveConnectClient connectClient, String fileID) throws IOException, LiveOperationException, JSONException{
        ArrayList<SkyDriveFile> result = new ArrayList<SkyDriveFile>();
        // Lists the folder's direct children. A response without a "data" array yields an empty
        // list.
        LiveOperation operation = connectClient.get(fileID+"/files");
        JSONArray skyDriveObjectArray = operation.getResult().optJSONArray("data");
        if (skyDriveObjectArray != null) {
            for (int i = 0; i < skyDriveObjectArray.length(); i++) {
                SkyDriveFile skyDriveObj = SkyDriveFile.create(skyDriveObjectArray.optJSONObject(i));
                result.add(skyDriveObj);
            }
        }
        return result;
    }

    // Probes writability by creating a sub folder under the given path
    private boolean isFolderWritable(String fullPath){
        boolean flag = false;
        try{
            if(DBG){
                Log.d("SkyDrive.java", "download fullPath:" + fullPath);
            }
            String path = fullPath + java.io.File.separator + "jdoe";
            if(DBG){
                Log.d("SkyDrive.java", "download path:" + path);
            }
            java.io.File file = new java.io.File(path);
            // A probe folder created here is deleted after a successful check, while one that
            // already existed is left in place. If mkdirs fails, canWrite reports false and so
            // does the result.
            if (!file.exists()) {
                file.mkdirs();
                if (!file.canWrite()) {
                    Log.e("SkyDrive.java", "download file.canWrite():" + file.canWrite());
                } else {
                    Log.d("SkyDrive.java", "download file.canWrite()");
                    flag = true;
                    file.delete();
                }
            } else {
                if (!file.canWrite()) {
                    Log.e("SkyDrive.java", "download !file.canWrite()");
                } else {
                    flag = true;
                }
            }
        } catch(Exception e) {
            Log.e("SkyDrive.java", "download exception");
        }
        return flag;
    }

}
