/*
 * Bound service that turns client Messages into work. ServiceHandler runs on the main thread and
 * routes each message by its what: data-provider commands go to the DataProviderManager, cloud
 * requests go to the CloudHandler registered for the MsgObj's storage type, and transfer commands
 * go to DownloadAndUploadManager. The cloud handlers work on one shared background thread. Answers
 * reach the client's replyTo through reply. onCreate sets up handlers, caches and managers, and
 * Android runs it before onBind hands out the Messenger.
 */
package com.teltario.service.cloudstorage;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseArray;

import com.teltario.service.cloudstorage.baiduPcs.BaiduPcsService;
import com.teltario.service.cloudstorage.auCloud.AuCloudService;
import com.teltario.service.cloudstorage.asuswebstorage.AsusWebStorageService;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderHandler;
import com.teltario.service.cloudstorage.dataprovider.DataProviderManager;
import com.teltario.service.cloudstorage.dropBox.DropBoxService;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadCache;
import com.teltario.service.cloudstorage.dumgr.DownloadAndUploadManager;
import com.teltario.service.cloudstorage.dumgr.safhepler.SAFUtils;
import com.teltario.service.cloudstorage.homecloud.HomeCloudService;
import com.teltario.service.cloudstorage.skyDrive.SkyDriveService;
import com.teltario.service.cloudstorage.yandex.YandexDiskService;
import com.teltario.service.cloudstorage.googleDrive.GoogleDriveService;

import java.util.ArrayList;

/**
 * The service that client apps bind. A client sends Message{what, Bundle "bundle_key_msgobj" =
 * MsgObj, replyTo}; requests to a cloud go to that cloud's CloudHandler, and transfers to the
 * DownloadAndUploadManager. Each reply comes back with the same Bundle key.
 */
public class CloudStorageService extends Service {
    private static final String TAG = "CloudStorageService";
    public static final String PACKAGE_NAME = "com.teltario.service.cloudstorage";
    /**
     * Makes onStartCommand tell the transfer manager that accounts changed; senders must use this
     * exact string.
     */
    static final String ACTION_UPDATE_ACCOUNTS = "android.intent.action.UPADTE_ACCOUNTS";

    /**
     * Requests to a cloud: {handler code, reply code}. The client's code is the handler code + 2:
     * folder list, file info, thumbnail, copy/move between cloud folders, create folder, delete,
     * rename, quota, search, all media, file URI, token check, albums, HomeCloud devices.
     */
    static final int[][] CLOUD_REQUESTS = {
        {6, 104}, {8, 106}, {9, 107}, {12, 110}, {14, 111}, {15, 112}, {16, 113}, {17, 103},
        {18, 115}, {24, 119}, {26, 126}, {30, 127}, {31, 129},
        {19, 120}, // HomeCloud device list
    };
    /** Transfer requests; their replies are listed in DownloadAndUploadManager. */
    public static final int MSG_REQUEST_UPLOAD = 12;
    public static final int MSG_REQUEST_DOWNLOAD = 13;
    public static final int MSG_REQUEST_CANCEL_TASK = 15;
    public static final int MSG_REQUEST_PAUSE_TASK = 40;
    public static final int MSG_REQUEST_RESUME_TASK = 41;
    public static final int MSG_REQUEST_QUERY_UNFINISHED_TASK = 42;
    public static final int MSG_REQUEST_GET_UNFINISHED_TASK = 43;
    public static final int MSG_REQUEST_UPDATE_NOTIFICATION_BAR = 44;

    /**
     * Keyed by the type each handler reports; filled in onCreate and only read afterwards.
     */
    private final SparseArray<CloudHandler> mCloudHandlers = new SparseArray<CloudHandler>();
    /** The cloud handlers are process-wide singletons, so their thread outlives each service. */
    private static HandlerThread sCloudThread;
    /**
     * Runs on the main looper; besides client requests it is passed to each cloud and to the
     * transfer manager.
     */
    private Handler mHandler;
    private Messenger mMessenger;
    private DataProviderManager mDataProviderManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new ServiceHandler(getMainLooper());
        mMessenger = new Messenger(mHandler);
        // Started once per process and never quit, so a recreated service reuses the same thread
        // and the singleton handlers bound to it.
        if (sCloudThread == null) {
            sCloudThread = new HandlerThread(TAG);
            sCloudThread.start();
        }
        // getLooper waits until the thread has prepared its looper.
        Looper looper = sCloudThread.getLooper();
        // One line per cloud: each cloud's handler is added here when its service joins the build.
        addCloud(GoogleDriveService.getInstance(this, mHandler, looper));
        addCloud(DropBoxService.getInstance(this, mHandler, looper));
        addCloud(SkyDriveService.getInstance(this, mHandler, looper));
        addCloud(BaiduPcsService.getInstance(mHandler, looper));
        addCloud(AuCloudService.getInstance(mHandler, looper));
        addCloud(AsusWebStorageService.getInstance(mHandler, looper));
        addCloud(HomeCloudService.getInstance(this, mHandler, looper));
        addCloud(YandexDiskService.getInstance(this, mHandler, looper));

        DownloadAndUploadCache.getCacheInstance().initCache(this);
        SAFUtils.getSAFUtilsInstance().initSAFUtils(this);
        DownloadAndUploadManager.getInstance().init(this, mHandler);
        mDataProviderManager = new DataProviderManager(mMessenger, getContentResolver(), this);
        mDataProviderManager.onBindService();
        requestPermissions();
    }

    private void addCloud(CloudHandler handler) {
        // Two handlers reporting the same type would leave only the one added last.
        mCloudHandlers.put(handler.getCloudType(), handler);
    }

    /** Asks the user for the permissions that the service needs and lacks. */
    private void requestPermissions() {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : CloudStoragePermissionActivity.CFS_PERMISSIONS) {
            // Below API 23 permissions are granted at install, so none counts as missing and no
            // screen opens.
            if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            Intent intent = new Intent(this, CloudStoragePermissionActivity.class);
            // Starting an activity from a service, outside any activity's task, needs this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putStringArrayListExtra("azs_request_permissions_key", missing);
            startActivity(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system restarts a sticky service the intent can be null, hence the check.
        if (intent != null && ACTION_UPDATE_ACCOUNTS.equals(intent.getAction())) {
            MyLog.d(TAG, "accounts changed");
            DownloadAndUploadManager.getInstance().onAccountsChanged();
        }
        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    static void reply(Messenger replyTo, int what, MsgObj msgObj) {
        // Requests sent without a replyTo get no answer.
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        message.setData(data);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            // The client's process has died; the reply is dropped and the service carries on.
            MyLog.w(TAG, "client is gone: " + e);
        }
    }

    private void onCloudRequest(Message msg, int code, int replyCode) {
        Bundle data = msg.getData();
        // Without the app's class loader the Bundle cannot unparcel MsgObj.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        // No MsgObj, no storage object, or a storage type with no registered cloud all leave
        // handler null.
        CloudHandler handler = msgObj == null || msgObj.getStorageObj() == null ? null
                : mCloudHandlers.get(msgObj.getStorageObj().getStorageType());
        if (handler == null) {
            // 5: no request to serve; 1: the cloud is not served
            if (msgObj != null) {
                msgObj.setResultCode(-1);
                msgObj.setErrMsg(msgObj.getStorageObj() == null ? 5 : 1);
            }
            // A null MsgObj is still answered, with a null payload, so the client is not left
            // waiting.
            reply(msg.replyTo, replyCode, msgObj);
            return;
        }
        Message request = Message.obtain(handler, code, msgObj);
        // replyTo is copied so the cloud handler can answer the client directly.
        request.replyTo = msg.replyTo;
        request.sendToTarget();
    }

    /**
     * A data-provider command (10001-10018) runs as a DataProviderTask; a client asking for a
     * command of an account that is already running just waits for the same answer.
     */
    private void onDataProviderRequest(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        // Only requests with a replyTo can join a running command; without one a new task always
        // starts.
        if (msg.replyTo != null
                && DataProviderManager.addCmdTag(DataProviderHandler.getCmdTag(msg.what, msgObj), msg.replyTo)) {
            return;
        }
        // The whole Bundle is passed on, with the client's replyTo and command code.
        mDataProviderManager.StartDataProviderTask(msg.replyTo, msg.what, data);
    }

    @Override
    public void onDestroy() {
        // Releases what onBindService set up; sCloudThread and the cloud handlers stay for the
        // next service instance.
        mDataProviderManager.onUnBindService();
        super.onDestroy();
    }

    private class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // A cloud handler's reply carries its MsgObj as obj: pass it on to the client.
            if (msg.obj instanceof MsgObj) {
                // Checked before the request codes, so a forwarded answer, whose what is already a
                // reply code, is never taken for a new request.
                reply(msg.replyTo, msg.what, (MsgObj) msg.obj);
                return;
            }
            // Strictly above 10000, so codes 10001 to 10018.
            if (msg.what > 10000 && msg.what <= 10018) {
                onDataProviderRequest(msg);
                return;
            }
            for (int[] request : CLOUD_REQUESTS) {
                // A client sending 8 reaches the folder-list handler as 6 and is answered with
                // 104. This loop runs before the transfer switch, so a client code equal to a
                // transfer code would be routed as a cloud request; the current client codes (8 to
                // 33, never 12, 13 or 15) avoid that.
                if (msg.what == request[0] + 2) {
                    onCloudRequest(msg, request[0], request[1]);
                    return;
                }
            }
            DownloadAndUploadManager manager = DownloadAndUploadManager.getInstance();
            switch (msg.what) {
            case MSG_REQUEST_UPLOAD:
                manager.upload(msg);
                break;
            case MSG_REQUEST_DOWNLOAD:
                manager.download(msg);
                break;
            case MSG_REQUEST_CANCEL_TASK:
                manager.cancel(msg);
                break;
            case MSG_REQUEST_PAUSE_TASK:
                manager.pause(msg);
                break;
            case MSG_REQUEST_RESUME_TASK:
                manager.resume(msg);
                break;
            case MSG_REQUEST_QUERY_UNFINISHED_TASK:
                manager.queryUnfinishedTasks(msg);
                break;
            case MSG_REQUEST_GET_UNFINISHED_TASK:
                // This case and the next pass no Message, so nothing of the client's request, such
                // as its replyTo, reaches the manager.
                manager.getUnfinishedTasks();
                break;
            case MSG_REQUEST_UPDATE_NOTIFICATION_BAR:
                manager.updateNotificationBar();
                break;
            default:
                // Unknown codes are only logged; the client gets no answer.
                MyLog.w(TAG, "unknown request " + msg.what);
            }
        }
    }
}
