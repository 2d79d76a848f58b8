package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import com.yandex.disk.client.exceptions.CancelledDownloadException;
import com.yandex.disk.client.exceptions.CancelledPropfindException;
import com.yandex.disk.client.exceptions.CancelledUploadingException;
import com.yandex.disk.client.exceptions.DownloadNoSpaceAvailableException;
import com.yandex.disk.client.exceptions.DuplicateFolderException;
import com.yandex.disk.client.exceptions.FileNotModifiedException;
import com.yandex.disk.client.exceptions.FileTooBigServerException;
import com.yandex.disk.client.exceptions.FilesLimitExceededServerException;
import com.yandex.disk.client.exceptions.InsufficientStorageException;
import com.yandex.disk.client.exceptions.IntermediateFolderNotExistException;
import com.yandex.disk.client.exceptions.PreconditionFailedException;
import com.yandex.disk.client.exceptions.RangeNotSatisfiableException;
import com.yandex.disk.client.exceptions.RemoteFileNotFoundException;
import com.yandex.disk.client.exceptions.RequestInterruptedException;
import com.yandex.disk.client.exceptions.ServerException;
import com.yandex.disk.client.exceptions.ServerWebdavException;
import com.yandex.disk.client.exceptions.ServiceUnavailableWebdavException;
import com.yandex.disk.client.exceptions.SharingException;
import com.yandex.disk.client.exceptions.UnknownServerWebdavException;
import com.yandex.disk.client.exceptions.UnsupportedMediaTypeException;
import com.yandex.disk.client.exceptions.WebdavClientInitException;
import com.yandex.disk.client.exceptions.WebdavFileNotFoundException;
import com.yandex.disk.client.exceptions.WebdavForbiddenException;
import com.yandex.disk.client.exceptions.WebdavIOException;
import com.yandex.disk.client.exceptions.WebdavInvalidUserException;
import com.yandex.disk.client.exceptions.WebdavNotAuthorizedException;
import com.yandex.disk.client.exceptions.WebdavSharingForbiddenException;
import com.yandex.disk.client.exceptions.WebdavUserNotInitialized;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Yandex extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;

    /**
     * A single thread runs queued status updates one at a time, in the order setStatus submitted
     * them, and off the caller's thread.
     */
    private ExecutorService mAddTaskExecutor = Executors.newSingleThreadExecutor();  //for Add Task

    // Maps a Yandex client exception to a task error code; unmapped or null gives 999.
    private int transformErrorCode(Exception e) {
        int status = 999;
        if (e == null) {
            return status;
        }

        if (e instanceof CancelledDownloadException) {
            Log.e("Yandex.java", "transformErrorCode CancelledDownloadException");
        } else if (e instanceof CancelledPropfindException) {
            Log.e("Yandex.java", "transformErrorCode CancelledPropfindException");
        } else if (e instanceof CancelledUploadingException) {
            Log.e("Yandex.java", "transformErrorCode CancelledUploadingException");
        } else if (e instanceof DownloadNoSpaceAvailableException) {
            status = 3;
            Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
        } else if (e instanceof DownloadNoSpaceAvailableException) {
            status = 3;
            Log.e("Yandex.java", "transformErrorCode DownloadNoSpaceAvailableException");
        } else if (e instanceof DuplicateFolderException) {
            Log.e("Yandex.java", "transformErrorCode DuplicateFolderException");
        } else if (e instanceof FileNotModifiedException) {
            Log.e("Yandex.java", "transformErrorCode FileNotModifiedException");
        } else if (e instanceof FilesLimitExceededServerException) {
            Log.e("Yandex.java", "transformErrorCode FilesLimitExceededServerException");
            status = 301;
        } else if (e instanceof FileTooBigServerException) {
            Log.e("Yandex.java", "transformErrorCode FileTooBigServerException");
            status = 301;
        } else if (e instanceof InsufficientStorageException) {
            status = 3;
            Log.e("Yandex.java", "transformErrorCode InsufficientStorageException");
        } else if (e instanceof IntermediateFolderNotExistException) {
            Log.e("Yandex.java", "transformErrorCode IntermediateFolderNotExistException");
            status = 103;
        } else if (e instanceof PreconditionFailedException) {
            Log.e("Yandex.java", "transformErrorCode PreconditionFailedException");
            status = 5;
        } else if (e instanceof RangeNotSatisfiableException) {
            Log.e("Yandex.java", "transformErrorCode RangeNotSatisfiableException");
            status = 5;
        } else if (e instanceof RemoteFileNotFoundException) {
            Log.e("Yandex.java", "transformErrorCode RemoteFileNotFoundException");
            status = 104;
        } else if (e instanceof RequestInterruptedException) {
            Log.e("Yandex.java", "transformErrorCode RequestInterruptedException");
        } else if (e instanceof ServerException) {
            Log.e("Yandex.java", "transformErrorCode ServerException");
            status = 205;
        } else if (e instanceof ServerWebdavException) {
            Log.e("Yandex.java", "transformErrorCode ServerWebdavException");
            status = 205;
        } else if (e instanceof ServiceUnavailableWebdavException) {
            Log.e("Yandex.java", "transformErrorCode ServiceUnavailableWebdavException");
            status = 205;
        } else if (e instanceof SharingException) {
            Log.e("Yandex.java", "transformErrorCode SharingException");
        } else if (e instanceof UnknownServerWebdavException) {
            Log.e("Yandex.java", "transformErrorCode UnknownServerWebdavException");
            status = 205;
        } else if (e instanceof UnsupportedMediaTypeException) {
            Log.e("Yandex.java", "transformErrorCode UnsupportedMediaTypeException");
            status = 204;
        } else if (e instanceof WebdavClientInitException) {
            Log.e("Yandex.java", "transformErrorCode WebdavClientInitException");
            status = 203;
        } else if (e instanceof WebdavFileNotFoundException) {
            Log.e("Yandex.java", "transformErrorCode WebdavFileNotFoundException");
            status = 104;
        } else if (e instanceof WebdavForbiddenException) {
            Log.e("Yandex.java", "transformErrorCode WebdavForbiddenException");
            status = 203;
        } else if (e instanceof WebdavInvalidUserException) {
            Log.e("Yandex.java", "transformErrorCode WebdavInvalidUserException");
            status = 2;
        } else if (e instanceof WebdavIOException) {
            Log.e("Yandex.java", "transformErrorCode WebdavIOException");
            status = 206;
        } else if (e instanceof WebdavNotAuthorizedException) {
            Log.e("Yandex.java", "transformErrorCode WebdavNotAuthorizedException");
            status = 2;
        } else if (e instanceof WebdavSharingForbiddenException) {
            Log.e("Yandex.java", "transformErrorCode WebdavSharingForbiddenException");
        } else if (e instanceof WebdavUserNotInitialized) {
            Log.e("Yandex.java", "transformErrorCode WebdavUserNotInitialized");
            status = 203;
        }
        return status;
    }


    /**
     * Per-task handle that owns the AsyncTask operations of one transfer. Download tasks use the
     * five download-side slots and upload tasks use only uploadOperation; each slot is nulled once
     * cancelled.
     */
    class YandexIOTask {
        Context context;
        YandexTaskInfo taskInfo;
        AsyncTask<Void, Long, Boolean> uploadOperation;
        AsyncTask<Void, Long, Boolean> downloadOperation;
        AsyncTask<Void, Long, Boolean> copyOperation;
        AsyncTask<Void, Long, Boolean> executeDownloadOperation;
        AsyncTask<Void, Long, Boolean> executeCheckDownloadOperation;
        AsyncTask<Void, Long, Boolean> getModifiedTimeOperation;

        YandexIOTask(Context c, YandexTaskInfo info) {
            context = c;
            taskInfo = info;
        }

        /**
         * Casts the group, so a task whose group is not a YandexTaskInfoGroup throws
         * ClassCastException here and in getGroupToken.
         */
        public YandexTaskInfoGroup getGroup() { return (YandexTaskInfoGroup)taskInfo.getGroup(); }
        public String getGroupToken() { return getGroup().getToken(); }

        /**
         * Status 2 is terminal: once cancelled, every later call returns before changing or
         * reporting anything. That includes the call made from cancel() on an already cancelled
         * task, so no second notification is sent.
         */
        void setStatus(final int newState, boolean notify) {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] setStatus start ------");
                Log.d("Yandex.java", "  fileName    = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  last status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  new  status = " + newState);
                Log.d("Yandex.java", "----- [YandexIOTask] setStatus end ------");
            }
            if (isCancel()) {
                return;
            }

            // The in-memory status changes at once, while updateTaskStatus runs later on
            // mAddTaskExecutor. Callers reading taskInfo see the new value before the queued
            // update has run.
            if (taskInfo.getStatus() != newState) {
                taskInfo.setStatus(newState);

                mAddTaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskStatus(YandexIOTask.this, newState);
                    }
                });

                if (notify) {
                    sendOnTaskStateChanged(taskInfo, newState);
                }
            } else {
                // A repeated status is normally dropped, but a repeated 3 is re-sent when notify
                // is set, so a second pause still reaches listeners.
                if (taskInfo.getStatus() == 3 && notify) {
                    sendOnTaskStateChanged(taskInfo, newState);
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
                Log.d("Yandex.java", "----- [YandexIOTask] cancel start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] cancel end ------");
            }

            // Operations are interrupted only while the task is running, but the status still
            // becomes 2 in every case. A queued or paused task is therefore cancelled without
            // touching any AsyncTask.
            if (isRunning()) {
                if (isDownLoadTask()) {
                    // cancel(true) may interrupt an AsyncTask that has already started. Nulling
                    // the field afterwards stops a later cancel or pause from acting on the same
                    // operation again.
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
                Log.d("Yandex.java", "----- [YandexIOTask] pause start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  progress = " + taskInfo.getProgress());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] pause end ------");
            }

            // A task with status 0 can be paused as well as a running one. In any other state
            // pause() does nothing and sends no notification.
            if (isRunning() || taskInfo.getStatus() == 0) {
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
                // Set only after all operations are cancelled, so when listeners hear of the pause
                // no owned AsyncTask is still referenced.
                setStatus(3, true);
            }
        }

        /**
         * Only moves the status to 4 and notifies. No operation is restarted here, and a cancelled
         * task stays cancelled.
         */
        void resume() {
            if (DBG) {
                Log.d("Yandex.java", "----- [YandexIOTask] resume start ------");
                Log.d("Yandex.java", "  fileName = " + taskInfo.getFileName());
                Log.d("Yandex.java", "  status = " + taskInfo.getStatus());
                Log.d("Yandex.java", "  isRunning() = " + isRunning());
                Log.d("Yandex.java", "  isDownLoadTask() = " + isDownLoadTask() + " downloadOperation = " + downloadOperation);
                Log.d("Yandex.java", "  isUpLoadTask()   = " + isUpLoadTask() + " uploadOperation   = " + uploadOperation);
                Log.d("Yandex.java", "----- [YandexIOTask] resume end ------");
            }

            if (!isCancel()) {
                setStatus(4, true);
            }
        }
    }

    /**
     * Adds parentPath and uploadUrl to the common task fields. Both start as null.
     */
    final class YandexTaskInfo extends TaskInfo implements Cloneable {
        private String parentPath = null;

        private String uploadUrl = null;

        public YandexTaskInfo(int taskType, TaskInfoGroup group) {
            super(taskType, Yandex.this.getCloudType(), group);
        }

        public String getParentPath() {
            return parentPath;
        }

        public void setParentPath(String parentPath) {
            this.parentPath = parentPath;
        }

        @Override
        protected Object clone() {
            YandexTaskInfo newTaskInfo = new YandexTaskInfo(getTaskType(), getGroup());
            newTaskInfo.taskId = taskId;
            newTaskInfo.fileName = fileName;
            newTaskInfo.srcPath = srcPath;
            newTaskInfo.tmpPath = tmpPath;
            newTaskInfo.dstPath = dstPath;
            newTaskInfo.progress = progress;
            newTaskInfo.size = size;
            newTaskInfo.isDirectory = isDirectory;
            newTaskInfo.lastModifidTime = lastModifidTime;
            newTaskInfo.status = status;
            newTaskInfo.errorMsg = errorMsg;
            newTaskInfo.parentPath = parentPath;
            newTaskInfo.fileId = fileId;
            newTaskInfo.msgObj = msgObj;
            newTaskInfo.replyto = replyto;
            newTaskInfo.copyDir = copyDir;
            newTaskInfo.copyfile = copyfile;
            newTaskInfo.msgId = msgId;
            newTaskInfo.uploadUrl = uploadUrl;

            return newTaskInfo;
        }
    }

    /**
     * One token per group, shared by every task in it through getGroupToken.
     */
    final class YandexTaskInfoGroup extends TaskInfoGroup {
        private String token = null;

        public YandexTaskInfoGroup(Context c, String account, String token) {
            super(c, Yandex.this.getCloudType(), account);
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }
}
