package com.teltario.service.cloudstorage.dumgr;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.auCloud.AuCloudJsonUtil;
import com.teltario.service.cloudstorage.common.MsgObj;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cloud backend that queues upload and download groups in a general list and a Wi-Fi-only list.
 * mCurTask is the one task this class currently drives.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private AuCloudIOTask mCurTask;
    private DBProvider mDBProvider;

    private ArrayList<AuCloudTaskInfoGroup> mTaskInfoGroupsList;
    private ArrayList<AuCloudTaskInfoGroup> mOnlyWifiGroupsList;

    private ExecutorService mAddTaskExecutor;

    /**
     * A task group that also carries the access token for its requests.
     */
    final class AuCloudTaskInfoGroup extends TaskInfoGroup{
        private String token = null;
        public AuCloudTaskInfoGroup(Context context, String uuid, String token) {
            super(context,AuCloud.this.getCloudType(),uuid);
            this.token = token;
        }

        public String getToken(){
            return token;
        }
    }

    private void removeGroupAndStartNewOne(AuCloudTaskInfoGroup group){
        if(DBG){
            Log.d("AuCloud.java","----- [removeGroupAndStartNewOne] start ------");
            Log.d("AuCloud.java","  group.getId() = "+group.getUuid());
            Log.d("AuCloud.java","  group.getNetType() = "+group.getNetType());
            Log.d("AuCloud.java","----- [removeGroupAndStartNewOne] end ------");
        }
        // Net type 1 groups live in mOnlyWifiGroupsList and all others in mTaskInfoGroupsList.
        // Removal must use the same list, and it happens before the next group is picked so the
        // removed group can't be chosen again.
        if(group.getNetType() == 1){
            mOnlyWifiGroupsList.remove(group);
        }else{
            mTaskInfoGroupsList.remove(group);
        }
        // Database cleanup runs on mAddTaskExecutor, off the caller's thread. The group's own row
        // is removed before the resume rows that belong to it.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // remove the taskinfo which is group
                removeGroupFomeDbByUUID(group.getUuid());
                // remove all resume data that belong to this group
                removeTaskByGroupUUId(group.getUuid());
            }
        });

        // if mCurTask belongs to this group and the group's current task is in error, cancel it
        if(DBG) Log.d("AuCloud.java","group.currentTask().isError():"+group.currentTask().isError());
        // Cancel only when the running task belongs to the removed group (matched by uuid) and
        // that group's current task is in error. Either way mCurTask is replaced below.
        if ((mCurTask != null) && mCurTask.getGroup().getUuid().equals(group.getUuid())){
            if (group.currentTask().isError()){
                if(DBG) Log.d("AuCloud.java","removeGroupAndStartNewOne cancel mCurtask");
                mCurTask.cancel();
            }
        }

        if(DBG){
            Log.d("AuCloud.java","mTaskInfoGroupsList.size()="+mTaskInfoGroupsList.size()+", mOnlyWifiGroupsList.size()="+mOnlyWifiGroupsList.size());
        }

        // The next group comes from the head of the list matching the removed group's net type,
        // falling back to the other list. A Wi-Fi-only group is followed by the next Wi-Fi-only
        // group if there is one. When both lists are empty, mCurTask becomes null, so no task
        // counts as current.
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused task still becomes mCurTask but is not started.
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mTaskInfoGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else if (mOnlyWifiGroupsList.size() > 0) {
                AuCloudTaskInfoGroup newGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new AuCloudIOTask(newGroup.getContext(),(AuCloudTaskInfo)newGroup.currentTask());
                if (DBG)
                    Log.d("AuCloud.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if (DBG)
                    Log.d("AuCloud.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause()) {
                    executeTask(mCurTask, true);
                }
            } else {
                mCurTask = null;
            }
        }
        if(DBG){
            Log.d("AuCloud.java","----- [removeGroupAndStartNewOne] end ------");
        }
    }

    private void updateDirectory(AuCloudIOTask task,String fileId){
        if(DBG) Log.d("AuCloud.java", "updateDirectory fileId:"+fileId+" task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
        // Only tasks after the current progress index are scanned. Each one whose parent path
        // equals this task's source path gets fileId as both its destination path and its file id,
        // so later tasks target the new remote id.
        for ( int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++ ){
            final AuCloudTaskInfo item = (AuCloudTaskInfo)task.getGroup().getChildAt(i);
            if(DBG) Log.d("AuCloud.java", "item.taskInfo.getParentPath():"+item.getParentPath()+" getFileName:"+item.getFileName());
            if ( item.getParentPath().equals(task.taskInfo.getSrcPath()) ){
                final String fileIdTemp = fileId;
                if(DBG) Log.d("AuCloud.java", "updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // The in-memory task is updated at once. The matching resume row is written later
                // on the executor, so a resume only sees the new path after that write finishes.
                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskDstPath(item, fileIdTemp);
                    }
                });
            }
        }
    }

    /**
     * With no mDBProvider this does nothing. If no row matches the task id, the failure is only
     * logged and the in-memory value stays as set.
     */
    private void updateTaskDstPath(AuCloudTaskInfo item, String dstPath){
        if (mDBProvider != null) {
            String selection = "(task_id = ?)";
            final String[] selectionArgs = {item.getTaskId()};
            ContentValues values = new ContentValues();
            values.put("file_dst_path", dstPath);
            int d = mDBProvider.update("aucloud_resume_table", values, selection, selectionArgs);
            if (d == 0){
                Log.e("AuCloud.java", "updateTaskDstPath failed, filename = " + item.fileName + " dstPath = " + dstPath);
            }
        }
    }

    private void executeTask(AuCloudIOTask task,boolean isShowToast) {
        if (DBG) {
            Log.d("AuCloud.java", "----- [executeTask] start ------");
            Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
            Log.d("AuCloud.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("AuCloud.java", "  netType = " + task.getGroup().getNetType());
            Log.d("AuCloud.java", "----- [executeTask] end ------");
        }
        // Task type 1 goes to the upload path and type 0 to the download path; any other type is
        // ignored. A net type 1 group only starts on Wi-Fi; otherwise nothing runs, and a toast
        // appears only when isShowToast is true.
        if (task.taskInfo.getTaskType() == 1) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeUploadTask(task);
                } else if(isShowToast){
                   DownloadAndUploadManager.getInstance().showToast();
                }
            } else {
                executeUploadTask(task);
            }
        } else if (task.taskInfo.getTaskType() == 0) {
            if (task.getGroup().getNetType() == 1) {
                if (DownloadAndUploadManager.getInstance().isWifiConnected()) {
                    executeDownLoadTask(task);
                } else if(isShowToast){
                   DownloadAndUploadManager.getInstance().showToast();
                }
            } else {
                executeDownLoadTask(task);
            }
        }
    }

    /**
     * Pages of 100 are fetched until the first entry of a page has hasChild false. The collected
     * entries are then expanded recursively into task infos.
     */
    public ArrayList<AuCloudTaskInfo> expandFiles(String token, MsgObj.FileObj[] copyFileObj, String parentPath,
                                         AuCloudTaskInfoGroup group) throws Exception {
        if ( DBG )
            Log.d( "AuCloud.java", "expandFiles" );
        boolean hasNextPage;
        int pageNum = 1;
        ArrayList<MsgObj.FileObj> adds = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] returnFiles;
        for ( MsgObj.FileObj fileObj : copyFileObj ) {
            do{
                hasNextPage = false;
                returnFiles = getFileInfo(fileObj.getFileId(), token, 100, pageNum);
                if (returnFiles != null) {
                    for (MsgObj.FileObj obj : returnFiles) {
                        adds.add(obj);
                    }
                    // An empty page or a null result (any request error) ends paging for this
                    // file.
                    if(returnFiles.length>0)
                        hasNextPage = returnFiles[0].getHasChild();
                }
                if (DBG)
                    Log.d("AuCloud.java", "childList " + "hasNextPage =" + hasNextPage +
                            " pageNum:" + pageNum);
                pageNum++;
            }while(hasNextPage);
        }
        ArrayList<AuCloudTaskInfo> adds2 =
            expandFiles( token, adds, new ArrayList<AuCloudTaskInfo>(), parentPath, group );
        return adds2;
    }

    /**
     * Results build up in taskInfos depth first. Each entry is added before its children, so a
     * directory always comes before its contents. For example, parentPath "/a" and name "b.jpg"
     * give destPath "/a/b.jpg". A null or empty list only logs and returns taskInfos unchanged.
     */
    private ArrayList<AuCloudTaskInfo> expandFiles(String token,ArrayList<MsgObj.FileObj> files,
                                                ArrayList<AuCloudTaskInfo> taskInfos, String parentPath,
                                                AuCloudTaskInfoGroup group) throws Exception{
        if ( DBG )
            Log.d( "AuCloud.java", "ArrayList<BaiDuPCSTaskInfo> expandFiles" );
        if (files != null && files.size() > 0){
            if ( DBG )
                Log.d( "AuCloud.java", "files.size():"+files.size() );
            for (MsgObj.FileObj file : files) {
                final String destPath = parentPath + "/" + file.getFileName();
                if(DBG){
                    Log.d( "AuCloud.java", "fileInfo.getLastModified()=" + file.getLastModified() );
                    Log.d( "AuCloud.java", "fileInfo.getFileName()=" + file.getFileName() );
                    Log.d( "AuCloud.java", "fileInfo.getFileId()=" + file.getFileId() );
                    Log.d( "AuCloud.java", "destPath=" + destPath );
                    Log.d("AuCloud.java", "fileInfo.getIsDirectory()" + file.getIsDirectory() );
                    Log.d( "AuCloud.java", "fileInfo.getFileSize()=" + file.getFileSize() );
                }
                AuCloudTaskInfo newTaskInfo = new AuCloudTaskInfo(0, group);
                newTaskInfo.setLastModifidTime(""+file.getLastModified());
                newTaskInfo.setFileName(file.getFileName());
                newTaskInfo.setFileId(file.getFileId());
                newTaskInfo.setDstPath(destPath);
                newTaskInfo.setDirectory(file.getIsDirectory());
                // The source path holds the remote file id, not a path. updateDirectory matches
                // children's parent paths against this value.
                newTaskInfo.setSrcPath(file.getFileId());
                newTaskInfo.setSize( (long)file.getFileSize() );
                taskInfos.add(newTaskInfo);

                // Children of a directory come from childList and are appended into the same
                // taskInfos list, one level deeper in destPath.
                if (file.getIsDirectory()) {
                    expandFiles(token, childList(file.getFileId(),token), taskInfos, destPath, group);
                }

            }
        }else{
            Log.e( "AuCloud.java", "files == null || && files.size() = 0" );
        }
        return taskInfos;
    }

    /**
     * Lists one directory 100 entries per page, stopping when a page is null, empty, or its first
     * entry has hasChild false. IOException from the listing call propagates to the caller.
     */
    private ArrayList<MsgObj.FileObj> childList(String fileID, String accessToken) throws IOException {

        if (DBG)
            Log.d("AuCloud.java", "childList " + "fileID =" + fileID);
        boolean hasNextPage;
        int pageNum = 1;
        ArrayList<MsgObj.FileObj> fileObjs = new ArrayList<MsgObj.FileObj>();
        MsgObj.FileObj[] returnFiles;
        do{
            hasNextPage = false;
            returnFiles = getMediaListInAlbum(fileID, accessToken, 100, pageNum);
            if (returnFiles != null) {
                for (MsgObj.FileObj fileObj : returnFiles) {
                    fileObjs.add(fileObj);
                }
                if(returnFiles.length>0)
                    hasNextPage = returnFiles[0].getHasChild();
            }
            if (DBG)
                Log.d("AuCloud.java", "childList " + "hasNextPage =" + hasNextPage +
                        " pageNum:" + pageNum);
            pageNum++;
        }while(hasNextPage);
        return fileObjs;
    }

    /**
     * Returns null on a non-200 status, a null body, a stat other than "ok", a null media list, or
     * any exception. Otherwise it returns totalSize entries, each marked non-directory with size
     * 0.
     */
    public MsgObj.FileObj[] getFileInfo(final String mediaId, final String accessToken,final int numPerPage, final int curPage) {

        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo");
        }

        MsgObj.FileObj returnFiles[] = null;
        HttpResponse resp = null;
        InputStream inputStream = null;
        String uri = "https://au-cloud-api.auone.jp"
                + "/v1/service?method=auone.photoapi.media.getInfo&format=json&media_id="
                + mediaId;
        if (DBG) {
            Log.d("AuCloud.java", "getFileInfo uri:" + uri);
        }
        HttpHelper httpHelper = new HttpHelper();
        try {
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Connection", "close");
            headers.put("Content-Type", "text/plain");
            headers.put("Authorization", "Bearer " + accessToken);
            resp = httpHelper.doGet(uri, headers);
            // Only status 200 is read; every other status logs and returns null.
            if (resp.getStatusLine().getStatusCode() == 200) {
                inputStream = resp.getEntity().getContent();
                if (inputStream != null) {
                    StringBuffer out = new StringBuffer();
                    byte[] buffer = new byte[4096];
                    int readSize = -1;
                    while ((readSize = inputStream.read(buffer)) != -1) {
                        out.append(new String(buffer, 0, readSize));
                    }
                    String temp = out.toString();
                    if (DBG) {
                        Log.d( "AuCloud.java", "getFileInfo temp: " + temp );
                    }
                    JSONObject auCloudJsonObject = new JSONObject(temp);
                    AuCloudJsonUtil auCloudObject = AuCloudJsonUtil.create(auCloudJsonObject);
                    String stat = auCloudObject.getStat();
                    if (DBG) {
                        Log.d( "AuCloud.java", "getFileInfo stat:" + stat );
                    }

                    if ( stat.equals( "ok" ) ){
                        AuCloudJsonUtil.Response auResponse = auCloudObject.getResponse();
                        int totalSize = auResponse.getMediaListCount();
                        if(DBG) Log.d("AuCloud.java", "getFileInfo totalSize:"+totalSize);
                        AuCloudJsonUtil.MediaFile[] mediaFiles = auResponse.getMediaList();

                        // The array is sized by the reported count, and entries are read from
                        // mediaFiles by the same index. If the count exceeds the list length, the
                        // resulting exception is caught below and the whole call returns null.
                        returnFiles = new MsgObj.FileObj[totalSize];
                        if ( mediaFiles != null ){
                            for ( int i = 0; i < totalSize; i++ ){
                                String fileName = mediaFiles[i].getMediaTitle();
                                String fileId = mediaFiles[i].getMediaId();
                                boolean isDirectory = false;
                                long fileSize = 0;
                                long modifyTime = 0;
                                // Times are parsed as "yyyy-MM-dd HH:mm:ss" in the device's
                                // default time zone. A null or unparseable value leaves the time
                                // at 0.
                                SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                String modifyTimeString = mediaFiles[i].getMediaUpdateTime();
                                try {
                                    modifyTime = sdf.parse(modifyTimeString).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                long createTime = 0;
                                String createTimeString = mediaFiles[i].getMediaCreateTime();
                                try {
                                    createTime = sdf.parse(createTimeString).getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // isDirectory is always false here, so the permission string is
                                // always "-WR".
                                returnFiles[i] = new MsgObj.FileObj(fileName, "",
                                        isDirectory, fileSize, modifyTime,
                                        isDirectory ? "DWR" : "-WR", false);
                                returnFiles[i].setFileId(fileId);
                                returnFiles[i].setCreateTime(createTime);
                                // the hasChild flag carries the response's next-page state
                                boolean hasNextPage = false;
                                // Every entry gets the same flag from the response, which is why
                                // callers check only index 0.
                                if(auResponse.getHasNextPage()==1){
                                    hasNextPage = true;
                                }
                                returnFiles[i].setHasChild(
                                        hasNextPage );
                                if ( DBG ) {
                                    Log.d( "AuCloud.java", "file name: " + fileName + "; fileId: " + fileId + "; mediaId: " +
                                            mediaId + "; isDirectory: "
                                            + isDirectory + "; create time: "
                                            + returnFiles[i].getCreateTime() + "; modify time: " + modifyTimeString
                                            + "; fileSize: " + returnFiles[i].getFileSize() +
                                            "; hasNextpage:"+hasNextPage);
                                }
                            }
                        } else {
                            // A successful stat with no media list still yields null, not an empty
                            // array.
                            returnFiles = null;
                        }
                    }else{
                        int errCode = auCloudObject.getErrorCode();
                        String errMsg = auCloudObject.getErrorMessage();
                        if ( DBG ) {
                            Log.d( "AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, error code: " +
                                    errCode + "; error message: " + errMsg );
                        }
                    }
                }
                else {
                    Log.e( "AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, response is null" );
                }
            } else {
                int statusCode = resp.getStatusLine().getStatusCode();
                Log.e( "AuCloud.java", "getFileInfo: " + mediaId + " ERROR!!, http response error code: " +
                        statusCode );
            }
        } catch(JSONException e){
            returnFiles = null;
            Log.e( "AuCloud.java", "JSONException getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage() );
        }catch (IOException ie) {
            returnFiles = null;
            Log.e( "AuCloud.java", "IOException getFileInfo: " + mediaId + " ERROR!!, " + ie.getMessage() );
        } catch (Exception e) {
            returnFiles = null;
            Log.e( "AuCloud.java", "Exception getFileInfo: " + mediaId + " ERROR!!, " + e.getMessage() );
        } finally {
            // The helper is shut down and the stream closed on every path. A failure while closing
            // is ignored.
            httpHelper.shutDown();
            if ( inputStream != null ){
                try{
                    inputStream.close();
                }catch (IOException e){

                }
            }

        }
        return returnFiles;
    }

}
