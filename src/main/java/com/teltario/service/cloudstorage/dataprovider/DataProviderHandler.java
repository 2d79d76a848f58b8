/*
 * Carries one data-provider command from start to answer on a single Looper thread: handleMessage
 * takes both the command and the CloudStorageService replies that sendToService asked for, since
 * the service answers to mSelfMessenger. The command's state (mCmd, mRequest, mAccount and the
 * pending and collected models) lives in fields between these messages, so one handler serves one
 * command only. Searches gather pages into mFolders and mFiles and store them at the end page;
 * thumbnail and URI requests count answers down in mOutstanding; account updates finish at once.
 * Every path ends in finish, which answers and destroys the task.
 */
package com.teltario.service.cloudstorage.dataprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.service.cloudstorage.common.MsgObj;
import com.teltario.service.cloudstorage.dataprovider.DataProviderConstants.CommonConstants;
import com.teltario.service.cloudstorage.common.MsgObj.FileObj;
import com.teltario.service.cloudstorage.common.MsgObj.StorageObj;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper;
import com.teltario.service.cloudstorage.dataprovider.database.DataProviderHelper.PageFlag;
import com.teltario.service.cloudstorage.dataprovider.model.AccountModel;
import com.teltario.service.cloudstorage.dataprovider.model.FileModel;
import com.teltario.service.cloudstorage.dataprovider.model.FolderModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Runs one data-provider command on its task's HandlerThread. A command comes as Bundle
 * "bundle_key_msgobj" = MsgObj{StorageObj of the account} (thumbnails and URIs also int "folder_id",
 * the provider's folder _id); requests to the cloud go to
 * CloudStorageService with this handler as replyTo, and the answer to the command (request +
 * 10000, the request's MsgObj with its result code) goes to the Messengers waiting under its
 * command tag, else to the app's Messenger. The task ends after the answer.
 */
public class DataProviderHandler extends Handler {
    private static final String TAG = "DataProviderHandler";
    /** CloudStorageService's client code for "search all media" and the reply that it sends. */
    private static final int MSG_SEARCH_ALL_MEDIA = 26;
    private static final int MSG_RESPONSE_SEARCH_ALL_MEDIA = 119;
    /** Client codes for thumbnails and file URIs, and the replies (one per file). */
    private static final int MSG_THUMBNAIL = 11;
    private static final int MSG_RESPONSE_THUMBNAIL = 107;
    private static final int MSG_FILE_URI = 28;
    private static final int MSG_RESPONSE_FILE_URI = 126;

    /** The paged DataProviderHelper updates merge when it is 0: set so for each command's one store. */
    public static int endFlagCount = 0;

    private final Messenger mCfsMessenger;
    private final ContentResolver mContentResolver;
    private final Context mContext;
    private final DataProviderTask mTask;
    /**
     * The app's Messenger is used only when no Messengers wait under the command's tag;
     * mSelfMessenger is the replyTo of every service request, so replies come back to this
     * handler.
     */
    private Messenger mAppMessenger;
    private Messenger mSelfMessenger;
    /**
     * Set by the command message and left as is by the replies, so finish always answers the
     * command, not the last reply.
     */
    private int mCmd;
    private MsgObj mRequest;
    private AccountModel mAccount;
    /** Files whose thumbnail or URI is asked for, those answered, and the answers still due. */
    private List<FileModel> mPending;
    private final List<FileModel> mDone = new ArrayList<FileModel>();
    /**
     * One per file sent, counted down by every reply whether it matched or succeeded; the command
     * is answered when it reaches 0.
     */
    private int mOutstanding;
    /** The folders and files of the pages so far; stored at once with the end page. */
    private final LinkedHashMap<String, FolderModel> mFolders = new LinkedHashMap<String, FolderModel>();
    private final List<FileModel> mFiles = new ArrayList<FileModel>();

    public DataProviderHandler(Messenger cfsMessenger, ContentResolver contentResolver, Context context,
                               DataProviderTask task) {
        // Binding to the task's HandlerThread looper makes the command and its replies run on that
        // thread, one message at a time, in order of arrival.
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
        // With no StorageObj the tag is the bare command; else command, storage type and name are
        // joined by "|", e.g. 10001 with type 3 and name user1 gives "10001|3|user1".
        return storage == null ? String.valueOf(cmd)
                : cmd + "|" + storage.getStorageType() + "|" + storage.getStorageName();
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle data = msg.getData();
        // The Bundle must know MsgObj's class loader before getParcelable can rebuild the MsgObj
        // it carries.
        data.setClassLoader(MsgObj.class.getClassLoader());
        MsgObj msgObj = data.getParcelable("bundle_key_msgobj");
        try {
            switch (msg.what) {
            // Commands 10001 to 10003 are media searches; the command code itself picks the media
            // kind through DataProviderCloudHelper.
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
            case 10008:
            case 10009:
            case 10010:
            case 10011:
            case 10012:
            case 10013:
                mCmd = msg.what;
                mRequest = msgObj;
                // 10008 to 10010 ask for thumbnails and 10011 to 10013 for source URIs, all for
                // the files of the local folder "folder_id".
                requestFolderFiles(data.getInt("folder_id"), msg.what <= 10010);
                break;
            case MSG_RESPONSE_SEARCH_ALL_MEDIA:
                // Each search reply is one page; pages before the end one only wait for the next.
                onSearchPage(msgObj);
                break;
            case MSG_RESPONSE_THUMBNAIL:
            case MSG_RESPONSE_FILE_URI:
                // one file per answer: as its path, or as its only file
                FileObj file = msgObj == null ? null : msgObj.getFileObjPath();
                // If the reply has no path and an empty file array, reading [0] throws and the
                // catch below answers the command with 999.
                if (file == null && msgObj != null && msgObj.getFileObjFiles() != null) {
                    file = msgObj.getFileObjFiles()[0];
                }
                onFileAnswer(file, msgObj, msg.what == MSG_RESPONSE_THUMBNAIL);
                break;
            default:
                Log.w(TAG, "unknown command " + msg.what);
                // Taken as the command so finish builds its tag from it; the task ends with error
                // 5 either way.
                mCmd = msg.what;
                mRequest = msgObj;
                finish(-1, 5);
            }
        } catch (Exception e) {
            // Any failure, including a RemoteException from sending to the service, answers the
            // command with error 999 and ends the task.
            Log.w(TAG, "command " + mCmd + " failed", e);
            finish(-1, 999);
        }
    }

    /** The account of the request, with the media kind of the command; null when none is given. */
    private AccountModel readAccount() {
        StorageObj storage = mRequest == null ? null : mRequest.getStorageObj();
        if (storage == null) {
            return null;
        }
        AccountModel account = new AccountModel();
        // Both UserId and AccountName come from the storage name; MimeType is the media kind that
        // the command code selects.
        account.CloudType = storage.getStorageType();
        account.UserId = storage.getStorageName();
        account.AccountName = storage.getStorageName();
        account.MimeType = DataProviderCloudHelper.getMimeTypeFomeCmdType(mCmd);
        return account;
    }

    private void searchAllMedia() throws RemoteException {
        mAccount = readAccount();
        if (mAccount == null) {
            finish(-1, 5);
            return;
        }
        StorageObj storage = mRequest.getStorageObj();
        MsgObj search = DataProviderCloudHelper.createSearchAllMediaFileMsgObj(mAccount.CloudType, storage,
                DataProviderCloudHelper.getMediaType(mCmd));
        // A null MsgObj from the helper ends the command with error 1 before anything is sent.
        if (search == null) {
            finish(-1, 1);
            return;
        }
        search.setMsgId(mRequest.getMsgId());
        sendToService(MSG_SEARCH_ALL_MEDIA, search);
    }

    /** One page of media: its files and their folders are kept; the last page stores and merges them. */
    private void onSearchPage(MsgObj page) throws Exception {
        // Any result other than 1 aborts the whole search with the page's error, and the pages
        // kept so far are never stored.
        if (page == null || page.getResultCode() != 1) {
            finish(-1, page == null ? 999 : page.getErrMsg());
            return;
        }
        FileObj[] files = DataProviderCloudHelper.getSearchFileResponse(mAccount.CloudType, page);
        LinkedHashMap<String, FolderModel> folders = new LinkedHashMap<String, FolderModel>();
        for (FileObj file : files == null ? new FileObj[0] : files) {
            // Folders in the results are skipped; only files are stored, and their folders are
            // built from the files' parent fields.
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
            mFiles.add(fm);
            // Within one page the first file seen in a folder becomes its cover; a file with no
            // parent id is kept without a folder.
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
        // putAll replaces a folder already kept from an earlier page, so the latest page's cover
        // wins: cover x on page 1 and y on page 2 leaves y, while the LinkedHashMap keeps the
        // folder's first position.
        mFolders.putAll(folders); // a later page's cover as before
        // Until the end page arrives nothing is answered; the handler waits for the service's next
        // page.
        if (!page.getEndPage()) {
            return;
        }
        // no other command's store comes between these two and the flag
        synchronized (DataProviderHelper.class) {
            endFlagCount = 0;
            // Folders are stored before files, both with PageFlag.End, the only stores a search
            // makes.
            DataProviderHelper.updateFolders(mContentResolver, new ArrayList<FolderModel>(mFolders.values()), mAccount, PageFlag.End);
            DataProviderHelper.updateFiles(mContentResolver, mFiles, mAccount, PageFlag.End);
        }
        finish(1, 0);
    }

    /**
     * Asks the cloud for the thumbnails (or source URIs) of the files of this kind in a local
     * folder that lack them; each answer is stored, and the command is answered after the last.
     */
    private void requestFolderFiles(int folderId, boolean thumbnails) throws RemoteException {
        mAccount = readAccount();
        if (mAccount == null) {
            finish(-1, 5);
            return;
        }
        mPending = thumbnails ? DataProviderHelper.filterDownloadThumbnails(mContentResolver, folderId, mAccount)
                : DataProviderHelper.getFilesToDownloadSourceUri(mContentResolver, folderId, mAccount);
        // Nothing missing in the folder means success at once, without a request to the cloud.
        if (mPending.isEmpty()) {
            finish(1, 0);
            return;
        }
        FileObj[] files = new FileObj[mPending.size()];
        for (int i = 0; i < files.length; i++) {
            // The FileObjs follow mPending's order, but replies are matched back by cloud id, not
            // by position.
            files[i] = DataProviderCloudHelper.createFileObjForGetThumbnailAndUri(mAccount.CloudType, mPending.get(i));
        }
        StorageObj storage = mRequest.getStorageObj();
        MsgObj request = thumbnails
                ? DataProviderCloudHelper.createGetMutipleThumbnailMsgObj(mAccount.CloudType, storage, files)
                : DataProviderCloudHelper.createGetFileUriMsgObj(mAccount.CloudType, storage, files);
        if (request == null) {
            finish(-1, 1);
            return;
        }
        request.setMsgId(mRequest.getMsgId());
        // The service answers once per file, so the count starts at the number of files.
        mOutstanding = files.length;
        sendToService(thumbnails ? MSG_THUMBNAIL : MSG_FILE_URI, request);
    }

    /** One file's thumbnail (saved to the cache) or source URI; the last answer stores them all. */
    private void onFileAnswer(FileObj file, MsgObj answer, boolean thumbnail) throws Exception {
        // Counted down first, so a reply that matches no pending file or failed still moves the
        // command toward its end.
        mOutstanding--;
        FileModel fm = null;
        // The loop does not stop at a hit, so with repeated cloud ids the last pending model wins.
        for (FileModel pending : mPending) {
            if (file != null && pending.cloud_id != null && pending.cloud_id.equals(file.getFileId())) {
                fm = pending;
            }
        }
        if (fm != null && answer.getResultCode() == 1) {
            if (thumbnail && file.getThumbnail() != null) {
                // The cache path is DOWNLOAD_FILE_DIR and the model's thumbnail name joined as
                // plain text; its folders are made first.
                File cache = new File(CommonConstants.DOWNLOAD_FILE_DIR + fm.thumbnail);
                cache.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(cache);
                try {
                    // Saved as JPEG at quality 90; the finally closes the file even when compress
                    // throws.
                    file.getThumbnail().compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                mDone.add(fm);
            } else if (!thumbnail && file.getSourceUri() != null) {
                fm.rawfile_uri = file.getSourceUri();
                mDone.add(fm);
            }
        }
        if (mOutstanding > 0) {
            return;
        }
        // All collected models are stored in one update after the last reply.
        if (thumbnail) {
            DataProviderHelper.updateThumbnails(mContentResolver, mDone);
        } else {
            DataProviderHelper.updateSourceUris(mContentResolver, mDone);
        }
        // Success if any file succeeded: 3 files with 2 thumbnails saved stores 2 and answers 1;
        // with none, the answer is -1 with the error of the last reply.
        finish(mDone.isEmpty() ? -1 : 1, mDone.isEmpty() ? answer.getErrMsg() : 0);
    }

    /** The request's StorageObjs are the accounts still signed in: the data of all others goes. */
    private void updateAccounts() throws Exception {
        List<AccountModel> accounts = new ArrayList<AccountModel>();
        StorageObj[] storages = mRequest == null ? null : mRequest.getStorageObjs();
        // A request without StorageObjs passes an empty list.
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
        // replyTo makes the service answer this handler, where the reply codes are handled.
        msg.replyTo = mSelfMessenger;
        mCfsMessenger.send(msg);
    }

    /** Answers the command to every waiting Messenger and ends the task. */
    private void finish(int resultCode, int errMsg) {
        int reply = DataProviderCloudHelper.getRespondCmdType(mCmd);
        String tag = getCmdTag(mCmd, mRequest);
        List<Messenger> messengers = DataProviderManager.getMessengers(tag);
        // The waiters are taken and their tag dropped before sending, so each waiter gets this
        // answer once.
        DataProviderManager.removeCmdTag(tag);
        if (messengers == null) {
            messengers = new ArrayList<Messenger>();
            if (mAppMessenger != null) {
                messengers.add(mAppMessenger);
            }
        }
        // The answer is the request MsgObj itself with its result set; a command without one gets
        // a fresh MsgObj.
        MsgObj answer = mRequest != null ? mRequest : new MsgObj();
        answer.setResultCode(resultCode);
        answer.setErrMsg(errMsg);
        // A reply code of -1 sends nothing, yet the task is still destroyed below.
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
