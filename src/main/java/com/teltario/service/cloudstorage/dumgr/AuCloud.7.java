package com.teltario.service.cloudstorage.dumgr;
import android.os.AsyncTask;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;

/**
 * The shown methods hash files with SHA-512 on mIOTaskExecutor and use the result to pick the next
 * step for a task.
 */
public class AuCloud extends CloudBase {
    private static final boolean DBG = MgrLog.DBG;
    private ExecutorService mIOTaskExecutor = null;

    /**
     * Checks whether the destination already holds the expected file. On a match the task
     * completes without copying. Otherwise, including when no destination file exists, the cached
     * file is copied over it.
     */
    private void executeCheckDownLoad(final AuCloudIOTask task, final CacheData cacheData) {
        task.executeCheckDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                boolean result = false;
                File dstFile = new File(task.taskInfo.getDstPath());
                Log.d("AuCloud.java", "executeCheckDownLoad dstFile.getAbsolutePath():" + dstFile.getAbsolutePath());
                if (dstFile.exists()) {
                    // Hash the existing destination file and compare it with the cached checksum
                    MessageDigest md = null;
                    DigestInputStream dis = null;
                    try {
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(dstFile), md);
                        // Reads in 262144-byte (256 KiB) chunks. The loop ends when read returns
                        // -1 at end of file.
                        byte[] buffer = new byte[262144];
                        while (dis.read(buffer) > 0) {
                            // If the task is cancelled mid-read, the digest covers only part of
                            // the file. AsyncTask skips onPostExecute after a cancel, so that
                            // partial result is never acted on.
                            if (isCancelled()) {
                                if (AuCloud.DBG) {
                                    Log.d("AuCloud.java", "222");
                                }
                                break;
                            }
                        }
                        String algorithmResult = AuCloud.this.byteArrayToHex(dis.getMessageDigest().digest());
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "md5:" + algorithmResult);
                        }
                        try {
                            // Closed after the digest is taken, so a close failure cannot change
                            // the result and is ignored.
                            dis.close();
                        } catch (Exception e) {
                        }
                        // The cached value is matched case-sensitively against the hex SHA-512
                        // from byteArrayToHex. A null or empty value never matches, so the cache
                        // copy runs instead.
                        if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(algorithmResult)) {
                            result = true;
                        }
                    } catch (NoSuchAlgorithmException e2) {
                        Log.e("AuCloud.java", "NoSuchAlgorithmException:" + e2.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e3) {
                            }
                        }
                    } catch (IOException e4) {
                        Log.e("AuCloud.java", "IOException:" + e4.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e5) {
                            }
                        }
                    } catch (Exception e6) {
                        Log.e("AuCloud.java", "Exception:" + e6.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e7) {
                            }
                        }
                    } catch (Throwable th) {
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e8) {
                            }
                        }
                        // Any other throwable closes the stream and then propagates out of
                        // doInBackground.
                        throw th;
                    }
                }
                return Boolean.valueOf(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "executeCheckDownLoad result:" + result);
                }
                // Cleared before the pause and cancel check, so the task never keeps a reference
                // to a finished operation.
                task.executeCheckDownloadOperation = null;
                // If the task was paused or cancelled while hashing, nothing further is started
                // for it.
                if (!task.isCancel() && !task.isPause()) {
                    if (result.booleanValue()) {
                        // Reports full progress (size of size) before setting status 5 and calling
                        // startNewTask.
                        AuCloud.this.sendOnTaskProcess(task.taskInfo, task.taskInfo.size, task.taskInfo.size);
                        task.setStatus(5, true);
                        AuCloud.this.startNewTask(task);
                        return;
                    }
                    AuCloud.this.executeCopyTask(task, cacheData.cachePath);
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }

    /**
     * Chooses between copying from cache and downloading. Only an existing cache file whose digest
     * matches is copied. A null, empty or missing cache path, a mismatch, or a read error all lead
     * to a fresh download.
     */
    private void executeDownLoad(final AuCloudIOTask task, final CacheData cacheData) {
        task.executeDownloadOperation = new AsyncTask<Void, Long, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... param) {
                boolean result = false;
                if (!(cacheData.cachePath == null || cacheData.cachePath.length() <= 0 || !new File(cacheData.cachePath).exists())) {
                    Log.d("AuCloud.java", "executeDownLoad cacheData.cachePath:" + cacheData.cachePath);
                    // Hash the cached file and compare it with the cached checksum
                    MessageDigest md = null;
                    DigestInputStream dis = null;
                    try {
                        md = MessageDigest.getInstance("SHA-512");
                        dis = new DigestInputStream(new FileInputStream(new File(cacheData.cachePath)), md);
                        byte[] buffer = new byte[262144];
                        // A cancel stops hashing early. As in the check above, onPostExecute does
                        // not run afterwards, so the partial digest is never used.
                        while (dis.read(buffer) > 0 && !isCancelled()) {
                        }
                        String algorithmResult = AuCloud.this.byteArrayToHex(dis.getMessageDigest().digest());
                        if (AuCloud.DBG) {
                            Log.d("AuCloud.java", "md5:" + algorithmResult);
                        }
                        try {
                            dis.close();
                        } catch (Exception e) {
                        }
                        // A null or empty cached checksum, or any mismatch, leaves result false
                        // and leads to a full download.
                        if (cacheData.md5 != null && cacheData.md5.length() > 0 && cacheData.md5.equals(algorithmResult)) {
                            result = true;
                        }
                    } catch (NoSuchAlgorithmException e2) {
                        Log.e("AuCloud.java", e2.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e3) {
                            }
                        }
                    } catch (IOException e4) {
                        Log.e("AuCloud.java", e4.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e5) {
                            }
                        }
                    } catch (Exception e6) {
                        Log.e("AuCloud.java", e6.toString());
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e7) {
                            }
                        }
                    } catch (Throwable th) {
                        if (dis != null) {
                            try {
                                dis.close();
                            } catch (Exception e8) {
                            }
                        }
                        throw th;
                    }
                }
                return Boolean.valueOf(result);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (AuCloud.DBG) {
                    Log.d("AuCloud.java", "executeDownLoad result:" + result);
                }
                task.executeDownloadOperation = null;
                if (!task.isCancel() && !task.isPause()) {
                    if (result.booleanValue()) {
                        AuCloud.this.executeCopyTask(task, cacheData.cachePath);
                    } else {
                        AuCloud.this.executeDownloadFile(task);
                    }
                }
            }
        }.executeOnExecutor(this.mIOTaskExecutor, new Void[0]);
    }
}
