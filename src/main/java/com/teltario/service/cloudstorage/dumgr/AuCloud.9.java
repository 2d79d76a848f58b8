package com.teltario.service.cloudstorage.dumgr;
import android.content.Context;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.teltario.service.cloudstorage.FileUtility;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dumgr.safhepler.DocumentFile;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

public class AuCloud extends CloudBase {

    private static final boolean DBG = MgrLog.DBG;
    private ExecutorService mIOTaskExecutor;

    /**
     * Moves by copying and then deleting the original, on mIOTaskExecutor. Cache, status and the
     * next task are handled on the main thread afterwards.
     */
    private void executeMoveTask(AuCloudIOTask task, File oriFile, File dstFile) {
        new AsyncTask<File, Void, Boolean>() {
            private volatile int errorCode;
            private volatile String errorString;
            private File destFile;

            @Override
            protected Boolean doInBackground(File... params) {
                destFile = params[0];
                // An existing destination is never overwritten. Names are regenerated until one is
                // unused, and the copyfile entry with this task's fileId gets the new name.
                if (destFile.exists()) {
                    destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    while (destFile.exists()) {
                        destFile = new File(FileUtility.getNextAvailableFileName(destFile.getAbsolutePath()));
                    }
                    Log.d("AuCloud.java", "executeMoveTask destFile.getName():" + destFile.getName());
                    MsgObj.FileObj [] files = task.taskInfo.getCopyfile();
                    if (files != null ){
                        for (MsgObj.FileObj file:files) {
                           if (file.getFileId().equals(task.taskInfo.getFileId())) {// update the renamed file name
                               if (DBG) Log.d("AuCloud.java","executeMoveTask equals");
                               file.setFileName(destFile.getName());
                           }
                        }
                        task.taskInfo.setCopyfile(files);
                    }
                }

                // The destination path is stored before copying, so a failed copy still records
                // the renamed path.
                task.taskInfo.setDstPath(destFile.getAbsolutePath());
                boolean ret = copyAuCloudFile(oriFile, destFile, task.context, task.getGroup().isExternalSdcard());
                if (ret) {
                    try {
                        boolean isDeleted;
                        if (task.getGroup().isExternalSdcard()) {
                            DocumentFile originFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(oriFile.getAbsolutePath());
                            isDeleted = originFile.delete();
                        } else {
                            isDeleted = oriFile.delete();
                        }
                        if(DBG) Log.d("AuCloud.java", "executeMoveTask isDelete:"+isDeleted);
                    } catch(Exception e) {
                        //do nothing
                    }
                    // Success depends only on the copy. A failed or throwing delete of the
                    // original is ignored.
                    ret = true;
                } else {
                    errorCode = 206;
                    errorString = "copy error!";
                    ret = false;
                }
                return ret;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (DBG) {
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute start ------");
                    Log.d("AuCloud.java", "  fileName = " + task.taskInfo.getFileName());
                    Log.d("AuCloud.java", "  status = " + task.taskInfo.getStatus());
                    Log.d("AuCloud.java", "  oriFilePath = " + oriFile.getAbsolutePath());
                    if (destFile != null) {
                        Log.d("AuCloud.java", "  dstFilePath = " + destFile.getAbsolutePath());
                    }
                    Log.d("AuCloud.java", "  errorCode   = " + errorCode);
                    Log.d("AuCloud.java", "  errorString = " + errorString);
                    Log.d("AuCloud.java", "  task.isCancel():" + task.isCancel() + " task.isPause():" + task.isPause());
                    Log.d("AuCloud.java", "----- [executeMoveTask] onPostExecute end ------");
                }
                // A cancelled or paused task gets no status, error or cache update, even when the
                // copy finished.
                if (!task.isCancel() && !task.isPause()) {
                    if (DBG) Log.d("AuCloud.java", "executeMoveTask result:" + result);
                    if (result) {
                        // The cache entry takes the file name from before the rename. The new name
                        // is set only on the next line.
                        DownloadAndUploadCache.getCacheInstance().saveFileToCache(task.taskInfo.getDstPath(), task.taskInfo.getTaskId(), task.taskInfo.getFileId(),
                                task.taskInfo.getSize(), task.taskInfo.getLastModifidTime(), task.taskInfo.getStorageType(), task.taskInfo.getFileName(), task.getGroup().isExternalSdcard());
                        task.taskInfo.setFileName(destFile.getName());
                        task.setStatus(5, true);
                        startNewTask(task);
                    } else {
                        task.taskInfo.setErrorCode(errorCode);
                        task.taskInfo.setErrorMsg(errorString);
                        task.setStatus(6, true);
                    }
                }
            }
        }.executeOnExecutor(mIOTaskExecutor, dstFile);
    }

    /**
     * Copies sourceFile to targetFile without its trailing boundary of 35 bytes (2*2 + 2*2 + 27).
     * The target is written through SAF document descriptors when it is on the external SD card.
     * Returns false on any exception and leaves any partly written target in place.
     */
    private boolean copyAuCloudFile(File sourceFile, File targetFile, Context mContext, boolean isTargetExternalSdcard) {
        boolean ret = false;
        BufferedInputStream sourceStream = null;
        BufferedOutputStream targetStream = null;
        ParcelFileDescriptor pfdSource = null;
        ParcelFileDescriptor pfdDestination = null;
        try {
            // length of the trailing multipart boundary that is stripped from the copy
            int fileBoundaryLen = "\r\n".length() * 2 + "--".length() * 2 + "__boundary_au_smart_cloud__".length();
            // A source shorter than the boundary length gives an empty target, and the copy still
            // returns true.
            long len = sourceFile.length();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile len:" + len + " targetFile.len:" + targetFile.length());
            if (isTargetExternalSdcard) {
                DocumentFile document = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(sourceFile.getAbsolutePath());
                pfdSource = mContext.getContentResolver().openFileDescriptor(document.getUri(), "rw");
                sourceStream = new BufferedInputStream(new FileInputStream(pfdSource.getFileDescriptor()));

                File targetDirectory = targetFile.getParentFile();
                DocumentFile targetDocument = null;
                // A missing parent folder is created before the file document can be created
                // inside it.
                if (!targetDirectory.exists()) {
                    createExternalSdcardFolders(targetDirectory);
                    DocumentFile targetDocDirectory = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetDirectory.getAbsolutePath());
                    String extension = FileUtility.getMimeType(targetFile.getName());
                    if (DBG) Log.d("AuCloud.java", "copyAuCloudFile mimeType:"+extension);
                    targetDocument = targetDocDirectory.createFile(extension, targetFile.getName());
                } else {
                    if (!targetFile.exists()) {
                        String extension = FileUtility.getMimeType(targetFile.getName());
                        if (DBG) Log.d("AuCloud.java", "copyAuCloudFile createFile mimeType:"+extension);
                        DocumentFile targetDocDirectory = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetDirectory.getAbsolutePath());
                        targetDocument = targetDocDirectory.createFile(extension, targetFile.getName());
                    } else {
                        // The destination already exists as a document, so it is looked up rather
                        // than created.
                        targetDocument = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());
                    }
                }
                pfdDestination = mContext.getContentResolver().openFileDescriptor(targetDocument.getUri(), "rw");
                targetStream = new BufferedOutputStream(new FileOutputStream(pfdDestination.getFileDescriptor()));
            } else {
                sourceStream = new BufferedInputStream(new FileInputStream(sourceFile));
                targetStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            }

            //read source stream to targetStream
            byte[] buffer = new byte[8192];
            int c;
            long totalWriteLen = 0;
            while ((c = sourceStream.read(buffer)) != -1) {
                totalWriteLen += c;
                // Once the running total plus the boundary exceeds the source length, only the
                // part before the boundary is written. Later reads give a diff of at least c, so
                // nothing more is written. With len 10035, reads of 8192 and 1843 write 8192 and
                // then 1808 bytes, 10000 in all.
                if (totalWriteLen + fileBoundaryLen > len) {
                    int diff = (int) (totalWriteLen + fileBoundaryLen - len);
                    if (DBG) Log.d("AuCloud.java", "copyAuCloudFile diff:" + diff);
                    if (c - diff > 0) {
                        targetStream.write(buffer, 0, c - diff);
                    }
                } else {
                    targetStream.write(buffer, 0, c);
                }
            }
            targetStream.flush();
            if (DBG) Log.d("AuCloud.java", "copyAuCloudFile targetFile.len:" + targetFile.length());
            // The source is removed here on success. The delete in executeMoveTask then runs on a
            // file that is already gone, and its result is only logged.
            boolean delete = sourceFile.delete();
            if (DBG) Log.d("AuCloud.java", "copyFile isSuccess:" + delete);
            ret = true;
        } catch (IOException e) {
            Log.e("AuCloud.java", "IOException:" + e.toString());
        } catch (Exception e) {
            Log.e("AuCloud.java", "Exception:" + e.toString());
        } finally {
            //close streams
            try {
                if(sourceStream != null){
                    try {
                        sourceStream.close();
                    } catch (Exception e) {
                        //ignore here
                    }
                }
                if (targetStream != null) {
                    try {
                        targetStream.close();
                    } catch (Exception e) {
                        //ignore here
                    }
                }
                if (pfdSource != null) {
                    try {
                        pfdSource.close();
                    } catch (Exception e) {
                        //ignore here
                    }
                }
                if (pfdDestination != null) {
                    try {
                        pfdDestination.close();
                    } catch (Exception e) {
                        //ignore here
                    }

                }
            } catch (Exception e) {
                //ignore here
            }
        }
        return ret;
    }
}
