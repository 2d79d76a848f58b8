/*
 * Base for cloud transfer managers: subclasses implement the download, upload, cancel and
 * task-query operations, and this class relays their task events to registered EventCallback
 * listeners and offers shared file, network and storage helpers. Each send method wraps a listener
 * loop in runInMainThread, so listeners run on mMainHandler's thread, or inline when the caller is
 * already on the main Looper. The helpers move a file by copy-then-delete, going through SAF
 * document URIs for an external card, and create missing SAF folders. They also report
 * connectivity, estimate free space in kilobytes, and decide whether a path's volume is unmounted
 * or in a removed list. Listeners must be registered before events are sent, because events sent
 * with no listeners are lost.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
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
import java.util.ArrayList;
import java.util.Stack;
import java.util.UUID;

public abstract class CloudBase {
	private static final boolean DBG = MgrLog.DBG;
    /**
     * Resume capability flags fixed by the subclass at construction; pause and resume below throw
     * unless a subclass overrides them.
     */
    private boolean mSupportDownloadResume;
    private boolean mSupportUploadResume;
    /**
     * Listeners are notified in registration order and the list is iterated inside runnables on
     * mMainHandler, so a listener that adds or removes a listener from within a callback makes the
     * for-each loop throw ConcurrentModificationException.
     */
    private ArrayList<EventCallback> mCallbacks = new ArrayList<EventCallback>();
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object (a thread without a Looper makes it throw); posted events reach the
     * main thread only when construction happens there.
     */
    private Handler mMainHandler = new Handler();
    
    /**
     * Receiver side of the send methods below; every method gets the sending manager as its first
     * argument, so one listener can serve several managers.
     */
    interface EventCallback {
        void onTaskStateChanged(CloudBase mgr, TaskInfo ti, int newState);
        void onTaskProcess(CloudBase mgr, TaskInfo ti, double totalSize, double processSize);
        /**
         * destFlag, errcode and errString are forwarded unchanged from sendOnAddTaskError,
         * together with the request's MsgObj and reply Messenger.
         */
        void onAddTaskError(CloudBase mgr, MsgObj msgObj, Messenger messenger, int destFlag, int errcode, String errString);
        void onResponseUnFinishTask(CloudBase mgr, TaskInfo ti, double totalSize);
        void onResponseUpdateNotificationBar(CloudBase mgr, TaskInfo ti, double totalSize);
        void onResponseQueryUnFinishTask(CloudBase mgr, MsgObj msgObj, Messenger messenger);
    }
    
    CloudBase(boolean isSupportDownloadResume, boolean isSupportUploadResume) {
        mSupportDownloadResume = isSupportDownloadResume;
        mSupportUploadResume = isSupportUploadResume;
    }
    
    /**
     * Operations every subclass must implement; getTaskId is the only one that returns a value, a
     * TaskInfo for the given id string.
     */
    abstract void initDb(Context context, Handler dbHandler);
    abstract void download(Context context, Message msg);
    abstract void upload(Context context, Message msg);
    abstract void cancelTaskByMsgId(String taskId);
    abstract TaskInfo getTaskId(Context context, String taskId);
    abstract void cancel(String taskId);
    abstract void cancelAllTaskByLoginAccount(Context mContext);
    abstract void onGetUnfinishTask(Context context);
    abstract void onUpdateNotificationBar(Context context);
    abstract void onNetworkConnection();
    abstract void onQueryUnfinishTask(Context context, Message msg);
    abstract void onSdcardRemoved(Context context, ArrayList<String> removedSdcardList);
    
    public abstract void runDownload();
    /**
     * Default for managers without pause support: it always throws, so callers must catch
     * UnsupportedOperationException unless the subclass overrides this.
     */
    void pause(String taskId) throws UnsupportedOperationException{
        throw new UnsupportedOperationException();
    }
    
    /**
     * Same default as pause: throws unless overridden by a subclass that supports resuming.
     */
    void resume(String taskId) throws UnsupportedOperationException{
        throw new UnsupportedOperationException();
    }
    
    Handler getMainHandler(){
        return mMainHandler;
    }
    
    /**
     * Duplicates are not filtered, so registering the same callback twice delivers each event
     * twice, and one removeEventListener call removes only one of the entries.
     */
    void addEventListener(EventCallback callback) {
        mCallbacks.add(callback);
    }

    void removeEventListener(EventCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * On the main Looper the runnable runs synchronously, so listeners have finished before the
     * send method returns; from any other thread it is queued on mMainHandler and delivered later,
     * in posting order.
     */
    protected void runInMainThread(Runnable r) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            r.run();
        } else {
            getMainHandler().post(r);
        }
    }
    
    /**
     * All send methods share this pattern: arguments are captured as finals, and the loop over
     * mCallbacks runs through runInMainThread, so listeners need no thread switching of their own.
     */
    protected void sendOnAddTaskError(final MsgObj msgObj, final Messenger Msger, final int destFlag , final int errcode, final String errString) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback eventCallback : mCallbacks) {
                    eventCallback.onAddTaskError(CloudBase.this, msgObj, Msger, destFlag, errcode, errString);
                }
            }
        });
    }
    
    /**
     * Both sizes are passed straight through; no ratio or percentage is computed here.
     */
    protected void sendOnTaskProcess(final TaskInfo ti, final double totalSize, final double processSize) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback eventCallback : mCallbacks) {
                    eventCallback.onTaskProcess(CloudBase.this, ti, totalSize, processSize);
                }
            }
        });
    }
    
    protected void sendOnResponseUnFinishTask(final TaskInfo ti, final double totalSize) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback eventCallback : mCallbacks) {
                    eventCallback.onResponseUnFinishTask(CloudBase.this, ti, totalSize);
                }
            }
        });
    }
    
    protected void sendOnResponseQueryUnFinishTask(final MsgObj msgObj, final Messenger mMessenger) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback eventCallback : mCallbacks) {
                    eventCallback.onResponseQueryUnFinishTask(CloudBase.this, msgObj, mMessenger);
                }
            }
        });
    }
    
    protected void sendOnResponseUpdateNotificationBar(final TaskInfo ti, final double totalSize) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback eventCallback : mCallbacks) {
                    eventCallback.onResponseUpdateNotificationBar(CloudBase.this, ti, totalSize);
                }
            }
        });
    }
    
    /**
     * newState is forwarded as given; it is not checked against the task's previous state.
     */
    protected void sendOnTaskStateChanged(final TaskInfo ti, final int newState) {
        runInMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventCallback eventCallback : mCallbacks) {
                    eventCallback.onTaskStateChanged(CloudBase.this, ti, newState);
                }
            }
        });
    }

    // Copies the source into the target, then deletes the source.
    public boolean copyFile(File sourceFile, File targetFile, Context context, boolean isExternalSdcard) {
        // Becomes true only after the copy loop and flush finish without an exception.
        boolean result = false;
        BufferedInputStream inBuff = null;
        BufferedOutputStream outBuff = null;
        ParcelFileDescriptor sourcePfd = null;
        ParcelFileDescriptor targetPfd = null;
        DocumentFile targetDocFile;
        
        try {
            // External card branch: source and target are opened as file descriptors through the
            // content resolver with DocumentFile URIs from SAFUtils, then wrapped in ordinary
            // streams, so the copy loop below serves both branches.
            if (isExternalSdcard) {
                sourcePfd = context.getContentResolver().openFileDescriptor(
                        SAFUtils.getSAFUtilsInstance().getDocFileFromPath(sourceFile.getAbsolutePath()).getUri(), "rw");
                inBuff = new BufferedInputStream(new FileInputStream(sourcePfd.getFileDescriptor()));

                // Three target cases: missing parent folder (create the folder chain, then the
                // file), existing parent but missing file (create the file), or existing file
                // (reuse it). Example: target /x/new/f.bin with /x/new absent takes the first
                // case, and createFile gets the MIME type derived from the file name.
                File tempParentFile = targetFile.getParentFile();
                if (!tempParentFile.exists()) {
                    createExternalSdcardFolders(tempParentFile);
                    DocumentFile tempDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tempParentFile.getAbsolutePath());
                    String mType = FileUtility.getMimeType(targetFile.getName());
                    if (DBG) Log.d("CloudBase.java", "executeCopyTask mimeType:"+mType);
                    targetDocFile = tempDocFile.createFile(mType, targetFile.getName());
                } else if (!targetFile.exists()) {
                    String mType = FileUtility.getMimeType(targetFile.getName());
                    if (DBG) Log.d("CloudBase.java", "executeCopyTask createFile mimeType:"+mType);
                    DocumentFile tempDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(tempParentFile.getAbsolutePath());
                    targetDocFile = tempDocFile.createFile(mType, targetFile.getName());
                } else {
                    targetDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(targetFile.getAbsolutePath());
                }
                // "rwt" opens for writing with truncation, so an existing target longer than the
                // source keeps no leftover bytes.
                targetPfd = context.getContentResolver().openFileDescriptor(targetDocFile.getUri(), "rwt");
                outBuff = new BufferedOutputStream(new FileOutputStream(targetPfd.getFileDescriptor()));
            } else {
                // Plain branch: FileOutputStream creates or truncates the target, but the parent
                // folder must already exist; otherwise the exception lands in the catch below and
                // false is returned.
                inBuff = new BufferedInputStream(new FileInputStream(sourceFile));
                outBuff = new BufferedOutputStream(new FileOutputStream(targetFile));
            }
            
            // 8 KiB buffer; read returns -1 only at end of stream, and a short read writes just
            // len bytes, so a 10000-byte file is copied as 8192 and then 1808 bytes.
            byte[] b = new byte[8192];
            int len = 0;

            while ((len = inBuff.read(b)) != -1) {
                outBuff.write(b, 0, len);
            }

            outBuff.flush();
            // The source is deleted once the data is flushed; the delete outcome is only logged,
            // so true is returned even when the source remains.
            boolean isSuccess = sourceFile.delete();
            if (DBG) Log.d("CloudBase.java", "copyFile isSuccess:"+isSuccess);
            result = true;
        } catch (IOException e) {
            // Any failure, including a null DocumentFile or descriptor in the SAF branch, is
            // logged and leaves result false; a partly written target is left in place.
            Log.e("CloudBase.java", "IOException:"+e.toString());
        } catch (Exception e) {
            Log.e("CloudBase.java", "Exception:"+e.toString());
        } finally {
            // Each close has its own try, so one failing close does not skip the others; streams
            // are closed before the descriptors they wrap.
            try {
                if (inBuff != null) {
                    inBuff.close();
                }
            } catch (Exception e) {}
            try {
                if (outBuff != null) {
                    outBuff.close();
                }
            } catch (Exception e) {}
            try {
                if (sourcePfd != null) {
                    sourcePfd.close();
                }
            } catch (Exception e) {}
            try {
                if (targetPfd != null) {
                    targetPfd.close();
                }
            } catch (Exception e) {}
            
        }
        
        return result;
    }
    
    /**
     * Returns nothing and only logs exceptions, so a caller that needs the folder must check for
     * it afterwards.
     */
    public void createExternalSdcardFolders(File file) {
        try {
            if (DBG) Log.d("CloudBase.java", "createFolders file.getAbsolutePath():"+file.getAbsolutePath());
            Stack<File> FoldersStack = new Stack<File>();
            
            // Pushes missing folders from the deepest one upward. Example: for /card/a/b/c where
            // only /card/a exists, c then b are pushed; popping yields b (created under /card/a)
            // and then c (created under /card/a/b), so each parent exists before its child.
            while (!file.exists()) {
                FoldersStack.push(file);
                if (DBG) Log.d("CloudBase.java", "createFolders path:"+file.getAbsolutePath());
                file = file.getParentFile();
            }
            
            while(!FoldersStack.isEmpty()) {
                File leafFolder = FoldersStack.pop();
                // Rechecked before creating because the folder may exist by now; when SAFUtils
                // returns null for the parent, that level is skipped without error.
                if (!leafFolder.exists()) {
                    DocumentFile tempDocFile = SAFUtils.getSAFUtilsInstance().getDocFileFromPath(leafFolder.getParent());
                    if (DBG) Log.d("CloudBase.java", "createFolders folderFile.getParent():"+leafFolder.getParent());
                    if (tempDocFile != null) {
                        tempDocFile.createDirectory(leafFolder.getName());
                    }
                }
            }
            
            if (!FoldersStack.isEmpty()) {
                FoldersStack.clear();
            }
        } catch (Exception e) {
            Log.e("CloudBase.java", "Exception:"+e.toString());
        }
    }

    /**
     * Uppercase hex with two digits per byte: {0x0A, (byte) 0xFF} gives "0AFF". The mask turns the
     * signed byte into 0..255 before formatting, and an empty array gives an empty string.
     */
    public String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
       for(byte b: a)
          sb.append(String.format("%02X", b & 0xff));
       return sb.toString();
    }
    
    /**
     * True only when a ConnectivityManager exists and reports an active network that is connected;
     * having no active network returns false.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager mConnMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnMgr != null) {
            NetworkInfo mNetworkInfo = mConnMgr.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isConnected();
            }
        }
        return false;
    }
    
    /**
     * Returns free space in kilobytes, not bytes, for the volume holding path, and 0 for a null or
     * empty path.
     */
    public long getAvailSpace(Context context, String path) {
        Log.d("CloudBase.java", "getAvailSpace path:"+path);
        long availSpace = 0;
        int MOUNTED = 0;
        
        try {
            if (path == null || (path != null && path.length() == 0)) return 0;
            StorageManager mStorageManager = null;
            
            if (MOUNTED == 0) {
                mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            }
            
            StorageVolume[] storageVolume = mStorageManager.getVolumeList();
            
            // The first matching volume decides, so the order from getVolumeList matters. Three
            // kinds match: an emulated volume (path under /sdcard or under the volume path), a
            // removable volume mounted at one of the three listed card roots while path starts
            // with any of them, and a volume whose path contains USB with path under it.
            if (storageVolume != null && storageVolume.length > 0) {
                for (int i = 0; i < storageVolume.length; i++) {
                    if (DBG) Log.d("CloudBase.java", "getAvailSpace storageVolume[i]:"+storageVolume[i]);
                    
                    if (storageVolume[i].isEmulated() && (path.startsWith("/sdcard") ||
                            path.startsWith(storageVolume[i].getPath()))) {
                        StatFs statFs = new StatFs(storageVolume[i].getPath());
                        // Shift before multiply: 2048 available blocks of 4096 bytes give (2048 >>
                        // 10) * 4096 = 8192 KB. Fewer than 1024 free blocks yield 0, which sends
                        // the method to the fallback below.
                        availSpace = ((statFs.getAvailableBlocks() >> 10) * statFs.getBlockSize());
                        if (DBG) Log.d("CloudBase.java", "getAvailSpace isEmulated MEDIA_MOUNTED availSpace: "+ availSpace+"KB");
                        break;
                    } else if (storageVolume[i].isRemovable() && (path.startsWith("/Removable/MicroSD")
                            || path.startsWith("/storage/MicroSD") || path.startsWith("/storage/sdcard1"))
                            && (storageVolume[i].getPath().equals("/Removable/MicroSD") || storageVolume[i].getPath().equals("/storage/MicroSD")
                            || storageVolume[i].getPath().equals("/storage/sdcard1"))) {
                        // Same kilobyte formula as the emulated case; a path under one card root
                        // also matches a volume at another root, such as /storage/sdcard1/x
                        // against volume /storage/MicroSD.
                        StatFs statFs = new StatFs(storageVolume[i].getPath());
                        availSpace = ((statFs.getAvailableBlocks() >> 10) * statFs.getBlockSize());
                        if (DBG) Log.d("CloudBase.java", "getAvailSpace isRemovable MEDIA_MOUNTED availSpace: "+ availSpace+"KB");
                        break;
                    } else if (storageVolume[i].getPath().contains("USB") && path.startsWith(storageVolume[i].getPath())) {
                        File tempFile = new File(storageVolume[i].getPath());
                        // getUsableSpace is in bytes, so shifting right by 10 gives KB: 5242880
                        // bytes become 5120.
                        availSpace = (tempFile.getUsableSpace() >> 10);
                        if (DBG) Log.d("CloudBase.java", "getAvailSpace usb MEDIA_MOUNTED availSpace: "+ availSpace+"KB");
                        break;
                    }
                }
            } else {
                Log.e("CloudBase.java", "storageVolume == null || storageVolume.length == 0");
            }
            
        } catch (Exception e) {
            Log.e("CloudBase.java", "getAvailSpace exception:"+e.toString());
        }
        
        // Fallback when no volume matched, the lookup failed or the result was 0: it measures the
        // usable space of path's parent directory. A null path or one without a parent throws
        // here, which is logged, and 0 is returned.
        if (availSpace == 0) {
            try {
                File tempFile = new File(path);
                File parentFile = tempFile.getParentFile();
                availSpace = (parentFile.getUsableSpace() >> 10);
            } catch (Exception e) {
                Log.e("CloudBase.java", "getAvailSpace 11 exception:"+e.toString());
            }
        }
        
        Log.d("CloudBase.java", "getAvailSpace availSpace: "+ availSpace+"KB");
        
        return availSpace;
    }
    
    /**
     * True when path lies on a volume whose state is not MEDIA_MOUNTED. False for a null or empty
     * path, a path on a mounted volume, or a path that matches no volume.
     */
    public boolean isExternalSdcardRemoved(Context context, String path) {
        Log.d("CloudBase.java", "isExternalSdcardRemoved path:"+path);
        boolean result = false;
        
        if (path == null || (path != null && path.length() == 0)) return false;
        
        try {
            StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (mStorageManager != null) {
                StorageVolume[] storageVolume = mStorageManager.getVolumeList();

                if (storageVolume != null && storageVolume.length > 0) {
                    for (int i = 0; i < storageVolume.length; i++) {
                        if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved storageVolume[i]:"+storageVolume[i]);
                        // Volumes are checked in list order and the first match decides in both
                        // branches. The match rules follow getAvailSpace without the emulated
                        // check, so any volume whose path is a prefix of path counts.
                        if (mStorageManager.getVolumeState(storageVolume[i].getPath()).equals(Environment.MEDIA_MOUNTED)) {
                            if (DBG) Log.d("CloudBase.java", storageVolume[i].getPath()+" is mounted");
                            if (path.startsWith(storageVolume[i].getPath())) {
                                if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED internal storage");
                                result = false;
                                break;
                            } else if ( (path.startsWith("/Removable/MicroSD") || path.startsWith("/storage/MicroSD")
                                    || path.startsWith("/storage/sdcard1")) && (storageVolume[i].getPath().equals("/Removable/MicroSD")
                                    || storageVolume[i].getPath().equals("/storage/MicroSD")
                                    || storageVolume[i].getPath().equals("/storage/sdcard1"))) {
                                if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED external sdcard");
                                result = false;
                                break;
                            } else if (storageVolume[i].getPath().contains("USB") && path.startsWith(storageVolume[i].getPath())) {
                                if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_MOUNTED usb");
                                result = false;
                                break;
                            }
                        } else {
                            if (DBG) Log.d("CloudBase.java", storageVolume[i].getPath()+" is unmounted");
                            // An unmounted volume that matches by prefix, by card root or as USB
                            // marks the path as removed.
                            if (path.startsWith(storageVolume[i].getPath())) {
                                if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED");
                                result = true;
                                break;
                            } else if ( (path.startsWith("/Removable/MicroSD") || path.startsWith("/storage/MicroSD")
                                    || path.startsWith("/storage/sdcard1")) && (storageVolume[i].getPath().equals("/Removable/MicroSD")
                                    || storageVolume[i].getPath().equals("/storage/MicroSD")
                                    || storageVolume[i].getPath().equals("/storage/sdcard1"))) {
                                if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED external sdcard");
                                result = true;
                                break;
                            } else if (storageVolume[i].getPath().contains("USB") && path.startsWith(storageVolume[i].getPath())) {
                                if (DBG) Log.d("CloudBase.java", "isExternalSdcardRemoved MEDIA_UNMOUNTED usb");
                                result = true;
                                break;
                            }
                        }
                    }
                } else {
                    // With no volume list, writability is probed by creating a randomly named
                    // folder beside path, e.g. /card/dir/<uuid> for /card/dir/f. If it can't be
                    // written, the card counts as removed; otherwise the probe folder is deleted
                    // again.
                    if (DBG) Log.d("CloudBase.java", "storageVolume == null || storageVolume.length == 0");
                    File tempFile = new File(path);
                    String parentPath = tempFile.getParent();
                    String myPath = parentPath+File.separator+UUID.randomUUID().toString();
                    File myFile = new File(myPath);
                    myFile.mkdirs();
                    if (!myFile.canWrite()) {
                        Log.d("CloudBase.java", "External sdcard is removed!!!");
                        result = true;
                    } else {
                        myFile.delete();
                    }
                }
            } else {
                // No StorageManager service counts as removed.
                result = true;
            }
        } catch (Exception e) {
            Log.e("CloudBase.java", "isExternalSdcardRemoved exception:"+e.toString());
            // Any exception, such as a null state from getVolumeState, also makes the method
            // report the path as removed.
            result = true;
        }
        
        return result;
    }
    
    /**
     * True when destPath lies under any entry of mRemovedSdcardList, or when destPath is under one
     * of the three card roots and the list holds any of those roots. False for a null or empty
     * destPath or an empty list; the list itself must not be null.
     */
    public boolean isRemoveGroup(ArrayList<String> mRemovedSdcardList, String destPath) {
        boolean result = false;
        if (DBG) Log.d("CloudBase.java", "isRemoveGroup mRemovedSdcardList.size:"+mRemovedSdcardList.size()+" destPath:"+destPath);
        
        if (destPath == null || (destPath != null && destPath.length() == 0)) return result;
        
        if (mRemovedSdcardList.size() > 0) {
            for (int i = 0; i < mRemovedSdcardList.size(); i++) {
                // The first matching entry ends the scan. Example: list ["/storage/MicroSD"] with
                // destPath "/storage/sdcard1/a" fails the prefix test but matches the card-root
                // rule, so the result is true.
                if (destPath.startsWith(mRemovedSdcardList.get(i))) {
                    if (DBG) Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED");
                    result = true;
                    break;
                } else if ( (destPath.startsWith("/Removable/MicroSD") || destPath.startsWith("/storage/MicroSD")
                        || destPath.startsWith("/storage/sdcard1")) && (mRemovedSdcardList.get(i).equals("/Removable/MicroSD")
                        || mRemovedSdcardList.get(i).equals("/storage/MicroSD")
                        || mRemovedSdcardList.get(i).equals("/storage/sdcard1"))) {
                    if (DBG) Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED external sdcard");
                    result = true;
                    break;
                }else if (mRemovedSdcardList.get(i).contains("USB") && destPath.startsWith(mRemovedSdcardList.get(i))) {
                    if (DBG) Log.d("CloudBase.java", "isRemoveGroup MEDIA_UNMOUNTED usb");
                    result = true;
                    break;
                }
            }
        }
        
        return result;
    }
}
