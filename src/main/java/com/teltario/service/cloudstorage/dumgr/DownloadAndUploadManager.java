/*
 * Singleton that routes each client Message to the CloudBase manager picked by the request's
 * storage type, and listens to every manager's events. Requests carry a MsgObj under
 * bundle_key_msgobj. transfer records the final reply code for each message id, because the later
 * callbacks only get a TaskInfo and must look the code up by its msgId. init must run first, since
 * every other path reads mContext. One receiver forwards network reconnects and removed media to
 * all managers, and each group that asks for it gets a progress notification whose id is the hash
 * of the group's uuid.
 */
package com.teltario.service.cloudstorage.dumgr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.teltario.service.cloudstorage.R;
import com.teltario.service.cloudstorage.common.MsgObj;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Runs the download and upload requests of CloudStorageService through the managers of
 * CloudFactory and turns their callbacks into replies to the requesting client: a final reply
 * (108 upload, 109 download) with result code 1 or -1 and the error, the state changes (130),
 * progress (131) and unfinished tasks (132) with the task as UnFinishTaskObj, and the answer to a
 * query of unfinished tasks (133).
 */
public class DownloadAndUploadManager implements CloudBase.EventCallback {
    private static final boolean DBG = MgrLog.DBG;
    private static final String TAG = "DownloadAndUploadManager";
    public static final int MSG_RESPONSE_UPLOAD = 108;
    public static final int MSG_RESPONSE_DOWNLOAD = 109;
    public static final int MSG_RESPONSE_TASK_STATE = 130;
    public static final int MSG_RESPONSE_TASK_PROGRESS = 131;
    public static final int MSG_RESPONSE_UNFINISHED_TASK = 132;
    public static final int MSG_RESPONSE_QUERY_UNFINISHED_TASK = 133;
    private static final String CHANNEL_ID = "cloud_transfers";

    private static final DownloadAndUploadManager sInstance = new DownloadAndUploadManager();
    private Context mContext;
    /** The final reply code of each request still in work, by message id. */
    private final HashMap<String, Integer> mReplyCodes = new HashMap<String, Integer>();

    /**
     * Serves both filters registered in init: a connectivity broadcast matters only if a network
     * is now up, and any other intent with data is a media event that names a storage path.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (isNetworkConnected()) {
                    for (CloudBase cloud : CloudFactory.getClouds()) {
                        cloud.onNetworkConnection();
                    }
                }
            } else if (intent.getData() != null) {
                ArrayList<String> removed = new ArrayList<String>();
                // One event names one path; the list is the form onSdcardRemoved takes.
                removed.add(intent.getData().getPath());
                for (CloudBase cloud : CloudFactory.getClouds()) {
                    cloud.onSdcardRemoved(mContext, removed);
                }
            }
        }
    };

    private DownloadAndUploadManager() {
    }

    public static DownloadAndUploadManager getInstance() {
        return sInstance;
    }

    /** Joins every manager and reloads their stored tasks; later calls only reload. */
    public void init(Context context, Handler cfsHandler) {
        // The first call is recognised by mContext still being null: the listener and receivers
        // are added once, while initDb runs on every call.
        boolean first = mContext == null;
        mContext = context;
        for (CloudBase cloud : CloudFactory.getClouds()) {
            if (first) {
                cloud.addEventListener(this);
            }
            cloud.initDb(context, cfsHandler);
        }
        if (first) {
            // Registered on the application context, so the registration is not tied to the
            // lifetime of the context passed in.
            context.getApplicationContext().registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
            media.addAction(Intent.ACTION_MEDIA_REMOVED);
            media.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: URI of the mount point, and a filter with no data
            // scheme would match none of them.
            media.addDataScheme("file");
            context.getApplicationContext().registerReceiver(mReceiver, media);
        }
    }

    private static MsgObj msgObjOf(Message msg) {
        Bundle data = msg.getData();
        // A Bundle from another process needs this class loader before MsgObj can be unparceled;
        // getParcelable gives null if the key is absent.
        data.setClassLoader(MsgObj.class.getClassLoader());
        return data.getParcelable("bundle_key_msgobj");
    }

    private CloudBase cloudOf(MsgObj msgObj) {
        // Null when there is no MsgObj, no storage object, or no manager for the storage type.
        return msgObj == null || msgObj.getStorageObj() == null ? null
                : CloudFactory.getCloud(msgObj.getStorageObj().getStorageType());
    }

    public void upload(Message msg) {
        transfer(msg, MSG_RESPONSE_UPLOAD);
    }

    public void download(Message msg) {
        transfer(msg, MSG_RESPONSE_DOWNLOAD);
    }

    private void transfer(Message msg, int replyCode) {
        MsgObj msgObj = msgObjOf(msg);
        CloudBase cloud = cloudOf(msgObj);
        // With no manager, the client is answered at once with the final code: error 5 when the
        // storage object is missing, 1 for a storage type without a manager.
        if (cloud == null) {
            if (msgObj != null) {
                msgObj.setResultCode(-1);
                msgObj.setErrMsg(msgObj.getStorageObj() == null ? 5 : 1);
            }
            // A missing MsgObj still gets a reply, with a null payload.
            reply(msg.replyTo, replyCode, msgObj);
            return;
        }
        // Stored before the hand-off, so a callback that arrives while upload or download is still
        // running already finds the code.
        synchronized (mReplyCodes) {
            mReplyCodes.put(msgObj.getMsgId(), replyCode);
        }
        if (replyCode == MSG_RESPONSE_UPLOAD) {
            cloud.upload(mContext, msg);
        } else {
            cloud.download(mContext, msg);
        }
    }

    /** Cancels a request, also while its files are still being listed. */
    public void cancel(Message msg) {
        MsgObj msgObj = msgObjOf(msg);
        CloudBase cloud = cloudOf(msgObj);
        if (cloud == null) return;
        // Cancels by message id first, for a request that has no task yet, and then cancels the
        // task found for that id, if there is one.
        cloud.cancelTaskByMsgId(msgObj.getMsgId());
        TaskInfo taskInfo = cloud.getTaskId(mContext, msgObj.getMsgId());
        if (taskInfo != null) {
            cloud.cancel(taskInfo.getTaskId());
        }
    }

    public void pause(Message msg) {
        MsgObj msgObj = msgObjOf(msg);
        CloudBase cloud = cloudOf(msgObj);
        // An unknown storage type or a message without a task is ignored and gets no reply; resume
        // below behaves the same way.
        TaskInfo taskInfo = cloud == null ? null : cloud.getTaskId(mContext, msgObj.getMsgId());
        if (taskInfo != null) {
            cloud.pause(taskInfo.getTaskId());
        }
    }

    public void resume(Message msg) {
        MsgObj msgObj = msgObjOf(msg);
        CloudBase cloud = cloudOf(msgObj);
        TaskInfo taskInfo = cloud == null ? null : cloud.getTaskId(mContext, msgObj.getMsgId());
        if (taskInfo != null) {
            cloud.resume(taskInfo.getTaskId());
        }
    }

    public void queryUnfinishedTasks(Message msg) {
        CloudBase cloud = cloudOf(msgObjOf(msg));
        if (cloud != null) {
            cloud.onQueryUnfinishTask(mContext, msg);
        }
    }

    /** Each manager reports the current task of each of its groups to that task's client. */
    public void getUnfinishedTasks() {
        for (CloudBase cloud : CloudFactory.getClouds()) {
            cloud.onGetUnfinishTask(mContext);
        }
    }

    public void updateNotificationBar() {
        for (CloudBase cloud : CloudFactory.getClouds()) {
            cloud.onUpdateNotificationBar(mContext);
        }
    }

    /** Drops the tasks of accounts that are no longer signed in. */
    public void onAccountsChanged() {
        for (CloudBase cloud : CloudFactory.getClouds()) {
            cloud.cancelAllTaskByLoginAccount(mContext);
        }
    }

    public boolean isWifiConnected() {
        // Looks at the Wi-Fi network itself, not the active one; no service or no Wi-Fi info gives
        // false.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A Wi-Fi-only task waits for Wi-Fi: tell the user. */
    public void showToast() {
        // Toast.makeText needs a Looper on the calling thread.
        Toast.makeText(mContext, R.string.wait_for_wifi, Toast.LENGTH_SHORT).show();
    }

    private void reply(Messenger replyTo, int what, MsgObj msgObj) {
        if (replyTo == null) return;
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // The message is lost for a dead client and is not sent again.
            Log.w(TAG, "client is gone: " + e);
        }
    }

    /**
     * Returns the reply code stored for msgId, or fallback when there is none; remove ends
     * tracking, e.g. an upload stored as 108 answers 108, and after removal a later lookup gets
     * the caller's fallback.
     */
    private int finalCode(String msgId, boolean remove, int fallback) {
        synchronized (mReplyCodes) {
            Integer code = remove ? mReplyCodes.remove(msgId) : mReplyCodes.get(msgId);
            return code != null ? code : fallback;
        }
    }

    private static MsgObj withTask(TaskInfo ti) {
        // Reuses the task's own MsgObj when there is one, so replies keep the client's ids; the
        // same object is changed in place for each reply about that task.
        MsgObj msgObj = ti.getMsgObj() != null ? ti.getMsgObj() : new MsgObj();
        MsgObj.UnFinishTaskObj task = new MsgObj.UnFinishTaskObj();
        task.setStorageType(ti.storageType);
        task.setNetType(ti.getGroup().getNetType());
        task.setTaskId(ti.taskId);
        task.setFileName(ti.fileName);
        task.setSrcPath(ti.srcPath);
        task.setDestPath(ti.dstPath);
        task.setProgress(ti.progress);
        task.setSize(ti.size);
        task.setStatus(ti.status);
        task.setErrCode(ti.errorCode);
        task.setErrMsg(ti.errorMsg);
        task.setTaskType(ti.taskType);
        task.setMsgId(ti.msgId);
        task.setAppName(ti.getGroup().getAppName());
        msgObj.setUnFinishTasks(new MsgObj.UnFinishTaskObj[] {task});
        return msgObj;
    }

    @Override
    public void onTaskStateChanged(CloudBase mgr, TaskInfo ti, int newState) {
        if (DBG) Log.d(TAG, "onTaskStateChanged " + ti.fileName + " state " + newState);
        MsgObj msgObj = withTask(ti);
        // Every state change is sent as 130 before any final reply.
        reply(ti.getReplyto(), MSG_RESPONSE_TASK_STATE, msgObj);
        TaskInfoGroup group = ti.getGroup();
        // True for the last child of its group or for an empty group; e.g. in a group of three,
        // only the third task can end the request.
        boolean lastOfGroup = group.getCount() == 0 || group.getChildAt(group.getCount() - 1) == ti;
        // Used only when no code was stored for the message id.
        int fallback = ti.isUpLoadingType() ? MSG_RESPONSE_UPLOAD : MSG_RESPONSE_DOWNLOAD;
        // States 6 and 2 clear the group's notification at once, and state 5 clears it only on the
        // last task; the id matches the one used in onResponseUpdateNotificationBar.
        if (group.isShowNotificationBar() && (newState == 6 || newState == 2 || (newState == 5 && lastOfGroup))) {
            ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(group.getUuid().hashCode());
        }
        // State 5 on the last task sends result 1 with the stored code and stops tracking the
        // request.
        if (newState == 5 && lastOfGroup) {
            msgObj.setResultCode(1);
            reply(ti.getReplyto(), finalCode(ti.msgId, true, fallback), msgObj);
        } else if (newState == 6) {
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(ti.errorCode);
            reply(ti.getReplyto(), finalCode(ti.msgId, false, fallback), msgObj);
        } else if (newState == 2 && lastOfGroup) {
            finalCode(ti.msgId, true, fallback);
        }
    }

    @Override
    public void onTaskProcess(CloudBase mgr, TaskInfo ti, double totalSize, double processSize) {
        // totalSize and processSize are not used; progress and size come from the TaskInfo through
        // withTask.
        reply(ti.getReplyto(), MSG_RESPONSE_TASK_PROGRESS, withTask(ti));
    }

    @Override
    public void onAddTaskError(CloudBase mgr, MsgObj msgObj, Messenger messenger, int destFlag, int errcode, String errString) {
        Log.w(TAG, "onAddTaskError " + errcode + " " + errString);
        // destFlag 1 selects upload and any other value selects download; this is used only when
        // nothing was stored.
        int fallback = destFlag == 1 ? MSG_RESPONSE_UPLOAD : MSG_RESPONSE_DOWNLOAD;
        // The entry is removed because this is the request's final reply; without a MsgObj there
        // is no id to look up.
        int code = msgObj == null ? fallback : finalCode(msgObj.getMsgId(), true, fallback);
        if (msgObj != null) {
            msgObj.setResultCode(-1);
            msgObj.setErrMsg(errcode);
        }
        reply(messenger, code, msgObj);
    }

    @Override
    public void onResponseUnFinishTask(CloudBase mgr, TaskInfo ti, double totalSize) {
        reply(ti.getReplyto(), MSG_RESPONSE_UNFINISHED_TASK, withTask(ti));
    }

    /** Shows the progress of the current task for groups that asked for the notification bar. */
    @Override
    public void onResponseUpdateNotificationBar(CloudBase mgr, TaskInfo ti, double totalSize) {
        // Checked first, so no channel or notification is created for groups that did not ask for
        // the bar.
        if (!ti.getGroup().isShowNotificationBar()) return;
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a channel is required; creating an existing channel again does not change
        // its importance, so repeating this on each update leaves it as it is.
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.cloud_transfers), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        // Whole percent of progress over size, e.g. 30 of 120 gives 25; a size of 0 or less shows
        // 0 instead of dividing by zero.
        int percent = ti.size > 0 ? (int) (ti.progress * 100 / ti.size) : 0;
        builder.setSmallIcon(ti.isUpLoadingType() ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_download)
                .setContentTitle(ti.fileName)
                .setProgress(100, percent, false)
                .setOngoing(true);
        // One id per group, so each update replaces that group's notification and
        // onTaskStateChanged can cancel it by the same hash.
        nm.notify(ti.getGroup().getUuid().hashCode(), builder.build());
    }

    @Override
    public void onResponseQueryUnFinishTask(CloudBase mgr, MsgObj msgObj, Messenger messenger) {
        // The manager's MsgObj is passed on unchanged as 133.
        reply(messenger, MSG_RESPONSE_QUERY_UNFINISHED_TASK, msgObj);
    }
}
