package com.teltario.service.cloudstorage.dumgr;

import android.os.AsyncTask;
import android.util.Log;
import com.google.api.services.drive.Drive;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GoogleDrive extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    /**
     * A single thread runs the checksum tasks one at a time, in the order they are submitted, so
     * only one file is hashed at once.
     */
    private ExecutorService mIOTaskExecutor = Executors.newSingleThreadExecutor();

    // Checks whether the destination file already matches the cached checksum;
    // if so the task completes, otherwise the cached file is copied over.
    private void executeCheckDownLoad(final GoogleDriveIOTask task, final CacheData cacheData) {
        // Kept on the task so it can be cancelled, and set back to null once it finishes.
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                DigestInputStream digestInputStream = null;
                File f = new File(task.taskInfo.getDstPath());
                Log.d("GoogleDrive.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + f.getAbsolutePath());
                String md5 = null;
                if(f.exists()) {
                    try {
                        // The local is named md5 but holds a SHA-512 digest (64 bytes). It can
                        // only equal cacheData.md5 if that value was made the same way and in the
                        // same hex form.
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(f), md);
                        // Reads 256 KiB (262,144 bytes) at a time, so a 1 MiB file takes four
                        // reads.
                        byte[] buff = new byte[256 * 1024];
                        while (digestInputStream.read(buff) > 0)
                            if (isCancelled()) {
                                if(DBG) Log.d("GoogleDrive.java", "222");
                                break;
                            }
                        md5 = byteArrayToHex(digestInputStream.getMessageDigest().digest());
                        if(DBG) Log.d("GoogleDrive.java", "md5:"+md5);

                    } catch (NoSuchAlgorithmException e) {
                        Log.e("GoogleDrive.java", "NoSuchAlgorithmException:" + e.toString());
                        // Any failure counts as a mismatch, so the file is copied from the cache
                        // again.
                        return false;
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", "IOException:" + e.toString());
                        return false;
                    } catch (Exception e){
                        Log.e("GoogleDrive.java", "Exception:" + e.toString());
                        return false;
                    } finally {
                        try {digestInputStream.close();} catch (Exception e) {}
                    }

                    // A null or empty cached checksum never matches. A missing destination file
                    // also gives false.
                    if(cacheData.md5 != null && cacheData.md5.length() > 0
                            && cacheData.md5.equals(md5) )
                        return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("GoogleDrive.java", "executeCheckDownLoad result:" + result);
                // A cancelled or paused task stops here and starts no follow-up step.
                task.executeCheckDownloadOperation = null;
                if(task.isCancel() || task.isPause()) return;

                if(result) {
                    // Reports full progress (size of size) before the task is marked done and the
                    // next one starts.
                    sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                    task.setStatus(5,true);
                    startNewTask(task);
                } else {
                    executeCopyTask(task, cacheData.cachePath);
                }
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

    // Reuses the cached file when its checksum matches; otherwise downloads from Drive.
    private void executeDownLoad(final GoogleDriveIOTask task, final Drive drive, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                DigestInputStream digestInputStream = null;
                // The cache file can only be reused if its path is non-empty and the file exists;
                // otherwise the file is downloaded.
                if(cacheData.cachePath != null
                        && cacheData.cachePath.length() > 0
                        && new File(cacheData.cachePath).exists()) {
                    Log.d("GoogleDrive.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    String md5 = null;
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-512");
                        digestInputStream = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buff = new byte[256 * 1024];
                        while (digestInputStream.read(buff) > 0)
                            if (isCancelled())
                                break;
                        md5 = byteArrayToHex(digestInputStream.getMessageDigest().digest());
                        if (DBG) Log.d("GoogleDrive.java", "md5:" + md5);

                    } catch (NoSuchAlgorithmException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        return false;
                    } catch (IOException e) {
                        Log.e("GoogleDrive.java", e.toString());
                        return false;
                    } catch (Exception e) {
                        Log.e("GoogleDrive.java", e.toString());
                        return false;
                    } finally {
                        try {
                            digestInputStream.close();
                        } catch (Exception e) {
                        }
                    }

                    if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(md5))
                        return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(DBG) Log.d("GoogleDrive.java", "executeDownLoad result:"+result);
                task.executeDownloadOperation = null;
                if(task.isCancel() || task.isPause()) return;
                // On a match, the cached file is copied to the destination instead of being
                // fetched from Drive.
                if(result)
                    executeCopyTask(task, cacheData.cachePath);
                else
                    executeDownloadFile(task, drive);
            }
        }.executeOnExecutor(mIOTaskExecutor);
    }

}
