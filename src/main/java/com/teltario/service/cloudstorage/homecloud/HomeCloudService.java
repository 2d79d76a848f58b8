/*
 * Serves the folder-screen requests for HomeCloud. handleMessage queues each supported request as
 * a RequestTask, whose background work signs the user in through HomeCloudManager, runs the
 * device-list, browse or create request, and records the outcome in the request's MsgObj. The
 * MsgObj then always goes back to the storage handler under the reply code, carrying result code 1
 * on success or -1 plus an errMsg code on failure. The service is a singleton, so the first
 * caller's context, handler and looper serve every later request.
 */
package com.teltario.service.cloudstorage.homecloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.teltario.service.cloudstorage.CloudHandler;
import com.teltario.service.cloudstorage.CloudTask;
import com.teltario.service.cloudstorage.MyLog;
import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.homecloud.request.BrowseFolder;
import com.teltario.service.cloudstorage.homecloud.request.CreateFolder;

import java.io.IOException;
import java.util.List;

/**
 * HomeCloud (cloud type 6) requests of the folder screens: device list (19 → 120), folder list
 * (6 → 104; no folder id: the root, 0) and create folder (14 → 111). The user is the StorageObj's name and its account is the
 * main account's AAE token; each device is reached through HomeCloudManager's tunnel.
 */
public class HomeCloudService extends CloudHandler {
    private static final String TAG = "HomeCloudService";
    private static HomeCloudService sInstance;
    private final Context mContext;
    private final Handler mCloudStorageHandler;

    private HomeCloudService(Context context, Handler handler, Looper looper) {
        super(looper);
        mContext = context;
        mCloudStorageHandler = handler;
        setCloudType(6);
    }

    /** Only the first call creates the instance; later arguments are ignored. */
    public static HomeCloudService getInstance(Context context, Handler handler, Looper looper) {
        if (sInstance == null) {
            sInstance = new HomeCloudService(context, handler, looper);
        }
        return sInstance;
    }

    @Override
    public void handleMessage(Message msg) {
        // Codes 6, 14 and 19 are wrapped in a RequestTask that keeps the original replyTo and are
        // handed to addCommonTask; every other code goes to CloudHandler's own handling.
        switch (msg.what) {
        case 6:
        case 14:
        case 19:
            addCommonTask(new RequestTask(msg.what, (MsgObj) msg.obj, msg.replyTo));
            break;
        default:
            super.handleMessage(msg);
        }
    }

    private void reply(int what, MsgObj msgObj, Messenger replyTo) {
        // Sent to the storage handler rather than straight to the client; replyTo carries the
        // requester's Messenger along with it.
        Message message = Message.obtain(mCloudStorageHandler, what, msgObj);
        message.replyTo = replyTo;
        message.sendToTarget();
    }

    /** The user's context, signed in with the request's token; null (2: auth) when the token is bad. */
    private UserContext signIn(MsgObj.StorageObj storage) {
        HomeCloudManager manager = HomeCloudManager.getInstance();
        // Passes the application context, so the manager never keeps a shorter-lived context.
        manager.initAppContext(mContext.getApplicationContext());
        Object token = storage.getAccount();
        // A null account is passed on as null. When init returns false the token counts as
        // rejected, and the caller turns the null result into errMsg 2.
        if (!manager.init(storage.getStorageName(), token == null ? null : token.toString(), mCloudStorageHandler)) {
            return null;
        }
        return manager.getUserContext();
    }

    private class RequestTask extends CloudTask {
        private final int mCode;

        RequestTask(int code, MsgObj msgObj, Messenger replyTo) {
            super(msgObj, replyTo);
            mCode = code;
        }

        @Override
        protected Void doInBackground(Object... params) {
            MsgObj msgObj = getMsgObj();
            // 19 maps to 120 and 6 maps to 104; anything else, which here is only 14, maps to 111.
            int replyCode = mCode == 19 ? 120 : mCode == 6 ? 104 : 111;
            // Failure is the default; only a path that reaches setResultCode(1) reports success.
            msgObj.setResultCode(-1);
            try {
                UserContext user = signIn(msgObj.getStorageObj());
                if (user == null) {
                    msgObj.setErrMsg(2);
                } else if (mCode == 19) {
                    listDevices(user, msgObj);
                } else {
                    // The device id comes from the StorageObj, as listDevices set it for each
                    // device entry.
                    HcConnection connection = user.getConnectionManager().getHcConnection(msgObj.getStorageObj().getDeviceId());
                    MsgObj.FileObj path = msgObj.getFileObjPath();
                    // A null or empty file id means the root, which is sent as "0".
                    String folderId = path.getFileId() == null || path.getFileId().length() == 0 ? "0" : path.getFileId();
                    if (mCode == 6) {
                        // getApiConfig may dial the tunnel first, and it throws 6990 when the
                        // device cannot be reached.
                        List<MsgObj.FileObj> files = new BrowseFolder(user, connection.getApiConfig(false), folderId).execute();
                        msgObj.setFileObjFiles(files.toArray(new MsgObj.FileObj[files.size()]));
                        // The whole folder comes back in one answer, so there is never a next
                        // page.
                        msgObj.setEndPage(true);
                    } else {
                        // The new folder takes its name from the first FileObj. That same object
                        // then receives the id the device answers and the parent folder it was
                        // created in.
                        MsgObj.FileObj folder = msgObj.getFileObjFiles()[0];
                        folder.setFileId(new CreateFolder(user, connection.getApiConfig(false), folderId, folder.getFileName()).execute());
                        folder.setParentId(folderId);
                    }
                    msgObj.setResultCode(1);
                }
            } catch (HcOperationException e) {
                MyLog.w(TAG, "request " + mCode + " failed: " + e.getMessage());
                msgObj.setErrMsg(e.getErrCode());
            } catch (IOException e) {
                MyLog.w(TAG, "request " + mCode + " failed: " + e);
                msgObj.setErrMsg(6003);
            }
            // Reached on every path, so the requester always gets an answer.
            reply(replyCode, msgObj, getReplyToMessenger());
            return null;
        }

        private void listDevices(UserContext user, MsgObj msgObj) throws HcOperationException {
            // Always refreshes, so the screen lists the devices as they are now. A device with no
            // name gives a null storage name.
            List<HcDevice> devices = user.getDeviceMananger().getDevices(true);
            MsgObj.StorageObj[] storages = new MsgObj.StorageObj[devices.size()];
            for (int i = 0; i < storages.length; i++) {
                // Type 6 with no account; the device id is attached separately on the next line.
                storages[i] = new MsgObj.StorageObj(6, devices.get(i).getName(), null);
                storages[i].setDeviceId(devices.get(i).getId());
            }
            msgObj.setStorageObjs(storages);
            // Set here because this branch skips the setResultCode(1) that follows the folder
            // requests.
            msgObj.setResultCode(1);
        }
    }
}
