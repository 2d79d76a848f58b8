package com.teltario.service.cloudstorage.dumgr;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.googleDrive.GoogleFileUtility;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Uploads local files to Google Drive one task at a time, taking groups from two queues split by
 * network type.
 */
public class GoogleDrive extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;

    private GoogleDriveIOTask mCurTask;
    private ArrayList<GoogleDriveTaskInfoGroup> mTaskInfoGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    private ArrayList<GoogleDriveTaskInfoGroup> mOnlyWifiGroupsList = new ArrayList<GoogleDriveTaskInfoGroup>();
    /**
     * Group bookkeeping and database removal run on this single thread, in submission order.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * Uploads run on their own single thread, so at most one transfer is in progress at a time.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();


    /**
     * A queue of tasks that share one account token and one network type.
     */
    final class GoogleDriveTaskInfoGroup extends TaskInfoGroup{
        private String token =null;
        public GoogleDriveTaskInfoGroup(Context _context, String _uuid, String token) {
            super(_context, GoogleDrive.this.getCloudType(), _uuid);
            this.token = token;

        }
        public String getToken() {
            return token;
        }
    }



    /**
     * Checks the source, then queues one background upload for a file or folder. The outcome
     * decides whether the group continues, retries or is dropped.
     */
    private void executeUploadTask(final GoogleDriveIOTask task){

        final java.io.File file = new java.io.File(task.taskInfo.getSrcPath());
        final String desPath = task.taskInfo.getDstPath();

        if(DBG) Log.d("GoogleDrive.java", "executeUploadTask desPath:" + desPath + ", getSrcPath:"+task.taskInfo.getSrcPath() + ", filename:" + task.taskInfo.getFileName());
        // Preconditions: the destination folder id is non-empty, the source exists, and the local
        // file is not shorter than the recorded progress, since a resume would otherwise skip past
        // its end. On failure the whole group is dropped, not just this task.
        if(desPath == null || desPath.length() == 0 || file == null || file.exists() == false || file.length() < task.taskInfo.progress){
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("GoogleDrive.java", "  desPath= " + desPath);
            Log.e("GoogleDrive.java", "  file.exists() = " + file.exists());
            Log.e("GoogleDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }
        else {
            // A removed card only reports the state change and drops the group. The task's error
            // code and status are left untouched.
            if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath()) ) {
                Log.e("GoogleDrive.java", "executeUploadTask, external sdcard is Removed!");
                sendOnTaskStateChanged(task.taskInfo, 2);
                removeGroupAndStartNewOne(task.getGroup());
                return;
            } else {
                // The status is set before the background work is queued, so it changes even while
                // an earlier upload still occupies the executor.
                task.setStatus(1, true);
                task.uploadOperation = new AsyncTask<Void, Long, Boolean>() {
                    private volatile int errorCode;
                    private volatile String errorString;
                    String copyArgument = "0";
                    // The group token is used as the account name for the Drive service.
                    Account mAccount = new Account(task.getGroupToken(), "com.google");
                    private volatile String folderId;
                    private long curProcess = 0;
                    private long lastProcess = 0;
                    @Override
                    protected Boolean doInBackground(Void... params) {

                        boolean success = false;
                        double copySize = 0;

                        ArrayList<File> deleteFolders = new ArrayList<File>();
                        try {
                            Drive service = createGoogleDriveDevice(task.context, mAccount.name);
                                if (service != null) {
                                    About about = service.about().get().execute();
                                    long quota = about.getQuotaBytesTotal();
                                    long used = about.getQuotaBytesUsed();
                                    if(DBG) Log.d("GoogleDrive.java", "quota:" + quota + " used:" + used);


                                        // Only the bytes still to send are checked against free
                                        // space. For example, size 10 MB with 4 MB already
                                        // uploaded needs 6 MB free.
                                        if ((task.taskInfo.size - task.taskInfo.progress) > (quota - used)) {
                                            Log.e("GoogleDrive.java", "executeUploadTask resume insufficient storage");
                                            errorCode = 3;
                                            errorString = "insufficient storage";
                                            return Boolean.valueOf(success);
                                        }
                                    String mimeType;
                                    // Directories are created as Drive folders with a
                                    // metadata-only insert. The new id is later passed to
                                    // updateDirectory.
                                    if (file.isDirectory()) {
                                        mimeType = "application/vnd.google-apps.folder";
                                    } else {
                                        mimeType = FileUtility.getMimeType(file);
                                    }
                                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                                    body.setTitle(file.getName());

                                    if(DBG) Log.d("GoogleDrive.java", "mimeType:" + mimeType + " Name: " + file.getName() + " desPath:" + desPath);
                                    body.setParents(Arrays.asList(new ParentReference().setId(desPath)));
                                    if (file.isDirectory()) {
                                        if(DBG) Log.d("GoogleDrive.java", "file is directory: " + file.getName());
                                        body.setMimeType(mimeType);

                                        com.google.api.services.drive.model.File insertFile = null;
                                        Exception ex = null;
                                        try {
                                            insertFile = service.files().insert(body).execute();
                                        } catch (Exception e) {
                                            ex = e;
                                        }
                                        if ((insertFile == null) || (ex != null)) {
                                            Log.e("GoogleDrive.java", "uploadOperation - insert folder error: " + file.getPath());
                                            throw ex;
                                        }
                                        if(DBG) Log.d("GoogleDrive.java", "insertFile isdir: " + GoogleFileUtility.isGoogleDirectory(insertFile) + " insertFile.getId():" + insertFile.getId());
                                        folderId = insertFile.getId();
                                        deleteFolders.add(file);

                                    }  else if (task.taskInfo.size == 0){
                                        if(DBG) Log.d("GoogleDrive.java", "task.taskInfo.size == 0 file: " + file.getName());
                                        body.setMimeType(mimeType);
                                        body.setFileSize(file.length());
                                        try{
                                            com.google.api.services.drive.model.File insertFile = service.files().insert(body).execute();
                                            if(insertFile!=null){
                                                if(DBG) Log.d("GoogleDrive.java", "insertFile insertFile.getId():" + insertFile.getId());
                                                folderId = insertFile.getId();
                                                deleteFolders.add(file);
                                            }
                                        }catch(Exception e){
                                            Log.e("GoogleDrive.java", "task.taskInfo.size == 0 exception");
                                            throw new Exception("uploadOperation - insert folder error: " + file.getPath());
                                        }
                                    } else {
                                        if(DBG) Log.d("GoogleDrive.java", "task.taskInfo.progress == " + task.taskInfo.progress + "file: " + file.getName());
                                        BufferedInputStream stream = null;
                                        stream = new BufferedInputStream(new FileInputStream(file));
                                        // resume from the bytes already uploaded
                                        if (task.taskInfo.progress > 0L)
                                            stream.skip(task.taskInfo.progress);
                                        InputStreamContent mediaContent = new InputStreamContent(mimeType, stream);
                                        // The length stays the full file size even when the stream
                                        // has been skipped forward; the uploader learns the offset
                                        // from the received-byte count set below.
                                        mediaContent.setLength(file.length());
                                        Drive.Files.Insert insert = service.files().insert(body, mediaContent);
                                        MediaHttpUploader uploader = insert.getMediaHttpUploader();
                                        // The resumable session URL saved by an earlier attempt is
                                        // reused, together with the byte count already on the
                                        // server, so a retry continues the same upload instead of
                                        // starting a new file.
                                        uploader.setResumableUploadUrl(task.taskInfo.uploadUrl);
                                        uploader.setTotalBytesServerReceived(task.taskInfo.progress);
                                        uploader.setProgressListener(new MediaHttpUploaderProgressListener(){

                                            @Override
                                            public void progressChanged(MediaHttpUploader uploader) throws IOException {
                                                 switch (uploader.getUploadState()) {
                                                     case INITIATION_STARTED:
                                                         if(DBG) Log.d("GoogleDrive.java", "Initiation has started!");
                                                         break;
                                                     case INITIATION_COMPLETE:
                                                         if(DBG) Log.d("GoogleDrive.java", "Initiation is complete!");
                                                         break;
                                                     case MEDIA_IN_PROGRESS:
                                                         long curProcess = uploader.getNumBytesUploaded();
                                                         publishProgress(new Long[]{
                                                                 Long.valueOf(curProcess),
                                                                 Long.valueOf(task.taskInfo.size)});

                                                         // Cancellation is only noticed here, between chunks.
                                                         // Progress is saved before the IOException is
                                                         // thrown, so a later resume starts from this offset.
                                                         if (isCancelled()) {
                                                             task.taskInfo.progress = curProcess;
                                                             updateTaskStatus(task, task.taskInfo.getStatus());
                                                             throw new IOException("cancelled");
                                                         }
                                                        break;
                                                     case MEDIA_COMPLETE:
                                                         if(DBG) Log.d("GoogleDrive.java", "Upload is complete!");
                                                         break;
                                                     case NOT_STARTED:
                                                         if(DBG) Log.d("GoogleDrive.java", "Upload is not started!");
                                                         break;

                                                     case UPLOAD_URL_GENERATED:
                                                         // The session URL is stored on the task info so a
                                                         // later resume can hand it back to the uploader.
                                                         task.taskInfo.uploadUrl = uploader.getResumableUploadUrl();
                                                         if(DBG) Log.d("GoogleDrive.java", "UPLOAD_URL_GENERATED url = " + task.taskInfo.uploadUrl);
                                                         break;
                                                 }
                                            }
                                        });
                                        // Chunks are 1 MiB, a multiple of the 256 KiB minimum
                                        // MediaHttpUploader accepts. Progress callbacks, and so
                                        // cancellation checks, happen at most once per chunk.
                                        uploader.setChunkSize(1048576);
                                        com.google.api.services.drive.model.File insertFile = insert.execute();
                                        copySize = copySize + file.length();
                                        folderId = insertFile.getId();
                                        if(DBG) Log.d("GoogleDrive.java", "folderId:" + folderId);
                                        // When copyArgument is "1" the local source is deleted
                                        // after upload. A failed delete fails the task even though
                                        // the upload finished.
                                        if ("1".equals(copyArgument) && !file.delete()) {
                                            throw new Exception("copyFilesToRemote - delete local file error: " + file.getPath());
                                        }
                                    }
                                    int i;
                                    if ("1".equals(copyArgument)) {
                                        // Entries are deleted from last added to first.
                                        for (i = deleteFolders.size() - 1; i >= 0; i--) {
                                            if (deleteFolders.get(i).exists() && !deleteFolders.get(i).delete()) {
                                                throw new Exception("copyFilesToRemote - delete local folder error: " + ((File) deleteFolders.get(i)).getPath());
                                            }
                                        }
                                    }
                                }
                           success = true;
                        } catch (UserRecoverableAuthIOException userAuthException) {
                            // This catch must stay ahead of the IOException catch, because
                            // UserRecoverableAuthIOException is a subclass of IOException and
                            // would otherwise be swallowed there.
                            Log.e("GoogleDrive.java", userAuthException.toString());
                            errorCode = 2;
                            errorString = userAuthException.getMessage();
                        } catch (GoogleAuthException googleAuthException) {
                            Log.e("GoogleDrive.java", googleAuthException.toString());
                            errorCode = 2;
                            errorString = googleAuthException.getMessage();
                        } catch (GoogleJsonResponseException e) {
                            // GoogleJsonResponseException is also an IOException, so it must be
                            // caught before the generic IOException handler to keep its specific
                            // error code.
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = getErrMsg(e);
                            errorString = e.getMessage();
                        } catch (OperationCanceledException e) {
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                        } catch (AuthenticatorException e) {
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                        }catch (IOException e) {
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 206;
                            errorString = e.getMessage();
                        } catch (Exception e){
                            Log.e("GoogleDrive.java", e.toString());
                            errorCode = 999;
                            errorString = e.getMessage();
                        }


                        return Boolean.valueOf(success);
                    }

                    protected void onProgressUpdate(Long... values) {
                        // Late progress from a stopped task is ignored, so it cannot overwrite the
                        // progress saved when it stopped.
                        if(task.isCancel() || task.isPause())
                            return;
                        curProcess = values[0].longValue();
                        task.taskInfo.progress = curProcess;
                        // Progress is forwarded only after it moves more than 1% of the total size
                        // or more than 512 KiB since the last report. For a 100 MB file 1% is 1
                        // MB, so the 512 KiB rule fires first; for a 10 MB file the 1% rule fires
                        // after about 100 KB.
                        if (((double)(curProcess - lastProcess) > ((double)(values[1].longValue() * 0.01)))
                                || (curProcess - lastProcess > 512*1024)){
                            sendOnTaskProcess(task.taskInfo, values[1].longValue(), curProcess);
                            lastProcess = curProcess;
                        }
                    }

                    // AsyncTask calls this instead of onPostExecute once cancelled, so the retry
                    // counter is reset here.
                    protected void onCancelled() {
                        Log.d("GoogleDrive.java", "uploadOperation onCancelled");
                        task.taskInfo.setTryCounter(0);
                        super.onCancelled();
                    }

                    protected void onPostExecute(final Boolean result) {
                        if(DBG){
                            Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute start ------");
                            Log.d("GoogleDrive.java", "  result = " + result);
                            Log.d("GoogleDrive.java", "  fileName = " + task.taskInfo.getFileName());
                            Log.d("GoogleDrive.java", "  status = " + task.taskInfo.getStatus());
                            Log.d("GoogleDrive.java", "  dstFilePath = " + task.taskInfo.getDstPath());
                            Log.d("GoogleDrive.java", "  errorCode   = " + errorCode);
                            Log.d("GoogleDrive.java", "  errorString = " + errorString);
                            Log.d("GoogleDrive.java", "----- [uploadOperation] onPostExecute end ------");
                        }
                        // The handle is cleared before the pause or cancel check, so a paused task
                        // can later start a fresh operation.
                        task.uploadOperation = null;
                        // A paused or cancelled task keeps whatever status the pause or cancel
                        // path set. Nothing further is scheduled from here.
                        if(task.isCancel() || task.isPause())
                            return;

                        if(result){
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setFileId(folderId);

                            // A final report at full size is sent because the throttling in
                            // onProgressUpdate may have skipped the last step.
                            sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                            task.setStatus(5, true);
                            if(task.taskInfo.isDirectory()){
                                updateDirectory(task, folderId);
                            }
                            // Success moves on to the next task in the same group. Failures
                            // instead drop the whole group.
                            startNewTask(task);
                        }else{
                            // Results 0 and 2 both fail the task for good and drop its group. Any
                            // other value is treated as retryable.
                            if(isRemovedByErrorCode(errorCode) == 0){
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            }else if (isRemovedByErrorCode(errorCode) == 2) {
                                task.taskInfo.setTryCounter(0);
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorString);
                                task.setStatus(6, true);
                                removeGroupAndStartNewOne(task.getGroup());
                            } else {
                                task.taskInfo.setTryCounter(task.taskInfo.tryCounter+1);
                                if(DBG) Log.d("GoogleDrive.java", "uploadOperation tryCounter:" + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                                // give up after 100 retries or when the network is gone
                                if(!isNetworkConnected(task.context) || task.taskInfo.tryCounter > 100){
                                    task.taskInfo.setErrorCode(errorCode);
                                    task.taskInfo.setErrorMsg(errorString);
                                    task.setStatus(6, true);
                                    // Giving up leaves the group in its list and starts no other
                                    // task.
                                    return;
                                }
                                // A retryable failure marks the task without the true flag and
                                // resumes the current task by id.
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            }
                        }
                    }

                }.executeOnExecutor(mIOTaskExecutor);
            }
        }

    }

    /**
     * Runs the group's next task if there is one. Otherwise the group is dropped and the next
     * group is picked.
     */
    private void startNewTask(final GoogleDriveIOTask task){
        if(task.getGroup().hasNext()){
            TaskInfo taskInfo = task.taskInfo.getGroup().nextTask();
            mCurTask = new GoogleDriveIOTask(task.context, (GoogleDriveTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        }else{
            removeGroupAndStartNewOne(task.getGroup());
        }
    }

    /**
     * Drops the group from its list and queues its database removal. Unlike
     * removeGroupAndStartNewOne, it does not start another task.
     */
    private void removeGroup(final GoogleDriveTaskInfoGroup group) {
        if(DBG) {
            Log.d("GoogleDrive.java", "----- [removeGroup] start ------");
            Log.d("GoogleDrive.java", "before mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "  group.getId() = " + group.getUuid() + ", group.getNetType():" + group.getNetType());
        }

        // net type 1: Wi-Fi only
        if (group.getNetType() == 1) {
            mOnlyWifiGroupsList.remove(group);
        } else {
            mTaskInfoGroupsList.remove(group);
        }

        // Database removal runs on the add-task thread, after any work already queued there.
        mAddTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeGroupFomeDbByUUID(group.getUuid());
                removeTaskByGroupUUId(group.getUuid());
            }
        });
        if(DBG) {
            Log.d("GoogleDrive.java", "after mTaskInfoGroupsList.size() = " + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size() = " + mOnlyWifiGroupsList.size());
            Log.d("GoogleDrive.java", "----- [removeGroup] end ------");
        }
    }

    /**
     * Drops the group, then starts the head of the queue. The list matching the removed group's
     * net type is tried first and the other list second, so a finished Wi-Fi-only group hands over
     * to the next Wi-Fi-only group if one is waiting.
     */
    private void removeGroupAndStartNewOne(final GoogleDriveTaskInfoGroup group){
        if(DBG) {
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] start ------");
            Log.d("GoogleDrive.java", "  group.getId() = " + group.getUuid());
            Log.d("GoogleDrive.java", "  group.getNetType() = " + group.getNetType());
            Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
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
        if(DBG) Log.d("GoogleDrive.java", "group.currentTask().isError():" + group.currentTask().isError());
        // The running task is cancelled only when it belongs to the removed group and that group's
        // current task is in error.
        if(mCurTask!= null && mCurTask.getGroup().getUuid().equals(group.getUuid()) && group.currentTask().isError()){
            if(DBG) Log.d("GoogleDrive.java", "removeGroupAndStartNewOne cancel mCurtask");
            mCurTask.cancel();
        }
        if(DBG) Log.d("GoogleDrive.java", "mTaskInfoGroupsList.size()=" + mTaskInfoGroupsList.size() + ", mOnlyWifiGroupsList.size()=" + mOnlyWifiGroupsList.size());
        if (group.getNetType() == 1) {
            if (mOnlyWifiGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                // A paused task is still made current but is not executed.
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else if (mTaskInfoGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else {
                // With both lists empty, nothing is current.
                mCurTask = null;
            }
        } else {
            if (mTaskInfoGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mTaskInfoGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "  task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else if (mOnlyWifiGroupsList.size() > 0) {
                GoogleDriveTaskInfoGroup mGroup = mOnlyWifiGroupsList.get(0);
                mCurTask = new GoogleDriveIOTask(mGroup.getContext(), (GoogleDriveTaskInfo) mGroup.currentTask());
                if(DBG) Log.d("GoogleDrive.java", "mOnlyWifiGroupsList task file name = " + mCurTask.taskInfo.getFileName());
                if(DBG) Log.d("GoogleDrive.java", "  task status = " + mCurTask.taskInfo.getStatus());
                if (!mCurTask.isPause())
                    executeTask(mCurTask, true);
            } else {
                mCurTask = null;
            }
        }

        if(DBG) Log.d("GoogleDrive.java", "----- [removeGroupAndStartNewOne] end ------");
    }


}
