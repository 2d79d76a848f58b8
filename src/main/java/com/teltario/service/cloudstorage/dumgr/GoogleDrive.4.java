package com.teltario.service.cloudstorage.dumgr;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private DBProvider mDBProvider;
    /**
     * A single thread means updates to the resume table never overlap and are applied in the order
     * they were queued.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();

    /**
     * Holds the token for one account's group of tasks. The cloud type comes from the enclosing
     * GoogleDrive instance.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup {

        private String token = null;

        public GoogleDriveTaskInfoGroup(Context context, String account, String token) {
            super(context, GoogleDrive.this.getCloudType(), account);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    private void updateDirectory(final GoogleDriveIOTask task, final String fileId) {

        if (DBG) Log.d("GoogleDrive.java", "updateDirectory fileId:"+fileId+" task.taskInfo.getSrcPath():"+task.taskInfo.getSrcPath());
        // Only entries after the group's current progress index are scanned. Every one whose
        // parent path equals this folder's source path gets the given fileId as both its
        // destination path and its file id.
        for (int i = task.taskInfo.getGroup().getProgressIndex() + 1; i < task.getGroup().getCount(); i++) {
            final GoogleDriveTaskInfo item = (GoogleDriveTaskInfo) task.getGroup().getChildAt(i);
            if (DBG) Log.d("GoogleDrive.java", "item.taskInfo.getParentPath():"+item.getParentPath()+" getFileName:"+item.getFileName());
            if (item.getParentPath().equals(task.taskInfo.getSrcPath())) {
                if (DBG) Log.d("GoogleDrive.java", "updateDirectory  task.taskInfo.getFileName():"+task.taskInfo.getFileName());
                item.setDstPath(fileId);
                item.setFileId(fileId);
                // Database writes go to the single-thread executor, so they run off the caller's
                // thread and one at a time, in submission order.
                mAddTaskExecutor.execute(new Runnable() {
                    public void run() {
                        updateTaskDstPath(item, fileId);
                    }
                });
            }
        }
    }

    private void updateTaskDstPath(GoogleDriveTaskInfo item, String dstPath) {
        // Without a provider nothing is written. If no row matches the task id, the failure is
        // only logged.
        if (mDBProvider != null) {
            String whereClause = "(task_id = ?)";
            String[] whereArgs = new String[] {
                item.getTaskId()
            };
            ContentValues cv = new ContentValues();
            cv.put("file_dst_path", dstPath);

            int result = mDBProvider.update("googledrive_resume_table", cv, whereClause, whereArgs);
            if (result == 0) {
                Log.e("GoogleDrive.java", "updateTaskDstPath failed, filename = " + item.fileName +
                            " dstPath = " + dstPath);
            }
        }
    }

    private void executeTask(GoogleDriveIOTask task, boolean isShowToast) {

        if (DBG) {
            Log.d("GoogleDrive.java", "----- [executeTask] start ------");
            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.d("GoogleDrive.java", "  TaskType = " + task.taskInfo.getTaskType());
            Log.d("GoogleDrive.java", "  netType = " + task.getGroup().getNetType());
            Log.d("GoogleDrive.java", "----- [executeTask] end ------");
        }
        // Task types other than 0 and 1 do nothing. Any exception raised while starting the task
        // is caught and dropped here.
        try {
            // task type 1 is upload, 0 is download; net type 1 requires Wi-Fi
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
                // When the group requires Wi-Fi and none is connected, the task is not started. A
                // toast is shown only if isShowToast is set.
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
        } catch (Exception e) {

        }
    }

    /**
     * A folder is recognised solely by the Drive folder MIME type.
     */
    private boolean isGoogleDirectory(com.google.api.services.drive.model.File file) {
        return "application/vnd.google-apps.folder".equals(file.getMimeType());
    }

    public ArrayList<GoogleDriveTaskInfo> expandFiles(final Drive drive, final MsgObj.FileObj[] copyFileObj,
            final String parentPath, final GoogleDriveTaskInfoGroup group) throws Exception {

        ArrayList<GoogleDriveTaskInfo> taskInfos = new ArrayList<GoogleDriveTaskInfo>();
        ArrayList<com.google.api.services.drive.model.File> files = new ArrayList<com.google.api.services.drive.model.File>();
        for (MsgObj.FileObj fileObj : copyFileObj) {
            if (DBG) Log.d("GoogleDrive.java", "expandFiles  fileObj.getFileId():"+fileObj.getFileId());
            com.google.api.services.drive.model.File file = null;
            try {
                Drive.Files.Get myGet = drive.files().get(fileObj.getFileId());
                if (DBG) Log.d("GoogleDrive.java", "expandFiles myGet");
                file = myGet.execute();
                Log.d("GoogleDrive.java", "expandFiles file");
            } catch (UserRecoverableAuthIOException urae) {
                Log.e("GoogleDrive.java", "expandFiles UserRecoverableAuthIOException");
            } catch (GoogleJsonResponseException gre) {
                GoogleJsonError error = gre.getDetails();
                int errCode = error.getCode();
                String errMsgString = error.getMessage();
                Log.e("GoogleDrive.java", "expandFiles GoogleJsonResponseException, errCode: "+errCode+"; errMsg: "+errMsgString);
            } catch (HttpResponseException hre) {
                int errCode = hre.getStatusCode();
                String errMsgString = hre.getMessage();
                Log.e("GoogleDrive.java", "expandFiles HttpResponseException, errCode: "+errCode+"; errMsg: "+errMsgString);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("GoogleDrive.java", "expandFiles IOException");
            } catch (Exception e) {
               e.printStackTrace();
               Log.e("GoogleDrive.java", "expandFiles Exception");
            }

            // A failed lookup is only logged. The entry is still added, holding null.
            files.add(file);
        }
        return expandFiles(drive, files, taskInfos, parentPath, group);
    }

    private ArrayList<GoogleDriveTaskInfo> expandFiles(final Drive drive,
            final ArrayList<com.google.api.services.drive.model.File> files, final ArrayList<GoogleDriveTaskInfo> taskInfos,
            final String parentPath, final GoogleDriveTaskInfoGroup group) throws Exception {
        if (files != null && files.size() > 0) {

            if (DBG) Log.d("GoogleDrive.java", "files.size():"+files.size());
            for (com.google.api.services.drive.model.File file : files) {
                // Titles are joined straight into a local path below, so any title with a ".."
                // segment is skipped along with its whole subtree.
                if (containsParentReference(file.getTitle())) {
                    Log.e("GoogleDrive.java", "expandFiles skip file with invalid title, id:" + file.getId());
                    continue;
                }
                // For example, parent "/sdcard/x" and title "a.txt" give "/sdcard/x/a.txt".
                String path = parentPath + "/" + file.getTitle();
                String downloaderUrl = file.getDownloadUrl();

                // Google Docs files have no download URL; use the first export link instead
                if (file.getDownloadUrl() == null && file.getExportLinks() != null) {
                    downloaderUrl = file.getExportLinks().entrySet().iterator().next().getValue();
                    if (DBG) Log.d("GoogleDrive.java", "jdoe mime : "+file.getExportLinks().entrySet().iterator().next().getKey());
                }


                // Type 0 is the download type, as tested in executeTask.
                GoogleDriveTaskInfo newTaskInfo = new GoogleDriveTaskInfo(0, group);
                // The modified date is stored as a string of its millisecond value.
                newTaskInfo.setLastModifidTime(""+file.getModifiedDate().getValue());
                newTaskInfo.setFileName(file.getTitle());
                newTaskInfo.setFileId(file.getId());
                newTaskInfo.setDstPath(path);
                newTaskInfo.setDirectory(isGoogleDirectory(file));
                newTaskInfo.setSrcPath(downloaderUrl);
                // Size is set only for non-folders. A missing size is recorded as 0.
                if (!isGoogleDirectory(file))
                    newTaskInfo.setSize(file.getFileSize() == null ? 0 : file.getFileSize());
                if (DBG) Log.d("GoogleDrive.java", "file.getId():"+file.getId()+" file.getTitle():"+file.getTitle()+" srcpath:"
                        +downloaderUrl+" isdir:"+(isGoogleDirectory(file)));
                if (DBG) Log.d("GoogleDrive.java", "file.getModifiedDate().getValue(): despath:"+path);
                taskInfos.add(newTaskInfo);

                // Recursion is depth-first and pre-order: a folder's task is added before any of
                // its children, so a folder always precedes its contents in the list.
                // updateDirectory relies on this when it scans only the entries after the current
                // one.
                if (isGoogleDirectory(file)) {
                    expandFiles(drive, childList(drive, file.getId()), taskInfos, path, group);
                }
            }
        } else {
            Log.e("GoogleDrive.java", "files == null || && files.size() = 0");
        }

        return taskInfos;
    }

    private static boolean containsParentReference(String title) {
        if (title == null) {
            return false;
        }
        // Splits on both '/' and '\' and matches only a whole ".." segment. For example, "a/../b"
        // and ".." return true, but "..foo" and "a..b" return false. A null title returns false.
        for (String part : title.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    private ArrayList<com.google.api.services.drive.model.File> childList(Drive drive,
            final String fileID) throws IOException {

        if (DBG) Log.d("GoogleDrive.java", "childList fileID="+fileID);
        ArrayList<com.google.api.services.drive.model.File> result = new ArrayList<com.google.api.services.drive.model.File>();
        // Trashed children are excluded. The id is placed inside single quotes in the Drive query
        // string.
        String query = "trashed = false and '" + fileID + "' in parents";
        com.google.api.services.drive.Drive.Files.List request = drive.files().list().setQ(query);
        request.setMaxResults(200);

        // page through the children until no next page token is returned
        do {
            FileList fileList = request.execute();
            if (fileList == null || fileList.getItems() == null) {
                if (DBG) Log.d("GoogleDrive.java", " get null and break");
                break;
            }

            if (DBG) Log.d("GoogleDrive.java", "childList children size ="
                    + fileList.getItems().size());

            result.addAll(fileList.getItems());
            for (com.google.api.services.drive.model.File children:fileList.getItems()) {
                if (children != null) {

                    if (DBG) Log.d("GoogleDrive.java", "   children.getItems() file name ="
                            + children.getTitle());
                }
            }
            String strNextPageToken = fileList.getNextPageToken();
            if (DBG) Log.d("GoogleDrive.java", "fileList.getNextPageToken() != null is "
                    + (strNextPageToken != null));
            if ((strNextPageToken == null) || (strNextPageToken.length() <= 0)) {
                break;
            }
            request.setPageToken(strNextPageToken);
        } while (true);
        return result;
    }

    private boolean isFolderWritable(String fullPath) {
        String path;
        boolean flag = false;

        try {
            if (DBG) Log.d("GoogleDrive.java", "download fullPath:"+fullPath);
            // A probe directory is created under fullPath, checked for writability and deleted
            // again. If it already exists, it is only checked and left in place. Any exception
            // gives false.
            path = fullPath + File.separator + "jdoe";
            if (DBG) Log.d("GoogleDrive.java", "download path:"+path);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
                if (file.canWrite()) {
                    if (DBG) Log.d("GoogleDrive.java", "download file.canWrite()");
                    file.delete();
                } else {
                    if (DBG) Log.d("GoogleDrive.java", "download file.canWrite():"+file.canWrite());
                    return flag;
                }
            } else if(!file.canWrite()){
                if (DBG) Log.d("GoogleDrive.java", "download !file.canWrite()");
                return flag;
            }
            flag = true;
        }catch (Exception e)
        {
            Log.e("GoogleDrive.java", "download exception");
            flag = false;
        }
        return flag;
    }

    private int getErrMsg(GoogleJsonResponseException e){
        int errMsgWhat = 999;
        if (e != null) {
            GoogleJsonError error = e.getDetails();
            if (error != null) {
                int errCode = error.getCode();
                Log.d("GoogleDrive.java", "getErrMsg error.getCode()="+errCode);
                // map HTTP status codes to internal error codes
                switch (errCode) {
                    case 401:
                        errMsgWhat = 2;
                        break;
                    case 403:
                        errMsgWhat = 209;
                        break;
                    case 404:
                        errMsgWhat = 201;
                        break;
                    case 400:
                        errMsgWhat = 5;
                        break;
                    default:
                        errMsgWhat = 999;
                        break;
                }
            }
        }
        return errMsgWhat;
    }

    private int isRemovedByErrorCode(int errorCode){
        Log.d("GoogleDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
        int result = 1;
        // Returns 2 for code 2, 0 for the listed codes and 1 for anything else. Through getErrMsg,
        // a 401 gives 2, a 400, 403 or 404 gives 0, and 999 gives 1.
        switch (errorCode) {
            case 2:
                result = 2;
                break;

            case 3:
            case 5:
            case 201:
            case 202:
            case 203:
            case 209:
                result = 0;
                break;

            default:
                result = 1;
                break;
        }
        return result;
    }
}
