package com.teltario.service.cloudstorage.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper.PageFlag;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Runs one data-provider command on its task's HandlerThread. A command comes as Bundle
 * "bundle_key_msgobj" = MsgObj{StorageObj of the account}; requests to the cloud go to
 * CloudStorageService with this handler as replyTo, and the answer to the command (request +
 * 10000, the request's MsgObj with its result code) goes to the Messengers waiting under its
 * command tag, else to the app's Messenger. The task ends after the answer.
 */
public class DataProviderHandler extends Handler {
    private static final String TAG = "DataProviderHandler";
    /** CloudStorageService's client code for "search all media" and the reply that it sends. */
    private static final int MSG_SEARCH_ALL_MEDIA = 26;
    private static final int MSG_RESPONSE_SEARCH_ALL_MEDIA = 119;

    /** Cloud pages still outstanding; the paged DataProviderHelper updates merge when it is 0. */
    public static int endFlagCount = 0;

    private final Messenger mCfsMessenger;
    private final ContentResolver mContentResolver;
    private final Context mContext;
    private final DataProviderTask mTask;
    private Messenger mAppMessenger;
    private Messenger mSelfMessenger;
    private int mCmd;
    private MsgObj mRequest;
    private AccountModel mAccount;

    public DataProviderHandler(Messenger cfsMessenger, ContentResolver contentResolver, Context context,
                               DataProviderTask task) {
        super(task.getHandlerThread().getLooper());
        mCfsMessenger = cfsMessenger;
        mContentResolver = contentResolver;
        mContext = context;
        mTask = task;
    }

    public void setAppMessenger(Messenger appMessenger, Messenger selfMessenger) {
        mAppMessenger = appMessenger;
        mSelfMessenger = selfMessenger;
    }

    /** The tag under which Messengers wait for the answer to this command of this account. */
    public static String getCmdTag(int cmd, MsgObj request) {
        StorageObj storage = request == null ? null : request.getStorageObj();
        return storage == null ? String.valueOf(cmd)
                : cmd + "|" + storage.getStorageType() + "|" + storage.getStorageName();
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        try {
            switch (msg.what) {
            case 10001:
            case 10002:
            case 10003:
                mCmd = msg.what;
                mRequest = msgObj;
                searchAllMedia();
                break;
            case 10006:
                mCmd = msg.what;
                mRequest = msgObj;
                updateAccounts();
                break;
            case MSG_RESPONSE_SEARCH_ALL_MEDIA:
                onSearchPage(msgObj);
                break;
            default:
                Log.w(TAG, "unknown command " + msg.what);
                mCmd = msg.what;
                mRequest = msgObj;
                finish(-1, 5);
            }
        } catch (Exception e) {
            Log.w(TAG, "command " + mCmd + " failed", e);
            endFlagCount = 0;
            finish(-1, 999);
        }
    }

    private void searchAllMedia() throws RemoteException {
        StorageObj storage = mRequest == null ? null : mRequest.getStorageObj();
        if (storage == null) {
            finish(-1, 5);
            return;
        }
        mAccount = new AccountModel();
        mAccount.CloudType = storage.getStorageType();
        mAccount.UserId = storage.getStorageName();
        mAccount.AccountName = storage.getStorageName();
        mAccount.MimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(mCmd);
        MsgObj search = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mAccount.CloudType, storage,
                DataProviderCloudHelper.getMediaType(mCmd));
        if (search == null) {
            finish(-1, 1);
            return;
        }
        search.setMsgId(mRequest.getMsgId());
        endFlagCount = 1;
        sendToService(MSG_SEARCH_ALL_MEDIA, search);
    }

    /** One page of media: its files and their folders go to the temp tables; the last page merges. */
    private void onSearchPage(MsgObj page) throws Exception {
        if (page == null || page.getResultCode() != 1) {
            endFlagCount = 0;
            finish(-1, page == null ? 999 : page.getErrMsg());
            return;
        }
        FileObj[] files = DataProviderCloudHelper.getSearchFileResponse(mAccount.CloudType, page);
        LinkedHashMap<String, FolderModel> folders = new LinkedHashMap<String, FolderModel>();
        List<FileModel> fileModels = new ArrayList<FileModel>();
        for (FileObj file : files == null ? new FileObj[0] : files) {
            if (file == null || file.getIsDirectory()) {
                continue;
            }
            FileModel fm = new FileModel();
            fm.cloud_id = file.getFileId();
            fm.name = file.getFileName();
            fm.folder_cloud_id = file.getParentId();
            fm.mimetype = mAccount.MimeType;
            fm.mimetype_detail = file.getMimeType();
            fm.size = file.getFileSize();
            fm.lastmodifytime = file.getLastModified();
            fm.createtime = file.getCreateTime();
            fileModels.add(fm);
            if (fm.folder_cloud_id != null && !folders.containsKey(fm.folder_cloud_id)) {
                FolderModel folder = new FolderModel();
                folder.cloud_id = fm.folder_cloud_id;
                folder.cloud_type = mAccount.CloudType;
                folder.name = file.getParentName();
                folder.lastmodifytime = file.getParentLastModified();
                folder.createtime = file.getParentCreateTime();
                folder.cover_cloud_id = fm.cloud_id;
                folders.put(folder.cloud_id, folder);
            }
        }
        PageFlag flag = PageFlag.Updating;
        if (page.getEndPage()) {
            endFlagCount = 0;
            flag = PageFlag.End;
        }
        DataProviderHelper.updateFolders(mContentResolver, new ArrayList<FolderModel>(folders.values()), mAccount, flag);
        DataProviderHelper.updateFiles(mContentResolver, fileModels, mAccount, flag);
        if (flag == PageFlag.End) {
            finish(1, 0);
        }
    }

    /** The request's StorageObjs are the accounts still signed in: the data of all others goes. */
    private void updateAccounts() throws Exception {
        List<AccountModel> accounts = new ArrayList<AccountModel>();
        StorageObj[] storages = mRequest == null ? null : mRequest.getStorageObjs();
        for (StorageObj storage : storages == null ? new StorageObj[0] : storages) {
            AccountModel account = new AccountModel();
            account.CloudType = storage.getStorageType();
            account.UserId = storage.getStorageName();
            account.AccountName = storage.getStorageName();
            accounts.add(account);
        }
        DataProviderHelper.updateAccounts(mContentResolver, accounts);
        finish(1, 0);
    }

    private void sendToService(int what, MsgObj msgObj) throws RemoteException {
        Message msg = Message.obtain(null, what);
        Bundle data = new Bundle();
        data.putParcelable("bundle_key_msgobj", msgObj);
        msg.setData(data);
        msg.replyTo = mSelfMessenger;
        mCfsMessenger.send(msg);
    }

    /** Answers the command to every waiting Messenger and ends the task. */
    private void finish(int resultCode, int errMsg) {
        int reply = DataProviderCloudHelper.getRespondCmdType(mCmd);
        String tag = getCmdTag(mCmd, mRequest);
        List<Messenger> messengers = DataProviderManager.getMessengers(tag);
        DataProviderManager.removeCmdTag(tag);
        if (messengers == null) {
            messengers = new ArrayList<Messenger>();
            if (mAppMessenger != null) {
                messengers.add(mAppMessenger);
            }
        }
        MsgObj answer = mRequest != null ? mRequest : new MsgObj();
        answer.setResultCode(resultCode);
        answer.setErrMsg(errMsg);
        if (reply != -1) {
            for (Messenger messenger : messengers) {
                Message msg = Message.obtain(null, reply);
                Bundle data = new Bundle();
                data.putParcelable("bundle_key_msgobj", answer);
                msg.setData(data);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    Log.w(TAG, "app is gone: " + e);
                }
            }
        }
        mTask.destroy();
    }
}
