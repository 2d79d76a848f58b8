package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveFile;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.microsoft.live.OverwriteOption;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class SkyDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * A single-thread executor, so the quota checks and the upload I/O passed to uploadAsync run
     * one at a time in submission order.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();
    /**
     * The task currently running. The retry path in onPostExecute resumes by this task's id.
     */
    private SkyDriveIOTask mCurTask;

    // 0: remove the task, 2: refresh the token, 1: anything else
    private int isRemovedByErrorCode(int errorCode) {
        Log.d("SkyDrive.java", "isRemovedByErrorCode errorCode:" + errorCode);
        // The listed codes come from this class: 3 is set by the quota check, 5, 105, 108 and 201
        // come from transformErrorCode, and 6009 from the permission-message branches. The unknown
        // code 999 falls through to 1 and is treated as retryable.
        switch (errorCode) {
            case 2:
                return 2;
            case 3:
            case 5:
            case 105:
            case 108:
            case 201:
            case 202:
            case 203:
            case 209:
            case 6009:
                return 0;
        }
        return 1;
    }

    /**
     * Maps a Live error "code" string to a numeric error code. Any string not matched returns 999.
     */
    private int transformErrorCode(String errCodeStr) {
        Log.d("SkyDrive.java", "transformErrorCode errorCode:" + errCodeStr);
        if ("request_url_invalid".endsWith(errCodeStr) ||
                "request_parameter_invalid".endsWith(errCodeStr) ||
                "request_parameter_missing".endsWith(errCodeStr)) {
            return 5;
        } else if ("request_token_missing".endsWith(errCodeStr)) {
            return 2;
        } else if ("resource_not_found".endsWith(errCodeStr)) {
            return 201;
        } else if ("resource_already_exists".endsWith(errCodeStr)) {
            return 105;
        } else if ("user_forbidden".endsWith(errCodeStr)) {
            return 108;
        }

        return 999;
    }

    /**
     * Checks the remaining quota before uploading. Missing tokens fail the task with error 4 and
     * move on to the next group.
     */
    private void executeUploadTask(final SkyDriveIOTask task) {
        Object[] tokens = createSkyDriveTokens(task.getGroupToken());
        if (tokens == null) {
            Log.e("SkyDrive.java", "  tokens= " + tokens);
            task.taskInfo.setErrorCode(4);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
        } else {
            LiveAuthClient authClient = new LiveAuthClient(task.context, "YOUR_LIVE_CLIENT_ID");
            // The casts require the token array to hold the access token at [0], the expiry Date
            // at [1] and the refresh token at [2].
            authClient.getSession().setScopes(Arrays.asList(SkyDriveService.SCOPES));
            authClient.getSession().setAccessToken((String) tokens[0]);
            authClient.getSession().setExpiresIn((Date) tokens[1]);
            authClient.getSession().setRefreshToken((String) tokens[2]);

            LiveConnectSession session = authClient.getSession();

            final LiveConnectClient connectClient = new LiveConnectClient(session);

            // Stored on the task so cancel and pause can reach the pending quota check.
            task.executeUploadOperation = new AsyncTask<Void, Long, Boolean>() {
                // Starts at 999 so that a failure with no specific code ends in the retry branch
                // of onPostExecute.
                private int errorCode = 999;
                private String errorMessage = "";

                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean results = false;
                    try {
                        LiveOperation operation = connectClient.get("/me/skydrive/quota");
                        JSONObject operationResult = operation.getResult();
                        if (DBG) {
                            Log.d("SkyDrive.java", "executeUploadOperation operationResult:" + operationResult);
                        }

                        // The service reports errors as an "error" object in the JSON result, with
                        // "message" and "code" fields, instead of throwing.
                        if (operationResult.has("error")) {
                            JSONObject error = operationResult.optJSONObject("error");
                            errorMessage = error.optString("message");
                            String errCodeString = error.optString("code");
                            int errorCode = transformErrorCode(errCodeString);
                            Log.e("SkyDrive.java", "errCodeString:" + errCodeString + " errorCode:" + errorCode);
                        } else {
                            SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                            long quota = skyDriveObj.getQuota();
                            long availableSpace = skyDriveObj.getAvailable();
                            if (DBG) {
                                Log.d("SkyDrive.java", "quota:" + quota + " availableSpace:" + availableSpace);
                            }

                            // Only the bytes not yet sent are checked against free space. For
                            // example, size 10 MB with progress 4 MB needs 6 MB available, and
                            // exactly 6 MB is enough.
                            long shouldUploadSize = task.taskInfo.size - task.taskInfo.progress;

                            if (shouldUploadSize > availableSpace) {
                                Log.e("SkyDrive.java", "executeUploadTask resume insufficient storage");
                                errorCode = 3;
                                errorMessage = "insufficient storage";
                            } else {
                                results = true;
                            }
                        }
                    } catch (LiveOperationException ex) {
                        ex.printStackTrace();
                        errorMessage = "LiveOperationException";
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorMessage = "Exception";
                    }

                    return results;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (DBG) {
                        Log.d("SkyDrive.java", "executeUploadTask result:" + result);
                    }

                    // The reference is cleared before the cancel/pause check, so a cancelled or
                    // paused task never keeps a finished operation.
                    task.executeUploadOperation = null;
                    // A task cancelled or paused while the quota check ran gets no status change
                    // and does not start an upload.
                    if (task.isCancel() || task.isPause()) {
                        return;
                    }

                    if (result) {
                        executeUploadFile(task, connectClient);
                    } else {
                        // Code 0 (remove) and code 2 (refresh token) are handled the same way: the
                        // retry counter is reset, the task is failed and the whole group is
                        // dropped.
                        if (isRemovedByErrorCode(errorCode) == 0) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                            task.taskInfo.setTryCounter(0);
                            task.taskInfo.setErrorCode(errorCode);
                            task.taskInfo.setErrorMsg(errorMessage);
                            task.setStatus(6, true);
                            removeGroupAndStartNewOne(task.getGroup());
                        } else {
                            // The counter is raised before it is tested, so counts 1 to 3 trigger
                            // a resume and the fourth failure is final. Without a network
                            // connection the failure is final at once. The final branch marks the
                            // task failed but keeps the group.
                            task.taskInfo.setTryCounter(task.taskInfo.tryCounter + 1);
                            if (DBG) {
                                Log.d("SkyDrive.java", "executeUploadTask tryCounter:"
                                        + task.taskInfo.tryCounter + " mCurTask.taskInfo.taskId:" + mCurTask.taskInfo.taskId);
                            }
                            if (isNetworkConnected(task.context) && task.taskInfo.tryCounter <= 3) {
                                task.setStatus(6, false);
                                resume(mCurTask.taskInfo.taskId);
                            } else {
                                task.taskInfo.setErrorCode(errorCode);
                                task.taskInfo.setErrorMsg(errorMessage);
                                task.setStatus(6, true);
                            }
                        }
                    }
                }
            }.executeOnExecutor(mIOTaskExecutor);
        }
    }

    private void executeUploadFile(final SkyDriveIOTask task, final LiveConnectClient connectClient) {
        File file = new File(task.taskInfo.getSrcPath());
        String desPath = task.taskInfo.getDstPath();

        // A missing destination path or a missing source file fails the task with error 104 and
        // drops its group.
        if (desPath == null || desPath.length() == 0
                || !file.exists()) {

            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror start ------");
            Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
            Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
            Log.e("SkyDrive.java", "  desPath= " + desPath);
            Log.e("SkyDrive.java", "  file.exists() = " + file.exists());
            Log.e("SkyDrive.java", "----- [executeUploadTask] checkerror end ------");
            task.taskInfo.setErrorCode(104);
            task.setStatus(6, true);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        // A removed SD card is reported as state 2 instead of an error code, and the group is
        // dropped.
        if (isExternalSdcardRemoved(task.context, task.taskInfo.getSrcPath())) {
            Log.e("SkyDrive.java", "executeUploadTask, external sdcard is Removed!");
            sendOnTaskStateChanged(task.taskInfo, 2);
            removeGroupAndStartNewOne(task.getGroup());
            return;
        }

        if (DBG) {
            Log.d("SkyDrive.java", "----- [executeUploadTask] ------");
            Log.d("SkyDrive.java", "  ProgressIndex =" + task.getGroopProgressIndex());
            Log.d("SkyDrive.java", "  ProgressSize =" + task.getGroupProcessSize());
            Log.d("SkyDrive.java", "  TotalSize =" + task.getGroup().getTotalFileSize(false));
            Log.d("SkyDrive.java", "  TaskSize =" + task.taskInfo.getSize());
            Log.d("SkyDrive.java", "  desPath  =" + desPath);
            Log.d("SkyDrive.java", "  filepath =" + file.getAbsolutePath());
            Log.d("SkyDrive.java", "----- [executeUploadTask]  ------");
        }

        Log.d("SkyDrive.java", "executeUploadFile fileName = " + task.taskInfo.getFileName());
        // Directories go to updateDictionary and are never passed to uploadAsync.
        if (file.isDirectory()) {
            if (DBG) {
                Log.d("SkyDrive.java", "----- [executeUploadTask] file.isDirectory() start ------");
                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                Log.d("SkyDrive.java", "  file.exists() = " + file.exists());
                Log.d("SkyDrive.java", "----- [executeUploadTask] file.isDirectory() end ------");
            }
            updateDictionary(task, connectClient, file);
        } else {
            task.setStatus(1, true);
            task.uploadOperation = connectClient.uploadAsync(desPath,
                    file.getName(), file,
                    OverwriteOption.Rename,
                    new LiveUploadOperationListener() {
                        long lastProcess = 0;
                        long curProcess = 0;

                        @Override
                        public void onUploadProgress(final int total, final int progress,
                                                     LiveOperation arg3) {
                            // Task state is changed only inside runnables posted to the main
                            // thread. The cancel/pause check repeats there because the state can
                            // change between the callback and the runnable.
                            runInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (task.isCancel() || task.isPause()) {
                                        return;
                                    }
                                    curProcess = total - progress;

                                    task.taskInfo.progress = curProcess;
                                    // Progress is reported only when it has advanced by more than
                                    // 1% of total or more than 512 KiB since the last report. For
                                    // a 100 MB upload the 512 KiB limit is reached first; for a 10
                                    // MB upload the 1% limit (about 100 KB) is reached first.
                                    if (curProcess - lastProcess > total * 0.01 || curProcess - lastProcess > 512 * 1024) {
                                        sendOnTaskProcess(task.taskInfo, total, curProcess);
                                        lastProcess = curProcess;
                                    }
                                }
                            });
                        }

                        @Override
                        public void onUploadFailed(final LiveOperationException arg0,
                                                   LiveOperation arg1) {
                            if (DBG) {
                                Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed start ------");
                                Log.e("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.e("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                                Log.e("SkyDrive.java", "  isfirst = " + task.taskInfo.isFirst());
                                if (arg0 != null) {
                                    Log.e("SkyDrive.java", "  LiveOperationException = "
                                            + arg0.getMessage());
                                }
                                Log.e("SkyDrive.java", "----- [executeUploadTask] onUploadFailed end ------");
                            }
                            // With no result to inspect, the failure is recorded as 206 and the
                            // group is dropped, all on the main thread.
                            if (arg1 != null && arg1.getResult() != null) {
                                if (DBG) {
                                    Log.d("SkyDrive.java", "onUploadFailed LiveOperation  = "
                                            + arg1.getResult().toString());
                                }
                                JSONObject operationResult = arg1.getResult();
                                if (operationResult.has("error")) {
                                    JSONObject error = operationResult.optJSONObject("error");
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "onUploadFailed error:" + error);
                                    }

                                    if (error != null) {
                                        final String message = error.optString("message");
                                        final String code = error.optString("code");
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadFailed code:" + code + " message:" + message);
                                        }
                                        runInMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                task.uploadOperation = null;
                                                if (task.isCancel() || task.isPause()) {
                                                    return;
                                                }
                                                // An empty or absent code is recorded as 206.
                                                if (code == null || code.length() <= 0) {
                                                    task.taskInfo.setErrorCode(206);
                                                } else if (code.equals("user_forbidden") &&
                                                        (message != null && message.length() > 0) &&
                                                        (message.contains("The user doesn't have permission to perform this operation on resource"))) {
                                                    Log.e("SkyDrive.java", "jdoe file name error");
                                                    task.taskInfo.setErrorCode(6009);
                                                } else {
                                                    task.taskInfo.setErrorCode(transformErrorCode(code));
                                                }
                                                task.taskInfo.setErrorMsg(message);
                                                task.setStatus(6, true);
                                            }
                                        });

                                        // The removal decision is made from
                                        // transformErrorCode(code), not from the code stored
                                        // above. Codes that map to 1 only mark the task failed and
                                        // leave the group in place.
                                        int errorCode = transformErrorCode(code);
                                        if (isRemovedByErrorCode(errorCode) == 0) {
                                            if (DBG) {
                                                Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REMOVE_TASK");
                                            }
                                            removeGroupAndStartNewOne(task.getGroup());
                                        } else if (isRemovedByErrorCode(errorCode) == 2) {
                                            if (DBG) {
                                                Log.d("SkyDrive.java", "onUploadFailed ConstantValue.REFRESH_TOKEN");
                                            }
                                            removeGroupAndStartNewOne(task.getGroup());
                                        }
                                    } else {
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadFailed error == null");
                                        }
                                    }
                                }
                            } else {
                                Log.d("SkyDrive.java", "onUploadFailed arg1 == null || arg1.getResult() == null");
                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        task.taskInfo.setErrorCode(206);
                                        if (arg0 != null) {
                                            task.taskInfo.setErrorMsg(arg0.getMessage());
                                        }
                                        task.setStatus(6, true);
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                });
                            }
                        }

                        @Override
                        public void onUploadCompleted(LiveOperation arg0) {

                            JSONObject operationResult = arg0.getResult();

                            if (DBG) {
                                Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted start ------");
                                Log.d("SkyDrive.java", "  result = " + arg0.getResult());
                                Log.d("SkyDrive.java", "  dstPath = " + task.taskInfo.getDstPath());
                                Log.d("SkyDrive.java", "  fileName = " + task.taskInfo.getFileName());
                                Log.d("SkyDrive.java", "  fileId = " + task.taskInfo.getFileId());
                                Log.d("SkyDrive.java", "  status = " + task.taskInfo.getStatus());
                                Log.d("SkyDrive.java", "----- [executeUploadTask] onUploadCompleted end ------");
                            }

                            // A completed upload can still carry an "error" object, so completion
                            // alone does not mean success.
                            if (!operationResult.has("error")) {
                                try {
                                    SkyDriveFile skyDriveObj = SkyDriveFile.create(operationResult);
                                    String fileId = skyDriveObj.getId();
                                    // If the file id cannot be read, this is only logged and the
                                    // upload still counts as done.
                                    task.taskInfo.setFileId(fileId);
                                } catch (Exception ex) {
                                    Log.e("SkyDrive.java", "onUploadCompleted Exception:" + ex.toString());
                                }

                                // Reports size out of size so that listeners see the task at 100%
                                // before the status changes.
                                sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);

                                runInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        task.uploadOperation = null;
                                        if (task.isCancel() || task.isPause()) {
                                            return;
                                        }
                                        // Status 5 is set first, then the next task in the same
                                        // group starts.
                                        task.setStatus(5, true);
                                        startNewTask(task);
                                    }
                                });
                            } else {
                                JSONObject error = operationResult.optJSONObject("error");
                                if (DBG) {
                                    Log.d("SkyDrive.java", "onUploadCompleted error:" + error);
                                }
                                if (error != null) {
                                    final String message = error.optString("message");
                                    final String code = error.optString("code");
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "onUploadCompleted code:" + code + " message:" + message);
                                    }
                                    runInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            task.uploadOperation = null;
                                            if (task.isCancel() || task.isPause()) {
                                                return;
                                            }
                                            // Same mapping as in onUploadFailed: an empty code
                                            // gives 206 and a permission-denied user_forbidden
                                            // gives 6009.
                                            if (code == null || code.length() <= 0) {
                                                task.taskInfo.setErrorCode(206);
                                            } else if (code.equals("user_forbidden") &&
                                                    (message != null && message.length() > 0) &&
                                                    (message.contains("The user doesn't have permission to perform this operation on resource"))) {
                                                Log.e("SkyDrive.java", "jdoe onUploadCompleted file name error");
                                                task.taskInfo.setErrorCode(6009);
                                            } else {
                                                task.taskInfo.setErrorCode(transformErrorCode(code));
                                            }
                                            task.taskInfo.setErrorMsg(message);
                                            task.setStatus(6, true);
                                        }
                                    });

                                    // As in onUploadFailed, only codes that map to 0 or 2 drop the
                                    // group here.
                                    int errorCode = transformErrorCode(code);
                                    if (isRemovedByErrorCode(errorCode) == 0) {
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REMOVE_TASK");
                                        }
                                        removeGroupAndStartNewOne(task.getGroup());
                                    } else if (isRemovedByErrorCode(errorCode) == 2) {
                                        if (DBG) {
                                            Log.d("SkyDrive.java", "onUploadCompleted ConstantValue.REFRESH_TOKEN");
                                        }
                                        removeGroupAndStartNewOne(task.getGroup());
                                    }
                                } else {
                                    if (DBG) {
                                        Log.d("SkyDrive.java", "onUploadCompleted error == null");
                                    }
                                }
                            }
                        }
                    }, task, mIOTaskExecutor);
        }
    }

    /**
     * Runs the next task of the finished task's group and makes it mCurTask. When the group has no
     * more tasks, the group is dropped.
     */
    private void startNewTask(SkyDriveIOTask preTask) {
        if (preTask.getGroup().hasNext()) {
            TaskInfo taskInfo = preTask.taskInfo.getGroup().nextTask();
            mCurTask = new SkyDriveIOTask(preTask.context, (SkyDriveTaskInfo) taskInfo);
            executeTask(mCurTask, true);
        } else {
            removeGroupAndStartNewOne(preTask.getGroup());
        }
    }
}
